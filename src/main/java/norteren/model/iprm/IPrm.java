/*
 * Keeps the single shared instance model: IPrmClass instances created from the abstract PrmClass
 * types that a MetaModelTranslator supplies, the IPrmReference links between them, attribute
 * evidence, and the settings for each kind of calculation. Most editing methods clear
 * containsLatestValues, recompute canCalculate from the multiplicity checks, and notify the
 * registered subscribers. Non-POCL models are calculated synchronously through SmileAdapter and
 * ContinuousSmileAdapter. POCL models start an EMFCommunicator sampler thread, whose results
 * updatedCalculatedValues later copies back; path calculations run under a
 * PathCalculationsThreadController. Loading a changed abstract model first records discrepancies,
 * and the instance model is rebuilt only once none remain.
 */
package norteren.model.iprm;

import abstractmodeller.model.prm.Attribute;
import abstractmodeller.model.prm.Attribute.AttributeType;
import abstractmodeller.model.prm.AttributeColorOption;
import abstractmodeller.model.prm.AttributeKinship;
import abstractmodeller.model.prm.Cpd.CpmState;
import abstractmodeller.model.prm.ECoreGenerator;
import abstractmodeller.model.prm.OCLInvariant;
import abstractmodeller.model.prm.PrmClass;
import abstractmodeller.model.prm.PrmClassVisualOption;
import abstractmodeller.model.prm.ReferenceSlot;
import abstractmodeller.model.prm.Template;
import abstractmodeller.throwables.exceptions.AbstractException;
import abstractmodeller.throwables.exceptions.FaultyPostconditionException;
import abstractmodeller.throwables.exceptions.InCompatibleException;
import abstractmodeller.throwables.exceptions.InvalidInputException;
import abstractmodeller.throwables.exceptions.UnexpectedException;
import abstractmodeller.utilities.BiTuple;
import abstractmodeller.utilities.Equation;
import abstractmodeller.utilities.Matrix;
import abstractmodeller.utilities.Serializer;

import norteren.datacontainers.EvidenceResolver;
import norteren.observerinterface.IPrmReadOnly;
import norteren.observerinterface.Publisher;
import norteren.observerinterface.Subscriber;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Acts as the read-only view for observers, as their publisher, and as the object that saveToFile
 * serializes. Java serialization does not run field initializers, so every transient field below
 * is null or zero in a deserialized copy. substituteIPrm therefore copies the persistent state
 * into the live instance rather than using the loaded object directly.
 */
public class IPrm implements IPrmReadOnly, Serializable, Publisher {

	/**
	 * Kinds of change carried in the tuples that translator.loadAbstractModel returns and
	 * getChanges exposes.
	 */
	public static enum ChangeType { ADDED, REMOVED, CHANGED }
	/**
	 * setPOCLConfigurations matches a sampling method by its enum name, and createPOCLSamples
	 * passes that name to the sampler as a string.
	 */
	public static enum SamplingMethod { FORWARD, REJECTION, METROPOLIS_HASTINGS }
	/**
	 * Created lazily by getIPrm and replaced by substituteIPrm, so callers should fetch it through
	 * getIPrm rather than keep an old reference.
	 */
	private static IPrm iPrmInstance = null;
	private static final long serialVersionUID = -3706547182597235200L;

	/**
	 * Stays null until loadAbstractModelFromFile or substituteIPrm sets it; every method that asks
	 * it for classes or templates requires a model to be loaded.
	 */
	private MetaModelTranslator translator;
	private ArrayList<IPrmClass> iPrmClasses;
	/**
	 * Filled with readable descriptions by findDiscrepanciesinNewAbstractModel and cleared at the
	 * start of each call to it.
	 */
	private transient ArrayList<String> obsolete = new ArrayList<String>();
	/**
	 * Holds PrmClass, ReferenceSlot or EvidenceResolver objects; while it is not empty,
	 * loadIPrmModelWithNewAbstractModel only notifies DISCREPANCY and changes nothing.
	 */
	private transient ArrayList<Object> discrepancies = new ArrayList<Object>();
	/**
	 * EvidenceResolver entries are consulted during the rebuild for evidence whose old states are
	 * not all present in the new attribute; the list is emptied once a rebuild completes.
	 */
	private transient ArrayList<Object> resolvers = new ArrayList<Object>();
	private transient ArrayList<BiTuple<Object, ChangeType>> changes = new ArrayList<BiTuple<Object, ChangeType>>();
	/**
	 * Null after deserialization, which is why addSubscriber and notifySubscribers recreate it on
	 * demand.
	 */
	private transient ArrayList<Subscriber> subscribers;
	/**
	 * Changed only through updateCanCalculateFlag, so that every change of the value reaches
	 * subscribers.
	 */
	private boolean canCalculate;
	/**
	 * Set true only by calculateBayesianNetwork; nearly every model edit sets it back to false.
	 */
	private boolean containsLatestValues;
	private transient long lastCalculationTime;
	/**
	 * Collects messages from a rebuild and from connections rejected as cyclic; the rebuild clears
	 * it before it starts.
	 */
	private transient ArrayList<String> metaModelReplacementExceptions = new ArrayList<String>();
	private transient boolean lastCalculationWasTargeted;
	/**
	 * Source and target attributes for the impact and path calculations; a rebuild resets both to
	 * null.
	 */
	private IPrmAttribute source;
	private IPrmAttribute target;
	private double doubleEqualityRange;
	/**
	 * While true, connectIPrmClasses skips the cycle check; changePathCalculation toggles it.
	 */
	private boolean pathCalculation;
	/**
	 * Chooses between a single synchronous deterministic sample and the threaded sampler when a
	 * POCL model is calculated.
	 */
	private boolean poclDeterministicCalculation;
	private boolean poclMode;
	private int totalSamples = 1000;
	private int burnInSamples = 0;
	private boolean existenceActivated = true;
	/**
	 * Problem strings produced by populateInvalidInvariants; one entry is added for each failing
	 * value, not for each failing invariant.
	 */
	private transient ArrayList<String> invProblems = new ArrayList<String>();
	private boolean checkInvariants;
	private transient ImpactThread impactThread;
	/**
	 * The defaults here match the fallback that substituteIPrm applies when a loaded file has no
	 * sampling method.
	 */
	private SamplingMethod samplingMethod = SamplingMethod.REJECTION;
	/**
	 * The four jump parameters are passed to the sampler unchanged;
	 * setDefaultRejectionSamplingConfigurations sets all of them to zero.
	 */
	private int integerUniformJumpRange = 6;
	private int integerPrunedUniformJumpStep = 1;
	private double doubleUniformJumpRange = 0.05;
	private double booleanJumpProbability = 0.3;
	private boolean calculationMultithreading;
	/**
	 * The most recently started sampler; the status getters below return -1, false or null while
	 * it is null.
	 */
	private transient EMFCommunicator sampler;
	/**
	 * Filled by handleCalculationPaths and cleared when a new path calculation starts or a rebuild
	 * runs.
	 */
	private transient ArrayList<PrmCalculationPath> lastPathCalculationResults = new ArrayList<PrmCalculationPath>();
	/**
	 * Both path lists are persisted; currenltyShowingCalculationPaths is intended as the subset of
	 * showable paths that is mapped for display.
	 */
	private ArrayList<PrmCalculationPath> showableCalculationPaths = new ArrayList<PrmCalculationPath>();
	private ArrayList<PrmCalculationPath> currenltyShowingCalculationPaths = new ArrayList<PrmCalculationPath>();
	private transient PathCalculationsThreadController pathCalculationController;
	
	/**
	 * Creates the instance on first use; after substituteIPrm it returns the instance that method
	 * installed.
	 */
	public static IPrm getIPrm() {

		if (iPrmInstance == null) {
			iPrmInstance = new IPrm();
		}
		
		return iPrmInstance;
	}
	
	/**
	 * Only the resolver list is reset here.
	 */
	void setUp() {
		resolvers = new ArrayList<Object>();
	}
	
	/**
	 * Requires translator to be set; the stored values become stale because the types they were
	 * calculated from may have changed.
	 */
	void setMetaModelClasses(ArrayList<PrmClass> prmClasses) {
		this.translator.setPrmClasses(prmClasses);
		containsLatestValues = false;
	}
	/**
	 * Stores the caller's list itself, so later changes the caller makes to it also change this
	 * model.
	 */
	void setIPrmClasses(ArrayList<IPrmClass> iprmClasses) {
		this.iPrmClasses = iprmClasses;
		containsLatestValues = false;
	}
	@Override
	public ArrayList<IPrmClass> getIPrmClassOfType(PrmClass prmClass) {
		ArrayList<IPrmClass> iprms = new ArrayList<>();
		for (IPrmClass iprm : iPrmClasses) {
			if (iprm.getPrmClass() == prmClass) {
				iprms.add(iprm);
			}
		}
		return iprms;
	}
	
	/**
	 * Private so that getIPrm is the only way to create an instance; the lists are built here as
	 * well as in the initializers so that a fresh instance never has a null list.
	 */
	private IPrm() {
		iPrmClasses = new ArrayList<IPrmClass>();
		subscribers = new ArrayList<Subscriber>();
		resolvers = new ArrayList<Object>();
		invProblems = new ArrayList<String>();
		metaModelReplacementExceptions = new ArrayList<String>();
	}
	@Override
	public void addSubscriber(Subscriber newSubscriber) {
		if (subscribers == null) {
			subscribers = new ArrayList<Subscriber>();
		}
		subscribers.add(newSubscriber);		
	}
	@Override
	public void removeSubscriber(Subscriber subscriber) {
		// Expects the subscriber list to exist, which holds for any instance built by the
		// constructor or given a subscriber earlier.
		subscribers.remove(subscriber);
	}
	@Override
	public void notifySubscribers(ChangeState changeState, Object object) {
		if (subscribers == null) {
			subscribers = new ArrayList<Subscriber>();
		}
		// Iterates over a copy so that a subscriber can add or remove subscribers inside update
		// without breaking the loop.
		ArrayList<Subscriber> copy = new ArrayList<Subscriber>(subscribers);
		for (Subscriber subscriber : copy) {
			subscriber.update(changeState, object);
		}
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<String> getObsolete() {
		return obsolete;
	}
	
	@Override
	public ArrayList<IPrmClass> getIPrmClasses() {
		return new ArrayList<IPrmClass>(iPrmClasses);
	}
	
	@Override
	public ArrayList<PrmClass> getPossibleIPrmsToCreate() {
		return translator.getIPrmClassCreationChoices();
	}
	@Override
	public ArrayList<Template> getPossibleTemplatesToCreate() {
		return translator.getAbstractTemplates();
	}

	/**
	 * Writes one semicolon-separated row per attribute of each instance. For a discrete attribute
	 * with states Low and High and calculated values 0.3 and 0.7, the row reads
	 * name;concept;attr;concept;TYPE; ;Low;0.3;High;0.7; and a continuous attribute puts its first
	 * calculated value in the sixth column. Each semicolon inside a name is replaced by an
	 * underscore so that it cannot split a column. Any IOException is rethrown as
	 * InvalidInputException.
	 */
	public void exportToCsv(File selectedFile) throws InvalidInputException {
    	StringBuilder headerBuilder = new StringBuilder();
    	StringBuilder textBuilder = new StringBuilder();
    	String sep = ";";
    	String rep = "_";
    	String lineBreak = "\n";
    	int maxState = 0;
    	FileOutputStream fos = null;
    	for (IPrmClass iprmClass : iPrmClasses) {
    		int totalAttributes = 0;
    		String name = iprmClass.getName().replace(sep, rep);
    		String conceptName = iprmClass.getPrmClass().getName().replace(sep, rep);
    		for (IPrmAttribute iAttribute : iprmClass.getIPrmAttributes()) {
    			textBuilder.append(name);
    			textBuilder.append(sep);
    			textBuilder.append(conceptName);
    			textBuilder.append(sep);
    			textBuilder.append(iAttribute.getAttribute().getName().replace(sep, rep));
    			textBuilder.append(sep);
    			textBuilder.append(iprmClass.getPrmClass().getName().replace(sep, rep));
    			textBuilder.append(sep);
    			textBuilder.append(iAttribute.getAttribute().getType().toString().replace(sep, rep));
    			textBuilder.append(sep);
    			// Non-continuous attributes leave the continuous column blank and then list name
    			// and value pairs; the value stays empty when nothing has been calculated yet.
    			if (iAttribute.getAttribute().getType() != AttributeType.CONTINUOUS) {
    				textBuilder.append(" ");
    				textBuilder.append(sep);
    				int index = 0;
    				// maxState is the largest number of states across all attributes, so the
    				// header gets enough State columns for the widest row.
    				if (iAttribute.getAttribute().getCpd().getStates().size() > maxState) {
    					maxState = iAttribute.getAttribute().getCpd().getStates().size();
    				}
        			for (CpmState state : iAttribute.getAttribute().getCpd().getStates()) {
        				textBuilder.append(state.getName().replace(sep, rep));
        				textBuilder.append(sep);
            			if (iAttribute.getCalculatedValues() != null) {
            				textBuilder.append(iAttribute.getCalculatedValues()[index]);
            			}
            			textBuilder.append(sep);
            			index++;
        			}
    			} else {

        			// A continuous attribute gets a value only if it holds values, so an
        			// uncalculated model still exports.
        			if (!iAttribute.getValuesAsArrayList().isEmpty()) {
        				textBuilder.append(iAttribute.getCalculatedValues()[0]);
        			}
        			textBuilder.append(sep);
    			}
    			textBuilder.append(lineBreak);
    			totalAttributes++;
    		}

			// An instance without attributes still gets a row, with only its name and concept.
			if (totalAttributes == 0) {
    			textBuilder.append(name);
    			textBuilder.append(sep);
    			textBuilder.append(conceptName);
    			textBuilder.append(lineBreak);
    		}
			
    	}
		
		headerBuilder.append("Object Name");
		headerBuilder.append(sep);
		headerBuilder.append("Concept Name");
		headerBuilder.append(sep);
		headerBuilder.append("Attribute Name");
		headerBuilder.append(sep);
		headerBuilder.append("Class Name");
		headerBuilder.append(sep);
		headerBuilder.append("Attribute Type");
		headerBuilder.append(sep);
		headerBuilder.append("Continuous Value");
		headerBuilder.append(sep);
		// With maxState 2 this appends State1 Name, State1 Value, State2 Name and State2 Value.
		for (int i = 1; i <= maxState; i++ ) {
			String name = new StringBuilder("State").append(i).append(" Name").toString();
			String value = new StringBuilder("State").append(i).append(" Value").toString();
			headerBuilder.append(name);
			headerBuilder.append(sep);
			headerBuilder.append(value);
			headerBuilder.append(sep);
		}
		// Two line breaks leave an empty line between the header and the data rows.
		headerBuilder.append(lineBreak);
		headerBuilder.append(lineBreak);
		
		try {

			fos = new FileOutputStream(selectedFile);
			// Write Content
			String text = new StringBuilder(headerBuilder.toString()).append(textBuilder.toString()).toString();
			// getBytes uses the platform's default charset, so non-ASCII names are encoded
			// differently on different systems.
			fos.write(text.getBytes());
			
		} catch (IOException ex) {
			
			throw new InvalidInputException(new StringBuilder("Could not write ").append(selectedFile).append(": ").append(ex).toString(), "Export failed");
			
		} finally {
			
			// A failure while closing is only printed, so the export still counts as successful.
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException ex) {
				
				ex.printStackTrace();
			}
		}
	
	}

	/**
	 * With the list emptied, isMultiplicitySetForAllClasses returns true, so canCalculate becomes
	 * true before subscribers get DELETED.
	 */
	public void resetModels() {
		this.invProblems = new ArrayList<>();
		this.iPrmClasses.clear();
		this.updateCanCalculateFlag(this.isMultiplicitySetForAllClasses());
		this.containsLatestValues = false;
		this.notifySubscribers(ChangeState.DELETED, null);
	}
	/**
	 * The model is written as a one-element list; transient fields such as subscribers, sampler
	 * and resolvers are not stored.
	 */
	public void saveToFile(File iPrmFile) throws InvalidInputException {
		ArrayList<Object> iPrmForStorage = new ArrayList<Object>();
		iPrmForStorage.add(this);
		Serializer.saveObjectsToFile(iPrmForStorage, iPrmFile);
	}
	/**
	 * Unlike most edits in this class, the existence setters and removeAllEvidences leave
	 * containsLatestValues unchanged.
	 */
	public void setIPrmClassExistence(IPrmClass iprmClass, double exitence) {
		iprmClass.setExistence(exitence);
	}
	public void setIPrmReferenceExistence(IPrmReference iReference, double exitence) {
		iReference.setExistence(exitence);
	}
	public void removeAllEvidences() {
		for (IPrmClass iClass : this.iPrmClasses) {
			iClass.removeAllEvidences();
		}
	}
	/**
	 * The default name comes from the number of instances of the same type: with two existing
	 * instances, setDefaultName(3) is called. If instances already carry the resulting name,
	 * setDefaultName is called again with their count. The new instance is added and announced as
	 * ADDED; canCalculate becomes false if the new instance itself breaks its multiplicity, and
	 * otherwise is recomputed over all instances.
	 */
	public IPrmClass createIPrmClass(PrmClass prmClass) {
		IPrmClass iprmClass = new IPrmClass(prmClass);
		int i = 0;
		for (IPrmClass iClass : iPrmClasses) {
			if (iClass.getPrmClass() == prmClass) {
				i++;
			}
		}
		iprmClass.setDefaultName(i + 1);
		int num = getNameInstances(iprmClass.getName());
		if (num > 0) {
			iprmClass.setDefaultName(num);
		}
		iPrmClasses.add(iprmClass);
		this.notifySubscribers(ChangeState.ADDED, iprmClass);
		if (iprmClass.isMinimumMultiplictySet() && !iprmClass.isMaxmumMultiplictyExceeded()) {
			this.updateCanCalculateFlag(this.isMultiplicitySetForAllClasses());
		} else {
			this.updateCanCalculateFlag(false);
		}
		containsLatestValues = false;
		return iprmClass;
	}
	
	/**
	 * Counts instances whose name equals the given one exactly, case included.
	 */
	private int getNameInstances(String Name) {
		int i = 0;
		for(IPrmClass iprmClass: iPrmClasses) {
			if(iprmClass.getName().equals(Name)) {
				i++;
			}
		}
		return i;
	}
	
	public void setCpmState(IPrmAttribute iPrmAttribute, CpmState state) {
		iPrmAttribute.setCpmState(state);
		containsLatestValues = false;
	}
	public CpmState getCpmState(IPrmAttribute iPrmAttribute) {
		return iPrmAttribute.getCurrentCpmState();
	}

	/**
	 * If instances exist, the translator reloads in place, the changes and discrepancies are
	 * recorded, and a rebuild is attempted; any discrepancy makes that rebuild stop until
	 * removeDiscrepancies is called. With no instances there is nothing to carry over, so a fresh
	 * translator is created for the file.
	 */
	public void loadAbstractModelFromFile(File abstractModelFile) throws InvalidInputException, UnexpectedException {
		if(!iPrmClasses.isEmpty()) {
			this.changes = translator.loadAbstractModel(abstractModelFile);
			findDiscrepanciesinNewAbstractModel(abstractModelFile);
			loadIPrmModelWithNewAbstractModel();
		} else {
			// The shared translator is dropped first, else the file given would be ignored.
			MetaModelTranslator.restoreInstance(null);
			this.translator = MetaModelTranslator.getMetaModelTranslator(abstractModelFile);
		}
		this.containsLatestValues = false;
		this.updateCanCalculateFlag(this.isMultiplicitySetForAllClasses());
	}

	/**
	 * Returns the last Boolean read from the file, or false if the file has none or any exception
	 * occurs while reading it.
	 */
	public boolean isSavedInPOCLMode(File prmfile) {
		try {
			boolean b = false;
			for (Object o : Serializer.loadObjectsFromFile(Boolean.class, prmfile)) {
				b = (Boolean) o;
			}
			return b;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean hasAbstractModel() {
		if (this.translator != null) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Looks for a self-reference slot that has no label, no subscribers and no dependent kinships;
	 * it prints the owning type's name and returns true at the first one found.
	 */
	public boolean isModelContainingOldCounterReferences() {
		for (PrmClass prmClass : this.getPossibleIPrmsToCreate()) {
			for (ReferenceSlot ref : prmClass.getReferenceSlots()) {
				if ((ref.getLabel() == null || ref.getLabel().equals("")) &&
						ref.isSelfReference() && ref.getTotalSubscribers() == 0 && ref.getDependentAttributeKinships().isEmpty()) {
					System.out.println(new StringBuilder("prmCLass = ").append(prmClass.getName()).toString());
					return true;
				}
			}
		}
		return false;
	}


	public void renameIPrmClass(IPrmClass iprmClass, String newName) {
		iprmClass.rename(newName);
	}
	/**
	 * deleteSelf runs before the instance leaves the list, so the removed instance can still
	 * detach from its references; invariants and the flag are then rechecked on the remaining
	 * model.
	 */
	public void removeIPrmClass(IPrmClass classToRemove) {
		containsLatestValues = false;
		classToRemove.deleteSelf();
		iPrmClasses.remove(classToRemove);
		if (this.checkInvariants) {
			populateInvalidInvariants(false);
		}
		this.updateCanCalculateFlag(this.isMultiplicitySetForAllClasses());
	}
	
	/**
	 * Returns true for an empty model and stops at the first instance that is below its minimum or
	 * above its maximum multiplicity.
	 */
	private boolean isMultiplicitySetForAllClasses() {
		boolean isSet = true;
		for (IPrmClass iprmClass : iPrmClasses) {
			if(!(iprmClass.isMinimumMultiplictySet()) || iprmClass.isMaxmumMultiplictyExceeded()) { 
				isSet = false;
				break;
			}
		}
		return isSet;
	}
	/**
	 * Works in two passes. First, one clone is created for each given instance whose type id is
	 * still among the translator's creation choices. Second, references are recreated only when
	 * both ends were cloned: if A links to B and both are cloned, A' is linked to B' when A is
	 * processed, and the resolved list skips the same reference when B is processed. A link from A
	 * to an instance that was not cloned is not copied. Attribute states and evidence are then
	 * copied over, matched by state name.
	 */
	public ArrayList<BiTuple<IPrmClass, IPrmClass>> clone(ArrayList<IPrmClass> iprmClasses) throws FaultyPostconditionException, InCompatibleException {
		ArrayList<BiTuple<IPrmClass, IPrmClass>> cloneList = new ArrayList<BiTuple<IPrmClass,IPrmClass>>();
		ArrayList<IPrmReference> resolved = new ArrayList<IPrmReference>();
		for (IPrmClass iprmClass : iprmClasses) {
			PrmClass tobeClonedPrmClass = iprmClass.getPrmClass();
			for (PrmClass prmClass : getPossibleIPrmsToCreate()) {
				
				if (prmClass.getId() == tobeClonedPrmClass.getId()) {

					IPrmClass iprmClassClone = createIPrmClass(prmClass);
					setCloneName(iprmClass, iprmClassClone);
					cloneList.add(new BiTuple<IPrmClass, IPrmClass>(iprmClass, iprmClassClone));
					break;
				}
			}
		}

		for (BiTuple<IPrmClass, IPrmClass> tuple : cloneList) {
			IPrmClass iprmClass = tuple.firstParameter;
			IPrmClass iprmClassClone = tuple.secondParameter;
			for (IPrmReference iRef : iprmClass.getIPrmReferences()) {
				ArrayList<BiTuple<IPrmClass, IPrmClass>> cloneListCopy = new ArrayList<BiTuple<IPrmClass,IPrmClass>>(cloneList);
				IPrmClass otherClassClone = null;
				if (iRef.getParentIPrmClass() == iprmClass && !resolved.contains(iRef)) {

					for (BiTuple<IPrmClass, IPrmClass> copyTuple : cloneListCopy) {
						if (copyTuple.firstParameter == iRef.getChildIPrmClass()) {
							otherClassClone = copyTuple.secondParameter;
							break;
						}
					}
					if (otherClassClone != null) {
						ReferenceSlot oldreferenceSlot = iRef.getReferenceSlot();
						// Looks up the slot with the original reference slot's id among the
						// clone's abstract slots, so the clone uses the slot object of the current
						// translator.
						for (ReferenceSlot ref : iprmClassClone.getAbstractReferenceSlots()) {
							if (ref.getId() == oldreferenceSlot.getId()) {
								this.connectIPrmClasses(iprmClassClone, otherClassClone, ref);
								break;
							}
						}
					}
				} else if (iRef.getChildIPrmClass() == iprmClass && !resolved.contains(iRef)) {

					for (BiTuple<IPrmClass, IPrmClass> copyTuple : cloneListCopy) {
						if (copyTuple.firstParameter == iRef.getParentIPrmClass()) {
							otherClassClone = copyTuple.secondParameter;
							break;
						}
					}
					if (otherClassClone != null) {
						ReferenceSlot oldreferenceSlot = iRef.getReferenceSlot();
						for (ReferenceSlot ref : iprmClassClone.getAbstractReferenceSlots()) {
							if (ref.getId() == oldreferenceSlot.getId()) {
								// Here the original instance was the child, so the other clone
								// goes first as parent.
								this.connectIPrmClasses(otherClassClone, iprmClassClone, ref);
								break;
							}
						}						
					}
				}
				// Marked as handled even when no clone pair was found, so the other end does not
				// try the same reference again.
				resolved.add(iRef);
			}
			for (IPrmAttribute iAttribute : iprmClass.getIPrmAttributes()) {
				IPrmAttribute iAttributeClone = iprmClassClone.getIPrmAttributeByAttribute(iAttribute.getAttribute());
				if (iAttribute.getAttribute().isDiscreteType()) {

					if (iAttribute.getCurrentCpmState() != null) {
						for(CpmState state: iAttributeClone.getAttribute().getCpd().getStates())
						{
							if(state.getName().equals(iAttribute.getCurrentCpmState().getName())) {
			
								this.setCpmState(iAttributeClone, state);
							}
						}
					}
					for (Evidence evidence : iAttribute.getEvidences()) {
						CpmState stateClone = null;
						for(CpmState state: iAttributeClone.getAttribute().getCpd().getStates())
						{
							if(state.getName().equals(evidence.getChoosenState().getName()))
								stateClone = state;
						}
						Matrix<Double> credibilityCPM = evidence.getCredibilityCPM();
						// The credibility matrix is copied cell by cell, so the evidence on the
						// original and on the clone do not share one matrix.
						Matrix<Double> credibilityCPMClone = new Matrix<Double>(credibilityCPM.getRowCount(), credibilityCPM.getColumnCount(), 0d);
						for (int row = 0; row < credibilityCPM.getRowCount(); row++) {
							for (int col = 0; col < credibilityCPM.getColumnCount(); col++) {
								credibilityCPMClone.setElementAt(row, col, credibilityCPM.getElementAt(row, col));
							}
						}
						String name = new String(evidence.getName());
						iAttributeClone.addEvidence(name, credibilityCPMClone, stateClone);
					}
				} else {
					if (iAttribute.getContinuousEvidence() != null && iAttribute.getAttribute().isContinuousType()) {
						String continousEvidenceClone = new String(iAttribute.getContinuousEvidence());
						iAttributeClone.setContinuousEvidence(continousEvidenceClone);
					}
				}
			}
		}
		containsLatestValues = false;
		return cloneList;
	}

	/**
	 * Tries the suffixes _1, _2 and so on until no instance has that name; with Pump_1 taken, the
	 * clone of Pump becomes Pump_2.
	 */
	private void setCloneName(IPrmClass iprmClass, IPrmClass iprmClassClone) {
		int i = 0;
		boolean unique = false;
		String name = "";
		while(!unique) {
			i = i + 1;
			name = new StringBuilder(iprmClass.getName()).append("_").append(i).toString();
			boolean found = false;
			for (IPrmClass modelIPrmClass : this.getIPrmClasses()) {
				if (modelIPrmClass.getName().equals(name)) {
					found = true;
					break;
				}	
			}
			if(!found) {
				unique = true;
			}
		}
		renameIPrmClass(iprmClassClone, name);
	}

	/**
	 * Returns an empty path for an instance without references; otherwise the first reference
	 * walks the kinship's slot chain from index 0 and fills the path.
	 */
	public ArrayList<IPrmReference> getCompleteSlotChainPath(IPrmClass iprmClass, AttributeKinship kinship) {
		ArrayList<IPrmReference> path = new ArrayList<IPrmReference>();
		if (!iprmClass.getIPrmReferences().isEmpty()) {
			iprmClass.getIPrmReferences().get(0).getChilds(iprmClass, kinship.getSlotChain(), 0, path);
		}
		return path;
	}
	/**
	 * Rejects a pair that is already connected through this slot. The slot decides which end is
	 * the parent: if the slot's parent type is the second instance's type or one of its
	 * supertypes, the ends are swapped; if it is neither instance's type, the call throws. Outside
	 * path-calculation mode, a reference that would create a cycle is recorded in
	 * metaModelReplacementExceptions and the call throws before either instance is modified.
	 * Otherwise the reference is registered on both ends and its dependent kinships are created.
	 */
	public void connectIPrmClasses(IPrmClass parentClass, IPrmClass childClass, ReferenceSlot referenceSlot) throws FaultyPostconditionException {
		IPrmReference iprmReference = null;
		if (!parentClass.isConnectedWith(childClass, referenceSlot)) {
			if (referenceSlot.getParentClass() == parentClass.getPrmClass() ||  parentClass.getPrmClass().getMultilevelSuperClasses().contains(referenceSlot.getParentClass())) {
				iprmReference = new IPrmReference(parentClass, childClass, referenceSlot);
			} else if (referenceSlot.getParentClass() == childClass.getPrmClass() ||  childClass.getPrmClass().getMultilevelSuperClasses().contains(referenceSlot.getParentClass())) {
				iprmReference = new IPrmReference(childClass, parentClass, referenceSlot);
			} else {
				throw new FaultyPostconditionException("Invalid Relation Between Classes", "Invalid Relation"); 
			}
			if (!pathCalculation && iprmReference.isReferenceCauseCycle()) {
				ArrayList<AttributeKinship> dependentAttributeKinships = iprmReference.getReferenceSlot().getDependentAttributeKinships();
				String text = "";
				for (AttributeKinship kinship : dependentAttributeKinships) {
					text = new StringBuilder(text).append(kinship.getSlotChainString()).append("\n").toString();
				}
				metaModelReplacementExceptions.add(text);
				String eText = new StringBuilder("Connection between ").append(parentClass.getName())
						.append(" and ").append(childClass.getName()).append(" is causing cycle").toString();
				metaModelReplacementExceptions.add(eText);
				throw new FaultyPostconditionException(eText, "Error : Cyclic Connection"); 
			}
			containsLatestValues = false;
			// Both ends must hold the reference before createDependentKinships runs, because the
			// kinships link attributes of both instances.
			childClass.addIPrmReference(iprmReference);
			parentClass.addIPrmReference(iprmReference);
			iprmReference.createDependentKinships();
			if (this.checkInvariants) {
				populateInvalidInvariants(false);
			}
			// If either end is still below its minimum multiplicity, calculation is blocked at
			// once without scanning all instances.
			if (parentClass.isMinimumMultiplictySet() && childClass.isMinimumMultiplictySet()) {
				this.updateCanCalculateFlag(this.isMultiplicitySetForAllClasses());
			} else {
				this.updateCanCalculateFlag(false);
			}
		} else {
			throw new FaultyPostconditionException(new StringBuilder("Connection between ").append(parentClass.getName())
					.append(" and ").append(childClass.getName()).append(" already exists").toString(), "Relation already Exists"); 
		}
	}
	/**
	 * Used by the rebuild to keep a reference's earlier id. Unlike the overload above, it neither
	 * checks for an existing connection nor re-evaluates invariants, and it returns the new
	 * reference.
	 */
	public IPrmReference connectIPrmClasses(IPrmClass parentClass, IPrmClass childClass, ReferenceSlot referenceSlot, long iprmReferenceId) throws FaultyPostconditionException {
		IPrmReference iprmReference = null;
		if (referenceSlot.getParentClass() == parentClass.getPrmClass() ||  parentClass.getPrmClass().getMultilevelSuperClasses().contains(referenceSlot.getParentClass())) {
			iprmReference = new IPrmReference(parentClass, childClass, referenceSlot, iprmReferenceId);
		} else if (referenceSlot.getParentClass() == childClass.getPrmClass() ||  childClass.getPrmClass().getMultilevelSuperClasses().contains(referenceSlot.getParentClass())) {
			iprmReference = new IPrmReference(childClass, parentClass, referenceSlot, iprmReferenceId);
		} else {
			throw new FaultyPostconditionException("Invalid Relation Between Classes", "Invalid Relation"); 
		}
		if (!pathCalculation && iprmReference.isReferenceCauseCycle()) {
			ArrayList<AttributeKinship> dependentAttributeKinships = iprmReference.getReferenceSlot().getDependentAttributeKinships();
			String text = "";
			for (AttributeKinship kinship : dependentAttributeKinships) {
				text = new StringBuilder(text).append(kinship.getSlotChainString()).append("\n").toString();
			}
			metaModelReplacementExceptions.add(text);
			String eText = new StringBuilder("Connection between ").append(parentClass.getName())
					.append(" and ").append(childClass.getName()).append(" is causing cycle").toString();
			metaModelReplacementExceptions.add(eText);
			throw new FaultyPostconditionException(eText, "Error : Cyclic Connection"); 
		}
		containsLatestValues = false;
		childClass.addIPrmReference(iprmReference);
		parentClass.addIPrmReference(iprmReference);
		iprmReference.createDependentKinships();
		if (parentClass.isMinimumMultiplictySet() && childClass.isMinimumMultiplictySet()) {
			this.updateCanCalculateFlag(this.isMultiplicitySetForAllClasses());
		} else {
			this.updateCanCalculateFlag(false);
		}
		return iprmReference;
	}

	/**
	 * Notifies DATACHANGED when the flag changes, and also when it stays the same while invariant
	 * checking is on and problems are recorded, so the view refreshes its invariant warnings.
	 */
	private void updateCanCalculateFlag(boolean update) {
		boolean previousCalculationState = canCalculate;
		this.canCalculate = update;
		if (previousCalculationState != canCalculate || (!this.invProblems.isEmpty() && this.checkInvariants)) {
			this.notifySubscribers(ChangeState.DATACHANGED, null);
		}
	}
	@Override
	public boolean canCalculate() {
		return this.canCalculate;
	}
	/**
	 * After deleteSelf, the reference still knows its two ends, which are used for the
	 * multiplicity check.
	 */
	public void removeConnection(IPrmReference iprmReference) {
		containsLatestValues = false;
		iprmReference.deleteSelf();
		if (this.checkInvariants) {
			populateInvalidInvariants(false);
		}
		if (iprmReference.getParentIPrmClass().isMinimumMultiplictySet() && iprmReference.getChildIPrmClass().isMinimumMultiplictySet()) {
			this.updateCanCalculateFlag(this.isMultiplicitySetForAllClasses());
		} else {
			this.updateCanCalculateFlag(false);
		}
	}
	
	/**
	 * Removes each listed discrepancy, then attempts the rebuild; the rebuild goes ahead only if
	 * the discrepancy list is now empty.
	 */
	public void removeDiscrepancies(ArrayList<Object> discrepanciesToRemove) {
		for(Object objectToRemove : discrepanciesToRemove){
			removeDiscrepancy(objectToRemove);
		}
		loadIPrmModelWithNewAbstractModel();
	}
	/**
	 * A PrmClass discrepancy deletes every instance with that type id; the rebuild later drops
	 * those instances because their type is gone. A ReferenceSlot discrepancy deletes matching
	 * references on instances at either end of the slot, but only if the instance's new type has
	 * no slot with that id. Any other object, such as an EvidenceResolver, is only taken off the
	 * list.
	 */
	private void removeDiscrepancy(Object objectToRemove) {
		if (objectToRemove instanceof PrmClass) {
			for (IPrmClass oldIPrmClass : iPrmClasses) {
				PrmClass prmClassToRemove = (PrmClass) objectToRemove;
				if (oldIPrmClass.getPrmClass().getId() == prmClassToRemove.getId()) {
					oldIPrmClass.deleteSelf();
				}
			}
		} else if (objectToRemove instanceof ReferenceSlot) {
			ReferenceSlot referenceSlotToRemove = (ReferenceSlot) objectToRemove;
			for (IPrmClass oldIPrmClass : iPrmClasses) {
				if (referenceSlotToRemove.getChildClass().getId() == oldIPrmClass.getPrmClass().getId() ||
						referenceSlotToRemove.getParentClass().getId() == oldIPrmClass.getPrmClass().getId()) {
					for (IPrmReference iprmReference : oldIPrmClass.getIPrmReferences()) {
						if (iprmReference.getReferenceSlot().getId() == referenceSlotToRemove.getId()) {
			         		PrmClass newPrmClass = getMatchingPrmClassFromModel(this.translator.getIPrmClassCreationChoices(), oldIPrmClass.getPrmClass());
	         				ReferenceSlot matchingRefereceSlotFromPrmClass = getMatchingRefereceSlotFromPrmClass(newPrmClass, referenceSlotToRemove);
	         				if (matchingRefereceSlotFromPrmClass == null) {
	         					iprmReference.deleteSelf();
	         				}
						}
					}
				}
			}
		}
		discrepancies.remove(objectToRemove);
	}

	/**
	 * Resolvers added here are used by the next rebuild and discarded when it ends.
	 */
	public void addToResolvers(Object object) {
		this.resolvers.add(object);
	}

	/**
	 * Rebuilds every instance against the translator's current types, keeping ids, names,
	 * existence, evidence and current states wherever ids still match. The first pass creates the
	 * instances; the second reconnects references, because both ends must exist first. While
	 * discrepancies remain it only notifies DISCREPANCY and changes nothing. Failures on single
	 * items are collected in metaModelReplacementExceptions rather than aborting, and subscribers
	 * receive LOADED at the end.
	 */
	private void loadIPrmModelWithNewAbstractModel() {
		if (!discrepancies.isEmpty()) {
			this.notifySubscribers(ChangeState.DISCREPANCY, null);
			return;
		}
		if (metaModelReplacementExceptions == null) {
			metaModelReplacementExceptions = new ArrayList<String>();
		}
		metaModelReplacementExceptions.clear();
		this.invProblems.clear();
		if (this.lastPathCalculationResults != null) {
			this.lastPathCalculationResults.clear();
		} else {
			this.lastPathCalculationResults = new ArrayList<PrmCalculationPath>();
		}
		containsLatestValues = false;
		source = null;
		target = null;
		// Invariant checking is switched off so that each reconnection does not trigger a full
		// invariant evaluation; the saved value is restored at the end.
		boolean pcheckInvariants = this.checkInvariants;
		this.checkInvariants = false;
		
		ArrayList<IPrmClass> oldIPrmClasses = new ArrayList<IPrmClass>(iPrmClasses);
		iPrmClasses.clear();
		for (IPrmClass oldIPrmClass : oldIPrmClasses) {
			PrmClass newPrmClass = getMatchingPrmClassFromModel(this.translator.getIPrmClassCreationChoices(), oldIPrmClass.getPrmClass());
			// Instances whose type no longer exists, or has become abstract, are not recreated,
			// and their references are skipped in the second pass.
			if (newPrmClass != null && !newPrmClass.isAbstract()) {
				IPrmClass newIPrmClass = new IPrmClass(newPrmClass, oldIPrmClass.id);
				newIPrmClass.rename(oldIPrmClass.getName());
				newIPrmClass.setExistence(oldIPrmClass.getExistence());
				iPrmClasses.add(newIPrmClass);
				for (IPrmAttribute oldIPrmAttribute : oldIPrmClass.getIPrmAttributes()) {
					Attribute newAttribute = getMatchingAttributeFromPrmClass(newPrmClass, oldIPrmAttribute.getAttribute());
					if(newAttribute != null) {
						IPrmAttribute newIPrmAttribute = newIPrmClass.getIPrmAttributeByAttribute(newAttribute);
						try {
							// An InCompatibleException for one attribute is recorded, and its
							// discrete evidence and current state are still carried over below.
							if (oldIPrmAttribute.getAttribute().getType() == AttributeType.CONTINUOUS && oldIPrmAttribute.getContinuousEvidence() != null) {
								newIPrmAttribute.setContinuousEvidence(oldIPrmAttribute.getContinuousEvidence());
							} 
							if (oldIPrmAttribute.isMathematical() && oldIPrmAttribute.isMathematicalEvidenceAvailable()) {
								newIPrmAttribute.setMathematicalEvidence(oldIPrmAttribute.getBaseEvidence(), oldIPrmAttribute.getExpEvidence());
							}
						} catch (InCompatibleException ex) {
							metaModelReplacementExceptions.add(ex.getMessage());
						}
						for (Evidence evidence : oldIPrmAttribute.getEvidences()) {
							// Evidence is kept only if its chosen state still exists, matched by
							// state id.
							CpmState cpmState = getMatchingState(newAttribute.getCpd().getStates(), evidence.getChoosenState());
							if (cpmState != null) {
								boolean allstatesfound = true;
								for (CpmState state : oldIPrmAttribute.getAttribute().getCpd().getStates()) {
									if(getMatchingState(newAttribute.getCpd().getStates(), state) == null) {
										allstatesfound = false;
										break;
									}
								}
								// If every old state still exists, the matrix is remapped by state
								// id; otherwise only a resolver registered for this exact evidence
								// object can supply the matrix, and without one the evidence is
								// dropped.
								if (allstatesfound) {
									Matrix<Double> newMatrix = getRepairedMatrix(oldIPrmAttribute.getAttribute().getCpd().getStates(), newAttribute.getCpd().getStates(), evidence.getCredibilityCPM());
									newIPrmAttribute.addEvidence(evidence.getName(), newMatrix, cpmState);
								} else {
									for (Object object : resolvers) {
										if (object instanceof EvidenceResolver) {
											EvidenceResolver resolver = (EvidenceResolver) object;
											if (resolver.getEvidence() == evidence) {
												newIPrmAttribute.addEvidence(evidence.getName(), resolver.getMatrix(), cpmState);
												break;
											}
										}
									}
								}
							}
						}
						if (oldIPrmAttribute.getCurrentCpmState() != null) {
							
							CpmState newState = this.getMatchingState(newAttribute.getCpd().getStates(), oldIPrmAttribute.getCurrentCpmState());
							if (newState != null) {
								newIPrmAttribute.setCpmState(newState);
							}
						}
					}
				}
			}
		}

		// Each reference appears on both of its ends, so the hasIPrmReferenceSlot checks below
		// stop it from being connected twice.
		for (IPrmClass oldIPrmClass : oldIPrmClasses) {
			PrmClass newPrmClass = getMatchingPrmClassFromModel(this.translator.getIPrmClassCreationChoices(), oldIPrmClass.getPrmClass());
			if(newPrmClass != null) {
				for (IPrmReference iprmReference : oldIPrmClass.getIPrmReferences()) {
					ReferenceSlot newReferenceSlot = getMatchingRefereceSlotFromPrmClass(newPrmClass , iprmReference.getReferenceSlot());
					if(iprmReference != null) {
						IPrmClass parentIPrmClass = getIPrmClassById(iprmReference.getParentIPrmClass().id);
						IPrmClass childIPrmClass = getIPrmClassById(iprmReference.getChildIPrmClass().id);
						try {
							if ((parentIPrmClass != null && childIPrmClass != null) && 
									(newReferenceSlot != null) && 
									(!(parentIPrmClass.hasIPrmReferenceSlot(iprmReference.id)) &&
											!(childIPrmClass.hasIPrmReferenceSlot(iprmReference.id)) )) {
								IPrmReference newIPrmReference = connectIPrmClasses(parentIPrmClass, childIPrmClass, newReferenceSlot, iprmReference.id);
								newIPrmReference.setExistence(iprmReference.getExistence());
							}
						} catch (FaultyPostconditionException ex) {
							metaModelReplacementExceptions.add(ex.getMessage());
						}
					}
				}
			}
		}
		oldIPrmClasses.clear();
		oldIPrmClasses = null;
		// Resolvers apply to a single rebuild, so they are discarded once it is done.
		resolvers.clear();
		this.invProblems.clear();
		this.checkInvariants = pcheckInvariants;
		this.notifySubscribers(ChangeState.LOADED, null);
	}
	
	/**
	 * Linear search by id; returns null if no instance has that id.
	 */
	public IPrmClass getIPrmClassById(long id) {
		for (IPrmClass match : this.iPrmClasses) {
			if (match.id == id) return match;
		}
		return null;
	}

	/**
	 * Returns the live list, which the next rebuild clears.
	 */
	public ArrayList<String> getMetaModelReplacementExceptions() {
		return this.metaModelReplacementExceptions;
	}

	@Override
	public ArrayList<Object> getPrmDiscrepancies() {
		return new ArrayList<Object>(discrepancies);
	}

	/**
	 * Compares the current instances with the newly loaded types by id. A missing or abstract type
	 * is recorded as a discrepancy, without duplicates. Missing attributes and parent kinships are
	 * only listed as obsolete. Evidence whose chosen state is gone, or whose other old states are
	 * not all present, gets an EvidenceResolver discrepancy. A reference whose slot no longer
	 * exists on the new type or its supertypes becomes a slot discrepancy when the other end's
	 * type still exists. discrepancies is not cleared here, only obsolete is.
	 */
	public void findDiscrepanciesinNewAbstractModel(File newAbstractModelFile) {
		obsolete.clear();
		for (IPrmClass oldIPrmClass : iPrmClasses) {
			PrmClass newPrmClass = getMatchingPrmClassFromModel(this.translator.getIPrmClassCreationChoices(), oldIPrmClass.getPrmClass());
			if(newPrmClass != null && !newPrmClass.isAbstract()) {
				for (IPrmAttribute oldIPrmAttribute : oldIPrmClass.getIPrmAttributes()) {
					Attribute newAttribute = getMatchingAttributeFromPrmClass(newPrmClass, oldIPrmAttribute.getAttribute());
					if (newAttribute == null) {
						if (!discrepancies.contains(oldIPrmAttribute.getAttribute())) {
							obsolete.add(oldIPrmAttribute.getAttribute().toString());
							for (AttributeKinship kinship : oldIPrmAttribute.getAttribute().getChildAttributeKinships()) {
								obsolete.add(kinship.toString());
							}
							for (AttributeKinship kinship : oldIPrmAttribute.getAttribute().getParentAttributeKinships()) {
								obsolete.add(kinship.toString());
							}
						}
					} else {
						for (IPrmAttributeKinship oldIPrmKinship : oldIPrmAttribute.getParentIPrmAttributeKinships()) {
							boolean parentKinshipFound = false;
							AttributeKinship oldKinship = oldIPrmKinship.getAttributeKinship();
							for (AttributeKinship newKinship : newAttribute.getParentAttributeKinships()) {
								if (oldKinship.getId() == newKinship.getId()) {
									parentKinshipFound = true;
									break;
								}
							}
							if (!parentKinshipFound) {
								obsolete.add(oldKinship.toString());
							}
						}
						for (Evidence evidence : oldIPrmAttribute.getEvidences()) {
							CpmState cpmState = getMatchingState(newAttribute.getCpd().getStates(), evidence.getChoosenState());
							// Only a lost chosen state is also listed as obsolete; a partly
							// changed state set just needs a resolver.
							if (cpmState == null) {
								discrepancies.add(new EvidenceResolver(evidence, newAttribute));
								obsolete.add(evidence.toString());
							} else {
								for (CpmState state : oldIPrmAttribute.getAttribute().getCpd().getStates()) {
									if (getMatchingState(newAttribute.getCpd().getStates(), state) == null) {
										discrepancies.add(new EvidenceResolver(evidence, newAttribute));
										break;
									}
								}
							}
						}
					}
				}
				for (IPrmReference iprmReference : oldIPrmClass.getIPrmReferences()) {
					ReferenceSlot newReferenceSlot = getMatchingRefereceSlotFromPrmClass(newPrmClass , iprmReference.getReferenceSlot());
					// Finds the instance at the opposite end from the one being checked, whichever
					// side that is.
					IPrmClass connectedIPrmClass = iprmReference.getParentIPrmClass() == oldIPrmClass ? iprmReference.getChildIPrmClass() : iprmReference.getParentIPrmClass();
	         		PrmClass connectedPrmClass = getMatchingPrmClassFromModel(this.translator.getIPrmClassCreationChoices(), connectedIPrmClass.getPrmClass());
					if  (newReferenceSlot == null && connectedIPrmClass != null && connectedPrmClass != null) {
						if(!discrepancies.contains(iprmReference.getReferenceSlot())) {
	         				discrepancies.add(iprmReference.getReferenceSlot());
						}
         				obsolete.add(iprmReference.getReferenceSlot().toString());
					}
				}
			} else {
				if(!discrepancies.contains(oldIPrmClass.getPrmClass())) {
					discrepancies.add(oldIPrmClass.getPrmClass());
				}
				obsolete.add(oldIPrmClass.getPrmClass().toString());
			}
		}
	}

	/**
	 * Matches by state id, unlike clone, which matches state names.
	 */
	private CpmState getMatchingState(ArrayList<CpmState> states, CpmState state) {
		for (CpmState cpmState : states) {
			if (state.getId() == cpmState.getId()) {
				return cpmState;
			}
		}
		return null;
	}

	/**
	 * Builds a square matrix over the new states, copying each old cell whose row and column
	 * states both still exist. Example with old states a, b, new states a, b, c and old column a =
	 * (0.8, 0.2): new column a is (0.8, 0.2, 0). Row c in column a stays 0, while cells in column
	 * c get 1/3. Any column that then sums to less than 1 is reset to 1/3 in every row.
	 */
	private Matrix<Double> getRepairedMatrix(ArrayList<CpmState> oldStates, ArrayList<CpmState> newStates, Matrix<Double> oldMatrix) {
		Matrix<Double> newMatrix = new Matrix<Double>(newStates.size(), newStates.size(), new Double(0));
		for(int i = 0; i < newMatrix.getRowCount(); i ++) {
			for(int j = 0; j < newMatrix.getColumnCount(); j ++) {
				int rowPos = getMatchingStatePosition(oldStates, newStates.get(i));
				int columnPos = getMatchingStatePosition(oldStates, newStates.get(j));
				if(rowPos > -1 && columnPos > -1) {
					newMatrix.setElementAt(i, j, oldMatrix.getElementAt(rowPos, columnPos));
				} else if ((rowPos > -1 && columnPos == -1) || (rowPos == -1 && columnPos == -1)) {
					newMatrix.setElementAt(i, j, new Double(1d/newStates.size()));
				}
			}
		}
		for(int j = 0; j < newMatrix.getColumnCount(); j ++) {
			double total = 0;
			for(int i = 0; i < newMatrix.getRowCount(); i ++) {
				total += newMatrix.getElementAt(i, j);
				
			}
			// This also catches columns that fall just short of 1 through rounding, such as three
			// thirds, and resets them to the same uniform value.
			if(total < 1) {
				for(int i = 0; i < newMatrix.getRowCount(); i ++) {
					newMatrix.setElementAt(i, j, new Double(1d/newStates.size()));
				}
			}
		}
		return newMatrix;
	}

	/**
	 * Returns the index of the state with the same id, or -1 if there is none.
	 */
	private int getMatchingStatePosition(ArrayList<CpmState> states, CpmState state) {
		int index = 0;
		for (CpmState cpmState : states) {
			if(state.getId() == cpmState.getId()) {
				return index;
			} else {
				index = index + 1;
			}
		}
		return -1;
	}

	private PrmClass getMatchingPrmClassFromModel(ArrayList<PrmClass> prmClasses, PrmClass prmClass) {
		for (PrmClass newClass : prmClasses) {
			if (prmClass.getId() == newClass.getId()) {
				return newClass;
			}
		}
		return null;
	}

	/**
	 * Looks at the type's own slots first and then at the slots of all its supertypes, so an
	 * inherited slot still matches.
	 */
	private ReferenceSlot getMatchingRefereceSlotFromPrmClass(PrmClass prmClass, ReferenceSlot referenceSlotToFind) {
		for (ReferenceSlot slot : prmClass.getReferenceSlots()) {
			if (slot.getId() == referenceSlotToFind.getId()) {
				return slot;
			}
		}
		for (PrmClass superPrm : prmClass.getMultilevelSuperClasses()) {
			for (ReferenceSlot superSlot : superPrm.getReferenceSlots()) {
				if (superSlot.getId() == referenceSlotToFind.getId()) {
					return superSlot;
				}
			}
		}
		return null;
	}

	private Attribute getMatchingAttributeFromPrmClass(PrmClass prmClass, Attribute attributeToFind) {
		// Iterates over a copy of the type's attribute list.
		ArrayList<Attribute> attributes = new ArrayList<Attribute>(prmClass.getAttributes());
		for (Attribute attribute : attributes) {
			if (attribute.getId() == attributeToFind.getId()) {
				return attribute;
			}
		}
		return null;
	}
	
	/**
	 * Returns a copy of the changes from the last reload of an existing model.
	 */
	public ArrayList<BiTuple<Object, ChangeType>> getChanges() {
		return new ArrayList<BiTuple<Object,ChangeType>>(changes);
	}


	/**
	 * Copies the loaded model's state into this instance and makes this instance the singleton,
	 * so getIPrm() returns it, with its transient lists and subscribers, from here on.
	 */
	public void substituteIPrm(IPrm loadedIPrm) {
		if (this.lastPathCalculationResults != null) {
			this.lastPathCalculationResults.clear();
		} else {
			this.lastPathCalculationResults = new ArrayList<PrmCalculationPath>();
		}
		this.invProblems = new ArrayList<>();
		// The loaded translator and instances are taken over as they are; setUp is called on each,
		// as is done for every instance below.
		this.translator = loadedIPrm.translator;
		this.translator.setUp();
		this.iPrmClasses = loadedIPrm.iPrmClasses;
		IPrm.iPrmInstance = this;
		this.source = loadedIPrm.source;
		this.target = loadedIPrm.target;
		this.pathCalculation = loadedIPrm.pathCalculation;
		this.poclMode = loadedIPrm.poclMode;
		this.poclDeterministicCalculation = loadedIPrm.poclDeterministicCalculation;
		this.totalSamples = loadedIPrm.totalSamples;
		this.burnInSamples = loadedIPrm.burnInSamples;
		this.doubleEqualityRange = loadedIPrm.doubleEqualityRange;
		this.samplingMethod = loadedIPrm.samplingMethod;
		this.checkInvariants = loadedIPrm.checkInvariants;
		this.calculationMultithreading = loadedIPrm.calculationMultithreading;
		for (IPrmClass iprmClass : this.iPrmClasses) {
			iprmClass.setUp();
		}
		this.integerUniformJumpRange = loadedIPrm.integerUniformJumpRange;
		this.integerPrunedUniformJumpStep = loadedIPrm.integerPrunedUniformJumpStep;
		this.doubleUniformJumpRange = loadedIPrm.doubleUniformJumpRange;
		this.booleanJumpProbability = loadedIPrm.booleanJumpProbability;
		this.existenceActivated = loadedIPrm.existenceActivated;
		// If the loaded file carries no sampling method, every sampling setting except
		// existenceActivated is set back to the values the field initializers give.
		if (samplingMethod == null) {
			samplingMethod = SamplingMethod.REJECTION;
			totalSamples = 1000;
			burnInSamples = 0;
			calculationMultithreading = false;
			integerUniformJumpRange = 6;
			integerPrunedUniformJumpStep = 1;
			doubleUniformJumpRange = 0.05;
			booleanJumpProbability = 0.3;
		}
		// Zero samples would give an empty run, so zero is replaced by the default of 1000.
		if (totalSamples == 0) {
			totalSamples = 1000;
		}
		this.showableCalculationPaths = loadedIPrm.showableCalculationPaths;
		this.currenltyShowingCalculationPaths = loadedIPrm.currenltyShowingCalculationPaths;
		// Path lists that are missing from the loaded file are replaced with empty lists, because
		// the path methods below iterate over them without null checks.
		if (this.currenltyShowingCalculationPaths == null) {
			this.currenltyShowingCalculationPaths = new ArrayList<PrmCalculationPath>();
		}
		if (this.showableCalculationPaths == null) {
			this.showableCalculationPaths = new ArrayList<PrmCalculationPath>();
		}
		this.updateCanCalculateFlag(this.isMultiplicitySetForAllClasses());
		containsLatestValues = false;
		this.notifySubscribers(ChangeState.LOADED, null);
	}

	/**
	 * Also resets lastCalculationTime to 0. On Windows, the bundled native library matching the
	 * JVM's data model is copied into the system32 folder under windir if it is not there yet; the
	 * result is false only when that copy fails. If the resource is missing, the result is still
	 * true. On macOS the library is copied to the working directory and loaded on every call, and
	 * any failure throws. Other systems always get true.
	 */
	public boolean isEnvironmentSuitableForCalculation() throws AbstractException {
		boolean dll = true;
		String nameOS = "os.name";
		String OS = System.getProperty(nameOS);
		this.lastCalculationTime = 0;
		if (OS.toLowerCase().startsWith("windows")) {
			String windows = System.getenv("windir");
			int architecture = Integer.parseInt(System.getProperty("sun.arch.data.model"));
			File smileDllLocal = new File(new StringBuilder(String.valueOf(windows)).append("\\system32\\").append("jsmile.dll").toString());
			URL resource = null;
			if (architecture == 32) {
				resource = this.getClass().getResource("/jsmile.dll");
			} else {
				resource = this.getClass().getResource("/jsmile64.dll");
			}
			
			if (resource != null) {
				File smileDll = new File(resource.getPath());
				if (smileDll != null && !smileDllLocal.exists()) {
					dll = false;
					try (InputStream in = resource.openStream();
							OutputStream out=new FileOutputStream(smileDllLocal)) {
						byte[] buf = new byte[1024];
						int len;
						// A read of 0 or less ends the loop; on end of stream, read returns -1.
						while((len=in.read(buf)) > 0) { out.write(buf,0,len); }
						in.close();
						out.close();
						dll = true;
					} catch (IOException ex) {
						// A partial copy would be taken for the library next time.
						smileDllLocal.delete();
						ex.printStackTrace();
					}
				}
			}
		} else if (OS.toLowerCase().startsWith("mac")) {
			URL resource = this.getClass().getResource("/libjsmile.jnilib");
			if (resource != null) {
				try {
					// The file is written to the current working directory and loaded from that
					// absolute path.
					File dst = new File(new StringBuilder(new File(".").getCanonicalPath()).append("/libjsmile.jnilib").toString());
					try (InputStream in = resource.openStream(); OutputStream out=new FileOutputStream(dst)) {
						byte[] buf = new byte[1024];
						int len;
						while((len=in.read(buf)) > 0) { out.write(buf,0,len); }
					}
					System.load(dst.getAbsolutePath());
				} catch (Exception ex) {
					throw new AbstractException(ex.getMessage(), ex.getMessage());
				}
			} else {
				throw new AbstractException("jsmile.jnilib not found ", "jsmile.jnilib not found");
			}
		}
		return dll;
	}

	/**
	 * Returns true only when every attribute of every creatable type is pOCL or textual; a model
	 * with no types counts as POCL.
	 */
	public boolean isPoclModel() {
		for (PrmClass prmClass : getPossibleIPrmsToCreate()) {
			boolean isPoclModel = true;
			for (Attribute attribute : prmClass.getAttributes()) {
				if (!attribute.ispOCL() && !attribute.isTextualType()) {
					isPoclModel = false;
					break;
				}
			}
			if (!isPoclModel) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The native path needs the library and a non-POCL model; a POCL model takes the sampling path
	 * even without the library. Results are copied into every discrete and continuous attribute
	 * that got values. For POCL models containsLatestValues is set before threaded sampling
	 * finishes, the returned tuple holds two nulls, and lastCalculationTime covers only starting
	 * the sampler.
	 */
	public BiTuple<SmileAdapter, ContinuousSmileAdapter> calculateBayesianNetwork(String fileName,
			ArrayList<IPrmAttribute> favs, IPrmAttribute target) throws AbstractException {
		SmileAdapter sm = null;
		ContinuousSmileAdapter cm = null;
		boolean dll = this.isEnvironmentSuitableForCalculation();
		long start = System.currentTimeMillis();
		boolean isPOCL = this.isPoclModel();
		if (dll && !isPOCL) {
			sm = new SmileAdapter(this.iPrmClasses, fileName, favs, target);
			lastCalculationWasTargeted = sm.isTargetedCalculation();
	        cm = new ContinuousSmileAdapter(this.iPrmClasses, fileName);
	        for (IPrmClass iPrmClass : this.iPrmClasses) {
	            for (IPrmAttribute iPrmAttribute : iPrmClass.getIPrmAttributes()) {
	                if (iPrmAttribute.getAttribute().isDiscreteType()) {
	                    double[] values = sm.getCalculatedValues(iPrmAttribute);
	                    ArrayList<String> parents = sm.getParentsNames(iPrmAttribute);
	                    // An attribute with no calculated values keeps its earlier values.
	                    if (values != null) {
	                    	iPrmAttribute.setValues(values, parents, sm.getCPT(iPrmAttribute));
	                    }
	                } else if (iPrmAttribute.getAttribute().isContinuousType()) {
	                    double[] values = cm.getCalculatedValues(iPrmAttribute);
	                    ArrayList<String> parents = cm.getParentsNames(iPrmAttribute);
	                    if (values != null) {
	                    	iPrmAttribute.setValues(values, parents, null);
	                    }
	                }
	            }
	        }
	        containsLatestValues = true;
		} else if (isPOCL) {
			containsLatestValues = true;
			lastCalculationWasTargeted = false;
			try {
				if (!poclDeterministicCalculation) {
					this.createPOCLSamples(fileName);
				} else {
					this.createDeterministicPOCLSample(fileName);
				}
			} catch (Error e) {
				e.printStackTrace();
				throw new AbstractException("Calculation failed. Error occured in calculation ", "Calculation failed");
			} catch (Exception ex) {
				throw new AbstractException(ex.getMessage(), "Calculation Failed");
			}

		} else if (!dll) {
			throw new AbstractException("jsmile.dll not found in C:/WINDOWS/system32. Please copy the jsmile.dll that came with this application into the folder",
					"jsmile.dll not found");
		}
		long end = System.currentTimeMillis();
		lastCalculationTime = end - start;
		return new BiTuple<SmileAdapter, ContinuousSmileAdapter>(sm, cm);
	}

	public boolean isLastCalculationTargeted() {
		return lastCalculationWasTargeted;
	}
	public long getlastCalculationTime() {
		return this.lastCalculationTime;
	}
	public void setlastCalculationTime(long time) {
		this.lastCalculationTime = time;
	}
	@Override
	public ArrayList<String> getCalculationHinderances() {
		ArrayList<String> hinderences = new ArrayList<String>();
		for (IPrmClass iprmClass : iPrmClasses) {
			hinderences.addAll(iprmClass.getAllProblematicReferenceSlots());
		}
		return hinderences;
	}
	/**
	 * Unlike resetModels, this neither recomputes canCalculate nor resets invariant problems, and
	 * it notifies LOADED rather than DELETED.
	 */
	public void removeAllIPrmClasses() {
		this.iPrmClasses.clear();
		containsLatestValues = false;
		this.notifySubscribers(ChangeState.LOADED, null);
	}

	public boolean isContainingLatestValues() {
		return containsLatestValues;
	}
	
	/**
	 * Evidence for a non-discrete attribute is ignored without any error.
	 */
	public void addConcreteEvidence(IPrmAttribute iAttribute, String name, Matrix<Double> credibilityCPM,
			CpmState state) {
		if (iAttribute.getAttribute().isDiscreteType()) {
			iAttribute.addEvidence(name, credibilityCPM, state);
			containsLatestValues = false;
		}
	}
	public void removeEvidence(IPrmAttribute iAttrbute, Evidence evidence) {
		iAttrbute.removeEvidence(evidence);
		containsLatestValues = false;
	}
	/**
	 * If the attribute rejects the text, the exception leaves containsLatestValues and the
	 * invariant list unchanged.
	 */
	public void setContinuousEvidence(IPrmAttribute iAttribute, String evidence) throws InCompatibleException {
		iAttribute.setContinuousEvidence(evidence);
		containsLatestValues = false;
		if (this.checkInvariants) {
			populateInvalidInvariants(true);
		}
	}
	public XMLMapping getMapping(String xmlPath, String mappingPath) throws IOException, ParserConfigurationException, SAXException {
		XMLMapping xmlMapping = new XMLMapping(xmlPath, mappingPath, this);
		return xmlMapping;
	}
	/**
	 * Only attributes marked pOCL can be validated; the text is checked against the attribute's
	 * POCL type.
	 */
	public boolean validatePOCLString(String text, Attribute attribute) throws InCompatibleException {
		if (!attribute.ispOCL()) {
			throw new InCompatibleException("Attribute is not POCL or attribute is pocl derived", "Incompatiable attribute");
		}
		return Equation.validatePOCLString(text, attribute.getPOCLType());
	}
	
	/**
	 * Copies sampler results into each instance: invariant values, pOCL attribute values, and
	 * derived relation values for references owned by the instance's type. It also picks each
	 * attribute's colour option and each instance's visual option. Visual options come from the
	 * type's own attribute; if the type has neither attribute nor invariant, from the first
	 * supertype having either; otherwise from the type's own invariant.
	 */
	private void updatePOCLValues(EMFCommunicator communicator) {
		for (IPrmClass iprmClass : iPrmClasses) {
			for (OCLInvariant inv : iprmClass.getPOCLInvariants()) {
				ArrayList<Double> invariantValues = communicator.getInvariantValues(iprmClass, inv);
				iprmClass.setInvariantValues(inv, invariantValues);
			}
			for (IPrmAttribute iAttribute : iprmClass.getIPrmAttributes()) {
				if (iAttribute.ispOCL()) {
					ArrayList<Object> attributeValues = communicator.getAttributeValues(iAttribute);
					if (attributeValues != null) {
						iAttribute.setPoclValues(attributeValues);
					}
				}
				ArrayList<AttributeColorOption> attributeColorOptions = iAttribute.getAttribute().getAttributeColorOptions();
				for (AttributeColorOption option : attributeColorOptions) {
					if (option.isOCLInvariantDependent()) {
						OCLInvariant inv = option.getoCLInvariant();
						double meanValue = 0;
						int one = 0;
						int zero = 0;
						ArrayList<Double> invariantValues = iprmClass.getInvariantValues(inv);
						if (invariantValues != null) {
							for (Double value : invariantValues) {
								// A majority vote turns the invariant values into 0 or 1; a tie
								// gives 0, so three zeros and three ones count as 0.
								if(value == 0d) {
									zero = zero + 1;
								} else {
									one = one + 1;
								}
							}
							if (one > zero) {
								meanValue = 1d;
							} else {
								meanValue = 0d;
							}
							// The first colour option whose bounds contain the 0 or 1 result is
							// used.
							if (meanValue >= option.getLowerBound() && meanValue <= option.getUpperBound()) {
								iAttribute.setCurrentColorOption(option);
								break;
							}
						}
					}
				}
			}
			for (ReferenceSlot ref : iprmClass.getAbstractReferenceSlots()) {
				// Derived values are stored only from the side whose type, or a supertype of it,
				// owns the slot, so each relation is set once.
				if (ref.getPoclProperties().isDerived() && (ref.getParentClass() == iprmClass.getPrmClass() || iprmClass.getPrmClass().getMultilevelSuperClasses().contains(ref.getParentClass()))) {
					ArrayList<ArrayList<IPrmClass>> derivedRelationValues = communicator.getDerivedRelationValues(iprmClass, ref);
					if (derivedRelationValues != null) {
						iprmClass.setDerivedRelationValues(ref, derivedRelationValues);
					}
				}
			}
			Attribute visualDependentAtribute = null;
			OCLInvariant visualDependentInvariant = null;
			ArrayList<PrmClassVisualOption> options = new ArrayList<PrmClassVisualOption>();
			if (iprmClass.getPrmClass().getVisualDependentAtribute() != null) {
				visualDependentAtribute = iprmClass.getPrmClass().getVisualDependentAtribute();
				options = iprmClass.getPrmClass().getVisualOptions();
			} else if (iprmClass.getPrmClass().getVisualDependentInvariant() == null) {
				for (PrmClass superClass : iprmClass.getPrmClass().getMultilevelSuperClasses()) {
					boolean found = false;
					if (superClass.getVisualDependentAtribute() != null) {
						visualDependentAtribute = superClass.getVisualDependentAtribute();
						options = superClass.getVisualOptions();
						found = true;
					} else if (superClass.getVisualDependentInvariant() != null) {
						visualDependentInvariant = superClass.getVisualDependentInvariant();
						options = superClass.getVisualOptions();
						found = true;
					}
					if (found) {
						break;
					}
				}
			} else {
				visualDependentInvariant = iprmClass.getPrmClass().getVisualDependentInvariant();
				options = iprmClass.getPrmClass().getVisualOptions();
			}
			if (visualDependentAtribute != null && options != null && !options.isEmpty() && iprmClass.getIPrmAttributeByAttribute(visualDependentAtribute) != null) {
				IPrmAttribute visualDependenIAtribute = iprmClass.getIPrmAttributeByAttribute(visualDependentAtribute);
				double[] values = visualDependenIAtribute.getCalculatedValues();
				if (values != null && values.length > 0) {
					if (visualDependentAtribute.isDiscreteType()) {
						if (visualDependentAtribute.getCpd().getStates().size() == visualDependenIAtribute.getCalculatedValues().length) {
							int highestValueIndex = -1;
							double highestValue = -1;
							for (int i = 0; i < values.length; i++) {
								// The first value seeds the maximum, and later values replace it
								// only when strictly greater, so a tie keeps the earlier index:
								// values 0.4, 0.4, 0.2 select option 0.
								if (highestValue < 0) {
									highestValue = values[i];
									highestValueIndex = i;
								} else if (values[i] > highestValue) {
									highestValue = values[i];
									highestValueIndex = i;
								}
							}
							// Option lists are matched to states by position; if there are fewer
							// options than states, the visual option is left as it was.
							if (highestValueIndex < options.size()) {
								PrmClassVisualOption option = options.get(highestValueIndex);
								iprmClass.setCurrentVisualOption(option);
							}
						}
					} else {
						double meanValue = 0.0;
						if (visualDependentAtribute.isContinuousType() && !visualDependentAtribute.ispOCL()) {
							// With more than two values, the mean skips the first two entries:
							// values a, b, 10, 20 give 15.
							if (values.length > 2) {
								meanValue = getDoubleMean(values, 2);
							} else {
								meanValue = values[0];
							}
						} else if (visualDependentAtribute.isContinuousType() && visualDependentAtribute.ispOCL()) {
							switch (visualDependentAtribute.getPOCLType()) {
							case INT:
							case DOUBLE: {
								meanValue = getDoubleMean(values, 0);
								break;
							}
							case BOOLEAN: {
								meanValue = getBooleanMean(values);
								break;
							}
							default: {
								break;
							}
							}
						}
						for (PrmClassVisualOption option : options) {
							if (meanValue >= option.getLowerBound() && meanValue <= option.getUpperBound()) {
								iprmClass.setCurrentVisualOption(option);
								break;
							}
						}
					}
				}
			} else if (visualDependentInvariant != null && options != null && !options.isEmpty()) {
				double meanValue = 0;
				// An invariant-based visual option uses the majority result, so only options whose
				// bounds contain 0 or 1 can ever be chosen.
				meanValue = getBooleanMean(iprmClass.getInvariantValues(visualDependentInvariant));
				for (PrmClassVisualOption option : options) {
					if (meanValue >= option.getLowerBound() && meanValue <= option.getUpperBound()) {
						iprmClass.setCurrentVisualOption(option);
						break;
					}
				}
			}
		}
	}

	/**
	 * Clears existence distributions and intermediate attribute values before a new POCL run;
	 * reference distributions are cleared only from the parent side, and not for POCL-derived
	 * slots.
	 */
	private void removeIntermediateResults() {
		for (IPrmClass iPrmClass : iPrmClasses) {
			iPrmClass.setExistenceDistribution(null);
			for (IPrmAttribute iAttribute : iPrmClass.getIPrmAttributes()) {
				iAttribute.removeIntermediateValues();
				iAttribute.getCalculatedValues();
			}
			for (IPrmReference iRef : iPrmClass.getIPrmReferences()) {
				if (iRef.getParentIPrmClass() == iPrmClass && !iRef.getReferenceSlot().isPOCLDerived()) {
					iRef.setExistenceDistribution(null);
				}
			}
		}
	}

	public Hashtable<ReferenceSlot, ArrayList<IPrmClass>> getDerivedRelationsValuesByIPrmClass(IPrmClass iprmClass) {
		return iprmClass.getDerivedRelationValues();
	}

	/**
	 * Package-private and returns the live list, unlike getIPrmClasses.
	 */
	ArrayList<IPrmClass> getOriginalIPrmClasses() {
		return this.iPrmClasses;
	}

	/**
	 * Clears earlier results, configures a new sampler with the current settings and runs it on
	 * its own thread. The POCLCALCULATIONSTART notification goes out right away, while results
	 * arrive later through updatedCalculatedValues.
	 */
	public void createPOCLSamples(String path) throws InCompatibleException {
		removeIntermediateResults();
		for (IPrmClass iprmClass : iPrmClasses) {
			iprmClass.emptyValues();
		}
		System.gc();
		sampler = new EMFCommunicator(path, this);
		sampler.setConfigurations(totalSamples, burnInSamples, existenceActivated, doubleEqualityRange, samplingMethod.toString(), integerUniformJumpRange, integerPrunedUniformJumpStep, doubleUniformJumpRange, booleanJumpProbability, calculationMultithreading);
		Thread thread = new Thread(sampler);
		thread.start();
		this.notifySubscribers(ChangeState.POCLCALCULATIONSTART, null);
	}
	/**
	 * Results are applied only if sampling was not interrupted, so a stopped run leaves the
	 * earlier cleared state and sends no finish notification.
	 */
	void updatedCalculatedValues() {
		if (sampler != null && !sampler.isSamplingInterrupted()) {
			updatePOCLValues(sampler);
			this.notifySubscribers(ChangeState.POCLCALCULATIONFINISH, null);
		}
	}
	public void stopSampling() {
		if (sampler != null) {
			sampler.stopSampler();
		}
	}
	public int getNumberOfSamplesPerformed() {
		if (sampler != null) {
			return sampler.getNumberOfSamplesPerformed();
		}
		return -1;
	}
	public boolean isSamplingFinished() {
		if (sampler != null) {
			return sampler.isSamplingFinished();
		}
		return false;
	}
	public boolean isSamplingInterrupted() {
		if (sampler != null) {
			return sampler.isSamplingInterrupted();
		}
		return false;
	}
	public Exception getSamplingException() {
		if (sampler != null) {
			return sampler.getException();
		}
		return null;
	}
	/**
	 * Returns 1 only when nonzero values outnumber zeros; an empty list gives 0.
	 */
	private double getBooleanMean(ArrayList<Double> invariantValues) {
		double meanValue = 0;
		int one = 0;
		int zero = 0;
		for (Double value : invariantValues) {
			if (value == 0d) {
				zero = zero + 1;
			} else {
				one = one + 1;
			}
		}
		if (one > zero) {
			meanValue = 1d;
		}
		return meanValue;
	}

	private double getBooleanMean(double[] values) {
		double meanValue = 0;
		int one = 0;
		int zero = 0;
		for (int i = 0; i < values.length; i++) {
			if (values[i] == 0) {
				zero = zero + 1;
			} else {
				one = one + 1;
			}
		}
		if (one > zero) {
			meanValue = 1d;
		}
		return meanValue;
	}

	/**
	 * Averages the entries from start onward; callers pass start 0 only with at least one value
	 * and start 2 only with more than two, so the divider is never 0 there.
	 */
	private double getDoubleMean(final double[] values, final int start) {
		double meanValue = 0;
		int divider = 0;
		double total = 0;
		for (int i = start; i < values.length; i++) {
			total = total + values[i];
			divider = divider + 1;
		}
		meanValue = total / divider;
		return meanValue;
	}

	/**
	 * Runs synchronously and sends no notification, unlike createPOCLSamples.
	 */
	public void createDeterministicPOCLSample(String path) throws InCompatibleException {
		removeIntermediateResults();
		for (IPrmClass iprmClass : iPrmClasses) {
			iprmClass.emptyValues();
		}
		System.gc();
		EMFCommunicator communicator = new EMFCommunicator(path, this);
		communicator.deterministicSample();
		updatePOCLValues(communicator);
	}

	public ArrayList<String> getInvalidInvariantsDescription() {
		return new ArrayList<String>(invProblems);
	}

	/**
	 * Existing problems are discarded in both directions; the list fills again on the next
	 * evaluation.
	 */
	public void setInvariantCheck(boolean b) {
		this.checkInvariants = b;
		this.invProblems.clear();
	}

	public boolean isInvalidInvariantsBeingChecked() {
		return this.checkInvariants;
	}
	/**
	 * Re-evaluates the invariants without notifying, then returns a copy.
	 */
	public ArrayList<String> getLatestInvalidInvariantsDescription() {
		populateInvalidInvariants(false);
		return new ArrayList<String>(invProblems);
	}
	/**
	 * Evaluates one deterministic sample and adds a message for each invariant value of 0 or
	 * below. An invariant that fails on three values therefore adds three identical lines. A
	 * sampling exception is printed, and the values are read anyway. Subscribers get DATACHANGED
	 * only when notify is set, checking is on and problems were found.
	 */
	private void populateInvalidInvariants(boolean notify) {
		this.invProblems.clear();
		EMFCommunicator communicator = new EMFCommunicator(null, this);
		try {
			communicator.deterministicSample();
		} catch (InCompatibleException ex) {
			ex.printStackTrace();
		}
		for (IPrmClass iprmClass : iPrmClasses) {
			for (OCLInvariant inv : iprmClass.getPOCLInvariants()) {
				ArrayList<Double> invariantValues = communicator.getInvariantValues(iprmClass, inv);
				for (Double d : invariantValues) {
					if(d <= 0) {
						String problem = new StringBuilder(iprmClass.getName()).append("(").append(iprmClass.getPrmClass().getName()).append(") Invalid invariant (").append(inv.getName()).append(")").toString();
						invProblems.add(problem);
					}
				}
			}
		}
		if (!this.invProblems.isEmpty() && notify && this.checkInvariants) {
			this.notifySubscribers(ChangeState.DATACHANGED, null);
		}
	}

	/**
	 * Reports instances and child references whose existence is exactly 0; small positive values
	 * are not reported.
	 */
	public ArrayList<String> getExistenceEvaluation() {
		ArrayList<String> eval = new ArrayList<String>();
		for (IPrmClass iPrmClass : iPrmClasses) {
			if (iPrmClass.getExistence() == 0) {
				eval.add(new StringBuilder("Instance ").append(iPrmClass.getName()).append("(").append(iPrmClass.getClassName()).append(")").append(" has 0 Existence").toString());
			}
			for (IPrmReference iRef : iPrmClass.getChildIPrmReferences()) {
				if (iRef.getExistence() == 0) {
					eval.add(new StringBuilder("Connection between ").append(iRef.getParentIPrmClass().getName()).append("->").append(iRef.getChildIPrmClass().getName()).append(" has 0 Existence").toString());
				}
			}
		}
		return eval;
	}

	/**
	 * Any non-empty message from the ASCII check stops the export before the model is written.
	 */
	public void saveEcoreXMI(String path) throws InCompatibleException {
		EMFCommunicator comm = new EMFCommunicator(null, this);
		ECoreGenerator ecoreGenerator = comm.getEcoreGenerator();
		String msg = ecoreGenerator.validateAscii();
		if (!msg.equals("")) {
			throw new InCompatibleException(msg, "Non ASCII characters");
		}
		comm.createConcreteModelForOCLConsole(null, path, false);
	}

	/**
	 * Does nothing without a source; otherwise a new thread marks the kinships reachable from it.
	 */
	public void startCalculatingSourceImpact(int depth) {
		if (source != null) {
			impactThread = new ImpactThread(depth);
			impactThread.start();
		}
	}

	/**
	 * With no thread ever started, this reports finished.
	 */
	public boolean isSourceImpactThreadFinished() {
		if (impactThread != null) {
			return impactThread.isFinished();
		}
		return true;
	}

	public void stopCalculatingSourceImpact() {
		if (impactThread != null) {
			impactThread.stopImpactThread();
		}
	}

	/**
	 * Because of the early stop in getPathsTillGoal, the result holds at most one path.
	 */
	private ArrayList<ArrayList<IPrmAttribute>> getPossiblePaths(IPrmAttribute startAttribute, IPrmAttribute goalAttribute,
			ArrayList<Attribute> keeps, int depth) {
		ArrayList<ArrayList<IPrmAttribute>> list = new ArrayList<ArrayList<IPrmAttribute>>();
		getPathsTillGoal(startAttribute, goalAttribute, keeps, new ArrayList<IPrmAttribute>(), list, depth);
		System.out.println(new StringBuilder("Total Paths Found = ").append(list.size()).toString());
		return list;
	}
	/**
	 * Depth-first search along child kinships, where each branch gets its own copy of the path.
	 * Visited attributes and attributes whose abstract type is a keep attribute are not entered.
	 * depth limits the attributes before the goal: with depth 2, S, X, G is found but a path with
	 * three steps before G is not.
	 */
	private void getPathsTillGoal(IPrmAttribute startAttribute, IPrmAttribute goalAttribute,
			ArrayList<Attribute> keeps, ArrayList<IPrmAttribute> path, ArrayList<ArrayList<IPrmAttribute>> list, int depth) {
		// the search stops once the first path has been found
		if (list.size() == 1) {
			return;
		}
		if (path.contains(startAttribute)) {
			return;
		}
		if (startAttribute == goalAttribute) {
			path.add(goalAttribute);
			list.add(path);
		} else {
			if (path.size() >= depth) {
				return;
			}
			ArrayList<IPrmAttributeKinship> childIPrmAttributeKinships = startAttribute.getChildIPrmAttributeKinships();
			for(int i = 0; i < childIPrmAttributeKinships.size(); i ++ ) {
				IPrmAttributeKinship iKinship = childIPrmAttributeKinships.get(i);
				IPrmAttribute childAttribute = iKinship.getChildIPrmAttribute();
				if(!path.contains(childAttribute) && !keeps.contains(childAttribute.getAttribute())) {
					path.add(startAttribute);
					getPathsTillGoal(childAttribute, goalAttribute, keeps, new ArrayList<IPrmAttribute>(path), list, depth);
					path.remove(startAttribute);
				}
			}
		}
	}
	
	/**
	 * The printed time covers only starting the controller thread, in whole seconds.
	 */
	public void doHighestProbabilityPathCalculation(String file, int numberOfResults, boolean saveGenieFiles) throws AbstractException {
		long start = System.currentTimeMillis();
		if (isEnvironmentSuitableForCalculation()) {
			this.lastPathCalculationResults.clear();
			this.pathCalculationController = new PathCalculationsThreadController(this, file, numberOfResults, saveGenieFiles);
			this.pathCalculationController.start();
			this.notifySubscribers(ChangeState.PATHCALCULATIONSTARTED, null);
		} else {
			throw new AbstractException("jsmile.dll not found in C:/WINDOWS/system32. Please copy the jsmile.dll that came with this application into the folder",
					"jsmile.dll not found");
		}
		long end = System.currentTimeMillis();
		System.out.println(new StringBuilder("Total Time = ").append((end - start) / 1000).toString());
	}
	/**
	 * Fails with the same message as above when the environment check returns false.
	 */
	public void doPathCalculations(String file, int depth, boolean saveGenieFiles, boolean multi) throws AbstractException {
		if (isEnvironmentSuitableForCalculation()) {
			this.lastPathCalculationResults.clear();
			this.getAllKeepAttributes();
			this.pathCalculationController = new PathCalculationsThreadController(this, file, saveGenieFiles, depth, multi);
			this.pathCalculationController.start();
			this.notifySubscribers(ChangeState.PATHCALCULATIONSTARTED, null);

		} else {
			throw new AbstractException("jsmile.dll not found in C:/WINDOWS/system32. Please copy the jsmile.dll that came with this application into the folder",
					"jsmile.dll not found");
		}
		
	}
	
	public void stopPathCalculation() {
		if (this.pathCalculationController != null) {
			this.pathCalculationController.interruptExecution();
		}
	}
	public boolean isPathCalculationFinished() {
		if (this.pathCalculationController != null) {
			return this.pathCalculationController.isFinished();
		}
		return false;
	}
	public Exception getPathCalculationException() {
		if (this.pathCalculationController != null) {
			return this.pathCalculationController.getException();
		}
		return null;
	}
	public boolean isPathCalculationInterrupted() {
		if (this.pathCalculationController != null) {
			return this.pathCalculationController.isExecutionInterrupted();
		}
		return false;
	}
	public int getTotalPathsToCalculate() {
		if (this.pathCalculationController != null) {
			return this.pathCalculationController.getTotalPaths();
		}
		return -1;		
	}
	public int getNumberOfProcessedPaths() {
		if (this.pathCalculationController != null) {
			return this.pathCalculationController.getNumberOfProcessedPaths();
		}
		return -1;		
	}
	
	public boolean isPathSearchMode() {
		if (this.pathCalculationController != null) {
			return this.pathCalculationController.isPathSearchMode();
		}
		return false;
	}
	public boolean isPathCalculationMode() {
		if (this.pathCalculationController != null) {
			return this.pathCalculationController.isPathCalculationMode();
		}
		return false;
	}
	public int getPathCalculationType() {
		if (this.pathCalculationController != null) {
			return this.pathCalculationController.getCalculationType();
		}
		return -1;
	}
	/**
	 * Returns the live list, which the next path calculation clears.
	 */
	public ArrayList<PrmCalculationPath> getLastPathCalculationResults() {
		return this.lastPathCalculationResults;
	}
	/**
	 * For each path, builds a network, reads the goal's values and each path attribute's values,
	 * records a PrmCalculationPath, and appends a CSV row when file is set. After the first
	 * attribute that fails, the rest of that path's attributes are only labelled problematic. An
	 * AbstractException whose message mentions bad allocation is rethrown as a memory error.
	 */
	private void handleCalculationPaths(ArrayList<ArrayList<IPrmAttribute>> possiblePaths, ArrayList<Attribute> keeps, String file, boolean saveGenieFiles) throws AbstractException {
		IPrmAttribute start = this.source;
		IPrmAttribute goal = this.target;
		StringBuilder tableHeader = new StringBuilder();
		StringBuilder tableBody = new StringBuilder();
		String sep = ";";
		String lineSep = "\n";
		int headerAttributes = 0;
		int i = 1;
		int fileNumber = 1;
		if (file != null) {
			tableHeader.append("Path ID");
			tableHeader.append(sep);
			tableHeader.append("Start");
			tableHeader.append(sep);
			tableHeader.append("Goal");
			tableHeader.append(sep);
			// The target must be discrete, because its state names form the result columns.
			for (CpmState cpmState : this.target.getAttribute().getCpd().getStates()) {
				tableHeader.append(cpmState.getName());
				tableHeader.append(sep);
			}
		}
		for (ArrayList<IPrmAttribute> path : possiblePaths) {
			boolean isProblematic = false;
			String fileName = null;
			Hashtable<IPrmAttribute, double[]> pathValues = new Hashtable<IPrmAttribute, double[]>();
			if (file != null) {
				// Network files are named after file with the path number appended, such as out1,
				// out2.
				if(saveGenieFiles) {
					fileName = new StringBuilder(file).append(i).toString();
				}
				tableBody.append(i);
				tableBody.append(sep);
				tableBody.append(start.getParentIPrmClass().getName()).append(".").append(start.getName());
				tableBody.append(sep);
				tableBody.append(goal.getParentIPrmClass().getName()).append(".").append(goal.getName());
				// The number of Attribute columns in the header follows the longest path seen so
				// far.
				if(path.size() > headerAttributes) {
					headerAttributes = path.size();
				}
				tableBody.append(sep);
			}
			try {
				System.out.println(new StringBuilder("start path : ").append(i).toString());
				SmileAdapter sm = new SmileAdapter(this.iPrmClasses, path, keeps, fileName);

				if (file != null) {
					try {
						double[] calculatedValues = sm.getCalculatedValues(goal);
						for (int n = 0; n < calculatedValues.length; n++) {
							tableBody.append(calculatedValues[n]);
							tableBody.append(sep);
						}
					} catch (Exception e) {
						System.out.println(new StringBuilder("problem in path = ").append(i).toString());
						tableBody.append("problem in path = ");
						tableBody.append(sep);
					}
				}
				for (IPrmAttribute iAttribute : path) {
					String pathElementText = new StringBuilder(iAttribute.getParentIPrmClass().getName()).append(iAttribute.getName()).toString();
					if (!isProblematic) {
						try {
							double[] calculatedValues = sm.getCalculatedValues(iAttribute);
							pathValues.put(iAttribute, calculatedValues);
							pathElementText = new StringBuilder(pathElementText).append("[").toString();
							String coma = "";
							for (int a = 0; a < calculatedValues.length; a ++) {
								pathElementText = new StringBuilder(pathElementText).append(coma).append(calculatedValues[a]).toString();
								coma = ",";
							}
							pathElementText = new StringBuilder(pathElementText).append("]").toString();
						} catch (Exception ex) {
							isProblematic = true;
							ex.printStackTrace(System.out);
						}
					}
					if (file != null) {
						tableBody.append(pathElementText);
						if (isProblematic) {
							tableBody.append(" : problematic");
						}
						tableBody.append(sep);
					}
				}
			} catch (AbstractException ex) {
				isProblematic = true;
				if (ex.getMessage().contains("bad allocation")) {
					throw new AbstractException("Too less memory available for calculation, please increase heap size", "Insufficient Memory problem");
				}
			}
			tableBody.append(lineSep);
			PrmCalculationPath cpath = new PrmCalculationPath(i, this.source, this.target, pathValues, path);
			this.lastPathCalculationResults.add(cpath);
			// Every 64000 paths the rows so far go into their own file: paths 1 to 64000 to
			// out_1.csv, and the remainder later to out_2.csv. With exactly 64000 paths the final
			// file has only a header.
			if(i % 64000 == 0 && file != null) {
				StringBuilder fileTableHeader = new StringBuilder(tableHeader.toString());
				for (int j = 0; j < headerAttributes; j ++) {
					fileTableHeader.append("Attribute").append(j + 1);
					fileTableHeader.append(sep);
				}
				this.createExcelFile(new StringBuilder(fileTableHeader.toString())
						.append(lineSep)
						.append(tableBody.toString()).toString()
						, new StringBuilder(file).append("_").append(fileNumber).append(".csv").toString());
				tableBody = new StringBuilder();
				fileNumber = fileNumber +1;
			}
			i = i+1;
		}
		if (!(file == null)) {
			for (int j = 0; j < headerAttributes; j ++) {
				tableHeader.append("Attribute").append(j + 1);
				tableHeader.append(sep);
			}
			this.createExcelFile(new StringBuilder(tableHeader.toString())
					.append(lineSep)
					.append(tableBody.toString()).toString()
					, new StringBuilder(file).append("_").append(fileNumber).append(".csv").toString());
		}
	}
	/**
	 * Write and close errors are only printed, so callers are not told about a failed write.
	 */
	void createExcelFile(String text, String FilePath) {
		File selectedFile = new File(FilePath);
		FileOutputStream fos = null;
		
		try {

			fos = new FileOutputStream(selectedFile);
			fos.write(text.getBytes());
			
		} catch (IOException ex) {
			
			ex.printStackTrace();
			
		} finally {
			
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException ex) {
				
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Collects each discrete keep attribute once, across all creatable types.
	 */
	public ArrayList<Attribute> getAllKeepAttributes() {
		ArrayList<Attribute> list = new ArrayList<Attribute>();
		for (PrmClass prmClass : this.getPossibleIPrmsToCreate()) {
			for (Attribute attribute : prmClass.getAttributes()) {
				if (attribute.isDiscreteType() && attribute.isKeep() && !list.contains(attribute)) {
					list.add(attribute);
				}
			}
		}
		return list;
	}

	public IPrmAttribute getSource() {
		return source;
	}
	/**
	 * Both the old and the new source are notified, so the view can redraw both markers.
	 */
	public void setSource(IPrmAttribute source) {
		IPrmAttribute old = this.source;
		this.source = source;
		if (old != null) {
			old.notifySubscribers(ChangeState.DATACHANGED, null);
		}
		this.source.notifySubscribers(ChangeState.DATACHANGED, null);
	}
	public IPrmAttribute getTarget() {
		return target;
	}
	public void setTarget(IPrmAttribute target) {
		IPrmAttribute old = this.target;
		this.target = target;
		if (old != null) {
			old.notifySubscribers(ChangeState.DATACHANGED, null);
		}
		this.target.notifySubscribers(ChangeState.DATACHANGED, null);
	}
	public void changePathCalculation() {
		pathCalculation = !pathCalculation;
	}
	public boolean isPathCalulationAcivated() {
		return pathCalculation;
	}
	public boolean isPoclDeterministicCalculation() {
		return poclDeterministicCalculation;
	}
	public void setPoclDeterministicCalculation(boolean poclDeterministicCalculation) {
		this.poclDeterministicCalculation = poclDeterministicCalculation;
	}
	/**
	 * Widens the instance set once per influencing slot, in the order the slots are listed,
	 * following each slot in both directions. Example: source A with slots r1 and r2, where r1
	 * links A to B and r2 links B to C; after r1 the set is A, B and after r2 it is A, B, C. The
	 * abstract influence list is returned alongside it.
	 */
	public BiTuple<ArrayList<IPrmClass>, ArrayList<Object>> getConcreteInfluence(IPrmClass sourceInstance, Attribute attribute) {
		EMFCommunicator com = new EMFCommunicator(null, this);
		ArrayList<Object> abstractInfluence = com.getEcoreGenerator().getAbstractInfluenceForDerivedAttribute(attribute);
		ArrayList<PrmClass> influencingPrmClasses = new ArrayList<PrmClass>();
		ArrayList<ReferenceSlot> influencingReferenceSlots = new ArrayList<ReferenceSlot>();
		ArrayList<IPrmClass> influencingIntances = new ArrayList<IPrmClass>();
		influencingIntances.add(sourceInstance);
		for (Object obj : abstractInfluence) {
			if (obj instanceof PrmClass) {
				influencingPrmClasses.add((PrmClass) obj);
			} else if (obj instanceof ReferenceSlot) {
				influencingReferenceSlots.add((ReferenceSlot) obj);
			}
		}
		for (ReferenceSlot reference : influencingReferenceSlots) {
			ArrayList<IPrmClass> influencingIntancesNew = new ArrayList<IPrmClass>();
			for (IPrmClass iprmClass : influencingIntances) {
				influencingIntancesNew.add(iprmClass);
				ArrayList<IPrmReference> iRefs = iprmClass.getIPrmReferencesByReferenceSlot(reference);
				for(IPrmReference iRef : iRefs) {
					if (iRef.getParentIPrmClass() == iprmClass) {
						if(!influencingIntancesNew.contains(iRef.getChildIPrmClass())) {
							influencingIntancesNew.add(iRef.getChildIPrmClass());
						}
					} else {
						if(!influencingIntancesNew.contains(iRef.getParentIPrmClass())) {
							influencingIntancesNew.add(iRef.getParentIPrmClass());
						}
					}
				}
			}
			influencingIntances = influencingIntancesNew;
		}
		return new BiTuple<ArrayList<IPrmClass>, ArrayList<Object>>(influencingIntances, abstractInfluence);
	}
	/**
	 * Same expansion as above, but the abstract influence is computed for the source instance's
	 * type and the invariant.
	 */
	public BiTuple<ArrayList<IPrmClass>, ArrayList<Object>> getConcreteInfluence(IPrmClass sourceInstance,
			OCLInvariant inv) {
		EMFCommunicator com = new EMFCommunicator(null, this);
		ArrayList<Object> abstractInfluence = com.getEcoreGenerator().getAbstractInfluenceForInvariant(sourceInstance.getPrmClass(), inv);
		ArrayList<PrmClass> influencingPrmClasses = new ArrayList<PrmClass>();
		ArrayList<ReferenceSlot> influencingReferenceSlots = new ArrayList<ReferenceSlot>();
		ArrayList<IPrmClass> influencingIntances = new ArrayList<IPrmClass>();
		influencingIntances.add(sourceInstance);
		for (Object obj : abstractInfluence) {
			if (obj instanceof PrmClass) {
				influencingPrmClasses.add((PrmClass) obj);
			} else if (obj instanceof ReferenceSlot) {
				influencingReferenceSlots.add((ReferenceSlot) obj);
			}
		}
		for (ReferenceSlot reference : influencingReferenceSlots) {
			ArrayList<IPrmClass> influencingIntancesNew = new ArrayList<IPrmClass>();
			for (IPrmClass iprmClass : influencingIntances) {
				influencingIntancesNew.add(iprmClass);
				ArrayList<IPrmReference> iRefs = iprmClass.getIPrmReferencesByReferenceSlot(reference);
				for(IPrmReference iRef : iRefs) {
					if (iRef.getParentIPrmClass() == iprmClass) {
						if(!influencingIntancesNew.contains(iRef.getChildIPrmClass())) {
							influencingIntancesNew.add(iRef.getChildIPrmClass());
						}
					} else {
						if(!influencingIntancesNew.contains(iRef.getParentIPrmClass())) {
							influencingIntancesNew.add(iRef.getParentIPrmClass());
						}
					}
				}
			}
			influencingIntances = influencingIntancesNew;
		}
		return new BiTuple<ArrayList<IPrmClass>, ArrayList<Object>>(influencingIntances, abstractInfluence);
	}
	public boolean isPoclMode() {
		return poclMode;
	}
	public void setPoclMode(boolean poclMode) {
		this.poclMode = poclMode;
	}
	public double getDoubleEqualityRange() {
		return this.doubleEqualityRange;
	}
	public int getBurnInSamples() {
		return this.burnInSamples;
	}
	public boolean isExistenceActivated() {
		return this.existenceActivated;
	}
	public SamplingMethod getSamplingMethod() {
		return this.samplingMethod;
	}
	public int getTotalSamples() {
		return this.totalSamples;
	}
	/**
	 * If sampling names no SamplingMethod, the current method stays.
	 */
	public void setPOCLConfigurations(int samples, int burnIn, boolean exitenceActivated, double doubleRange, String sampling,
			int integerUniformJumpRange, int integerPrunedUniformJumpStep, double doubleUniformJumpRange, double booleanJumpProbability, boolean multithreading) {
		this.totalSamples = samples;
		this.burnInSamples = burnIn;
		this.existenceActivated = exitenceActivated;
		this.doubleEqualityRange = doubleRange;
		this.integerUniformJumpRange = integerUniformJumpRange;
		this.integerPrunedUniformJumpStep = integerPrunedUniformJumpStep;
		this.doubleUniformJumpRange = doubleUniformJumpRange;
		this.booleanJumpProbability = booleanJumpProbability;
		for (SamplingMethod m : SamplingMethod.values()) {
			if (m.toString().equals(sampling)) {
				this.samplingMethod = m;
			}
		}
		this.calculationMultithreading = multithreading;
	}
	/**
	 * Unlike the forward defaults, these leave existenceActivated unchanged.
	 */
	public void setDefaultMetroPolisSamplingConfigurations() {
		this.samplingMethod = SamplingMethod.METROPOLIS_HASTINGS;
		this.totalSamples = 10000;
		this.burnInSamples = 100;
		this.doubleEqualityRange = 0.1;
		this.integerUniformJumpRange = 6;
		this.integerPrunedUniformJumpStep = 1;
		this.doubleUniformJumpRange = 0.05;
		this.booleanJumpProbability = 0.3;
		this.calculationMultithreading = false;
	}
	public void setDefaultForwardSamplingConfigurations() {
		this.samplingMethod = SamplingMethod.FORWARD;
		this.totalSamples = 1000;
		this.burnInSamples = 0;
		this.existenceActivated = true;
		this.doubleEqualityRange = 0.1;
		this.integerUniformJumpRange = 6;
		this.integerPrunedUniformJumpStep = 1;
		this.doubleUniformJumpRange = 0.05;
		this.booleanJumpProbability = 0.3;
		this.calculationMultithreading = false;
	}
	/**
	 * Rejection sampling uses no jumps, so all four jump parameters become 0.
	 */
	public void setDefaultRejectionSamplingConfigurations() {
		this.samplingMethod = SamplingMethod.REJECTION;
		this.totalSamples = 1000;
		this.burnInSamples = 0;
		this.doubleEqualityRange = 0.1;
		this.integerUniformJumpRange = 0;
		this.integerPrunedUniformJumpStep = 0;
		this.doubleUniformJumpRange = 0;
		this.booleanJumpProbability = 0;
		this.calculationMultithreading = false;
	}
	public double getBooleanJumpProbability() {
		return booleanJumpProbability;
	}
	public void setBooleanJumpProbability(double booleanJumpProbability) {
		this.booleanJumpProbability = booleanJumpProbability;
	}
	public double getDoubleUniformJumpRange() {
		return doubleUniformJumpRange;
	}
	public void setDoubleUniformJumpRange(double doubleUniformJumpRange) {
		this.doubleUniformJumpRange = doubleUniformJumpRange;
	}
	public int getIntegerPrunedUniformJumpStep() {
		return integerPrunedUniformJumpStep;
	}
	public void setIntegerPrunedUniformJumpStep(int integerPrunedUniformJumpStep) {
		this.integerPrunedUniformJumpStep = integerPrunedUniformJumpStep;
	}
	public int getIntegerUniformJumpRange() {
		return integerUniformJumpRange;
	}
	public void setIntegerUniformJumpRange(int integerUniformJumpRange) {
		this.integerUniformJumpRange = integerUniformJumpRange;
	}
	public boolean isCalculationMultithreading() {
		return this.calculationMultithreading;
	}

	public void setCalculationMultithreading(boolean calculationMultithreading) {
		this.calculationMultithreading = calculationMultithreading;
	}
	/**
	 * The same path object is added only once.
	 */
	public void addToShowableCalculationPaths(PrmCalculationPath path) {
		if (!this.showableCalculationPaths.contains(path)) {
			this.showableCalculationPaths.add(path);
		}
	}
	
	/**
	 * A path that is no longer showable cannot stay on display either.
	 */
	public void removeShowableCalculationPaths(PrmCalculationPath path) {
		this.showableCalculationPaths.remove(path);
		this.removeCurrentlyShowingCalculationPaths(path);
	}
	/**
	 * Rejects both the same object and a path that isSame considers equal; subscribers are
	 * notified only when something is added.
	 */
	public void addToCurrentlyShowingCalculationPaths(PrmCalculationPath path) {
		if (!this.currenltyShowingCalculationPaths.contains(path)) {
			boolean duplicate = false;
			for (PrmCalculationPath p : this.currenltyShowingCalculationPaths) {
				if (p.isSame(path)) {
					duplicate = true;
					break;
				}
			}
			if (!duplicate) {
				this.currenltyShowingCalculationPaths.add(path);
				this.notifySubscribers(ChangeState.CALCULATIONPATHMAPPING, null);
			}
		}
	}
	/**
	 * Removes duplicates from the caller's list itself, adds the remaining paths to both lists,
	 * and notifies subscribers even if nothing was added.
	 */
	public void addToCurrentlyShowingCalculationPaths(ArrayList<PrmCalculationPath> paths) {
		ArrayList<PrmCalculationPath> duplicate = new ArrayList<PrmCalculationPath>();
		for (PrmCalculationPath path : this.currenltyShowingCalculationPaths) {
			for (PrmCalculationPath p : paths) {
				if (p == path || path.isSame(p)) {
					duplicate.add(p);
					continue;
				}
			}
		}
		paths.removeAll(duplicate);
		this.currenltyShowingCalculationPaths.addAll(paths);
		for (PrmCalculationPath path : paths) {
			if (!this.showableCalculationPaths.contains(path)) {
				this.showableCalculationPaths.add(path);
			}
		}
		this.notifySubscribers(ChangeState.CALCULATIONPATHMAPPING, null);
	}
	/**
	 * Notifies only when the path was actually displayed.
	 */
	public void removeCurrentlyShowingCalculationPaths(PrmCalculationPath path) {
		boolean remove = this.currenltyShowingCalculationPaths.remove(path);
		if (remove) {
			this.notifySubscribers(ChangeState.CALCULATIONPATHMAPPING, null);
		}
	}
	public ArrayList<PrmCalculationPath> getCurrenltyShowingCalculationPaths() {
		return new ArrayList<PrmCalculationPath>(this.currenltyShowingCalculationPaths);
	}
	public ArrayList<PrmCalculationPath> getShowableCalculationPaths() {
		return new ArrayList<PrmCalculationPath>(this.showableCalculationPaths);
	}
	public void clearShowableCalculationPaths(boolean update) {
		this.showableCalculationPaths.clear();
		this.currenltyShowingCalculationPaths.clear();
		if (update) {
			this.notifySubscribers(ChangeState.CALCULATIONPATHMAPPING, null);
		}
	}
	public void clearShowingCalculationPaths(boolean update) {
		this.currenltyShowingCalculationPaths.clear();
		if (update) {
			this.notifySubscribers(ChangeState.CALCULATIONPATHMAPPING, null);
		}
	}
	/**
	 * Labels paths A to Z, then A1 to Z1, then A2 and so on: the 27th path gets A1.
	 */
	public Hashtable<String, ArrayList<IPrmAttributeKinship>> getCurrentlyShowingCalculationPaths() {
		Hashtable<String, ArrayList<IPrmAttributeKinship>> table = new Hashtable<String, ArrayList<IPrmAttributeKinship>>();
		String afterChar = "";
		char c = 'A';
		int num = 0;
		for (PrmCalculationPath path : this.currenltyShowingCalculationPaths) {
			ArrayList<IPrmAttributeKinship> involvedAttributeRelations = path.getInvolvedAttributeRelations();
			String key = new StringBuilder().append(c).append(afterChar).toString();
			table.put(key, involvedAttributeRelations);
			if (c == 'Z') {
				c = 'A';
				num ++;
				afterChar = Integer.toString(num);
			} else {
				c ++ ;
			}
		}
		return table;
	}
	/**
	 * Here the letters advance only for paths that contain the attribute, so a label is that
	 * path's position among the matching paths.
	 */
	public ArrayList<BiTuple<String, double[]>> getAttributeValueFromCurrentlyShowingPaths(IPrmAttribute iAttribute) {
		ArrayList<BiTuple<String, double[]>> table = new ArrayList<BiTuple<String, double[]>>();
		String afterChar = "";
		char c = 'A';
		int num = 0;
		for (PrmCalculationPath path : this.currenltyShowingCalculationPaths) {
			if (path.isAttributePathElement(iAttribute)) {
				double[] value = path.getRoundedValue(iAttribute);
				String key = new StringBuilder().append(c).append(afterChar).toString();
				table.add(new BiTuple<String, double[]>(key, value));
				if (c == 'Z') {
					c = 'A';
					num ++;
					afterChar = Integer.toString(num);
				} else {
					c ++ ;
				}
			}
		}
		return table;
	}
	public ArrayList<BiTuple<String, Double>> getAttributeStateValueFromCurrentlyShowingPaths(
			IPrmAttribute iAttribute) {
		ArrayList<BiTuple<String, Double>> table = new ArrayList<BiTuple<String, Double>>();
		String afterChar = "";
		char c = 'A';
		int num = 0;
		for (PrmCalculationPath path : this.currenltyShowingCalculationPaths) {
			if (path.isAttributePathElement(iAttribute)) {
				double value = path.getRoundedStateValue(iAttribute);
				String key = new StringBuilder().append(c).append(afterChar).toString();
				table.add(new BiTuple<String, Double>(key, value));
				if (c == 'Z') {
					c = 'A';
					num ++;
					afterChar = Integer.toString(num);
				} else {
					c ++ ;
				}
			}
		}
		return table;
	}
	public ArrayList<PrmCalculationPath> getCalculationPaths(IPrmAttribute iAttribute) {
		ArrayList<PrmCalculationPath> table = new ArrayList<PrmCalculationPath>();
		for (PrmCalculationPath path : this.currenltyShowingCalculationPaths) {
			if (path.isAttributePathElement(iAttribute)) {
				table.add(path);
			}
		}
		return table;
	}
	/**
	 * Returns the first instance with that exact name, or null.
	 */
	public IPrmClass getIPrmClassByName(String name) {
		for (IPrmClass iprmClass : this.iPrmClasses) {
			if (iprmClass.getName().equals(name)) {
				return iprmClass;
			}
		}
		return null;
	}
	public void setDesignRationale(IPrmClass iprmClass, String designRationale) {
		iprmClass.setDesignRationale(designRationale);
		
	}
	
	/**
	 * The attribute's setter takes base first and power second.
	 */
	public void setMathematicalEvidence(IPrmAttribute iAttribute, double power, double base) {
		iAttribute.setMathematicalEvidence(base, power);
	}
	/**
	 * Clears all of the attribute's evidence, not only the mathematical part.
	 */
	public void removeMathematicalEvidence(IPrmAttribute iAttribute) {
		iAttribute.removeAllEvidences();
	}
	/**
	 * Estimates the network size in KiB at 8 bytes per value. For each discrete attribute: CPM
	 * cells times 8, plus per parent kinship the column count times 8, times the parent count for
	 * AVG, the parent count mod 5 for MIN or MAX, or once when there are no parents. Example: a
	 * 2x4 CPM gives 64, and an AVG kinship with 3 parents adds 96; 160 bytes divides down to 0.
	 */
	public int spaceRequiredForGenieForPath(int depth) {
		int unit = 8;
		int total = 0;
		ArrayList<ArrayList<IPrmAttribute>> possiblePaths = getPossiblePaths(this.source, this.target, this.getAllKeepAttributes(), depth);
		if (possiblePaths != null && !possiblePaths.isEmpty()) {
			ArrayList<IPrmAttribute> path = possiblePaths.get(0);
			try {
				SmileAdapter sm = new SmileAdapter(this.iPrmClasses, path, this.getAllKeepAttributes());
				// The found path is replaced by every attribute of the built network; if building
				// fails, the path itself is measured.
				path.clear();
				path.addAll(sm.getAttributesInNetwork());
			} catch (AbstractException ex) {
				ex.printStackTrace();
			}
			for (IPrmAttribute iPrmAttribute : path) {
				if (iPrmAttribute.getAttribute().isDiscreteType()) {
					Matrix<Double> cpm = iPrmAttribute.getAttribute().getCpd().getCpm();
					total += cpm.getColumnCount() * cpm.getRowCount() * unit;
					ArrayList<AttributeKinship> parentAttributeKinships = iPrmAttribute.getAttribute().getParentAttributeKinships();
					for (AttributeKinship kinship : parentAttributeKinships) {
						ArrayList<IPrmAttributeKinship> parentIPrmAttributeKinships = iPrmAttribute.getParentIPrmAttributeKinships();
						int nop = 0;
						for (IPrmAttributeKinship iKinship : parentIPrmAttributeKinships) {
							if (iKinship.getKinship() == kinship) {
								nop = nop +1;
							}
						}
						if (nop != 0) {
							switch (kinship.getAggregationFunction()) {
							case MIN:
								total += nop % 5 * cpm.getColumnCount() * unit;
								break;
							case MAX:
								total += nop % 5 * cpm.getColumnCount() * unit;
								break;
							case AVG:
								total += nop * cpm.getColumnCount() * unit;
								break;
							default:
								break;
							}
						} else {
							total += cpm.getColumnCount() * unit;
						}
					}
				}
			}
		}
		return total / 1024;
	}

	/**
	 * These only delegate to the matching IfElseTest builder, which works on this model.
	 */
	public void createIfElseTestCase() throws FaultyPostconditionException {
		IfElseTest test = new IfElseTest(this);
		test.createModel();
	}
	public void createIfElseTestCase80000() throws FaultyPostconditionException {
		IfElseTest test = new IfElseTest(this);
		test.createModel1();
	}
	public void createIfElseTestCase40000_Connected() throws FaultyPostconditionException {
		IfElseTest test = new IfElseTest(this);
		test.createModel2();
	}
	public void createIfElseTestCase80000_Connected() throws FaultyPostconditionException {
		IfElseTest test = new IfElseTest(this);
		test.createModel3();
	}
	/**
	 * Walks child kinships from the source depth-first, marks each one it follows as impacted, and
	 * skips visited and keep attributes. It has no goal, so it visits everything within depth.
	 * stopImpactThread stops the walk cooperatively, and finish is set even after a stop.
	 */
	private class ImpactThread extends Thread {

		private int depth;
		/**
		 * Both flags are volatile so that a stop request and the finished state are seen across
		 * threads.
		 */
		private volatile boolean run;
		private volatile boolean finish;
		public ImpactThread(int depth) {
			this.run = true;
			this.depth = depth;
		}
		public boolean isRunning() {
			return this.run;
		}
		public void stopImpactThread() {
			this.run = false;
		}
		public boolean isFinished() {
			return this.finish;
		}
		@Override
		public void run() {
			populateImpactTillGoal(source, getAllKeepAttributes(), new ArrayList<IPrmAttribute>(), depth);
			this.finish = true;
		}
		private void populateImpactTillGoal(IPrmAttribute startAttribute, ArrayList<Attribute> keeps,
				ArrayList<IPrmAttribute> path, int depth) {
			try {
				if (this.run) {
					if (path.contains(startAttribute)) {
						return;
					}
					if (path.size() >= depth) {
						return;
					}
					ArrayList<IPrmAttributeKinship> childIPrmAttributeKinships = startAttribute.getChildIPrmAttributeKinships();
					for(int i = 0; i < childIPrmAttributeKinships.size(); i ++ ) {
						if(!this.run) {
							return;
						}
						IPrmAttributeKinship iKinship = childIPrmAttributeKinships.get(i);
						IPrmAttribute childAttribute = iKinship.getChildIPrmAttribute();
						if(!path.contains(childAttribute) && !keeps.contains(childAttribute.getAttribute())) {
							// The kinship is marked before descending, so it stays marked even if
							// the walk stops inside the subtree.
							iKinship.setIsImpacted(true);
							path.add(startAttribute);
							populateImpactTillGoal(childAttribute, keeps, new ArrayList<IPrmAttribute>(path), depth);
							path.remove(startAttribute);
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
