/* Replaces the abstract modeller's class of the same name (its library is not available); written from this project's callers in norteren.*. */
package abstractmodeller.model.prm;

import java.io.Serializable;
import java.util.ArrayList;

import abstractmodeller.model.prm.OCLFunctionParameter.ParameterType;

/**
 * An attribute of a class. A discrete one has a Cpd; a continuous one an equation over its
 * parents (named by their toString()) with bounds; a P-OCL one a statement of its P-OCL type
 * (a literal or a distribution such as normal(5,2)), or an OCL body when it is derived.
 */
public class Attribute implements Serializable {
	private static final long serialVersionUID = 1L;
	private final long id;
	private final String name;
	private final PrmClass parentClass;
	private final AttributeType type;
	private String description = "";
	private Cpd cpd;
	private boolean keep;
	private boolean noisyMax;
	private String equation = "";
	private double lowerBound;
	private double upperBound = 1.0;
	private boolean pOCL;
	private boolean poclDerived;
	private ParameterType pOCLType;
	private String pOCLStatement = "";
	private Attribute baseAttribute = this;
	private boolean mathematical;
	private Double mathematicalValue;
	private boolean exponent;
	private boolean factorial;
	private double equalityRange;
	private double jumpDistributionInput;
	private final ArrayList<AttributeKinship> parentAttributeKinships = new ArrayList<AttributeKinship>();
	private final ArrayList<AttributeKinship> childAttributeKinships = new ArrayList<AttributeKinship>();
	private final ArrayList<Attribute> multilevelSuperAttributes = new ArrayList<Attribute>();
	private final ArrayList<AttributeColorOption> attributeColorOptions = new ArrayList<AttributeColorOption>();

	public enum AttributeType { DISCRETE, CONTINUOUS, TEXTUAL }

	public Attribute(long id, PrmClass parentClass, String name, AttributeType type) {
		this.id = id;
		this.parentClass = parentClass;
		this.name = name;
		this.type = type;
		parentClass.getAttributes().add(this);
	}

	/** A discrete attribute whose states get the ids id*100+1, id*100+2, ... */
	public Attribute(long id, PrmClass parentClass, String name, String... states) {
		this(id, parentClass, name, AttributeType.DISCRETE);
		ArrayList<Cpd.CpmState> cpmStates = new ArrayList<Cpd.CpmState>();
		for (String state : states) {
			cpmStates.add(new Cpd.CpmState(id * 100 + cpmStates.size() + 1, state));
		}
		this.cpd = new Cpd(cpmStates);
	}

	/** A P-OCL attribute (its sampled values are numbers): a statement, or the OCL body of a derived attribute. */
	public Attribute(long id, PrmClass parentClass, String name, ParameterType pOCLType, String pOCLStatement, boolean derived) {
		this(id, parentClass, name, AttributeType.CONTINUOUS);
		this.pOCL = true;
		this.pOCLType = pOCLType;
		this.pOCLStatement = pOCLStatement;
		this.poclDerived = derived;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public AttributeType getType() {
		return type;
	}

	public boolean isDiscreteType() {
		return type == AttributeType.DISCRETE;
	}

	public boolean isContinuousType() {
		return type == AttributeType.CONTINUOUS;
	}

	public boolean isTextualType() {
		return type == AttributeType.TEXTUAL;
	}

	public Cpd getCpd() {
		return cpd;
	}

	public PrmClass getParentClass() {
		return parentClass;
	}

	public boolean ispOCL() {
		return pOCL;
	}

	public boolean isPoclDerived() {
		return poclDerived;
	}

	public ParameterType getPOCLType() {
		return pOCLType;
	}

	public String getpOCLStatement() {
		return pOCLStatement;
	}

	/** The attribute of a superclass that this one replicates, or this attribute itself. */
	public Attribute getBaseAttribute() {
		return baseAttribute;
	}

	public boolean isSuperReplication() {
		return baseAttribute != this;
	}

	public boolean isMathematical() {
		return mathematical;
	}

	public Double getMathematicalValue() {
		return mathematicalValue;
	}

	public boolean isExponent() {
		return exponent;
	}

	public boolean isFactorial() {
		return factorial;
	}

	/** Marks a P-OCL attribute mathematical: an exponent (base^power) or a factorial (base!), worth mathematicalValue while no evidence is set. */
	public void setMathematical(boolean exponent, boolean factorial, double mathematicalValue) {
		this.mathematical = true;
		this.exponent = exponent;
		this.factorial = factorial;
		this.mathematicalValue = mathematicalValue;
	}

	public double getEqualityRange() {
		return equalityRange;
	}

	public double getJumpDistributionInput() {
		return jumpDistributionInput;
	}

	public String getEquation() {
		return equation;
	}

	public double getLowerBound() {
		return lowerBound;
	}

	public double getUpperBound() {
		return upperBound;
	}

	/** Sets the equation, whose parents appear as their toString(), and its bounds. */
	public void setEquation(String equation, double lowerBound, double upperBound) {
		this.equation = equation;
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
	}

	public ArrayList<Attribute> getParentAttributes() {
		ArrayList<Attribute> parents = new ArrayList<Attribute>();
		for (AttributeKinship kinship : parentAttributeKinships) {
			parents.add(kinship.getParentAttribute());
		}
		return parents;
	}

	/** The kinships in which this attribute is the child, in the order they were added. */
	public ArrayList<AttributeKinship> getParentAttributeKinships() {
		return parentAttributeKinships;
	}

	public ArrayList<AttributeKinship> getChildAttributeKinships() {
		return childAttributeKinships;
	}

	/** The parent kinships in the order of the CPM's columns: the first varies slowest. */
	public ArrayList<AttributeKinship> getOrderedParentKinship() {
		return new ArrayList<AttributeKinship>(parentAttributeKinships);
	}

	public ArrayList<Attribute> getMultilevelSuperAttributes() {
		return multilevelSuperAttributes;
	}

	public ArrayList<AttributeColorOption> getAttributeColorOptions() {
		return attributeColorOptions;
	}

	public boolean isKeep() {
		return keep;
	}

	public void setKeep(boolean keep) {
		this.keep = keep;
	}

	public boolean isNoisyMax() {
		return noisyMax;
	}

	@Override
	public String toString() {
		return new StringBuilder(parentClass.getName()).append(".").append(name).toString();
	}
}
