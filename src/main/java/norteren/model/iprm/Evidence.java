/*
 * Records a named observation on an IPrm attribute: the chosen CPM state, a credibility matrix,
 * and the owning attribute, which has no setter. toString reads the state's name and the owner's
 * class and attribute names, so it needs both to be non-null.
 */
package norteren.model.iprm;

import abstractmodeller.model.prm.Cpd;
import abstractmodeller.utilities.Matrix;

import java.io.Serializable;

public class Evidence implements Serializable{
	private static final long serialVersionUID = -5481981663940241805L;
	String name;
	Matrix<Double> credibilityCPM;
	Cpd.CpmState choosenState;
	IPrmAttribute evidenceOwer;
	
	public Evidence (IPrmAttribute evidenceOwner, String name, Matrix<Double> credibilityCPM,Cpd.CpmState state){
		
		this.evidenceOwer = evidenceOwner;
		this.name = name;
		this.credibilityCPM = credibilityCPM;
		this.choosenState = state;
	}
	
	public Cpd.CpmState getChoosenState() {
		return choosenState;
	}

	public void setChoosenState(Cpd.CpmState choosenState) {
		this.choosenState = choosenState;
	}
 
	public Matrix<Double> getCredibilityCPM() {
		return credibilityCPM;
	}

	public void setCredibilityCPM(Matrix<Double> credibilityCPM) {
		this.credibilityCPM = credibilityCPM;
	}

	public IPrmAttribute getEvidenceOwer() {
		return evidenceOwer;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		// Produces text such as "Obs1 : High of  Entity Pump ( Speed )", with two spaces after
		// "of".
		return name+" : "+choosenState.getName() +" of  Entity "+evidenceOwer.getParentIPrmClass().getName()+" ( "+evidenceOwer.getAttribute().getName()+" )";
	}
	
	
}
