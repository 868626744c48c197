/*
 * Runs a Metropolis–Hastings random walk over the sampled attribute values of a set of IPrm
 * classes, and records every visited state for later statistics. startSampling first draws prior
 * values until one draw has a positive joint prior. It then repeatedly proposes a candidate with
 * createCandidateSampleValues and turns each value table into EMF objects with createSample, so
 * that derived attributes, invariants and derived references can be read back from the model. It
 * accepts or rejects each candidate from the prior and proposal probabilities.
 * acceptCandidateModel appends the chosen state to the inherited accumulator maps. All methods
 * share the inherited tables that link PRM elements to Ecore elements (dbClass, dbRef,
 * dbAttribute, invariantAttributeMap) and the communicator, which carries the interrupt flag.
 */
package norteren.model.iprm;

import abstractmodeller.model.prm.Attribute;
import abstractmodeller.model.prm.OCLFunctionParameter;
import abstractmodeller.model.prm.OCLInvariant;
import abstractmodeller.model.prm.PrmClass;
import abstractmodeller.model.prm.ReferenceSlot;
import abstractmodeller.throwables.exceptions.AbstractException;
import abstractmodeller.throwables.exceptions.InCompatibleException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;

public class MetropolisHastingsSampler extends AbstractSampler{

    /**
     * Tolerance handed to every getPriorProbability call when the joint prior of a state is
     * computed.
     */
    private double doubleEqualityRange;	
	/**
	 * The four jump settings are passed unchanged to getHastingCandidate; how each attribute type
	 * reads them is decided there. The zero initializers are always replaced by the constructor.
	 */
	private int integerUniformJumpRange = 0;
	private int integerPrunedUniformJumpStep = 0;
	private double doubleUniformJumpRange = 0;
	private double booleanJumpProbability = 0;
	
    /**
     * Burn-in count, total sample count, threading flag and communicator go to the base sampler;
     * the remaining values only shape prior evaluation and candidate proposals in this class.
     */
    public MetropolisHastingsSampler(
            int burnInSamples,
            int totalSamples,
            boolean multithreading,
            double doubleEqualityRange,
            int integerUniformJumpRange,
            int integerPrunedUniformJumpStep,
            double doubleUniformJumpRange,
            double booleanJumpProbability,
            EMFCommunicator communicator)
    {
    	super(burnInSamples,totalSamples,multithreading,communicator);
    	this.doubleEqualityRange = doubleEqualityRange;
    	this.integerUniformJumpRange = integerUniformJumpRange;
    	this.integerPrunedUniformJumpStep = integerPrunedUniformJumpStep;
    	this.doubleUniformJumpRange = doubleUniformJumpRange;
    	this.booleanJumpProbability = booleanJumpProbability;
    }
  
    /**
     * Two phases: find a starting state with positive prior, then walk until totalSamples states
     * are recorded or the communicator is interrupted. Burn-in removal runs only when the run was
     * not interrupted.
     */
    @Override
	protected void startSampling()
    {
    	/*
         * Acceptance probability Calculation
         * 
         * Metropolis–Hastings algorithm
         * As previous state is stored we will have following.
         * - previous_state__jointed_Prior_Probability=JPPpre
         * - previous_state__jointed_Candidate_Distribution_Probability=JCDPpre
         * - previous_state__jointed_Inverse_Candidate_Distribution_Probability=JICDPpre
         * 
         * - candidate_Sate__jointed_Prior_Probability=JPPc
         * - candidate_state__jointed_Candidate_Distribution_Probability=JCDPc
         * - candidate_state__jointed_Inverse_Candidate_Distribution_Probability=JICDPc
         * 
         * Acceptance Probability (AP)= min{1,[(JPPc * JCDPpre)/(JPPpre * JICDPc)]}
         * 
         * 
         * Initial state Candidate Distribution Probability
         * - previous_state__jointed_Prior_Probability=JPPpre
         * - previous_state__jointed_Candidate_Distribution_Probability=JCDPpre
         * - previous_state__jointed_Inverse_Candidate_Distribution_Probability=JICDPpre
         * 
         * [(JPPc * JCDP)/(JPPpre * JICDP)] where JPP,JCDP & JICDP =1
         * 
         * So acceptance Probability is =1
         * 
         * 
         * Therefore |currentJointedPriorProbability| in acceptance probability retains the value of previous
         * |currentJointedCandidateDistributionProbability| and 
         * |currentJointedInverseCandidateDistributionProbability| are assumed to be 1
         * that is because to generated candidate its previous value needs to be used
         * so when there is no previous state, jointed probabilities are just assumed to be one
         * */
        int samples = 1;
        // Stays null if none of the up to totalSamples prior draws has a positive joint prior; the
        // walk is then skipped entirely and only burn-in removal runs.
        Model current = null;
        double accProb = 0;
        // Joint prior of the state the chain currently sits on; it is the denominator's prior term
        // in every acceptance ratio.
        double currentJointPriorProbability = 0;
        
        // The loop index is passed to getNextPriorValues, so each retry asks for a different prior
        // draw.
        for(int i = 0; i < totalSamples; i++)
        {
        	try{
        		Hashtable<IPrmAttribute,Object> attributeValues_Sample= getNextPriorValues(i);
        		
	        	Model model = createSample(attributeValues_Sample);
	        	
	        	// Product of per-attribute priors over the value table, including derived values
	        	// that createSample has just written into that same table.
	        	currentJointPriorProbability = jointPriorProbability(model.attributeValues_local);
	        	        		                     
	            // A zero prior would make the first acceptance ratio divide by zero, so only a
	            // state with positive prior can start the chain.
	            if(currentJointPriorProbability > 0)
	            {
	            	current = model;
	    			break;
	    		}
        	}catch(InCompatibleException ex)
        	{
        		// An incompatible prior stops the whole run: the exception is kept for the caller,
        		// and the interrupt flag prevents the walk and burn-in removal.
        		this.exception = ex;
        		this.communicator.setInterrupted(true);
            	return;
        	}
    	}
        //Adding first Candidate Value as equal to Initial State Value with 100% probability.
        
        if(!this.communicator.isInterrupted())
        {
	        // samples starts at 1 because this initial state is recorded before the walk, so the
	        // walk adds totalSamples - 1 more.
	        if(current != null)
	        {
	        	//added as initial design &prior value point
	        	acceptCandidateModel(current);
	        	
	        	// Each pass records one state, either the candidate or the current state again,
	        	// and so raises samples by one. Only a rejection while the current prior is not
	        	// positive records nothing.
	        	do{
	            	try
	                {
	            		// Proposes a new value for every pOCL attribute from the current state's
	            		// values, derived ones included; createSample then replaces derived values
	            		// with what the model computes.
	            		Hashtable<IPrmAttribute,Object> attributeValues_Candidate = createCandidateSampleValues(current.attributeValues_local);
	            		
	            		// Acceptance ratio min{1, (prior(candidate) * forward) / (prior(current) *
	            		// inverse)}. Both proposal products are called with (candidate, current);
	            		// the direction is decided inside each attribute method. Example:
	            		// candidate prior 0.2, forward 0.5, current prior 0.4, inverse 0.5 gives
	            		// 0.1 / 0.2 = 0.5. A zero numerator is tested first, so a zero product
	            		// yields 0 without evaluating a quotient whose denominator could also be
	            		// zero.
	            		Model candidate = createSample(attributeValues_Candidate);
	                	
			            //Joint prior probability of the candidate
	                    double jointPriorProbability = jointPriorProbability(candidate.attributeValues_local);
	                    //calculating candidate sample's probability from it previous state: p(S'|S)=((T(S'->S)*p(S)) for candidate distribution 
	                    double jointCandidateDistributionProbability = jointCandidateDistributionProbability(attributeValues_Candidate,current.attributeValues_local);
	                    //calculating inverse probability from candidate state to previous state: p(S|S')=((T(S->S')*p(S')) for inverse candidate distribution
	                    double jointInverseCandidateDistributionProbability = jointInverseCandidateDistributionProbability(attributeValues_Candidate,current.attributeValues_local);

	                    //acceptance probability: min{1,[(JPPc * JCDPpre)/(JPPpre * JICDPc)]}
	                    
	                    if((jointPriorProbability*jointCandidateDistributionProbability) == 0)
	                    	accProb = 0;
	                    else
	                    	accProb = Math.min ( 1, ((jointPriorProbability*jointCandidateDistributionProbability)/(currentJointPriorProbability*jointInverseCandidateDistributionProbability)) );
	                    
	                    // Math.random() is in [0, 1), so an acceptance of 1 always accepts and 0
	                    // never does. With 0.5 the candidate is taken about half the time.
	                    if (Math.random() < accProb)
	                    {
	                    	acceptCandidateModel(candidate);
	                    	// The accepted candidate's prior becomes the denominator term for the
	                    	// next proposal.
	                    	currentJointPriorProbability = jointPriorProbability;
	                    	current = candidate;
	                    	samples++;
	                        // Accept and commit hypothesis
	                    }
	                    else
	                    {
	                    	// A rejection records the current state again, so a long stay in one
	                    	// state carries more weight in the recorded statistics.
	                    	if(currentJointPriorProbability > 0)
	                    	{
	                    		acceptCandidateModel(current);
	                    		samples++;
	                    	}
	                    	else
	                    		System.out.println("Error: Random-walking in zero-probability region.");
	                        // Reject and rollback hypothesis
	                    }	
	                }
	                catch (AbstractException ex)
	                {
	                	// Missing or unusable values from candidate generation or the joint
	                	// proposal products end the walk. The exception is kept and the run is
	                	// interrupted, so burn-in removal is skipped.
	                	ex.printStackTrace();
	                	this.exception = ex;
	                	this.communicator.setInterrupted(true);
	                	break;
	                }
	            	
	            	// Updated on every pass so that progress is visible while the loop is still
	            	// running.
	            	this.numberOfSamplesPerformed=samples;
	            	
	            }while(samples < totalSamples && !this.communicator.isInterrupted());
	        }
        
        	if(!this.communicator.isInterrupted())
        		removeBurnInSamples();
        }
        
        this.samplingFinished = true;
    }
    
    /**
     * Multiplies getCandidateDistributionProbability(candidate, previous) over every pOCL
     * attribute of every class, starting from 1. With no pOCL attributes the result is 1; two
     * factors of 0.5 and 0.25 give 0.125. A missing value on either side throws instead of
     * skipping the factor.
     */
    private double jointCandidateDistributionProbability(Hashtable<IPrmAttribute, Object> attributeValues_Candidate,
			Hashtable<IPrmAttribute, Object> attributeValues_previous) throws AbstractException 
	{
    	double jcdp = 1;
    	for (IPrmClass iprmClass : iprmClasses) 
    	{
			for (IPrmAttribute iAttribute : iprmClass.getIPrmAttributes()) 
			{
				if(iAttribute.ispOCL())
				{
					Object candidateValue = attributeValues_Candidate.get(iAttribute);
					Object prevValue = attributeValues_previous.get(iAttribute);
					if(candidateValue == null || prevValue == null)
					{
						throw new AbstractException(iAttribute.toString() + " problem in Joint Candidate Distribution Probability","Joint Candidate Distribution Probability");
					}
					jcdp = jcdp * iAttribute.getCandidateDistributionProbability(candidateValue,prevValue);
				}
			}
		}
		return jcdp;
	}

    /**
     * Same walk and the same argument order as the forward product. Each factor comes from
     * getInverseCandidateDistributionProbability, so the reverse direction is defined per
     * attribute.
     */
    private double jointInverseCandidateDistributionProbability(Hashtable<IPrmAttribute, Object> attributeValues_Candidate,
			Hashtable<IPrmAttribute, Object> attributeValues_previous) throws AbstractException 
	{
    	double jicdp = 1;
    	for (IPrmClass iprmClass : iprmClasses) 
    	{
			for (IPrmAttribute iAttribute : iprmClass.getIPrmAttributes()) 
			{
				if(iAttribute.ispOCL())
				{
					Object candidateValue = attributeValues_Candidate.get(iAttribute);
					Object prevValue = attributeValues_previous.get(iAttribute);
					if(candidateValue == null || prevValue == null)
					{
						throw new AbstractException(iAttribute.toString() + " problem in Joint Inverse Candidate Distribution Probability","Joint Inverse Candidate Distribution Probability");
					}
					jicdp = jicdp * iAttribute.getInverseCandidateDistributionProbability(candidateValue,prevValue);
				}
			}
		}
		return jicdp;
	}

	/**
	 * Builds a new table holding only pOCL attributes. Every such attribute must have a value in
	 * the previous state, derived ones included, or an exception stops the walk.
	 */
	private Hashtable<IPrmAttribute, Object> createCandidateSampleValues(Hashtable<IPrmAttribute, Object> attributeValues_previous) throws AbstractException 
	{
		Hashtable<IPrmAttribute, Object> attributeValues_Candidate = new Hashtable<IPrmAttribute, Object>();
		
		for (IPrmClass iprmClass : iprmClasses) 
		{
			for (IPrmAttribute iAttribute : iprmClass.getIPrmAttributes()) 
			{
				if(iAttribute.ispOCL())
				{
					Object value = attributeValues_previous.get(iAttribute);
					if(value == null)
					{
						throw new AbstractException(iAttribute.toString() + " value is problematic","Problamatic value");
					}
					
					// All four jump settings are passed for every attribute; the attribute picks
					// the ones that match its type.
					Object candiadte = iAttribute.getHastingCandidate(this.integerUniformJumpRange,integerPrunedUniformJumpStep,doubleUniformJumpRange,booleanJumpProbability,value); 
					
					// Hashtable rejects null values, so a null proposal is turned into a
					// descriptive exception before put would fail.
					if(candiadte == null)
					{
						throw new AbstractException(iAttribute.toString() + " generated value is problematic","Problamatic value");
					}
					
					attributeValues_Candidate.put(iAttribute, candiadte);
				}
			}
		}
		
		return attributeValues_Candidate;
	}
	
	/**
	 * Iterates the keys actually present in the table, so attributes without a value contribute no
	 * factor. An empty table gives 1.
	 */
	private double jointPriorProbability(Hashtable<IPrmAttribute, Object> attributeValues_local) throws InCompatibleException 
	{
		double jointPriorProbability = 1;
		for (IPrmAttribute iAttribute : attributeValues_local.keySet()) 
		{
			Object value = attributeValues_local.get(iAttribute);
			if(value == null)
				return 0;
			jointPriorProbability = jointPriorProbability * iAttribute.getPriorProbability(this.doubleEqualityRange,value);
		}
		return jointPriorProbability;
	}
	
	/**
	 * Turns a value table into one fresh EObject per class and sets non-derived pOCL attributes,
	 * local IE attributes, name, ID and parent-child links. It places the objects in a temporary
	 * resource and reads back derived attributes, invariant results and derived references.
	 * Derived values are written into the table that was passed in, so the caller's table changes
	 * too.
	 */
	private Model createSample(Hashtable<IPrmAttribute, Object> attributeValues_local) 
	{
		// Maps each class to its object for this sample; it is also used in reverse to turn
		// referenced objects back into classes.
		Hashtable<IPrmClass, EObject> sampleDB = new Hashtable<IPrmClass, EObject>();
		Hashtable<IPrmClass, Hashtable<OCLInvariant, Double>> invariantValuesMap_local = new Hashtable<IPrmClass, Hashtable<OCLInvariant,Double>>();         
        Hashtable<IPrmClass, Hashtable<ReferenceSlot, ArrayList<IPrmClass>>> derivedRelationsValuesMap_local = new Hashtable<IPrmClass, Hashtable<ReferenceSlot, ArrayList<IPrmClass>>>();         

		EFactory modelFactory = modelPackage.getEFactoryInstance();
        

        for(IPrmClass iprmClass:iprmClasses)
        {
        	PrmClass prmClass = iprmClass.getPrmClass();
            EClass eClass = dbClass.get(prmClass);
            EObject eObject = modelFactory.create(eClass);
        	sampleDB.put(iprmClass, eObject);
        	
        	// Every pOCL invariant of the class starts at 0, so an invariant that is never
        	// evaluated or gives a non-Boolean result is recorded as 0.
        	if(!invariantValuesMap_local.containsKey(iprmClass))
        	{
        		Hashtable<OCLInvariant, Double> hashtable = new Hashtable<OCLInvariant,Double>();
        		for(OCLInvariant inv:iprmClass.getPrmClass().getAllPOCLInvariants())
        		{
        			hashtable.put(inv, new Double(0));
        		}
        		invariantValuesMap_local.put(iprmClass, hashtable);
        	}
        	        	
            for(IPrmAttribute iAttribute: iprmClass.getIPrmAttributes())
                {
                    // Derived attributes are not set here; their values are read from the model
                    // after all objects and links exist.
                    if(iAttribute.ispOCL() && !iAttribute.getAttribute().isPoclDerived())
                    {
                    	try
                    	{
                    		Object normal = attributeValues_local.get(iAttribute);
                        	for (EAttribute eAttribute: eClass.getEAllAttributes()) 
                        	{
            					if(eAttribute.getName().equals(iAttribute.getName()))
            					{
            						// INT attributes sampled as Long are converted to Integer
            						// through their text form, for example Long 7 becomes Integer
            						// 7. A value outside the int range makes parseInt throw, which
            						// the catch below reports, and the attribute stays unset.
            						if(iAttribute.getAttribute().getPOCLType() == OCLFunctionParameter.ParameterType.INT && normal instanceof Long)
                    				{
                    					Integer integerValue = Integer.parseInt(normal.toString());
                    					eObject.eSet(eAttribute, integerValue);
                    				}
                    				else
                    					eObject.eSet(eAttribute, normal);
            						// Attributes are matched by name; only the first EAttribute
            						// with that name is set.
            						break;
                        		}
                            }
                    	}
                    	catch(Exception ex)
                    	{
                    		// A failure on one attribute is reported and the rest of the sample is
                    		// still built.
                    		System.out.println("probality" + ex.getMessage());
                    		ex.printStackTrace();
                    	}
                    }
                }
        	
        	// Local IE attributes get a fresh draw on each sample and are not put in the value
        	// table. They therefore never enter the prior or proposal products.
        	for(LocalIEAttribute iAttribute : iprmClass.getLocalIEAttributes())
        	{
        		EAttribute eAttribute = iAttribute.getEAttribute();
            	Object normal = iAttribute.getNextDistributionValue();
            	eObject.eSet(eAttribute, normal);
        	}
        	
        	// Any attribute named name or ID, ignoring case, is filled in; for example an instance
        	// "A" of class "B" is named "A (B)".
        	for (EAttribute eAttribute: eClass.getEAllAttributes()) 
        	{
    			if(eAttribute.getName().equalsIgnoreCase("name"))
    			{
    				eObject.eSet(eAttribute, iprmClass.getName() + " (" + iprmClass.getPrmClass().getName() + ")");			
    			}
    			else if(eAttribute.getName().equalsIgnoreCase("ID"))
    			{
    				eObject.eSet(eAttribute, iprmClass.id);			
    			}
            }
        }
        
        
        //Only parent-child relations are set here
        for(IPrmClass iprmClass:sampleDB.keySet())
        {
            // Each reference is handled only from its parent side, so each link is set once even
            // though both ends may list the reference.
            for(IPrmReference iRef : iprmClass.getIPrmReferences())
            {
                if(iRef.getParentIPrmClass() == iprmClass)
                {
                	// Derived reference slots are skipped here; their contents are computed by the
                	// model and read back later.
                	if(!iRef.getReferenceSlot().isPOCLDerived())
                    {
	                	ReferenceSlot ref = iRef.getReferenceSlot();
	                	
	                	IPrmClass childIPrmClass = iRef.getChildIPrmClass();
	                	IPrmClass parentIPrmClass = iRef.getParentIPrmClass();
    		                	
	                	EObject eParentObject = sampleDB.get(parentIPrmClass);
	                	EObject eChildObject = sampleDB.get(childIPrmClass);    	

                	
	                	try
	                	{
	                		// A reference slot without an Ecore counterpart is reported and left
	                		// unset.
	                		if(dbRef.containsKey(ref))
	                		{
	                			EReference eRef = dbRef.get(ref);
	                			// A derived EReference cannot be written, so it is left to the
	                			// model.
	                			if(!eRef.isDerived())
	                            {
		                			// Single-valued multiplicities replace the parent's value.
		                			// Many-valued ones append to the live list from eGet, which
		                			// starts empty because each sample's objects are new.
		                			switch (ref.getParentToChildMultiplicity()) 
		                			{
		                            	case ONE:
		                            	case ZEROONE:
		                            	{
		                            		eParentObject.eSet(eRef, eChildObject);
		                            		break;
		                            	}
		                            	
		                            	case ONEPLUS:
		                            	case ZEROPLUS:
		                            	{
		                            		@SuppressWarnings("unchecked")
		                            		List<EObject> list = ((List<EObject>)eParentObject.eGet(eRef));
		                            		list.add(eChildObject);
		                            		break;
		                            	}
		                			}
	                            }
	                		}
	                		else
	                		{
	                			// Reports the slot and moves on; the sample is still returned.
	                			System.out.println("ref :"+ref.toString()+" not found");
	                		}                	
	                	}
	                	catch(Exception ex)
	                	{
	                		// Failures while linking are printed and do not stop sample creation.
	                		System.out.println("ref :"+ref.toString()+" problematic");
	                		System.out.println("ex :"+ex.getMessage());
	                	}
	                }
                }
            }
        }
        
        //Temporary resource holding the sample objects
        URI uri = URI.createFileURI(System.currentTimeMillis() + "temp.xmi");
        // Registers the XMI factory for the "xmi" extension in a new resource set, so the
        // time-based file URI below gets an XMI resource.
        ResourceSet resourceSet = new ResourceSetImpl();
        resourceSet.getResourceFactoryRegistry()
                .getExtensionToFactoryMap()
                .put("xmi", new XMIResourceFactoryImpl());
        // The objects are placed in a resource so that derived features and invariants evaluated
        // through eGet can see the whole sample. The package's factory is shared by all samples,
        // so it is not moved into, or unloaded with, this sample's resource.
        Resource resource = resourceSet.createResource(uri);
        // Placing all objects in one resource makes them contents of a common root.
        resource.getContents().addAll(sampleDB.values());
        
        //Put all derived attributes in tracking map
        for(IPrmClass iprmClass:sampleDB.keySet())
        {
        	// Reads every derived pOCL attribute from its object and stores the value under the
        	// same IPrmAttribute key used for sampled values.
        	EObject eObject = sampleDB.get(iprmClass);
        	
        	for(IPrmAttribute iAttribute: iprmClass.getIPrmAttributes())
        	{
        		if(iAttribute.getAttribute().ispOCL())
        		{
            		if(iAttribute.getAttribute().isPoclDerived())
            		{
	            		EStructuralFeature eAttribute = null;
	            		
	            		// Super-replication attributes are read through their base attribute's
	            		// EAttribute; with no base attribute nothing is read for them.
	            		if(!iAttribute.getAttribute().isSuperReplication())
	            			eAttribute = dbAttribute.get(iAttribute.getAttribute());
	            		else
	            		{
	            			//allow method to return eAttribute as null if it was due to any reason
	            			Attribute base = iAttribute.getAttribute().getBaseAttribute();
	            			if(base != null)
	            				eAttribute = dbAttribute.get(iAttribute.getAttribute().getBaseAttribute());
	            		}
		            	
		            	if(eAttribute != null)
		            	{            		
		            		try	{
		            			// Only one thread at a time, per sampler instance, evaluates a
		            			// derived value.
		            			synchronized(this)
		            			{
		            				// resolve=false reads the value without resolving proxies. A
		            				// null result is skipped because Hashtable cannot store null,
		            				// so that attribute is left out of this sample's table.
		            				Object eGet = eObject.eGet(eAttribute,false);
				                	if(eGet != null)
				                		attributeValues_local.put(iAttribute, eGet);
		            			}
		                	}catch(Exception ex)
		                	{
		                		System.out.println("derived : " + iprmClass.getName() + ":" + ex.getMessage());
		                	}
		            	}
            		}
				}
            }
        }
        
      //Put all invariants in tracking map
        for(IPrmClass iprmClass : sampleDB.keySet())
        {
        	// Only invariants that have a boolean attribute in invariantAttributeMap are
        	// evaluated. true becomes 1.0 and false becomes 0.0; any other result keeps the
        	// initial 0.
        	EObject eObject = sampleDB.get(iprmClass);
        	
        	for(OCLInvariant inv:iprmClass.getPOCLInvariants())
        	{
            	// Invariants of this class without an entry in invariantAttributeMap are not
            	// evaluated here.
            	if(invariantAttributeMap.containsKey(inv))
            	{
            		Hashtable<OCLInvariant, Double> invValues = invariantValuesMap_local.get(iprmClass);
            		
            		Double val = invValues.get(inv);
            		
            		Object eGet = null;
                	try
                	{
                		eGet = eObject.eGet(invariantAttributeMap.get(inv), false);
                	}catch(Exception ex)
                	{
                		System.out.println(ex.getMessage());
                	}
                	
                	if(eGet != null)
                	{
                		if(eGet instanceof Boolean)
                		{
                			synchronized(val)
    	                	{
    	                		Boolean b = (Boolean)eGet;
    	                		if(b)
    	                			val = 1.0;
    	                		else
    	                			val = 0.0;
    	                		
    		                    invValues.put(inv, val);
                			}
                		}
                	}
            	}
        	}
        }
        
        
        //Set all derived relations in tracking map
        for(IPrmClass iprmClass : sampleDB.keySet())
        {
        	// Collects, for each derived reference slot owned by this class or one of its
        	// superclasses, the classes whose objects the slot currently points to.
        	PrmClass prmClass = iprmClass.getPrmClass();
    		EObject eObject = sampleDB.get(iprmClass);
        	
        	// Each class gets its own table, created on first use, so classes with no derived
        	// slots still have an empty entry.
        	Hashtable<ReferenceSlot, ArrayList<IPrmClass>> hashtable = derivedRelationsValuesMap_local.get(iprmClass);
        	
        	if(hashtable == null)
        	{
        		hashtable = new Hashtable<ReferenceSlot, ArrayList<IPrmClass>>();
        		derivedRelationsValuesMap_local.put(iprmClass, hashtable);
        	}
        	
        	for(ReferenceSlot ref : iprmClass.getAbstractReferenceSlots())
        	{
        		if(ref.getPoclProperties().isDerived())
        		{
	        		// Restricts the slots to those whose parent class is this class or one of its
	        		// superclasses, the same test acceptCandidateModel applies.
	        		if(ref.getParentClass() == prmClass || prmClass.getMultilevelSuperClasses().contains(ref.getParentClass()))
	        		{
	                	EReference eRef = dbRef.get(ref);
	                	
	                	Object object = null;
	                	
	            		try
                    	{
	            			// A slot without an Ecore counterpart, or a class without an object,
	            			// is skipped without an entry.
	            			if(eObject != null && eRef != null)
	            			{
		            			object = eObject.eGet(eRef, false);
		            			
		            			// A null value adds no entry for the slot, while an empty
		            			// collection adds an empty list.
		            			if(object != null)
		            			{
		            				ArrayList<IPrmClass> derivedObjects = new ArrayList<IPrmClass>();
		            				
		            				// Many-valued results are walked element by element;
		            				// referenced objects that do not belong to this sample have no
		            				// key in sampleDB and are dropped.
		            				if(object instanceof Collection)
		            				{
		            					Collection<?> collection = (Collection)object;
		            					
		            					Iterator<?> iter = collection.iterator();
		            					
		            					while(iter.hasNext())
		            					{
		            						Object next = iter.next();
		            						
		            						if(next instanceof EObject)
		            						{
		            							EObject eObj = (EObject)next;

		            							eObj.eClass();
		            							
		            							IPrmClass keyFromMap = getKeyFromMap(sampleDB, eObj);
		            							
		            							if(keyFromMap != null)
		            								derivedObjects.add(keyFromMap);
		            						}
		            					}
		            				}
		            				else if(object instanceof EObject)
		            				{
		            					EObject eObj = (EObject)object;
		            					
		            					eObj.eClass();
		            					
		            					IPrmClass keyFromMap = getKeyFromMap(sampleDB, eObj);
		            					
		            					if(keyFromMap != null)
		            						derivedObjects.add(keyFromMap);
		            				}
		            				// The slot gets a list even when no object could be mapped
		            				// back.
		            				hashtable.put(ref, derivedObjects);
		            			}
	            			}
                    	}catch(Exception ex)
                    	{
                    		System.out.println("excpetion in ref calc");
                    		ex.printStackTrace();
                    	}
	                }
        		}
        	}
        }
        // Unloaded once, after the derived relations of every class have been read.
        try
        {
        	// Deleting the resource also unloads it; an I/O failure is only printed and the sample
        	// is still returned.
        	resource.delete(null);
        } catch (IOException e) 
        {e.printStackTrace();}
        
        // Bundles the value table (now holding derived values as well), the invariant results and
        // the derived relations of this one sample.
        return new Model(attributeValues_local,invariantValuesMap_local,derivedRelationsValuesMap_local);
	}
	
	/**
	 * Appends one recorded state to the inherited accumulators: attribute values per attribute,
	 * invariant results and derived relations per class. A rejected candidate leads to the same
	 * Model being passed again, so its values and lists are appended a second time.
	 */
	private void acceptCandidateModel(Model model)
	{
		for(IPrmClass iprmClass : iprmClasses)
        {
			PrmClass prmClass = iprmClass.getPrmClass();

        	{
        		// Per-attribute value lists are created on first use. Attributes without a value
        		// in this state get nothing, so list lengths can differ from the number of
        		// recorded states.
        		for(IPrmAttribute iAttribute: iprmClass.getIPrmAttributes())
        		{
	            	if(iAttribute.getAttribute().ispOCL())
	            	{
	            		ArrayList<Object> list = finalAttributeValues.get(iAttribute);
	            		if(list == null)
	            		{
	            			list = new ArrayList<Object>();
	            			finalAttributeValues.put(iAttribute, list);
	            		}
	            		
	            		Object get = model.attributeValues_local.get(iAttribute);
	            		
	            		if(get != null)
	            			list.add(get);
	            	}
	            }
        		
        		// The class must already have a table in invariantValuesMap whenever the model has
        		// invariant results for it, because that table is used without a null check.
        		Hashtable<OCLInvariant, Double> invValues_local = model.invariantValuesMap_local.get(iprmClass);
        		
            	if(invValues_local != null)
            	{
            		Hashtable<OCLInvariant, ArrayList<Double>> invValues = invariantValuesMap.get(iprmClass);
            		
	            	// Walks the accumulator's invariants, not the sample's, so invariants the
	            	// sample lacks are skipped rather than recorded as 0.
	            	for(OCLInvariant inv:invValues.keySet())
	            	{
	            		ArrayList<Double> values = invValues.get(inv);
	            		Double val = invValues_local.get(inv);
	            		
	            		if(val != null)
	                		values.add(val);
	            	}
            	}
            	
            	
            	// Uses the same ownership test as createSample, so only slots that could have been
            	// read there are looked up.
            	Hashtable<ReferenceSlot, ArrayList<IPrmClass>> hashtable = model.derivedRelationsValuesMap_local.get(iprmClass);

            	if(hashtable != null)
            	{
                	for(ReferenceSlot ref : iprmClass.getAbstractReferenceSlots())
	            	{
                		if(ref.getPoclProperties().isDerived())
                		{
	                		if(ref.getParentClass() == prmClass || prmClass.getMultilevelSuperClasses().contains(ref.getParentClass()))
	                		{
	                			if(hashtable.containsKey(ref))
		                    	{
		                    		ArrayList<IPrmClass> localList = hashtable.get(ref);
		                    		
		                    		// derivedRelationsValuesMap must already hold a list for the
		                    		// class and slot, because the slot's list of lists is used
		                    		// without a null check.
		                    		Hashtable<ReferenceSlot, ArrayList<ArrayList<IPrmClass>>> derivedRefMap = derivedRelationsValuesMap.get(iprmClass);
		                    		
		                    		ArrayList<ArrayList<IPrmClass>> lists = derivedRefMap.get(ref);
		                    		
		                    		// The sample's own list object is appended, not a copy, so a
		                    		// state recorded twice shares one list instance.
		                    		lists.add(localList);
		                    	}
	                		}
                		}
	            	}
            	}
        	}
        }
	}
	
	/**
	 * Holds one sample's results as produced by createSample: attribute values, invariant results
	 * per class, and derived relations per class.
	 */
	private class Model{
		/**
		 * Keyed by IPrmAttribute; holds sampled pOCL values plus the derived values read back from
		 * the model, never null values.
		 */
		Hashtable<IPrmAttribute, Object> attributeValues_local ;
		/**
		 * Per class, each pOCL invariant mapped to 1.0 for true and 0.0 for false or not
		 * evaluated.
		 */
		Hashtable<IPrmClass, Hashtable<OCLInvariant, Double>> invariantValuesMap_local;
		/**
		 * Per class, each derived reference slot mapped to the classes whose objects it pointed to
		 * in this sample.
		 */
		Hashtable<IPrmClass, Hashtable<ReferenceSlot, ArrayList<IPrmClass>>> derivedRelationsValuesMap_local;
	
		public Model(
				Hashtable<IPrmAttribute, Object> attributeValues_local,
				Hashtable<IPrmClass, Hashtable<OCLInvariant, Double>> invariantValuesMap_local,
				Hashtable<IPrmClass, Hashtable<ReferenceSlot, ArrayList<IPrmClass>>> derivedRelationsValuesMap_local) 
		{
			this.attributeValues_local = attributeValues_local;
			this.invariantValuesMap_local = invariantValuesMap_local;
			this.derivedRelationsValuesMap_local = derivedRelationsValuesMap_local;
		}
	}
}
