/* Replaces the abstract modeller's class of the same name (its library is not available); written from this project's callers in norteren.*. */
package abstractmodeller.utilities;

import nl.tudelft.simulation.jstats.distributions.Dist;
import nl.tudelft.simulation.jstats.distributions.DistBernoulli;
import nl.tudelft.simulation.jstats.streams.MersenneTwister;
import nl.tudelft.simulation.jstats.streams.StreamInterface;

/** Existence distributions built from DSOL's, and the one random stream all P-OCL distributions draw from. */
public class DSOLProbability {
	private static final StreamInterface STREAM = new MersenneTwister(System.nanoTime());

	/** DSOL's Mersenne Twister; its draws are synchronized, so threads may share it. */
	public static StreamInterface getStream() {
		return STREAM;
	}

	/** Draws 1 with probability p (clipped to [0,1]) and 0 otherwise. */
	public static Dist getBernoulliDist(double p) {
		return new DistBernoulli(STREAM, Math.max(0, Math.min(1, p)));
	}

	/** One existence draw per sample: 1 (exists) with probability p; p 1 always draws 1 and p 0 always 0. */
	public static Dist getEAATBernoulliDist(double p, int samples) {
		return getBernoulliDist(p);
	}
}
