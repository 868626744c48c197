/*
 * Builds a model on the first Bayesian sample meta-model with continuous evidence and two pieces
 * of Load evidence, then loads the second version over it. The test checks the reported changes,
 * obsolete items and discrepancies. It registers each EvidenceResolver, calls removeDiscrepancies
 * and checks which objects, links and evidence the rebuilt model keeps. links compares the
 * structure before and after as sorted text.
 */
package norteren.model.iprm;

import static norteren.model.iprm.TestModels.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import abstractmodeller.SampleMetaModels;
import abstractmodeller.model.prm.Attribute;
import abstractmodeller.model.prm.Cpd.CpmState;
import abstractmodeller.utilities.BiTuple;
import abstractmodeller.utilities.Matrix;
import norteren.datacontainers.EvidenceResolver;

/** Replacing the sample Bayesian meta-model by its second version under a built model. */
class MetaModelReplacementTest {
	@TempDir
	static Path dir;

	static CpmState state(IPrmAttribute attribute, String name) {
		for (CpmState s : attribute.getAttribute().getCpd().getStates()) {
			if (s.getName().equals(name)) {
				return s;
			}
		}
		// An unknown state name fails at once, naming the state.
		throw new IllegalArgumentException(name);
	}

	/** The sorted "parent -slot-> child" lines of every reference in the model. */
	static ArrayList<String> links() {
		// Only the parent side of each link is listed, and the list is sorted, so the comparison
		// depends neither on object order nor on link direction.
		ArrayList<String> links = new ArrayList<String>();
		for (IPrmClass c : iprm.getIPrmClasses()) {
			for (IPrmReference r : c.getIPrmReferences()) {
				if (r.getParentIPrmClass() == c) {
					links.add(c.getName() + " -" + r.getReferenceSlot().getLabel() + "-> " + r.getChildIPrmClass().getName());
				}
			}
		}
		Collections.sort(links);
		return links;
	}

	@Test
	void reportsTheRemovedItemsAndRebuildsTheModel() throws Exception {
		File first = dir.resolve("bayes.prm").toFile();
		File second = dir.resolve("bayes2.prm").toFile();
		SampleMetaModels.save(SampleMetaModels.bayesian(false), first);
		SampleMetaModels.save(SampleMetaModels.bayesian(true), second);
		iprm.loadAbstractModelFromFile(first);

		IPrmClass s1 = create("Server", "s1");
		IPrmClass r1 = create("Router", "r1");
		IPrmClass shop = create("Service", "shop");
		IPrmClass mail = create("Service", "mail");
		connect(s1, r1, "connectedTo");
		connect(shop, s1, "runsOn");
		connect(mail, s1, "runsOn");
		connect(shop, mail, "backup");
		iprm.setContinuousEvidence(attribute("s1", "Cost"), "40");
		iprm.setContinuousEvidence(attribute("shop", "Cost"), "12");
		IPrmAttribute load = attribute("s1", "Load");
		// A 3x3 identity matrix: each reported state is taken as fully credible.
		Matrix<Double> sure = new Matrix<Double>(3, 3, 0.0);
		for (int i = 0; i < 3; i++) {
			sure.setElementAt(i, i, 1.0);
		}
		iprm.addConcreteEvidence(load, "alarm", sure, state(load, "High"));
		// The second evidence chooses Medium, which the second meta-model version no longer has.
		iprm.addConcreteEvidence(load, "report", sure, state(load, "Medium"));

		iprm.loadAbstractModelFromFile(second);

		ArrayList<String> removed = new ArrayList<String>();
		for (BiTuple<Object, IPrm.ChangeType> change : iprm.getChanges()) {
			// Every change reported by this replacement must be a removal.
			assertEquals(IPrm.ChangeType.REMOVED, change.secondParameter);
			removed.add(change.firstParameter.toString());
		}
		assertTrue(removed.contains("Server.Cost"), removed.toString());
		assertTrue(removed.contains("Service -backup-> Service"), removed.toString());
		ArrayList<String> obsolete = iprm.getObsolete();
		assertTrue(obsolete.contains("Server.Cost"), obsolete.toString());
		assertTrue(obsolete.contains("Service -backup-> Service"), obsolete.toString());
		// The evidence on Medium, at index 1, must be listed as obsolete.
		assertTrue(obsolete.contains(load.getEvidences().get(1).toString()), obsolete.toString());

		// the evidence on Load reports the removed state Medium; the slot backup is the other
		ArrayList<Object> discrepancies = iprm.getPrmDiscrepancies();
		assertEquals(3, discrepancies.size(), discrepancies.toString());
		// Each discrepancy is either an EvidenceResolver whose new Load has only High and Low,
		// which gets registered, or prints as the backup slot.
		for (Object d : discrepancies) {
			if (d instanceof EvidenceResolver) {
				Attribute newLoad = ((EvidenceResolver) d).getAttribute();
				assertEquals("[High, Low]", newLoad.getCpd().getStates().toString());
				iprm.addToResolvers(d);
			} else {
				assertEquals("Service -backup-> Service", d.toString());
			}
		}
		// nothing is rebuilt while discrepancies remain
		assertNotNull(attribute("s1", "Cost"));

		// Rebuilds the model from the second version using the resolvers registered above.
		iprm.removeDiscrepancies(discrepancies);

		assertTrue(iprm.getPrmDiscrepancies().isEmpty());
		assertTrue(iprm.getMetaModelReplacementExceptions().isEmpty(), iprm.getMetaModelReplacementExceptions().toString());
		// All four objects survive; only the backup link is gone.
		assertEquals(4, iprm.getIPrmClasses().size());
		assertEquals(Arrays.asList("mail -runsOn-> s1", "s1 -connectedTo-> r1", "shop -runsOn-> s1"), links());
		assertNull(attribute("s1", "Cost"));
		// Evidence on Service.Cost survives, while Server.Cost no longer exists.
		assertEquals("12", attribute("shop", "Cost").getContinuousEvidence());
		ArrayList<Evidence> kept = attribute("s1", "Load").getEvidences();
		assertEquals(1, kept.size());
		assertEquals("alarm", kept.get(0).getName());
		assertEquals("High", kept.get(0).getChoosenState().getName());
		// Only the evidence on High is kept, and its credibility matrix now has two rows, one per
		// remaining state.
		assertEquals(2, kept.get(0).getCredibilityCPM().getRowCount());
	}
}
