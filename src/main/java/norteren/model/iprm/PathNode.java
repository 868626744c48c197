package norteren.model.iprm;

import java.util.ArrayList;

/**
 * Encapsulates a IPrmAttribute and path relative to start Node
 */
public class PathNode implements Comparable<PathNode>{

	IPrmAttribute iAttribute;
	ArrayList<IPrmAttribute> path;
	/**
	 * Ordering value used by the heap; a higher key means a better path to iAttribute.
	 */
	double key;

	public PathNode(IPrmAttribute iAttribute, ArrayList<IPrmAttribute> path){
		this.iAttribute = iAttribute;
		this.path = path;
	}

	/**
	 * Natural order is ascending by key, the same order as the comparator used for the max heap.
	 */
	public int compareTo(PathNode o) {
		if(key > o.key) return 1;
		if(key < o.key) return -1;
		return 0;
	}

	/**
	 * Returns the attribute followed by the key
	 */
	public String toString(){	
		return new StringBuilder(iAttribute.toString()).append(":").append(key).toString();
	}

}
