/* Replaces the abstract modeller's class of the same name (its library is not available); written from this project's callers in norteren.*. */
package abstractmodeller.utilities;

/** A pair of values read through its public fields. */
public class BiTuple<A, B> {
	public final A firstParameter;
	public final B secondParameter;

	public BiTuple(A firstParameter, B secondParameter) {
		this.firstParameter = firstParameter;
		this.secondParameter = secondParameter;
	}

	@Override
	public String toString() {
		return new StringBuilder("(").append(firstParameter).append(", ").append(secondParameter).append(")").toString();
	}
}
