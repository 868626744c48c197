/*
 * Pairs one Evidence with an Attribute and a replaceable square matrix of Doubles whose side is
 * the number of states in the attribute's CPD; toString shows only the evidence.
 */
package norteren.datacontainers;

import abstractmodeller.model.prm.Attribute;
import abstractmodeller.utilities.Matrix;

import norteren.model.iprm.Evidence;

public class EvidenceResolver {
	private Evidence evidence;
	private Attribute attribute;
	private Matrix<Double> matrix;
	public EvidenceResolver( Evidence evidence, Attribute attr){
		this.evidence = evidence;
		this.attribute = attr;
		int size = attr.getCpd().getStates().size();
		// The cast makes the division floating point, so with 4 states every entry passed in is
		// 0.25 rather than the integer result 0; a CPD with no states gives Infinity.
		matrix = new Matrix<Double>(size, size, new Double(1/((double)size)));	
	}
	public Attribute getAttribute() {
		return attribute;
	}	
	public Evidence getEvidence() {
		return evidence;
	}
	
	public Matrix<Double> getMatrix() {
		return matrix;
	}
	public void setMatrix(Matrix<Double> matrix) {
		this.matrix = matrix;
	}	
	@Override
	public String toString() {
		return evidence.toString();
	}
}
