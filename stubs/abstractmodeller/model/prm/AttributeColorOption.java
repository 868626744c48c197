/* Replaces the abstract modeller's class of the same name (its library is not available); written from this project's callers in norteren.*. */
package abstractmodeller.model.prm;

import java.io.Serializable;

/**
 * A colour of an attribute, chosen when the mean value (or, when an invariant is set, the share
 * of samples in which the invariant holds) lies within the bounds (inclusive).
 */
public class AttributeColorOption implements Serializable {
	private static final long serialVersionUID = 1L;
	private final double lowerBound;
	private final double upperBound;
	private final OCLInvariant oCLInvariant;

	public AttributeColorOption(double lowerBound, double upperBound, OCLInvariant oCLInvariant) {
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
		this.oCLInvariant = oCLInvariant;
	}

	public boolean isOCLInvariantDependent() {
		return oCLInvariant != null;
	}

	public OCLInvariant getoCLInvariant() {
		return oCLInvariant;
	}

	public double getLowerBound() {
		return lowerBound;
	}

	public double getUpperBound() {
		return upperBound;
	}
}
