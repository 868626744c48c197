/*
 * Declares an empty public class in the iprm package, with no members.
 */
package norteren.model.iprm;

public class ExcelAdapeter {
}
