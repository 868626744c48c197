/*
 * Proposes a new double by adding a uniform increment in [-range, range) to the previous value;
 * probability gives the matching density 1/(2·range) inside the open interval around the previous
 * value and 0 outside.
 */
package norteren.model.jumpingdistributions;

public class JumpingDistributionDoubleUniform extends JumpingDistribution {

	private double rnd;
	private double range;
	
	public JumpingDistributionDoubleUniform(Object rangeObj){
		this.range = (Double)rangeObj;
	}
	
	public double probability (double currentValue, double previousValue) {
		double result;
		if(currentValue > previousValue - this.range && currentValue < previousValue + this.range){
			result = 1.0 / (2.0*this.range);
		}else{
			result = 0;
		}
		return result;
	}
	
	public Object sample(Object previousValue) {
		this.rnd = Math.random();
		// Example: range 0.5 and rnd 0.8 give incr 0.5·0.6 = 0.3.
		double incr = this.range*(((2*rnd) - 1));
		double result =  ((Double)previousValue) + incr;
		return result;
	}
	
	public double lastRandonNumber(){
		return this.rnd;
	}
}
