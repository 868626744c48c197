/*
 * Turns a set of PRM classes into an Ecore package, fills the IPRM instances with existence
 * distributions, attribute distributions or constants, and runs a sampler over them. The
 * constructor registers the OCL delegates and builds the package and its lookup tables. After
 * setConfigurations, run prepares the inputs in doProbability, starts the chosen sampler on its
 * own thread, waits for it, and copies the sampler's result maps into this object's fields, where
 * the public getters read them. deterministicSample follows the same path with one sample and
 * threshold-based values. createConcreteModelForOCLConsole builds EMF objects and links for the
 * instances and can write them as XMI.
 */
package norteren.model.iprm;

import abstractmodeller.model.prm.Attribute;
import abstractmodeller.model.prm.ECoreGenerator;
import abstractmodeller.model.prm.OCLFunctionParameter;
import abstractmodeller.model.prm.OCLInvariant;
import abstractmodeller.model.prm.PrmClass;
import abstractmodeller.model.prm.ReferenceSlot;
import abstractmodeller.model.prm.probabilty.BernoulliProbabilityFunction;
import abstractmodeller.model.prm.probabilty.ProbabilityFunction;
import abstractmodeller.throwables.exceptions.InCompatibleException;
import abstractmodeller.utilities.BiTuple;
import abstractmodeller.utilities.DSOLProbability;
import abstractmodeller.utilities.Equation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EOperation;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EValidator;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.EcoreResourceFactoryImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.ocl.ecore.delegate.OCLInvocationDelegateFactory;
import org.eclipse.ocl.ecore.delegate.OCLSettingDelegateFactory;
import org.eclipse.ocl.ecore.delegate.OCLValidationDelegateFactory;

/**
 * Builds an Ecore model from the PRM classes, prepares the distributions and
 * constant values of the IPRM instances and runs a sampler over them.
 * It also creates concrete EMF models of the IPRM instances for the OCL console.
 */
public class EMFCommunicator implements Runnable {

	// Meta model classes.
	private ArrayList<PrmClass> prmClasses; 
	/**
	 * The IPRM instances that receive existence distributions, attribute distributions and
	 * constants, and that become EMF objects in the concrete model.
	 */
	private ArrayList<IPrmClass> iprmClasses;
	/**
	 * Produced by the ECoreGenerator in the constructor; doProbability and
	 * doDeterministicProbability later add derived invariant attributes to its classes.
	 */
	private EPackage modelPackage;

	// DB hashtables
	private Hashtable<PrmClass , EClass> dbClass  = new Hashtable<PrmClass , EClass>();
	/**
	 * Replaced in createEcoreModelPackage by the generator's own table, so the empty instance
	 * created here only exists until the constructor runs.
	 */
	private Hashtable<ReferenceSlot , EReference> dbRef = new Hashtable<ReferenceSlot , EReference>();
	private Hashtable<Attribute , EStructuralFeature> dbAttribute = new Hashtable<Attribute , EStructuralFeature>();
	/**
	 * This class never fills this table; it only hands it to package classes through getExistence.
	 */
	private Hashtable<Object , ArrayList<Boolean>> existence = new Hashtable<>();
	/**
	 * Replaced as a whole by the sampler's map when sampling ends, so references taken earlier do
	 * not see the new results.
	 */
	private Hashtable<IPrmAttribute , ArrayList<Object>> attributeValues = new Hashtable<IPrmAttribute, ArrayList<Object>>();
	/**
	 * Per instance and invariant, the values the sampler collected; read through
	 * getInvariantValues, which returns an empty list for missing keys.
	 */
	private Hashtable<IPrmClass , Hashtable<OCLInvariant , ArrayList<Double>>> invariantValuesMap = new Hashtable<IPrmClass , Hashtable<OCLInvariant , ArrayList<Double>>>();
	/**
	 * Links each pOCL invariant to the derived Boolean attribute created for it, so samplers can
	 * read invariant results from EMF objects.
	 */
	private Hashtable<OCLInvariant , EAttribute> invariantAttributeMap = new Hashtable<OCLInvariant , EAttribute>();
	private Hashtable<IPrmClass , Hashtable<ReferenceSlot , ArrayList<ArrayList<IPrmClass>>>> derivedRelationsValuesMap = new Hashtable<IPrmClass , Hashtable<ReferenceSlot , ArrayList<ArrayList<IPrmClass>>>>();

	// paths for resources.
	private String path;

	// configurations.
	private int totalSamples;
	/**
	 * Used only by the Metropolis-Hastings sampler.
	 */
	private int burnInSamples;
	/**
	 * Passed to the rejection and Metropolis-Hastings samplers, not to the forward sampler.
	 */
	private double doubleEqualityRange;
	/**
	 * These jump settings reach only the Metropolis-Hastings sampler and stay 0 until
	 * setConfigurations is called.
	 */
	private int integerUniformJumpRange = 0;
	private int integerPrunedUniformJumpStep = 0;
	private double doubleUniformJumpRange = 0;
	private double booleanJumpProbability = 0;
	/**
	 * Kept unless setConfigurations receives a string that matches one of the enum constants.
	 */
	private IPrm.SamplingMethod samplingMethod = IPrm.SamplingMethod.FORWARD;
	/**
	 * When false, every instance and reference gets a distribution from getBernoulliDist(1.0)
	 * instead of one built from its existence probability.
	 */
	private boolean existenceActivated = true;
	/**
	 * Passed to the rejection and forward samplers; the Metropolis-Hastings sampler always
	 * receives false.
	 */
	private boolean multithreading;
	
	// internal data objects
	private ECoreGenerator ecoreGenerator;
	private String oclDelegateURI = null;

	/**
	 * Null until run creates a sampler; getNumberOfSamplesPerformed, isSamplingFinished and
	 * getException depend on whether it is set.
	 */
	private AbstractSampler sampler;
	/**
	 * Raised by stopSampler, setInterrupted or a failed preparation; doProbability checks it
	 * before each instance, and run creates no sampler once it is set.
	 */
	private boolean interrupted;
	
	/**
	 * Null when the three-argument constructor is used, in which case run skips
	 * updatedCalculatedValues.
	 */
	private IPrm iprm;

	/**
	 * Set at the end of run, after the result maps have been copied; isSamplingFinished requires
	 * it together with the sampler's own flag.
	 */
	private boolean finish;

	// A failure of the preparation, before any sampler exists.
	private Exception exception;
	
	/**
	 * Construct tool by given parameters.
	 * @param iprmFilePath Path of the model file, used for the written ecore file.
	 * @param iprm The IPRM to sample.
	 */
	public EMFCommunicator(String iprmFilePath, IPrm iprm) {
		// The possible IPRM classes act as the PRM classes of the Ecore package; this.iprm is
		// assigned only after the delegated constructor has already built that package.
		this (iprm.getPossibleIPrmsToCreate(), iprm.getOriginalIPrmClasses(), iprmFilePath);
		this.iprm = iprm;
	}

	/**
	 * Registers the global OCL invocation, setting and validation delegate factories under the OCL
	 * annotation URI, the same source used on the derivation annotations added later, and then
	 * builds and saves the Ecore package.
	 */
	public EMFCommunicator(ArrayList<PrmClass> classes, ArrayList<IPrmClass> iprmClasses, String path) {
		this.prmClasses = classes;
		this.iprmClasses = iprmClasses;
		this.path = path;

		// register the OCL delegates.
		EOperation.Internal.InvocationDelegate.Factory.Registry.INSTANCE.put("http://www.eclipse.org/emf/2002/Ecore/OCL", new OCLInvocationDelegateFactory.Global());
		EStructuralFeature.Internal.SettingDelegate.Factory.Registry.INSTANCE.put("http://www.eclipse.org/emf/2002/Ecore/OCL", new OCLSettingDelegateFactory.Global());
		EValidator.ValidationDelegate.Registry.INSTANCE.put("http://www.eclipse.org/emf/2002/Ecore/OCL", new OCLValidationDelegateFactory.Global());

		// Default sample count until setConfigurations replaces it.
		totalSamples = 1000;

		createEcoreModelPackage();
	}

	/**
	 * Setter for solution configurations.
	 * @param samples Number of samples.
	 * @param burnIn burnIn of samples. (Metropolis Hastings Options)
	 */
	public void setConfigurations(int samples, int burnIn, boolean exitenceActivated, double rangeForEquality, String sampling, int rangeForIntegerJump , int intergerJumpStep, double rangeForDoubleJump, double probForBooleanJump, boolean multithread) {
		// All numeric settings are stored as given, without checks on sign or range.
		this.totalSamples = samples;
		this.burnInSamples = burnIn;
		this.existenceActivated = exitenceActivated;
		this.doubleEqualityRange = rangeForEquality;
		this.integerUniformJumpRange = rangeForIntegerJump;
		this.integerPrunedUniformJumpStep = intergerJumpStep;
		this.doubleUniformJumpRange = rangeForDoubleJump;
		this.booleanJumpProbability = probForBooleanJump;

		// The sampling name must equal a constant's toString exactly (case-sensitive); if no
		// constant matches, the previous method stays in force.
		for (IPrm.SamplingMethod m : IPrm.SamplingMethod.values()) {
			if (m.toString().equals(sampling)) {
				samplingMethod = m;
			}
		}

		this.multithreading = multithread;
	}

	/**
	 * Start new sampling process. Use in a thread.
	 */
	public void run() {
		// Steps run in a fixed order: build the distributions, create one sampler, wait for it,
		// copy its results, then set finish.
		try {
			interrupted = false;
			// Requests a garbage collection before the distributions, which are sized by
			// totalSamples, are allocated.
			System.gc();
		
			// May end early when interrupted is raised, in which case no sampler is created for
			// this run.
			doProbability();

			if (!interrupted) {

				sampler = null;
				// Exactly one sampler is built, chosen by samplingMethod; the rejection and
				// forward samplers start at index 0 and receive the multithreading flag.
				if (samplingMethod == IPrm.SamplingMethod.REJECTION) {

					sampler = new RejectionSampler(0, totalSamples , multithreading , doubleEqualityRange , this);
				} else if (samplingMethod == IPrm.SamplingMethod.FORWARD) {

					sampler = new ForwardSampler(0, totalSamples , multithreading , this);					
				} else if (samplingMethod == IPrm.SamplingMethod.METROPOLIS_HASTINGS) {

					// Metropolis-Hastings gets the burn-in, the equality range and all jump
					// settings, with multithreading fixed to false.
					sampler = new MetropolisHastingsSampler(burnInSamples, totalSamples, false , doubleEqualityRange , integerUniformJumpRange , integerPrunedUniformJumpStep, doubleUniformJumpRange, booleanJumpProbability , this);					
				}

				// The sampler runs on its own thread while this thread polls its finished flag
				// every 100 ms; an interrupted sleep is ignored.
				Thread thread = new Thread(sampler);
				thread.start();

				while (!sampler.isSamplingFinished()) {
					try{
						Thread.sleep(100);
					}catch(Exception ex){};
				}

				// Results are taken from the sampler only after it reports finished, so the
				// getters never read a half-filled map from this run.
				this.attributeValues = sampler.getAttributeValues();
				this.invariantValuesMap = sampler.getInvariantValuesMap();
				this.derivedRelationsValuesMap = sampler.getDerivedRelationsValuesMap();
				
				// Lets the IPRM refresh its computed values now that the maps hold this run's
				// results.
				if (iprm != null) {
					iprm.updatedCalculatedValues();
				}
			}
			// Set even when doProbability stopped early; isSamplingFinished still needs a sampler
			// as well.
			this.finish = true;
		} catch (InCompatibleException ex) {
			ex.printStackTrace();
			// The run ends as interrupted, so callers polling it stop, and getException gives why.
			this.exception = ex;
			interrupted = true;
		}
	}
	
	/**
	 * Only raises the flag; in this class it is read before each instance in doProbability and
	 * before a sampler is created.
	 */
	public void stopSampler() {
		interrupted = true;
	}
	
	public boolean isSamplingInterrupted() {
		return interrupted;
	}

	/**
	 * Returns -1 as long as no sampler has been created.
	 */
	public int getNumberOfSamplesPerformed() {
		if (sampler != null) {
			return sampler.getNumberOfSamplesPerformed();
		} else {
			return -1;
		}
	}

	/**
	 * True only when the sampler is done and run has reached its end, which means the result maps
	 * have already been copied.
	 */
	public boolean isSamplingFinished() {
		if (sampler != null) {
			if (sampler.isSamplingFinished() && this.finish == true) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Generate a single sample from deterministic values.
	 * That is do not involve random numbers.
	 * @throws InCompatibleException 
	 */
	public void deterministicSample() throws InCompatibleException{
		// create probability
		doDeterministicProbability();

		// One sample, no multithreading; startSampling is called on this thread, and the polling
		// loop returns at once if the work finished before the call returned.
		AbstractSampler dSampler = new ForwardSampler(0, 1, false , this);
		dSampler.startSampling();
		while (!dSampler.isSamplingFinished()) {
			try{
				Thread.sleep(100);
			}catch(Exception ex){};
		}

		
		// As in run, the results replace this object's maps only after the sampler reports
		// finished.
		this.attributeValues = dSampler.getAttributeValues();
		this.invariantValuesMap = dSampler.getInvariantValuesMap();
		this.derivedRelationsValuesMap = dSampler.getDerivedRelationsValuesMap();
	}

	/**
	 * Internal method for probability creation.
	 * @throws InCompatibleException 
	 */
	private void doProbability() throws InCompatibleException {

		// add meta model classes invariants pOCL Classes version to ecore.
		for (PrmClass prmClass : dbClass.keySet()) {
			// Each pOCL invariant of a class, including those from getAllPOCLInvariants, becomes a
			// Boolean attribute named class_invariant; for example, invariant "up" on class
			// "Server" gives "Server_up".
			EClass eClass = dbClass.get(prmClass);
			for(OCLInvariant inv : prmClass.getAllPOCLInvariants()) {

				// Derived and volatile, so the attribute has no stored value and is computed from
				// the OCL derivation annotation through the setting delegate registered in the
				// constructor.
				EAttribute eInv = EcoreFactory.eINSTANCE.createEAttribute();
				eInv.setName(prmClass.getName() + "_" + inv.getName());
				eInv.setUpperBound(1);
				eInv.setLowerBound(1);
				eInv.setEType(EcorePackage.eINSTANCE.getEBooleanObject());
				eInv.setDerived(true);
				eInv.setVolatile(true);
				
				// The annotation source matches the URI the delegates are registered under, and
				// the "derivation" detail holds the invariant body.
				EAnnotation driveAnnotation = EcoreFactory.eINSTANCE.createEAnnotation();
				driveAnnotation.setSource("http://www.eclipse.org/emf/2002/Ecore/OCL");
				driveAnnotation.getDetails().put("derivation", inv.getBody());
				eInv.getEAnnotations().add(driveAnnotation);

				eClass.getEStructuralFeatures().add(eInv);
				// Only invariants declared in this class's own getPOCLInvariants are mapped; the
				// others still get an attribute but no map entry.
				if (prmClass.getPOCLInvariants().contains(inv)) {
					invariantAttributeMap.put(inv, eInv);
				}
			}
		}

		// interrupted is checked before each instance, so stopping leaves some instances prepared
		// and others not.
		for (IPrmClass iprmClass : iprmClasses) {
			if (interrupted) {
				break;
			}
			// existence.
			if (existenceActivated) {
				// The instance's existence probability together with totalSamples gives the
				// distribution built by getEAATBernoulliDist.
				double instanceExistence = iprmClass.getExistence();

				iprmClass.setExistenceDistribution(DSOLProbability.getEAATBernoulliDist(instanceExistence, totalSamples));
			} else {
				// default state, try to contruct instance in all possible times.
				iprmClass.setExistenceDistribution(DSOLProbability.getBernoulliDist(1.0));
			}

			// attribute values.
			for (IPrmAttribute iAttribute : iprmClass.getIPrmAttributes()) {

				// Only pOCL attributes that are not derived are prepared; derived ones are left to
				// the sampler.
				if (iAttribute.ispOCL() && !iAttribute.getAttribute().isPoclDerived()) {

					String pOCLStatement = iAttribute.getpOCLStatement();

					ProbabilityFunction pf = null;
					// Non-mathematical attributes are parsed from their statement text;
					// mathematical ones take getMathValue as a constant.
					if (!iAttribute.getAttribute().getBaseAttribute().isMathematical()) {
						// Non-empty continuous evidence replaces the pOCL statement.
						String evidenceStatement = iAttribute.getContinuousEvidence();
						if (evidenceStatement != null && !evidenceStatement.equals("")) {
							pOCLStatement = evidenceStatement;
						}

						// Lowercased before it is matched with startsWith against the function
						// names.
						pOCLStatement = pOCLStatement.toLowerCase();

						// Keeps only the text after the last CR and then after the last LF, so
						// "x\r\nnormal(1,2)" becomes "\nnormal(1,2)" and then "normal(1,2)".
						if (pOCLStatement.contains("\r")) {
							int index = pOCLStatement.lastIndexOf("\r");
							pOCLStatement = pOCLStatement.substring(index + 1);
						}

						if (pOCLStatement.contains("\n")) {
							int index = pOCLStatement.lastIndexOf("\n");
							pOCLStatement = pOCLStatement.substring(index + 1);
						}

						pOCLStatement = pOCLStatement.replaceAll("\n", "");
						pOCLStatement = pOCLStatement.replaceAll("\r", "");

						// The first function in list order whose name starts the statement is
						// used; later functions are not checked.
						ArrayList<ProbabilityFunction> allProbabilityFunctions = Equation.getAllProbabilityFunctions();
						for (ProbabilityFunction func : allProbabilityFunctions) {
							if (pOCLStatement.startsWith(func.getName())) {
								pf = func;
								// replace drops every occurrence of the name and every
								// parenthesis, not just the outer ones; for example "normal(mu,
								// 2)" becomes "mu, 2" and is split into "mu" and " 2".
								pOCLStatement = pOCLStatement.replace(func.getName(), "");
								pOCLStatement = pOCLStatement.replace("(", "");
								pOCLStatement = pOCLStatement.replace(")", "");
								pOCLStatement = pOCLStatement.trim();
								String[] split = pOCLStatement.split(",");
								double[] params = new double[split.length];

								for (int i = 0; i < split.length; i++) {
									// Each argument is solved as an equation for this attribute;
									// an InCompatibleException thrown here ends the run through
									// the catch in run.
									params[i] = iAttribute.getSolvedEquation(split[i]);
								}
								// The distribution holds as many draws as totalSamples.
								iAttribute.setDistribution(func.getDistribution(params, totalSamples));
								break;
							}
						}

						// This runs when no distribution name matched, so the statement is read as
						// a literal constant.
						if (pf == null) {
							iAttribute.setConstantValue(parseConstant(iAttribute.getAttribute().getPOCLType(), pOCLStatement));
						}
					}else {
						iAttribute.setConstantValue(iAttribute.getMathValue());
					}
				}
			}
			// generate EAATs for references.
			for (IPrmReference iRef : iprmClass.getIPrmReferences()) {

				// A reference is handled only by its parent instance, so a reference listed on a
				// non-parent instance is skipped here.
				if (iRef.getParentIPrmClass() == iprmClass) {
					if (existenceActivated) {
						double instanceExistence = iRef.getExistence();

						iRef.setExistenceDistribution(DSOLProbability.getEAATBernoulliDist(instanceExistence, totalSamples));
					} else {
						// default state, try to contruct instance in all possible times.
						iRef.setExistenceDistribution(DSOLProbability.getBernoulliDist(1.0));
					}
				}
			}

			// Called after the instance's existence, attributes and references have been prepared,
			// with the same sample count.
			iprmClass.setLocalIEAttributes(totalSamples);
		}
	}

	/**
	 * Internal method for probability creation. This only creates deterministic values.
	 * @throws InCompatibleException 
	 */
	private void doDeterministicProbability() throws InCompatibleException {

		// add meta model classes invariants pOCL Classes version to ecore.
		for (PrmClass prmClass : dbClass.keySet()) {
			EClass eClass = dbClass.get(prmClass);
			// Unlike doProbability, only the class's own invariants are used here, so each one
			// created here also goes into invariantAttributeMap.
			for(OCLInvariant inv : prmClass.getPOCLInvariants()) {

				EAttribute eInv = EcoreFactory.eINSTANCE.createEAttribute();
				eInv.setName(prmClass.getName() + "_" + inv.getName());
				eInv.setUpperBound(1);
				eInv.setLowerBound(1);
				eInv.setEType(EcorePackage.eINSTANCE.getEBooleanObject());
				eInv.setDerived(true);
				eInv.setVolatile(true);

				EAnnotation driveAnnotation = EcoreFactory.eINSTANCE.createEAnnotation();
				driveAnnotation.setSource("http://www.eclipse.org/emf/2002/Ecore/OCL");
				driveAnnotation.getDetails().put("derivation", inv.getBody());
				eInv.getEAnnotations().add(driveAnnotation);

				eClass.getEStructuralFeatures().add(eInv);
				if (prmClass.getPOCLInvariants().contains(inv)) {
					invariantAttributeMap.put(inv, eInv);
				}
			}
		}

		// There is no interrupted check in this loop; all instances are processed.
		for (IPrmClass iprmClass : iprmClasses) {
			// existence.
			if (iprmClass.getExistence() >= 0.5) {
				iprmClass.setExistenceDistribution(DSOLProbability.getEAATBernoulliDist(1.0, 1));
			} else {
				iprmClass.setExistenceDistribution(DSOLProbability.getEAATBernoulliDist(0.0, 1));
			}

			// attribute values.
			for (IPrmAttribute iAttribute : iprmClass.getIPrmAttributes()) {

				if (iAttribute.ispOCL() && !iAttribute.getAttribute().isPoclDerived()) {

					if (!iAttribute.getAttribute().getBaseAttribute().isMathematical()) {

						String pOCLStatement = iAttribute.getpOCLStatement();
						String evidenceStatement = iAttribute.getContinuousEvidence();
						if (evidenceStatement != null && !evidenceStatement.equals("")) {
							pOCLStatement = evidenceStatement;
						}

						pOCLStatement = pOCLStatement.toLowerCase();

						if (pOCLStatement.contains("\r")) {
							int index = pOCLStatement.lastIndexOf("\r");
							pOCLStatement = pOCLStatement.substring(index + 1);
						}
						if (pOCLStatement.contains("\n")) {
							int index = pOCLStatement.lastIndexOf("\n");
							pOCLStatement = pOCLStatement.substring(index + 1);
						}

						pOCLStatement = pOCLStatement.replaceAll("\n" , "");
						pOCLStatement = pOCLStatement.replaceAll("\r" , "");

						ProbabilityFunction pf = null;
						ArrayList<ProbabilityFunction> allProbabilityFunctions = Equation.getAllProbabilityFunctions();
						for (ProbabilityFunction func : allProbabilityFunctions) {
							if (pOCLStatement.startsWith(func.getName())) {
								pf = func;

								pOCLStatement = pOCLStatement.replace(func.getName(), "");
								pOCLStatement = pOCLStatement.replace("(", "");
								pOCLStatement = pOCLStatement.replace(")", "");
								pOCLStatement = pOCLStatement.trim();
								String[] split = pOCLStatement.split(",");

								double[] params = new double[split.length];
								for (int i = 0; i < split.length; i++) {
									params[i] = iAttribute.getSolvedEquation(split[i]);
								}

								// getDeterminsticParameter picks which argument stands for the
								// value; a Bernoulli argument of 0.7 gives true and exactly 0.5
								// gives false.
								double constantValue = params[func.getDeterminsticParameter()];
								if (pf instanceof BernoulliProbabilityFunction) {
									if (constantValue > 0.5) {
										iAttribute.setConstantValue(true);
									}else{
										iAttribute.setConstantValue(false);
									}
								} else if (iAttribute.getAttribute().getPOCLType() == OCLFunctionParameter.ParameterType.INT) {
									// an INT attribute's EMF feature refuses a Double
									iAttribute.setConstantValue((int) Math.round(constantValue));
								} else if (iAttribute.getAttribute().getPOCLType() == OCLFunctionParameter.ParameterType.LONG) {
									// and a LONG attribute's too
									iAttribute.setConstantValue(Math.round(constantValue));
								} else {
									iAttribute.setConstantValue(constantValue);
								}
								break;
							}
						}

						if (pf == null) {
							iAttribute.setConstantValue(parseConstant(iAttribute.getAttribute().getPOCLType(), pOCLStatement));
						}
					} else {
						iAttribute.setConstantValue(iAttribute.getMathValue());
					}
				}
			}
			// generate EAATs for references.
			for (IPrmReference iRef : iprmClass.getIPrmReferences()) {

				if (iRef.getParentIPrmClass() == iprmClass) {
					if (iRef.getExistence() >= 0.5) {
						iRef.setExistenceDistribution(DSOLProbability.getEAATBernoulliDist(1.0, 1));
					} else {
						iRef.setExistenceDistribution(DSOLProbability.getEAATBernoulliDist(0.0, 1));
					}
				}
			}
			// One local sample, matching the one-draw existence distributions above.
			iprmClass.setLocalIEAttributes(1);
		}
	}

	
	/**
	 * Create Hashtables and ECore model from given Abstract Model.
	 * The ecore model is saved when a path is given.
	 */
	private void createEcoreModelPackage() {

		// create Model package to Ecore metamodel.
		ecoreGenerator = new ECoreGenerator(prmClasses,false);
		// The generator's tables replace the initial empty ones, so lookups always go through the
		// generator's Ecore objects.
		this.modelPackage = ecoreGenerator.getModelPackage();
		this.dbAttribute = ecoreGenerator.getDbAttribute();
		this.dbClass = ecoreGenerator.getDbClass();
		this.dbRef = ecoreGenerator.getDbReference();

		// write out the ecore model.
		// ModelPackage
		URI uri1 = null;
		// "model.iEaat" becomes "model.ecore" because replace changes every "iEaat" in the path;
		// any other path gets ".ecore" added, and a null path maps to temp.ecore.
		if (path != null) {
			if (path.contains(".iEaat")) {
				uri1 = URI.createFileURI(path.replace("iEaat", "ecore"));
			} else {
				uri1 = URI.createFileURI(path + ".ecore");
			}
		} else {
			uri1 = URI.createFileURI("temp.ecore");
		}

		ResourceSet resourceSet1 = new ResourceSetImpl();
		resourceSet1.getResourceFactoryRegistry().getExtensionToFactoryMap().put("ecore", new EcoreResourceFactoryImpl());

		// Get the resource
		Resource resource1 = resourceSet1.createResource(uri1);

		// The package goes into the resource even when there is no path, but it is saved only when
		// a path is given; a write failure is printed and does not stop construction.
		resource1.getContents().add(this.modelPackage);
		try {

			if (path != null) {
				resource1.save(null);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}

	}

	public ECoreGenerator getEcoreGenerator() {
		return ecoreGenerator;
	}

	/**
	 * Attribute values are worked out from the statements in the same way as
	 * doDeterministicProbability, without sampling; the tuple holds mainClass's object, or null if
	 * it was not given or not created, and the factory.
	 */
	public BiTuple<EObject, EFactory> createConcreteModelForOCLConsole(IPrmClass mainClass, String cPath, boolean createHundredElementManySolution) {

		Hashtable<IPrmClass , EObject> sampleDB = new Hashtable<IPrmClass , EObject>(); 

		// XMI Model Package
		EFactory modelFactory = modelPackage.getEFactoryInstance();

		// Elements
		for (IPrmClass iprmClass : iprmClasses) {

			// When the flag is set, instances with existence below 0.5 are skipped; when it is
			// clear, every instance is created.
			if (createHundredElementManySolution && (!createHundredElementManySolution || !(iprmClass.getExistence() >= 0.5))) {
				continue;
			}

			PrmClass prmClass = iprmClass.getPrmClass();

			EClass eClass = dbClass.get(prmClass);
			EObject eObject = modelFactory.create(eClass);
			sampleDB.put(iprmClass, eObject);

			for (IPrmAttribute iAttribute : iprmClass.getIPrmAttributes()) {

				// Stays null for non-pOCL and derived attributes, so no value is set on them.
				Object value = null;
				if (iAttribute.ispOCL() && !iAttribute.getAttribute().isPoclDerived()) {

					if (!iAttribute.getAttribute().getBaseAttribute().isMathematical()) {

						String pOCLStatement = iAttribute.getpOCLStatement();
						String evidenceStatement = iAttribute.getContinuousEvidence();
						if (evidenceStatement != null && !evidenceStatement.equals("")) {
							pOCLStatement = evidenceStatement;
						}

						// Unlike the preparation methods, the statement is used without being cut
						// to its last line.
						pOCLStatement = pOCLStatement.toLowerCase();
						ProbabilityFunction pf = null;
						ArrayList<ProbabilityFunction> allProbabilityFunctions = Equation.getAllProbabilityFunctions();
						for (ProbabilityFunction func : allProbabilityFunctions) {
							if (pOCLStatement.startsWith(func.getName())) {
								pf = func;

								pOCLStatement = pOCLStatement.replace(func.getName(), "");
								pOCLStatement = pOCLStatement.replace("(", "");
								pOCLStatement = pOCLStatement.replace(")", "");
								pOCLStatement = pOCLStatement.trim();
								String[] split = pOCLStatement.split(",");

								double[] params = new double[split.length];
								for (int i = 0; i < split.length; i++) {
									// A parameter that cannot be solved is printed and stays 0.0,
									// so a value is still produced.
									try {
										params[i] = iAttribute.getSolvedEquation(split[i]);
									} catch (InCompatibleException ex) {
										ex.printStackTrace();
									}
								}
								double constantValue = params[func.getDeterminsticParameter()];
								if (pf instanceof BernoulliProbabilityFunction) {
									if (constantValue > 0.5) {
										value = true;
									}else{
										value = false;
									}
								} else if (iAttribute.getAttribute().getPOCLType() == OCLFunctionParameter.ParameterType.INT) {
									// Math.round rounds half up, so 2.5 gives 3 and -2.5 gives -2.
									value = (int) Math.round(constantValue);
								} else if (iAttribute.getAttribute().getPOCLType() == OCLFunctionParameter.ParameterType.LONG) {
									value = Math.round(constantValue);
								} else {
									value = constantValue;
								}
								break;
							}
						}

						if (pf == null) {
							value = parseConstant(iAttribute.getAttribute().getPOCLType(), pOCLStatement);
						}
					} else {
						value = iAttribute.getMathValue();
					}
				}
				// set the value on the matching attribute.

				if (value!= null) {
					// iterate classes properties and find by name.
					try{
						// Matched by exact name over all attributes, including inherited ones; any
						// exception while setting is swallowed, so the attribute keeps its
						// default.
						for (EAttribute eAttribute : eClass.getEAllAttributes()) {
							if (eAttribute.getName().equals(iAttribute.getName())) {
								if (iAttribute.getAttribute().getPOCLType() == OCLFunctionParameter.ParameterType.INT && value instanceof Long) {
									// A Long going to an INT attribute is rebuilt as an Integer
									// through its text, so 7L becomes 7.
									Integer var = Integer.parseInt(value + "");
									eObject.eSet(eAttribute, var);
								}else{
									eObject.eSet(eAttribute, value);
								}
								break;
							}
						}
					}catch(Exception ex){}
				}
			}
			// Any attribute named "name" or "ID", in any case, is overwritten; a name comes out
			// as, for example, "srv1 (Server)".
			for (EAttribute eAttribute : eClass.getEAllAttributes()) {
				if (eAttribute.getName().equalsIgnoreCase("name")) {
					eObject.eSet(eAttribute, iprmClass.getName() + " (" + iprmClass.getPrmClass().getName() + ")");
				} else if (eAttribute.getName().equalsIgnoreCase("ID")) {
					eObject.eSet(eAttribute,iprmClass.id);
				}
			}
		}

		// relations
		for (IPrmClass iprmClass : sampleDB.keySet()){
			// Links are made only from instances that were created, and only on the parent side,
			// skipping pOCL-derived slots.
			for (IPrmReference iRef : iprmClass.getIPrmReferences()) {


				if (iRef.getParentIPrmClass() == iprmClass) {
					if (!iRef.getReferenceSlot().isPOCLDerived()) {

						// With the flag set, the parent and the reference must both have existence
						// of at least 0.5.
						if (!createHundredElementManySolution || (createHundredElementManySolution && iprmClass.getExistence() >= 0.5 && iRef.getExistence() >= 0.5)) {
							ReferenceSlot ref = iRef.getReferenceSlot();
							IPrmClass childIPrmClass = iRef.getChildIPrmClass();
							IPrmClass parentIPrmClass = iRef.getParentIPrmClass();
							EObject eParentObject = sampleDB.get(parentIPrmClass);
							EObject eChildObject = sampleDB.get(childIPrmClass);
							try {
								// find from ecore model side.
								if (dbRef.containsKey(ref)) {
									EReference eRef = dbRef.get(ref);
									if (!eRef.isDerived()) {


										// ONE and ZEROONE set the child directly; ONEPLUS and
										// ZEROPLUS add it to the list returned by eGet; any other
										// multiplicity is ignored.
										switch(ref.getParentToChildMultiplicity()) {
										case ONE:
										case ZEROONE:
											// if non multiply set value directly.
											eParentObject.eSet(eRef, eChildObject);
											break;
										case ONEPLUS:
										case ZEROPLUS:
											// if multiply get value and add new element to list.
											((List) eParentObject.eGet(eRef)).add(eChildObject);
											break;
										default:
											break;
										}
									}

								} else {
									System.out.println("ref :" + ref.toString() + " not found");
								}
							} catch (Exception ex) {
								System.out.println("ref :" + ref.toString() + " problematic");
								System.out.println("ex :" + ex.getMessage());
							}
						}
					}
				}
			}
		}

		// Resources of the concrete model and its ecore model, saved when a path is given.
		URI uri = null;
		// The file names come from cPath plus ".xmi" and ".ecore", or are temp.xmi and temp.ecore
		// when no path is given.
		URI uri1 = null;
		if (cPath != null) {
			uri = URI.createFileURI(cPath + ".xmi");
			uri1 = URI.createFileURI(cPath + ".ecore");
		} else {
			uri = URI.createFileURI("temp.xmi");
			uri1 = URI.createFileURI("temp.ecore");
		}

		// Create a resource set to hold the resources
		ResourceSet resourceSet = new ResourceSetImpl();

		// Register the resource factory for xmi files
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("xmi", new XMIResourceFactoryImpl());

		// Get the resource
		Resource resource = resourceSet.createResource(uri);

		// The factory and every created object become roots of the XMI resource, so each object
		// has a containing resource.
		resource.getContents().add(modelFactory);
		resource.getContents().addAll(sampleDB.values());

		ResourceSet resourceSet1 = new ResourceSetImpl();
		resourceSet1.getResourceFactoryRegistry().getExtensionToFactoryMap().put("ecore", new EcoreResourceFactoryImpl());

		// Get the resource
		Resource resource1 = resourceSet1.createResource(uri1);

		// Both files are written only when cPath is given, the ecore file first; a write failure
		// is printed and the tuple is still returned.
		resource1.getContents().add(modelPackage);
		if (cPath != null) {
			try {
				resource1.save(null);
				resource.save(null);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		EObject eObj = null;
		if (mainClass != null && sampleDB.containsKey(mainClass)) {
			eObj = sampleDB.get(mainClass);
		}

		return new BiTuple<EObject, EFactory>(eObj , modelFactory);
	}

	/**
	 * Reads a statement that names no distribution as a literal constant of the given type. An
	 * unparsable INT, LONG or DOUBLE becomes 0, 0L or 0.0, any BOOLEAN text other than "true"
	 * becomes false, and any other type gives null.
	 */
	private static Object parseConstant(OCLFunctionParameter.ParameterType type, String pOCLStatement) {
		Object val = null;
		// For example, INT "12" gives 12 and INT "abc" gives 0, while BOOLEAN "TRUE" gives true.
		switch (type) {
		case INT:
			try{
				val = Integer.parseInt(pOCLStatement);
			}catch(Exception ex){
				val = 0;
			}
			break;
		case LONG:
			try{
				val = Long.parseLong(pOCLStatement);
			}catch(Exception ex){
				val = 0L;
			}
			break;
		case DOUBLE:
			try{
				val  = Double.parseDouble(pOCLStatement);
			}catch(Exception ex){
				val = 0.0;
			}
			break;
		case BOOLEAN:
			try{
				if (pOCLStatement.equalsIgnoreCase("true")){
					val = Boolean.TRUE;
				}else{
					val = Boolean.FALSE;
				}
			}catch(Exception ex){
				val = Boolean.FALSE;
			}
			break;
		default:
			break;
		}
		return val;
	}

	/**
	 * Returns null when the attribute has no entry, including before any sampling has run.
	 */
	public ArrayList<Object> getAttributeValues(IPrmAttribute iAttribute) {
		ArrayList<Object> values = attributeValues.get(iAttribute);
		return values;
	}

	public boolean isInterrupted() {
		return interrupted;
	}
	
	public void setInterrupted(boolean interrupted) {
		this.interrupted = interrupted;
	}
	
	/**
	 * Once a sampler exists, its exception is returned in place of any preparation failure stored
	 * by run.
	 */
	public Exception getException() {
		if (sampler != null) {
			return sampler.getException();
		}
		return exception;
	}
	
	/**
	 * Returns the stored list itself when present, so changes to it affect the map; otherwise it
	 * returns a new empty list.
	 */
	public ArrayList<Double> getInvariantValues(IPrmClass iprmClass , OCLInvariant inv) {
		ArrayList<Double> vals = new ArrayList<Double>();

		if (invariantValuesMap.containsKey(iprmClass)) {
			Hashtable<OCLInvariant, ArrayList<Double>> map = invariantValuesMap.get(iprmClass);
			if (map.containsKey(inv)) {

				return map.get(inv);
			}
		}

		return vals;
	}

	/**
	 * Same lookup as getInvariantValues, returning either the stored list or a new empty one.
	 */
	public ArrayList<ArrayList<IPrmClass>> getDerivedRelationValues(IPrmClass iprmClass , ReferenceSlot ref) {
		ArrayList<ArrayList<IPrmClass>> vals = new ArrayList<ArrayList<IPrmClass>>();
		if (derivedRelationsValuesMap.containsKey(iprmClass)) {
			Hashtable<ReferenceSlot, ArrayList<ArrayList<IPrmClass>>> map = derivedRelationsValuesMap.get(iprmClass);
			if (map.containsKey(ref)) {
				return map.get(ref);
			}
		}
		return vals;
	}

	/**
	 * These package-level getters give the samplers direct access to the live tables shared with
	 * this object.
	 */
	Hashtable<IPrmAttribute, ArrayList<Object>> getAttributeValues() {
		return attributeValues;
	}

	Hashtable<Attribute, EStructuralFeature> getDbAttribute() {
		return dbAttribute;
	}

	Hashtable<PrmClass, EClass> getDbClass() {
		return dbClass;
	}

	Hashtable<ReferenceSlot, EReference> getDbRef() {
		return dbRef;
	}

	Hashtable<IPrmClass , Hashtable<ReferenceSlot, ArrayList<ArrayList<IPrmClass>>>> getDerivedRelationsValuesMap() {
		return derivedRelationsValuesMap;
	}

	Hashtable<OCLInvariant, EAttribute> getInvariantAttributeMap() {
		return invariantAttributeMap;
	}

	Hashtable<IPrmClass, Hashtable<OCLInvariant, ArrayList<Double>>> getInvariantValuesMap() {
		return invariantValuesMap;
	}

	ArrayList<IPrmClass> getIprmClasses() {
		return iprmClasses;
	}

	EPackage getModelPackage() {
		return modelPackage;
	}

	ArrayList<PrmClass> getPrmClasses() {
		return prmClasses;
	}

	Hashtable<Object, ArrayList<Boolean>> getExistence() {
		return existence;
	}
}
