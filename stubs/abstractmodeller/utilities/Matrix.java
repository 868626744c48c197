/* Replaces the abstract modeller's class of the same name (its library is not available); written from this project's callers in norteren.*. */
package abstractmodeller.utilities;

import java.io.Serializable;
import java.util.ArrayList;

/** A rows x columns table; out-of-range cells throw. */
public class Matrix<T> implements Serializable {
	private static final long serialVersionUID = 1L;
	private final ArrayList<ArrayList<T>> rows = new ArrayList<ArrayList<T>>();
	private final int columnCount;

	public Matrix(int rowCount, int columnCount, T initialValue) {
		this.columnCount = columnCount;
		for (int r = 0; r < rowCount; r++) {
			ArrayList<T> row = new ArrayList<T>();
			for (int c = 0; c < columnCount; c++) {
				row.add(initialValue);
			}
			rows.add(row);
		}
	}

	public int getRowCount() {
		return rows.size();
	}

	public int getColumnCount() {
		return columnCount;
	}

	public T getElementAt(int row, int column) {
		return rows.get(row).get(column);
	}

	public void setElementAt(int row, int column, T value) {
		rows.get(row).set(column, value);
	}

	/** Column 0 from top to bottom, then column 1, and so on. */
	public ArrayList<T> getAllColumnsAsOne() {
		ArrayList<T> all = new ArrayList<T>();
		for (int c = 0; c < columnCount; c++) {
			for (ArrayList<T> row : rows) {
				all.add(row.get(c));
			}
		}
		return all;
	}
}
