/* Replaces the abstract modeller's class of the same name (its library is not available); written from this project's callers in norteren.*. */
package abstractmodeller.model.prm;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A dependency of a child attribute on a parent attribute, reached through a slot chain (empty
 * when both lie in one class). When several parent objects fill the kinship, their values are
 * combined by the aggregation function; when none does, the default CPM (discrete) or the
 * default value (continuous) stands in for the parent.
 */
public class AttributeKinship implements Serializable {
	private static final long serialVersionUID = 1L;
	private final long id;
	private final Attribute parentAttribute;
	private final Attribute childAttribute;
	private final ArrayList<SlotChainLink> slotChain;
	private AggregationFunction aggregationFunction = AggregationFunction.MAX;
	private ContinuousAggregationFunction continuousAggregationFunction = ContinuousAggregationFunction.SUM;
	private ArrayList<Double> defaultCpm;
	private double defaultValue;
	private double lowerBound;
	private double upperBound = 1.0;

	/** How the states of several parent objects are combined. */
	public enum AggregationFunction { MAX, MIN, AVG }

	/** How the values of several continuous parent objects are combined; SUM adds them. */
	public enum ContinuousAggregationFunction { SUM, PRODUCT, AVG, IP, MAX, MIN }

	/** Registers the kinship with both attributes and with every slot its chain crosses. */
	public AttributeKinship(long id, Attribute parentAttribute, Attribute childAttribute, ArrayList<SlotChainLink> slotChain) {
		this.id = id;
		this.parentAttribute = parentAttribute;
		this.childAttribute = childAttribute;
		this.slotChain = slotChain;
		parentAttribute.getChildAttributeKinships().add(this);
		childAttribute.getParentAttributeKinships().add(this);
		for (SlotChainLink link : slotChain) {
			if (!link.getReferenceSlot().getDependentAttributeKinships().contains(this)) {
				link.getReferenceSlot().getDependentAttributeKinships().add(this);
			}
		}
		if (isDiscreteKinship()) {
			int n = parentAttribute.getCpd().getStates().size();
			defaultCpm = new ArrayList<Double>();
			for (int i = 0; i < n; i++) {
				defaultCpm.add(1.0 / n);
			}
		}
	}

	public long getId() {
		return id;
	}

	public Attribute getParentAttribute() {
		return parentAttribute;
	}

	public Attribute getChildAttribute() {
		return childAttribute;
	}

	public ArrayList<SlotChainLink> getSlotChain() {
		return slotChain;
	}

	public String getSlotChainString() {
		StringBuilder text = new StringBuilder(parentAttribute.toString());
		for (SlotChainLink link : slotChain) {
			text.append(".").append(link.getReferenceSlot().getLabel());
		}
		return text.append(" -> ").append(childAttribute.toString()).toString();
	}

	public boolean isInternal() {
		return slotChain.isEmpty();
	}

	public boolean isDiscreteKinship() {
		return parentAttribute.isDiscreteType() && childAttribute.isDiscreteType();
	}

	public boolean isContinuousKinship() {
		return parentAttribute.isContinuousType() && childAttribute.isContinuousType();
	}

	public AggregationFunction getAggregationFunction() {
		return aggregationFunction;
	}

	public void setAggregationFunction(AggregationFunction aggregationFunction) {
		this.aggregationFunction = aggregationFunction;
	}

	public ContinuousAggregationFunction getContinuousAggregationFunction() {
		return continuousAggregationFunction;
	}

	/** The prior over the parent attribute's states used when no parent object fills the kinship. */
	public ArrayList<Double> getDefaultCpm() {
		return defaultCpm;
	}

	public double getDefaultValue() {
		return defaultValue;
	}

	public double getLowerBound() {
		return lowerBound;
	}

	public double getUpperBound() {
		return upperBound;
	}

	/** The value and bounds used when no continuous parent object fills the kinship. */
	public void setDefault(double defaultValue, double lowerBound, double upperBound) {
		this.defaultValue = defaultValue;
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
	}

	@Override
	public String toString() {
		return getSlotChainString();
	}
}
