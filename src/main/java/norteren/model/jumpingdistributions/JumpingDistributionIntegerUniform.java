package norteren.model.jumpingdistributions;

public class JumpingDistributionIntegerUniform extends JumpingDistribution {

	private double rnd;
	private int range;
	
	public JumpingDistributionIntegerUniform(Object rangeObj){
		this.range = (Integer)rangeObj;
	}
	
	public double probability (int currentValue, int previousValue) {
		double result;
		if(currentValue > previousValue - this.range && currentValue < previousValue + this.range){
			// The normalisation counts 2·range+1 values, but the open bounds accept only
			// 2·range−1.
			result = 1.0 / (2.0 * (Integer.valueOf(range).doubleValue()) + 1);
		}else{
			result = 0;
		}
		return result;
	}
	
	public Object sample(Object previousValue) {
		this.rnd = Math.random();
		// intValue truncates toward zero, so increments range over [-range, range] and 0 is twice
		// as likely as the others.
		Double incr = Double.valueOf(((Integer.valueOf(range+1)).doubleValue()))*((2*rnd) - 1);
		int result = ((Integer)previousValue) + incr.intValue();
		return result;
	}
	
	public double getLastRandomNumber(){
		return this.rnd;
	}
}
