/* Replaces the abstract modeller's class of the same name (its library is not available); written from this project's callers in norteren.*. */
package abstractmodeller.model.prm;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A class of the abstract model: its attributes, the reference slots it owns (as the slot's
 * parent class), its invariants, its existence and its look. Ids are stable across versions of a
 * meta-model, so old and new classes are matched by id.
 */
public class PrmClass implements Serializable {
	private static final long serialVersionUID = 1L;
	private final long id;
	private final String name;
	private boolean abstractClass;
	private PrmClass superclass;
	private final ArrayList<Attribute> attributes = new ArrayList<Attribute>();
	private final ArrayList<ReferenceSlot> referenceSlots = new ArrayList<ReferenceSlot>();
	private final ArrayList<ReferenceSlot> incomingReferenceSlots = new ArrayList<ReferenceSlot>();
	private final ArrayList<OCLInvariant> pOCLInvariants = new ArrayList<OCLInvariant>();
	private final ArrayList<LocalEAttribute> localEAttributes = new ArrayList<LocalEAttribute>();
	private final ArrayList<PrmClassVisualOption> visualOptions = new ArrayList<PrmClassVisualOption>();
	private double existence = 1.0;
	private String existenceStatement = "1.0";
	private String shapeRepresentationName = "rectangle";
	private int shapeWidth = 120;
	private int shapeHight = 60;
	private Attribute visualDependentAtribute;
	private OCLInvariant visualDependentInvariant;
	/** The ancestors, worked out again by setUP after loading. */
	private transient ArrayList<PrmClass> multilevelSuperClasses;

	public PrmClass(long id, String name, PrmClass superclass) {
		this.id = id;
		this.name = name;
		this.superclass = superclass;
	}

	/** Works out what is not stored: the chain of ancestors. */
	public void setUP() {
		multilevelSuperClasses = new ArrayList<PrmClass>();
		for (PrmClass c = superclass; c != null && !multilevelSuperClasses.contains(c); c = c.getSuperclass()) {
			multilevelSuperClasses.add(c);
		}
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isAbstract() {
		return abstractClass;
	}

	public boolean hasSuperclass() {
		return superclass != null;
	}

	public PrmClass getSuperclass() {
		return superclass;
	}

	/** All ancestors, nearest first, without this class. */
	public ArrayList<PrmClass> getMultilevelSuperClasses() {
		if (multilevelSuperClasses == null) {
			setUP();
		}
		return multilevelSuperClasses;
	}

	public ArrayList<Attribute> getAttributes() {
		return attributes;
	}

	/**
	 * The slots this class takes part in: those it owns as their parent class, then those that
	 * reach it as their child class. The callers read both ends: the multiplicity checks pick the
	 * end by the slot's parent class, and a meta-model replacement looks up each reference's slot
	 * from both of its objects.
	 */
	public ArrayList<ReferenceSlot> getReferenceSlots() {
		ArrayList<ReferenceSlot> slots = new ArrayList<ReferenceSlot>(referenceSlots);
		slots.addAll(incomingReferenceSlots);
		return slots;
	}

	void addReferenceSlot(ReferenceSlot slot) {
		referenceSlots.add(slot);
		if (slot.getChildClass() != this) {
			slot.getChildClass().incomingReferenceSlots.add(slot);
		}
	}

	public ArrayList<ReferenceSlot> getSelfReferences() {
		ArrayList<ReferenceSlot> selfReferences = new ArrayList<ReferenceSlot>();
		for (ReferenceSlot slot : referenceSlots) {
			if (slot.isSelfReference()) {
				selfReferences.add(slot);
			}
		}
		return selfReferences;
	}

	/** Slots between this class and the target, in either direction, without inheritance. */
	public ArrayList<ReferenceSlot> getDirectReferenceSlotsToTargetPrmClass(PrmClass target) {
		ArrayList<ReferenceSlot> slots = new ArrayList<ReferenceSlot>();
		for (ReferenceSlot slot : referenceSlots) {
			if (slot.getChildClass() == target) {
				slots.add(slot);
			}
		}
		for (ReferenceSlot slot : incomingReferenceSlots) {
			if (slot.getParentClass() == target) {
				slots.add(slot);
			}
		}
		return slots;
	}

	/** Slots between this class or an ancestor and the target or one of its ancestors. */
	public ArrayList<ReferenceSlot> getReferenceSlotToTargetPrmClassWithInheritance(PrmClass target) {
		ArrayList<PrmClass> sources = new ArrayList<PrmClass>(getMultilevelSuperClasses());
		sources.add(0, this);
		ArrayList<PrmClass> targets = new ArrayList<PrmClass>(target.getMultilevelSuperClasses());
		targets.add(0, target);
		ArrayList<ReferenceSlot> slots = new ArrayList<ReferenceSlot>();
		for (PrmClass source : sources) {
			for (PrmClass to : targets) {
				for (ReferenceSlot slot : source.getDirectReferenceSlotsToTargetPrmClass(to)) {
					if (!slots.contains(slot)) {
						slots.add(slot);
					}
				}
			}
		}
		return slots;
	}

	/** The invariants declared on this class. */
	public ArrayList<OCLInvariant> getPOCLInvariants() {
		return pOCLInvariants;
	}

	/** The invariants of this class and of its ancestors. */
	public ArrayList<OCLInvariant> getAllPOCLInvariants() {
		ArrayList<OCLInvariant> all = new ArrayList<OCLInvariant>(pOCLInvariants);
		for (PrmClass superClass : getMultilevelSuperClasses()) {
			all.addAll(superClass.getPOCLInvariants());
		}
		return all;
	}

	public double getExistence() {
		return existence;
	}

	public String getStringRepOfExistenceStatement() {
		return existenceStatement;
	}

	public void setExistence(double existence) {
		this.existence = existence;
		this.existenceStatement = String.valueOf(existence);
	}

	public String getShapeRepresentationName() {
		return shapeRepresentationName;
	}

	public int getShapeWidth() {
		return shapeWidth;
	}

	public int getShapeHight() {
		return shapeHight;
	}

	public ArrayList<LocalEAttribute> getLocalEAttributes() {
		return localEAttributes;
	}

	public Attribute getVisualDependentAtribute() {
		return visualDependentAtribute;
	}

	public OCLInvariant getVisualDependentInvariant() {
		return visualDependentInvariant;
	}

	public ArrayList<PrmClassVisualOption> getVisualOptions() {
		return visualOptions;
	}

	@Override
	public String toString() {
		return name;
	}
}
