/* Replaces the abstract modeller's class of the same name (its library is not available); written from this project's callers in norteren.*. */
package abstractmodeller.model.prm;

/** Holds the value types of P-OCL attributes and function parameters. */
public class OCLFunctionParameter {

	public enum ParameterType { INT, LONG, DOUBLE, BOOLEAN, STRING }
}
