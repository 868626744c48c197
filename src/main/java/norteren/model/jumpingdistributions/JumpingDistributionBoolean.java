package norteren.model.jumpingdistributions;

public class JumpingDistributionBoolean extends JumpingDistribution{
	
	/** Probability of tossing in order to change the value of the previous state. */
	private double jumpProbability;
		
	private double rnd;

	public JumpingDistributionBoolean(double jP){
		this.jumpProbability = jP;
	}
	
	/**
	 * Obtains the probability of moving from the previous value to the current one according to
	 * the jumping distribution defined.
	 * 
	 * @param currentValue Value of the variable in the current time step.
	 * @param previousValue Value of the variable in the previous time step.
	 * @return Probability of the transition from the previous to the current one according to the proposal distribution.
	 */
	public double probability (boolean currentValue, boolean previousValue){
		// This overloads probability rather than overriding it, since it takes primitives. A call
		// through the base type with Objects still returns -1.
		double result;
		if(currentValue == previousValue){
			result = (1 - this.jumpProbability);
		}else{
			result = this.jumpProbability;
		}
		return result;
	}
	
	/**
	 * The value flips with probability jumpProbability. lastRandomNumber keeps the draw for
	 * callers.
	 */
	public Object sample(Object previousValue) {
		this.rnd = Math.random();
		boolean result;
		if(this.rnd < this.jumpProbability){
			result = !((Boolean)previousValue);
		}else{
			result = (Boolean)previousValue;
		}
		return result;
	}
	
	public double lastRandomNumber(){
		return this.rnd;
	}
}
