/* Replaces the abstract modeller's class of the same name (its library is not available); written from this project's callers in norteren.*. */
package abstractmodeller.utilities;

import nl.tudelft.simulation.jstats.distributions.Dist;

/** Existence distributions built from DSOL's. */
public class DSOLProbability {

	public static Dist getBernoulliDist(double p) {
		throw new UnsupportedOperationException();
	}

	public static Dist getEAATBernoulliDist(double p, int samples) {
		throw new UnsupportedOperationException();
	}
}
