/*
 * Checks Bayesian calculation and path analysis against hand computations on the shared iprm from
 * TestModels. The meta-model is written and loaded once per class, and every test begins with
 * resetModels, so objects never leak between tests. Most tests build the same
 * router-service-two-servers network with twoServers. They then run the calculation or a
 * background path search, and waitForPaths polls that search before the results are compared.
 */
package norteren.model.iprm;

import static norteren.model.iprm.TestModels.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import abstractmodeller.SampleMetaModels;
import abstractmodeller.model.prm.Attribute;
import abstractmodeller.model.prm.Attribute.AttributeType;
import abstractmodeller.model.prm.AttributeKinship;
import abstractmodeller.model.prm.PrmClass;
import abstractmodeller.model.prm.SlotChainLink;
import abstractmodeller.throwables.exceptions.AbstractException;
import abstractmodeller.utilities.Matrix;

/**
 * Bayesian calculation and path analysis on the sample meta-model, checked against hand
 * computations: Health Good .9; Load High .3, Medium .2, Low .5; P(Failure=Yes | Load, Health)
 * .2 .6 / .1 .4 / .05 .3; P(Availability=Up | some server fails) .1, else .95.
 */
class BayesianCalculationTest {
	@TempDir
	static Path dir;
	static final double EPS = 1e-9;

	@BeforeAll
	static void loadMetaModel() throws Exception {
		// The sample meta-model is passed to TestModels.load under the file name bayes.prm.
		load(dir, "bayes.prm", SampleMetaModels.bayesian(false));
	}

	@BeforeEach
	void emptyModel() {
		// Clears the objects before each test so earlier networks do not join the calculation.
		iprm.resetModels();
	}

	static double first(String object, String name) {
		// The first calculated value: for a discrete attribute, the probability of its first
		// state.
		return attribute(object, name).getCalculatedValues()[0];
	}

	/** s1 and s2 on router r1, both running the service web. */
	static void twoServers() throws Exception {
		IPrmClass r1 = create("Router", "r1");
		IPrmClass web = create("Service", "web");
		for (String name : new String[] { "s1", "s2" }) {
			IPrmClass server = create("Server", name);
			// Both servers connect to the same router, so their Failure nodes share one Health
			// parent; the tests depend on this.
			connect(server, r1, null);
			connect(web, server, null);
		}
	}

	@Test
	void posteriorsMatchAHandComputation() throws Exception {
		twoServers();
		// s3 gets no router link, so its Failure is calculated without a router Health parent.
		IPrmClass lonely = create("Server", "s3");
		File out = dir.resolve("net").toFile();
		iprm.calculateBayesianNetwork(out.getPath(), null, null);
		assertTrue(new File(out.getPath() + ".xdsl").exists());
		assertTrue(new File(out.getPath() + "_continuous.xdsl").exists());
		// Load has no parents here, so its posterior equals its prior.
		assertArrayEquals(new double[] { 0.3, 0.2, 0.5 }, attribute("s1", "Load").getCalculatedValues(), EPS);
		// P(Yes) = .3(.9*.2+.1*.6) + .2(.9*.1+.1*.4) + .5(.9*.05+.1*.3)
		assertEquals(0.1355, first("s1", "Failure"), EPS);
		// no router: the default CPM (uniform Health) stands in
		assertEquals(0.2575, first(lonely.getName(), "Failure"), EPS);
		// MAX over both servers, which share the router: P(no failure) = sum_h P(h) P(No|h)^2
		double goodNo = 1 - (0.3 * 0.2 + 0.2 * 0.1 + 0.5 * 0.05), badNo = 1 - (0.3 * 0.6 + 0.2 * 0.4 + 0.5 * 0.3);
		// Given Health, the two failures are independent: goodNo = .895 and badNo = .59 give none
		// = .9*.801025 + .1*.3481 = .7557325, so Availability is about .7424.
		double none = 0.9 * goodNo * goodNo + 0.1 * badNo * badNo;
		assertEquals(0.95 * none + 0.1 * (1 - none), first("web", "Availability"), EPS);
		// Cost: each server 2+3, the service the sum times 2 plus 10
		assertEquals(5, first("s1", "Cost"), EPS);
		// (5 + 5) * 2 + 10 = 30.
		assertEquals(30, first("web", "Cost"), EPS);

		IPrmAttribute load = attribute("s1", "Load");
		// State 0 of Load is High, used as hard evidence on s1.
		iprm.setCpmState(load, load.getAttribute().getCpd().getStates().get(0));
		alarm(attribute("s2", "Failure"));
		iprm.calculateBayesianNetwork(null, null, null);
		// soft evidence on s2.Failure, likelihoods .8 and .3, reaches s1 through the shared router
		double goodYes = 0.3 * 0.2 + 0.2 * 0.1 + 0.5 * 0.05, badYes = 0.3 * 0.6 + 0.2 * 0.4 + 0.5 * 0.3;
		// Health weights after the alarm: good = .9*(.8*.105 + .3*.895) = .31725 and bad =
		// .1*(.8*.41 + .3*.59) = .0505, which sum to .36775.
		double good = 0.9 * (0.8 * goodYes + 0.3 * (1 - goodYes)), bad = 0.1 * (0.8 * badYes + 0.3 * (1 - badYes));
		// (.0756 + .0328) / .36775 ≈ .2948.
		assertEquals((0.9 * 0.8 * goodYes + 0.1 * 0.8 * badYes) / (good + bad), first("s2", "Failure"), 1e-6);
		// with hard evidence Load=High on s1
		assertEquals((good * 0.2 + bad * 0.6) / (good + bad), first("s1", "Failure"), 1e-6);
	}

	@Test
	void allPathsBetweenSourceAndTarget() throws Exception {
		twoServers();
		iprm.setSource(attribute("r1", "Health"));
		iprm.setTarget(attribute("web", "Availability"));
		iprm.doPathCalculations(dir.resolve("paths").toString(), 5, false, false);
		ArrayList<PrmCalculationPath> paths = waitForPaths();
		// One path through each server, each running Health -> Failure -> Availability.
		assertEquals(2, paths.size());
		for (PrmCalculationPath path : paths) {
			assertEquals(3, path.getTotalSteps());
			assertEquals("Failure", path.getPathElementAt(1).getName());
			// the other server is not on the path: P(Up) = .1355*.1 + .8645*.95
			assertEquals(0.834825, path.getTargetResult()[0], 1e-9);
		}
		// The search writes CSV files named after the prefix passed to doPathCalculations.
		assertTrue(dir.resolve("paths_1_1.csv").toFile().exists());
	}

	@Test
	void pathsBetweenContinuousAttributesEndAsProblematic() throws Exception {
		twoServers();
		iprm.setSource(attribute("s1", "Cost"));
		iprm.setTarget(attribute("web", "Cost"));
		iprm.doPathCalculations(dir.resolve("costs").toString(), 5, false, false);
		// waitForPaths has already asserted that the search finished, so the empty result is final
		// and comes with a recorded exception.
		assertTrue(waitForPaths().isEmpty());
		assertNotNull(iprm.getPathCalculationException());
	}

	@Test
	void pathAdapterExtendedAgainKeepsItsBeliefs() throws Exception {
		twoServers();
		IPrmAttribute s2 = attribute("s2", "Failure"), s1 = attribute("s1", "Failure");
		alarm(s2);
		ArrayList<IPrmAttribute> path = new ArrayList<IPrmAttribute>();
		path.add(attribute("r1", "Health"));
		// The adapter starts from a path holding only r1.Health and is extended one attribute at a
		// time with addToPath.
		SmileAdapter sm = new SmileAdapter(iprm.getIPrmClasses(), path, iprm.getAllKeepAttributes(), null);
		sm.addToPath(s2);
		double[] once = sm.getCalculatedValues(s2);
		// s1.Failure has no evidence, so adding it leaves s2.Failure's belief alone
		sm.addToPath(s1);
		assertArrayEquals(once, sm.getCalculatedValues(s2), EPS);
		double[] s1Values = sm.getCalculatedValues(s1);
		// Removing s1 and adding it back must give the same beliefs as the first time.
		sm.removeLastPathElement();
		sm.addToPath(s1);
		assertArrayEquals(s1Values, sm.getCalculatedValues(s1), EPS);
	}

	@Test
	void highestProbabilityPaths() throws Exception {
		twoServers();
		IPrmAttribute load = attribute("s2", "Load");
		// s2's Load is fixed to High, which raises s2's failure probability to .9*.2 + .1*.6 =
		// .24.
		iprm.setCpmState(load, load.getAttribute().getCpd().getStates().get(0));
		iprm.setSource(attribute("r1", "Health"));
		iprm.setTarget(attribute("web", "Availability"));
		iprm.doHighestProbabilityPathCalculation(dir.resolve("best").toString(), 1, false);
		ArrayList<PrmCalculationPath> paths = waitForPaths();
		// the search follows the highest P(Failure=Yes) first: the server whose Load is High
		PrmCalculationPath throughS2 = paths.stream().filter(p -> p.getPathElementAt(1).getParentIPrmClass().getName().equals("s2")).findFirst().get();
		// .24*.1 + .76*.95 = .746.
		assertEquals(0.24 * 0.1 + 0.76 * 0.95, throughS2.getTargetResult()[0], 1e-9);
	}

	@Test
	void spaceEstimateAndSourceImpact() throws Exception {
		twoServers();
		iprm.setSource(attribute("r1", "Health"));
		iprm.setTarget(attribute("web", "Availability"));
		// This small network is expected to need zero space.
		assertEquals(0, iprm.spaceRequiredForGenieForPath(5));
		iprm.startCalculatingSourceImpact(5);
		while (!iprm.isSourceImpactThreadFinished()) {
			Thread.sleep(20);
		}
		for (String server : new String[] { "s1", "s2" }) {
			// Each server's Failure must have its first child kinship flagged as impacted, and
			// every child kinship of r1.Health too.
			assertTrue(attribute(server, "Failure").getChildIPrmAttributeKinships().get(0).isImpacted());
			assertTrue(attribute("r1", "Health").getChildIPrmAttributeKinships().stream().allMatch(k -> k.isImpacted()));
		}
	}

	@Test
	void equationsNameParentsWhoseNamesStartAlike() throws Exception {
		// A meta-model built in code whose two parent names share a prefix: Total = 2 + 3*10 = 32
		// holds only if Box.Cost and Box.Cost2 are read as separate parents.
		PrmClass box = new PrmClass(901, "Box", null);
		Attribute cost = new Attribute(911, box, "Cost", AttributeType.CONTINUOUS);
		Attribute cost2 = new Attribute(912, box, "Cost2", AttributeType.CONTINUOUS);
		Attribute total = new Attribute(913, box, "Total", AttributeType.CONTINUOUS);
		cost.setEquation("2", 0, 100);
		cost2.setEquation("3", 0, 100);
		// Empty slot chains: both parents belong to the same object as Total.
		new AttributeKinship(921, cost, total, new ArrayList<SlotChainLink>());
		new AttributeKinship(922, cost2, total, new ArrayList<SlotChainLink>());
		total.setEquation("Box.Cost+Box.Cost2*10", 0, 100);
		IPrmClass b = iprm.createIPrmClass(box);
		iprm.calculateBayesianNetwork(null, null, null);
		assertEquals(32, b.getAttributeByName("Total").getCalculatedValues()[0], EPS);
	}

	@Test
	void unreadableContinuousEvidenceFailsTheCalculation() throws Exception {
		twoServers();
		// "5+" is an incomplete expression; the calculation must throw AbstractException rather
		// than return values.
		iprm.setContinuousEvidence(attribute("s1", "Cost"), "5+");
		assertThrows(AbstractException.class, () -> iprm.calculateBayesianNetwork(null, null, null));
	}

	/** Soft evidence "alarm" on the first state, with likelihoods .8 and .3. */
	static void alarm(IPrmAttribute failure) throws Exception {
		// Row 0 holds the likelihoods .8 and .3 that the posterior checks use; row 1 holds their
		// complements, so each column sums to 1.
		Matrix<Double> credibility = new Matrix<Double>(2, 2, 0.0);
		credibility.setElementAt(0, 0, 0.8);
		credibility.setElementAt(0, 1, 0.3);
		credibility.setElementAt(1, 0, 0.2);
		credibility.setElementAt(1, 1, 0.7);
		iprm.addConcreteEvidence(failure, "alarm", credibility, failure.getAttribute().getCpd().getStates().get(0));
	}

	static ArrayList<PrmCalculationPath> waitForPaths() throws Exception {
		long start = System.currentTimeMillis();
		// Polls every 50 ms for up to 60 s; the assertion then turns a timeout into a test failure
		// instead of reading partial results. The results are returned sorted by the paths'
		// natural order.
		while (!iprm.isPathCalculationFinished() && System.currentTimeMillis() - start < 60000) {
			Thread.sleep(50);
		}
		assertTrue(iprm.isPathCalculationFinished());
		ArrayList<PrmCalculationPath> paths = new ArrayList<PrmCalculationPath>(iprm.getLastPathCalculationResults());
		Collections.sort(paths);
		return paths;
	}
}
