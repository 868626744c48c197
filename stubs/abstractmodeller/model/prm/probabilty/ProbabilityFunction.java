/* Replaces the abstract modeller's class of the same name (its library is not available); written from this project's callers in norteren.*. */
package abstractmodeller.model.prm.probabilty;

import java.io.Serializable;

import abstractmodeller.model.prm.OCLFunctionParameter.ParameterType;
import abstractmodeller.throwables.exceptions.InCompatibleException;
import abstractmodeller.utilities.DSOLProbability;
import nl.tudelft.simulation.jstats.distributions.Dist;
import nl.tudelft.simulation.jstats.distributions.DistBinomial;
import nl.tudelft.simulation.jstats.distributions.DistConstant;
import nl.tudelft.simulation.jstats.distributions.DistDiscreteConstant;
import nl.tudelft.simulation.jstats.distributions.DistNormal;

/**
 * A named probability function of the P-OCL language: binomial(n, p) for INT and LONG,
 * normal(mean, sd) for DOUBLE (bernoulli(p) is the subclass). The draws come from DSOL's
 * distributions: a DistDiscrete for INT/LONG/BOOLEAN, a DistContinuous for DOUBLE. Degenerate
 * parameters (p 0 or 1, sd 0) give DSOL's constant distributions.
 */
public class ProbabilityFunction implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String name;
	private final ParameterType type;
	private final int parameterCount;
	private final int determinsticParameter;

	/**
	 * @param name the lower-case name a statement starts with
	 * @param determinsticParameter the index of the parameter a deterministic run takes as the value
	 */
	public ProbabilityFunction(String name, ParameterType type, int parameterCount, int determinsticParameter) {
		this.name = name;
		this.type = type;
		this.parameterCount = parameterCount;
		this.determinsticParameter = determinsticParameter;
	}

	public String getName() {
		return name;
	}

	/** The type of the values drawn. */
	public ParameterType getType() {
		return type;
	}

	/** The index of the parameter standing for the typical value: the mean, p, or the trials n of a binomial. */
	public int getDeterminsticParameter() {
		return determinsticParameter;
	}

	/** A reason why the parameters are refused, or null when the distribution can be built from them. */
	public String checkParameters(double[] parameters) {
		if (parameters.length != parameterCount) {
			return name + " takes " + parameterCount + " parameter(s), not " + parameters.length;
		}
		if (name.equals("binomial") && (parameters[0] < 0 || parameters[0] != Math.floor(parameters[0]) || parameters[1] < 0 || parameters[1] > 1)) {
			return "binomial(n, p) needs a whole n >= 0 and 0 <= p <= 1";
		}
		if (name.equals("normal") && parameters[1] < 0) {
			return "normal(mean, sd) needs sd >= 0";
		}
		return null;
	}

	/** @param samples the number of samples of the run (DSOL's distributions need no such hint) */
	public Dist getDistribution(double[] parameters, int samples) throws InCompatibleException {
		String problem = checkParameters(parameters);
		if (problem != null) {
			throw new InCompatibleException(problem, "Invalid P-OCL parameters");
		}
		if (name.equals("normal")) {
			return parameters[1] == 0 ? new DistConstant(DSOLProbability.getStream(), parameters[0])
					: new DistNormal(DSOLProbability.getStream(), parameters[0], parameters[1]);
		}
		int n = (int) parameters[0];
		double p = parameters[1];
		if (n == 0 || p == 0 || p == 1) {
			return new DistDiscreteConstant(DSOLProbability.getStream(), p == 1 ? n : 0);
		}
		return new DistBinomial(DSOLProbability.getStream(), n, p);
	}

	@Override
	public String toString() {
		return name;
	}
}
