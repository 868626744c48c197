/* Replaces the abstract modeller's class of the same name (its library is not available); written from this project's callers in norteren.*. */
package abstractmodeller.utilities;

/**
 * Ids for instance objects. They grow with the clock (microseconds since 1970) and never repeat
 * within a run, so they also stay clear of the ids in files saved by earlier runs.
 */
public class UniqueID {
	private static long last;

	public static synchronized long generateId() {
		last = Math.max(last + 1, System.currentTimeMillis() * 1000);
		return last;
	}
}
