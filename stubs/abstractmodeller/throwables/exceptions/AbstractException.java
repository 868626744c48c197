/* Replaces the abstract modeller's class of the same name (its library is not available); written from this project's callers in norteren.*. */
package abstractmodeller.throwables.exceptions;

/** A checked exception with a message and a title for the dialog or log line that shows it. */
public class AbstractException extends Exception {
	private static final long serialVersionUID = 1L;
	private final String title;

	public AbstractException(String message, String title) {
		super(message);
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
