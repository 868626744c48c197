package norteren.model.jumpingdistributions;

public class JumpingDistributionIntegerUniform extends JumpingDistribution {

	private double rnd;
	private int range;
	
	public JumpingDistributionIntegerUniform(Object rangeObj){
		this.range = (Integer)rangeObj;
	}
	
	public double probability (int currentValue, int previousValue) {
		double result;
		// Each of the 2·range+1 values from previousValue-range to previousValue+range, bounds
		// included, is proposed with the same probability.
		if(currentValue >= previousValue - this.range && currentValue <= previousValue + this.range){
			result = 1.0 / (2.0 * (Integer.valueOf(range).doubleValue()) + 1);
		}else{
			result = 0;
		}
		return result;
	}
	
	public Object sample(Object previousValue) {
		this.rnd = Math.random();
		// rnd in [0,1) scaled to [0, 2·range+1) and truncated gives each of 0..2·range equally
		// often, so the increment is uniform over [-range, range].
		Double incr = Double.valueOf(((Integer.valueOf((2*range)+1)).doubleValue()))*rnd;
		int result = ((Integer)previousValue) + incr.intValue() - range;
		return result;
	}
	
	public double getLastRandomNumber(){
		return this.rnd;
	}
}
