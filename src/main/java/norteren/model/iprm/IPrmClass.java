/*
 * Wraps one modelled PrmClass as a concrete, uncertain class instance: the constructors copy its
 * name, shape and existence, wrap each of its attributes in an IPrmAttribute and link attributes
 * whose kinships stay inside the class. IPrmReferences are then registered through
 * addIPrmReference and removeIPrmReference. The multiplicity queries compare those references
 * against every reference slot declared on the PrmClass or its superclasses. Subscribers are told
 * of renames, connection changes, visual changes and deletion. Several fields are transient and
 * come back null after deserialization, so setUp and the lazy null checks in the accessors rebuild
 * them before use.
 */
package norteren.model.iprm;

import abstractmodeller.model.prm.Attribute;
import abstractmodeller.model.prm.AttributeKinship;
import abstractmodeller.model.prm.LocalEAttribute;
import abstractmodeller.model.prm.OCLInvariant;
import abstractmodeller.model.prm.PrmClass;
import abstractmodeller.model.prm.PrmClassVisualOption;
import abstractmodeller.model.prm.ReferenceSlot;
import abstractmodeller.model.prm.ReferenceSlot.Multiplicity;
import abstractmodeller.throwables.uncheckedexceptions.HomeMadeException;
import abstractmodeller.utilities.BiTuple;
import abstractmodeller.utilities.UniqueID;

import norteren.observerinterface.Publisher;
import norteren.observerinterface.Subscriber;

import java.awt.Dimension;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

import nl.tudelft.simulation.jstats.distributions.Dist;
import nl.tudelft.simulation.jstats.distributions.DistDiscrete;

/**
 * IPrmClass is the concrete counterpart of a {@link PrmClass}. Refer to {@link PrmClass}
 * for information. IPrmClass contains
 * list of uncertain attributes represented by {@link IPrmAttribute}.
 * Similarly, it contains a list of {@link IPrmReference}.
 */
public class IPrmClass implements Publisher, Serializable, Comparable<IPrmClass> {
	private static final long serialVersionUID = 3890111117793398775L;
	private ArrayList<IPrmReference> iprmReferences;
	private ArrayList<IPrmAttribute> iprmAttributes;
	private PrmClass prmClass;
	/**
	 * Unique instance id, taken from UniqueID in the first constructor or supplied by the caller
	 * in the second; equality checks in isConnectedWith compare these ids rather than object
	 * identity.
	 */
	public final long id;
	/**
	 * Display name of this instance, distinct from the PrmClass name; compareTo sorts on it and
	 * rename and setDefaultName change it.
	 */
	private String name = "Unnamed";
	/**
	 * Transient like the maps below, so after deserialization it is null until addSubscriber
	 * recreates it; notifySubscribers and removeSubscriber tolerate the null.
	 */
	private transient ArrayList<Subscriber> subscribers;
	/**
	 * Shape name and size are copied once from the PrmClass at construction, so later changes to
	 * the PrmClass shape are not seen here.
	 */
	private String ShapeName;
	private int shapeWidth;
	private int shapeHeight;
	/**
	 * Probability of existence, initialised from the PrmClass and afterwards changed only through
	 * setExistence.
	 */
	private double existence;
	/**
	 * Maps each OCL invariant to the list of values recorded for it; transient, so the getter and
	 * setter recreate it lazily when it is null.
	 */
	private transient Hashtable<OCLInvariant,ArrayList<Double>> invariantMap = new Hashtable<OCLInvariant, ArrayList<Double>>();
	/**
	 * Maps a reference slot to a list of samples, each sample being the list of classes related
	 * through that slot; read back as a union by getDerivedRelationValues and as frequencies by
	 * getDeriverdRelationValuesInRatio.
	 */
	private transient Hashtable<ReferenceSlot,ArrayList<ArrayList<IPrmClass> >> derivedRelationMap = new Hashtable<ReferenceSlot, ArrayList<ArrayList<IPrmClass> >>();
	private PrmClassVisualOption currentVisualOption;
	/**
	 * Only a DistDiscrete here is used by getNextExistenceDistributionValue; any other Dist, or
	 * null after deserialization, makes that method return null.
	 */
	private transient Dist existenceDistribution;
	private transient ArrayList<LocalIEAttribute> localIEAttributes = new ArrayList<LocalIEAttribute>();
	private String designRationale;

	/**
	 * IPrmClass's constructor.
	 * @param prmClassTranslator {@link PrmClass} to be translated to this IPrmClass.
	 */
	public IPrmClass(PrmClass prmClassTranslator)
	{
		// The attribute wrappers built by initializeIPrmAttributes read prmClass, so it must be
		// assigned before that call.
		this.prmClass = prmClassTranslator;
		this.iprmReferences = new ArrayList<IPrmReference>();		
		this.subscribers = new ArrayList<Subscriber>();
		this.name= prmClassTranslator.getName();
		initializeIPrmAttributes();
		this.id= UniqueID.generateId();
		this.ShapeName = this.prmClass.getShapeRepresentationName();
		this.shapeWidth= this.prmClass.getShapeWidth();
		this.shapeHeight=this.prmClass.getShapeHight();
		this.existence=prmClassTranslator.getExistence();
	}

	/**
	 * Restores an instance with a known id; unlike the other constructor it does not copy the
	 * PrmClass name, so name keeps its default "Unnamed" until renamed.
	 */
	public IPrmClass(PrmClass prmClassTranslator,long Id)
	{
		this.prmClass=prmClassTranslator;
		this.iprmReferences = new ArrayList<IPrmReference>();
		this.subscribers = new ArrayList<Subscriber>();
		initializeIPrmAttributes();
		this.id=Id;
		this.ShapeName = this.prmClass.getShapeRepresentationName();
		this.shapeWidth= this.prmClass.getShapeWidth();
		this.shapeHeight=this.prmClass.getShapeHight();
		this.existence=prmClassTranslator.getExistence();
	}

	/*
	 * ==========================Basic functions===========================
	 */
	/**
	 * Returns the name of this IPrmClass
	 * @return the name of this iprmClass
	 */
	public String getName(){
		return name;
	}

	/**
	 * Sets up each attribute, its child kinships and each reference of this IPrmClass.
	 */
	public void setUp()
	{
		// Order matters: each attribute is set up before the kinships hanging from it, then the
		// references; the final step recreates the transient local attribute list when
		// deserialization left it null.
		for (IPrmAttribute attribute : getIPrmAttributes()) {
			attribute.setUp();
			for (IPrmAttributeKinship kinship : attribute.getChildIPrmAttributeKinships()) {
				kinship.setUp();
			}
		}
		for (IPrmReference slot : this.getIPrmReferences()) {
			slot.setUp();
		}
		if (this.localIEAttributes == null) {
			this.localIEAttributes = new ArrayList<LocalIEAttribute>();
		}
	}

	/**
	 * Returns the name of the superclass of the underlying {@link PrmClass} or empty string.
	 * @return Name of the superclass or empty string.
	 */
	public String getSuperclassName()
	{
		// Returns the empty string rather than null when the PrmClass has no superclass, so
		// callers can compare or print it directly.
		String parentName="";
		if(prmClass.hasSuperclass()) {
			parentName=prmClass.getSuperclass().getName();
		}
		return parentName;
	}

	/**
	 * Sets the default name of this IPrmClass.
	 * Default name is the current name with number appended to it.
	 * @param num Number to be appended to the default name
	 */
	public void setDefaultName(int num) {
		// Appends a space and the number to the current name, so calling it with 2 on "Pump" gives
		// "Pump 2", and calling it again keeps appending.
		this.name=this.name+" "+num;
	}

	/**
	 * Remove all the available evidence either already applied or pending evidence of the {@link IPrmAttribute} contained in this iprmClass.
	 */
	void removeAllEvidences() {
		for (IPrmAttribute iAttribute : this.iprmAttributes) {
			iAttribute.removeAllEvidences();
		}
	}

	/**
	 * Renames this IPrmClass and notifies the subscribers. Blank names are ignored.
	 * @param newName The new name that this iprmClass will have.
	 */
	void rename(String newName)
	{
		// Trimming first means a name of only spaces counts as blank: it leaves the name unchanged
		// and sends no DATACHANGED event; a null argument fails on the trim call.
		newName=newName.trim();
		if (! newName.equals("")) {
			this.name=newName;
			this.notifySubscribers(ChangeState.DATACHANGED, this);
		}
	}

	ArrayList<Subscriber> getSubscribers() {
		// Returns a copy, so callers can iterate while subscribers are added or removed.
		return new ArrayList<Subscriber>(subscribers);
	}
	//========================================================================
	//========================================================================

	/*
	 * ========================Shape Information =============================
	 */
	/**
	 * Returns the shape name attached to this IPrmClass.
	 * @return ShapeName underlying this IPrmClass.
	 */
	public String getShapeRepresentationName()
	{
		return ShapeName;
	}
	//========================================================================
	//========================================================================

	/*
	 *==========================Queries====================================
	 */
	/**
	 * Whether or not an IPrmReference with the specified id is attached to this IPrmClass.
	 * @param Id The id of the IPrmReference.
	 * @return TRUE if such an IPrmReference exists, otherwise false.
	 */
	boolean hasIPrmReferenceSlot(long Id)
	{
		// Matches on the reference's public id field, not on its reference slot.
		for (IPrmReference iprmReference : iprmReferences) {
			if (iprmReference.id==Id) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns all the user-defined invariants that defined on this IPrmClass and its multilevel super classes.
	 * @return invariants defined for this class and its multilevel super classes.
	 */
	public ArrayList<OCLInvariant> getPOCLInvariants() 
	{
		// Collects the invariants of the PrmClass first, then those of each multilevel superclass;
		// duplicates are not removed.
		ArrayList<OCLInvariant> invs = new ArrayList<OCLInvariant>();
		invs.addAll(this.prmClass.getPOCLInvariants());
		for (PrmClass superClass :this.prmClass.getMultilevelSuperClasses()) {
			invs.addAll(superClass.getPOCLInvariants());
		}
		return invs;
	}

	/**
	 * Returns the {@link PrmClass} to which this IPrmClass points to.
	 */
	public PrmClass getPrmClass() {
		return prmClass;
	}
	//========================================================================
	//========================================================================

	/*
	 * ============IPrmClass Modifiers =======================
	 */

	/**
	 * Returns the probability of existence of an instance of this IPrmClass.
	 * @return existence of this IPrmClass
	 */
	public double getExistence() {
		return existence;
	}

	/**
	 * Sets the probability of existence of an instance of this IPrmClass.
	 * @param existence New existence of this IPrmClass
	 */
	void setExistence(double existence) {
		this.existence = existence;
	}

	public Dimension getCalculatedSize()
	{
		// Width is 40 plus 10 per character of the longest text among the class name and its
		// attribute names; height is 80 plus 30 per attribute. For a class named "Pump" with
		// attributes "pressure" and "flow": width 40+8*10=120, height 80+2*30=140.
		int width=40;
		int height = 80+30*getIPrmAttributes().size();
		int widthChar=getName().length();

		for (IPrmAttribute attribute : getIPrmAttributes()) {
			if(attribute.getAttribute().getName().length()>widthChar){
				widthChar=attribute.getAttribute().getName().length();
			}
		}
		width+=widthChar*10;
		Dimension size= new Dimension(width,height);
		return size; 
	}

	/**
	 * Returns the width of the rectangle underlying this IPrmClass.
	 */
	public int getShapeWidth() 
	{
		return shapeWidth;
	}

	/**
	 * Returns the height of the rectangle underlying this IPrmClass.
	 */
	public int getShapeHight() {
		return shapeHeight;
	}

	/**
	 * Returns Uncertain attributes
	 * @return the iprmAttributes
	 */
	public ArrayList<IPrmAttribute> getIPrmAttributes()
	{
		// Returns a copy, so adding to or removing from the result does not change this class's
		// attributes.
		return new ArrayList<IPrmAttribute>(iprmAttributes);
	}

	private void initializeIPrmAttributes()
	{
		// First pass wraps each Attribute of the PrmClass; the kinships are linked in a second
		// pass because a parent attribute may come later in the list than its child.
		this.iprmAttributes= new ArrayList<IPrmAttribute> ();
		for (Attribute attribute : prmClass.getAttributes()) {
			IPrmAttribute iprmattribute= new IPrmAttribute(this, attribute);
			this.iprmAttributes.add(iprmattribute);
		}
		
		//creating kinships between attributes of this class whose slot chain is empty
		for(IPrmAttribute iprmAttribute:iprmAttributes) {
			Attribute attribute=iprmAttribute.getAttribute(); 
			for (AttributeKinship kinship :attribute.getParentAttributeKinships()) {
				boolean found=false;
				// Only kinships with a non-null, empty slot chain, meaning parent and child in
				// this same class, are linked here; every other kinship is skipped.
				if (kinship.getSlotChain() != null) {
					if (kinship.getSlotChain().isEmpty()) {
						// Skips any kinship already wrapped for this attribute, so the same
						// AttributeKinship is not linked twice.
						for (IPrmAttributeKinship iprmkinship : iprmAttribute.getParentIPrmAttributeKinships()) {
							if(iprmkinship.getAttributeKinship()==kinship) {
								found=true;
								break;
							}
						}
						if(!found) {
							// Found by id or by super-attribute in getIPrmAttributeByAttribute, so
							// a kinship declared on an inherited attribute attaches to this
							// class's wrapper of it.
							IPrmAttribute parentAttribute =getIPrmAttributeByAttribute(kinship.getParentAttribute());
						
							IPrmAttributeKinship iprmKinship= new IPrmAttributeKinship(parentAttribute,iprmAttribute,kinship);
							parentAttribute.addChildIPrmAttributeKinship(iprmKinship);
							iprmAttribute.addParentIPrmAttributeKinship(iprmKinship);
						}
					}
				}
			}
		}
	}

	/**
	 * Depth-first walk along internal child kinships only; visited holds the current path, so
	 * reaching an attribute already on it counts as a cycle, but a diamond reached twice by two
	 * paths from one root does not.
	 */
	private boolean hasInternalCycle(IPrmAttribute start,ArrayList<IPrmAttribute> visited) {
		if(visited.contains(start)) {
			return true;
		}
		visited.add(start);
		for (IPrmAttributeKinship ikin : start.getChildIPrmAttributeKinships()) {
			if (ikin.getKinship().isInternal() && hasInternalCycle(ikin.getChildIPrmAttribute(), visited)) {
				return true;
			}
		}
		visited.remove(start);
		return false;
	}

	public boolean hasInternalCycle() {
		// One visited path is shared across starts and cleared after each unsuccessful one.
		// Example with internal kinships a→b→a: starting from a's child b gives path [b], then [b,
		// a], and b is met again on the path, so true is returned.
		ArrayList<IPrmAttribute> visited = new ArrayList<IPrmAttribute>();

		for (IPrmAttribute iAttribute : this.iprmAttributes) {
			for (IPrmAttributeKinship ikin : iAttribute.getChildIPrmAttributeKinships()) {
				if (ikin.getKinship().isInternal() && hasInternalCycle(ikin.getChildIPrmAttribute(), visited)) {
					return true;
				}
				visited.clear();
			}
		}

		return false;
	}

	ArrayList<ReferenceSlot> getAbstractReferenceSlots() 
	{
		// Walks the direct superclass chain until it reaches null, listing this class's own slots
		// first and then each ancestor's.
		ArrayList<ReferenceSlot> references= new ArrayList<ReferenceSlot>();
		PrmClass currentClass=this.prmClass;
		while (currentClass!=null){
			for (ReferenceSlot slot : currentClass.getReferenceSlots()) {
				references.add(slot);
			}
			currentClass=currentClass.getSuperclass();
		}
		return references;
	}

	ArrayList<ReferenceSlot> getAbstractReferenceSlotsToTargetIPrm(PrmClass targetPrmClass) 
	{
		// Gathers four groups: slots from this class to the target, from this class's superclasses
		// to the target, from the target's superclasses back to this class, and from each pair of
		// superclasses. A slot may therefore point either way between the two classes.
		ArrayList<ReferenceSlot> referenceSlots = new ArrayList<ReferenceSlot>();
		for (ReferenceSlot slot : this.prmClass.getDirectReferenceSlotsToTargetPrmClass(targetPrmClass)) {
			referenceSlots.add(slot);
		}
		for (PrmClass prm: prmClass.getMultilevelSuperClasses()) {
			for (ReferenceSlot slot : prm.getDirectReferenceSlotsToTargetPrmClass(targetPrmClass)) {
				referenceSlots.add(slot);
			}
		}
		for (PrmClass prm: targetPrmClass.getMultilevelSuperClasses()) {
			for (ReferenceSlot slot : prm.getDirectReferenceSlotsToTargetPrmClass(prmClass)) {
				referenceSlots.add(slot);
			}
		}
		for (PrmClass sourcePrmSuper : prmClass.getMultilevelSuperClasses()) {
			for (PrmClass targetPrmSuper : targetPrmClass.getMultilevelSuperClasses()) {
				for (ReferenceSlot slot : sourcePrmSuper.getDirectReferenceSlotsToTargetPrmClass(targetPrmSuper)) {
					referenceSlots.add(slot);
				}
			}
		}
		return referenceSlots;
	}

	ArrayList<ReferenceSlot> getSelfReferenceSlots() 
	{
		ArrayList<ReferenceSlot> referenceSlots = new ArrayList<ReferenceSlot>();

		// Self references of the class itself come first, then those declared on each multilevel
		// superclass.
		for (ReferenceSlot slot : this.prmClass.getSelfReferences()) {
			referenceSlots.add(slot);
		}

		for (PrmClass sourcePrmSuper : prmClass.getMultilevelSuperClasses()) {
			for (ReferenceSlot slot : sourcePrmSuper.getSelfReferences()) {
				referenceSlots.add(slot);
			}
		}

		return referenceSlots;
	}

	public ArrayList<IPrmClass> getParentClassForAttributes() 
	{
		// Distinct classes owning a parent attribute of any of this class's attribute kinships;
		// this class itself appears when an internal kinship exists.
		ArrayList<IPrmClass> parentClasses= new ArrayList<IPrmClass>();
		for (IPrmAttribute iAttribute : getIPrmAttributes()) {
			for (IPrmAttributeKinship parentKinship:iAttribute.getParentIPrmAttributeKinships()) {
				if (!parentClasses.contains(parentKinship.getParentIPrmAttribute().getParentIPrmClass())) {
					parentClasses.add(parentKinship.getParentIPrmAttribute().getParentIPrmClass());
				}
			}
		}
		return parentClasses;
	}

	public ArrayList<IPrmReference> getChildIPrmReferences()
	{
		// Keeps only the references whose parent end is this class, compared by identity.
		ArrayList<IPrmReference> childSlots = new ArrayList<IPrmReference>();
		for(IPrmReference iprmReference:this.iprmReferences) {
			if (iprmReference.getParentIPrmClass()==this) {
				childSlots.add(iprmReference);
			}
		}
		return childSlots;	
	}

	/**
	 * Returns the id of this IPrmClass
	 */
	public long getId()
	{
		return this.id;
	}

	/**
	 * @return the iprmReferences
	 */
	public ArrayList<IPrmReference> getIPrmReferences() {
		return new ArrayList<IPrmReference>(iprmReferences);
	}

	/**
	 * Queries whether or not this IPrmClass and the target can be connected to each other considering their multiplicity.
	 * @param target The second iprmClass.
	 */
	public boolean canConnectToIPrmClass(IPrmClass target)
	{
		// True as soon as any candidate slot is AVAILABLE; with no slot linking the two classes
		// the result is false.
		ArrayList<BiTuple<ReferenceSlot,ConnectionAvailability>> list = getPotentialReferenceSlots(target);
		for (BiTuple<ReferenceSlot,ConnectionAvailability> tuple : list) {
			if (tuple.secondParameter==ConnectionAvailability.AVAILABLE) {
				return true;
			}
		}
		return false;
	}

	boolean hasReferenceSlot(ReferenceSlot referenceSlot)
	{
		// Compares reference slots by identity, whereas isConnectedWith compares slot ids.
		for (IPrmReference iprmReference : this.iprmReferences) {
			if (iprmReference.getReferenceSlot()==referenceSlot) {
				return true;
			}
		}
		return false;
	}

	boolean hasMoreThanOneReferenceSlot(ReferenceSlot referenceSlot)
	{
		// Stops counting at the second match, so the cost depends only on where the duplicates sit
		// in the list.
		int num=0;
		for (IPrmReference iprmReference : this.iprmReferences) {
			if (iprmReference.getReferenceSlot()==referenceSlot) {
				num++;
				if (num>1) {
					return true;
				}
			}
		}
		return false;
	}

	boolean isConnectivityAllowedWithReferenceSlot(ReferenceSlot referenceSlot)
	{
		boolean alreadyExists;
		alreadyExists= hasReferenceSlot(referenceSlot);
		Multiplicity multiplicity;
		// If this class is the slot's parent class or related to it by inheritance in either
		// direction, the parent-to-child multiplicity governs this end; otherwise the
		// child-to-parent one does.
		if (isEqualToMultilevelSuperClasses(referenceSlot.getParentClass())) {
			multiplicity=referenceSlot.getParentToChildMultiplicity();
		} else {
			multiplicity=referenceSlot.getChildToParentMultiplicity();
		}
		// Single-valued multiplicities (ONE, ZEROONE) allow a connection only while no reference
		// for the slot exists yet; multi-valued ones (ONEPLUS, ZEROPLUS) always allow one. Any
		// other value throws HomeMadeException.
		switch (multiplicity) {
		case ONE: 
			if (! alreadyExists) {
				return true;
			}
			break;
		case ONEPLUS:
			return true;
		case ZEROONE:
			if (! alreadyExists) {
				return true;
			}
			break;
		case ZEROPLUS:
			return true;
		default:
			throw new HomeMadeException();
		}
		return false;
	}

	boolean isConnectedWith(IPrmClass targetIPrm,ReferenceSlot referenceSlot)
	{
		for (IPrmReference reference : this.iprmReferences) {
			if (reference.getReferenceSlot().getId()==referenceSlot.getId()) {
				// Matches references in either direction between the two instances, comparing ids
				// rather than object identity.
				if ((reference.getParentIPrmClass().getId() == this.getId() && reference.getChildIPrmClass().getId() == targetIPrm.getId()) || (reference.getParentIPrmClass().getId() == targetIPrm.getId() && reference.getChildIPrmClass().getId() == this.getId())){
					return true;
				}
			}
		}
		return false;
	}

	private IPrmReference getIPrmRefereceByTargetAndReferenceSlot(IPrmClass targetIPrm, ReferenceSlot referenceSlot)
	{
		// Same matching as isConnectedWith, but returns the matching reference itself, or null
		// when none exists.
		for (IPrmReference reference : this.iprmReferences) {
			if (reference.getReferenceSlot().getId()==referenceSlot.getId()) {
				if ((reference.getParentIPrmClass().getId() == this.getId() && reference.getChildIPrmClass().getId() == targetIPrm.getId()) || (reference.getParentIPrmClass().getId() == targetIPrm.getId() && reference.getChildIPrmClass().getId() == this.getId())){
					return reference;
				}
			}
		}
		return null;
	}

	private boolean isEqualToMultilevelSuperClasses(PrmClass target)
	{
		// True when the two classes are identical or when either one is a multilevel superclass of
		// the other; used to decide which end of a slot this class stands on.
		PrmClass source = this.prmClass;
		if (source == target) {
			return true;
		}
		for (PrmClass prm: target.getMultilevelSuperClasses()) {
			if (prm == source) {
				return true;
			}
		}
		for (PrmClass prm: source.getMultilevelSuperClasses()) {
			if (prm == target) {
				return true;
			}
		}

		return false;
	}
	/**
	 * Returns a list of {@link BiTuple} that has two elements. One element is {@link ReferenceSlot} and the other is {@link ConnectionAvailability}.
	 * The list contains all the reference slots that connect this and the specified IPrmClasses.
	 * For each {@link ReferenceSlot} the {@link ConnectionAvailability} tells whether the parent end, the child end or both are already full.
	 * @param target The second IPrmClass.
	 */
	public ArrayList<BiTuple<ReferenceSlot,ConnectionAvailability>> getPotentialReferenceSlots(IPrmClass target)
	{ 
		// The roles start with this as parent; for each non-self slot whose child class is exactly
		// parent's PrmClass, the two local variables are swapped so parent stands on the slot's
		// parent end.
		IPrmClass parent = this;
		ArrayList<BiTuple<ReferenceSlot,ConnectionAvailability>> potentialSlots = new ArrayList<BiTuple<ReferenceSlot,ConnectionAvailability>>();
		ArrayList<ReferenceSlot> AbstractSlots=new ArrayList<ReferenceSlot>();
		AbstractSlots.addAll(getAbstractReferenceSlotsToTargetIPrm(target.getPrmClass()));
		for (ReferenceSlot abstractSlot : AbstractSlots) {
			if (! abstractSlot.isSelfReference()) {
				if (parent.getPrmClass() == abstractSlot.getChildClass()) {
					IPrmClass holder = target;
					target = parent;
					parent = holder;
				}
			}
			// Fullness is judged separately at each end: alreadyExists counts parent's existing
			// references for the slot, while targetAvaiable applies the target's own end
			// multiplicity through isConnectivityAllowedWithReferenceSlot.
			boolean alreadyExists=parent.hasReferenceSlot(abstractSlot);
			boolean targetAvaiable= target.isConnectivityAllowedWithReferenceSlot(abstractSlot);
			Multiplicity multiplicity;
			if (parent.isEqualToMultilevelSuperClasses(abstractSlot.getParentClass())) {
				multiplicity=abstractSlot.getParentToChildMultiplicity();
			} else {
				multiplicity=abstractSlot.getChildToParentMultiplicity();
			}
			// For ONE and ZEROONE, an existing reference makes the parent end full. For ONEPLUS
			// and ZEROPLUS the parent end is never full, so only AVAILABLE or CHILDFULL can
			// result. Example: a ONE slot where parent already has a reference and the target
			// still accepts gives PARENTFULL.
			switch (multiplicity) {
			case ONE: 
				if (!alreadyExists) {
					if (targetAvaiable) {
						potentialSlots.add(new BiTuple<ReferenceSlot, ConnectionAvailability>(abstractSlot, ConnectionAvailability.AVAILABLE));
					} else {
						potentialSlots.add(new BiTuple<ReferenceSlot, ConnectionAvailability>(abstractSlot, ConnectionAvailability.CHILDFULL));
					}
				} else {
					if (targetAvaiable) {
						potentialSlots.add(new BiTuple<ReferenceSlot, ConnectionAvailability>(abstractSlot, ConnectionAvailability.PARENTFULL));
					} else {
						potentialSlots.add(new BiTuple<ReferenceSlot, ConnectionAvailability>(abstractSlot, ConnectionAvailability.BOTHFULL));
					}
				}
				break;
			case ONEPLUS:
				if (targetAvaiable) {
					potentialSlots.add(new BiTuple<ReferenceSlot, ConnectionAvailability>(abstractSlot, ConnectionAvailability.AVAILABLE));
				} else {
					potentialSlots.add(new BiTuple<ReferenceSlot, ConnectionAvailability>(abstractSlot, ConnectionAvailability.CHILDFULL));
				}
				break;
			case ZEROONE:
				if (!alreadyExists) {
					if (targetAvaiable) {
						potentialSlots.add(new BiTuple<ReferenceSlot, ConnectionAvailability>(abstractSlot, ConnectionAvailability.AVAILABLE));
					} else {
						potentialSlots.add(new BiTuple<ReferenceSlot, ConnectionAvailability>(abstractSlot, ConnectionAvailability.CHILDFULL));
					}
				} else {
					if (targetAvaiable) {
						potentialSlots.add(new BiTuple<ReferenceSlot, ConnectionAvailability>(abstractSlot, ConnectionAvailability.PARENTFULL));
					} else {
						potentialSlots.add(new BiTuple<ReferenceSlot, ConnectionAvailability>(abstractSlot, ConnectionAvailability.BOTHFULL));
					}
				}
				break;
			case ZEROPLUS:
				if (targetAvaiable) {
					potentialSlots.add(new BiTuple<ReferenceSlot, ConnectionAvailability>(abstractSlot, ConnectionAvailability.AVAILABLE));
				} else {
					potentialSlots.add(new BiTuple<ReferenceSlot, ConnectionAvailability>(abstractSlot, ConnectionAvailability.CHILDFULL));
				}
				break;
			default:
				throw new HomeMadeException();
			}
		}
		return potentialSlots;
	}
	//========================================================================
	//========================================================================

	/*
	 * ==============Unnecessarily exposed methods family===================
	 */
	void addIPrmReference(IPrmReference iprmReference)
	{
		// Subscribers hear only when this class is the reference's parent end, so a reference
		// registered at its child end adds it to the list without any event.
		this.iprmReferences.add(iprmReference);
		if(iprmReference.getParentIPrmClass()==this){
			notifySubscribers(ChangeState.CONNECTIONADDED, this);
		}
	}

	void removeIPrmReference(IPrmReference iprmReference)
	{
		// The event mirrors addIPrmReference: CONNECTIONDELETED is sent only when this class is
		// the parent end.
		this.iprmReferences.remove(iprmReference);
		if(iprmReference.getParentIPrmClass()==this){
			notifySubscribers(ChangeState.CONNECTIONDELETED, this);
		}
	}
	//========================================================================
	//========================================================================

	/* 
	 * =================Queries =========================
	 */
	/**
	 * Returns an IPrmAttribute inside this IPrmClass that points to the specified attribute. Otherwise, null.
	 */
	public IPrmAttribute getIPrmAttributeByAttribute(Attribute attribute) {
		// Matches when the ids agree or when the given attribute is a multilevel super-attribute
		// of the wrapped one, so asking for an inherited attribute finds this class's
		// redefinition; the first match wins and null means none.
		for (IPrmAttribute iprmAttribute : this.iprmAttributes) {
			if (iprmAttribute.getAttribute().getId()==attribute.getId() || iprmAttribute.getAttribute().getMultilevelSuperAttributes().contains(attribute)) {
				return iprmAttribute;
			}
		}

		return null;
	}

	/**
	 * Returns a boolean that tells whether or not this IPrmClass has an
	 * IPrmAttribute pointing to the specified Attribute.
	 */
	protected Boolean hasIPrmAttributeByAttribute(Attribute attribute) {
		// Unlike getIPrmAttributeByAttribute this only matches on the exact id, so a
		// super-attribute gives false.
		for (IPrmAttribute iprmAttribute : this.iprmAttributes) {
			if (iprmAttribute.getAttribute().getId()==attribute.getId()) {
				return true;
			}
		}
		return false;
	}

	IPrmReference getIPrmReferenceByReferenceSlot(ReferenceSlot referenceSlot)
	{
		// Returns only the first reference for the slot, or null; use
		// getIPrmReferencesByReferenceSlot where several can exist.
		for (IPrmReference iprmReference : iprmReferences) {
			if (iprmReference.getReferenceSlot()==referenceSlot) {
				return iprmReference;
			}
		}
		return null;
	}

	ArrayList<IPrmReference> getIPrmReferencesByReferenceSlot(ReferenceSlot referenceSlot)
	{
		ArrayList<IPrmReference> iReferences = new ArrayList<IPrmReference>();
		for (IPrmReference iprmReference : iprmReferences) {
			if (iprmReference.getReferenceSlot()==referenceSlot) {
				iReferences.add(iprmReference);
			}
		}
		return iReferences;
	}

	//------------------------Multiplicity check --------------- 
	//--------------------------------------------------------
	boolean isMinimumMultiplictySet()
	{
		// The loop does not stop at the first violation, so every slot is checked and an unknown
		// multiplicity still throws. False when some ONE or ONEPLUS slot has no reference;
		// zero-lower-bound multiplicities never fail.
		boolean result=true;
		ArrayList<ReferenceSlot> abstractSlots = getAbstractReferenceSlots();
		for (ReferenceSlot abstractSlot : abstractSlots) {
			boolean alreadyExists=hasReferenceSlot(abstractSlot);
			Multiplicity multiplicity;
			if (isEqualToMultilevelSuperClasses(abstractSlot.getParentClass())) {
				multiplicity=abstractSlot.getParentToChildMultiplicity();
			}else {
				multiplicity=abstractSlot.getChildToParentMultiplicity();
			}
			switch (multiplicity) {
			case ONE: 
				if (!alreadyExists) {
					result=false;
				}
				break;
			case ONEPLUS:
				if (!alreadyExists) {
					result=false;
				}
				break;
			case ZEROONE:
				break;
			case ZEROPLUS:
				break;
			default:
				throw new HomeMadeException();
			}
		}
		return result;
	}

	boolean isMaxmumMultiplictyExceeded()
	{
		// True when some ONE or ZEROONE slot has two or more references; unbounded multiplicities
		// never exceed.
		boolean result =false;
		ArrayList<ReferenceSlot> abstractSlots = getAbstractReferenceSlots();
		for (ReferenceSlot abstractSlot : abstractSlots) {
			Multiplicity multiplicity;
			if (isEqualToMultilevelSuperClasses(abstractSlot.getParentClass())) {
				multiplicity=abstractSlot.getParentToChildMultiplicity();
			}
			else {
				multiplicity=abstractSlot.getChildToParentMultiplicity();
			}
			switch (multiplicity) {
			case ONE: 
				if (hasMoreThanOneReferenceSlot(abstractSlot)) {
					result=true;
				}
				break;
			case ONEPLUS:
				break;
			case ZEROONE:
				if (hasMoreThanOneReferenceSlot(abstractSlot)) {
					result=true;
				}
				break;
			case ZEROPLUS:
				break;
			default:
				throw new HomeMadeException();
			}
		}
		return result;
	}

	ArrayList<String> getAllProblematicReferenceSlots()
	{
		ArrayList<String> problematicRefSlots = new ArrayList<String>();
		ArrayList<ReferenceSlot> abstractSlots = getAbstractReferenceSlots();
		for (ReferenceSlot abstractSlot : abstractSlots) {			
			boolean alreadyExists=hasReferenceSlot(abstractSlot);
			// Both messages name the class at the slot's other end: the child class when this
			// class stands on the parent side, otherwise the parent class. Example: "Pump 1 : Pump
			// should be connected to at least one instance of Valve (feeds)".
			String problem = ""; String problem1="";
			if (isEqualToMultilevelSuperClasses(abstractSlot.getParentClass())) {
				problem=this.getName()+" : "+this.getPrmClass().getName()+" should be connected to at least one instance of "+abstractSlot.getChildClass().getName()+" ("+abstractSlot.getLabel()+")";
				problem1=this.getName()+" : "+this.getPrmClass().getName()+" should not be connected to more than one instance of "+abstractSlot.getChildClass().getName()+" ("+abstractSlot.getLabel()+")";
			} else {
				problem=this.getName()+" : "+this.getPrmClass().getName()+" should be connected to at least one instance of "+abstractSlot.getParentClass().getName()+" ("+abstractSlot.getLabel()+")";
				problem1=this.getName()+" : "+this.getPrmClass().getName()+" should not be connected to more than one instance of "+abstractSlot.getParentClass().getName()+" ("+abstractSlot.getLabel()+")";
			}
			Multiplicity multiplicity;
			if (isEqualToMultilevelSuperClasses(abstractSlot.getParentClass())) {
				multiplicity=abstractSlot.getParentToChildMultiplicity();
			}
			else {
				multiplicity=abstractSlot.getChildToParentMultiplicity();
			}
			// ONE yields the missing message when no reference exists and the excess message when
			// two or more exist; ONEPLUS yields only the missing message; ZEROONE and ZEROPLUS
			// yield none.
			switch (multiplicity) {
			case ONE: 
				if (!alreadyExists) {
					problematicRefSlots.add(problem);
				} else {
					if (hasMoreThanOneReferenceSlot(abstractSlot)) {
						problematicRefSlots.add(problem1);
					}
				}
				break;
			case ONEPLUS:
				if (!alreadyExists) {
					problematicRefSlots.add(problem);
				}
				break;
			case ZEROONE:
				break;
			case ZEROPLUS:
				break;
			default:
				throw new HomeMadeException();
			}
		}
		return problematicRefSlots;
	}
	//========================================================================
	//========================================================================

	/*
	 * ===============Observer Design Pattern========================================
	 */

	/**
	 * Deletes this IPrmClass. This involves deleting all {@link IPrmReference} that
	 * are attached to this.
	 */
	void deleteSelf()
	{
		// Iterates a copy, so the loop stays valid if deleting a reference removes it from this
		// class's list; subscribers hear DELETED only after every reference is handled.
		ArrayList<IPrmReference> copy= new ArrayList<IPrmReference>(this.iprmReferences);
		for (IPrmReference reference : copy) {
			reference.deleteSelf();
		}
		notifySubscribers(Publisher.ChangeState.DELETED,this);
	}


	/**
	 * Adds a Subscriber
	 */
	public void addSubscriber(Subscriber s) {
		// Recreates the list when deserialization left it null and ignores a subscriber already
		// present, so each subscriber is notified at most once per event.
		if(subscribers==null){
			subscribers= new ArrayList<Subscriber>();
		}
		if(!subscribers.contains(s))
			this.subscribers.add(s);
	}

	/**
	 * Removes the given Subscriber
	 */
	public void removeSubscriber(Subscriber s) {
		if(subscribers != null && subscribers.contains(s)){
			subscribers.remove(s);
		}
	}

	/**
	 * Notifies all subscribers to this component.
	 */
	public void notifySubscribers(ChangeState changeState, Object object) {
		// Does nothing when no subscriber list exists, as after deserialization before any
		// subscriber was added.
		if (subscribers != null) {
			for (Subscriber s:subscribers){
				s.update(changeState, object);
			}
		} else {
			return;
		}
	}
	//========================================================================
	//========================================================================

	@Override
	public int compareTo(IPrmClass iprmClass) {
		// Orders by display name only, so two distinct instances with the same name compare as
		// equal.
		return this.name.compareTo(iprmClass.getName());
	}

	public long getClassId() {
		return prmClass.getId();
	}

	public String getClassName() {
		return prmClass.getName();
	}

	public String getStringRepOfExistenceStatement() {
		return prmClass.getStringRepOfExistenceStatement();
	}

	public IPrmAttribute getAttributeByName(String name) {
		// Matches the exact attribute name and returns the first such attribute, or null.
		for (IPrmAttribute iAttribute : iprmAttributes) {
			if (iAttribute.getAttribute().getName().equals(name)) {
				return iAttribute;
			}
		}
		return null;
	}
	
	public IPrmAttribute getAttributeByStringRepresentation(String str) {
		for (IPrmAttribute iAttribute : iprmAttributes) {
			// Compares against the attribute's toString form; first match or null.
			if (iAttribute.getAttribute().toString().equals(str)) {
				return iAttribute;
			}
		}
		return null;
	}

	public String toString() 
	{
		return this.name+" ("+this.prmClass.getName()+")";
	}

	public ArrayList<Double> getInvariantValues(OCLInvariant inv)
	{
		// Returns the stored list itself, not a copy, or a fresh empty list when no values were
		// recorded for the invariant.
		if (this.invariantMap== null) {
			this.invariantMap= new Hashtable<OCLInvariant, ArrayList<Double>>();
		}
		if (this.invariantMap.containsKey(inv)) {
			return this.invariantMap.get(inv);
		}
		return new ArrayList<Double>();
	}

	public void setInvariantValues(OCLInvariant inv,ArrayList<Double> values)
	{
		if (this.invariantMap== null) {
			this.invariantMap= new Hashtable<OCLInvariant, ArrayList<Double>>();
		}
		invariantMap.put(inv, values);
	}

	public void setDerivedRelationValues(ReferenceSlot ref, ArrayList<ArrayList<IPrmClass>> values) 
	{
		if (this.derivedRelationMap== null) {
			this.derivedRelationMap= new Hashtable<ReferenceSlot, ArrayList<ArrayList<IPrmClass> >>();
		}
		this.derivedRelationMap.put(ref, values);
	}

	public Hashtable <ReferenceSlot, ArrayList<BiTuple<IPrmClass, Double>>> getDeriverdRelationValuesInRatio()
	{
		Hashtable <ReferenceSlot, ArrayList<BiTuple<IPrmClass, Double>>> hash = new Hashtable <ReferenceSlot, ArrayList<BiTuple<IPrmClass, Double>>>();
		// For each slot, each related class gets the share of samples that contain it. Example:
		// with 4 samples and a class found in 3 of them, its ratio is 3/4 = 0.75. An empty sample
		// list leaves the class list empty, so no division happens.
		if (this.derivedRelationMap==null || this.derivedRelationMap.isEmpty()) {
			return hash;
		}
		for (ReferenceSlot ref: this.derivedRelationMap.keySet()) {
			ArrayList<BiTuple<IPrmClass, Double>> refValues= new ArrayList<BiTuple<IPrmClass, Double>>();

			
			ArrayList<IPrmClass> completeList= new ArrayList<IPrmClass>();
			ArrayList<ArrayList<IPrmClass>> list=this.derivedRelationMap.get(ref);
			
			for (ArrayList<IPrmClass> subList : list) {
				for (IPrmClass object : subList) {
					if (!completeList.contains(object)) {
						completeList.add(object);
					}
				}
			}
			
			for (IPrmClass object : completeList) {
				int total=0;
				for (ArrayList<IPrmClass> subList : list) {
					if (subList.contains(object)) {
						total++;
					}
				}
				double ratio = ((double)total)/((double)list.size());
				refValues.add(new BiTuple<IPrmClass, Double>(object, ratio));
			}
			
			hash.put(ref, refValues);
		}
		
		return hash;
	}
	
	public Hashtable<ReferenceSlot, ArrayList<IPrmClass>> getDerivedRelationValues()
	{
		// For each slot, returns the union of all its samples in first-seen order, each class
		// listed once.
		Hashtable<ReferenceSlot, ArrayList<IPrmClass>> table= new Hashtable<ReferenceSlot, ArrayList<IPrmClass>>();
		
		if (this.derivedRelationMap==null || this.derivedRelationMap.isEmpty()) {
			return table;
		}
		
		for (ReferenceSlot ref: derivedRelationMap.keySet()) {
			ArrayList<ArrayList<IPrmClass>> list=derivedRelationMap.get(ref);
			ArrayList<IPrmClass> completeList= new ArrayList<IPrmClass>();
			
			for (ArrayList<IPrmClass> subList : list) {
				for (IPrmClass object : subList) {
					if (!completeList.contains(object)) {
						completeList.add(object);
					}
				}
			}
			table.put(ref, completeList);
		}
		
		return table;
	}

	public PrmClassVisualOption getCurrentVisualOption() {
		return currentVisualOption;
	}

	void setCurrentVisualOption(PrmClassVisualOption currentVisualOption) {
		this.currentVisualOption = currentVisualOption;
		// The event carries null rather than this instance as its object.
		this.notifySubscribers(ChangeState.VALUECHANGED, null);
	}

	void setExistenceDistribution(Dist dist) {
		this.existenceDistribution=dist;		
	}

	Object getNextExistenceDistributionValue() 
	{
		// Draws from the discrete distribution and maps a draw of zero or less to false, anything
		// greater to true; with no discrete distribution it returns null, so callers must handle
		// three outcomes.
		if (this.existenceDistribution!=null && this.existenceDistribution instanceof DistDiscrete) {
			long draw = ((DistDiscrete)existenceDistribution).draw();
			if (draw<=0) {
				return false;
			} else {
				return true;
			}
		}
		return null;
	}

	public void emptyValues() 
	{
		// Clears each attribute's values, then clears and replaces the local attributes and both
		// maps; clearing before replacing also empties any list or map a caller obtained earlier
		// from the getters.
		for (IPrmAttribute iAttribute : this.iprmAttributes) {
			iAttribute.emptyValues();
		}
		if (this.localIEAttributes != null) {
			this.localIEAttributes.clear();
		}
		this.localIEAttributes = new ArrayList<LocalIEAttribute>();
		if (this.invariantMap!=null) {
			this.invariantMap.clear();
		}
		this.invariantMap= new Hashtable<OCLInvariant, ArrayList<Double>>();
		if (this.derivedRelationMap!=null) {
			this.derivedRelationMap.clear();
		}
		this.derivedRelationMap= new Hashtable<ReferenceSlot, ArrayList<ArrayList<IPrmClass> >>();

	}

	/**
	 * @return the localIEAttributes
	 */
	public ArrayList<LocalIEAttribute> getLocalIEAttributes() {
		// Returns the live list, not a copy, so setLocalIEAttributes and emptyValues change what
		// callers see.
		return localIEAttributes;
	}

	/**
	 * generates the distributions for local attributes
	 * @param samples
	 */
	void setLocalIEAttributes(int samples) {
		// Rebuilds the list from the PrmClass's local attributes, giving each new wrapper a
		// distribution built with the given number of samples.
		if (this.localIEAttributes==null) {
			this.localIEAttributes = new ArrayList<LocalIEAttribute>();
		}
		this.localIEAttributes.clear();
		ArrayList<LocalEAttribute> localEAttributes = this.prmClass.getLocalEAttributes();
		for (LocalEAttribute attribute : localEAttributes) {
			LocalIEAttribute iAttribut = new LocalIEAttribute(attribute);
			iAttribut.setDistribution(samples);
			this.localIEAttributes.add(iAttribut);
		}
	}

	public String getDesignRationale() {
		return designRationale;
	}

	public void setDesignRationale(String designRationale) {
		this.designRationale = designRationale;
	}
	
	//========================================================================
	//========================================================================
	public static enum ConnectionAvailability{CHILDFULL,PARENTFULL,BOTHFULL,AVAILABLE};
}
