package norteren.view.canvas;

import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A class used with JAXB to store the data of an {@link InputOutputConnection}
 */
public class ArrowWidgetPersistance implements Serializable {
	private static final long serialVersionUID = -3067520885341532758L;
	private long id;
	private ArrayList<Point> controlPoints;
	private String pathText;
		
	/**
	 * Leaves controlPoints null, unlike the no-argument constructor, so callers must store points
	 * before reading them.
	 */
	public ArrowWidgetPersistance(long id) {
		super();
		this.id = id;		
	}
	
	/**
	 * No-argument constructor required for JAXB; starts with an empty, non-null control point
	 * list.
	 */
	public ArrowWidgetPersistance() {
		super();
		this.controlPoints=new ArrayList<Point>();
	}
	
	public long getId() {
		return id;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	/**
	 * Helper method for {@link AbstractSceneBase} to store the control points of an {@link InputOutputConnection}
	 * @param newPoints
	 */
	public void storeControlPoints(ArrayList<Point> newPoints){
		// Keeps the caller's list itself, so later changes to that list show up here.
		this.controlPoints=newPoints;
	}
	
	public ArrayList<Point> getControlPoints(){
		return this.controlPoints;
	}

	public String getPathText() {
		return this.pathText;
	}

	public void setPathText(String pathText) {
		this.pathText = pathText;
	}
}
