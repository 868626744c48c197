package norteren.model.iprm;

import abstractmodeller.model.prm.OCLFunctionParameter.ParameterType;
import abstractmodeller.throwables.exceptions.InCompatibleException;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * This class performs a sampling of the concrete iPRM model assuming
 * propositional certain evidence (P(E)>0), by employing a traditional
 * rejection sampling scheme.
 */
public class RejectionSampler extends AbstractSampler{

	/**
	 * Value which is used to check that double values are equal. 
	 * This value is used ONLY for doubles. 
	 * For integers absolute equality of the values is needed 
	 * in order to say sample is valid.
	 */
	private double doubleEqualityRange;


	/**
	 * Constructor for the RejectionSampler object.
	 * 
	 * @param burnInSamples Number of burn in samples.
	 * @param totalSamples Number of total samples (accepted samples).
	 * @param multithreading If execution with multithreading is desired.
	 * @param doubleEqualityRange Tolerance used when comparing double values.
	 */
	public RejectionSampler(int burnInSamples, int totalSamples, boolean multithreading,
							double doubleEqualityRange,
							EMFCommunicator emfCommunicator) {
		super(burnInSamples, totalSamples, multithreading,emfCommunicator);
		this.doubleEqualityRange = doubleEqualityRange;
	}	

	/**
	 * Sets the specific configurations for the rejection sampling.
	 * @param doubleEqualityRange Tolerance used when comparing double values.
	 */
	public void setConfigurations(double doubleEqualityRange){
		this.doubleEqualityRange = doubleEqualityRange;
	}


	@Override
	protected boolean isValidSample(int iteration, ArrayList<IPrmClass> iPRMOCLClasses, 
									Hashtable<IPrmAttribute, Object> currentSample,
									Hashtable<IPrmAttribute, Object> previousSample) throws InCompatibleException{
		// A sample is rejected as soon as any derived pOCL attribute with continuous evidence
		// disagrees with that evidence. Attributes without evidence are never checked.
		for(IPrmClass iPRMClass : iPRMOCLClasses){
			for(IPrmAttribute iPRMAtt : iPRMClass.getIPrmAttributes()){
				if(iPRMAtt.getAttribute().ispOCL() && iPRMAtt.getAttribute().isPoclDerived()){
					String continousEvidence = iPRMAtt.getContinuousEvidence();
					if(continousEvidence != null && !continousEvidence.equals("")){
						Object realValue = currentSample.get(iPRMAtt);
						// An evidence attribute that has no sampled value makes the sample
						// invalid.
						if(realValue == null){
							return false;
						}else{
							try {
								ParameterType type = iPRMAtt.getAttribute().getPOCLType();
								if(type == ParameterType.INT || type == ParameterType.LONG || type == ParameterType.DOUBLE){
									double givenValue = Double.parseDouble(continousEvidence);
									double realVal = Double.parseDouble(realValue.toString());
									double equalityRange = iPRMAtt.getEqualityRange();
									// For DOUBLE, the sampler-wide tolerance replaces the
									// attribute's own equality range, and the bounds are
									// inclusive. INT and LONG must match exactly.
									if(type == ParameterType.DOUBLE){
										equalityRange = this.doubleEqualityRange;
										if(!(realVal >= givenValue - equalityRange && realVal <= givenValue + equalityRange)){
											return false;
										}
									}else{
										if(realVal != givenValue){
											return false;
										}										
									}
								}else if (type == ParameterType.BOOLEAN){
									boolean givenValue = Boolean.parseBoolean(continousEvidence);
									boolean realVal = Boolean.parseBoolean(realValue.toString());
									if(givenValue != realVal){
										return false;
									}										
								}
								
							} catch (Exception e) {
								throw new InCompatibleException(e.getMessage(), "Incompatible");
							}
						}
					}
				}        	
			}
		}		  
		return true;
	}

}
