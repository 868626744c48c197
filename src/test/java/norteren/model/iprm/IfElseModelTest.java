/*
 * Saves the IfElse sample meta-model to a temporary file, loads it into the IPrm instance and
 * builds the smallest IfElse test case. It then counts objects per meta-model class and links per
 * slot label, checks those counts and checks that the model can be calculated.
 */
package norteren.model.iprm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import abstractmodeller.SampleMetaModels;

/** The smallest IfElse test model on the IfElse sample meta-model. */
class IfElseModelTest {
	@TempDir
	static Path dir;

	static void count(Hashtable<String, Integer> counts, String key) {
		// Starts a key at 1 and increments it on each further call.
		counts.put(key, counts.containsKey(key) ? counts.get(key) + 1 : 1);
	}

	@Test
	void buildsTheSmallestModel() throws Exception {
		IPrm iprm = IPrm.getIPrm();
		File file = dir.resolve("ifelse.prm").toFile();
		SampleMetaModels.save(SampleMetaModels.ifElse(), file);
		iprm.loadAbstractModelFromFile(file);

		iprm.createIfElseTestCase();

		Hashtable<String, Integer> objects = new Hashtable<String, Integer>();
		Hashtable<String, Integer> references = new Hashtable<String, Integer>();
		for (IPrmClass c : iprm.getIPrmClasses()) {
			count(objects, c.getPrmClass().getName());
			for (IPrmReference r : c.getIPrmReferences()) {
				// Only the parent side is counted, so each link counts once.
				if (r.getParentIPrmClass() == c) {
					count(references, r.getReferenceSlot().getLabel());
				}
			}
		}
		// 2 + 4 + 4 * 10000 objects; 2 + 10000 + 5 references
		assertEquals(40006, iprm.getIPrmClasses().size());
		assertEquals(10001, objects.get("Actor"));
		assertEquals(10001, objects.get("MPS"));
		assertEquals(10001, objects.get("Address"));
		assertEquals(10001, objects.get("Language"));
		assertEquals(1, objects.get("CommunicationNeed"));
		assertEquals(1, objects.get("ReferenceLanguage"));
		assertEquals(10001, references.get("Ref7"));
		assertEquals(1, references.get("ownAddress"));
		assertEquals(2, references.get("Ref1"));
		assertEquals(2, references.get("Ref3"));
		assertEquals(1, references.get("Ref8"));
		assertEquals(5, references.size());
		assertTrue(iprm.canCalculate());
	}
}
