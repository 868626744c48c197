/*
 * Imports example/network.xml into the shared IPrm with the sample Bayesian meta-model through a
 * mapping file: either the bundled one or mappings written into the temporary folder. Each test
 * reads the returned XMLMapping's objects, error log and exception messages and checks the
 * objects, evidence and links it left in the model. The meta-model is loaded once and the model
 * emptied before each test. Every import runs under a 60-second preemptive timeout, so a failing
 * map or connection shows up as a failure rather than a hung test.
 */
package norteren.model.iprm;

import static norteren.model.iprm.TestModels.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import abstractmodeller.SampleMetaModels;

/** Importing example/network.xml into the sample Bayesian meta-model through a mapping file. */
class XmlImportTest {
	@TempDir
	static Path dir;

	@BeforeAll
	static void loadMetaModel() throws Exception {
		load(dir, "bayes.prm", SampleMetaModels.bayesian(false));
	}

	@BeforeEach
	void emptyModel() {
		iprm.resetModels();
	}

	/** The import waits on its own threads' flags, so a failing thread would hang it. */
	static XMLMapping importFiles(String mapping) {
		// The first path is the network document and the second the mapping.
		return assertTimeoutPreemptively(Duration.ofSeconds(60), () -> iprm.getMapping("example/network.xml", mapping));
	}

	/** The sorted names of the objects the object reaches through the slot. */
	static ArrayList<String> linked(String name, String slot) {
		ArrayList<String> names = new ArrayList<String>();
		IPrmClass object = iprm.getIPrmClassByName(name);
		for (IPrmReference r : object.getIPrmReferences()) {
			// Only references where this object is the parent and the slot has the given label
			// count, so a reference owned by the other end is left out.
			if (r.getParentIPrmClass() == object && r.getReferenceSlot().getLabel().equals(slot)) {
				names.add(r.getChildIPrmClass().getName());
			}
		}
		// Sorted so the checks do not depend on the order in which the import made the links.
		Collections.sort(names);
		return names;
	}

	@Test
	void importsTheExampleNetwork() {
		XMLMapping mapping = importFiles("example/network-mapping.xml");

		ArrayList<String> created = new ArrayList<String>();
		for (IPrmClass c : mapping.getIprmClasses()) {
			created.add(c.getName());
		}
		Collections.sort(created);
		// Sorted, since the import's order of creation is not what is checked.
		assertEquals(Arrays.asList("db1", "gw1", "gw2", "gw3", "mail1", "shop", "web1", "webmail"), created);
		assertEquals(8, iprm.getIPrmClasses().size());
		assertEquals("Server", iprm.getIPrmClassByName("web1").getPrmClass().getName());
		assertEquals("Router", iprm.getIPrmClassByName("gw1").getPrmClass().getName());
		assertEquals("Service", iprm.getIPrmClassByName("shop").getPrmClass().getName());
		assertNull(iprm.getIPrmClassByName("prn1"));

		assertEquals("40", attribute("web1", "Cost").getContinuousEvidence());
		assertEquals("60", attribute("db1", "Cost").getContinuousEvidence());
		assertEquals("High", attribute("web1", "Load").getCurrentCpmState().getName());
		assertEquals("Low", attribute("db1", "Load").getCurrentCpmState().getName());
		assertEquals("Medium", attribute("mail1", "Load").getCurrentCpmState().getName());

		assertEquals(Arrays.asList("gw1"), linked("web1", "connectedTo"));
		assertEquals(Arrays.asList("gw1"), linked("db1", "connectedTo"));
		assertEquals(Arrays.asList("db1", "web1"), linked("shop", "runsOn"));
		assertEquals(Arrays.asList("mail1"), linked("webmail", "runsOn"));

		// a server has one router, and the south site has two: one link is refused, the other made
		String router = linked("mail1", "connectedTo").get(0);
		String refused = router.equals("gw2") ? "gw3" : "gw2";
		// The refused router is left with no references at all.
		assertTrue(iprm.getIPrmClassByName(refused).getIPrmReferences().isEmpty());
		assertTrue(mapping.getErrorLog().toString().contains("Multiplicty:mail1 cannot connect to " + refused + " due multiplicity"));
		// The refused connection is the only exception message.
		assertEquals(Arrays.asList("mail1 cannot connect to " + refused + " due multiplicity"), mapping.getExceptionMsgs());
	}

	@Test
	void reportsAConnectionTheMetaModelRefuses() throws Exception {
		// runsOn (202) joins services to servers, not servers to routers
		String text = "<Mapping>\n"
				+ "\t<Map Id=\"1\"><MMConcept ID=\"1\"/><XSDConcept Name=\"machine\"/>\n"
				+ "\t\t<AttributeMap ClassAttribute=\"Name\" NodeAttribute=\"name\"/><Condition Attribute=\"kind\" ConditionValue=\"server\"/></Map>\n"
				+ "\t<Map Id=\"2\"><MMConcept ID=\"2\"/><XSDConcept Name=\"router\"/>\n"
				+ "\t\t<AttributeMap ClassAttribute=\"Name\" NodeAttribute=\"name\"/></Map>\n"
				+ "\t<Connection ReferenceID=\"202\" Context=\"site\"><Node ID=\"1\"/><Node ID=\"2\"/></Connection>\n"
				+ "</Mapping>\n";
		Path file = dir.resolve("refused-mapping.xml");
		// Written into the temporary folder so that importFiles can be given its path.
		Files.writeString(file, text);

		XMLMapping mapping = importFiles(file.toString());

		// Six objects are made (three servers and three routers, as the next tests show), though
		// none can be linked.
		assertEquals(6, mapping.getIprmClasses().size());
		for (IPrmClass c : iprm.getIPrmClasses()) {
			assertTrue(c.getIPrmReferences().isEmpty(), c.getName());
		}
		// one entry per pair in the same site: web1-gw1, db1-gw1, mail1-gw2, mail1-gw3
		String log = mapping.getErrorLog().toString();
		// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// number of entries. For example, "aInvalid Connection:bInvalid Connection:" gives three
		// pieces, so two entries.
		assertEquals(4, log.split("Invalid Connection:", -1).length - 1, log);
		assertTrue(log.contains("Invalid Connection:web1 cannot connect to gw1 due to invalid Connection"), log);
		assertEquals(1, mapping.getExceptionMsgs().size());
		// Only one pair is reported as a message, and which one is not fixed, so only its shape is
		// checked.
		assertTrue(mapping.getExceptionMsgs().get(0).matches("\\w+ cannot connect to gw\\d due to invalid Connection"));
	}

	/** The names of the objects of a class, sorted. */
	static ArrayList<String> names(ArrayList<IPrmClass> objects, String className) {
		ArrayList<String> names = new ArrayList<String>();
		for (IPrmClass c : objects) {
			// Compares the meta-model class name, not the object's own name.
			if (c.getPrmClass().getName().equals(className)) {
				names.add(c.getName());
			}
		}
		Collections.sort(names);
		return names;
	}

	static XMLMapping importText(String name, String text) throws Exception {
		Path file = dir.resolve(name);
		Files.writeString(file, text);
		return importFiles(file.toString());
	}

	@Test
	void reportsAFailingMapOrConnectionInsteadOfWaitingForever() throws Exception {
		// a class given by name instead of id, and a Connection without ReferenceID
		XMLMapping mapping = importText("failing-mapping.xml", "<Mapping>\n"
				+ "\t<Map Id=\"1\"><MMConcept ID=\"1\"/><XSDConcept Name=\"machine\"/>\n"
				+ "\t\t<AttributeMap ClassAttribute=\"Name\" NodeAttribute=\"name\"/><Condition Attribute=\"kind\" ConditionValue=\"server\"/></Map>\n"
				+ "\t<Map Id=\"2\"><MMConcept ID=\"Router\"/><XSDConcept Name=\"router\"/></Map>\n"
				+ "\t<Map Id=\"3\"><MMConcept ID=\"2\"/><XSDConcept Name=\"router\"/>\n"
				+ "\t\t<AttributeMap ClassAttribute=\"Name\" NodeAttribute=\"name\"/></Map>\n"
				+ "\t<Connection Context=\"site\"><Node ID=\"1\"/><Node ID=\"3\"/></Connection>\n"
				+ "</Mapping>\n");

		// Map 2 names its class by text and fails, but Maps 1 and 3 still create their objects.
		assertEquals(Arrays.asList("db1", "mail1", "web1"), names(mapping.getIprmClasses(), "Server"));
		assertEquals(Arrays.asList("gw1", "gw2", "gw3"), names(mapping.getIprmClasses(), "Router"));
		// One message for the class given as "Router" and one for the missing ReferenceID, which
		// is read as an empty string.
		assertEquals(Arrays.asList("java.lang.NumberFormatException: For input string: \"Router\"",
				"java.lang.NumberFormatException: For input string: \"\""), mapping.getExceptionMsgs());
	}

	@Test
	void importsAMapWithoutIdAndLeavesOutAClassItCannotCreate() throws Exception {
		// a Map without Id makes objects but no Connection can name it; class 99 is not in the meta-model
		XMLMapping mapping = importText("partial-mapping.xml", "<Mapping>\n"
				+ "\t<Map><MMConcept ID=\"2\"/><XSDConcept Name=\"router\"/>\n"
				+ "\t\t<AttributeMap ClassAttribute=\"Name\" NodeAttribute=\"name\"/></Map>\n"
				+ "\t<Map Id=\"2\"><MMConcept ID=\"99\"/><XSDConcept Name=\"machine\"/>\n"
				+ "\t\t<AttributeMap ClassAttribute=\"Name\" NodeAttribute=\"name\"/><AttributeMap ClassAttribute=\"Cost\" NodeAttribute=\"cost\"/></Map>\n"
				+ "</Mapping>\n");

		// The Map without Id still creates the three routers.
		assertEquals(Arrays.asList("gw1", "gw2", "gw3"), names(mapping.getIprmClasses(), "Router"));
		// Class 99 yields no objects, so only the three routers exist.
		assertEquals(3, iprm.getIPrmClasses().size());
		// Neither the missing Id nor the unknown class adds an exception message.
		assertEquals(new ArrayList<String>(), mapping.getExceptionMsgs());
	}

	@Test
	void makesOneGroupConnectorPerGroupOverSeveralParents() throws Exception {
		// servers grouped by the letters of their names, under the two sites; a Service joins each group
		importText("group-mapping.xml", "<Mapping>\n"
				+ "\t<Map Id=\"1\"><MMConcept ID=\"1\"/>\n"
				+ "\t\t<XSDConcept Name=\"machine\"><ParentNode Name=\"network\"/><ParentNode Name=\"site\"/></XSDConcept>\n"
				+ "\t\t<AttributeMap ClassAttribute=\"Name\" NodeAttribute=\"name\"/><Condition Attribute=\"kind\" ConditionValue=\"server\"/>\n"
				+ "\t\t<Group xmlAttribute=\"name\" pattern=\"^[a-z]+\" groupConnectorClass=\"3\" reference=\"202\"/></Map>\n"
				+ "</Mapping>\n");

		// The pattern ^[a-z]+ takes the leading letters of each server name, so web1 falls in
		// group web, and one Service (class 3) is made per group.
		assertEquals(Arrays.asList("db", "mail", "web"), names(iprm.getIPrmClasses(), "Service"));
		// Each group's Service is linked through runsOn (202) to the one server of its group.
		assertEquals(Arrays.asList("web1"), linked("web", "runsOn"));
		assertEquals(Arrays.asList("db1"), linked("db", "runsOn"));
		assertEquals(Arrays.asList("mail1"), linked("mail", "runsOn"));
	}
}
