/*
 * Runs P-OCL calculations on the shared IPrm over a sample P-OCL meta-model that is loaded once,
 * with the same five-object model rebuilt before each test. sample configures the calculation and
 * starts it, then polls every 50 ms until it finishes or is interrupted, giving up after five
 * minutes. Results are read as the mean of an attribute's calculated values or as the share of
 * samples in which a derived slot reaches an object. These are compared with expected values
 * within tolerances. Further tests cover deterministic calculation, jumping distributions,
 * statement validation, invariants, influence and Ecore export.
 */
package norteren.model.iprm;

import static norteren.model.iprm.TestModels.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import abstractmodeller.SampleMetaModels;
import abstractmodeller.model.prm.Attribute;
import abstractmodeller.model.prm.OCLFunctionParameter.ParameterType;
import abstractmodeller.model.prm.Prm;
import abstractmodeller.model.prm.ReferenceSlot;
import abstractmodeller.throwables.exceptions.InCompatibleException;
import abstractmodeller.utilities.BiTuple;
import norteren.model.jumpingdistributions.JumpingDistribution;
import norteren.model.jumpingdistributions.JumpingDistributionIntegerBinomial;
import norteren.model.jumpingdistributions.JumpingDistributionIntegerPrunedUniform;
import norteren.model.jumpingdistributions.JumpingDistributionIntegerUniform;

/** P-OCL jobs on the sample P-OCL meta-model: servers s1..s3 (s3 has load 95), web runs on s1 and s2, db on s3. */
class PoclSamplingTest {
	/**
	 * Static, so one folder holds the meta-model files and the Ecore export for the whole class.
	 */
	@TempDir
	static Path dir;

	@BeforeAll
	static void loadMetaModel() throws Exception {
		load(dir, "pocl.prm", SampleMetaModels.pocl());
	}

	@BeforeEach
	void buildModel() throws Exception {
		// create empties the model first, so each test starts from exactly these five objects.
		create("Server s1", "Server s2", "Server s3", "Service web", "Service db");
		connect("web", "s1");
		connect("web", "s2");
		connect("db", "s3");
		// The load of 95 on s3 is what makes its invariant fail in
		// invariantFailsOnlyForTheOverloadedServer.
		iprm.setContinuousEvidence(attribute("s3", "load"), "95");
	}

	/**
	 * Splits each entry at its first space, so "Service web" creates a Service named web.
	 * Resetting first lets a test rebuild a smaller model over the one from buildModel.
	 */
	static void create(String... classAndNames) {
		iprm.resetModels();
		for (String name : classAndNames) {
			TestModels.create(name.substring(0, name.indexOf(' ')), name.substring(name.indexOf(' ') + 1));
		}
	}

	static void connect(String service, String server) throws Exception {
		// The service comes first and the slot is picked by its label runsOn.
		TestModels.connect(iprm.getIPrmClassByName(service), iprm.getIPrmClassByName(server), "runsOn");
	}

	static double mean(String object, String name) {
		// NaN when the attribute has no calculated values.
		return Arrays.stream(attribute(object, name).getCalculatedValues()).average().orElse(Double.NaN);
	}

	/** The share of samples in which the derived slot spare of the object reaches the target. */
	static double spare(String object, String target) {
		// Searches every derived relation of the object and returns the first share found for the
		// target; 0 when no relation reaches it.
		for (ArrayList<BiTuple<IPrmClass, Double>> list : iprm.getIPrmClassByName(object).getDeriverdRelationValuesInRatio().values()) {
			for (BiTuple<IPrmClass, Double> t : list) {
				if (t.firstParameter.getName().equals(target)) {
					return t.secondParameter;
				}
			}
		}
		return 0;
	}

	static void sample(String method, int samples, int burnIn, double doubleJump) throws Exception {
		sample(method, samples, burnIn, doubleJump, false);
		// A run that timed out or was interrupted fails here. Tests that expect a failure call the
		// five-argument form instead.
		assertTrue(iprm.isSamplingFinished(), "sampling finished");
	}

	/** Samples and waits until the sampling finishes or is interrupted. */
	static void sample(String method, int samples, int burnIn, double doubleJump, boolean multithreading) throws Exception {
		// Sets the sample count, burn-in, method, double-jump value and whether several threads
		// are used; the other arguments stay the same for every test.
		iprm.setPOCLConfigurations(samples, burnIn, true, 0.1, method, 6, 1, doubleJump, 0.3, multithreading);
		// Sampling rather than the deterministic calculation, which some tests switch on
		// afterwards.
		iprm.setPoclDeterministicCalculation(false);
		iprm.calculateBayesianNetwork(null, null, null);
		// 300000 ms gives the run at most five minutes.
		long end = System.currentTimeMillis() + 300000;
		// The calculation runs apart from this thread, so results are read only once this loop
		// ends.
		while (!iprm.isSamplingFinished() && !iprm.isSamplingInterrupted() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
	}

	/** A jumping distribution's probability of proposing the current value from the previous one. */
	interface Probability {
		double of(int current, int previous);
	}

	/** Draws proposals from the previous value and compares how often each value comes with the distribution's own probability of it. */
	static void assertProposes(JumpingDistribution jd, Probability probability, int previous) {
		HashMap<Object, Integer> counts = new HashMap<Object, Integer>();
		// 3000 draws give each value a frequency to compare, within 0.05, with the distribution's
		// own probability.
		for (int i = 0; i < 3000; i++) {
			counts.merge(jd.sample(previous), 1, Integer::sum);
		}
		double total = 0;
		// Only values within 20 of the previous one are checked. The sum must still reach 1, so
		// all of the probability has to fall inside that window.
		for (int value = previous - 20; value <= previous + 20; value++) {
			total += probability.of(value, previous);
			assertEquals(probability.of(value, previous), counts.getOrDefault(value, 0) / 3000.0, 0.05, jd.getClass().getSimpleName() + " from " + previous + " to " + value);
		}
		assertEquals(1, total, 1e-6, jd.getClass().getSimpleName() + " from " + previous);
	}

	@Test
	void forwardSamplingDrawsFromTheDistributionsAndDerivesByOcl() throws Exception {
		sample("FORWARD", 1000, 0, 0.05);
		// Tolerances are sized for 1000 samples.
		assertEquals(50, mean("s1", "load"), 2);
		assertEquals(0.9, mean("s1", "up"), 0.05);
		assertEquals(4, mean("s1", "cores"), 0.3);
		// With an existence below one, samples in which s1 does not exist add no value, leaving
		// fewer than 1000.
		assertTrue(attribute("s1", "load").getCalculatedValues().length < 1000, "existence 0.9 leaves some samples out");
		// 0.81 is 0.9 × 0.9, and web runs on two servers, so 2 × 0.81 = 1.62.
		assertEquals(2 * 0.81, mean("web", "upServers"), 0.15);
		assertEquals(0.81, spare("db", "s1"), 0.06);
	}

	@Test
	void multithreadedForwardSamplingKeepsEverySample() throws Exception {
		sample("FORWARD", 1000, 0, 0.05, true);
		assertTrue(iprm.isSamplingFinished(), "sampling finished");
		// web's demand has a value in each of the 1000 samples, so no sample is lost when the work
		// is split over threads.
		assertEquals(1000, attribute("web", "demand").getCalculatedValues().length);
		assertEquals(50, mean("s1", "load"), 2);
		assertEquals(2 * 0.81, mean("web", "upServers"), 0.15);
		assertEquals(0.81, spare("db", "s1"), 0.06);
	}

	@Test
	void anUnsolvableStatementEndsTheSamplingWithItsFailure() throws Exception {
		// load now depends on up by a statement that cannot be solved. The five-argument sample
		// does not require the run to finish, since it may end interrupted.
		iprm.setContinuousEvidence(attribute("s1", "load"), "normal(up, 5)");
		sample("FORWARD", 100, 0, 0.05, false);
		assertNotNull(iprm.getSamplingException());
	}

	@Test
	void aSamplerRunAgainStartsFromNoValues() throws Exception {
		EMFCommunicator communicator = new EMFCommunicator(null, iprm);
		// Run once before the sampler is built on the same communicator.
		communicator.deterministicSample();
		// 3 is the sample count expected below.
		ForwardSampler sampler = new ForwardSampler(0, 3, false, communicator);
		sampler.run();
		// Running the same sampler twice must still leave 3 values, so the second run starts over
		// instead of adding to the first.
		sampler.run();
		assertEquals(3, sampler.getAttributeValues().get(attribute("web", "demand")).size());
		assertEquals(3, sampler.getInvariantValuesMap().get(iprm.getIPrmClassByName("s1")).values().iterator().next().size());
	}

	@Test
	void longAttributeKeepsItsValuesInEverySampling() throws Exception {
		Prm prm = SampleMetaModels.pocl();
		// Added to the first class of the meta-model, which s1 has, as the checks on s1 show;
		// binomial(8, 0.5) has mean 4.
		new Attribute(617, prm.getPrmClasses().get(0), "count", ParameterType.LONG, "binomial(8, 0.5)", false);
		// twice is derived as count * 2.
		new Attribute(618, prm.getPrmClasses().get(0), "twice", ParameterType.LONG, "count * 2", true);
		load(dir, "pocl-long.prm", prm);
		try {
			sample("FORWARD", 200, 0, 0.05);
			assertEquals(4, mean("s1", "count"), 0.5);
			sample("METROPOLIS_HASTINGS", 300, 0, 10.0);
			// Checked with a tolerance of 1e-9, so the Metropolis-Hastings run must keep count and
			// twice paired in every sample.
			assertEquals(2 * mean("s1", "count"), mean("s1", "twice"), 1e-9);
			iprm.setPoclDeterministicCalculation(true);
			iprm.calculateBayesianNetwork(null, null, null);
			// The deterministic calculation is expected to give 8 and 16.
			assertArrayEquals(new double[] { 8, 16 }, new double[] { mean("s1", "count"), mean("s1", "twice") });
		} finally {
			// Reloads the plain P-OCL meta-model so that later tests do not see count and twice.
			load(dir, "pocl.prm", SampleMetaModels.pocl());
		}
	}

	@Test
	void jumpingDistributionsProposeWhatTheirProbabilitySays() throws Exception {
		IPrmAttribute cores = attribute("s1", "cores");
		cores.getPriorProbability(0.1, 4);
		JumpingDistributionIntegerUniform uniform = new JumpingDistributionIntegerUniform(2);
		JumpingDistributionIntegerBinomial binomial = new JumpingDistributionIntegerBinomial(2);
		JumpingDistributionIntegerPrunedUniform pruned = new JumpingDistributionIntegerPrunedUniform(1, cores);
		// Preemptive, so a distribution that never returns fails after 30 seconds instead of
		// hanging the run.
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
			assertProposes(uniform, uniform::probability, 5);
			assertProposes(binomial, binomial::probability, 10);
			// A previous value of 2 lies near 0, where the proposals must still add up to 1.
			assertProposes(binomial, binomial::probability, 2);
			assertProposes(pruned, pruned::probability, 0);
			assertProposes(pruned, pruned::probability, 4);
		});
	}

	@Test
	void rejectionSamplingKeepsSamplesMatchingTheEvidence() throws Exception {
		iprm.setContinuousEvidence(attribute("web", "upServers"), "2");
		// With upServers fixed at 2, only samples in which both servers are up are kept.
		sample("REJECTION", 1000, 0, 0);
		// Each kept sample has s1 up, so the mean is exactly 1.0.
		assertEquals(1.0, mean("s1", "up"));
		assertEquals(50, mean("s1", "load"), 2.5);
		assertEquals(20, mean("db", "demand"), 1);
	}

	@Test
	void metropolisHastingsSamplingWalksToTheDistributions() throws Exception {
		// few attributes, so that the chain mixes within the samples
		create("Server s1", "Service web", "Service db");
		// 5000 samples minus a burn-in of 500 leave 4500 values.
		sample("METROPOLIS_HASTINGS", 5000, 500, 10.0);
		assertEquals(4500, attribute("s1", "load").getCalculatedValues().length);
		assertEquals(50, mean("s1", "load"), 4);
		assertEquals(4, mean("s1", "cores"), 0.6);
		// both services' derived slots are read before the sample is unloaded
		assertEquals(0.9, spare("web", "s1"), 0.1);
		assertEquals(0.9, spare("db", "s1"), 0.1);
	}

	@Test
	void deterministicSampleTakesTheTypicalValues() throws Exception {
		iprm.setPoclDeterministicCalculation(true);
		iprm.calculateBayesianNetwork(null, null, null);
		// The deterministic calculation leaves exactly one value per attribute.
		assertArrayEquals(new double[] { 50 }, attribute("s1", "load").getCalculatedValues());
		assertArrayEquals(new double[] { 80 }, attribute("s1", "capacity").getCalculatedValues());
		assertArrayEquals(new double[] { 2 }, attribute("web", "upServers").getCalculatedValues());
	}

	@Test
	void mathematicalAttributesTakeTheirEvidenceOrTheirValue() throws Exception {
		iprm.setMathematicalEvidence(attribute("s1", "power"), 10, 2);
		iprm.setMathematicalEvidence(attribute("s2", "ways"), 1, 5);
		iprm.setPoclDeterministicCalculation(true);
		iprm.calculateBayesianNetwork(null, null, null);
		// s1's power and s2's ways have evidence; s2's power and s1's ways have none and take
		// their attribute's own value.
		assertArrayEquals(new double[] { 1024, 8, 6, 120 }, new double[] { mean("s1", "power"), mean("s2", "power"), mean("s1", "ways"), mean("s2", "ways") });
		sample("FORWARD", 200, 0, 0.05);
		// Forward sampling keeps the values given by evidence in every sample, so the mean is
		// exact.
		assertEquals(1024, mean("s1", "power"));
		assertEquals(120, mean("s2", "ways"));
	}

	@Test
	void connectionExistenceDecidesWhetherTheLinkIsSampled() throws Exception {
		IPrmClass web = iprm.getIPrmClassByName("web");
		for (IPrmReference r : web.getIPrmReferences()) {
			// s1 may be either end of web's reference, so both ends are checked.
			if (r.getChildIPrmClass().getName().equals("s1") || r.getParentIPrmClass().getName().equals("s1")) {
				iprm.setIPrmReferenceExistence(r, 0.3);
			}
		}
		iprm.setPoclDeterministicCalculation(true);
		iprm.calculateBayesianNetwork(null, null, null);
		// The deterministic calculation leaves out the link with existence 0.3, so only s2 counts.
		assertArrayEquals(new double[] { 1 }, attribute("web", "upServers").getCalculatedValues());
		sample("FORWARD", 1000, 0, 0.05);
		// 0.3 × 0.81 for the s1 link plus 0.81 for the s2 link, about 1.05.
		assertEquals(0.3 * 0.81 + 0.81, mean("web", "upServers"), 0.15);
	}

	@Test
	void invariantFailsOnlyForTheOverloadedServer() {
		// Only s3, whose load is 95, breaks notOverloaded.
		assertEquals(Arrays.asList("s3(Server) Invalid invariant (notOverloaded)"), iprm.getLatestInvalidInvariantsDescription());
	}

	@Test
	void derivedAttributeIsInfluencedThroughItsSlot() {
		IPrmClass web = iprm.getIPrmClassByName("web");
		BiTuple<ArrayList<IPrmClass>, ArrayList<Object>> influence = iprm.getConcreteInfluence(web, attribute("web", "upServers").getAttribute());
		// The list starts with web itself, followed by the two servers it runs on.
		assertEquals(Arrays.asList(web, iprm.getIPrmClassByName("s1"), iprm.getIPrmClassByName("s2")), influence.firstParameter);
		// The other list holds the slot that carries the influence.
		assertEquals("runsOn", ((ReferenceSlot) influence.secondParameter.get(0)).getLabel());
	}

	@Test
	void poclStatementsAreValidated() throws Exception {
		assertTrue(iprm.validatePOCLString("normal(60, 5)", attribute("s1", "load").getAttribute()));
		assertTrue(iprm.validatePOCLString("binomial(10, 0.3)", attribute("s1", "cores").getAttribute()));
		// normal needs two arguments.
		assertThrows(InCompatibleException.class, () -> iprm.validatePOCLString("normal(60)", attribute("s1", "load").getAttribute()));
		// A bernoulli probability above 1 is refused.
		assertThrows(InCompatibleException.class, () -> iprm.validatePOCLString("bernoulli(1.5)", attribute("s1", "up").getAttribute()));
	}

	@Test
	void ecoreExportWritesTheModelAndItsPackage() throws Exception {
		// Given without an extension; model.xmi and model.ecore are written next to it.
		iprm.saveEcoreXMI(dir.resolve("model").toString());
		String xmi = Files.readString(dir.resolve("model.xmi"));
		// s3's load evidence is written as the double 95.0.
		assertTrue(xmi.contains("load=\"95.0\"") && xmi.contains("runsOn="), xmi);
		assertTrue(Files.readString(dir.resolve("model.ecore")).contains("runsOn->select(s | s.up)->size()"));
	}
}
