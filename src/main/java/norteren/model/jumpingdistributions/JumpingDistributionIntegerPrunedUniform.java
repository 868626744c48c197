/*
 * Proposes integers by moving through the caller attribute's prior distribution list, one entry
 * per step, by a uniformly chosen number of steps from -stepSize to +stepSize and clamping at the
 * list ends. probability counts how many of those 2·stepSize+1 equally likely moves land on the
 * current value. Both methods fetch the list from caller on every call.
 */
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
		int currentValueSteps = 0;
		// As sample does: each of the 2·stepSize+1 steps from the previous value's index, clamped
		// to the list ends, that lands on the current value adds 1/(2·stepSize+1).
		ArrayList<pInteger> priorProbabilityDistribution = caller.getPriorProbabilityDistribution();		
		int previousIndex = -1;
		// If several entries match the previous value, the last one wins; with no match
		// previousIndex stays -1 and the move starts before the list.
		for(int i = 0; i < priorProbabilityDistribution.size(); i++){
			if(priorProbabilityDistribution.get(i).integer == previousValue){
				previousIndex = i;
			}
		}
		for(int changeInt = -stepSize; changeInt <= stepSize; changeInt++){
			int nextIndex = Math.min(Math.max(previousIndex + changeInt, 0), priorProbabilityDistribution.size()-1);
			if(currentValue == priorProbabilityDistribution.get(nextIndex).integer){
				currentValueSteps++;
			}
		}
		double result = currentValueSteps / (Integer.valueOf((2 * stepSize) + 1)).doubleValue();
		return result;
	}

	public Object sample(Object previousValue) {
		double rnd = Math.random();
		int previousIndex = -1;
		ArrayList<pInteger> priorProbabilityDistribution = caller.getPriorProbabilityDistribution();
		
		for(int i = 0; i < priorProbabilityDistribution.size(); i++){
			if(priorProbabilityDistribution.get(i).integer == (Integer)previousValue){
				previousIndex = i;
			}
		}
		// Example: stepSize 2 gives 5 slots, and rnd 0.7 scales to 3.5, which truncates to 3, so
		// changeInt is 1.
		Double changeDouble = (Integer.valueOf((2 * stepSize) + 1).doubleValue()) * rnd;
		int changeInt = changeDouble.intValue() - stepSize; 
		int nextIndex = previousIndex + changeInt; 
		// Moves past either end land on the first or last entry, so those entries can be reached
		// by several moves.
		if(nextIndex < 0){
			nextIndex = 0;
		}else if(nextIndex > priorProbabilityDistribution.size()-1){
			nextIndex = priorProbabilityDistribution.size()-1;
		}
		int result = priorProbabilityDistribution.get(nextIndex).integer;
		return result;
	}

}
