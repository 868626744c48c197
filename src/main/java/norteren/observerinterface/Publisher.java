package norteren.observerinterface;

/**
 * An interface defining methods that publish changes in state. These methods can register {@link Subscriber} to be
 * notified of changes, remove the {@link Subscriber} from receiving future notifications of changes, and notify the
 * {@link Subscriber} the required information after a change has occurred
 */
public interface Publisher {
	
	/**
	 * Kinds of change a Publisher can announce; subscribers switch on these values to interpret
	 * the subject object.
	 */
	enum ChangeState {
		CONNECTIONADDED, CONNECTIONDELETED, ADDED, DELETED, LOADED, DISCREPANCY, DATACHANGED, VALUECHANGED, 
		POCLCALCULATIONSTART, PATHCALCULATIONSTARTED, PATHCALCULATIONFINISHED, CALCULATIONPATHMAPPING, POCLCALCULATIONFINISH
	}

	public void addSubscriber(Subscriber subscriber);

	public void removeSubscriber(Subscriber subscriber);

	/**
	 * Every registered Subscriber receives the same state and subject, and the subject's type
	 * depends on the state.
	 */
	public void notifySubscribers(ChangeState state, Object subject);
}
