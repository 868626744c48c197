/*
 * Wraps a LocalEAttribute and draws random values from the distribution its function builds from
 * the attribute's comma-separated parameter text. setDistribution must run first, or
 * getNextDistributionValue returns null.
 */
package norteren.model.iprm;

import abstractmodeller.model.prm.LocalEAttribute;
import abstractmodeller.model.prm.OCLFunctionParameter;
import abstractmodeller.throwables.exceptions.InCompatibleException;

import nl.tudelft.simulation.jstats.distributions.Dist;
import nl.tudelft.simulation.jstats.distributions.DistContinuous;
import nl.tudelft.simulation.jstats.distributions.DistDiscrete;

import org.eclipse.emf.ecore.EAttribute;

public class LocalIEAttribute {
	private LocalEAttribute localEAttribute;
	private Dist distribution;
	public LocalIEAttribute(LocalEAttribute localEAttribute) {
		this.localEAttribute = localEAttribute;
	}
	public void setDistribution(int samples){
		try {
			// A value such as "2.0,0.5" gives parameters {2.0, 0.5}. A non-numeric piece throws
			// NumberFormatException, which is not caught here. An InCompatibleException is only
			// printed and leaves the earlier distribution in place.
			String[] split = this.localEAttribute.getValue().split(",");
			double parameters [] = new double [split.length];
			for (int i = 0; i < split.length; i++) {
				parameters[i] = Double.parseDouble(split[i]);
			}
			this.distribution = this.localEAttribute.getFunction().getDistribution(parameters, samples);
		} catch (InCompatibleException e) {
			e.printStackTrace();
		}
	}

	public Dist getDistribution() {
		return distribution;
	}
	public LocalEAttribute getLocalEAttribute() {
		return localEAttribute;
	}
	public EAttribute getEAttribute(){
		return this.localEAttribute.getEAttribute();
	}
	public Object getNextDistributionValue(){
		Object object = null;
		if(distribution!=null){
			if(distribution instanceof DistDiscrete){ // if discrete
			// return after drawing an integer sample
				long draw = ((DistDiscrete)distribution).draw();
				// For a boolean parameter, draws of 0 or less become false and any positive draw
				// becomes true; other discrete draws are returned as a Long.
				if(localEAttribute.getFunction().getType() == OCLFunctionParameter.ParameterType.BOOLEAN){
					if( draw <= 0){
						object = false;
					}else{
						object = true;
					}
				} else
					object = draw;
				
				
			
			}else if(distribution instanceof DistContinuous){
				// Continuous draws are returned as a Double; a distribution of neither kind gives
				// null.
				object =((DistContinuous) distribution).draw();
				
			}
		}
		
		return object;
	}
	
}
