/* Replaces the abstract modeller's class of the same name (its library is not available); written from this project's callers in norteren.*. */
package abstractmodeller.model.prm;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EOperation;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EParameter;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.ETypedElement;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.ocl.ecore.CallOperationAction;
import org.eclipse.ocl.ecore.Constraint;
import org.eclipse.ocl.ecore.OCL;
import org.eclipse.ocl.ecore.SendSignalAction;
import org.eclipse.ocl.expressions.OCLExpression;
import org.eclipse.ocl.expressions.PropertyCallExp;
import org.eclipse.ocl.expressions.TypeExp;
import org.eclipse.ocl.utilities.AbstractVisitor;

import abstractmodeller.model.prm.OCLFunctionParameter.ParameterType;
import abstractmodeller.model.prm.ReferenceSlot.Multiplicity;

/**
 * Builds the EMF Ecore package of a set of classes, for P-OCL sampling: one EClass per class
 * (its superclass as supertype), an EAttribute per attribute named as the attribute and typed by
 * its P-OCL type (others, and attributes called "name", are EString; "id" is ELong, as the
 * samplers write them), one non-containment, unordered EReference per reference slot, named by
 * its label, on the slot's parent class, and an EAttribute "Class_local0", ... per local attribute. Derived
 * attributes and slots carry their OCL body as the "derivation" annotation, and the package
 * switches on the OCL setting delegates that evaluate them.
 */
public class ECoreGenerator {
	private static final String OCL_URI = "http://www.eclipse.org/emf/2002/Ecore/OCL";
	private final EPackage modelPackage;
	private final Hashtable<PrmClass, EClass> dbClass = new Hashtable<PrmClass, EClass>();
	private final Hashtable<Attribute, EStructuralFeature> dbAttribute = new Hashtable<Attribute, EStructuralFeature>();
	private final Hashtable<ReferenceSlot, EReference> dbReference = new Hashtable<ReferenceSlot, EReference>();

	/** @param flag not used: the callers pass false and add the invariants' features themselves */
	public ECoreGenerator(ArrayList<PrmClass> prmClasses, boolean flag) {
		EcoreFactory factory = EcoreFactory.eINSTANCE;
		modelPackage = factory.createEPackage();
		modelPackage.setName("model");
		modelPackage.setNsPrefix("model");
		modelPackage.setNsURI("http://pocl/model");
		EAnnotation delegates = factory.createEAnnotation();
		delegates.setSource(EcorePackage.eNS_URI);
		delegates.getDetails().put("settingDelegates", OCL_URI);
		delegates.getDetails().put("invocationDelegates", OCL_URI);
		delegates.getDetails().put("validationDelegates", OCL_URI);
		modelPackage.getEAnnotations().add(delegates);

		for (PrmClass prmClass : prmClasses) {
			EClass eClass = factory.createEClass();
			eClass.setName(prmClass.getName());
			modelPackage.getEClassifiers().add(eClass);
			dbClass.put(prmClass, eClass);
		}
		for (PrmClass prmClass : prmClasses) {
			EClass eClass = dbClass.get(prmClass);
			if (prmClass.getSuperclass() != null && dbClass.containsKey(prmClass.getSuperclass())) {
				eClass.getESuperTypes().add(dbClass.get(prmClass.getSuperclass()));
			}
			for (Attribute attribute : prmClass.getAttributes()) {
				if (!attribute.isSuperReplication()) {
					EAttribute eAttribute = factory.createEAttribute();
					eAttribute.setName(attribute.getName());
					eAttribute.setEType(eType(attribute));
					if (attribute.ispOCL() && attribute.isPoclDerived()) {
						derive(eAttribute, attribute.getpOCLStatement());
					}
					eClass.getEStructuralFeatures().add(eAttribute);
					dbAttribute.put(attribute, eAttribute);
				}
			}
			ArrayList<LocalEAttribute> locals = prmClass.getLocalEAttributes();
			for (int i = 0; i < locals.size(); i++) {
				EAttribute eAttribute = factory.createEAttribute();
				eAttribute.setName(prmClass.getName() + "_local" + i);
				ParameterType type = locals.get(i).getFunction().getType();
				eAttribute.setEType(type == ParameterType.BOOLEAN ? EcorePackage.Literals.EBOOLEAN
						: type == ParameterType.DOUBLE ? EcorePackage.Literals.EDOUBLE : EcorePackage.Literals.ELONG);
				eClass.getEStructuralFeatures().add(eAttribute);
				locals.get(i).setEAttribute(eAttribute);
			}
			for (ReferenceSlot slot : prmClass.getReferenceSlots()) {
				if (dbReference.containsKey(slot) || !dbClass.containsKey(slot.getParentClass()) || !dbClass.containsKey(slot.getChildClass())) {
					continue;
				}
				EReference eReference = factory.createEReference();
				boolean noLabel = slot.getLabel() == null || slot.getLabel().isEmpty();
				eReference.setName(noLabel ? "slot" + slot.getId() : slot.getLabel());
				eReference.setEType(dbClass.get(slot.getChildClass()));
				Multiplicity multiplicity = slot.getParentToChildMultiplicity();
				eReference.setUpperBound(multiplicity == Multiplicity.ONE || multiplicity == Multiplicity.ZEROONE ? 1 : ETypedElement.UNBOUNDED_MULTIPLICITY);
				// a Set in OCL, as select(), reject() and allInstances() give
				eReference.setOrdered(false);
				if (slot.isPOCLDerived()) {
					derive(eReference, slot.getPoclProperties().getDerivation());
				} else if (multiplicity == Multiplicity.ONE || multiplicity == Multiplicity.ONEPLUS) {
					eReference.setLowerBound(1);
				}
				dbClass.get(slot.getParentClass()).getEStructuralFeatures().add(eReference);
				dbReference.put(slot, eReference);
			}
		}
	}

	private static EClassifier eType(Attribute attribute) {
		if (attribute.getName().equalsIgnoreCase("name")) {
			return EcorePackage.Literals.ESTRING;
		}
		if (attribute.getName().equalsIgnoreCase("id")) {
			return EcorePackage.Literals.ELONG;
		}
		if (!attribute.ispOCL() || attribute.getPOCLType() == null) {
			return EcorePackage.Literals.ESTRING;
		}
		switch (attribute.getPOCLType()) {
		case INT:
			return EcorePackage.Literals.EINT;
		case LONG:
			return EcorePackage.Literals.ELONG;
		case DOUBLE:
			return EcorePackage.Literals.EDOUBLE;
		case BOOLEAN:
			return EcorePackage.Literals.EBOOLEAN;
		default:
			return EcorePackage.Literals.ESTRING;
		}
	}

	private static void derive(EStructuralFeature feature, String oclBody) {
		feature.setDerived(true);
		feature.setVolatile(true);
		feature.setTransient(true);
		feature.setChangeable(false);
		EAnnotation derivation = EcoreFactory.eINSTANCE.createEAnnotation();
		derivation.setSource(OCL_URI);
		derivation.getDetails().put("derivation", oclBody);
		feature.getEAnnotations().add(derivation);
	}

	public EPackage getModelPackage() {
		return modelPackage;
	}

	public Hashtable<Attribute, EStructuralFeature> getDbAttribute() {
		return dbAttribute;
	}

	public Hashtable<PrmClass, EClass> getDbClass() {
		return dbClass;
	}

	public Hashtable<ReferenceSlot, EReference> getDbReference() {
		return dbReference;
	}

	/**
	 * "" when every class, attribute and reference name is an ASCII identifier that OCL can use,
	 * the class names are distinct and no attribute called name or id is derived (the samplers
	 * write those); otherwise a message naming the offenders.
	 */
	public String validateAscii() {
		ArrayList<String> bad = new ArrayList<String>();
		ArrayList<String> classNames = new ArrayList<String>();
		for (EClassifier eClass : modelPackage.getEClassifiers()) {
			if (classNames.contains(eClass.getName())) {
				bad.add("class " + eClass.getName() + " (twice)");
			}
			classNames.add(eClass.getName());
			if (!isIdentifier(eClass.getName())) {
				bad.add("class " + eClass.getName());
			}
			for (EStructuralFeature feature : ((EClass) eClass).getEStructuralFeatures()) {
				boolean written = feature.getName().equalsIgnoreCase("name") || feature.getName().equalsIgnoreCase("id");
				if (!isIdentifier(feature.getName()) || (written && feature.isDerived())) {
					bad.add(eClass.getName() + "." + feature.getName());
				}
			}
		}
		return bad.isEmpty() ? "" : "Names must be ASCII identifiers (and name/id attributes not derived): " + bad;
	}

	private static boolean isIdentifier(String name) {
		return name != null && name.matches("[A-Za-z_][A-Za-z0-9_]*");
	}

	/** The slots (in the order the OCL body navigates them) and classes the derived attribute's value depends on. */
	public ArrayList<Object> getAbstractInfluenceForDerivedAttribute(Attribute attribute) {
		Attribute base = attribute.getBaseAttribute();
		EStructuralFeature feature = dbAttribute.get(base);
		if (feature == null || !base.ispOCL() || !base.isPoclDerived()) {
			return new ArrayList<Object>();
		}
		return influence(feature.getEContainingClass(), base.getpOCLStatement());
	}

	/** The same for an invariant, read on the given class. */
	public ArrayList<Object> getAbstractInfluenceForInvariant(PrmClass prmClass, OCLInvariant invariant) {
		EClass eClass = dbClass.get(prmClass);
		return eClass == null ? new ArrayList<Object>() : influence(eClass, invariant.getBody());
	}

	/** Parses the OCL body on the class; a navigation's source comes before it. Empty when the body does not parse. */
	private ArrayList<Object> influence(EClass context, String oclBody) {
		final ArrayList<Object> found = new ArrayList<Object>();
		try {
			OCL.Helper helper = OCL.newInstance().createOCLHelper();
			helper.setContext(context);
			OCLExpression<EClassifier> expression = helper.createQuery(oclBody);
			expression.accept(new AbstractVisitor<Object, EClassifier, EOperation, EStructuralFeature, EEnumLiteral, EParameter, EObject, CallOperationAction, SendSignalAction, Constraint>() {
				@Override
				protected Object handlePropertyCallExp(PropertyCallExp<EClassifier, EStructuralFeature> call, Object source, List<Object> qualifiers) {
					for (Map.Entry<ReferenceSlot, EReference> entry : dbReference.entrySet()) {
						if (entry.getValue() == call.getReferredProperty()) {
							found.add(entry.getKey());
							addClass(found, entry.getValue().getEReferenceType());
						}
					}
					return null;
				}

				@Override
				public Object visitTypeExp(TypeExp<EClassifier> type) {
					addClass(found, type.getReferredType());
					return null;
				}
			});
		} catch (Exception e) {
			found.clear();
		}
		return found;
	}

	private void addClass(ArrayList<Object> found, EClassifier eClass) {
		for (Map.Entry<PrmClass, EClass> entry : dbClass.entrySet()) {
			if (entry.getValue() == eClass && !found.contains(entry.getKey())) {
				found.add(entry.getKey());
			}
		}
	}
}
