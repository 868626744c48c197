/* Replaces the abstract modeller's class of the same name (its library is not available); written from this project's callers in norteren.*. */
package abstractmodeller.model.prm;

import java.io.Serializable;

import org.eclipse.emf.ecore.EAttribute;

import abstractmodeller.model.prm.probabilty.ProbabilityFunction;

/** An extra EMF attribute of a class, drawn per object from a probability function and its parameters. */
public class LocalEAttribute implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String value;
	private final ProbabilityFunction function;
	private transient EAttribute eAttribute;

	public LocalEAttribute(ProbabilityFunction function, String value) {
		this.function = function;
		this.value = value;
	}

	/** The comma-separated parameters of the function. */
	public String getValue() {
		return value;
	}

	public ProbabilityFunction getFunction() {
		return function;
	}

	/** The EMF attribute of the latest Ecore package built (ECoreGenerator binds it). */
	public EAttribute getEAttribute() {
		return eAttribute;
	}

	void setEAttribute(EAttribute eAttribute) {
		this.eAttribute = eAttribute;
	}
}
