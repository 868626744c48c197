// Replaces the class of the same name in the native SMILE network library. Written from this
// project's callers (SmileAdapter, ContinuousSmileAdapter): they catch it around network building,
// evidence and inference, and pass getMessage() on, so it is unchecked and always has a message.
package smile;

public class SMILEException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public SMILEException(String message) {
		super(message == null ? "SMILE error" : message);
	}
}
