/* Replaces the abstract modeller's class of the same name (its library is not available); written from this project's callers in norteren.*. */
package abstractmodeller.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import abstractmodeller.throwables.exceptions.InvalidInputException;
import abstractmodeller.throwables.exceptions.UnexpectedException;

/** Writes a list of objects to a file with Java serialization and reads them back. */
public class Serializer {

	public static void saveObjectsToFile(ArrayList<Object> objects, File file) throws InvalidInputException {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(objects);
		} catch (IOException e) {
			throw new InvalidInputException("Could not write " + file + ": " + e, "Save failed");
		}
	}

	/** Returns the objects in the file that are instances of the given class, in file order. */
	public static ArrayList<Object> loadObjectsFromFile(Class<?> type, File file) throws InvalidInputException, UnexpectedException {
		Object read;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			read = in.readObject();
		} catch (IOException e) {
			throw new InvalidInputException("Could not read " + file + ": " + e, "Load failed");
		} catch (ClassNotFoundException e) {
			throw new UnexpectedException("Unknown class in " + file + ": " + e.getMessage(), "Load failed");
		}
		ArrayList<Object> found = new ArrayList<Object>();
		if (read instanceof ArrayList) {
			for (Object o : (ArrayList<?>) read) {
				if (type.isInstance(o)) {
					found.add(o);
				}
			}
		} else if (type.isInstance(read)) {
			found.add(read);
		}
		return found;
	}
}
