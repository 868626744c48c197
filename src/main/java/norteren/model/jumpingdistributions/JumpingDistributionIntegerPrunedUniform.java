package norteren.model.jumpingdistributions;

import norteren.model.iprm.IPrmAttribute;

import java.util.ArrayList;

public class JumpingDistributionIntegerPrunedUniform extends
		JumpingDistribution {

	public int stepSize;
	private IPrmAttribute caller; 
	
	public JumpingDistributionIntegerPrunedUniform(Object stepObj, IPrmAttribute caller){
		this.stepSize = (Integer)stepObj;
		this.caller = caller;
	}
	
	public double probability(int currentValue, int previousValue) {
		boolean currentValueExists = false;
		// Returns a uniform 1/size for any value in the caller's support and 0 otherwise, whatever
		// the previous value is.
		ArrayList<pInteger> priorProbabilityDistribution = caller.getPriorProbabilityDistribution();		
		for(pInteger pI : priorProbabilityDistribution){
			if(currentValue == pI.integer){
				currentValueExists = true;				
			}
		}
		double result;
		if(currentValueExists){
			result = 1.0 / (Integer.valueOf(priorProbabilityDistribution.size())).doubleValue();			
		}else{
			result = 0.0;
		}
		return result;
	}

	public Object sample(Object previousValue) {
		double rnd = Math.random();
		int previousIndex = -1;
		ArrayList<pInteger> priorProbabilityDistribution = caller.getPriorProbabilityDistribution();
		
		// If the value appears more than once, the last index wins. If it is absent, previousIndex
		// stays -1.
		for(int i = 0; i < priorProbabilityDistribution.size(); i++){
			if(priorProbabilityDistribution.get(i).integer == (Integer)previousValue){
				previousIndex = i;
			}
		}
		// Gives a uniform integer step in [-stepSize, stepSize]. For example, stepSize 2 gives one
		// of 5 steps.
		Double changeDouble = (Integer.valueOf((2 * stepSize) + 1).doubleValue()) * rnd;
		int changeInt = changeDouble.intValue() - stepSize; 
		int nextIndex = previousIndex + changeInt; 
		// Indexes outside the list are clamped to its ends, so the end elements are drawn more
		// often than the others.
		if(nextIndex < 0){
			nextIndex = 0;
		}else if(nextIndex > priorProbabilityDistribution.size()-1){
			nextIndex = priorProbabilityDistribution.size()-1;
		}
		int result = priorProbabilityDistribution.get(nextIndex).integer;
		return result;
	}

}
