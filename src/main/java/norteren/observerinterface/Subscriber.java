package norteren.observerinterface;

/**
 * An interface defined for receiving information when the {@link Publisher} has published a change of state.
 */
public interface Subscriber {
	/**
	 * Called by the Publisher after a change; subject may be any object, so cast according to
	 * state.
	 */
	public void update(Publisher.ChangeState state, Object subject);

}
