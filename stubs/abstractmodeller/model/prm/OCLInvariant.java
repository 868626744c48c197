/* Replaces the abstract modeller's class of the same name (its library is not available); written from this project's callers in norteren.*. */
package abstractmodeller.model.prm;

import java.io.Serializable;

/** A named OCL Boolean expression that every object of its class should satisfy. */
public class OCLInvariant implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String name;
	private final String body;

	public OCLInvariant(PrmClass prmClass, String name, String body) {
		this.name = name;
		this.body = body;
		prmClass.getPOCLInvariants().add(this);
	}

	public String getName() {
		return name;
	}

	public String getBody() {
		return body;
	}

	@Override
	public String toString() {
		return name;
	}
}
