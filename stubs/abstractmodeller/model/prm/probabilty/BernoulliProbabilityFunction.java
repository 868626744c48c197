/* Replaces the abstract modeller's class of the same name (its library is not available); written from this project's callers in norteren.*. */
package abstractmodeller.model.prm.probabilty;

import abstractmodeller.model.prm.OCLFunctionParameter.ParameterType;
import abstractmodeller.throwables.exceptions.InCompatibleException;
import abstractmodeller.utilities.DSOLProbability;
import nl.tudelft.simulation.jstats.distributions.Dist;

/** The Bernoulli function bernoulli(p): a Boolean that is true with probability p (draws 1 or 0). */
public class BernoulliProbabilityFunction extends ProbabilityFunction {
	private static final long serialVersionUID = 1L;

	public BernoulliProbabilityFunction() {
		super("bernoulli", ParameterType.BOOLEAN, 1, 0);
	}

	@Override
	public String checkParameters(double[] parameters) {
		if (parameters.length == 1 && (parameters[0] < 0 || parameters[0] > 1)) {
			return "bernoulli(p) needs 0 <= p <= 1";
		}
		return super.checkParameters(parameters);
	}

	@Override
	public Dist getDistribution(double[] parameters, int samples) throws InCompatibleException {
		String problem = checkParameters(parameters);
		if (problem != null) {
			throw new InCompatibleException(problem, "Invalid P-OCL parameters");
		}
		return DSOLProbability.getBernoulliDist(parameters[0]);
	}
}
