/* Replaces the abstract modeller's class of the same name (its library is not available); written from this project's callers in norteren.*. */
package abstractmodeller.model.prm.probabilty;

/** The Bernoulli function: a Boolean that is true with the given probability. */
public class BernoulliProbabilityFunction extends ProbabilityFunction {
	private static final long serialVersionUID = 1L;
}
