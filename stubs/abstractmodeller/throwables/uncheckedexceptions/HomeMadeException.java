/* Replaces the abstract modeller's class of the same name (its library is not available); written from this project's callers in norteren.*. */
package abstractmodeller.throwables.uncheckedexceptions;

/** Thrown where a case the model should never produce turns up, such as an unknown multiplicity. */
public class HomeMadeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public HomeMadeException() {
		super("Unexpected case in the meta-model");
	}
}
