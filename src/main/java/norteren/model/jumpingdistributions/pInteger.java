/*
 * Pairs an integer value with its probability as one prior distribution entry.
 */
package norteren.model.jumpingdistributions;

public class pInteger{
	
	public int integer;
	public double probability;
	
	public pInteger(int i, double p){
		this.integer = i;
		this.probability = p;
	}
	
}
