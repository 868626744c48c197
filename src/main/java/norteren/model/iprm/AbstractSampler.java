/*
 * Draws repeated samples of a probabilistic model instance and collects, per sample, attribute
 * values, invariant truth values and derived relation targets. The constructor takes the class
 * lists, EMF package and lookup tables from the EMFCommunicator, then builds empty per-instance
 * lists for invariants and derived references. run resets that state and calls startSampling,
 * which splits the sample index range over SampleThreader threads and waits for them. Each
 * thread's addSample builds one EMF object graph, reads derived features and invariants from it,
 * and appends the results to the shared lists. The communicator's interrupted flag is the shared
 * stop signal, and after an uninterrupted run the burn-in prefix is dropped from every list.
 */
package norteren.model.iprm;

import abstractmodeller.model.prm.Attribute;
import abstractmodeller.model.prm.OCLFunctionParameter;
import abstractmodeller.model.prm.OCLInvariant;
import abstractmodeller.model.prm.PrmClass;
import abstractmodeller.model.prm.ReferenceSlot;
import abstractmodeller.throwables.exceptions.InCompatibleException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;

/**
 * Subclasses may override isValidSample to decide which completed samples are appended to the
 * result lists; the result getters return the live tables, not copies.
 */
public abstract class AbstractSampler implements Runnable {

	protected ArrayList<PrmClass> prmClasses;
	protected ArrayList<IPrmClass> iprmClasses;
	protected EPackage modelPackage;

	// oclc
	protected Hashtable<PrmClass, EClass> dbClass = new Hashtable<PrmClass, EClass>();
	/**
	 * Maps each model reference slot to its generated EReference; addSample uses it both to link
	 * sampled objects and to read derived references.
	 */
	protected Hashtable<ReferenceSlot,EReference> dbRef = new Hashtable<ReferenceSlot,EReference>();
	/**
	 * Maps attributes to EMF features; derived attribute values are read through these features,
	 * using the base attribute for super-replicated ones.
	 */
	protected Hashtable<Attribute,EStructuralFeature> dbAttribute = new Hashtable<Attribute,EStructuralFeature>();
	/**
	 * Per instance and per probabilistic invariant, one 1.0 or 0.0 for each accepted sample in
	 * which the instance existed and the invariant evaluated to a Boolean.
	 */
	protected Hashtable<IPrmClass, Hashtable<OCLInvariant, ArrayList<Double>>> invariantValuesMap = new Hashtable<IPrmClass, Hashtable<OCLInvariant, ArrayList<Double>>>();
	/**
	 * Each invariant's EAttribute; reading it on a sampled object yields that invariant's truth
	 * value.
	 */
	protected Hashtable<OCLInvariant, EAttribute> invariantAttributeMap = new Hashtable<OCLInvariant,EAttribute>();
	/**
	 * Per instance and derived reference slot, one list of target instances per accepted sample in
	 * which the reference evaluated to non-null. The constructor replaces this with the
	 * communicator's table, so clearing it in run clears that same table.
	 */
	protected Hashtable<IPrmClass, Hashtable<ReferenceSlot, ArrayList<ArrayList<IPrmClass>>>> derivedRelationsValuesMap = new Hashtable<IPrmClass, Hashtable<ReferenceSlot, ArrayList<ArrayList<IPrmClass>>>>();
	
	// SAMPLER
	protected int burnInSamples;
	/**
	 * Sample numbers run from 0 to totalSamples - 1 and are split into the thread ranges.
	 */
	protected int totalSamples;
	/**
	 * When true, several threads sample in parallel and no previous sample is passed to
	 * isValidSample.
	 */
	protected boolean multithreading;
	
	protected boolean samplingFinished; //set once all sampler threads have finished
	
	// VALUES
	protected Hashtable<IPrmAttribute, ArrayList<Object>> finalAttributeValues = new Hashtable<IPrmAttribute, ArrayList<Object>>();
	/**
	 * Counts completed samples, including rejected ones; run resets it to zero.
	 */
	protected int numberOfSamplesPerformed;
	
	protected EMFCommunicator communicator;
	
	/**
	 * Holds the last InCompatibleException thrown by a sampler thread; run resets it to null.
	 */
	protected Exception exception;

	/**
	 * Expects a communicator whose lists and tables are already built; the tables kept here are
	 * the communicator's own objects, not copies.
	 */
	public AbstractSampler(int burnInSamples, int totalSamples, boolean multithreading, EMFCommunicator communicator) {
		
		this.communicator = communicator;
		
		this.prmClasses = communicator.getPrmClasses();
		this.iprmClasses = communicator.getIprmClasses();
		this.modelPackage = communicator.getModelPackage();
		
		this.burnInSamples = burnInSamples;
		this.totalSamples = totalSamples;
		this.multithreading = multithreading;
		
		// oclc
		this.dbClass = communicator.getDbClass();
		this.dbAttribute = communicator.getDbAttribute();
		this.dbRef = communicator.getDbRef();
		this.invariantAttributeMap = communicator.getInvariantAttributeMap();
		this.derivedRelationsValuesMap = communicator.getDerivedRelationsValuesMap();
		
		// Builds the empty per-instance result lists before any sampling; run rebuilds them after
		// clearing.
		init();
		
	}

	/**
	 * Adds only missing entries, so an instance already present keeps its lists. For example, an
	 * instance of a class with two probabilistic invariants gets two empty lists.
	 */
	private void init() {
		for (IPrmClass iprmClass : this.iprmClasses) {
			PrmClass prmClass = iprmClass.getPrmClass();
			
			if (!invariantValuesMap.containsKey(iprmClass)) {
				Hashtable<OCLInvariant, ArrayList<Double>> hashtable = new Hashtable<OCLInvariant, ArrayList<Double>>();
				for (OCLInvariant inv : prmClass.getAllPOCLInvariants()) {
					hashtable.put(inv, new ArrayList<Double>());
				}
				invariantValuesMap.put(iprmClass, hashtable);
			}

			if (!derivedRelationsValuesMap.containsKey(iprmClass)) {
				Hashtable<ReferenceSlot, ArrayList<ArrayList<IPrmClass>>> hashtable = new Hashtable<ReferenceSlot, ArrayList<ArrayList<IPrmClass>>>();
				for (ReferenceSlot ref : iprmClass.getAbstractReferenceSlots()) {
					// Only derived slots declared on the instance's class or one of its
					// superclasses get a list, the same filter addSample applies when recording.
					if (ref.getPoclProperties().isDerived()
							&& (ref.getParentClass() == prmClass || prmClass.getMultilevelSuperClasses().contains(ref.getParentClass()))) {
						hashtable.put(ref, new ArrayList<ArrayList<IPrmClass>>());
					}
				}
				derivedRelationsValuesMap.put(iprmClass, hashtable);
			}
		}
	}

	public void run() {
		
		// Clearing the previous error, the interrupt flag and the values of the last run lets the
		// same sampler run again.
		this.exception = null;
		this.finalAttributeValues.clear();
		this.invariantValuesMap.clear();
		this.derivedRelationsValuesMap.clear();
		init();
		
		this.communicator.setInterrupted(false);
		this.numberOfSamplesPerformed = 0;
		
		// Blocks until all threads end, so run returns only once the results are complete or the
		// run was interrupted.
		startSampling();	
	}

	public Exception getException() {
		return this.exception;
	}
	
	protected void startSampling() {
		
		// Number of sample indices per thread; the initial 200 is always overwritten below.
		int diff = 200;
		
		samplingFinished = false;
		
		if (multithreading) {
			// With multithreading, totalSamples/5 + 1 gives at most five chunks; e.g. 100 samples
			// gives diff 21 and ranges 0-21, 21-42, 42-63, 63-84 and 84-105, the last clipped to
			// 100.
			diff = (totalSamples/5);
			diff++;
			
		} else {
			// Without multithreading one thread takes the whole range; if totalSamples is zero or
			// less, no thread starts and the wait loop ends at once.
			diff = totalSamples;
		}
		
		ArrayList<SampleThreader> sampleThreads = new ArrayList<SampleThreader>();
		
		// start is inclusive and end exclusive, matching the loop in SampleThreader.run.
		for (int i = 0; i < totalSamples; i+=diff) {
			SampleThreader sampler = new SampleThreader();
			sampleThreads.add(sampler);
				
			sampler.start = i;
			sampler.end = i + diff;
				
			if (sampler.end > totalSamples) sampler.end = totalSamples;
			// Even with multithreading off, the sampling runs on a separate thread while this
			// caller waits below.
			sampler.start();
		}
			
		boolean finish = false;
		
		// busy-wait until every sampler thread reports completion
		while (!finish) {
			boolean allFinish = true;

			for (SampleThreader sampler : sampleThreads) {
				if (!sampler.finish) {
					allFinish = false;
					break;
				}
			}
			finish = allFinish;
		}
		
		samplingFinished = finish;	
		
		// Burn-in is dropped only when no thread was interrupted, so an interrupted run keeps
		// every sample it collected.
		if (!this.communicator.isInterrupted()) {
			removeBurnInSamples();
		}

		sampleThreads = null;
		System.gc();
	}

	/**
	 * Returns, for each probabilistic attribute, the value stored at sampleIndex in its result
	 * list; an index out of range, such as -1 for the first sample, yields an empty table. The
	 * index is into the accepted list, which matches the sample number only while every earlier
	 * sample was accepted.
	 */
	protected Hashtable<IPrmAttribute, Object> getSampleValue(int sampleIndex) {
		Hashtable<IPrmAttribute, Object> attributeValues = new Hashtable<IPrmAttribute, Object>();

		for (IPrmClass iPrmClass : this.iprmClasses) {
			for (IPrmAttribute iAttribute : iPrmClass.getIPrmAttributes()) {
				if (iAttribute.ispOCL()) {
					ArrayList<Object> values = this.finalAttributeValues.get(iAttribute);
					if (values != null && !values.isEmpty() && sampleIndex >= 0 && sampleIndex < values.size()) {
						attributeValues.put(iAttribute, values.get(sampleIndex));
					}
				}
			}
		}
		return attributeValues;
	}

	// Accepts every sample; subclasses may override to reject samples
	protected boolean isValidSample(int num, ArrayList<IPrmClass> model, Hashtable<IPrmAttribute, Object> currentSample, Hashtable<IPrmAttribute, Object> previousSample) throws InCompatibleException {
		return true;
	}

	
	protected void removeBurnInSamples() {
		// Drops the first burnInSamples entries of each attribute, invariant and derived relation
		// list, or the whole list when it is shorter. With multithreading, list order follows the
		// order threads appended, not the sample index.
		for (IPrmAttribute iAttribute : this.finalAttributeValues.keySet()) {					  
			ArrayList<Object> values = this.finalAttributeValues.get(iAttribute);

			// Removing index 0 repeatedly shifts the list each time; e.g. burnInSamples 10 on a
			// list of 4 leaves it empty.
			for (int i=0; i<burnInSamples; ++i) {
				if (values.size()>0) {
					values.remove(0);
				}
			}
		}	
		for (Hashtable<OCLInvariant, ArrayList<Double>> invValues : this.invariantValuesMap.values()) {
			for (ArrayList<Double> values : invValues.values()) {
				// Clearing the subList removes the first min(burnInSamples, size) entries at once;
				// e.g. burn-in 10 and 25 entries leaves 15.
				values.subList(0, Math.min(burnInSamples, values.size())).clear();
			}
		}
		for (Hashtable<ReferenceSlot, ArrayList<ArrayList<IPrmClass>>> refValues : this.derivedRelationsValuesMap.values()) {
			for (ArrayList<ArrayList<IPrmClass>> values : refValues.values()) {
				values.subList(0, Math.min(burnInSamples, values.size())).clear();
			}
		}
	}

	/**
	 * Draws fresh values without building an EMF graph: mathematical attributes get their math
	 * value, other non-derived probabilistic attributes the next draw of their distribution, and
	 * derived non-mathematical ones are left out.
	 */
	protected Hashtable<IPrmAttribute, Object> getNextPriorValues(int sampleIndex) {
		Hashtable<IPrmAttribute, Object> attributeValues = new Hashtable<IPrmAttribute, Object>();
		for (IPrmClass iPrmClass : this.iprmClasses) {
			for (IPrmAttribute iAttribute : iPrmClass.getIPrmAttributes()) {
				if (iAttribute.ispOCL()) {
					if (iAttribute.getAttribute().isPoclDerived() || iAttribute.isMathematical()) {
						if (iAttribute.isMathematical()) {
							attributeValues.put(iAttribute,iAttribute.getMathValue());
						} }
					else {
							attributeValues.put(iAttribute, iAttribute.getNextDistributionValue());
						}
					}
				}

			}		
		return attributeValues;
	}
				
						
	/**
	 * Samples one half-open index range; startSampling polls finish to know when it is done.
	 */
	private class SampleThreader extends Thread {

		private int start;
		private int end;
		// volatile: startSampling spins on it without sleeping, so a plain read may never see it change
		private volatile boolean finish;

		/**
		 * An InCompatibleException stores the exception and sets the shared interrupted flag,
		 * which makes this and every other thread stop at its next check; finish is set once the
		 * loop ends, including by break.
		 */
		public void run() {

			this.finish = false;
			
			for (int i=start; i<end; ++i) {
				try {
					
					if (communicator.isInterrupted()) break;
					
					addSample(i);
				} catch (InCompatibleException ex) {
					ex.printStackTrace(System.out);
					exception = ex;
					communicator.setInterrupted(true);
				}
			}
			this.finish = true;

		}
		
		/**
		 * Builds one sampled model: decides which instances exist, creates EMF objects with drawn
		 * values, links them by sampled references, reads derived references, derived attributes
		 * and invariants, then appends the results if isValidSample accepts. An interrupt returns
		 * early without recording anything.
		 */
		private void addSample(int number) throws InCompatibleException {
		
			// Only instances that exist in this sample get an entry, so later steps treat a
			// missing key as an absent object.
			Hashtable<IPrmClass, EObject> sampleDB = new Hashtable<IPrmClass, EObject>();
			Hashtable<IPrmClass, Hashtable<ReferenceSlot, ArrayList<IPrmClass>>> localDerivedRelationsValues = new Hashtable<IPrmClass, Hashtable<ReferenceSlot, ArrayList<IPrmClass>>>();
			Hashtable<IPrmAttribute, Object> attributeValues = new Hashtable<IPrmAttribute, Object>();

			Hashtable<IPrmClass, Hashtable<OCLInvariant, Double>> localInvariantValues = new Hashtable<IPrmClass, Hashtable<OCLInvariant, Double>>();

			EFactory modelFactory = modelPackage.getEFactoryInstance();
			for (IPrmClass iprmClass : iprmClasses) {

			if (communicator.isInterrupted()) return;
				
			if (!localInvariantValues.containsKey(iprmClass)) {
				Hashtable<OCLInvariant, Double> hashtable = new Hashtable<OCLInvariant, Double>();
				localInvariantValues.put(iprmClass, hashtable);
			}

			PrmClass prmClass = iprmClass.getPrmClass();
			// Existence is drawn first; a false draw leaves the instance out of this sample, and
			// none of its attributes, references or invariants are recorded.
			Boolean b = (Boolean) iprmClass.getNextExistenceDistributionValue();
			if (b) {
				EClass eClass = dbClass.get(prmClass);
				EObject eObject = modelFactory.create(eClass);
				sampleDB.put(iprmClass, eObject);

				for (IPrmAttribute iAttribute : iprmClass.getIPrmAttributes()) {
					if (iAttribute.ispOCL() && !iAttribute.getAttribute().isPoclDerived()) {

						try {
							Object normal = null;
							// Mathematical attributes take a computed value instead of a
							// distribution draw.
							if (!iAttribute.getAttribute().getBaseAttribute().isMathematical()) {
								normal = iAttribute.getNextDistributionValue();
							} else {
								normal = iAttribute.getMathValue();
							}

							attributeValues.put(iAttribute, normal);

							// The EMF feature is matched by name, and only the first match is set.
							for (EAttribute eAttribute : eClass.getEAllAttributes()) {
								if (eAttribute.getName().equals(iAttribute.getName())) {
									// An INT attribute drawn as a Long is converted to Integer for
									// the int-typed EAttribute; a Long outside int range makes
									// parseInt throw, which the catch below handles.
									if (iAttribute.getAttribute()
											.getPOCLType() == OCLFunctionParameter.ParameterType.INT && normal instanceof Long) {

										Integer var = Integer
												.parseInt(normal.toString());
										eObject.eSet(eAttribute, var);

									} else {
										eObject.eSet(eAttribute, normal);
									}

									break;
								}
							}

						} catch (Exception ex) {
							System.out.println("probality" + ex.getMessage());
							ex.printStackTrace(System.out);
							// The object lacks the value, so it is not recorded either.
							attributeValues.remove(iAttribute);
						}

					}
				}

				// Local attributes are set on the object but not recorded in attributeValues.
				for (LocalIEAttribute iAttribute : iprmClass.getLocalIEAttributes()) {
					EAttribute eAttribute = iAttribute.getEAttribute();
					Object normal = iAttribute.getNextDistributionValue();
					eObject.eSet(eAttribute, normal);
				}

				// Attributes named name or ID, compared case-insensitively, are set last and
				// overwrite any value drawn above; e.g. an instance Pump of class Machine gets the
				// name Pump (Machine).
				for (EAttribute eAttribute : eClass.getEAllAttributes()) {
					if (eAttribute.getName().equalsIgnoreCase("name")) {
						eObject.eSet(eAttribute, iprmClass.getName() + " (" + iprmClass.getPrmClass().getName() + ")");
					} else if (eAttribute.getName().equalsIgnoreCase(
							"ID")) {
						eObject.eSet(eAttribute, iprmClass.id);
					}
				}
			}

		}
			
			
		// Each reference is handled once, from its parent side; derived references are skipped
		// here because EMF computes them.
		for (IPrmClass iprmClass : sampleDB.keySet()) {
			
			if (communicator.isInterrupted()) return;
			
			for (IPrmReference iRef : iprmClass.getIPrmReferences()) {
				
				if (iRef.getParentIPrmClass()!=iprmClass) { continue; }
				if (iRef.getReferenceSlot().isPOCLDerived()) { continue;}
				
				ReferenceSlot ref = iRef.getReferenceSlot();
				IPrmClass childIPrmClass = iRef.getChildIPrmClass();
				IPrmClass parentIPrmClass = iRef.getParentIPrmClass();
				Boolean childClassExistence = sampleDB.keySet().contains(childIPrmClass);
				Boolean parentClassExistence = sampleDB.keySet().contains(parentIPrmClass);
				// The existence draw happens even when an end is missing, so each reference's
				// distribution advances once per existing parent.
				Boolean refernceExistence = (Boolean) iRef.getNextExistenceDistributionValue();
				if (childClassExistence && parentClassExistence && refernceExistence) {
					
					EObject eParentObject = sampleDB.get(parentIPrmClass);
					EObject eChildObject = sampleDB.get(childIPrmClass);
					
					try {
					if (dbRef.containsKey(ref)) {
						EReference eRef = dbRef.get(ref);
					
					if (eRef.isDerived()) {
						continue;
					}

					// Single-valued multiplicities replace the feature's value, so a second link
					// through the same EReference overwrites the first; many-valued ones append to
					// the live EMF list.
					switch (ref.getParentToChildMultiplicity()) {
					case ONE:
					case ZEROONE:
						eParentObject.eSet(eRef, eChildObject);
						break;
					case ONEPLUS:
					case ZEROPLUS:
						@SuppressWarnings("unchecked")
						List<EObject> list = (List<EObject>) eParentObject
								.eGet(eRef);
						list.add(eChildObject);
						break;
					}
					}
					else {
						System.out.println("ref :" + ref.toString() + " not found");
					}
					
				} catch (Exception ex) {
					// A failing link is reported and skipped; the sample continues without it.
					System.out.println("ref :" + ref.toString() + " problematic");
					System.out.println("ex :" + ex.getMessage());
				}
					
					
					
					}
			}
		}
			
		// the objects are put into a resource so that derived features can be evaluated
		URI uri = URI.createFileURI(number + "temp.xmi");
		// The name includes the sample number, so concurrent threads get distinct URIs; e.g.
		// sample 7 uses 7temp.xmi.
		ResourceSet resourceSet = new ResourceSetImpl();

		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap()
				.put("xmi", new XMIResourceFactoryImpl());
		Resource resource = resourceSet.createResource(uri);
		// Only the sampled objects go into the resource: the package's factory is shared by all
		// samples and threads, so it is not moved into, or unloaded with, this sample's resource.
		resource.getContents().addAll(sampleDB.values());
			
		// Derived features are read under the sampler's lock, as OCL parses and evaluates them
		// through one environment per package, which is not safe for several threads.
		synchronized (AbstractSampler.this) {
		for (IPrmClass iprmClass : sampleDB.keySet()) {
			
			if (communicator.isInterrupted()) return;
			
			PrmClass prmClass = iprmClass.getPrmClass();
			EObject eObject = sampleDB.get(iprmClass);
			

			Hashtable<ReferenceSlot, ArrayList<IPrmClass>> hashtable = localDerivedRelationsValues.get(iprmClass);
			if (hashtable == null) {
				hashtable = new Hashtable<ReferenceSlot, ArrayList<IPrmClass>>();
				localDerivedRelationsValues.put(iprmClass, hashtable);
			}
			
			for (ReferenceSlot ref : iprmClass.getAbstractReferenceSlots()) {
				
				if (ref.getPoclProperties().isDerived()) {
				// Same filter as init, so a slot recorded here is one that init gave a result
				// list.
				if (ref.getParentClass() != prmClass
						&& !prmClass.getMultilevelSuperClasses().contains(ref.getParentClass())) {
					continue;
				}
				
				EReference eRef = dbRef.get(ref);

				
				Object object = null;
				
			try {
					if (eObject != null && eRef != null) {
					// Passing false returns the computed value without resolving proxies.
					object = eObject.eGet(eRef, false);
					if (object != null) {
						ArrayList<IPrmClass> derivedObjects = new ArrayList<IPrmClass>();
						if (object instanceof Collection) {
							Collection<?> collection = (Collection<?>) object;							
							Iterator<?> iter = collection.iterator();
														
							while (iter.hasNext()) {
								Object next = iter.next();
								
								if (next instanceof EObject) {
									EObject eObj = (EObject) next;
									
									eObj.eClass();
									// Results are mapped back to instances by object identity;
									// targets not created in this sample are dropped.
									IPrmClass keyFromMap = getKeyFromMap(sampleDB, eObj);
									if (keyFromMap != null) {
										derivedObjects.add(keyFromMap);
									}
								}
							}
						}
						
						else if (object instanceof EObject) {
							EObject eObj = (EObject) object;
							
							eObj.eClass();
							
							IPrmClass keyFromMap = getKeyFromMap(sampleDB, eObj);
							if (keyFromMap != null) {
								derivedObjects.add(keyFromMap);
							}
						}
						// A null result records nothing for the slot, so this sample appends no
						// list for it later.
						hashtable.put(ref, derivedObjects);
					}
				}
			} catch (Exception ex) {
			System.out.println("excpetion in ref calc");
			ex.printStackTrace();
			}
		}		
	}	}
		}
			
		// Locks the sampler, not the shared maps, for the OCL reads; only attributeValues, local
		// to this call, is written inside.
		synchronized (AbstractSampler.this) {
			for (IPrmClass iprmClass : sampleDB.keySet()) {
				if (communicator.isInterrupted()) return;
				
				EObject eObject = sampleDB.get(iprmClass);
				
				for (IPrmAttribute iAttribute : iprmClass.getIPrmAttributes()) {
							
				Attribute base = iAttribute.getAttribute().getBaseAttribute();	
					
				if (iAttribute.getAttribute().ispOCL() && iAttribute.getAttribute().isPoclDerived()) {
					
					
					EStructuralFeature eAttribute = null;
				
					// A super-replicated attribute is read through its base attribute's feature.
					if (!iAttribute.getAttribute().isSuperReplication()) {
						eAttribute = dbAttribute.get(iAttribute.getAttribute());
					} else if (base != null) {
						eAttribute = dbAttribute.get(base);
					}
				

					if (eAttribute != null) {		
						try {
						Object eGet = eObject.eGet(eAttribute, false);
						// A null value is reported and left out of attributeValues, so that
						// attribute gets no entry for this sample.
						if (eGet != null) {
							
							attributeValues.put(iAttribute, eGet);
						} else {

							System.out.println(iAttribute.toString()
									+ " = null value");

						}
						} catch(Exception ex) {
							System.out.println(number + "derived : " +  iprmClass.getName() + ":" + ex.getMessage());
							ex.printStackTrace(System.out);
						}
					}
				}
				}

			}	
		}



		synchronized (AbstractSampler.this) {
		for (IPrmClass iprmClass : sampleDB.keySet()) {
			if (communicator.isInterrupted()) return;
			
			EObject eObject = sampleDB.get(iprmClass);

			for (OCLInvariant inv : iprmClass.getPOCLInvariants()) {
				// Only invariants with a mapped EAttribute are evaluated.
				if (invariantAttributeMap.containsKey(inv)) {
					Hashtable<OCLInvariant, Double> invValues = localInvariantValues
							.get(iprmClass);

					Double val = 0d;
					Object eGet = null;
					try {
						   eGet = eObject.eGet(
								invariantAttributeMap.get(inv), false);
					} catch (Exception e) {
						System.out.println(e.getMessage());
					}
					// A true result becomes 1.0 and false 0.0; a non-Boolean or failed read
					// records nothing.
					if (eGet != null && eGet instanceof Boolean) {
						synchronized (val) {
							Boolean b = ((Boolean) eGet).booleanValue();

							if (b) {
								val = 1d;
							} else {
								val = 0d;
							}

							invValues.put(inv, val);
						}
					}

				}
			}
		}
		}

		if (communicator.isInterrupted()) return;
		
		// Counts every completed sample, whether or not isValidSample accepts it, under the
		// sampler's lock, as several threads complete samples.
		synchronized (AbstractSampler.this) {
			numberOfSamplesPerformed++;
		}
		
		// With multithreading, samples finish out of order, so no previous sample is looked up and
		// isValidSample gets null.
		Hashtable<IPrmAttribute, Object> prevSampleValue = null;
		if (!multithreading) {
			// For sample 0 this asks for index -1 and gets an empty table.
			prevSampleValue = getSampleValue(number-1);
		}

		// Rejected samples still count in numberOfSamplesPerformed but add no values.
		if (isValidSample(number, iprmClasses, attributeValues, prevSampleValue)) {

			for (IPrmClass iprmClass : iprmClasses) {
				PrmClass prmClass = iprmClass.getPrmClass();
				for (IPrmAttribute iAttribute : iprmClass.getIPrmAttributes()) {

					if (iAttribute.getAttribute().ispOCL()) {

						// The lookup, and the missing-list case, are inside the lock, so two threads
						// never each create a list for the same attribute.
						synchronized (finalAttributeValues) {
							ArrayList<Object> list = finalAttributeValues.get(iAttribute);

							if (list == null) {
								list = new ArrayList<Object>();
								finalAttributeValues.put(iAttribute,list);
							}

							// An attribute with no value in this sample, e.g. of a non-existing
							// instance, adds nothing, so its list can be shorter than the number
							// of accepted samples.
							Object get = attributeValues.get(iAttribute);
							if (get != null)
								list.add(get);

						}

					}

				}

				// Every instance visited before any interrupt has an entry here, but only existing
				// instances carry invariant values.
				Hashtable<OCLInvariant, Double> localInvValues = localInvariantValues
						.get(iprmClass);
				if (localInvValues != null) {
					Hashtable<OCLInvariant, ArrayList<Double>> invValues = invariantValuesMap
							.get(iprmClass);
					synchronized (invValues) {
						// Iterating the shared keys means only invariants that init set up are
						// appended.
						for (OCLInvariant inv : invValues.keySet()) {
							ArrayList<Double> values = invValues.get(inv);
							Double val = localInvValues.get(inv);
							if (val != null) {
								values.add(val);
							}
						}
					}
				}

				Hashtable<ReferenceSlot, ArrayList<IPrmClass>> hashtable = localDerivedRelationsValues
						.get(iprmClass);
				if (hashtable != null) {
					for (ReferenceSlot ref : iprmClass.getAbstractReferenceSlots()) {
						if (ref.getPoclProperties().isDerived()) {

							if (ref.getParentClass() != prmClass
									&& !prmClass
											.getMultilevelSuperClasses()
											.contains(
													ref.getParentClass())) {
								continue;
							}
							if (!hashtable.containsKey(ref)) {
								continue;
							}

							// An empty list is appended when the derived reference was non-null
							// but held no objects of this sample.
							ArrayList<IPrmClass> list = hashtable.get(ref);

							Hashtable<ReferenceSlot, ArrayList<ArrayList<IPrmClass>>> derivedRefMap = derivedRelationsValuesMap
									.get(iprmClass);
							synchronized (derivedRefMap) {
								ArrayList<ArrayList<IPrmClass>> lists = derivedRefMap
										.get(ref);
								lists.add(list);
							}
						}
					}
				}
			}

		}

		try {
			// Runs after the results are recorded; an IOException is only printed.
			resource.delete(null);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	}
	
	/**
	 * Linear search by reference identity, not equals; returns null when the object is not among
	 * this sample's objects, and each call costs one pass over the existing instances.
	 */
	protected IPrmClass getKeyFromMap(Hashtable<IPrmClass,EObject> table, EObject value) {
        
        for (Map.Entry<IPrmClass, EObject> entry : 
                table.entrySet()) {
            if (entry.getValue() == value)
                return entry.getKey();
        }
        return null;
	} 
	
	/**
	 * Returns the live table; it grows while sampling runs and its lists shrink when burn-in is
	 * removed.
	 */
	public Hashtable<IPrmAttribute, ArrayList<Object>> getAttributeValues() {
		return finalAttributeValues;
	}

	public Hashtable<IPrmClass, Hashtable<ReferenceSlot, ArrayList<ArrayList<IPrmClass>>>> getDerivedRelationsValuesMap() {
		return derivedRelationsValuesMap;
	}
	
	public Hashtable<IPrmClass, Hashtable<OCLInvariant, ArrayList<Double>>> getInvariantValuesMap() {
		return invariantValuesMap;
	}

	public boolean isMultithreading() {
		return multithreading;
	}

	public int getTotalSamples() {
		return totalSamples;
	}

	/**
	 * True once startSampling's wait loop has ended, whether or not the run was interrupted.
	 */
	public boolean isSamplingFinished() {
		return samplingFinished;
	}

	public int getNumberOfSamplesPerformed() {
		return numberOfSamplesPerformed;
	}

	/**
	 * Reflects the communicator's shared flag, which a sampler thread sets on an
	 * InCompatibleException.
	 */
	public boolean isInterrupted() {
		
		return this.communicator.isInterrupted();
	}

}
