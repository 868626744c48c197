/* Replaces the abstract modeller's class of the same name (its library is not available); written from this project's callers in norteren.*. */
package abstractmodeller.model.prm;

import java.io.Serializable;
import java.util.ArrayList;

/** A whole abstract model: its classes and templates. */
public class Prm implements Serializable {
	private static final long serialVersionUID = 1L;
	private final ArrayList<PrmClass> prmClasses = new ArrayList<PrmClass>();
	private final ArrayList<Template> templates = new ArrayList<Template>();

	/** How a mapping looks for a value in an XML file. */
	public enum XMLSearchOptions { FIRSTMATCH }

	/** Comparisons a mapping condition can make on a number. */
	public enum DecimalOperations { GREATER, EQUAL, GREATER_EQUAL, LESS, LESS_EQUAL }

	public ArrayList<PrmClass> getPrmClasses() {
		return prmClasses;
	}

	public ArrayList<Template> getTemplates() {
		return templates;
	}
}
