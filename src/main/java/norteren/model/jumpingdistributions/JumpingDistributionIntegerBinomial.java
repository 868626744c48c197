package norteren.model.jumpingdistributions;

public class JumpingDistributionIntegerBinomial extends JumpingDistribution {

	public double variance;
	
	public JumpingDistributionIntegerBinomial(Object varianceObj){
		this.variance = (Integer)varianceObj;
	}
	
	public double probability(int currentValue, int previousValue) {
		double mean = Integer.valueOf(previousValue).doubleValue();;
		// The mean is raised to variance+1 so that p stays positive.
		if(mean <= this.variance){
			mean = variance + 1;
		}
		
		// The binomial is fitted by its moments, mean = n·p and variance = n·p·(1−p). For example,
		// mean 10 and variance 2 give p 0.8 and n 12.
		double p = 1 - (this.variance/mean);				
		Double dn = mean / (1 - ((this.variance/mean)));
		int n = dn.intValue(); 
		// sample draws only from 0 upwards, so a negative value has probability 0
		double prob = currentValue < 0 ? 0 : binomial(currentValue, n, p);
		return prob;
	}
	
	public Object sample(Object previousValue) {		
		double mean = ((Integer)previousValue).doubleValue();
		if(mean <= this.variance){
			mean = variance + 1;
		}
		
		double p = 1 - (this.variance/mean);				
		Double dn = mean / (1 - ((this.variance/mean)));
		int n = dn.intValue(); 
		
		double rnd = Math.random();
		
		int i = 0;
		double cumulative = 0;
		do {
			cumulative += binomial(i, n, p);
			i++;
		} while (rnd > cumulative);
		// i is incremented after the term that crosses rnd is added, so the inverse-CDF index is
		// one less than i.
		return i - 1;
	}

	public double binomial (int k, int n, double p){
		double binCoeff = 1;
		double factor1 = 1;
		double factor2 = 1;
		double result = 1;
		
		// The coefficient is built step by step to avoid factorial overflow.
		for(int i = 1; i <= k; i++){
			binCoeff = binCoeff * (n - (k-i)) / i;
			factor1 = factor1 * p;						
		}
		for(int j = 1; j <= (n-k); j++){
			factor2 = factor2 * (1-p);
		}
		result = result * binCoeff * factor1 * factor2;
		return result;
	}
	
}
