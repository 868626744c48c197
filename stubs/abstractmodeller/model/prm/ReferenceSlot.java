/* Replaces the abstract modeller's class of the same name (its library is not available); written from this project's callers in norteren.*. */
package abstractmodeller.model.prm;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A kind of link from a parent class to a child class, with a multiplicity at each end. The slot
 * belongs to its parent class. The kinships whose slot chains cross it are kept here.
 */
public class ReferenceSlot implements Serializable {
	private static final long serialVersionUID = 1L;
	private final long id;
	private final String label;
	private String description = "";
	private final PrmClass parentClass;
	private final PrmClass childClass;
	private final Multiplicity parentToChildMultiplicity;
	private final Multiplicity childToParentMultiplicity;
	private double existence = 1.0;
	private String existenceStatement = "1.0";
	private final PoclProperties poclProperties = new PoclProperties();
	private final ArrayList<AttributeKinship> dependentAttributeKinships = new ArrayList<AttributeKinship>();
	private int totalSubscribers;

	/** How many objects one object may be linked to through this slot. */
	public enum Multiplicity { ONE, ZEROONE, ONEPLUS, ZEROPLUS }

	/** P-OCL settings of the slot: a derived slot gets its links from an OCL expression. */
	public static class PoclProperties implements Serializable {
		private static final long serialVersionUID = 1L;
		private String derivation;

		public boolean isDerived() {
			return derivation != null;
		}

		public String getDerivation() {
			return derivation;
		}
	}

	/**
	 * @param parentToChildMultiplicity how many children one parent object may have
	 * @param childToParentMultiplicity how many parents one child object may have
	 */
	public ReferenceSlot(long id, String label, PrmClass parentClass, PrmClass childClass,
			Multiplicity parentToChildMultiplicity, Multiplicity childToParentMultiplicity) {
		this.id = id;
		this.label = label;
		this.parentClass = parentClass;
		this.childClass = childClass;
		this.parentToChildMultiplicity = parentToChildMultiplicity;
		this.childToParentMultiplicity = childToParentMultiplicity;
		parentClass.addReferenceSlot(this);
	}

	public long getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public String getDescription() {
		return description;
	}

	public double getExistence() {
		return existence;
	}

	public String getStringRepOfExistenceStatement() {
		return existenceStatement;
	}

	public PrmClass getParentClass() {
		return parentClass;
	}

	public PrmClass getChildClass() {
		return childClass;
	}

	public Multiplicity getParentToChildMultiplicity() {
		return parentToChildMultiplicity;
	}

	public Multiplicity getChildToParentMultiplicity() {
		return childToParentMultiplicity;
	}

	public boolean isSelfReference() {
		return parentClass == childClass;
	}

	public boolean isPOCLDerived() {
		return poclProperties.isDerived();
	}

	public PoclProperties getPoclProperties() {
		return poclProperties;
	}

	/** Makes the slot derived: its links are the result of the OCL expression, read on the parent class. */
	public void setDerivation(String oclBody) {
		poclProperties.derivation = oclBody;
	}

	public ArrayList<AttributeKinship> getDependentAttributeKinships() {
		return dependentAttributeKinships;
	}

	public int getTotalSubscribers() {
		return totalSubscribers;
	}

	@Override
	public String toString() {
		return new StringBuilder(parentClass.getName()).append(" -").append(label).append("-> ").append(childClass.getName()).toString();
	}
}
