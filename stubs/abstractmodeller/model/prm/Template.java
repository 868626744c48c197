/* Replaces the abstract modeller's class of the same name (its library is not available); written from this project's callers in norteren.*. */
package abstractmodeller.model.prm;

import java.io.Serializable;

/** A template of the abstract model; the project only keeps and lists them. */
public class Template implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String name;

	public Template(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
