/*
 * Tests the model-building operations of the shared IPrm from TestModels against a Bayesian sample
 * meta-model. The meta-model is written into a temporary folder and loaded once, and each test
 * then starts from an emptied model. A test creates objects by class name and connects them
 * through a slot taken from getPotentialReferenceSlots. It then checks references, attribute
 * kinships, calculation hinderances, the three kinds of evidence, clones, saving and reopening
 * through Serializer, subscribers and CSV export. The cycle and older-chain tests load their own
 * A/B meta-models and reload the Bayesian one in finally, because the loaded meta-model is shared
 * by every later test.
 */
package norteren.model.iprm;

import static norteren.model.iprm.TestModels.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import abstractmodeller.SampleMetaModels;
import abstractmodeller.model.prm.Attribute;
import abstractmodeller.model.prm.AttributeKinship;
import abstractmodeller.model.prm.Prm;
import abstractmodeller.model.prm.PrmClass;
import abstractmodeller.model.prm.ReferenceSlot;
import abstractmodeller.model.prm.ReferenceSlot.Multiplicity;
import abstractmodeller.model.prm.SlotChainLink;
import abstractmodeller.throwables.exceptions.FaultyPostconditionException;
import abstractmodeller.utilities.BiTuple;
import abstractmodeller.utilities.Matrix;
import abstractmodeller.utilities.Serializer;
import norteren.observerinterface.Subscriber;

/** Loading a meta-model, building and checking a model, evidence, saving, opening and exporting. */
class ModelBuildingTest {
	/**
	 * Static, so one folder serves the whole class: the meta-model file and every saved model or
	 * export go there.
	 */
	@TempDir
	static Path dir;

	@BeforeAll
	static void loadMetaModel() throws Exception {
		// Writes the meta-model into the folder as bayes.prm and loads it into the shared iprm,
		// where it stays until a test loads another one.
		load(dir, "bayes.prm", SampleMetaModels.bayesian(false));
	}

	@BeforeEach
	void emptyModel() {
		// iprm is a static singleton, so without this reset the objects of an earlier test would
		// still be present and would change counts such as getIPrmClasses().size().
		iprm.resetModels();
	}

	/**
	 * Looks only at the first potential slot between the two objects and fails the test unless its
	 * availability is the expected one; when no slot joins them, get(0) throws instead.
	 */
	static ReferenceSlot slot(IPrmClass one, IPrmClass other, IPrmClass.ConnectionAvailability expected) {
		BiTuple<ReferenceSlot, IPrmClass.ConnectionAvailability> t = one.getPotentialReferenceSlots(other).get(0);
		assertEquals(expected, t.secondParameter);
		return t.firstParameter;
	}

	@Test
	void loadsTheMetaModel() {
		assertTrue(iprm.hasAbstractModel());
		// The tests below create only Server, Router and Service objects.
		assertEquals(3, iprm.getPossibleIPrmsToCreate().size());
		assertFalse(iprm.isPoclModel());
		assertEquals("Load", iprm.getAllKeepAttributes().get(0).getName());
	}

	@Test
	void buildsAndEditsAModel() throws Exception {
		IPrmClass s1 = create("Server", "s1");
		IPrmClass r1 = create("Router", "r1");
		IPrmClass r2 = create("Router", "r2");
		IPrmClass web = create("Service", "web");
		assertEquals(3, s1.getIPrmAttributes().size());
		// the slot is owned by Server, so connecting from the router side makes the server the parent
		iprm.connectIPrmClasses(r1, s1, slot(r1, s1, IPrmClass.ConnectionAvailability.AVAILABLE));
		// The call named r1 first, yet the reference is found on s1, because the slot belongs to
		// Server.
		IPrmReference link = s1.getIPrmReferences().get(0);
		assertEquals(s1, link.getParentIPrmClass());
		assertEquals(r1, link.getChildIPrmClass());
		// a server has one router: the second router is refused, and so is a second link to the first
		slot(s1, r2, IPrmClass.ConnectionAvailability.PARENTFULL);
		ReferenceSlot connectedTo = link.getReferenceSlot();
		// Connecting the same pair again through the slot they already share throws, so s1 keeps a
		// single link to r1.
		assertThrows(FaultyPostconditionException.class, () -> iprm.connectIPrmClasses(s1, r1, connectedTo));
		iprm.connectIPrmClasses(web, s1, slot(web, s1, IPrmClass.ConnectionAvailability.AVAILABLE));
		// the router's Health reaches the server's Failure, the Failure reaches the service
		assertEquals(2, attribute("s1", "Failure").getParentIPrmAttributeKinships().size());
		assertEquals(1, attribute("web", "Availability").getParentIPrmAttributeKinships().size());

		// Each pair holds an original and its clone. s1 is linked to both r1 and web, but only r1
		// is cloned with it, and the clone ends up with one reference.
		ArrayList<BiTuple<IPrmClass, IPrmClass>> clones = iprm.clone(new ArrayList<IPrmClass>(Arrays.asList(s1, r1)));
		IPrmClass s1Clone = clones.get(0).secondParameter;
		// The clone keeps the original name with "_1" added.
		assertEquals("s1_1", s1Clone.getName());
		assertEquals(1, s1Clone.getIPrmReferences().size());
		// Four objects created above plus the two clones give six.
		assertEquals(6, iprm.getIPrmClasses().size());

		// r2 was refused by the full slot, so it has no links when it is removed.
		iprm.removeIPrmClass(r2);
		assertNull(iprm.getIPrmClassByName("r2"));
		iprm.removeConnection(link);
		assertTrue(s1.getIPrmReferences().stream().noneMatch(r -> r.getChildIPrmClass() == r1));
		// Removing the router link drops Failure's parent kinships from two to one, so the kinship
		// that crossed that connection goes with it.
		assertEquals(1, attribute("s1", "Failure").getParentIPrmAttributeKinships().size());
	}

	@Test
	void checkReportsAMultiplicityNotMet() throws Exception {
		IPrmClass s1 = create("Server", "s1");
		create("Service", "web");
		// Both s1 and web are still unconnected here, and the message about s1's missing router
		// comes first.
		List<String> hinderances = iprm.getCalculationHinderances();
		assertEquals(2, hinderances.size());
		assertTrue(hinderances.get(0).contains("s1 : Server should be connected to at least one instance of Router"));
		IPrmClass r1 = create("Router", "r1");
		iprm.connectIPrmClasses(s1, r1, slot(s1, r1, IPrmClass.ConnectionAvailability.AVAILABLE));
		// Connecting a router to s1 leaves only one hindrance.
		assertEquals(1, iprm.getCalculationHinderances().size());
	}

	@Test
	void evidenceOfEachKindReachesTheAttribute() throws Exception {
		create("Server", "s1");
		create("Service", "web");
		IPrmAttribute load = attribute("s1", "Load");
		// State index 2 of Load's CPD is the one named Low, as the next assertion shows.
		iprm.setCpmState(load, load.getAttribute().getCpd().getStates().get(2));
		assertEquals("Low", load.getCurrentCpmState().getName());

		IPrmAttribute failure = attribute("s1", "Failure");
		// A 2 by 2 credibility matrix with every cell set to 0.5.
		Matrix<Double> credibility = new Matrix<Double>(2, 2, 0.5);
		// The concrete evidence is named alarm and chooses state 0 of Failure, which is Yes.
		iprm.addConcreteEvidence(failure, "alarm", credibility, failure.getAttribute().getCpd().getStates().get(0));
		assertEquals("alarm", failure.getEvidences().get(0).getName());
		assertEquals("Yes", failure.getEvidences().get(0).getChoosenState().getName());

		IPrmAttribute cost = attribute("web", "Cost");
		iprm.setContinuousEvidence(cost, "42");
		assertEquals("42", cost.getContinuousEvidence());
		// Load has discrete CPD states, so continuous evidence on it is refused with an exception.
		assertThrows(Exception.class, () -> iprm.setContinuousEvidence(load, "1"));

		// One call clears the chosen state, the concrete evidences and the continuous value.
		iprm.removeAllEvidences();
		assertNull(load.getCurrentCpmState());
		assertTrue(failure.getEvidences().isEmpty());
		assertNull(cost.getContinuousEvidence());
	}

	@Test
	void savedModelOpensWithTheSameObjectsReferencesAndEvidence() throws Exception {
		IPrmClass s1 = create("Server", "s1");
		IPrmClass r1 = create("Router", "r1");
		iprm.connectIPrmClasses(s1, r1, slot(s1, r1, IPrmClass.ConnectionAvailability.AVAILABLE));
		IPrmAttribute health = attribute("r1", "Health");
		iprm.setCpmState(health, health.getAttribute().getCpd().getStates().get(1));
		iprm.setContinuousEvidence(attribute("s1", "Cost"), "7");
		File file = dir.resolve("model.iprm").toFile();
		// The file holds the objects together with their references and evidence, as the checks
		// after reopening show.
		iprm.saveToFile(file);

		iprm.resetModels();
		// The deserialized IPrm replaces the emptied model; the checks that follow read from the
		// replacement through the same iprm.
		iprm.substituteIPrm((IPrm) Serializer.loadObjectsFromFile(IPrm.class, file).get(0));
		assertEquals(2, iprm.getIPrmClasses().size());
		// Ids are kept across saving and opening, not renumbered.
		assertEquals(s1.getId(), iprm.getIPrmClassByName("s1").getId());
		IPrmReference link = iprm.getIPrmClassByName("s1").getIPrmReferences().get(0);
		assertEquals("r1", link.getChildIPrmClass().getName());
		assertEquals("Bad", attribute("r1", "Health").getCurrentCpmState().getName());
		assertEquals("7", attribute("s1", "Cost").getContinuousEvidence());
		// The reopened model has the same two parent kinships on Failure as the model built in
		// memory.
		assertEquals(2, attribute("s1", "Failure").getParentIPrmAttributeKinships().size());
	}

	@Test
	void changesAfterOpeningReachTheOpenedModelAndItsSubscribers() throws Exception {
		create("Server", "s1");
		File file = dir.resolve("opened.iprm").toFile();
		iprm.saveToFile(file);
		ArrayList<Object> seen = new ArrayList<Object>();
		// Records the object carried by each notification.
		Subscriber subscriber = (state, object) -> seen.add(object);
		// Subscribed before the substitution, so the check shows that subscribers carry over to
		// the opened model.
		iprm.addSubscriber(subscriber);
		try {
			iprm.substituteIPrm((IPrm) Serializer.loadObjectsFromFile(IPrm.class, file).get(0));
			// Created through IPrm.getIPrm() after the substitution. The notification and the
			// count of two, the saved s1 plus this object, show that the getter now returns the
			// opened model.
			IPrmClass r1 = IPrm.getIPrm().createIPrmClass(iprm.getPossibleIPrmsToCreate().get(1));
			assertTrue(seen.contains(r1));
			assertEquals(2, iprm.getIPrmClasses().size());
		} finally {
			// Removed in finally so that later tests do not keep adding to this list through the
			// shared iprm.
			iprm.removeSubscriber(subscriber);
		}
	}

	/**
	 * Loads a meta-model of its own: classes A and B, the slot s from A to B, two-state attributes
	 * and the kinships given as "A.x>B.y", across s when the classes differ.
	 */
	static void loadAB(String... kinships) throws Exception {
		// Ids 701 to 703 are fixed; attribute and kinship ids are drawn from one counter starting
		// at 710.
		Prm prm = new Prm();
		PrmClass a = new PrmClass(701, "A", null);
		PrmClass b = new PrmClass(702, "B", null);
		prm.getPrmClasses().addAll(Arrays.asList(a, b));
		// Both ends are ZEROPLUS, so no multiplicity stops a connection and only a cycle can
		// refuse one.
		ReferenceSlot s = new ReferenceSlot(703, "s", a, b, Multiplicity.ZEROPLUS, Multiplicity.ZEROPLUS);
		Hashtable<String, Attribute> attributes = new Hashtable<String, Attribute>();
		long id = 710;
		for (String kinship : kinships) {
			Attribute[] ends = new Attribute[2];
			for (int i = 0; i < 2; i++) {
				// Index 0 is the parent end and index 1 the child end; a kinship without ">" makes
				// this throw.
				String name = kinship.split(">")[i];
				if (!attributes.containsKey(name)) {
					// An attribute is created only once per name. Names starting with "A" go to
					// class A and all others to B, with the first two characters dropped: "B.q"
					// becomes q on B.
					attributes.put(name, new Attribute(id++, name.startsWith("A") ? a : b, name.substring(2), "Yes", "No"));
				}
				ends[i] = attributes.get(name);
			}
			PrmClass reached = ends[1].getParentClass();
			ArrayList<SlotChainLink> chain = new ArrayList<SlotChainLink>();
			// For "A.a>B.b" the classes differ, so the chain is one link over s reaching B,
			// labelled "c". A link reaching A would be labelled "p", and "A.c>A.a" stays inside A
			// with an empty chain.
			if (ends[0].getParentClass() != reached) {
				chain.add(new SlotChainLink(s, reached, reached == b ? "c" : "p"));
			}
			new AttributeKinship(id++, ends[0], ends[1], chain);
		}
		// The objects built on the previous meta-model are cleared before the new meta-model is
		// loaded.
		iprm.resetModels();
		load(dir, "ab.prm", prm);
	}

	/** Connects a new A to a new B on the meta-model of the kinships given; true when refused as a cycle. */
	static boolean connectionRefused(String... kinships) throws Exception {
		// Every call loads a fresh meta-model, so the cases below do not affect each other.
		loadAB(kinships);
		try {
			connect(create("A", "x"), create("B", "y"), "s");
			return false;
		} catch (FaultyPostconditionException e) {
			// Only a refusal whose message ends with "is causing cycle" counts. Any other
			// FaultyPostconditionException returns false, and any other exception fails the test.
			return e.getMessage().endsWith("is causing cycle");
		}
	}

	@Test
	void kinshipCyclesAreFoundAndOnlyCycles() throws Exception {
		// finally reloads the Bayesian meta-model so that later tests in the class find it again.
		try {
			// x.a -> y.b -> x.c -> x.a, where y.b has no kinship of its own yet
			assertTrue(connectionRefused("A.c>A.a", "A.a>B.b", "B.b>A.c"));
			// y.q and x.r would depend on each other, and both already reach a leaf
			assertTrue(connectionRefused("A.p>B.q", "B.q>A.r", "A.r>B.q", "B.q>B.leaf", "A.r>A.leaf"));
			// x.p -> y.q -> x.r -> x.p, where x.p and y.q each first propose a dead end
			assertTrue(connectionRefused("A.p>B.leaf", "A.p>B.q", "B.q>A.leaf", "B.q>A.r", "A.r>A.p", "A.p>A.leaf", "B.q>B.leaf"));
			// a diamond inside one object is no cycle
			loadAB("A.a>A.b", "A.b>A.c", "A.b>A.d", "A.c>A.d");
			// a reaches d both directly through b and through c, so two paths meet without looping
			// back.
			assertFalse(create("A", "x").hasInternalCycle());
		} finally {
			iprm.resetModels();
			loadMetaModel();
		}
	}

	@Test
	void anOlderChainTwiceOverOneSlotLinksObjectsOfOneClassBothWays() throws Exception {
		Prm prm = new Prm();
		PrmClass a = new PrmClass(701, "A", null);
		PrmClass b = new PrmClass(702, "B", null);
		prm.getPrmClasses().addAll(Arrays.asList(a, b));
		ReferenceSlot s = new ReferenceSlot(703, "s", a, b, Multiplicity.ZEROPLUS, Multiplicity.ZEROPLUS);
		// an older model: the links of A.x.s.s -> A.y have no direction
		new AttributeKinship(713, new Attribute(711, a, "x", "Yes", "No"), new Attribute(712, a, "y", "Yes", "No"),
				new ArrayList<SlotChainLink>(Arrays.asList(new SlotChainLink(s, b, null), new SlotChainLink(s, a, null))));
		try {
			// Loading and the checks run in try so that finally restores the Bayesian meta-model
			// even if one fails.
			load(dir, "old.prm", prm);
			IPrmClass a1 = create("A", "a1");
			IPrmClass a2 = create("A", "a2");
			IPrmClass b1 = create("B", "b1");
			connect(a1, b1, "s");
			connect(a2, b1, "s");
			// After both connections, a2.x reaches a1.y over b1 and a1.x reaches a2.y, so each y
			// has exactly one parent kinship.
			assertEquals(1, attribute("a1", "y").getParentIPrmAttributeKinships().size());
			assertEquals(1, attribute("a2", "y").getParentIPrmAttributeKinships().size());
			// a2 has only the one reference, to b1; removing it breaks the path in both
			// directions, so both lists empty.
			iprm.removeConnection(a2.getIPrmReferences().get(0));
			assertTrue(attribute("a1", "y").getParentIPrmAttributeKinships().isEmpty());
			assertTrue(attribute("a2", "y").getParentIPrmAttributeKinships().isEmpty());
		} finally {
			iprm.resetModels();
			loadMetaModel();
		}
	}

	@Test
	void exportWritesARowPerAttribute() throws Exception {
		create("Server", "s1");
		File csv = dir.resolve("model.csv").toFile();
		iprm.exportToCsv(csv);
		List<String> lines = Files.readAllLines(csv.toPath());
		// The export is separated by semicolons and starts with a header row.
		assertTrue(lines.get(0).startsWith("Object Name;Concept Name;Attribute Name"));
		assertTrue(lines.stream().anyMatch(l -> l.startsWith("s1;Server;Load;") && l.contains("High;")));
		// a continuous attribute with no value yet gives an empty value cell
		assertTrue(lines.stream().anyMatch(l -> l.startsWith("s1;Server;Cost;")));
	}
}
