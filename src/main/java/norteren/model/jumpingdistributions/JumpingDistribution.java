package norteren.model.jumpingdistributions;

/**
 * This is the base proposal. It returns null and -1, so subclasses are expected to override sample
 * and supply their own probability.
 */
public class JumpingDistribution {

	public JumpingDistribution(){
		
	}
	
	/**
	 * Samples a new value from the jumping distribution.
	 * 
	 * @param previousValue Value of the variable in the previous time step.
	 * @return New value drawn from the jumping distribution.
	 */
	public Object sample(Object previousValue){
		return null;
	}
	
	/**
	 * Obtains the probability of moving from the previous value to the current one according to
	 * the jumping distribution defined.
	 * 
	 * @param currentValue Value of the variable in the current time step.
	 * @param previousValue Value of the variable in the previous time step.
	 * @return Probability of the transition from the previous to the current one according to the proposal distribution.
	 */
	public double probability(Object currentValue, Object previousValue){
		return -1;
	}
}
