/*
 * Links one parent IPrm attribute to one child through the abstract AttributeKinship it
 * instantiates. It also carries a redundancy counter and an impacted flag that callers adjust.
 * Parent and child are fixed at construction, and each instance takes an id from UniqueID when
 * created. getKinship and the protected getAttributeKinship return the same object.
 */
package norteren.model.iprm;

import abstractmodeller.model.prm.AttributeKinship;
import abstractmodeller.utilities.UniqueID;

import java.io.Serializable;

public class IPrmAttributeKinship implements Serializable{

	private static final long serialVersionUID = 6331675471972365426L;
	private final IPrmAttribute childIPrmAttribute;
	private final IPrmAttribute parentIPrmAttribute;
	private AttributeKinship kinship;
	private int redendant;
	
	private boolean isImpacted;
	public final long id;

	public IPrmAttributeKinship(IPrmAttribute parentIPrmAttribute, IPrmAttribute childIPrmAttribute, AttributeKinship kinship){
		this.parentIPrmAttribute = parentIPrmAttribute;
		this.childIPrmAttribute = childIPrmAttribute;
		this.kinship = kinship;
		this.id = UniqueID.generateId();
		
		
	}
	public AttributeKinship getKinship() {
		return kinship;
	}
	public IPrmAttribute getChildIPrmAttribute() {
		return childIPrmAttribute;
	}
	public IPrmAttribute getParentIPrmAttribute() {
		return parentIPrmAttribute;
	}
	public void setUp(){}
	protected AttributeKinship getAttributeKinship() {
		return kinship;
	}
	/**
	 * Package-private, so only classes in this package move the counter; it starts at 0 and has no
	 * lower limit.
	 */
	void increaseRedendant(){
		redendant++;
	}
	void decreaseRedendant(){
		redendant--;
	}
	public int getRedendant() {
		return redendant;
	}
	
	public boolean isImpacted() {
		return isImpacted;
	}
	
	public void setIsImpacted(boolean isImpacted) {
		this.isImpacted = isImpacted;
	}
}
