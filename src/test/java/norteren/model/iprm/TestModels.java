package norteren.model.iprm;

import java.io.File;
import java.nio.file.Path;

import abstractmodeller.SampleMetaModels;
import abstractmodeller.model.prm.Prm;
import abstractmodeller.model.prm.PrmClass;
import abstractmodeller.model.prm.ReferenceSlot;
import abstractmodeller.utilities.BiTuple;

/** How the tests reach a model, as the start does: load a sample meta-model, create, connect and look up objects. */
final class TestModels {
	/**
	 * The single IPrm every test class works on. Tests reset it instead of creating their own.
	 */
	static final IPrm iprm = IPrm.getIPrm();

	/** Writes the meta-model into the folder and loads it. */
	static File load(Path dir, String fileName, Prm prm) throws Exception {
		File file = dir.resolve(fileName).toFile();
		SampleMetaModels.save(prm, file);
		iprm.loadAbstractModelFromFile(file);
		return file;
	}

	static IPrmClass create(String className, String name) {
		for (PrmClass c : iprm.getPossibleIPrmsToCreate()) {
			if (c.getName().equals(className)) {
				// The new object gets its name only through the rename that follows.
				IPrmClass object = iprm.createIPrmClass(c);
				iprm.renameIPrmClass(object, name);
				return object;
			}
		}
		// The meta-model has no class of that name.
		throw new IllegalArgumentException(className);
	}

	/** Connects through the slot with the label, or the first slot joining the two when the label is null. */
	static void connect(IPrmClass one, IPrmClass other, String label) throws Exception {
		for (BiTuple<ReferenceSlot, IPrmClass.ConnectionAvailability> t : one.getPotentialReferenceSlots(other)) {
			// The slots are tried in the order given, whatever their availability. A refused
			// connection throws from connectIPrmClasses.
			if (label == null || t.firstParameter.getLabel().equals(label)) {
				iprm.connectIPrmClasses(one, other, t.firstParameter);
				return;
			}
		}
		throw new IllegalArgumentException(label);
	}

	static IPrmAttribute attribute(String object, String name) {
		return iprm.getIPrmClassByName(object).getAttributeByName(name);
	}
}
