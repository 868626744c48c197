/*
 * Stores the saved state of one class widget: the id of the class it shows, attribute ids split
 * into showable and hidden lists, path values, shape name and size, and its position. Position
 * lives both in x/y and in a Point; setSceneLocation keeps the two in step, and getSceneLocation
 * rebuilds the Point from x/y unless both are zero.
 */
package norteren.view.canvas;

import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.bind.annotation.XmlTransient;

/**
 * This class is used with JAXB to store the data of the {@link IPrmClassWidget} in the {@link AbstractSceneBase}
 *
 */
public class IPrmClassWidgetPersistance implements Serializable {

	private static final long serialVersionUID = -2583170022624509420L;
	private long iPrmClassId;
	private ArrayList<Long> showableAttributes;
	
	/**
	 * Both lists start empty through their initializers under every constructor.
	 */
	private ArrayList<Long> hiddenAttributes = new ArrayList<Long>();

	private ArrayList<String> pathValues = new ArrayList<String>();

	private int x;
	private int y;

	private Point sceneLocation;
	private String ShapeName;
	private int shapeWidth;
	private int shapeHeight;
	
	/**
	 * Unlike the no-argument constructor, this one leaves sceneLocation null, so getSceneLocation
	 * returns null while x and y are both 0.
	 */
	public IPrmClassWidgetPersistance(long iPrmClassId) {
		super();
		this.iPrmClassId = iPrmClassId;
		this.showableAttributes = new ArrayList<Long>();
	}
	
	public IPrmClassWidgetPersistance() {
		super();
		this.showableAttributes = new ArrayList<Long>();
		this.sceneLocation = new Point();
	}

	/**
	 * Stores the given list as is and, like the one-argument form, leaves sceneLocation null.
	 */
	public IPrmClassWidgetPersistance(long iPrmClassId, ArrayList<Long> showableAttributes) {
		super();
		this.iPrmClassId = iPrmClassId;
		this.showableAttributes = showableAttributes;
	}

	public long getiPrmClassId() {
		return iPrmClassId;
	}
	
	public void setiPrmClassId(long iPrmClassId) {
		this.iPrmClassId = iPrmClassId;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}
	
	public String getShapeName() {
		return ShapeName;
	}

	public void setShapeName(String shapeName) {
		ShapeName = shapeName;
	}

	public int getShapeHeight() {
		return shapeHeight;
	}

	public void setShapeHeight(int shapeHeight) {
		this.shapeHeight = shapeHeight;
	}

	public int getShapeWidth() {
		return shapeWidth;
	}

	public void setShapeWidth(int shapeWidth) {
		this.shapeWidth = shapeWidth;
	}

	/**
	 * Copies the coordinates into x and y so they are saved with the record; a null argument
	 * clears sceneLocation but keeps the previous x and y. Example: passing (40, 25) sets x to 40
	 * and y to 25.
	 */
	public void setSceneLocation(Point sceneLocation) {
		this.sceneLocation = sceneLocation;
		if (sceneLocation != null) {
			this.x = sceneLocation.x;
			this.y = sceneLocation.y;
		}
	}

	public ArrayList<Long> getShowableAttributes() {
		return showableAttributes;
	}

	public void setShowableAttributes(ArrayList<Long> attributes) {
		this.showableAttributes = attributes;
	}

	public ArrayList<Long> getHiddenAttributes() {
		return hiddenAttributes;
	}

	public void setHiddenAttributes(ArrayList<Long> hiddenAttributes) {
		this.hiddenAttributes = hiddenAttributes;
	}

	public ArrayList<String> getPathValues() {
		return this.pathValues;
	}
	
	public void setPathValues(ArrayList<String> pathValues) {
		this.pathValues = pathValues;
	}
	
	/**
	 * Because (0, 0) counts as unset, a widget at the origin falls back to the stored
	 * sceneLocation, which may be null; any other x/y gives a new Point, such as (40, 25) after
	 * the example above.
	 */
	@XmlTransient
	public Point getSceneLocation() {
		// x/y are persisted, sceneLocation is not; prefer the stored coordinates
		if (x != 0 || y != 0) {
			return new Point(x, y);
		} else
			return this.sceneLocation;
	}
}
