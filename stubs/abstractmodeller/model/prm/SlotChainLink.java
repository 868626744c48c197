/* Replaces the abstract modeller's class of the same name (its library is not available); written from this project's callers in norteren.*. */
package abstractmodeller.model.prm;

import java.io.Serializable;

/**
 * One step of a kinship's slot chain, from the parent attribute's class towards the child
 * attribute's class: the slot crossed, the class reached on the far side, and the direction
 * ("p" when the step goes from the slot's child class to its parent class, "c" the other way).
 */
public class SlotChainLink implements Serializable {
	private static final long serialVersionUID = 1L;
	private final ReferenceSlot referenceSlot;
	private final PrmClass prmClass;
	private final String direction;

	public SlotChainLink(ReferenceSlot referenceSlot, PrmClass prmClass, String direction) {
		this.referenceSlot = referenceSlot;
		this.prmClass = prmClass;
		this.direction = direction;
	}

	public ReferenceSlot getReferenceSlot() {
		return referenceSlot;
	}

	public PrmClass getPrmClass() {
		return prmClass;
	}

	public String getDirection() {
		return direction;
	}
}
