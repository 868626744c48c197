/* Replaces the abstract modeller's class of the same name (its library is not available); written from this project's callers in norteren.*. */
package abstractmodeller.throwables.exceptions;

public class FaultyPostconditionException extends AbstractException {
	private static final long serialVersionUID = 1L;

	public FaultyPostconditionException(String message, String title) {
		super(message, title);
	}
}
