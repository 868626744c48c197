/* Replaces the abstract modeller's class of the same name (its library is not available); written from this project's callers in norteren.*. */
package abstractmodeller.model.prm;

import java.io.Serializable;
import java.util.ArrayList;

import abstractmodeller.utilities.Matrix;

/**
 * The conditional probability distribution of a discrete attribute: its states and its CPM, with
 * one row per state and one column per combination of the parent kinships' states (in the order
 * of Attribute.getOrderedParentKinship(), the last kinship varying fastest).
 */
public class Cpd implements Serializable {
	private static final long serialVersionUID = 1L;
	private final ArrayList<CpmState> states = new ArrayList<CpmState>();
	private Matrix<Double> cpm;

	/** A state of a discrete attribute; index i is CPM row i. */
	public static class CpmState implements Serializable {
		private static final long serialVersionUID = 1L;
		private final long id;
		private final String name;

		public CpmState(long id, String name) {
			this.id = id;
			this.name = name;
		}

		public long getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	public Cpd(ArrayList<CpmState> states) {
		this.states.addAll(states);
		this.cpm = new Matrix<Double>(states.size(), 1, 1.0 / states.size());
	}

	public ArrayList<CpmState> getStates() {
		return states;
	}

	public Matrix<Double> getCpm() {
		return cpm;
	}

	/** Sets the CPM from its columns, each column a distribution over the states. */
	public void setCpm(double[][] columns) {
		cpm = new Matrix<Double>(states.size(), columns.length, 0.0);
		for (int c = 0; c < columns.length; c++) {
			for (int r = 0; r < states.size(); r++) {
				cpm.setElementAt(r, c, columns[c][r]);
			}
		}
	}
}
