/* Replaces the abstract modeller's class of the same name (its library is not available); written from this project's callers in norteren.*. */
package abstractmodeller.model.prm;

import java.util.ArrayList;
import java.util.Hashtable;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

/** Builds the EMF Ecore package of a set of classes, for P-OCL sampling. */
public class ECoreGenerator {

	public ECoreGenerator(ArrayList<PrmClass> prmClasses, boolean flag) {
		throw new UnsupportedOperationException("P-OCL Ecore generation is not available yet");
	}

	public EPackage getModelPackage() {
		throw new UnsupportedOperationException();
	}

	public Hashtable<Attribute, EStructuralFeature> getDbAttribute() {
		throw new UnsupportedOperationException();
	}

	public Hashtable<PrmClass, EClass> getDbClass() {
		throw new UnsupportedOperationException();
	}

	public Hashtable<ReferenceSlot, EReference> getDbReference() {
		throw new UnsupportedOperationException();
	}

	public String validateAscii() {
		throw new UnsupportedOperationException();
	}

	public ArrayList<Object> getAbstractInfluenceForDerivedAttribute(Attribute attribute) {
		throw new UnsupportedOperationException();
	}

	public ArrayList<Object> getAbstractInfluenceForInvariant(PrmClass prmClass, OCLInvariant invariant) {
		throw new UnsupportedOperationException();
	}
}
