package norteren.model.iprm;

import abstractmodeller.model.prm.AttributeKinship;
import abstractmodeller.model.prm.ReferenceSlot;
import abstractmodeller.model.prm.SlotChainLink;
import abstractmodeller.utilities.BiTuple;
import abstractmodeller.utilities.UniqueID;

import java.io.Serializable;
import java.util.ArrayList;

import nl.tudelft.simulation.jstats.distributions.Dist;
import nl.tudelft.simulation.jstats.distributions.DistDiscrete;

/**
 * IPrmReference - Used to represent Reference Slots in the instance PRM that
 * match Abstract Reference Slots in the parent Instance PRM Class.
 *
 */
public class IPrmReference implements Serializable {

	/** Holds the ID of the class for serialization. */
	private static final long serialVersionUID = -89205525066989116L;
	/** Holds the Parent IPRM Class for this IPRM Reference Slot. */
	private IPrmClass parentIPrmClass;
	/** Holds the Child IPRM Class for this IPRM Reference Slot. */
	private IPrmClass childIPrmClass;
	/** Holds the Abstract Reference Slot this Instance Reference Slot will use. */
	private ReferenceSlot referenceSlot;
	/** Holds the description for the Reference Slot. */
	private String description;
	/** Holds the existence for the Reference Slot. */
	private double existence;
	/** Holds the existence distribution for the Reference Slot. Note: this is
	 * not copied, if copying an instance of this reference this variable needs
	 * to be set up by calling setExistenceDistribution on the new instance. */
	private transient Dist existenceDistribution;
	/** Holds the unique generated ID of the Reference Slot. */
	public final long id;

	// ============================== Constructors ===================================
	
	/**
	 * Creates a new Instance Reference Slot of the PRM between the given
	 * parent and child classes, using a newly generated ID.
	 *
	 * @param parentIPrmClass  The IPrmClass this Reference Slot will belong to.
	 * @param childIPrmClass   The IPrmClass for the Class this Reference Slot references.
	 * @param referenceSlot The reference slot description to add to the Class.
	 */
	public IPrmReference(IPrmClass parentIPrmClass, IPrmClass childIPrmClass,
			ReferenceSlot referenceSlot) {

		this.parentIPrmClass = parentIPrmClass;
		this.childIPrmClass = childIPrmClass;
		this.referenceSlot = referenceSlot;
		this.id = UniqueID.generateId();

		// Description and existence start as copies of the abstract slot's values and may later be
		// set on this instance on its own.
		this.description = referenceSlot.getDescription();
		this.existence = referenceSlot.getExistence();
	}

	/**
	 * Used when the ID is already known, as in copying or loading, so the reference keeps its
	 * identity rather than getting a new generated ID.
	 */
	public IPrmReference(IPrmClass parentIPrmClass, IPrmClass childIPrmClass,ReferenceSlot referenceSlot,
			long id) {
		this.parentIPrmClass = parentIPrmClass;
		this.childIPrmClass = childIPrmClass;
		this.referenceSlot = referenceSlot;
		this.id = id;
		this.description = referenceSlot.getDescription();
		this.existence = referenceSlot.getExistence();
	}
	
	/**
	 * Restores the description from the abstract slot when it is null, for example after loading
	 * an older serialized object.
	 */
	public void setUp() {
		if (description == null) {
			description = referenceSlot.getDescription();
		}
	}
	// ============================= Object Functions ================================

	public IPrmClass getChildIPrmClass() {
		return childIPrmClass;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public IPrmClass getParentIPrmClass() {
		return parentIPrmClass;
	}

	public double getExistence() {
		return existence;
	}
	
	/**
	 * Package-private so that only this package can change the existence, which starts as the
	 * abstract slot's value.
	 */
	void setExistence(double existence) {
		this.existence = existence;
	}

	/**
	 * Kinships that depend on this reference are removed first, while both classes are still
	 * linked, because the search for affected classes walks those links.
	 */
	public void deleteSelf() {
		// need to remove all the created kinship relationships that depend on
		// this instancereference
		removeDependentKinships();

		// remove this reference from both classes.
		this.childIPrmClass.removeIPrmReference(this);
		this.parentIPrmClass.removeIPrmReference(this);
	}

	public ReferenceSlot getReferenceSlot(){
		return referenceSlot;
	}

	@SuppressWarnings("unchecked")
	private void removeDependentKinships(){
		boolean oldModel = false;
		ReferenceSlot abstractReferenceSlot = getReferenceSlot();
		ArrayList<AttributeKinship> al = abstractReferenceSlot.getDependentAttributeKinships();

		for(AttributeKinship depKinship:al) {
			ArrayList<IPrmClass> parents = new ArrayList<IPrmClass>();
			ArrayList<IPrmClass> childs = new ArrayList<IPrmClass>();

			ArrayList<SlotChainLink> slotChain = depKinship.getSlotChain();

			int index = -1;

			IPrmClass parentSearch = getParentIPrmClass();
			IPrmClass childSearch = getChildIPrmClass();

			for(SlotChainLink link:slotChain) {
				index++;
				if(link.getReferenceSlot() != abstractReferenceSlot)
					continue;

				// A link with no direction comes from a model that predates directions; for a self
				// reference such a link keeps the default search sides.
				oldModel = ( link.getDirection() == null );

				// For an ordinary reference, the side whose class (or one of its superclasses)
				// owns the chain link is the one the chain enters through, so the search swaps:
				// the walk toward the kinship parent starts from this reference's child class.
				if(!abstractReferenceSlot.isSelfReference()) {
					if(getParentIPrmClass().getPrmClass() == link.getPrmClass() ||
							(getParentIPrmClass().getPrmClass().
									getMultilevelSuperClasses().contains(link.getPrmClass()))) {
						parentSearch = getChildIPrmClass();
						childSearch = getParentIPrmClass();
					} else {
						parentSearch = getParentIPrmClass();
						childSearch = getChildIPrmClass();	
					}
				} else {
					// For a self reference both ends have the same class, so the link's "p"
					// direction decides which end the parent search starts from.
					if(!oldModel && link.getDirection().equalsIgnoreCase("p")) {
						parentSearch = getChildIPrmClass();
						childSearch = parentIPrmClass;
					}
				}

				break;
			}

			ArrayList<IPrmReference> visited = new ArrayList<IPrmReference>();
			visited.add(this);

			// Links before the matched one are walked backwards to reach parent classes, and links
			// after it are walked forward to reach child classes. The shared visited list stops
			// this reference or any other one from being crossed twice. If no link matches, index
			// ends at the last position, so the child walk covers no links.
			parents = getParents(parentSearch, slotChain, index - 1, visited);
			childs = getChilds(childSearch, slotChain, index + 1, visited);

			// if have a link to the parent and child classes then remove the
			// dependent kinship
			if(!parents.isEmpty() && !childs.isEmpty()){
				for(IPrmClass parent : parents){
					for(IPrmClass child : childs){

						IPrmAttribute parentIPrmAttribute =
							parent.getIPrmAttributeByAttribute(depKinship.getParentAttribute());
						IPrmAttribute childIPrmAttribute =
							child.getIPrmAttributeByAttribute(depKinship.getChildAttribute());

						if(parentIPrmAttribute != null && childIPrmAttribute != null){

							IPrmAttributeKinship childIPrmAttributeKinship =
								parentIPrmAttribute.getChildIPrmAttributeKinship(childIPrmAttribute,
										depKinship);
							// The redundancy count shows how many extra references also produce
							// this kinship; only when it is zero is the kinship dropped, otherwise
							// the count is lowered by one.
							if(childIPrmAttributeKinship != null && childIPrmAttributeKinship.getRedendant() == 0) {

								childIPrmAttribute.removeParentIPrmAttributeKinship(
										parentIPrmAttribute, depKinship);
								parentIPrmAttribute.removeChildIPrmAttributeKinship(
										childIPrmAttribute, depKinship);

								// When both attributes belong to different instances of the same
								// class, a mirrored twin kinship may have been made with the roles
								// swapped, so it is removed as well.
								if(parentIPrmAttribute.getParentIPrmClass().getPrmClass() ==
									childIPrmAttribute.getParentIPrmClass().getPrmClass())
									if(parentIPrmAttribute.getParentIPrmClass() !=
										childIPrmAttribute.getParentIPrmClass()) {
										/**
										the twin kinship exists only when every slot chain
										link has another link with the same reference slot
										and a different direction */
										ArrayList<SlotChainLink> slotChain1 = depKinship.getSlotChain();
										boolean replica = true;
										// The twin test needs every link to have a partner on the
										// same reference slot with the opposite direction; a chain
										// with one link never has a partner, so no twin exists. A
										// link with no direction, from an older model, may go
										// either way, so it counts as opposite to its partner.
										for(int i = 0; i < slotChain1.size(); i++) {
											SlotChainLink link = slotChain1.get(i);
											boolean found = false;
											for(int j = 0; j < slotChain1.size(); j++) {
												if(i == j) continue;

												SlotChainLink link1 = slotChain1.get(j);
												if(link.getReferenceSlot() == link1.getReferenceSlot() && 
														(link.getDirection() == null ||
																!link.getDirection().equalsIgnoreCase(link1.getDirection()))) {
													found = true;
													break;
												}
											}

											if(!found) {
												replica = false;
												break;
											}

										}

										if(replica) {
											IPrmAttribute parentIPrmAttribute1 =
												child.getIPrmAttributeByAttribute(depKinship.getParentAttribute());
											IPrmAttribute childIPrmAttribute1 =
												parent.getIPrmAttributeByAttribute(depKinship.getChildAttribute());

											if(parentIPrmAttribute1 != null && childIPrmAttribute1 != null){
												childIPrmAttribute1.removeParentIPrmAttributeKinship(
														parentIPrmAttribute1, depKinship);
												parentIPrmAttribute1.removeChildIPrmAttributeKinship(
														childIPrmAttribute1, depKinship);
											}
										}
									}

							}else if(childIPrmAttributeKinship != null) {
								parentIPrmAttribute.decreaseChildIPrmAttributeKinshipRedendant(childIPrmAttribute, depKinship);
							}
						}

					}
				}
			}
		}

	}
	
	/**
	 * Return an arrayList of all the attributes that a particular iPrmReference
	 * can create a kinship between.
	 * @param depKinship the dependent attribute kinship to be considered.
	 * @return an array list of parentattribute and childattribute.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<BiTuple<IPrmAttribute, IPrmAttribute>> 
				getDependenetKinshipAttributes(AttributeKinship depKinship) {
		
		// This repeats the search done when kinships are created, but only collects the pairs,
		// twins included, so that checks can run without changing the model.
		ArrayList<BiTuple<IPrmAttribute, IPrmAttribute>> tuples =
							new ArrayList<BiTuple<IPrmAttribute, IPrmAttribute>>();
		
		boolean oldModel = false;
		ReferenceSlot abstractReferenceSlot = getReferenceSlot();
		
		ArrayList<IPrmClass> parents = new ArrayList<IPrmClass>();
			ArrayList<IPrmClass> childs = new ArrayList<IPrmClass>();
	
			ArrayList<SlotChainLink> slotChain = depKinship.getSlotChain();
	
			int index = -1;
	
			IPrmClass parentSearch = getParentIPrmClass();
			IPrmClass childSearch = getChildIPrmClass();
	
			for(SlotChainLink link:slotChain) {
				index++;
				if(link.getReferenceSlot() != abstractReferenceSlot)
					continue;
	
				oldModel = ( link.getDirection() == null );
	
				if(!abstractReferenceSlot.isSelfReference()) {
					if(getParentIPrmClass().getPrmClass() == link.getPrmClass() ||
							(getParentIPrmClass().getPrmClass().
									getMultilevelSuperClasses().contains(link.getPrmClass()))) {
						parentSearch = getChildIPrmClass();
						childSearch = getParentIPrmClass();
					}else {
						parentSearch = getParentIPrmClass();
						childSearch = getChildIPrmClass();	
					}
				} else {
					if(!oldModel && link.getDirection().equalsIgnoreCase("p")) {
						parentSearch = getChildIPrmClass();
						childSearch = parentIPrmClass;
					}
				}
	
				break;
			}
	
			ArrayList<IPrmReference> visited = new ArrayList<IPrmReference>();
			visited.add(this);
	
			parents = getParents(parentSearch, slotChain, index - 1, visited);
			childs = getChilds(childSearch, slotChain, index + 1, visited);
	
			// if have a link to the parent and child classes then collect the
			// attribute pairs of the dependent kinship
			if(!parents.isEmpty() && !childs.isEmpty()){
				for(IPrmClass parent : parents){
					for(IPrmClass child : childs){
	
						IPrmAttribute parentIPrmAttribute =
							parent.getIPrmAttributeByAttribute(depKinship.getParentAttribute());
						IPrmAttribute childIPrmAttribute =
							child.getIPrmAttributeByAttribute(depKinship.getChildAttribute());
	
						if(parentIPrmAttribute != null && childIPrmAttribute != null){
							
							BiTuple<IPrmAttribute, IPrmAttribute> tuple1 =
								new BiTuple<IPrmAttribute, IPrmAttribute>(parentIPrmAttribute, childIPrmAttribute);
							tuples.add(tuple1);
							
							if(parentIPrmAttribute.getParentIPrmClass().getPrmClass() ==
								childIPrmAttribute.getParentIPrmClass().getPrmClass())
								if(parentIPrmAttribute.getParentIPrmClass() !=
									childIPrmAttribute.getParentIPrmClass()) {
									/**
									the twin kinship exists only when every slot chain
									link has another link with the same reference slot
									and a different direction */
									ArrayList<SlotChainLink> slotChain1 = depKinship.getSlotChain();
									boolean replica = true;
									for(int i = 0; i < slotChain1.size(); i++) {
										SlotChainLink link = slotChain1.get(i);
										boolean found = false;
										for(int j = 0; j < slotChain1.size(); j++) {
											if(i == j) continue;

											SlotChainLink link1 = slotChain1.get(j);
											if(link.getReferenceSlot() == link1.getReferenceSlot() && 
													(link.getDirection() == null ||
															!link.getDirection().equalsIgnoreCase(link1.getDirection()))) {
												found = true;
												break;
											}
										}

										if(!found) {
											replica = false;
											break;
										}

									}

									if(replica) {
										IPrmAttribute parentIPrmAttribute1 =
											child.getIPrmAttributeByAttribute(depKinship.getParentAttribute());
										IPrmAttribute childIPrmAttribute1 =
											parent.getIPrmAttributeByAttribute(depKinship.getChildAttribute());

										if(parentIPrmAttribute1 != null && childIPrmAttribute1 != null){
											BiTuple<IPrmAttribute, IPrmAttribute> tuple2 =
												new BiTuple<IPrmAttribute, IPrmAttribute>(parentIPrmAttribute1, childIPrmAttribute1);
											tuples.add(tuple2);
										}
									}
								}
	
						}
	
					}
				}
				
				return tuples;
			
			}
		
	
		return tuples;
	}
	
	/**
	 * Returns true as soon as any attribute pair this reference would connect already holds the
	 * same abstract kinship.
	 */
	public boolean isCausingRedendentAttributeKinship() {
		ReferenceSlot abstractReferenceSlot = getReferenceSlot();
		for(AttributeKinship depKinship : abstractReferenceSlot.getDependentAttributeKinships()){
			ArrayList<BiTuple<IPrmAttribute, IPrmAttribute>> tuples = getDependenetKinshipAttributes(depKinship);
			for(BiTuple<IPrmAttribute, IPrmAttribute> tuple : tuples) {
				IPrmAttribute parentAttribute = tuple.firstParameter;
				IPrmAttribute childAttribute = tuple.secondParameter;
				for(IPrmAttributeKinship iKinship : childAttribute.getParentIPrmAttributeKinships()) {
					if(iKinship.getParentIPrmAttribute() == parentAttribute &&
							iKinship.getKinship() == depKinship) {
						System.out.println("parentAttribute = " + parentAttribute.getName() + 
								parentAttribute.getParentIPrmClass().getName());
						System.out.println("childAttribute = " + childAttribute.getName() + 
								childAttribute.getParentIPrmClass().getName());
						
						return true;
					}
				}
				
			}
		}
		
		return false;
	}
	
	/**
	 * checks if creating the particular instance reference leads to cyclic instance and
	 * attribute references; the code breaks/stop at the first cycle detection and returns
	 * true.
	 * @return -true when first cycle is detected.
	 * 		   -false if no cycle is detected.
	 */
	@SuppressWarnings("unchecked")
	public boolean isReferenceCauseCycle() {
		
		ReferenceSlot abstractReferenceSlot = getReferenceSlot();
		ArrayList<IPrmAttribute> parentBuffer = new ArrayList<IPrmAttribute>();
		ArrayList<IPrmAttribute> childBuffer = new ArrayList<IPrmAttribute>();
		IPrmAttribute parentAttribute;
		IPrmAttribute childAttribute;
		ArrayList<AttributeKinship> al = abstractReferenceSlot.getDependentAttributeKinships();
		
		for(AttributeKinship depKinship:al) {
			
			ArrayList<BiTuple<IPrmAttribute, IPrmAttribute>> tuples =
										getDependenetKinshipAttributes(depKinship);
			if(tuples.isEmpty()) continue;
			
			parentAttribute = null;
			childAttribute = null;
			for(BiTuple<IPrmAttribute, IPrmAttribute> tuple	: tuples) {
					parentAttribute = tuple.firstParameter;
					childAttribute = tuple.secondParameter;
					
					parentBuffer.add(parentAttribute);
					childBuffer.add(childAttribute);
			}
			
				// When every proposed parent attribute is also a proposed child, and every child
				// is also a parent, the proposed kinships close a loop among themselves.
				boolean cyclefound = true;
				for(IPrmAttribute pAttribute : parentBuffer) {
					boolean found = false;
					for(IPrmAttribute cAttribute : childBuffer) {
						if(pAttribute == cAttribute){
							found = true;
							break;
						}
					}
					
					if(!found){
						cyclefound= false;
						break;
					}
				}
				
				for(IPrmAttribute cAttribute : childBuffer) {
					boolean found = false;
					for(IPrmAttribute pAttribute : parentBuffer) {
						if(pAttribute == cAttribute){
							found = true;
							break;
						}
					}
					
					if(!found){
						cyclefound= false;
						break;
					}
				}
				
				if(cyclefound) {
					return true;
				}
				
			
		}
		
		// parentBuffer and childBuffer are filled in step, so index i in both holds one proposed
		// parent-child pair.
		for(int i = 0; i < parentBuffer.size(); i++){
			IPrmAttribute patt = parentBuffer.get(i);
			IPrmAttribute catt = childBuffer.get(i);

			ArrayList<IPrmAttribute> allchilderns = new ArrayList<IPrmAttribute>();
			if(leadsToCycle(patt, catt, patt.getParentIPrmClass(),
					parentBuffer, childBuffer, allchilderns))
				return true;
		}
		
		return false;
	}
	
	
	/**
	 * traverses through the parentAttribute and ChildAttribute to find
	 * if a cycle has been created.
	 * @param parentAttribute
	 * @param childAttribute
	 * @param targetIPrmClass
	 * @param parentBuffer
	 * @param childBuffer
	 * @return true if cycle is encountered else false
	 */
	private boolean leadsToCycle(IPrmAttribute parentAttribute,
				IPrmAttribute childAttribute, IPrmClass targetIPrmClass,
				ArrayList<IPrmAttribute> parentBuffer,
				ArrayList<IPrmAttribute> childBuffer,
				ArrayList<IPrmAttribute> allChilderns) {
		
		if(childAttribute.getChildIPrmAttributeKinships().isEmpty() && !parentBuffer.contains(childAttribute)){
			return false;
		}
		
		for(IPrmAttributeKinship iprmKinship : childAttribute.getChildIPrmAttributeKinships()) {
			
			// A cycle closes when following child kinships from the new child attribute arrives
			// back at the starting parent attribute within the same instance class that was asked
			// for.
			if(iprmKinship.getChildIPrmAttribute() == parentAttribute &&
					iprmKinship.getChildIPrmAttribute().getParentIPrmClass() == 
						targetIPrmClass){
				//cycle detected in direct kinship if targetIprmClass is the same as parentAttribute
				System.out.println("direct kinship Attribute = " + targetIPrmClass.getName() +
								"." + parentAttribute.getAttribute().getName());
				return true;
				
			} else {
				
				// allChilderns holds every attribute already walked from the starting pair, so
				// no attribute is walked twice and a loop among proposed pairs ends.
				if(!allChilderns.contains(iprmKinship.getChildIPrmAttribute())){
					allChilderns.add(iprmKinship.getChildIPrmAttribute());
												
					 if(leadsToCycle(parentAttribute, iprmKinship.getChildIPrmAttribute(), 
							targetIPrmClass, parentBuffer, childBuffer, allChilderns))
						return true;
				}
				
			}
		
		}
		
		// Kinships that are only proposed are not in the model yet, so the buffers are also
		// walked: a buffered pair whose parent is the current child carries the search on to its
		// child.
		for(int parentIndex = 0; parentIndex < parentBuffer.size(); parentIndex++) {
			
			if(parentBuffer.get(parentIndex) == childAttribute) {
				// Every pairing of the attribute in the buffer is followed.
				IPrmAttribute adjacentChild = childBuffer.get(parentIndex);
				
				if(adjacentChild == parentAttribute &&
						adjacentChild.getParentIPrmClass() == 
								parentAttribute.getParentIPrmClass() ){
					
					return true;
					
				}else if(!allChilderns.contains(adjacentChild)){
					allChilderns.add(adjacentChild);
					if(leadsToCycle(parentAttribute, adjacentChild, parentAttribute.getParentIPrmClass(),
							parentBuffer, childBuffer, allChilderns))
						return true;
				}
			}
		}
		
		return false;
	
	}

	@SuppressWarnings("unchecked")
	void createDependentKinships() {
		boolean oldModel = false;

		ReferenceSlot abstractReferenceSlot = getReferenceSlot();
		ArrayList<AttributeKinship> al = abstractReferenceSlot.getDependentAttributeKinships();

		for(AttributeKinship depKinship:al) {
			ArrayList<IPrmClass> parents = new ArrayList<IPrmClass>();
			ArrayList<IPrmClass> childs = new ArrayList<IPrmClass>();

			ArrayList<SlotChainLink> slotChain = depKinship.getSlotChain();

			int index = -1;

			IPrmClass parentSearch = getParentIPrmClass();
			IPrmClass childSearch = getChildIPrmClass();

			for(SlotChainLink link:slotChain) {
				index++;
				if(link.getReferenceSlot() != abstractReferenceSlot)
					continue;

				oldModel = ( link.getDirection() == null );

				if(!abstractReferenceSlot.isSelfReference()) {
					if(getParentIPrmClass().getPrmClass() == link.getPrmClass() ||
							(getParentIPrmClass().getPrmClass().
									getMultilevelSuperClasses().contains(link.getPrmClass()))) {
						parentSearch = getChildIPrmClass();
						childSearch = getParentIPrmClass();
					}else {
						parentSearch = getParentIPrmClass();
						childSearch = getChildIPrmClass();	
					}
				} else {
					if(!oldModel && link.getDirection().equalsIgnoreCase("p")) {
						parentSearch = getChildIPrmClass();
						childSearch = parentIPrmClass;
					}
				}

				break;
			}

			ArrayList<IPrmReference> visited = new ArrayList<IPrmReference>();
			visited.add(this);

			parents = getParents(parentSearch, slotChain, index - 1, visited);
			childs = getChilds(childSearch, slotChain, index + 1, visited);

			// if have a link to the parent and child classes then create the
			// dependent kinship
			if(!parents.isEmpty() && !childs.isEmpty()){
				for(IPrmClass parent : parents){
					for(IPrmClass child : childs){

						IPrmAttribute parentIPrmAttribute = 
							parent.getIPrmAttributeByAttribute(depKinship.getParentAttribute());
						IPrmAttribute childIPrmAttribute = 
							child.getIPrmAttributeByAttribute(depKinship.getChildAttribute());

						if(parentIPrmAttribute != null && childIPrmAttribute != null){
							boolean redent = false;
							// When this exact kinship already exists it is not created again; its
							// redundancy count goes up instead, so a later removal only drops it
							// once the count is back to zero.
							for(IPrmAttributeKinship iKinship : childIPrmAttribute.getParentIPrmAttributeKinships()) {
								if(iKinship.getParentIPrmAttribute() == parentIPrmAttribute && 
										iKinship.getKinship() == depKinship) {
									parentIPrmAttribute.increaseChildIPrmAttributeKinshipRedendant(childIPrmAttribute,
												depKinship);
									redent= true;
									break;
								}
							}

							if(!redent) {

								IPrmAttributeKinship kinship = 
									new IPrmAttributeKinship(parentIPrmAttribute, childIPrmAttribute,
											depKinship);
								// The kinship is recorded on both attributes so that either side
								// can find it; removal must take it off both.
								childIPrmAttribute.addParentIPrmAttributeKinship(kinship);
								parentIPrmAttribute.addChildIPrmAttributeKinship(kinship);

								if(parentIPrmAttribute.getParentIPrmClass().getPrmClass() ==
									childIPrmAttribute.getParentIPrmClass().getPrmClass())
									if(parentIPrmAttribute.getParentIPrmClass() !=
										childIPrmAttribute.getParentIPrmClass()) {
										/**
										create the twin kinship only when every slot chain
										link has another link with the same reference slot
										and a different direction */
										ArrayList<SlotChainLink> slotChain1 = depKinship.getSlotChain();
										boolean replica = true;
										for(int i = 0; i < slotChain1.size(); i++) {
											SlotChainLink link = slotChain1.get(i);
											boolean found = false;
											for(int j = 0; j < slotChain1.size(); j++) {
												if(i == j) continue;

												SlotChainLink link1 = slotChain1.get(j);
												if(link.getReferenceSlot() == link1.getReferenceSlot() && 
														(link.getDirection() == null ||
																!link.getDirection().equalsIgnoreCase(link1.getDirection()))) {
													found = true;
													break;
												}
											}

											if(!found) {
												replica = false;
												break;
											}

										}

										// The twin goes the other way, from the child instance's
										// parent attribute to the parent instance's child
										// attribute, and unlike the first kinship it is not
										// checked for an existing one.
										if(replica) {
											IPrmAttribute parentIPrmAttribute1 =
												child.getIPrmAttributeByAttribute(depKinship.getParentAttribute());
											IPrmAttribute childIPrmAttribute1 = 
												parent.getIPrmAttributeByAttribute(depKinship.getChildAttribute());

											if(parentIPrmAttribute1 != null && childIPrmAttribute1 != null){
												IPrmAttributeKinship kinship1 = 
													new IPrmAttributeKinship(parentIPrmAttribute1, childIPrmAttribute1, 
																			depKinship);
												childIPrmAttribute1.addParentIPrmAttributeKinship(kinship1);
												parentIPrmAttribute1.addChildIPrmAttributeKinship(kinship1);
											}
										}
									}

							}
						}

					}
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	ArrayList<IPrmClass> getChilds(IPrmClass parent,
			ArrayList<SlotChainLink> slotChain, int num,
			ArrayList<IPrmReference> visited) {

		ArrayList<IPrmClass> temps = new ArrayList<IPrmClass>();
		temps.add(parent);

		// Each pass replaces the set of reached classes with the classes one link further on, so
		// the result is the set at the end of the chain; it becomes empty once no reference
		// matches a link.
		for(int i = num ; i < slotChain.size(); i++) {
			SlotChainLink link = slotChain.get(i);

			ArrayList<IPrmClass> temps1 = new ArrayList<IPrmClass>();
			for(IPrmClass temp : temps) {
				ArrayList<IPrmReference> iPrmReferenceByReferenceSlot = temp.getIPrmReferencesByReferenceSlot(link.getReferenceSlot());
				for(IPrmReference iRef : iPrmReferenceByReferenceSlot) {
					if(!visited.contains(iRef)) {
						/*
						 * get the other side of the kinship not the parent
						 * class.
						 */
						IPrmClass other = (iRef.getParentIPrmClass() == temp)?
												iRef.getChildIPrmClass(): iRef.getParentIPrmClass();
						
						/**
						 * if the selected reference slot is a self reference 
						 * then do the following else add all the referenceslots
						 * of the other IprmClass to the temps1 cos all of them 
						 * are legal.
						 */
						if(!link.getReferenceSlot().isSelfReference())
							temps1.add(other);
						else {
							// On a self reference, "c" follows only references where the far class
							// is the child and "p" only those where it is the parent; without a
							// direction every reference is followed.
							if(link.getDirection() != null) {
								if((link.getDirection().equalsIgnoreCase("c") && 
																iRef.getChildIPrmClass() == other) ||
										(link.getDirection().equalsIgnoreCase("p") &&
												iRef.getParentIPrmClass() == other))
								temps1.add(other);
							} else {
								temps1.add(other);
							}
						}
						
						// A reference is marked visited even when the direction filter rejects it,
						// so it is skipped on later links too.
						visited.add(iRef);
					}
				}
			}

			temps = temps1;
		}

		return temps;
	}

	@SuppressWarnings("unchecked")
	private ArrayList<IPrmClass> getParents(IPrmClass parent,
			ArrayList<SlotChainLink> slotChain, int num,
			ArrayList<IPrmReference> visited) {
		ArrayList<IPrmClass> temps = new ArrayList<IPrmClass>();
		temps.add(parent);

		// Walks the chain backwards from index num down to 0; a negative num leaves only the start
		// class.
		for(int i = num ; i >= 0; i--) {
			SlotChainLink link = slotChain.get(i);

			ArrayList<IPrmClass> temps1 = new ArrayList<IPrmClass>();
			for(IPrmClass temp : temps) {
				ArrayList<IPrmReference> iPrmReferenceByReferenceSlot = 
										temp.getIPrmReferencesByReferenceSlot(link.getReferenceSlot());
				for(IPrmReference iRef : iPrmReferenceByReferenceSlot) {
					if(!visited.contains(iRef)) {
						/*
						 * get the other side of the kinship not the parent
						 * class.
						 */
						IPrmClass other = (iRef.getParentIPrmClass() == temp)?
												iRef.getChildIPrmClass(): iRef.getParentIPrmClass();
						/**
						 * if the selected reference slot is a self reference 
						 * then do the following else add all the referenceslots
						 * of the other IprmClass to the temps1 cos all of them 
						 * are legal.
						 */
						if(!link.getReferenceSlot().isSelfReference())
							temps1.add(other);
						else {
							if(link.getDirection() != null) {
								// The direction meaning is reversed from getChilds because the
								// chain is read backwards here.
								if((link.getDirection().equalsIgnoreCase("c") &&
										iRef.getParentIPrmClass() == other) ||
										(link.getDirection().equalsIgnoreCase("p") &&
												iRef.getChildIPrmClass() == other))
								temps1.add(other);
							} else {
								temps1.add(other);
							}
						}
						visited.add(iRef);
					}
				}
			}

			temps = temps1;
		}

		return temps;
	}


	
	/**
	 * Get the label for this instance reference.
	 */
	public String getLabel() {
		return this.referenceSlot.getLabel();
	}

	/**
	 * Get the ID of this instance reference.
	 */
	public long getId() {
		return this.id;
	}
	public String getStatementComponentString() {
		return referenceSlot.getLabel();
	}

	public String getStringRepOfExistenceStatement() {
		return referenceSlot.getStringRepOfExistenceStatement();
	}
	
	void setExistenceDistribution(Dist dist) {
		this.existenceDistribution = dist;
	}
	
	Object getNextExistenceDistributionValue() {
		if(this.existenceDistribution != null &&
				this.existenceDistribution instanceof DistDiscrete) {
			long draw = ((DistDiscrete)this.existenceDistribution).draw();
			
			// A discrete draw of zero or below means the slot does not exist and anything positive
			// means it does; the result is boxed into a Boolean.
			if(draw <= 0) 
				return false;
			else 
				return true;
		} 
		
		// Null when no distribution is set, which is the case after deserialization because the
		// field is transient, or when it is not discrete, so callers must tell "no value" apart
		// from false.
		return null;
	}
}
