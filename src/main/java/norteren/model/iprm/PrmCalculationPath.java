package norteren.model.iprm;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * This class represents the calculation path that lead to a particular iPRM
 * attribute value.
 */
public class PrmCalculationPath implements Comparable<PrmCalculationPath>, Serializable{
	private static final long serialVersionUID = 1761395970261889897L;
	private IPrmAttribute source;
	private IPrmAttribute target;
	private double[] sourceResult;
	private double[] targetResult;
	private Hashtable<IPrmAttribute, double[]> pathValues;
	ArrayList<IPrmAttribute> path;
	public int cpmStateIndex = 0;
	private int index;

	/**
	 * 
	 * Constructor for the PrmPath object.
	 * 
	 * @param source
	 *            Source iPrmAttribute for the path.
	 * @param target
	 *            Target iPrmAttribute for the path.
	 * @param pathValues
	 *            Hashtable composed by the iPRM attributes traversed through
	 *            the path as "keys" and the corresponding execution results as
	 *            values.
	 * @param path
	 *            Ordered list of iPRM attributes involved in the path. From the
	 *            source iPRM attribute to the target iPRM attribute.
	 */
	public PrmCalculationPath(int index,IPrmAttribute source, IPrmAttribute target, 
							  Hashtable<IPrmAttribute, double[]> pathValues, ArrayList<IPrmAttribute> path) {
		super();
		this.source = source;
		this.target = target;
		this.pathValues = pathValues;
		// Source and target results are looked up once here, so a later change to the table for
		// those keys does not show in getSourceResult or getTargetResult.
		this.sourceResult = pathValues.get(source);
		this.targetResult = pathValues.get(target);
		this.path = path;
		this.index = index;
	}

	double[] getTargetResults(){
		return targetResult;
	}

	@Override
	public int compareTo(PrmCalculationPath o) {
		// Orders paths by descending target value at each path's own cpmStateIndex, so sorting
		// puts the highest result first. A null result on either side compares as equal.
		if (this.targetResult != null && o.targetResult != null){
			if (this.targetResult[cpmStateIndex] > o.targetResult[o.cpmStateIndex]){
				return -1;
			}else if (this.targetResult[cpmStateIndex] < o.targetResult[o.cpmStateIndex]){
				return 1;
			}else{
				return 0;
			}
		}else{
			return 0;
		}
	}

	public int getCpmStateIndex(){
		return cpmStateIndex;
	}

	/**
	 * 
	 * Retrieves the calculated values of the iPRM Attribute at a given position
	 * of the path.
	 * 
	 * @param index
	 *            Position of the iPRM Attribute in the path.
	 * @return Results of the iPRM Attribute calculations from the inference
	 *         path, or null if the position is outside the path.
	 */
	public double[] getValueAt(int index) {
		if (index < path.size()){
			IPrmAttribute iAttribute = path.get(index);
			return pathValues.get(iAttribute);
		}
		return null;
	}

	public double[] getValue(IPrmAttribute attribute) {		
		return pathValues.get(attribute);
	}

	/**
	 * Rounds the stored array in place, so later calls to getValue see the rounded numbers too.
	 * Throws if the attribute has no values.
	 */
	public double[] getRoundedValue(IPrmAttribute attribute) {
		double[] values = pathValues.get(attribute);
		for (int i = 0; i < values.length; i++) {
			// Going through Double.toString rounds the printed decimal rather than the binary
			// value. For example 0.125 gives 0.12 under HALF_DOWN, not 0.13.
			BigDecimal decimal = new BigDecimal(Double.toString(values[i]));
			decimal = decimal.setScale(2, RoundingMode.HALF_DOWN);
			values[i] = decimal.doubleValue();
		}
		return values;
	}

	/**
	 * Returns -1 when there are no values or cpmStateIndex is past the end. A real value of -1
	 * cannot be told apart from a missing one.
	 */
	public double getStateValue(IPrmAttribute attribute) {
		double[] values = pathValues.get(attribute);
		if(values!=null && this.cpmStateIndex < values.length){
			return values[this.cpmStateIndex];
		}
		return -1;
	}
	
	public double getRoundedStateValue(IPrmAttribute attribute) {
		double[] values = pathValues.get(attribute);
		if(values!=null && this.cpmStateIndex < values.length){
			BigDecimal decimal = new BigDecimal(Double.toString(values[this.cpmStateIndex]));
			decimal = decimal.setScale(2, RoundingMode.HALF_DOWN);
			return decimal.doubleValue();
		}
		return -1;
	}
	
	
	/**
	 * Gets the values of an attribute in String format.
	 */
	public String getValuesString(IPrmAttribute attribute){
		double[] vals = pathValues.get(attribute);
		String result = "";
		if(vals != null){
			String coma = "";
			for(int i = 0; i < vals.length; i++){

				BigDecimal decimal = new BigDecimal(Double.toString(vals[i]));
				decimal = decimal.setScale(2, RoundingMode.HALF_DOWN);
				result += coma + decimal.doubleValue();
				coma = ",";
			}
			return result;
		}
		return result;			
	}
	
	
	public String getUnRoundedValuesString(IPrmAttribute attribute){
		double[] vals = pathValues.get(attribute);
		String result = "";
		if(vals != null){
			String coma = "";
			for(int i = 0; i < vals.length; i++){
				
				result += coma + vals[i];
				coma = ",";
			}
			return result;
		}
		return result;			
	}
	
	/**
	 * Gets the value at the current cpmState, converts it to String with 2
	 * decimals and returns it.
	 */
	public String getValueString(IPrmAttribute attribute) {
		double[] vals = pathValues.get(attribute);
		String result = "";
		if(vals!=null && this.cpmStateIndex < vals.length){
			BigDecimal decimal = new BigDecimal(Double.toString(vals[this.cpmStateIndex]));
			decimal = decimal.setScale(2, RoundingMode.HALF_DOWN);
			result = Double.toString(decimal.doubleValue());
		}
		return result;	
	}

	public IPrmAttribute getPathElementAt(int index) {
		if (index < path.size()){
			return path.get(index);
		}
		return null;
	}

	public ArrayList<IPrmClass> getPathPrmClasses(){
		ArrayList<IPrmClass> prmClasses = new ArrayList<IPrmClass>();
		for(IPrmAttribute iAttribute : path){
			if(!prmClasses.contains(iAttribute.getParentIPrmClass())){
				prmClasses.add(iAttribute.getParentIPrmClass());
			}
		}
		return prmClasses;
	}

	public ArrayList<IPrmAttribute> getPathElements(){
		return this.path;
	}
	
	public boolean isAttributePathElement(IPrmAttribute attribute){
		return this.path.contains(attribute);
	}
	
	public int getTotalSteps(){
		return this.path.size();
	}

	/**
	 * A path is problematic if any attribute on it has no value in pathValues.
	 */
	public boolean isProblematic() {
		boolean problem = false;		
		for (IPrmAttribute iAttribute : path){
			if (this.getValue(iAttribute) == null){
				problem = true;
				break;
			}
		}
		return problem;
	}	

	public IPrmAttribute getSource(){
		return this.source;
	}

	public double[] getSourceResult(){
		return this.sourceResult;
	}

	public IPrmAttribute getTarget(){
		return this.target;
	}

	public double[] getTargetResult(){
		return this.targetResult;
	}

	/**
	 * Gets a list of the parent-child IPrmAttributeRelations involved in the
	 * path.
	 * 
	 * @return List of the parent-child <code>IPrmAttributeRelations</code>
	 *         involved in the path.
	 */
	public ArrayList<IPrmAttributeKinship> getInvolvedAttributeRelations() {
		ArrayList<IPrmAttributeKinship> relations = new ArrayList<IPrmAttributeKinship>();
		for (int i = 0; i < path.size() - 1; i++) {
			IPrmAttribute iAttribute = path.get(i);
			IPrmAttribute iAttributeN = path.get(i + 1);
			// Get the relation between iAttribute and iAttributeN and add it to the list of relations
			for (IPrmAttributeKinship kinship : iAttribute.getChildIPrmAttributeKinships()) {
				if (kinship.getChildIPrmAttribute() == iAttributeN) {
					relations.add(kinship);
				}
			}
		}
		return relations;
	}

	/**
	 * Source, target and attributes are compared by identity. Attributes are compared as sets, so
	 * order is ignored. Arrays are compared element by element with exact double equality. An
	 * attribute with no values on either side is not compared.
	 */
	public boolean isSame(PrmCalculationPath p){
		if(this.source!=p.source || this.target!=p.target){
			return false;
		}
		if(p.path.size()!=this.path.size()){
			return false;
		}
		if(this.pathValues.size()!=p.pathValues.size()){
			return false;
		}
		
		if(!p.path.containsAll(this.path)){
			return false;
		}
		for(IPrmAttribute iAttribute:this.path){
			double[] values = this.pathValues.get(iAttribute);
			double[] valuesP = p.pathValues.get(iAttribute);
			if(values!=null && valuesP!=null){
				if(values.length!=valuesP.length){
					return false;
				}
				for(int i=0; i<values.length;i++){
					if(values[i] != valuesP[i]){
						return false;
					}
				}
			}
		}	
		return true;
	}

	public int getIndex() {
		return this.index;
	}

}
