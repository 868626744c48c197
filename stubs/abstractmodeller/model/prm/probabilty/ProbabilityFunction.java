/* Replaces the abstract modeller's class of the same name (its library is not available); written from this project's callers in norteren.*. */
package abstractmodeller.model.prm.probabilty;

import java.io.Serializable;

import abstractmodeller.model.prm.OCLFunctionParameter.ParameterType;
import abstractmodeller.throwables.exceptions.InCompatibleException;
import nl.tudelft.simulation.jstats.distributions.Dist;

/** A named probability function of the P-OCL language. */
public class ProbabilityFunction implements Serializable {
	private static final long serialVersionUID = 1L;

	public String getName() {
		throw new UnsupportedOperationException();
	}

	public ParameterType getType() {
		throw new UnsupportedOperationException();
	}

	public int getDeterminsticParameter() {
		throw new UnsupportedOperationException();
	}

	public Dist getDistribution(double[] parameters, int samples) throws InCompatibleException {
		throw new UnsupportedOperationException();
	}
}
