/*
 * Holds the saved state of one canvas as plain properties: display flags, zoom, name and tab
 * state, analysis settings, the ids of hidden relations and attribute relations, and one record
 * per class widget and per arrow. Callers fill it through the full constructor or through the
 * no-argument constructor plus setters, then read it back through the matching getters. No method
 * here does more than store or return a value. Lists are held by reference, so a caller that edits
 * a returned list edits this object.
 */
package norteren.view.canvas;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A class used with JAXB to store the data of a {@link AbstractSceneBase}.
 */
public class CanvasPersistance implements Serializable {

	private static final long serialVersionUID = -2583172322624509420L;
	
	/**
	 * Ids kept as hidden relations; only the no-argument constructor starts this list empty, while
	 * the full constructor stores whatever list it is given, null included.
	 */
	private ArrayList<Long> hiddenRelations;
	/**
	 * Unlike hiddenRelations, this list is created by its initializer, so it is non-null under
	 * either constructor until setHiddenAttributeRelations replaces it.
	 */
	private ArrayList<Long> hiddenAttributeRelations = new ArrayList<Long>();
	private boolean isAnalysisPanel;
	/**
	 * Both analysis ids hold 0 until a constructor or setter assigns them.
	 */
	private long analysisAttribute;
	private long analysisAttributeIPrmClass;
	private boolean tabbed = false;
	private String analysisType;
	private String name;
	private boolean iconView;

	/**
	 * Five display flags start true and the rest false, so an instance whose flags are never set
	 * shows class relations, attributes, labels, role labels and values, with attribute relations,
	 * guide lines and derived relations off.
	 */
	private boolean classRelationShowing = true;
	private boolean attributeRelationShowing;
	private boolean attributeShowing = true;
	private boolean labelsShowing = true;
	private boolean roleLabelShowing = true;
	private boolean guideLinesShowing;
	private boolean valuseShowing = true;
	private boolean showDerivedRelations = false;

	/**
	 * The full constructor keeps the caller's widget and arrow lists; the no-argument one starts
	 * both empty.
	 */
	private ArrayList<IPrmClassWidgetPersistance> iPrmClassWidgetPersistances;

	private ArrayList<ArrowWidgetPersistance> arrowWidgetPersistances;
	
	private boolean attributeBased;
	
	private String viewPointName;
	
	private boolean pathCanvas;
	
	/**
	 * Field initializers run before either constructor body, so zoom starts at 100 whichever
	 * constructor is used.
	 */
	private int zoom = 100;

	/**
	 * Stores the given lists by reference and maps vp to viewPointName; iconView, attributeBased,
	 * pathCanvas, zoom and all display flags keep their initial values.
	 */
	public CanvasPersistance(
			ArrayList<Long> hiddenRelations,
			boolean isAnalysisPanel, 
			long analysisAttribute,
			long analysisAttributeIPrmClass,  
			String analysisType, 			
			String name,
			ArrayList<IPrmClassWidgetPersistance> iPrmClassWidgetPersistances, 
			ArrayList<ArrowWidgetPersistance> arrowWidgetPersistances, 
			boolean tabbed,
			String vp) 
	{
		super();
		this.hiddenRelations = hiddenRelations;
		this.isAnalysisPanel = isAnalysisPanel;
		this.analysisAttributeIPrmClass = analysisAttributeIPrmClass;
		this.analysisAttribute = analysisAttribute;
		this.analysisType = analysisType;
		this.name = name;
		this.iPrmClassWidgetPersistances = iPrmClassWidgetPersistances;
		this.arrowWidgetPersistances = arrowWidgetPersistances;
		this.tabbed = tabbed;
		this.viewPointName = vp;
	}
	
	/**
	 * JAXB needs a no-argument constructor to build instances when reading; this one also creates
	 * empty widget, arrow and hidden-relation lists so getters return non-null lists before any
	 * setter runs, while strings stay null and ids stay 0.
	 */
	public CanvasPersistance() {
		super();
		this.iPrmClassWidgetPersistances = new ArrayList<IPrmClassWidgetPersistance>();
		this.arrowWidgetPersistances = new ArrayList<ArrowWidgetPersistance>();
		this.hiddenRelations = new ArrayList<Long>();
	}

	public void setAnalysisAttribute(long analysisAttribute) {
		this.analysisAttribute = analysisAttribute;
	}

	public void setAnalysisAttributeIPrmClass(long analysisAttributeIPrmClass) {
		this.analysisAttributeIPrmClass = analysisAttributeIPrmClass;
	}

	public void setAnalysisType(String analysisType) {
		this.analysisType = analysisType;
	}

	public boolean isAttributeBased() {
		return attributeBased;
	}

	public void setAttributeBased(boolean attributeBased) {
		this.attributeBased = attributeBased;
	}

	public void setArrowWidgetPersistances(ArrayList<ArrowWidgetPersistance> arrowWidgetPersistances) {
		this.arrowWidgetPersistances = arrowWidgetPersistances;
	}

	public boolean isIconView() {
		return iconView;
	}

	public void setIconView(boolean iconView) {
		this.iconView = iconView;
	}

	public String getViewPointName() {
		return viewPointName;
	}

	public void setViewPointName(String viewPointName) {
		this.viewPointName = viewPointName;
	}
	
	public void setHiddenRelations(ArrayList<Long> hiddenRelations) {
		this.hiddenRelations = hiddenRelations;
	}

	public void setiPrmClassWidgetPersistances(ArrayList<IPrmClassWidgetPersistance> iPrmClassWidgetPersistances) {
		this.iPrmClassWidgetPersistances = iPrmClassWidgetPersistances;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTabbed(boolean tabbed) {
		this.tabbed = tabbed;
	}

	/**
	 * isIsAnalysisPanel and isAnalysisPanel read the same flag; the former pairs by name with
	 * setIsAnalysisPanel.
	 */
	public boolean isIsAnalysisPanel() {
		return isAnalysisPanel;
	}

	public void setIsAnalysisPanel(boolean isAnalysisPanel) {
		this.isAnalysisPanel = isAnalysisPanel;
	}

	public String getName() {
		return name;
	}

	public boolean isTabbed() {
		return tabbed;
	}

	public ArrayList<ArrowWidgetPersistance> getArrowWidgetPersistances() {
		return arrowWidgetPersistances;
	}

	public ArrayList<IPrmClassWidgetPersistance> getiPrmClassWidgetPersistances() {
		return iPrmClassWidgetPersistances;
	}

	public long getAnalysisAttribute() {
		return analysisAttribute;
	}

	public long getAnalysisAttributeIPrmClass() {
		return analysisAttributeIPrmClass;
	}

	public String getAnalysisType() {
		return analysisType;
	}
	
	public boolean isAnalysisPanel() {
		return isAnalysisPanel;
	}
	
	/**
	 * Returns the stored list itself, not a copy, so adding an id through the result changes what
	 * this object holds.
	 */
	public ArrayList<Long> getHiddenRelations(){
		return this.hiddenRelations;
	}
	
	public boolean isAttributeRelationShowing() {
		return attributeRelationShowing;
	}

	public void setAttributeRelationShowing(boolean attributeRelationShowing) {
		this.attributeRelationShowing = attributeRelationShowing;
	}

	public boolean isAttributeShowing() {
		return attributeShowing;
	}

	public void setAttributeShowing(boolean attributeShowing) {
		this.attributeShowing = attributeShowing;
	}

	public boolean isGuideLinesShowing() {
		return guideLinesShowing;
	}

	public void setGuideLinesShowing(boolean guideLinesShowing) {
		this.guideLinesShowing = guideLinesShowing;
	}

	public boolean isLabelsShowing() {
		return labelsShowing;
	}

	public void setLabelsShowing(boolean labelsShowing) {
		this.labelsShowing = labelsShowing;
	}

	public boolean isRoleLabelShowing() {
		return roleLabelShowing;
	}

	public void setRoleLabelShowing(boolean roleLabelShowing) {
		this.roleLabelShowing = roleLabelShowing;
	}

	public boolean isValuseShowing() {
		return valuseShowing;
	}

	public void setValuseShowing(boolean valuseShowing) {
		this.valuseShowing = valuseShowing;
	}

	public boolean isShowDerivedRelations(){
		return this.showDerivedRelations;
	}
	
	public void setShowDerivedRelations(boolean showDerivedRelations){
		this.showDerivedRelations=showDerivedRelations;
	}

	public boolean isClassRelationShowing() {
		return classRelationShowing;
	}

	public void setClassRelationShowing(boolean classRelationShowing) {
		this.classRelationShowing = classRelationShowing;
	}

	public ArrayList<Long> getHiddenAttributeRelations() {
		return hiddenAttributeRelations;
	}

	public void setHiddenAttributeRelations(ArrayList<Long> hiddenAttributeRelations) {
		this.hiddenAttributeRelations = hiddenAttributeRelations;
	}

	public boolean isPathCanvas() {
		return pathCanvas;
	}

	public void setPathCanvas(boolean pathCanvas) {
		this.pathCanvas = pathCanvas;
	}

	public int getZoom() {
		return zoom;
	}

	/**
	 * No range check is made: 0 or negative values are stored as given.
	 */
	public void setZoom(int zoom) {
		this.zoom = zoom;
	}
	
	

}
