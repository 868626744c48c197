/* Replaces the abstract modeller's class of the same name (its library is not available); written from this project's callers in norteren.*. */
package abstractmodeller.model.prm;

import java.io.Serializable;

/** A look of an object, chosen when the driving value lies within the bounds (inclusive). */
public class PrmClassVisualOption implements Serializable {
	private static final long serialVersionUID = 1L;
	private final double lowerBound;
	private final double upperBound;

	public PrmClassVisualOption(double lowerBound, double upperBound) {
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
	}

	public double getLowerBound() {
		return lowerBound;
	}

	public double getUpperBound() {
		return upperBound;
	}
}
