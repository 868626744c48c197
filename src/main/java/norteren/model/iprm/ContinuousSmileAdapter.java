/*
 * Turns the continuous, non-OCL attributes of the given IPrm classes into equation nodes of a
 * SMILE network, runs belief updating once, and then answers queries for each attribute node's
 * computed values and parent names. The constructor does all the work in a fixed order. First,
 * createSmileNetwork builds the nodes and rewrites the equations. Next, calculate updates beliefs.
 * Finally, the network is written to disk. Node ids are rebuilt from IPrmAttribute.hashCode
 * wherever a node is looked up, and the handler map keeps the integer handle of each attribute
 * node.
 */
package norteren.model.iprm;

import abstractmodeller.model.prm.AttributeKinship;
import abstractmodeller.throwables.exceptions.AbstractException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import smile.Network;

public class ContinuousSmileAdapter {
	private ArrayList<IPrmClass> iPrmClasses;
	private Network net;
	private Hashtable<String, Integer> handler;
	
	
	public ContinuousSmileAdapter(ArrayList<IPrmClass> iPrmClasses, String FilePath) throws AbstractException {
		this.iPrmClasses = iPrmClasses;
		try{
			net = new Network();
			this.handler = new Hashtable<String, Integer>();
			this.createSmileNetwork();
			this.calculate();
			// A file is written only for a non-null, non-empty path and a network with at least
			// one node; path "model" gives "model_continuous.xdsl".
			if(FilePath != null && net.getAllNodeIds() != null && net.getAllNodeIds().length >0 && !FilePath.equals("")){
				net.writeFile(FilePath+ "_continuous" +".xdsl");
			}
		}catch (Error e) {
			throw new AbstractException(e.getMessage(),"Computer not compatible with this program");
		}
	}
	/**
	 * The pattern of a parent's name standing whole in an equation, not as part of a longer name,
	 * as the equation reader takes names.
	 */
	private static String wholeName(String name) {
		// The lookarounds reject a word character on either side, so for "age" the text "age*2"
		// matches but "page" and "age2" do not; Pattern.quote keeps any regex character in the
		// name literal.
		return "(?<!\\w)" + Pattern.quote(name) + "(?!\\w)";
	}

	/**
	 * Two passes are needed because a parent may belong to a class visited later, and every
	 * attribute node must exist before the second pass adds arcs to it or names it in an equation.
	 */
	private void createSmileNetwork() throws AbstractException {
		 
		for (IPrmClass iprmClass : iPrmClasses) {
			for (IPrmAttribute iprmAttribute : iprmClass.getIPrmAttributes()) {
				 
					if (iprmAttribute.getAttribute().isContinuousType() && !iprmAttribute.getAttribute().ispOCL() ) {
						String name = iprmAttribute.getParentIPrmClass().getName()+ "."+ iprmAttribute.getAttribute().getName();
						String stringRepOfId = "A" + Integer.toString(iprmAttribute.hashCode());
						// node type 4: equation (continuous) node
						int newNode = this.net.addNode(4, stringRepOfId);
						handler.put(stringRepOfId, newNode);
						net.setNodeName(newNode, name);
					}
			}
		}
		 
		try {
			for (IPrmClass iprmClass : iPrmClasses) {
				for (IPrmAttribute iprmAttribute : iprmClass.getIPrmAttributes()) { 
					if( iprmAttribute.getAttribute().isContinuousType() && !iprmAttribute.getAttribute().ispOCL()){
						String Equation = iprmAttribute.getAttribute().getEquation();
						
						// For each kinship declared on the abstract attribute, the instance's
						// parent arcs created from that very kinship object (compared by
						// reference) are collected; none, one or several arcs each take a
						// different path below.
						ArrayList<AttributeKinship> expectedKinships = new ArrayList<AttributeKinship>(iprmAttribute.getAttribute().getParentAttributeKinships());
						for(AttributeKinship absKinship : expectedKinships){ 
							ArrayList<IPrmAttributeKinship> arcs = new ArrayList<IPrmAttributeKinship>();
							for (IPrmAttributeKinship arc : iprmAttribute.getParentIPrmAttributeKinships()) {
								if(arc.getAttributeKinship() == absKinship)
								arcs.add(arc);
							}
							if(!arcs.isEmpty()){
								IPrmAttributeKinship arcToCreateOuter = arcs.get(0);
								// With one arc, the parent's name in the equation is replaced by
								// the parent node's id, so "Parent*2" becomes "A12345*2"; for an
								// OCL parent the name is left as it is.
								if (arcs.size() == 1) { 
									if(!absKinship.getParentAttribute().ispOCL())
									Equation = Equation.replaceAll(wholeName(arcToCreateOuter.getAttributeKinship().getParentAttribute().toString()), Matcher.quoteReplacement("A"+ Integer.toString(arcToCreateOuter.getParentIPrmAttribute().hashCode())));
								} else{ // several arcs of the same kinship go through an aggregation node

									// With several arcs, one aggregation node per child and
									// kinship sits between them: its id joins the child's and the
									// kinship's hash codes after "Ag", it feeds the child, and
									// each distinct parent node feeds it once.
									String aggNodeId = "Ag" +Integer.toString(iprmAttribute.hashCode())+ Integer.toString(arcs.get(0).getAttributeKinship().hashCode()); 
									this.net.addNode(4, aggNodeId);
									this.net.setNodeName(aggNodeId, arcs.get(0).getAttributeKinship().getParentAttribute().getName() + ":" + arcs.get(0).getAttributeKinship().getAggregationFunction().toString());
									this.net.addArc(aggNodeId, "A"+ Integer.toString(iprmAttribute.hashCode()));
									ArrayList<IPrmAttribute> connectedIAttributes = new ArrayList<IPrmAttribute>();
									for(IPrmAttributeKinship arc : arcs){ 
										// connectedIAttributes stops a parent that appears in
										// several arcs from getting a second arc into the
										// aggregation node.
										if(!connectedIAttributes.contains(arc.getParentIPrmAttribute())){
											if(!absKinship.getParentAttribute().ispOCL())
											this.net.addArc("A"+ Integer.toString(arc.getParentIPrmAttribute().hashCode()), aggNodeId); // OCL parents get no arc
											connectedIAttributes.add(arc.getParentIPrmAttribute());
										}
									}
										
									// PRODUCT reuses the equation the network holds for the node
									// and turns every '+' into '*', so "Ag1=a+b" would become
									// "Ag1=a*b".
									if(arcToCreateOuter.getAttributeKinship().getContinuousAggregationFunction() == AttributeKinship.ContinuousAggregationFunction.PRODUCT){
										String aggEquation = this.net.getNodeEquation(aggNodeId);
										aggEquation = aggEquation.replace('+', '*');
										this.net.setNodeEquation(aggNodeId, aggEquation);
									}else if(arcToCreateOuter.getAttributeKinship().getContinuousAggregationFunction() == AttributeKinship.ContinuousAggregationFunction.AVG){
										String aggEquation = this.net.getNodeEquation(aggNodeId);
										// AVG wraps the right side in parentheses and divides by
										// the number of '+'-separated pieces: "Ag1=a+b+c" becomes
										// "Ag1=(a+b+c)", then "Ag1=(a+b+c)/3".
										aggEquation = aggEquation.replace("=", "=(");
										aggEquation = aggEquation + ")";
										int operands = aggEquation.split("\\+").length;
										aggEquation = aggEquation + "/" + operands;
										this.net.setNodeEquation(aggNodeId, aggEquation);
									}else if(arcToCreateOuter.getAttributeKinship().getContinuousAggregationFunction() == AttributeKinship.ContinuousAggregationFunction.IP){
										String aggEquation = aggNodeId + "=1-(";
										String[] parentIds = this.net.getParentIds(aggNodeId);
										for(int agp=0; agp < parentIds.length; agp++){
											if(agp > 0)
												aggEquation = aggEquation + "*";
											aggEquation = aggEquation + "(1-" + parentIds[agp] + ")";
										}
										aggEquation = aggEquation + ")";
										this.net.setNodeEquation(aggNodeId, aggEquation);
									}else if(arcToCreateOuter.getAttributeKinship().getContinuousAggregationFunction() == AttributeKinship.ContinuousAggregationFunction.MAX){
										String aggEquation = aggNodeId + "=Max(";
										String[] parentIds = this.net.getParentIds(aggNodeId);
										for(int agp=0; agp < parentIds.length; agp++){
											if(agp > 0)
												aggEquation = aggEquation + ",";
											aggEquation = aggEquation + parentIds[agp];
										}
										aggEquation = aggEquation + ")";
										this.net.setNodeEquation(aggNodeId, aggEquation);
									}else if(arcToCreateOuter.getAttributeKinship().getContinuousAggregationFunction() == AttributeKinship.ContinuousAggregationFunction.MIN){
										String aggEquation = aggNodeId + "=Min(";
										String[] parentIds = this.net.getParentIds(aggNodeId);
										for(int agp=0; agp < parentIds.length; agp++){
											if(agp > 0)
												aggEquation = aggEquation + ",";
											aggEquation = aggEquation + parentIds[agp];
										}
										aggEquation = aggEquation + ")";
										this.net.setNodeEquation(aggNodeId, aggEquation);
									}
									
									// The child's equation then names the aggregation node instead
									// of the parent.
									Equation = Equation.replaceAll(wholeName(arcToCreateOuter.getAttributeKinship().getParentAttribute().toString()), Matcher.quoteReplacement(aggNodeId));
								}
							}else{ // no arc for this kinship: its parent may still be used in the equation
								
								AttributeKinship kinship = absKinship;
								if(kinship.isContinuousKinship() && Pattern.compile(wholeName(kinship.getParentAttribute().toString())).matcher(Equation).find()){ // if this parent attributes is used in the equation then create the default constant
								
									// The default node is a constant equal to the kinship's
									// default value, bounded by the kinship's bounds, and its id
									// takes the parent's place in the child's equation.
									String id = "D" +Integer.toString(iprmAttribute.hashCode())+ Integer.toString(kinship.hashCode()); 
									this.net.addNode(4, id);
									this.net.setNodeName(id, "Default"+kinship.getId()); 
									this.net.setNodeEquation(id, id+"="+kinship.getDefaultValue());
									this.net.setNodeEquationBounds(id, kinship.getLowerBound(), kinship.getUpperBound());
									Equation = Equation.replaceAll(wholeName(kinship.getParentAttribute().toString()), Matcher.quoteReplacement(id)); 
									}
							}
						
							 
						}
						
						// This is set only after every kinship is handled, so the equation names
						// node ids rather than attributes; the bounds stay in force even when
						// evidence replaces the equation below.
						String nodeID = "A" + Integer.toString(iprmAttribute.hashCode());
						this.net.setNodeEquation(nodeID, nodeID+"="+Equation);
						this.net.setNodeEquationBounds(nodeID, iprmAttribute.getAttribute().getLowerBound(), iprmAttribute.getAttribute().getUpperBound());
						// evidence replaces the equation
						if(iprmAttribute.getContinuousEvidence() != null){
							this.net.setNodeEquation(nodeID, nodeID+"="+iprmAttribute.getContinuousEvidence());
						}
					}
				}
			}
		} catch (Exception ex) { 
			ex.printStackTrace();
			throw new AbstractException(ex.getMessage(), "Calculation Failed");
		}
	}
	 
	/**
	 * A known handle is checked against the live nodes; ids without a handle, such as the "Ag" and
	 * "D" nodes, are found by scanning every node id.
	 */
	private boolean isNodeExits(String Id) {
		boolean found = false;
		if(this.handler.containsKey(Id)){
			return this.isNodeExistsByHandle(handler.get(Id));
		}
		else{
			String[] allNodeIds = this.net.getAllNodeIds();
			for (int i = 0; i < allNodeIds.length; i++) {
				if (Id.equals(allNodeIds[i])) {
					found = true;
					break;
				}
			}
		}
		return found;
	}
	private boolean isNodeExistsByHandle(int handle) {
		int[] allNodes = this.net.getAllNodes();
		for (int i = 0; i < allNodes.length; i++) { 
			if (allNodes[i] == handle) {
				return true;
			}
		}
		return false;
	}
	private void calculate(){
		this.net.updateBeliefs();
	}
	/**
	 * The count includes the aggregation and default nodes as well as the attribute nodes.
	 */
	public int getTotalNumbersOfNodes(){		
		return this.net.getAllNodeIds().length;
	}
	/**
	 * Returns the values left by the constructor's updateBeliefs, or null when the attribute has
	 * no node, for example because it is discrete or OCL.
	 */
	protected double[] getCalculatedValues(IPrmAttribute iprmAttribute) { 
		String stringRepOfId = "A" + Integer.toString(iprmAttribute.hashCode());
		double[] values = null;
		if(handler.containsKey(stringRepOfId)){ 
			int handle = handler.get(stringRepOfId);
			if(isNodeExistsByHandle(handle)){
				values = this.net.getNodeValue(handle);
			}
		}else if(isNodeExits(stringRepOfId)) { 
			values = this.net.getNodeValue(stringRepOfId);
		
		} 
		return values;
	}
	/**
	 * Returns the display names of the parent nodes, so an aggregation parent shows as
	 * "name:function" and a default parent as "Default" plus the kinship id; the list is empty
	 * when no node is found.
	 */
	protected ArrayList<String> getParentsNames(IPrmAttribute iprmAttribute) { 
		String stringRepOfId = "A" + Integer.toString(iprmAttribute.hashCode());
		String[] parentsIds = null;
		ArrayList<String> parentNames = new ArrayList<String>();  
		if(handler.containsKey(stringRepOfId)){ 
			int handle = handler.get(stringRepOfId);
			if(isNodeExistsByHandle(handle)){
				parentsIds = this.net.getParentIds(handle);
			}
		}else if(isNodeExits(stringRepOfId)) { 
			parentsIds = this.net.getParentIds(stringRepOfId);	
			
		}
		if(parentsIds!= null){
			for(String id : parentsIds)
				parentNames.add(this.net.getNodeName(id));
			return parentNames;
		}else
			return parentNames;
	}
}
