package norteren.model.iprm;

import abstractmodeller.model.prm.Attribute;
import abstractmodeller.model.prm.AttributeColorOption;
import abstractmodeller.model.prm.AttributeKinship;
import abstractmodeller.model.prm.Cpd;
import abstractmodeller.model.prm.OCLFunctionParameter;
import abstractmodeller.model.prm.probabilty.ProbabilityFunction;
import abstractmodeller.throwables.exceptions.InCompatibleException;
import abstractmodeller.utilities.Equation;
import abstractmodeller.utilities.Matrix;

import norteren.model.jumpingdistributions.JumpingDistribution;
import norteren.model.jumpingdistributions.JumpingDistributionBoolean;
import norteren.model.jumpingdistributions.JumpingDistributionDoubleUniform;
import norteren.model.jumpingdistributions.JumpingDistributionIntegerPrunedUniform;
import norteren.model.jumpingdistributions.JumpingDistributionIntegerUniform;
import norteren.model.jumpingdistributions.pInteger;
import norteren.observerinterface.Publisher;
import norteren.observerinterface.Subscriber;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import nl.tudelft.simulation.jstats.distributions.Dist;
import nl.tudelft.simulation.jstats.distributions.DistContinuous;
import nl.tudelft.simulation.jstats.distributions.DistDiscrete;

/**
 * <p> 									
 * Title: IPrmAttribute 				
 * </p> 								
 * <p> 									
 * Description: IPrmAttribute class 	
 * that represent the concrete attribute 	
 * of a concrete Class					
 * </p> 								
 */
public class IPrmAttribute implements Serializable, Publisher{
	private static final long serialVersionUID = 1761395970261801287L;
	/** Characters an arithmetic expression may consist of. */
	private static final Pattern NUMERIC_EXPRESSION = Pattern.compile("[0-9eE+\\-*/%().\\s]*");
	/** Parent IPrmClass that this attribute is assigned to.*/
	private IPrmClass parentIPrmClass;
	/** Base abstracted Attribute of current IPrmAttribute*/
	private Attribute attribute;
	/** Subscribers that want to know when some property of this class changes. */
	private transient ArrayList<Subscriber> subscribers;
	// Relationship with other iprmClasses
	/** List of all parent iprm attribute kinships. */
	private ArrayList<IPrmAttributeKinship> parentKinships;
	/** List of all child iprm attribute kinships. */
	private ArrayList<IPrmAttributeKinship> childKinships;
	/** Running state. (drawing use)*/
	private Cpd.CpmState state;
	/** Evidences of current attribute, each evidence may point 
	to some states in attribute states list. An empty list means no
	evidence is attached. **/
	private ArrayList<Evidence> evidences;
	/** current continuous evidence on current attribute */
	private String continuousEvidence = null;
	/** CPT values calculated**/
	private transient double[] values;
	/** description of current attribute */
	private String description = "";
	/** Parent Attribute CPT table for calculated values. Each element represents
	* a parent attribute and represented by it's unique name.
	*/
	private transient ArrayList<String> calculatedparentNames = new ArrayList<String>();
	/** calculated CPT table for this attribute. */
	private transient double[] calculatedCPT;
	/** Current calculated color option */
	private transient AttributeColorOption currentColorOption;
	/** Prior probability values that coming from Abstract Probability Function evidence */
	private transient ArrayList<pInteger> priorProbabilityDistribution = null;
	/** Equality Range for discrete values for examine equality for Hastings run **/
	private double equalityRange = 0.0;
	/** Jumping Distribution input value**/
	private double jumpDistributionInput;
	/** Jumping Distribution for Hastings run. (only to be used while running.)**/
	private transient JumpingDistribution jd;
	/** constant value for prior prob calculation only double or integer**/
	private transient Double cvalue1;
	/** constant value for prior prob calculation only double or integer**/
	private transient Double cvalue2;
	/** constant value for prior prob calculation only boolean**/
	private transient Boolean cvalue3;
	/** current mathematical evidence for this attribute*/
	private boolean mathEvidence;
	/** First value of the mathematical evidence (used by exponent and factorial attributes)*/
	private double base_evidence;
	/** Second value of the mathematical evidence (used by exponent attributes)*/
	private double exp_evidence;
	/** Calculated mathematical value for this attribute*/
	private transient Double mathValue;
	/** Constant value **/
	private transient Object constantValue;
	/** is this attribute showing percentage graph rather than 
	 * usual graph (only continuous attributes)
	 */
	private boolean showingPercentageGraph;
	/** Current calculation distribution. (sampling value for aPmwG or Running)
	 * (It should be set by Model prior to multiple calculation through related 
	 * attributes.) 
	 */
	private transient Dist distribution;
	
	/**
	 * Create IPrmAttribute for its parent attribute
	 * @param parentIPrmClass Parent IPrmClass is passed and used to determine
	 * 		  parent class of this IPrmAttribute.
	 * @param attribute Attribute this IPrmAttribute has come from.
	 */
	public IPrmAttribute(IPrmClass parentIPrmClass, Attribute attribute){
		this.parentIPrmClass = parentIPrmClass;
		this.attribute = attribute;
		parentKinships = new ArrayList<IPrmAttributeKinship>();
		childKinships = new ArrayList<IPrmAttributeKinship>();
		subscribers = new ArrayList<Subscriber>();
		evidences = new ArrayList<Evidence>();
		// Description, equality range and jump input are copied once; later changes to the
		// attribute are not picked up.
		description = attribute.getDescription();
		equalityRange = attribute.getEqualityRange();
		jumpDistributionInput = attribute.getJumpDistributionInput();
	}
	
	/**
	 * @return the currentCpmState
	 */
	public Cpd.CpmState getCurrentCpmState() {
		return state;
	}

	public void setUp() {} 
	
	/**
	 * Set the current state of the CPM for this attribute.
	 * @param state the current state
	 */
	public void setCpmState(Cpd.CpmState state) {
		this.state = state;
		notifySubscribers(Publisher.ChangeState.DATACHANGED, null);
	}
	
	/**
	 * Get the attribute this IPrmAttribute is modelled from.
	 * @return The original attribute, which this IPrmAttribute is based on.
	 */
	public Attribute getAttribute(){
		return this.attribute;
	}
	
	/**
	 * Gets the Concrete Class this instance belongs to.
	 * @return IPrmClass returns IPrmClass
	 */
	public IPrmClass getParentIPrmClass(){
		return this.parentIPrmClass;
	}
	
	/* (non-Javadoc)
	 * @see norteren.observerinterface.Publisher#addSubscriber(norteren.observerinterface.Subscriber)
	 */
	public void addSubscriber(Subscriber s) {
		// Recreated lazily because the transient list is null after deserialization.
		if(this.subscribers == null){
			this.subscribers = new ArrayList<Subscriber>();
		}
		
		this.subscribers.add(s);
	}
	
	/* (non-Javadoc)
	 * @see norteren.observerinterface.Publisher#removeSubscriber(norteren.observerinterface.Subscriber)
	 */
	public void removeSubscriber(Subscriber s) {
		// After deserialization with no subscriber added this throws, since the list is still
		// null.
		this.subscribers.remove(s);
	}
	
	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}
	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/* (non-Javadoc)
	 * @see norteren.observerinterface.Publisher#notifySubscribers(norteren.observerinterface.Publisher.ChangeState, java.lang.Object)
	 */
	public void notifySubscribers(ChangeState changeState, Object object) {
		// The list is transient and is null after deserialization until a subscriber is added, so
		// notifying then does nothing.
		if(this.subscribers == null){
			return;
		}

		for (Subscriber s : subscribers) {
			// The passed object is never forwarded; subscribers always receive null.
			s.update(changeState, null);
		}
	}
	
	// ////////////////////////////////////////////
	// /////// Parent IPrmAttributeKinships ///////
	// ////////////////////////////////////////////
	/**
	 * Adds a parent kinship to this attribute.
	 * @param kinship the IPrmAttributeKinship to add
	 */
	void addParentIPrmAttributeKinship(IPrmAttributeKinship kinship) {
		this.parentKinships.add(kinship);
	}
	
	/**
	 * Returns the dependents of this IPrmAttribute.
	 * @return Hashtable<IPrmAttribute, Integer> returns one class per key, 
	 * i.e. any class can only appear once. The integer represents the distance
	 * from the current class "this" - 0. i.e. 1 is a direct parent, 2 is a 
	 * grand parent, etc
	 */
	public Hashtable<IPrmAttribute, Integer> getParentAttributeDependencyList() {
		Hashtable<IPrmAttribute, Integer> dependency = new Hashtable<IPrmAttribute, Integer>();
		dependency.put(this, 0);
		return addParentAttributeDependency(dependency, this, 0, this.parentIPrmClass);
	}
	
	/** 
	 * Private method for 'getParentAttributeDependencyList' (see above)
	 * @param dependency Hashtable<IPrmAttribute, Integer> returns one attribute per key, 
	 * i.e. any attribute can only appear once. The integer represents the distance
	 * from the current attribute "this" - 0. i.e. 1 is a direct parent, 2 is a 
	 * grand parent, etc
	 * @param iAttribute the attribute to start checking from
	 * @param number the current distance from the current attribute "this" - 0
	 * @param parent the parent class that "this" is instanciated from. 
	 * Required to remove duplicates entries.
	 * @return Hashtable<IPrmClass, Integer> returns one attribute per key, 
	 * i.e. any attribute can only appear once. The integer represents the distance
	 * from the current attribute "this" - 0. i.e. 1 is a direct parent, 2 is a 
	 * grand parent, etc
	 */
	@SuppressWarnings("unchecked")
	private Hashtable<IPrmAttribute, Integer> addParentAttributeDependency(Hashtable<IPrmAttribute, Integer> dependency, 
			IPrmAttribute iAttribute, int number, IPrmClass parent) {

		// The key check stops repeat visits, so cycles end and each attribute keeps the distance
		// of the first path that reached it, which in this depth-first walk need not be the
		// shortest.
		for (IPrmAttributeKinship kinship : iAttribute.getParentIPrmAttributeKinships()) {
			// Add dependencies for the parent of current kinship
			if(!dependency.containsKey(kinship.getParentIPrmAttribute())){
				dependency.put(kinship.getParentIPrmAttribute(), number + 1);
				
				// The parent class argument is passed down but never read in this walk.
				dependency = addParentAttributeDependency(dependency, kinship.getParentIPrmAttribute(), number + 1, parent);
			}
		}
		
		return dependency;
	}

	/**
	 * Returns the dependent children of this IPrmAttribute.
	 * @return Hashtable<IPrmAttribute, Integer> returns one class per key, 
	 * i.e. any class can only appear once. The integer represents the distance
	 * from the current class "this" - 0. i.e. 1 is a direct parent, 2 is a 
	 * grand parent, etc
	 */
	public Hashtable<IPrmAttribute, Integer> getChildAttributeDependencyList() {
		Hashtable<IPrmAttribute, Integer> dependency = new Hashtable<IPrmAttribute, Integer>();
		dependency.put(this, 0);
		return addChildAttributeDependency(dependency, this, 0, this.parentIPrmClass);
	}

	/** 
	 * Private method for 'getChildAttributeDependencyList' (see above)
	 * @param dependency Hashtable<IPrmAttribute, Integer> returns one attribute per key, 
	 * i.e. any attribute can only appear once. The integer represents the distance
	 * from the current attribute "this" - 0. i.e. 1 is a direct parent, 2 is a 
	 * grand parent, etc
	 * @param iAttribute the attribute to start checking from
	 * @param number the current distance from the current attribute "this" - 0
	 * @param parent the parent class that "this" is instanciated from. 
	 * Required to remove duplicates entries.
	 * @return Hashtable<IPrmClass, Integer> returns one attribute per key, 
	 * i.e. any attribute can only appear once. The integer represents the distance
	 * from the current attribute "this" - 0. i.e. 1 is a direct parent, 2 is a 
	 * grand parent, etc
	 */
	@SuppressWarnings("unchecked")
	private Hashtable<IPrmAttribute, Integer> addChildAttributeDependency(Hashtable<IPrmAttribute, Integer> dependency, 
			IPrmAttribute iAttribute, int number, IPrmClass parent) {

		// As in the parent walk, the first path found sets the distance and cycles end at an
		// already recorded attribute.
		for (IPrmAttributeKinship kinship : iAttribute.getChildIPrmAttributeKinships()) {
			// Add dependencies for the children of current kinship
			if(!dependency.containsKey(kinship.getChildIPrmAttribute())){
				dependency.put(kinship.getChildIPrmAttribute(), number + 1);
				
				dependency = addChildAttributeDependency(dependency, kinship.getChildIPrmAttribute(), number + 1, parent);
			}
		}

		return dependency;
	}
	
	/**
	 * Returns the dependents of this IPrmAttribute that are in other
	 * classes. i.e. just between classes.
	 * @return Hashtable<IPrmClass, Integer> returns one class per key, 
	 * i.e. any class can only appear once. The integer represents the distance
	 * from the current class - 0. i.e. 1 is a direct parent, 2 is a 
	 * grand parent, etc.
	 */
	public Hashtable<IPrmClass, Integer> getParentDependencyList() {
		Hashtable<IPrmClass, Integer> dependency = new Hashtable<IPrmClass, Integer>();
		dependency.put(this.parentIPrmClass, 0);
		return addParentDependency(dependency, this, 0, this.parentIPrmClass, new ArrayList<IPrmAttribute>());
	}

	/** 
	 * Private method for 'getParentDependencyList' (see above)
	 * @param dependency Hashtable<IPrmClass, Integer> returns one class per key, 
	 * i.e. any class can only appear once. The integer represents the distance
	 * from the current class - 0. i.e. 1 is a direct parent, 2 is a 
	 * grand parent, etc.
	 * @param iAttribute the attribute folowing dependencies from.
	 * @param number the current distance from the current class - 0
	 * @param parent the parent class this class is related to.
	 * Required to remove duplicates entries.
	 * @param visited list of attributes that have been visited already
	 * @return Hashtable<IPrmClass, Integer> returns one class per key, 
	 * i.e. any class can only appear once. The integer represents the distance
	 * from the current class - 0. i.e. 1 is a direct parent, 2 is a 
	 * grand parent, etc.
	 */
	@SuppressWarnings("unchecked")
	private Hashtable<IPrmClass, Integer> addParentDependency(Hashtable<IPrmClass, Integer> dependency, 
			IPrmAttribute iAttribute, int number, IPrmClass parent, ArrayList<IPrmAttribute> visited) {
		
		// The visited list, not the result table, prevents endless recursion; attributes are
		// tracked separately from classes because many attributes share a class.
		if(!visited.contains(iAttribute)){
			visited.add(iAttribute);
			for (IPrmAttributeKinship kinship : iAttribute.getParentIPrmAttributeKinships()) {
				// Keep checking the kinships if they are in the parent or not
				if (kinship.getParentIPrmAttribute().getParentIPrmClass() != parent) {
					if(dependency.containsKey(kinship.getParentIPrmAttribute().getParentIPrmClass())){
						dependency.remove(kinship.getParentIPrmAttribute().getParentIPrmClass());
					}
					dependency.put( kinship.getParentIPrmAttribute().getParentIPrmClass(), number + 1);
				}
				// Recursion continues through attributes of the own class as well, so classes
				// reached only through such attributes are still found.
				dependency = addParentDependency(dependency, kinship.getParentIPrmAttribute(), number + 1, parent, visited);
			}

			return dependency;
		}else{
			return dependency;
		}
	}

	/**
	 * @return ArrayList<IPrmAttributeKinship> Retrieves all kinships of the parents and their parents and 
	 * their parents and ... This will retrieve all kinships an attribute is dependent on.
	 */
	public ArrayList<IPrmAttributeKinship> getMultiLevelParentKinships() {
		ArrayList<IPrmAttributeKinship> kinships  = new ArrayList<IPrmAttributeKinship>();
		return createMultiLevelParentKinshipsArray(kinships, this);
	}
	
	/**
	 * Creates a list of kinships dependent on the current IPrmClass.
	 * @param multiKinships the list of asosciated kinships already
	 * @param iAttribute the attribute to start following kinships on
	 * @return ArrayList<iprmAttributeKinship> returns an array of kinships that are associated
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<IPrmAttributeKinship> createMultiLevelParentKinshipsArray(ArrayList<IPrmAttributeKinship> multiKinships, IPrmAttribute iAttribute) {
		for (IPrmAttributeKinship kinship : iAttribute.getParentIPrmAttributeKinships()) {
			// Add the kinship
			if (!multiKinships.contains(kinship)) {
				multiKinships.add(kinship);
	
				multiKinships = createMultiLevelParentKinshipsArray(multiKinships, kinship.getParentIPrmAttribute());
			}
		}
		
		return multiKinships;
	}
	
	/**
	 * Returns the dependent children of this IPrmAttribute that are in other
	 * classes. i.e. just between classes.
	 * @return Hashtable<IPrmClass, Integer> returns one class per key, 
	 * i.e. any class can only appear once. The integer represents the distance
	 * from the current class - 0. i.e. 1 is a direct parent, 2 is a 
	 * grand parent, etc.
	 */
	public Hashtable<IPrmClass, Integer> getChildDependencyList() {
		Hashtable<IPrmClass, Integer> dependency = new Hashtable<IPrmClass, Integer>();
		dependency.put(this.parentIPrmClass, 0);
		return addChildDependency(dependency, this, 0, this.parentIPrmClass, new ArrayList<IPrmAttribute>());
	}

	/** 
	 * Private method for 'getChildDependencyList' (see above)
	 * @param dependency Hashtable<IPrmClass, Integer> returns one class per key, 
	 * i.e. any class can only appear once. The integer represents the distance
	 * from the current class - 0. i.e. 1 is a direct parent, 2 is a 
	 * grand parent, etc.
	 * @param iAttribute the attribute folowing dependencies from.
	 * @param number the current distance from the current class - 0
	 * @param parent the parent class this class is related to.
	 * Required to remove duplicates entries.
	 * @param visited list of attributes that have been visited already
	 * @return Hashtable<IPrmClass, Integer> returns one class per key, 
	 * i.e. any class can only appear once. The integer represents the distance
	 * from the current class - 0. i.e. 1 is a direct parent, 2 is a 
	 * grand parent, etc.
	 */
	@SuppressWarnings("unchecked")
	private Hashtable<IPrmClass, Integer> addChildDependency(Hashtable<IPrmClass, Integer> dependency, 
			IPrmAttribute iAttribute, int number, IPrmClass parent, ArrayList<IPrmAttribute> visited) {
		if(!visited.contains(iAttribute)){
			visited.add(iAttribute);
			for (IPrmAttributeKinship kinship : iAttribute.getChildIPrmAttributeKinships()) {
				// Keep checking the kinships if they are in the parent or not
				if (kinship.getChildIPrmAttribute().getParentIPrmClass() != parent) {
					if(dependency.containsKey(kinship.getChildIPrmAttribute().getParentIPrmClass())){
						dependency.remove(kinship.getChildIPrmAttribute().getParentIPrmClass());
					}
					dependency.put( kinship.getChildIPrmAttribute().getParentIPrmClass(), number + 1);
				}
				dependency = addChildDependency(dependency, kinship.getChildIPrmAttribute(), number + 1, parent, visited);
			}
			
			return dependency;
		}else{
			return dependency;
		}
	}
	
	/**
	 * @return ArrayList<IPrmAttributeKinship> Retrieves all children kinships of this class and their children and 
	 * their children and ... This will retrieve all kinships this attribute can acess (through kinship links, with the CPD)
	 */
	public ArrayList<IPrmAttributeKinship> getMultiLevelChildKinships() {
		ArrayList<IPrmAttributeKinship> kinships  = new ArrayList<IPrmAttributeKinship>();
		return createMultiLevelChiildKinshipsArray(kinships, this);
	}
	
	/**
	 * Creates a list of kinships dependent on the current IPrmAttribute.
	 * @param multiKinships the list of asosciated kinships already
	 * @param iAttribute the attribute to start following kinships on
	 * @return ArrayList<iprmAttributeKinship> returns an array of kinships that are associated
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<IPrmAttributeKinship> createMultiLevelChiildKinshipsArray(ArrayList<IPrmAttributeKinship> multiKinships, IPrmAttribute iAttribute) {
		for (IPrmAttributeKinship kinship : iAttribute.getChildIPrmAttributeKinships()) {
			// Add the kinship
			if (!multiKinships.contains(kinship)) {
				multiKinships.add(kinship);
	
				multiKinships = createMultiLevelChiildKinshipsArray(multiKinships, kinship.getChildIPrmAttribute());
			}
		}
		
		return multiKinships;
	}
	
	/**
	 * Get the continuous evidence if available on this attribute.
	 * @return the continuous evidence, or null if none is set.
	 */
	public String getContinuousEvidence(){
		return this.continuousEvidence;
	}
	
	/**
	 * Attach a continuous evidence on current attribute.
	 * @param continuousEvidence evidence calculation string
	 * @throws InCompatibleException if attribute is not compatible by evidence
	 */
	public void setContinuousEvidence(String continuousEvidence) throws InCompatibleException{
		// Only continuous attributes take continuous evidence; discrete ones are refused before
		// anything changes.
		if(!this.attribute.isContinuousType()){
			throw new InCompatibleException("Cannot set continuous evidence on",
					"Incompatility");
		}
		this.continuousEvidence = continuousEvidence;
		notifySubscribers(ChangeState.DATACHANGED, null);
	}
	
	// ///////////////////////////////////////////
	// //////// Child IPrmAttributeKinships ///////
	// ///////////////////////////////////////////
	/**
	 * Add a child kinship for current attribute.
	 * @param kinship IPrmAttributeKinship is supposed to be added as child attribute kinship
	 */
	void addChildIPrmAttributeKinship(IPrmAttributeKinship kinship) {
		this.childKinships.add(kinship);
		
		notifySubscribers(ChangeState.CONNECTIONADDED, null);
	}
	
	/**
	 * @return the childKinships
	 */
	public ArrayList<IPrmAttributeKinship> getChildIPrmAttributeKinships() {
		// A copy is returned so callers and the recursive walks cannot change the list while it is
		// being iterated or edited.
		return new ArrayList<IPrmAttributeKinship>(this.childKinships);
	}
	
	/**
	 * @return the parentKinships
	 */
	public ArrayList<IPrmAttributeKinship> getParentIPrmAttributeKinships() {
		return new ArrayList<IPrmAttributeKinship>(this.parentKinships);
	}
	
	/**
	 * @param parentIPrmAttribute the parent IPrmAttribute to find the kinship to be removed
	 * @param kinship the kinship to remove from list
	 */
	void removeParentIPrmAttributeKinship(IPrmAttribute parentIPrmAttribute, AttributeKinship kinship){
		for (IPrmAttributeKinship iprmkinship : this.parentKinships) {
			if(iprmkinship.getParentIPrmAttribute() == parentIPrmAttribute &&
					iprmkinship.getKinship() == kinship){
				
				// Removing inside the loop is allowed only because the loop breaks at once; only
				// the first matching kinship is removed.
				this.parentKinships.remove(iprmkinship);
				break;
			}
		}
	}
	
	/**
	 * @param childIPrmAttribute the child IPrmAttribute to find the kinship to be removed
	 * @param kinship the kinship to remove from list
	 */
	void removeChildIPrmAttributeKinship(IPrmAttribute childIPrmAttribute, AttributeKinship kinship){
		for (IPrmAttributeKinship iprmkinship : this.childKinships) {
			if(iprmkinship.getChildIPrmAttribute() == childIPrmAttribute &&
					iprmkinship.getKinship() == kinship){
				
				// Only the first match is removed, and subscribers are notified even when nothing
				// matched.
				this.childKinships.remove(iprmkinship);
				break;
			}
		}

		notifySubscribers(ChangeState.CONNECTIONDELETED, null);
	}
	
	/**
	 * increment redundant on a givven kinship link
	 * @param childIPrmAttribute the child IPrmAttribute to find the kinship to update
	 * @param kinship to update
	 */
	void increaseChildIPrmAttributeKinshipRedendant(IPrmAttribute childIPrmAttribute, AttributeKinship kinship){
		for (IPrmAttributeKinship iprmkinship : this.childKinships) {
			if(iprmkinship.getChildIPrmAttribute() == childIPrmAttribute &&
					iprmkinship.getKinship() == kinship){
				
				iprmkinship.increaseRedendant();
				break;
			}
		}

		// Subscribers are notified even when no kinship matched.
		notifySubscribers(ChangeState.DISCREPANCY, null);
	}
	
	/**
	 * decrement redundant on a givven kinship link
	 * @param childIPrmAttribute the child IPrmAttribute to find the kinship to update
	 * @param kinship to update
	 */
	void decreaseChildIPrmAttributeKinshipRedendant(IPrmAttribute childIPrmAttribute, AttributeKinship kinship){
		for (IPrmAttributeKinship iprmkinship : this.childKinships) {
			if(iprmkinship.getChildIPrmAttribute() == childIPrmAttribute &&
					iprmkinship.getKinship() == kinship){
				
				iprmkinship.decreaseRedendant();
				break;
			}
		}

		notifySubscribers(ChangeState.DISCREPANCY, null);
	}
	
	/**
	 * Find a specific IPrmAttributeKinship that matches the parameters passed.
	 * @param childIPrmAttribute the child IPrmAttribute to find the kinship to update
	 * @param kinship to update
	 */
	IPrmAttributeKinship getChildIPrmAttributeKinship(IPrmAttribute childIPrmAttribute, AttributeKinship kinship){
		for (IPrmAttributeKinship iprmkinship : this.childKinships) {
			if(iprmkinship.getChildIPrmAttribute() == childIPrmAttribute &&
					iprmkinship.getKinship() == kinship){
				
				return iprmkinship;
			}
		}
		
		return null;
	}
	
	// ///////////////////////////////////////////
	// //////////// Evidences ////////////////////
	// ///////////////////////////////////////////
	
	/**
	 * This method adds a new evidence to this state
	 * @param name evidence name
	 * @param credibilityCPM credibility CPM representing likelihood this attribute to belong to an evidence. 
	 * @param state the state from the attribute this evidence can be associated with.
	 */
	public void addEvidence(String name, Matrix<Double> credibilityCPM, Cpd.CpmState state) {
		Evidence evidence = new Evidence(this, name, credibilityCPM, state);
		this.evidences.add(evidence);
	}
	
	/**
	 * This method removes an evidence from this attribute.
	 * @param evidence
	 */
	void removeEvidence(Evidence evidence) {
		this.evidences.remove(evidence);
	}
	
	/**
	 * This method removes all evidences, the continuous and mathematical evidence
	 * and the running state from this attribute.
	 */
	void removeAllEvidences() {
		// Clears discrete, continuous and mathematical evidence and the running state, then
		// notifies once.
		this.evidences.clear();
		
		this.continuousEvidence = null;
		
		removeMathematicalEvidence();
		
		this.state = null;
		
		notifySubscribers(ChangeState.DATACHANGED, null);
	}
	
	/**
	 * @return true is the current attribute's equation is dependent on it's parents
	 */
	public boolean isEquationDependentOnParents(){
		for(Attribute parent : getAttribute().getParentAttributes()){
			// Matching is by substring of the parent name in the equation, so a parent name
			// contained in a longer identifier also counts.
			if(getAttribute().getEquation().contains(parent.toString())){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * This method returns the evidences of this attribute
	 * @return list of Evidences
	 */
	public ArrayList<Evidence> getEvidences() {
		return evidences;
	}
	
	/**
	 * @param values
	 * @param calculatedParents
	 * @param calculatedCPT 
	 */
	protected void setValues(double[] values, ArrayList<String> calculatedParents, double[] calculatedCPT) {
		this.values = values;
		this.calculatedparentNames = calculatedParents;
		this.calculatedCPT = calculatedCPT;
		
		// The old option is recorded before clearing so a colour that disappears still triggers a
		// notification.
		boolean oldOptionExists = currentColorOption != null;
		currentColorOption = null;
		
		ArrayList<AttributeColorOption> attributeColorOptions = this.attribute.getAttributeColorOptions();
		if(attributeColorOptions != null && !attributeColorOptions.isEmpty() &&
			values != null && values.length > 0){
			
			if(attribute.isDiscreteType() ){
				// A colour is picked for discrete attributes only when there is exactly one value
				// per state; the index of the most likely state selects the colour option with the
				// same position.
				if(attribute.getCpd().getStates().size() == values.length){
					// check which state this attribute belong to
					int highestValueIndex = -1;
					double highestValue = -1;
					for(int i=0;i<values.length;i++){
						if(highestValue < 0){
							highestValue = values[i];
							highestValueIndex = i;
						}else if(values[i] > highestValue){
							highestValue = values[i];
							highestValueIndex = i;
						}
					}
					
					// With fewer colour options than states, the most likely state may have no
					// colour and none is set.
					if(highestValueIndex < attributeColorOptions.size()){
						// a color option found for current attribute!
						currentColorOption = attributeColorOptions.get(highestValueIndex);
					}
				}
			}else if(attribute.isContinuousType() && !attribute.ispOCL()){
				// find mean of the distribution
				double meanValue = 0;
				double total = 0; int divider = 0;
				// With more than two values the first two entries are skipped and the mean is
				// taken over the rest; with one or two values the first entry is used as the mean.
				if(values.length > 2){
					for(int i=2;i<values.length;i++){
						total += values[i];
						divider++;
					}
					meanValue = total / divider;
				}else{
					meanValue = values[0];
				}
				
				// The first option whose inclusive range holds the mean wins; options that depend
				// on OCL invariants are never picked here.
				for(AttributeColorOption option : attributeColorOptions){
					if(!option.isOCLInvariantDependent()){
						if(meanValue >= option.getLowerBound() &&
							meanValue <= option.getUpperBound()){
							currentColorOption = option;
							
							break;
						}
					}
				}
			}
		}
		
		// Subscribers are told only when a colour existed before or exists now, so repeated calls
		// without colours stay silent.
		if(oldOptionExists || currentColorOption != null){
			notifySubscribers(ChangeState.VALUECHANGED, null);
		}
	}
	
	/**
	 * @return the values
	 */
	public ArrayList<Double> getValuesAsArrayList() {
		ArrayList<Double> valuesArrayList = new ArrayList<Double>();
		if(this.values != null){
			for(double value : this.values){
				valuesArrayList.add(value);
			}
			
			return valuesArrayList;
		}else{
			return valuesArrayList;
		}
	}
	
	/**
	 * @return the values
	 */
	public double[] getCalculatedValues() {
		return this.values;
	}

	/**
	 * @return the calculatedparentNames for the calculatedCPT of this attribute.
	 */
	public ArrayList<String> getCalculatedParentNames() {
		return calculatedparentNames;
	}

	/**
	 * @return the calculatedCPT
	 */
	public Matrix<Double> getCalculatedCPT() {
		Matrix<Double> matrix = null;
		if(this.calculatedCPT != null){
			// The flat table is column-major: each run of as many values as there are states is
			// one column; with 2 states and 6 values the matrix has 2 rows and 3 columns.
			int totalRows = this.attribute.getCpd().getStates().size();
			// A length that is not a multiple of the state count drops the trailing values, since
			// the division truncates.
			int totalColumns = calculatedCPT.length / totalRows;
			
			matrix = new Matrix<Double>(totalRows, totalColumns, 0.0);
			int row = 0, col = 0;
			for(int i=0;i<calculatedCPT.length;i++){
				if(row == totalRows){
					row = 0;
					col++;
				}
				
				matrix.setElementAt(row, col, calculatedCPT[i]);
				row++;
			}
			
			return matrix;
		}else{
			return matrix;
		}
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return this.attribute.getName();
	}
	
	/**
	 * @return true if current attribute is pocl
	 */
	public boolean ispOCL(){
		return this.attribute.ispOCL();
	}
	
	/**
	 * @return true if current attribute is a mathematical attribute
	 */
	public boolean isMathematical(){
		Attribute baseAttribute = this.attribute.getBaseAttribute();
		if(baseAttribute.ispOCL() && baseAttribute.isMathematical()){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * @return the pOCL statement
	 */
	public String getpOCLStatement() {
		return this.attribute.getpOCLStatement();
	}
	
	public double getLowerBound(){
		return this.attribute.getLowerBound();
	}

	public double getUpperBound(){
		return this.attribute.getUpperBound();
	}
	
	public IPrmClass getOwnerObject(){
		return getParentIPrmClass();
	}
	
	public String getContinousEquation(){
		return this.attribute.getEquation();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString(){
		return getParentIPrmClass().getName() + "." + getName();
	}

	/**
	 * @return the equalityRange
	 */
	public double getEqualityRange() {
		return equalityRange;
	}

	/**
	 * @param equalityRange the equalityRange to set
	 */
	public void setEqualityRange(double equalityRange) {
		this.equalityRange = equalityRange;
	}
	
	/**
	 * Is current attribute showing it's distribution as a percentage.
	 * @return the showingPercentageGraph
	 */
	public boolean isShowingPercentageGraph() {
		return showingPercentageGraph;
	}

	/**
	 * Set if current attribute showing it's distribution as a percentage.
	 * @param showingPercentageGraph -> to show percentage of the distribution.
	 */
	public void setShowingPercentageGraph(boolean showingPercentageGraph) {
		this.showingPercentageGraph = showingPercentageGraph;
	}
	
	/**
	 * Removing current cached values
	 */
	void emptyValues() {
		this.values = null;
	}
	
	/**
	 * @param poclValues values that have been calcuated during this pOCL attribute calculation
	 */
	public void setPoclValues(ArrayList<Object> poclValues) {
		boolean oldOptionExists = currentColorOption != null;
		currentColorOption = null;
		ArrayList<AttributeColorOption> attributeColorOptions = this.attribute.getAttributeColorOptions();
		
		// Elements of unsupported types leave their slot at 0 but still advance the index, so
		// positions match the input list.
		this.values = new double[poclValues.size()];
		int index=0;
		switch(getAttribute().getPOCLType()){
		case INT:case LONG:case DOUBLE:
			for(Object obj : poclValues){
				if(obj instanceof Double){
					Double b = (Double) obj;
					this.values[index] = b.doubleValue();
				}else if(obj instanceof Long){
					Long b = (Long) obj;
					this.values[index] = b.longValue();
				}else if(obj instanceof Integer){
					Integer b = (Integer) obj;
					this.values[index] = b.intValue();
				}
				
				index++;
			}
			
			if(attributeColorOptions != null && !attributeColorOptions.isEmpty() &&
					this.values != null && this.values.length > 0){
				double meanValue = 0;
				
				for(int i=0;i<this.values.length;i++){
					meanValue += this.values[i];
				}
				
				// The plain mean over all samples selects the colour option whose inclusive range
				// contains it.
				meanValue /= this.values.length;
				
				for(AttributeColorOption option : attributeColorOptions){
					if(!option.isOCLInvariantDependent()){
						if(meanValue >= option.getLowerBound() &&
								meanValue <= option.getUpperBound()){
							currentColorOption = option;
							
							break;
						}
					}
				}
			}
			break;
		case BOOLEAN:
			for(Object obj : poclValues){
				if(obj instanceof Boolean){
					Boolean b = (Boolean) obj;
					if(b.booleanValue()){
						this.values[index] = 1;
					}else{
						this.values[index] = 0;
					}
				}
				
				index++;
			}
			
			if(attributeColorOptions != null && !attributeColorOptions.isEmpty() &&
					this.values != null && this.values.length > 0){
				double meanValue = 0;
				
				for(int i=0;i<this.values.length;i++){
					meanValue += this.values[i];
				}
				
				meanValue /= this.values.length;
				
				// The mean of the boolean samples is rounded to 0 or 1, so a tie of 0.5 counts as
				// true.
				if(meanValue >= 0.5){
					meanValue = 1;
				}else{
					meanValue = 0;
				}
				
				for(AttributeColorOption option : attributeColorOptions){
					if(!option.isOCLInvariantDependent()){
						if(meanValue >= option.getLowerBound() &&
								meanValue <= option.getUpperBound()){
							currentColorOption = option;
							
							break;
						}
					}
				}
			}
			
			break;
		}
		
		if(oldOptionExists || currentColorOption != null){
			notifySubscribers(ChangeState.VALUECHANGED, null);
		}
	}
	
	/**
	 * @return the currentColorOption
	 */
	public AttributeColorOption getCurrentColorOption() {
		return currentColorOption;
	}
	
	/**
	 * @param option user selected color option by this attribute.
	 */
	void setCurrentColorOption(AttributeColorOption option) {
		this.currentColorOption = option;
		notifySubscribers(ChangeState.VALUECHANGED, null);
	}

	/**
	 * Clears the values cached during a calculation.
	 */
	public void removeIntermediateValues() {
		// All per-run caches, including the prior table, the jumping distribution and the
		// mathematical value, must be cleared here before a new run, or parsed statements,
		// evidence and jump settings from the last run are reused.
		cvalue1 = null;cvalue2 = null;cvalue3 = null;
		this.priorProbabilityDistribution = null;
		this.jd = null;
		
		this.constantValue = null;
		this.distribution = null;
		
		this.values = null;
		
		this.mathValue = null;
	}
	
	/**
	 * Get this attribute's population to be true (probability dependent on candidate value and current value)
	 * @param modelDoubleEqualityRange . double Equality Range set for current model.
	 * @param value . candidate value
	 * @return probability 
	 * @throws InCompatibleException .
	 */
	public double getPriorProbability(double modelDoubleEqualityRange, Object value) throws InCompatibleException{
		// Only pOCL attributes have a prior; asking any other attribute is an error rather than a
		// neutral 1.
		if(!this.attribute.ispOCL()){
			throw new InCompatibleException(toString() + " is not a pocl variable",
			"Cannot calculate prior probability");
		}
		
		try{
			switch(this.attribute.getPOCLType()){
			case INT:case LONG:
				if(!(value instanceof Integer) && !(value instanceof Long)){
					throw new InCompatibleException(toString() + " needs a Integral value to compare",
					"Cannot calculate prior probability");
				}
				
				int longCandidateValue = 0;
				if(value instanceof Long){
					long cv = ((Long)value).longValue();
					// A Long candidate is narrowed to int, so values outside the int range wrap
					// around before comparison.
					longCandidateValue = (int)cv;
				}else{
					longCandidateValue = ((Integer)value).intValue();
				}
				
				if(this.attribute.isPoclDerived()){
					if(continuousEvidence != null && !continuousEvidence.equals("")){
						// A derived attribute with evidence acts as an indicator: 1 when the
						// candidate equals the evidence, 0 otherwise; a non-integer evidence
						// string throws and is rethrown as InCompatibleException.
						int evidenceValue = Integer.parseInt(this.continuousEvidence);
						if (longCandidateValue == evidenceValue) {
							return 1;
						} else {
							return 0;
						}
					}else{
						return 1;
					}
				}else{
					// checks to see if it is a mathematical attribute
					if(isMathematical()){
						return 1;
					}
					
					// Both caches null means the statement has not been parsed since the last
					// reset; once either is set, parsing is skipped on later calls.
					if(cvalue1 == null && cvalue2 == null){
						// aPOCL not calculated
						String pOCLStatement = this.attribute.getpOCLStatement();
						if(this.continuousEvidence != null &&
								!this.continuousEvidence.equals("")){
							pOCLStatement = this.continuousEvidence;
						}
						
						// make it lower case
						pOCLStatement = pOCLStatement.toLowerCase();
						// Only the last line of a multi-line statement is kept, first after the
						// last carriage return and then after the last newline, so earlier lines
						// never affect the prior.
						if(pOCLStatement.contains("\r")){
							int index = pOCLStatement.lastIndexOf("\r");
							pOCLStatement = pOCLStatement.substring(index + 1);
						}
						if(pOCLStatement.contains("\n")){
							int index = pOCLStatement.lastIndexOf("\n");
							pOCLStatement = pOCLStatement.substring(index + 1);
						}
						pOCLStatement = pOCLStatement.replaceAll("\n", "");
						pOCLStatement = pOCLStatement.replaceAll("\r", "");
						
						boolean functionFound = false;
						// The function names are matched against a lower-cased statement, so the
						// second test with the lower-cased name is the one that matches mixed-case
						// names.
						for(ProbabilityFunction function : Equation.intProbabilityFunstions){
							if(pOCLStatement.startsWith(function.getName()) || 
									pOCLStatement.startsWith(function.getName().toLowerCase())){
								functionFound = true;
								// Removing the name and every parenthesis leaves a comma separated
								// argument list, for example "normal(5, 2)" becomes "5, 2".
								pOCLStatement = pOCLStatement.replaceAll(function.getName(), "");
								pOCLStatement = pOCLStatement.replaceAll(function.getName().toLowerCase(), "");
								pOCLStatement = pOCLStatement.replace("(", "");
								pOCLStatement = pOCLStatement.replace(")", "");
								pOCLStatement = pOCLStatement.trim();
								break;
							}
						}
						
						try{
							if(functionFound){
								// For the integer case the first argument is truncated to an int
								// and used as the number of trials, the second as the success
								// probability; for "binomial(4, 0.5)" the table holds k = 0..4
								// with probabilities 0.0625, 0.25, 0.375, 0.25, 0.0625.
								int k = (int)getSolvedEquation(pOCLStatement.split(",")[0]);
								double p = getSolvedEquation(pOCLStatement.split(",")[1]);
								
								// The binomial table is built only once and kept until
								// removeIntermediateValues clears it, so a changed statement or
								// evidence is not seen until then.
								if(this.priorProbabilityDistribution == null){
									this.priorProbabilityDistribution = new ArrayList<pInteger>();
									
									for(int kBinomial = 0;kBinomial<=k;kBinomial++){
										priorProbabilityDistribution.add(new pInteger(kBinomial, binomial(kBinomial, k, p)));
									}
								}
								
								// Storing p in cvalue2 marks the integer prior as computed and
								// makes the table lookup below apply; cvalue1 stays null in this
								// branch.
								cvalue2 = p;
							}else{
								// A plain constant is cached in cvalue1 only; with cvalue2 null
								// the integer prior is then 1 for every candidate.
								cvalue1 = Double.parseDouble(pOCLStatement);
							}
						}catch(Exception e){
							throw new InCompatibleException(toString() + " abstract value not valid",
							"Cannot calculate prior probability");
						}
					}
					
					if(cvalue2 != null){
						// A candidate outside 0..k has no entry in the table and falls through to
						// a prior of 1.
						for(pInteger pI : this.priorProbabilityDistribution){
							if(pI.integer == longCandidateValue){
								return pI.probability;
							}
						}
						// Candidates not covered by the binomial table are given a neutral prior
						// of 1 rather than 0.
						return 1;
					}else{
						return 1;
					}
				}
			case DOUBLE:
				if(!(value instanceof Double) && !(value instanceof Integer) && !(value instanceof Long)){
					throw new InCompatibleException(toString() + " needs a double value to compare" + value + ", " + value.getClass().getName(),
					"Cannot calculate prior probability");
				}
				
				double candidateValue = Double.parseDouble(value.toString());
				if(this.attribute.isPoclDerived()){
					if(continuousEvidence != null && !continuousEvidence.equals("")){
						double evidenceValue = Double.parseDouble(this.continuousEvidence);
						double nequalityRange = this.equalityRange;
						// The model-wide range replaces the attribute's own range, so the value
						// read on the previous line never takes effect; with evidence 5.0 and
						// range 0.1, candidates from 4.9 to 5.0 and 5.1 inclusive score 1.
						nequalityRange = modelDoubleEqualityRange;
						if(candidateValue >= evidenceValue - nequalityRange &&
								candidateValue <= evidenceValue + nequalityRange){
							return 1;
						}else{
							return 0;
						}
					}else{
						return 1;
					}
				}else{
					// checks to see if it is a mathematical attribute
					if(isMathematical()){
						return 1;
					}
					
					if(cvalue1 == null && cvalue2 == null){
						// aPOCL not calculated
						String pOCLStatement = this.attribute.getpOCLStatement();
						if(this.continuousEvidence != null &&
								!this.continuousEvidence.equals("")){
							pOCLStatement = this.continuousEvidence;
						}
						
						// make it lower case
						pOCLStatement = pOCLStatement.toLowerCase();
						if(pOCLStatement.contains("\r")){
							int index = pOCLStatement.lastIndexOf("\r");
							pOCLStatement = pOCLStatement.substring(index + 1);
						}
						if(pOCLStatement.contains("\n")){
							int index = pOCLStatement.lastIndexOf("\n");
							pOCLStatement = pOCLStatement.substring(index + 1);
						}
						pOCLStatement = pOCLStatement.replaceAll("\n", "");
						pOCLStatement = pOCLStatement.replaceAll("\r", "");
						
						boolean functionFound = false;
						for(ProbabilityFunction function : Equation.doubleProbabilityFunstions){
							if(pOCLStatement.startsWith(function.getName()) || 
									pOCLStatement.startsWith(function.getName().toLowerCase())){
								functionFound = true;
								pOCLStatement = pOCLStatement.replaceAll(function.getName(), "");
								pOCLStatement = pOCLStatement.replaceAll(function.getName().toLowerCase(), "");
								pOCLStatement = pOCLStatement.replace("(", "");
								pOCLStatement = pOCLStatement.replace(")", "");
								pOCLStatement = pOCLStatement.trim();
								break;
							}
						}
						
						try{
							if(functionFound){
								// In the double case the two function arguments are read as mean
								// and standard deviation of a normal density.
								cvalue1 = getSolvedEquation(pOCLStatement.split(",")[0]);
								cvalue2 = getSolvedEquation(pOCLStatement.split(",")[1]);
							}else{
								// A plain constant statement leaves cvalue2 null, so the double
								// prior is then 1 for every candidate.
								cvalue1 = Double.parseDouble(pOCLStatement);
							}
						}catch(Exception e){
							throw new InCompatibleException(toString() + " abstract value not valid" + pOCLStatement + ":",
							"Cannot calculate prior probability");
						}
					}
					
					if(cvalue1 != null && cvalue2 != null){
						double mean = cvalue1;
						double std = cvalue2;
						// The candidate is standardised and the unit density divided by std gives
						// the normal density at the candidate; with mean 0, std 2 and candidate 2,
						// t is 1 and the result is about 0.121. A std of 0 gives an infinite or
						// NaN result.
						double t = (candidateValue - mean) / std;
						return (gaussian(t)) / std;
					}else{
						return 1;
					}
				}
			case BOOLEAN:
				if(value instanceof Boolean){
					Boolean boolCandidateValue = (Boolean) value;
					
					if(this.attribute.isPoclDerived()){
						if(continuousEvidence != null && !continuousEvidence.equals("")){
							// Any evidence text other than "true" in any case parses as false.
							Boolean evidenceValue = Boolean.parseBoolean(this.continuousEvidence);
							// Comparison uses == on Boolean objects; Boolean.parseBoolean and the
							// values passed in are usually the shared Boolean constants, but a
							// separately constructed Boolean would compare unequal.
							if(evidenceValue == boolCandidateValue){
								return 1;
							}else{
								return 0;
							}
						}else{
							return 1;
						}
					}else{
						if(cvalue1 == null && cvalue3 == null){
							// aPOCL not calculated
							String pOCLStatement = this.attribute.getpOCLStatement();
							if(this.continuousEvidence != null &&
									!this.continuousEvidence.equals("")){
								pOCLStatement = this.continuousEvidence;
							}
							
							// make it lower case
							pOCLStatement = pOCLStatement.toLowerCase();
							if(pOCLStatement.contains("\r")){
								int index = pOCLStatement.lastIndexOf("\r");
								pOCLStatement = pOCLStatement.substring(index + 1);
							}
							if(pOCLStatement.contains("\n")){
								int index = pOCLStatement.lastIndexOf("\n");
								pOCLStatement = pOCLStatement.substring(index + 1);
							}
							pOCLStatement = pOCLStatement.replaceAll("\n", "");
							pOCLStatement = pOCLStatement.replaceAll("\r", "");
							
							boolean functionFound = false;
							for(ProbabilityFunction function : Equation.booleanProbabilityFunstions){
								if(pOCLStatement.startsWith(function.getName()) || 
										pOCLStatement.startsWith(function.getName().toLowerCase())){
									functionFound = true;
									pOCLStatement = pOCLStatement.replaceAll(function.getName(), "");
									pOCLStatement = pOCLStatement.replaceAll(function.getName().toLowerCase(), "");
									pOCLStatement = pOCLStatement.replace("(", "");
									pOCLStatement = pOCLStatement.replace(")", "");
									pOCLStatement = pOCLStatement.trim();
									break;
								}
							}
							
							try{
								if(functionFound){
									// For a boolean function the single solved argument is stored
									// as the probability of true; getSolvedEquation throws for
									// discrete attributes, which is turned into the exception
									// below.
									cvalue1 = getSolvedEquation(pOCLStatement);
								}else{
									cvalue3 = Boolean.parseBoolean(pOCLStatement);
								}
							}catch(Exception e){
								throw new InCompatibleException(toString() + " theory value not valid",
								"Cannot calculate prior probability");
							}
						}
						
						if(cvalue1 != null){
							if(boolCandidateValue){
								// With p stored, true scores p and false scores 1 - p; a plain
								// "true" or "false" statement only sets cvalue3 and leaves every
								// candidate at 1.
								return cvalue1;
							}else{
								return (1 - cvalue1);
							}
						}else{
							return 1;
						}
					}
				}else{
					throw new InCompatibleException(toString() + " needs a boolean value to compare",
					"Cannot calculate prior probability");
				}
			default:
				// Types other than integer, long, double and boolean get a prior of 0.
				return 0;
			}
		}catch(Exception ex){
			ex.printStackTrace();
			throw new InCompatibleException(ex.getMessage(), "Incompatible");
		}
	}
	
	/**
	 * Calculate a hastings candidate for this attribute
	 * (Here we have the default distribution)<br>
	 * If Attribute is mathematical value, then candidate value will be mathematical value of this attribute.
	 * @param integerUniformJumpRange .
	 * 			Uniform jump range set for integer variables
	 * @param integerPrunedUniformJumpStep .
	 * 			Uniform jump step set for integer variables.
	 * @param doubleUniformJumpRange .
	 * 			Uniform jump range set for double variables
	 * @param booleanJumpProbability .
	 * 			Jump probability for boolean calculation (candidate will be selected not equal to current value with this probability)
	 * @param value .
	 * 			current value that candidate is selected relative to 
	 * @return candidate value of this attribute based on it's jump distribution (defined in distribution input or set by model configuration)
	 * or mathematical value of this attribute
	 * @throws InCompatibleException .
	 */
	public Object getHastingCandidate(int integerUniformJumpRange,
			int integerPrunedUniformJumpStep, double doubleUniformJumpRange,
			double booleanJumpProbability, Object value) throws InCompatibleException{
		
		// Non-pOCL attributes have no candidate; null is the signal for that.
		if(!this.attribute.ispOCL()){
			return null;
		}

		// retrieve mathematical value for mathematical attributes
		if(isMathematical()){
			return getMathValue();
		}
		
		try{
			switch(this.attribute.getPOCLType()){
			case INT:case LONG:
				if(!(value instanceof Double) && !(value instanceof Integer) && !(value instanceof Long)){
					// cannot sample by other type than numeric value!
					return null;
				}
				
				int currentValue = 0;
				if(value instanceof Long){
					long cv = Long.parseLong(value.toString());
					currentValue = (int)cv;
				}else{
					// A Double current value passes the check above but fails this cast, which is
					// caught below and reported as InCompatibleException.
					currentValue = ((Integer)value).intValue();
				}
				
				// The jumping distribution is built on first use and then reused until
				// removeIntermediateValues discards it before the next run.
				if(jd == null){
					int jdInput = (int) this.attribute.getJumpDistributionInput();
					
					// Derived integer attributes jump uniformly; others use the pruned uniform
					// jump that is given this attribute.
					if(this.attribute.isPoclDerived()){
						// A non-positive per-attribute input means the model configuration decides
						// the jump size.
						if(jdInput <= 0){
							// we decide by model which one to use!
							jdInput = integerUniformJumpRange;
						}
						jd = new JumpingDistributionIntegerUniform(jdInput);
					}else{
						if(jdInput <= 0){
							// we decide by model which one to use!
							jdInput = integerPrunedUniformJumpStep;
						}
						jd = new JumpingDistributionIntegerPrunedUniform(jdInput, this);
					}
				}
				
				String statement = getpOCLStatement();
				if(continuousEvidence != null &&
						!continuousEvidence.equals("")){
					statement = continuousEvidence;
				}
				
				// A statement or evidence that parses as an integer fixes the candidate; only when
				// parsing fails is a new value sampled around the current one. A LONG attribute's
				// candidate is a Long, as its EMF feature takes no Integer.
				boolean isLong = this.attribute.getPOCLType() == OCLFunctionParameter.ParameterType.LONG;
				try{
					// Check to see if we have a constant evidence on this attribute!
					return isLong ? (Object) Long.parseLong(statement) : (Object) Integer.parseInt(statement);
				}catch(Exception e){
					// if we don't have constant evidence then we sample according to the jumping distribution
					return isLong ? (Object) Long.valueOf((Integer) jd.sample(currentValue)) : jd.sample(currentValue);
				}
			case DOUBLE:
				if(!(value instanceof Double) && !(value instanceof Integer) && !(value instanceof Long)){
					// cannot sample by other type than numeric value!
					return null;
				}
				
				double currentValue2 = Double.parseDouble(value.toString());
				
				if(jd == null){
					double jdInput = this.attribute.getJumpDistributionInput();
					if(jdInput <= 0){
						// we decide by model which one to use!
						jdInput = doubleUniformJumpRange;
					}
					jd = new JumpingDistributionDoubleUniform(jdInput);
				}
				
				statement = getpOCLStatement();
				if(continuousEvidence != null &&
						!continuousEvidence.equals("")){
					statement = continuousEvidence;
				}

				// A statement that parses as a double pins the candidate to that constant.
				try{
					// Check to see if we have a constant evidence on this attribute!
					return Double.parseDouble(statement);
				}catch(Exception e){
					// if we don't have constant evidence then we sample according to the jumping distribution
					return jd.sample(currentValue2);
				}
			case BOOLEAN:
				if(!(value instanceof Boolean)){
					// cannot sample by other type than boolean value!
					return null;
				}
				
				Boolean currentValue3 = ((Boolean)value).booleanValue();
				
				if(jd == null){
					double jdInput = this.attribute.getJumpDistributionInput();
					if(jdInput <= 0){
						// we decide by model which one to use!
						jdInput = booleanJumpProbability;
					}
					jd = new JumpingDistributionBoolean(jdInput);
				}
				
				statement = getpOCLStatement();
				if(continuousEvidence != null &&
						!continuousEvidence.equals("")){
					statement = continuousEvidence;
				}
				
				// Only the literal texts true or false pin a boolean candidate; anything else
				// falls through to sampling.
				try{
					// Check to see if we have a constant evidence on this attribute!
					if(statement.equalsIgnoreCase("true") ||
							statement.equalsIgnoreCase("false")){
						return Boolean.parseBoolean(statement);
					}
				}catch(Exception e){
				}
				
				// if we don't have constant evidence then we sample according to the jumping distribution
				return jd.sample(currentValue3);
			default:
				return null;
			}
		}catch(Exception ex){
			ex.printStackTrace();
			// cannot cast Value object
			throw new InCompatibleException(ex.getMessage(), "Problem during cadidate selection");
		}
	}

	/**
	 * This method returns candidate distribution for candiadte to be selected by value when current value is previous value.
	 * @param candidateValue the candidate value
	 * @param previousValue the current value
	 * @return Probability of candidate value to be selected while it's current value is previous value
	 */
	public double getCandidateDistributionProbability(Object candidateValue, Object previousValue){
		// Without a jumping distribution, which exists only after getHastingCandidate, the
		// proposal probability is 0; a mathematical attribute has none and keeps its value.
		if(jd != null){
			return this.jd.probability(candidateValue, previousValue);
		}else if(isMathematical()){
			return 1;
		}else{
			return 0;
		}
	}
	
	/**
	 * This method returns inverse candidate distribution for candiadte to be selected by value when current value is previous value.
	 * @param candidateValue the candidate value
	 * @param previousValue the current value
	 * @return Probability of previous value to be selected while it's current value is candidate value
	 */
	public double getInverseCandidateDistributionProbability(Object candidateValue, Object previousValue){
		if(jd != null){
			// The arguments are swapped relative to the forward probability, giving the reverse
			// proposal term of the Hastings ratio.
			return this.jd.probability(previousValue, candidateValue);
		}else if(isMathematical()){
			return 1;
		}else{
			return 0;
		}
	}
	
	/**
	 * Solves a numeric expression, replacing names of constant attributes of the parent class by their values.
	 * @param text the expression
	 * @return the solved value, or 0 if it cannot be solved
	 * @throws InCompatibleException if the attribute is discrete or the expression refers to a non constant attribute
	 */
	public double getSolvedEquation(String text) throws InCompatibleException {
		if(this.getAttribute().isDiscreteType()){
			throw new InCompatibleException("Discrete Type can not have equation",
			"Discrete Type can not have equation");
		}
		
		// A new engine manager is built on every call; the JavaScript engine is looked up by name
		// and may be absent on some runtimes, in which case evaluation throws and the method ends
		// at the fallback.
		ScriptEngineManager mgr = new ScriptEngineManager();
		ScriptEngine engine = mgr.getEngineByName("JavaScript");

		try {
			// The first attempt succeeds only when the text is already pure arithmetic; any
			// failure falls through to substituting constant attribute values of the parent class
			// and trying once more.
			return evaluateNumericExpression(engine, text);
		} catch (Exception e) {
			// if check that all attribute names that are in the text are attributes that return number, and only have constant evidence
			for (IPrmAttribute iprmAttr : this.parentIPrmClass.getIPrmAttributes()) {
				// Matching is by substring, so an attribute whose name is contained in a longer
				// name also matches; the replaceAll below treats the name as a regular expression.
				if (text.contains(iprmAttr.getName())) {

					// if all attributes have constant values the we calculate changing their names to their constant values,
					// otherwise the expression can not be solved anyway so we raise the exception here.
					if (iprmAttr.getAttribute().isContinuousType() &&
							iprmAttr.getAttribute().ispOCL() && !iprmAttr.getAttribute().isPoclDerived()) {

						// get evidence if available
						try {
							String pOCLStatement = iprmAttr.getpOCLStatement();
							String evidenceStatement = iprmAttr.getContinuousEvidence();
							if(evidenceStatement != null && !evidenceStatement.equals("")){
								// continuous evidence available
								pOCLStatement = evidenceStatement;
							}
							
							// get evidence
							double parseDouble = Double.parseDouble(pOCLStatement);

							text = text.replaceAll(iprmAttr.getName(), Double.toString(parseDouble));
						} catch (Exception e1) {
							throw new InCompatibleException(
									"Inconsistence definition for " + this.toString(), 
									"Inconsistence definition");
						}
					} else {
						throw new InCompatibleException(
								"Inconsistence definition for " + this.toString(), 
								"Inconsistence definition");
					}
				}
			}

			// Now we try to calculate the expression again
			try {
				return evaluateNumericExpression(engine, text);
			} catch (Exception e1) {
				// else do nothing
			}
		}

		// Reached only when the second evaluation also fails, so an unsolvable expression yields 0
		// rather than an exception; callers cannot tell this apart from a genuine zero.
		return 0;
	}
	
	/**
	 * Evaluates a plain arithmetic expression with the given engine.
	 * @param engine the script engine
	 * @param text the arithmetic expression
	 * @return the value of the expression
	 * @throws Exception if the text is not an arithmetic expression or cannot be evaluated
	 */
	private double evaluateNumericExpression(ScriptEngine engine, String text) throws Exception {
		// A null text is rejected here rather than by the matcher, so callers get the same
		// IllegalArgumentException path for null and for non-arithmetic input.
		if(text == null || !NUMERIC_EXPRESSION.matcher(text).matches()){
			throw new IllegalArgumentException("Not a numeric expression: " + text);
		}
		// The pattern admits only digits, exponent letters, arithmetic operators, parentheses,
		// dots and whitespace, so names, quotes and calls never reach the script engine; a text
		// such as "2*(3+1)" evaluates to 8.0, while "x+1" is rejected before evaluation.
		return Double.parseDouble(engine.eval(text).toString());
	}
	
	// CALCULATING STATISTICS FOR PROBABILITY DISTRIBUTIONS.
	/**
	 * Calculates the Binomial probability for a given k and p
	 * and n.
	 * @param k the value
	 * @param n the number of trials
	 * @param p the probability of an individual trial
	 * @return double the Binomial probability
	 */
	public double binomial(int k, int n, double p) {
		// k above n makes the coefficient factor 0 or negative and the (1-p) loop empty, so only
		// 0..n is meaningful.
		double binCoeff=1;
		for(int i=1; i<=k; i++){
			// The coefficient is built as a running product, so each step stays an exact product
			// of smaller coefficients; for k = 2, n = 4 it goes 1, 3, 6.
			binCoeff = binCoeff * (n - (k-i)) / i;
		}

		double factor1 = 1;
		for(int i=1; i<=k; i++){
			factor1 *= p;
		}

		double factor2 = 1;
		for(int i=1; i<=(n-k); i++){
			factor2 *= (1-p);
		}

		double r = binCoeff * factor1 * factor2;

		return r;
	}
	
	/**
	 * Gaussian function.
	 * @param x the value
	 * @return double the gaussian value
	 */
	public double gaussian(double x) {
		// This is the standard normal density; at x = 0 it is about 0.3989.
		return (Math.exp(-x * x / 2)) / Math.sqrt(2 * Math.PI);
	}

	/**
	 * @return the priorProbabilityDistribution
	 */
	public ArrayList<pInteger> getPriorProbabilityDistribution() {
		return priorProbabilityDistribution;
	}

	/**
	 * Set calculation distribution
	 * @param distribution
	 */
	void setDistribution(Dist distribution) {
		this.distribution = distribution;
	}

	/**
	 * It returns next value from the distribution or constant value
	 * @return Object .
	 */
	Object getNextDistributionValue() {
		// A set distribution takes precedence over the constant; the constant is returned only
		// when no distribution is set or the distribution is neither discrete nor continuous.
		if(this.distribution != null){
			if(this.distribution instanceof DistDiscrete){
				long draw = ((DistDiscrete)this.distribution).draw();
				if(this.attribute.getPOCLType() == OCLFunctionParameter.ParameterType.BOOLEAN){
					// A discrete draw for a boolean attribute maps non-positive draws to false and
					// positive ones to true.
					if(draw <= 0){
						return false;
					}else{
						return true;
					}
				}else{
					// The draw is returned as a Long for non-boolean discrete attributes.
					return draw;
				}
			}else if(this.distribution instanceof DistContinuous){
				return ((DistContinuous)this.distribution).draw();
			}
		}
		
		if(this.constantValue != null){
			return this.constantValue;
		}else{
			return null;
		}
	}

	/**
	 * @param value the constantValue to set
	 */
	void setConstantValue(Object value) {
		this.constantValue = value;
	}
	
	/**
	 * It retrieves mathematical attribute's value.
	 * @return Double
	 */
	Double getMathValue(){
		// The value is cached until removeIntermediateValues clears it, so evidence set afterwards
		// is not reflected until then.
		if(this.mathValue == null){
			Attribute baseAttribute = this.getAttribute().getBaseAttribute();
			// Zero base and exponent are read as no evidence and fall back to the base attribute's
			// own mathematical value.
			if(base_evidence == 0 && exp_evidence == 0){
				this.mathValue = baseAttribute.getMathematicalValue();
			}else{
				// When evidence flags are off but the values are non-zero, or the base attribute
				// is neither exponent nor factorial, mathValue stays null.
				if(mathEvidence){
					if(baseAttribute.isExponent()){
						this.mathValue = new Double(Equation.getExponent(base_evidence, exp_evidence));
					}else if(baseAttribute.isFactorial()){
						// The base evidence is truncated to a whole number before the factorial.
						this.mathValue = new Double(Equation.getFactorial((long)base_evidence));
					}
				}
			}
		}
		
		return this.mathValue;
	}

	/**
	 * It sets mathematical attribute's evidence values.
	 * @param base
	 * @param exp
	 */
	void setMathematicalEvidence(double base, double exp){
		this.base_evidence = base;
		this.exp_evidence = exp;
		this.mathEvidence = true;
	}
	
	/**
	 * Removes mathematical evidence evidence
	 */
	void removeMathematicalEvidence(){
		// Resetting to zero also makes getMathValue fall back to the base attribute's value.
		this.base_evidence = 0;
		this.exp_evidence = 0;
		this.mathEvidence = false;
	}

	/**
	 * checks for mathematical evidence availability for current attribute
	 */
	public boolean isMathematicalEvidenceAvailable(){
		// Evidence counts as present only when flagged and at least one value is positive, so
		// negative or zero values report no evidence.
		if((this.base_evidence > 0 || this.exp_evidence > 0) && mathEvidence){
			return true;
		}else{
			return false;
		}
	}
	
	public String getMathEvidenceType(){
		Attribute baseAttribute = this.getAttribute().getBaseAttribute();
		if(baseAttribute.isFactorial()){
			return "Factorial";
		}else if(baseAttribute.isExponent()){
			return "Exponent";
		}else{
			return "Non Mathematical";
		}
	}
	
	public double getBaseEvidence() {
		return base_evidence;
	}

	public double getExpEvidence() {
		return exp_evidence;
	}
}
