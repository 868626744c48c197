/*
 * Builds a SMILE Bayesian network from the discrete attributes of probabilistic relational model
 * classes, enters evidence, updates beliefs, and lets callers read posteriors, tables and parent
 * names back by attribute. Each discrete attribute becomes one node, and its handle is kept in
 * handler. Each of the attribute's ordered parent kinships becomes one of three things: a direct
 * arc, an aggregation node (MAX, MIN or AVG, split into a tree of sub-aggregation nodes when there
 * are many parents), or a default node carrying the kinship's default table. Node tables are set
 * only after all arcs exist; then evidence is entered and beliefs are updated, with a retry on the
 * target attributes if plain inference throws. One constructor builds the whole model, while the
 * path constructors build only a path of attributes plus kept attributes through handleNode, so
 * that addToPath and removeLastPathElement can change the network step by step.
 */
package norteren.model.iprm;

import abstractmodeller.model.prm.Attribute;
import abstractmodeller.model.prm.AttributeKinship;
import abstractmodeller.model.prm.Cpd;
import abstractmodeller.throwables.exceptions.AbstractException;
import abstractmodeller.utilities.Matrix;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import smile.Network;
import smile.SMILEException;

/**  
 * This class is responsible for creating a SMILE equivalent of a probabilistic relational model
 */
public class SmileAdapter {	
	/**
	 * Classes whose attributes become nodes; read by the full build and by setEvidence() to visit
	 * every attribute.
	 */
	private ArrayList<IPrmClass> iPrmClasses; 
	/**
	 * All nodes, arcs, tables and evidence go into this one network; attributes reach their nodes
	 * only through handler.
	 */
	private  Network net;
	/**
	 * Maps each attribute that has a node to its SMILE integer handle. Only discrete attributes
	 * get entries, so a missing key means the attribute has no node; aggregation, default and
	 * evidence nodes are never keys here.
	 */
	private Hashtable<IPrmAttribute, Integer> handler;
	private Hashtable<IPrmAttribute, Integer> handlerBackUp;
	/**
	 * Attributes marked as SMILE targets if the first, untargeted belief update throws; stays null
	 * in path mode.
	 */
	private ArrayList<IPrmAttribute> targets;
	/**
	 * Ordered attributes of path mode. An arc between two path members is made only when the
	 * parent comes earlier in this list.
	 */
	private ArrayList<IPrmAttribute> path;
	/**
	 * Set by calculate: false after a plain update, true when the update had to be retried with
	 * targets.
	 */
	private boolean targetedCalculation;
	/**
	 * Model attributes, not IPrm attributes, matched with contains on getAttribute(), so every
	 * instance of a kept attribute is pulled into the path network.
	 */
	private ArrayList<Attribute> keeps;
	/**
	 * Path mode's visited set: handleNode puts an attribute here once it is built, which stops
	 * recursion through parent links, and its keys are the attributes whose tables are set again.
	 */
	private Hashtable<IPrmAttribute, Boolean> network = new Hashtable<IPrmAttribute, Boolean>();
	/**
	 * Handles of soft-evidence nodes added by setEvidence(list), kept so the next call can delete
	 * them before adding fresh ones.
	 */
	private ArrayList<Integer> evidenceNodes = new ArrayList<Integer>();
		
	/*###########################
	 * Constructor
	 ###########################*/
	
	protected SmileAdapter(ArrayList<IPrmClass> iPrmClasses, String FilePath, ArrayList<IPrmAttribute> targets, IPrmAttribute target) throws AbstractException {
		// The order of steps matters: nodes and arcs first, then evidence, which needs the handles
		// in handler, then inference, which needs the evidence. The list of targets and the single
		// target are merged into one list; either may be null.
		this.iPrmClasses = iPrmClasses;
		this.targets = new ArrayList<IPrmAttribute>();
		if(targets != null && !targets.isEmpty())
			this.targets.addAll(targets);
		if(target != null)
			this.targets.add(target);
		try{
			handler = new Hashtable<IPrmAttribute, Integer>();
			net = new smile.Network();
			createSmileNetwork();
			setEvidence();
			calculate();
			// The file is written after inference and only for a non-empty network; a FilePath of
			// "model" gives model.xdsl.
			if(FilePath != null && net.getAllNodeIds() != null && net.getAllNodeIds().length > 0)
				net.writeFile(FilePath+".xdsl");
		}
		catch(smile.SMILEException se) {
			// A SMILE failure in building, evidence or the retried update ends construction with
			// an AbstractException carrying SMILE's message.
			se.printStackTrace();
			throw new AbstractException(se.getMessage(), "Calculation Failed");
		}
		catch(java.lang.Error e) {
			// Errors such as a failure to load SMILE's native library arrive as java.lang.Error
			// and are rethrown as AbstractException, so callers handle one exception type.
			e.printStackTrace();
			throw new AbstractException(e.getMessage(), "Computer not compatible with this program");
		}
	}
	
	/**
	 * Path-mode build that also runs inference and writes the file; targets stay null, so a
	 * failing update is retried with no targets marked.
	 */
	protected SmileAdapter(ArrayList<IPrmClass> iPrmClasses,  ArrayList<IPrmAttribute> path, ArrayList<Attribute> keeps, String FilePath) throws AbstractException {
		// Copied, so addToPath and removeLastPathElement change only this adapter's list and never
		// the caller's.
		this.path = new ArrayList<IPrmAttribute>(path);
		// Held as the caller's own list, so later changes to it affect which parents later
		// handleNode calls accept.
		this.keeps = keeps;
		this.iPrmClasses = iPrmClasses;
		try{
			handler = new Hashtable<IPrmAttribute, Integer>();
			net = new smile.Network();
			createPathNodes();
			calculate();
			if(FilePath != null && net.getAllNodeIds() != null && net.getAllNodeIds().length > 0)
				net.writeFile(FilePath+".xdsl");
		}
		catch(smile.SMILEException se) {
			se.printStackTrace();
			throw new AbstractException(se.getMessage(), "Calculation Failed");
		}
	}
	
	/**
	 * Path-mode build with no inference and no file; beliefs are first computed when a later
	 * addToPath adds a new attribute.
	 */
	protected SmileAdapter(ArrayList<IPrmClass> iPrmClasses, ArrayList<IPrmAttribute> path, ArrayList<Attribute> keeps) throws AbstractException {
		this.path = new ArrayList<IPrmAttribute>(path);
		this.keeps = keeps;
		this.iPrmClasses = iPrmClasses;
		try{
			handler = new Hashtable<IPrmAttribute, Integer>();
			net = new smile.Network();
			createPathNodes();
			
		}
		catch(smile.SMILEException se) {
			se.printStackTrace();
			throw new AbstractException(se.getMessage(), "Calculation Failed");
		}
	}
	
	/*-----------------------------
	 * Constructor ends here
	 -------------------------------*/

	private void createNodeForIPrmAttribute(IPrmAttribute iprmAttribute) {
		// Only discrete attributes get a node, so callers check handler before using a handle. The
		// node is named "Class.Attribute", its SMILE id is assigned automatically, and its
		// outcomes are added in the CPD's state order.
		if(iprmAttribute.getAttribute().isDiscreteType()) {
			String name = iprmAttribute.getParentIPrmClass().getName()+"."+iprmAttribute.getAttribute().getName();
			int newNode = -1;
			if(iprmAttribute.getAttribute().isNoisyMax()) {
				//146 is the SMILE node type for noisy max nodes
				newNode = net.addNode(146);
				// The handle is recorded right after creation so later arcs and tables can find
				// the node by attribute.
				handler.put(iprmAttribute, newNode);
				net.setNodeName(newNode,name);
			}
			else {
				//18 is the SMILE node type for plain CPT nodes
				newNode = net.addNode(18);
				handler.put(iprmAttribute, newNode);
				net.setNodeName(newNode,name);
			}
			for(Cpd.CpmState state: iprmAttribute.getAttribute().getCpd().getStates()) {
				// The "S" prefix and getValidString turn a state name such as "1.5" into the legal
				// id "S1_5".
				String outcome = "S"+state.getName();
				outcome = getValidString(outcome);
				net.addOutcome(newNode, outcome);
			}
			// A new SMILE node comes with two default outcomes at the front; removing index 0
			// twice, after the real outcomes are appended, leaves only the state outcomes.
			net.deleteOutcome(newNode, 0);
			net.deleteOutcome(newNode, 0);
		}
	}

	/**
	 * Method to create nodes and arcs in the bayesian network
	 */
	private void createSmileNetwork() {
		//create Nodes
		for(IPrmClass iprmClass:iPrmClasses) {
			// All nodes are made before any arc, so an arc's parent handle exists whatever order
			// the classes come in.
			for(IPrmAttribute iprmAttribute:iprmClass.getIPrmAttributes()) {
				
				createNodeForIPrmAttribute(iprmAttribute);
				
			}
		}
		//create Arcs
		for(IPrmClass iprmClass:iPrmClasses) {
			for(IPrmAttribute iprmAttribute:iprmClass.getIPrmAttributes()) {
				if(iprmAttribute.getAttribute().isDiscreteType()) {
					// Kinships are walked in their stated order because each one becomes one
					// parent slot of the child, and the child's CPM is laid out for that parent
					// order.
					ArrayList<AttributeKinship> expectedKinships = new ArrayList<AttributeKinship>(iprmAttribute.getAttribute().getOrderedParentKinship());
					for(AttributeKinship absKinship : expectedKinships) {
						ArrayList<IPrmAttributeKinship> arcs = new ArrayList<IPrmAttributeKinship>(); //AttributeKinships can be missing aswell, it depends on how IPrmAttribute are found from directed kinship
						// Collects the instance arcs that realise this kinship; the comparison is
						// by identity, so only the same kinship object matches.
						for(IPrmAttributeKinship arc: iprmAttribute.getParentIPrmAttributeKinships())
							if (arc.getAttributeKinship() == absKinship)
								arcs.add(arc);
						if(!arcs.isEmpty()) {
							IPrmAttributeKinship arcToCreateOuter = arcs.get(0);
							// One arc normally becomes a direct arc. The scan below looks for
							// another arc with the same parent and child under a different
							// kinship. SMILE accepts only one arc between two nodes, so in that
							// case this parent is routed through an aggregation node instead.
							if(arcs.size() == 1) {
								//NO Aggregation function possible, if size of arcs is 1
								//it can be due to present of reflexive arcs in the network
								boolean exists = false;
								for(IPrmAttributeKinship arc: iprmAttribute.getParentIPrmAttributeKinships()) {
									if(arc != arcToCreateOuter && arc.getParentIPrmAttribute() == arcToCreateOuter.getParentIPrmAttribute() && 
											arc.getChildIPrmAttribute() == arcToCreateOuter.getChildIPrmAttribute()) //there are multiple arcs from two nodes due to multi kinship
										exists = true;
								}
								if(!exists)
									net.addArc(handler.get(arcToCreateOuter.getParentIPrmAttribute()), handler.get(iprmAttribute));
								else
									createAggregationNode(iprmAttribute, arcToCreateOuter, arcs);
							}
							else
								createAggregationNode(iprmAttribute, arcToCreateOuter, arcs);
						}	
						else {
							// No instance realises the kinship, so a default node takes that
							// parent's place. The child still gets the parent slot its CPM
							// expects, with the kinship's default CPM as that node's prior.
							// Non-discrete kinships get nothing.
							AttributeKinship kinship = absKinship;
							
							if(kinship.isDiscreteKinship()) {
								// Added without an id, so SMILE assigns one; only the name shows
								// which parent attribute it replaces.
								int defNode = net.addNode(18);
								net.setNodeName(defNode, kinship.getParentAttribute().getName()+":Default");
								net.addArc(defNode, handler.get(iprmAttribute));
								for(Cpd.CpmState state: kinship.getParentAttribute().getCpd().getStates()) {
									String outcome = "S"+state.getName();
									outcome = getValidString(outcome);
									net.addOutcome(defNode, outcome);
								}
								net.deleteOutcome(defNode, 0);
								net.deleteOutcome(defNode, 0);
								// Copied element by element because the default CPM is a list of
								// boxed Doubles and SMILE takes a double[].
								double[] defaultCpt = new double[kinship.getDefaultCpm().size()];
								for(int i = 0; i < kinship.getDefaultCpm().size(); i++)
									defaultCpt[i] = kinship.getDefaultCpm().get(i);
								net.setNodeDefinition(defNode, defaultCpt);
							}
						}
					}
				}
			}
		}
		
		for(IPrmClass iprmClass:iPrmClasses) {
			for(IPrmAttribute iprmAttribute:iprmClass.getIPrmAttributes()) {	
				if(iprmAttribute.getAttribute().isDiscreteType()) {
					//The CPT should be set at the end after all aggregation nodes have been created
					double[] data = getDoubleArray(iprmAttribute.getAttribute().getCpd().getCpm().getAllColumnsAsOne());

					// Each addArc resizes the child's table, so definitions go in only now. If the
					// CPM's length doesn't fit the node's final parents, SMILE throws and the node
					// keeps the table it already holds.
					try {
						net.setNodeDefinition(handler.get(iprmAttribute), data);
					}
					catch(Exception e) {
						//do nothing
					}
					
				}
			}
		}
		
	}
	
	/**
	 * Builds the path network list by list rather than recursively. Path and kept instances get
	 * nodes; path members get arcs only from earlier path members or kept parents; kept instances
	 * get arcs from any path or kept parent. Tables are set last, and errors are printed rather
	 * than rethrown.
	 */
	private void createPathSmileNetwork() {
		/**
		 * Create nodes for all the components of path in network, and nodes which come in the way due to keeps
		 */
		int index = 0;
		// Instances of kept attributes, collected so their own parents can be wired after the
		// path.
		ArrayList<IPrmAttribute> iKeeps = new ArrayList<IPrmAttribute>();
		for(IPrmClass iprmClass:iPrmClasses) {
			for(IPrmAttribute iprmAttribute:iprmClass.getIPrmAttributes()) 
				if(iprmAttribute.getAttribute().isDiscreteType()) {
					if(path.contains(iprmAttribute) || keeps.contains(iprmAttribute.getAttribute())) {
						createNodeForIPrmAttribute(iprmAttribute);
						if(keeps.contains(iprmAttribute.getAttribute()))
							iKeeps.add(iprmAttribute);
					}
				}
		}
		
		/**
		 * Now create a dependency structure for nodes, with all members of path considered as children
		 */
		try {
			for(IPrmAttribute iprmAttribute:path) {
				if(iprmAttribute.getAttribute().isDiscreteType()) {
					ArrayList<AttributeKinship> expectedKinships = new ArrayList<AttributeKinship>(iprmAttribute.getAttribute().getOrderedParentKinship());
					for(AttributeKinship absKinship : expectedKinships) {
						ArrayList<IPrmAttributeKinship> arcs = new ArrayList<IPrmAttributeKinship>(); //AttributeKinships can be missing aswell, it depends on how IPrmAttribute are found from directed kinship
						// An arc is taken when index, the count of path members already handled,
						// is greater than the parent's path position. For path [A, B, C], while B
						// is handled index is 1, so only A at position 0 qualifies. A kept parent
						// outside the path has position -1 and always qualifies.
						for(IPrmAttributeKinship arc: iprmAttribute.getParentIPrmAttributeKinships())
							if (arc.getAttributeKinship() == absKinship && (path.contains(arc.getParentIPrmAttribute()) || keeps.contains(arc.getParentIPrmAttribute().getAttribute()))) //consider only those nodes which are part of path or keeps and skip backArcs
								if(index > path.indexOf(arc.getParentIPrmAttribute()))
									arcs.add(arc);	
						if(!arcs.isEmpty()) {
							IPrmAttributeKinship arcToCreateOuter = arcs.get(0);
							if(arcs.size() == 1) {
								try {
									//No Aggregation function possible, if size of arcs is 1
									System.out.println("child = "+iprmAttribute.getParentIPrmClass()+"."+iprmAttribute.getName());
									System.out.println("parent = "+arcToCreateOuter.getParentIPrmAttribute().getParentIPrmClass().getName()+"."+arcToCreateOuter.getParentIPrmAttribute().getName());
									// A SMILE refusal here, for example an arc that already exists
									// or would close a cycle, is caught and only logged, so the
									// build goes on.
									net.addArc(handler.get(arcToCreateOuter.getParentIPrmAttribute()), handler.get(iprmAttribute));
								}
								catch(SMILEException e) {
									System.out.println("child1 = "+iprmAttribute.getParentIPrmClass()+"."+iprmAttribute.getName());
									System.out.println("parent1 = "+arcToCreateOuter.getParentIPrmAttribute().getParentIPrmClass().getName()+"."+arcToCreateOuter.getParentIPrmAttribute().getName());
								}
							}
							else
								createAggregationNode(iprmAttribute, arcToCreateOuter, arcs);
						}	
						else {
							AttributeKinship kinship = absKinship;
							if(kinship.isDiscreteKinship()) {
								int defNode = net.addNode(18);
								net.setNodeName(defNode, kinship.getParentAttribute().getName()+":Default");
								net.addArc(defNode, handler.get(iprmAttribute));
								for(Cpd.CpmState state: kinship.getParentAttribute().getCpd().getStates()) {
									String outcome = "S"+state.getName();
									outcome = getValidString(outcome);
									net.addOutcome(defNode, outcome);
								}
								net.deleteOutcome(defNode, 0);
								net.deleteOutcome(defNode, 0);
								double[] defaultCpt = new double[kinship.getDefaultCpm().size()];
								for(int i = 0; i < kinship.getDefaultCpm().size(); i++)
									defaultCpt[i] = kinship.getDefaultCpm().get(i);
								net.setNodeDefinition(defNode, defaultCpt);
							}
						}
					}
					// index moves on only after a member's arcs are done, so the next member sees
					// this one as earlier.
					if(path.contains(iprmAttribute)) {
						index++; //Appropriate children have been found for this particular node
						System.out.println("index = "+index);
					}
				}
			}
			
			/**
			 * Now create a dependency structure for keeps
			 */
			for(IPrmAttribute iprmAttribute: iKeeps) {
				// Kept instances get arcs from every parent that is on the path or kept, with no
				// ordering check.
				if(iprmAttribute.getAttribute().isDiscreteType()) {
					ArrayList<AttributeKinship> expectedKinships = new ArrayList<AttributeKinship>(iprmAttribute.getAttribute().getOrderedParentKinship());
					for(AttributeKinship absKinship : expectedKinships) {
						ArrayList<IPrmAttributeKinship> arcs = new ArrayList<IPrmAttributeKinship>(); //AttributeKinships can be missing aswell, it depends on how IPrmAttribute are found from directed kinship
						for(IPrmAttributeKinship arc: iprmAttribute.getParentIPrmAttributeKinships())
							if (arc.getAttributeKinship() == absKinship && (path.contains(arc.getParentIPrmAttribute()) || keeps.contains(arc.getParentIPrmAttribute().getAttribute())))
								arcs.add(arc);
						if(!arcs.isEmpty()) {
							IPrmAttributeKinship arcToCreateOuter = arcs.get(0);
							if(arcs.size() == 1) {
								//No Aggregation function possible, if size of arcs is 1
								System.out.println("child = "+iprmAttribute.getParentIPrmClass()+"."+iprmAttribute.getName());
								System.out.println("parent = "+arcToCreateOuter.getParentIPrmAttribute().getParentIPrmClass().getName()+"."+arcToCreateOuter.getParentIPrmAttribute().getName());
								net.addArc(handler.get(arcToCreateOuter.getParentIPrmAttribute()), handler.get(iprmAttribute));
							}
							else
								createAggregationNode(iprmAttribute, arcToCreateOuter, arcs);
						}	
						else {
							AttributeKinship kinship = absKinship;
							if(kinship.isDiscreteKinship()) {
								int defNode = net.addNode(18);
								net.setNodeName(defNode, kinship.getParentAttribute().getName()+":Default");
								net.addArc(defNode, handler.get(iprmAttribute));
								for(Cpd.CpmState state: kinship.getParentAttribute().getCpd().getStates()) {
									String outcome = "S"+state.getName();
									outcome = getValidString(outcome);
									net.addOutcome(defNode, outcome);
								}
								net.deleteOutcome(defNode, 0);
								net.deleteOutcome(defNode, 0);
								double[] defaultCpt = new double[kinship.getDefaultCpm().size()];
								for(int i = 0; i < kinship.getDefaultCpm().size(); i++)
									defaultCpt[i] = kinship.getDefaultCpm().get(i);
								net.setNodeDefinition(defNode, defaultCpt);
							}
						}
					}
				}
			}
			// Tables are set only after every arc exists, and a failing set is ignored per node.
			for(IPrmClass iprmClass:iPrmClasses) {
				for(IPrmAttribute iprmAttribute:iprmClass.getIPrmAttributes()) {	
					if(iprmAttribute.getAttribute().isDiscreteType()) {
						//The CPT should be set at the end after all aggregation nodes have been created
						double[] data = getDoubleArray (iprmAttribute.getAttribute().getCpd().getCpm().getAllColumnsAsOne());
		
						try {
							net.setNodeDefinition(handler.get(iprmAttribute), data);
						}
						catch(Exception e) {
							//do nothing
						}		
					}
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Puts a node between the parents in arcs and the child; the node computes MAX, MIN or AVG of
	 * their states with a deterministic table. Its outcomes come from the first parent's states,
	 * while its tables are built from the kinship's parent attribute, so the two are expected to
	 * hold the same states. Any other aggregation function leaves the node linked to the child but
	 * with no parents and SMILE's initial table.
	 */
	private void createAggregationNode(IPrmAttribute iprmAttribute, IPrmAttributeKinship arcToCreateOuter, ArrayList<IPrmAttributeKinship> arcs) {
		ArrayList<IPrmAttribute> resolved = new ArrayList<IPrmAttribute>();
		// The id must stay in step with getCalculatedValuesForAggNode, which rebuilds it the same
		// way to read this node's values.
		String Id = "Ag"+Integer.toString(iprmAttribute.hashCode())+Integer.toString(arcToCreateOuter.getAttributeKinship().hashCode());
		
		int aggNode = -1;
		// Created with an explicit id, unlike attribute nodes, so it can be looked up by string
		// later.
		aggNode = net.addNode(18, Id); 
		
		net.setNodeName(Id,arcs.get(0).getAttributeKinship().getAggregationFunction().toString()+":"+arcToCreateOuter.getAttributeKinship().getParentAttribute().getName() );	
		
		// The arc to the child goes in now; the child's own table is set afterwards by the
		// caller's final pass.
		net.addArc(aggNode,handler.get(iprmAttribute));
		for(Cpd.CpmState state: arcs.get(0).getParentIPrmAttribute().getAttribute().getCpd().getStates()) {
			String outcome = "S"+state.getName();
			outcome = getValidString(outcome);
			net.addOutcome(Id, outcome);
		}
		
		net.deleteOutcome(aggNode, 0);
		net.deleteOutcome(aggNode, 0);
		if(aggNode != -1) {
			Matrix<Double> aggMatrix = null;
			if(arcToCreateOuter.getAttributeKinship().getAggregationFunction() == AttributeKinship.AggregationFunction.MAX)
			{
				// With more than five parents, MAX is built as a tree, because one node over n
				// parents of s states needs s^n columns. For 12 three-state parents, one node
				// would need 531441 columns; grouped 5, 5 and 2, each sub-node has at most 243
				// columns and the top node 27.
				if(arcs.size() > 5)
				{
					ArrayList<String> subIds = new ArrayList<String>();
					ArrayList<Integer> subNodes = new ArrayList<Integer>();
					// Ceiling of arcs/5: 12 arcs give 2 + 1 = 3 groups.
					int totalGroups = arcs.size()/5;
					if(arcs.size()%5 > 0)
						totalGroups++;
					int counter = 0;
					for(int i=0;i<totalGroups;i++)
					{
						if(counter < arcs.size())
						{
							// i and counter separate the sub-nodes of one aggregation; the hash
							// codes tie them to the child and kinship.
							String subId = "SubAgMax_"+i+"_"+counter+"_"+Integer.toString(iprmAttribute.hashCode())+Integer.toString(arcs.get(0).getAttributeKinship().hashCode());
							int subAggNode = net.addNode(18, subId); 
							net.setNodeName(subAggNode,"SubAggregationMax_"+i+"_"+counter+"_"+iprmAttribute.getParentIPrmClass().getName()+"_"+iprmAttribute.getName());
							
							subIds.add(subId);
							subNodes.add(subAggNode);
							
							for(Cpd.CpmState state: arcs.get(0).getParentIPrmAttribute().getAttribute().getCpd().getStates()) {
								String outcome = "S"+state.getName();
								outcome = getValidString(outcome);
								net.addOutcome(subAggNode, outcome);
							}
							net.deleteOutcome(subAggNode, 0);
							net.deleteOutcome(subAggNode, 0);
							
							// Takes up to five parents starting where the previous group stopped,
							// since counter is shared across groups.
							for(int j = 0;j <5 && counter != arcs.size();counter++,j++)
							{
								IPrmAttributeKinship arc = arcs.get(counter);
								
								net.addArc(handler.get(arc.getParentIPrmAttribute()), subAggNode);
							}
							
							// The arcs must already exist, because getAggregationMatrix and the
							// headers size the table from the node's current parents.
							Matrix<Double> subAggMatrix = createMaxMatrix(getAggregationMatrix(subId, arcToCreateOuter.getAttributeKinship().getParentAttribute()), arcToCreateOuter.getAttributeKinship().getParentAttribute().getCpd().getStates(), 
																	getHeadersForAggregationNode(subAggNode, arcToCreateOuter.getAttributeKinship().getParentAttribute()));
							double[] data = getDoubleArray(subAggMatrix.getAllColumnsAsOne());
							net.setNodeDefinition(subAggNode, data);
						}
					}
					
					//create next Level of Sub Aggregation
					int outer = 0;
					// Another level is added while more than five nodes remain. For 27 parents: 6
					// sub-nodes, then one level grouped 5 and 1, leaving 2 nodes that link to the
					// aggregation node.
					while(subIds.size() > 5)
					{
						counter = 0;
						ArrayList<String> subIds_temp = new ArrayList<String>();
						ArrayList<Integer> subNodes_temp = new ArrayList<Integer>();
						String outerId = null;
						int outerNode = -1;
						int loop = subIds.size()/5;
						if(subIds.size()%5 > 0)
							loop++;
						for(int j = 0; j<loop;j++)
						{
							if(counter < subIds.size())
							{
								// The outer counter runs across all levels of one call, which
								// keeps these ids apart within it.
								outerId = "outer_"+outer+"_"+System.currentTimeMillis();
								outerNode = net.addNode(18, outerId); 
								net.setNodeName(outerNode,outerId);
								subIds_temp.add(outerId);
								subNodes_temp.add(outerNode);
								
								for(Cpd.CpmState state: arcs.get(0).getParentIPrmAttribute().getAttribute().getCpd().getStates()) {
									String outcome = "S"+state.getName();
									outcome = getValidString(outcome);
									net.addOutcome(outerNode, outcome);
								}
								net.deleteOutcome(outerNode, 0);
								net.deleteOutcome(outerNode, 0);
								
								for(int i = 0; i<5 && counter != subIds.size();i++, counter++)
								{
									int subNode = subNodes.get(counter);
									net.addArc(subNode, outerNode);
								}
								
								Matrix<Double> subAggMatrix = createMaxMatrix(getAggregationMatrix(outerId, arcToCreateOuter.getAttributeKinship().getParentAttribute()), arcToCreateOuter.getAttributeKinship().getParentAttribute().getCpd().getStates(), 
										getHeadersForAggregationNode(outerNode, arcToCreateOuter.getAttributeKinship().getParentAttribute()));
								double[] data = getDoubleArray(subAggMatrix.getAllColumnsAsOne());
								net.setNodeDefinition(outerNode, data);
								outer ++;
							}
						}
						// The new level replaces the old one, so the loop condition now sees the
						// reduced count.
						subIds = subIds_temp;
						subNodes = subNodes_temp;
					}
					
					//connect it back to parent aggregation node
					for(int i=0; i<subNodes.size();i++)
					{
						// The top level, at most five nodes, becomes the aggregation node's
						// parents.
						int sNode = subNodes.get(i);
						net.addArc(sNode, aggNode);
					}
				}
				else
				{
					// With five or fewer parents, they link straight to the aggregation node;
					// resolved stops the same parent instance from being linked twice, which SMILE
					// would refuse.
					for(IPrmAttributeKinship arc: arcs)
					{
						if(!resolved.contains(arc.getParentIPrmAttribute())) // this is part of the loop that addes the arcs from the parents in the iPrm to the aggregation node
						{
							net.addArc(handler.get(arc.getParentIPrmAttribute()), aggNode);
							resolved.add(arc.getParentIPrmAttribute());
						}
					}
				}
				// Sized from whatever parents the aggregation node ends up with, tree tops or
				// direct parents.
				aggMatrix = createMaxMatrix(getAggregationMatrix(Id, arcToCreateOuter.getAttributeKinship().getParentAttribute()), arcToCreateOuter.getAttributeKinship().getParentAttribute().getCpd().getStates(), 
													getHeadersForAggregationNode(aggNode, arcToCreateOuter.getAttributeKinship().getParentAttribute()));
				double[] data = getDoubleArray(aggMatrix.getAllColumnsAsOne());
				net.setNodeDefinition(aggNode, data);
			}
			else if(arcToCreateOuter.getAttributeKinship().getAggregationFunction() == AttributeKinship.AggregationFunction.MIN)
			{
				// MIN follows the MAX branch step for step, grouping by fives and using
				// createMinMatrix at every level.
				if(arcs.size() > 5)
				{
					ArrayList<String> subIds = new ArrayList<String>();
					ArrayList<Integer> subNodes = new ArrayList<Integer>();
					int totalGroups = arcs.size()/5;
					if(arcs.size()%5 > 0)
						totalGroups++;
					int counter = 0;
					for(int i=0;i<totalGroups;i++)
					{
						if(counter < arcs.size())
						{
							String subId = "SubAgMin_"+i+"_"+counter+"_"+Integer.toString(iprmAttribute.hashCode())+Integer.toString(arcs.get(0).getAttributeKinship().hashCode());
							int subAggNode = net.addNode(18, subId); 
							net.setNodeName(subAggNode,"SubAggregationMin_"+i+"_"+counter+"_"+iprmAttribute.getParentIPrmClass().getName()+"_"+iprmAttribute.getName());
							
							subIds.add(subId);
							subNodes.add(subAggNode);
							
							for(Cpd.CpmState state: arcs.get(0).getParentIPrmAttribute().getAttribute().getCpd().getStates()) {
								String outcome = "S"+state.getName();
								outcome = getValidString(outcome);
								net.addOutcome(subAggNode, outcome);
							}
							net.deleteOutcome(subAggNode, 0);
							net.deleteOutcome(subAggNode, 0);
							
							for(int j = 0;j <5 && counter != arcs.size();counter++,j++)
							{
								IPrmAttributeKinship arc = arcs.get(counter);
								
								net.addArc(handler.get(arc.getParentIPrmAttribute()), subAggNode);
							}
							
							Matrix<Double> subAggMatrix = createMinMatrix(getAggregationMatrix(subId, arcToCreateOuter.getAttributeKinship().getParentAttribute()), arcToCreateOuter.getAttributeKinship().getParentAttribute().getCpd().getStates(), 
																	getHeadersForAggregationNode(subAggNode, arcToCreateOuter.getAttributeKinship().getParentAttribute()));
							double[] data = getDoubleArray(subAggMatrix.getAllColumnsAsOne());
							net.setNodeDefinition(subAggNode, data);
						}
					}
					
					//create next Level of Sub Aggregation
					int outer = 0;
					while(subIds.size() > 5)
					{
						counter = 0;
						ArrayList<String> subIds_temp = new ArrayList<String>();
						ArrayList<Integer> subNodes_temp = new ArrayList<Integer>();
						String outerId = null;
						int outerNode = -1;
						int loop = subIds.size()/5;
						if(subIds.size()%5 > 0)
							loop++;
						for(int j = 0; j<loop;j++)
						{
							if(counter < subIds.size())
							{
								outerId = "outer_"+outer+"_"+System.currentTimeMillis();
								outerNode = net.addNode(18, outerId); 
								net.setNodeName(outerNode,outerId);
								subIds_temp.add(outerId);
								subNodes_temp.add(outerNode);
								
								for(Cpd.CpmState state: arcs.get(0).getParentIPrmAttribute().getAttribute().getCpd().getStates()) {
									String outcome = "S"+state.getName();
									outcome = getValidString(outcome);
									net.addOutcome(outerNode, outcome);
								}
								net.deleteOutcome(outerNode, 0);
								net.deleteOutcome(outerNode, 0);
								
								for(int i = 0; i<5 && counter != subIds.size();i++, counter++)
								{
									int subNode = subNodes.get(counter);
									net.addArc(subNode, outerNode);
								}
								
								Matrix<Double> subAggMatrix = createMinMatrix(getAggregationMatrix(outerId, arcToCreateOuter.getAttributeKinship().getParentAttribute()), arcToCreateOuter.getAttributeKinship().getParentAttribute().getCpd().getStates(), 
										getHeadersForAggregationNode(outerNode, arcToCreateOuter.getAttributeKinship().getParentAttribute()));
								double[] data = getDoubleArray(subAggMatrix.getAllColumnsAsOne());
								net.setNodeDefinition(outerNode, data);
								outer ++;
							}
						}
						subIds = subIds_temp;
						subNodes = subNodes_temp;
					}
					
					//connect it back to parent aggregation node
					for(int i=0; i<subNodes.size();i++)
					{
						int sNode = subNodes.get(i);
						net.addArc(sNode, aggNode);
					}
				}
				else
				{
					for(IPrmAttributeKinship arc: arcs)
					{
						if(!resolved.contains(arc.getParentIPrmAttribute())) // this is part of the loop that addes the arcs from the parents in the iPrm to the aggregation node
						{
							net.addArc(handler.get(arc.getParentIPrmAttribute()), aggNode);
							resolved.add(arc.getParentIPrmAttribute());
						}
					}
				}
				aggMatrix = createMinMatrix(getAggregationMatrix(Id, arcToCreateOuter.getAttributeKinship().getParentAttribute()), arcToCreateOuter.getAttributeKinship().getParentAttribute().getCpd().getStates(), 
													getHeadersForAggregationNode(aggNode, arcToCreateOuter.getAttributeKinship().getParentAttribute()));
				double[] data = getDoubleArray(aggMatrix.getAllColumnsAsOne());
				net.setNodeDefinition(aggNode, data);
			}
			else if(arcToCreateOuter.getAttributeKinship().getAggregationFunction() == AttributeKinship.AggregationFunction.AVG) {
				// AVG uses a binary tree because createWeightedAvgMatrix combines exactly two
				// inputs, and each node carries how many original parents it averages so the next
				// level can weight them. For 5 parents: (p0,p1) has weight 2, (p2,p3) weight 2, p4
				// weight 1; then the pair node of weight 4 and p4 meet at the aggregation node, so
				// p4 counts one fifth.
				if(arcs.size() > 2) {
					ArrayList<String> subIds = new ArrayList<String>();
					ArrayList<Integer> subNodes = new ArrayList<Integer>();
					ArrayList<Integer> weights = new ArrayList<Integer>(); //since we are dividing subnodes into tree structure, weights need to be carried along during calculation
					int totalGroups = arcs.size()/2;
					if(arcs.size()%2 > 0)
						totalGroups++;
					int counter = 0;
					for(int i=0;i<totalGroups;i++)
					{
						if(counter < arcs.size())
						{
							// An odd parent left at the end gets no sub-node; its own node joins
							// the level with weight 1.
							if(!(counter == arcs.size()-1)) {
								String subId = "SubAgAvg_"+i+"_"+counter+"_"+Integer.toString(iprmAttribute.hashCode())+Integer.toString(arcs.get(0).getAttributeKinship().hashCode());
								int subAggNode = net.addNode(18, subId); 
								net.setNodeName(subAggNode,"SubAggregationAvg_"+i+"_"+counter+"_"+iprmAttribute.getParentIPrmClass().getName()+"_"+iprmAttribute.getName());
								
								subIds.add(subId);
								subNodes.add(subAggNode);
								weights.add(2); //add weights too
								
								for(Cpd.CpmState state: arcs.get(0).getParentIPrmAttribute().getAttribute().getCpd().getStates()) {
									String outcome = "S"+state.getName();
									outcome = getValidString(outcome);
									net.addOutcome(subAggNode, outcome);
								}
								net.deleteOutcome(subAggNode, 0);
								net.deleteOutcome(subAggNode, 0);
								
								IPrmAttributeKinship arc = arcs.get(counter);
								net.addArc(handler.get(arc.getParentIPrmAttribute()), subAggNode);
								counter++;
								IPrmAttributeKinship arc1 = arcs.get(counter);
								net.addArc(handler.get(arc1.getParentIPrmAttribute()), subAggNode);
								counter++;
								
								// Each parent of a first-level node averages one original parent,
								// hence weights 1 and 1.
								Matrix<Double> subAggMatrix = createWeightedAvgMatrix(getAggregationMatrix(subId, arcToCreateOuter.getAttributeKinship().getParentAttribute()), arcToCreateOuter.getAttributeKinship().getParentAttribute().getCpd().getStates(), 
																		getHeadersForAggregationNode(subAggNode, arcToCreateOuter.getAttributeKinship().getParentAttribute()), 1, 1);
								double[] data = getDoubleArray(subAggMatrix.getAllColumnsAsOne());
								net.setNodeDefinition(subAggNode, data);
							}
							else {
								//Add the last Node straight to the Sub Ag level
								IPrmAttributeKinship arc = arcs.get(counter);
								// nid is the parent attribute's own node; it gains an arc to
								// whichever node the next level puts it under, and its SMILE id is
								// listed like any sub-node's.
								int nid = handler.get(arc.getParentIPrmAttribute());
								subIds.add(net.getNodeId(nid));
								subNodes.add(nid);
								weights.add(1);
							}
						}
					}
					//create next levels if required, this depends on size of subIds
					int outer = 0;
					counter = 0;
					// Pairs nodes level by level until two remain, carrying any odd last node up
					// unchanged.
					while(subIds.size() > 2) {
						counter = 0;
						ArrayList<String> subIds_temp = new ArrayList<String>();
						ArrayList<Integer> subNodes_temp = new ArrayList<Integer>();
						ArrayList<Integer> weights_temp = new ArrayList<Integer>();
						String outerId = null;
						int outerNode = -1;
						int loop = subIds.size()/2;
						if(subIds.size()%2 > 0)
							loop++;
						for(int j = 0; j<loop;j++) {
							if(counter < subIds.size()) {
								if(!(counter == subIds.size()-1)) {		
									outerId = "outer_"+outer+"_"+loop+System.currentTimeMillis();
									outerId = outerId.replace(".", "_");
									outerNode = net.addNode(18, outerId); 
									net.setNodeName(outerNode,outerId);
									subIds_temp.add(outerId);
									subNodes_temp.add(outerNode);
									
									for(Cpd.CpmState state: arcs.get(0).getParentIPrmAttribute().getAttribute().getCpd().getStates()) {
										String outcome = "S"+state.getName();
										outcome = getValidString(outcome);
										net.addOutcome(outerNode, outcome);
									}
									net.deleteOutcome(outerNode, 0);
									net.deleteOutcome(outerNode, 0);
									
									int subNode = subNodes.get(counter);
									// w2 belongs to the first node of the pair and w1 to the
									// second; their sum becomes this node's weight.
									int w2 = weights.get(counter);
									net.addArc(subNode, outerNode);
									counter++;
									subNode = subNodes.get(counter);
									net.addArc(subNode, outerNode);
									int w1 = weights.get(counter);
									weights_temp.add(w1+w2); //add weights to next Level
									counter++;
									
									// The second node's weight is passed first because
									// getHeadersForAggregationNode makes parent index 0 vary
									// fastest, which in SMILE's table layout is the place of the
									// last-added parent.
									Matrix<Double> subAggMatrix = createWeightedAvgMatrix(getAggregationMatrix(outerId, arcToCreateOuter.getAttributeKinship().getParentAttribute()), arcToCreateOuter.getAttributeKinship().getParentAttribute().getCpd().getStates(), 
																			getHeadersForAggregationNode(outerNode, arcToCreateOuter.getAttributeKinship().getParentAttribute()), w1, w2);
									double[] data = getDoubleArray(subAggMatrix.getAllColumnsAsOne());
									net.setNodeDefinition(outerNode, data);
									outer++;
								}
								else {
									// An odd node at the end of a level moves up unchanged,
									// keeping its weight.
									subNodes_temp.add(subNodes.get(counter));
									subIds_temp.add(subIds.get(counter));
									weights_temp.add(weights.get(counter));
								}
							}
						}
						subIds = subIds_temp;
						subNodes = subNodes_temp;
						weights = weights_temp;
					}
					
					//connect it back to parent aggregation node
					if(subNodes.size() == 2) {
						int sNode = subNodes.get(0);
						int w1 = weights.get(0);
						net.addArc(sNode, aggNode);
						sNode = subNodes.get(1);
						int w2 = weights.get(1);
						net.addArc(sNode, aggNode);
						
						// Same order rule as the levels: the weight of the second-added parent
						// goes first.
						aggMatrix = createWeightedAvgMatrix(getAggregationMatrix(Id, arcToCreateOuter.getAttributeKinship().getParentAttribute()), arcToCreateOuter.getAttributeKinship().getParentAttribute().getCpd().getStates(), 
								getHeadersForAggregationNode(aggNode, arcToCreateOuter.getAttributeKinship().getParentAttribute()), w2, w1); 
						double[] data = getDoubleArray(aggMatrix.getAllColumnsAsOne());
						net.setNodeDefinition(aggNode, data);
					}
					else {
						System.out.println("problem in calculating avg");
						return;
					}
				}
				else {
					// One or two parents need no tree and get an unweighted average.
					for(IPrmAttributeKinship arc: arcs) {
						if(!resolved.contains(arc.getParentIPrmAttribute())) { // this is part of the loop that addes the arcs from the parents in the iPrm to the aggregation node
							net.addArc(handler.get(arc.getParentIPrmAttribute()), aggNode);
							resolved.add(arc.getParentIPrmAttribute());
						}
					}
					aggMatrix = createAvgMatrix(getAggregationMatrix(Id, arcToCreateOuter.getAttributeKinship().getParentAttribute()), arcToCreateOuter.getAttributeKinship().getParentAttribute().getCpd().getStates(), 
							getHeadersForAggregationNode(aggNode, arcToCreateOuter.getAttributeKinship().getParentAttribute()));
					double[] data = getDoubleArray(aggMatrix.getAllColumnsAsOne());
					net.setNodeDefinition(aggNode, data);
				}
			}
		}
		
	}
	
	/**
	 * Unboxes a list into the double[] that SMILE takes; a null element would throw.
	 */
	private double[] getDoubleArray(ArrayList<Double> list) {
		double[] values = new double[list.size()];
		for(int i=0; i< values.length; i++)
			values[i] = list.get(i);
		return values;
	}
	
	/**
	 * Builds a deterministic table: for each parent combination, probability 1 goes to the state
	 * that comes first in cpmStateList among the states the parents hold. With states [High, Med,
	 * Low] and parents (Low, Med), row 1 (Med) gets 1. Only the dimensions of matrix are read;
	 * stateList gives the parents' states for each column.
	 */
	private Matrix<Double> createMaxMatrix(Matrix<Double> matrix, ArrayList<Cpd.CpmState> cpmStateList, String[][] stateList)
	{
		Matrix<Double> aggMatrix = new Matrix<Double>(matrix.getRowCount(), matrix.getColumnCount(), 0.0);
		ArrayList<String> states = new ArrayList<String>();
		for(int i=0;i<cpmStateList.size();i++) {
			states.add(i, cpmStateList.get(i).getName());
		}
		
		for(int j=0; j<aggMatrix.getColumnCount(); j++) {
			int indexToSetTo1 = 1000; //initially the index is set to an invalid value. This is going to be the index which will have 1 in max aggregation column
			for(int i=0; i<states.size(); i++) 
			{
				boolean found = false;
				for(int stateCheck = 0; stateCheck < stateList[j].length; stateCheck++) {
					if(stateList[j][stateCheck].equals(states.get(i))) {
						indexToSetTo1 = i;
						found = true;
						break;
					}
				}
				if(found)
					break;
			}
			// Row indexToSetTo1 of column j becomes 1; every other row keeps the initial 0.0.
			aggMatrix.setElementAt(indexToSetTo1, j, 1.0);
		}
		
		return aggMatrix;
	}
	
	/**
	 * Works like createMaxMatrix but searches from the end of the state list, so the last-listed
	 * state present wins: parents (Low, Med) with [High, Med, Low] put the 1 in row 2, Low.
	 */
	private Matrix<Double> createMinMatrix(Matrix<Double> matrix, ArrayList<Cpd.CpmState> cpmStateList, String[][] stateList)
	{
		Matrix<Double> aggMatrix = new Matrix<Double>(matrix.getRowCount(), matrix.getColumnCount(), 0.0);
		ArrayList<String> states = new ArrayList<String>();
		for(int i=0;i<cpmStateList.size();i++) {
			states.add(i, cpmStateList.get(i).getName());
		}
		
		for(int j=0; j<aggMatrix.getColumnCount(); j++) {
			int indexToSetTo1 = -1; //initially the index is set to an invalid value. This is going to be the index which will have 1 in min aggregation column
			
			for(int i=states.size()-1; i>=0; i--) 
			{
				boolean found = false;
				for(int stateCheck = 0; stateCheck < stateList[j].length; stateCheck++) {
					if(stateList[j][stateCheck].equals(states.get(i))) {
						indexToSetTo1 = i;
						found = true;
						break;
					}
				}
				if(found)
					break;
			}
			aggMatrix.setElementAt(indexToSetTo1, j, 1.0);
		}
		
		return aggMatrix;
	}
	
	/**
	 * Each column's distribution is the share of parents in each state, so parents (A, A, B) give
	 * A 2/3 and B 1/3. Every parent counts the same.
	 */
	private Matrix<Double> createAvgMatrix(Matrix<Double> matrix, ArrayList<Cpd.CpmState> cpmStateList, String[][] stateList) {
		Matrix<Double> aggMatrix = new Matrix<Double>(matrix.getRowCount(), matrix.getColumnCount(), 0.0);
		ArrayList<String> states = new ArrayList<String>();
		for(int i=0;i<cpmStateList.size();i++) {
			states.add(i, cpmStateList.get(i).getName());
		}
		
		for(int j=0; j<aggMatrix.getColumnCount(); j++) {
			for(int stateCheck = 0; stateCheck < states.size(); stateCheck++) {
				int numberOfOccurrance = 0;
				for(int i = 0; i < stateList[j].length; i++)
					if(stateList[j][i].equals(states.get(stateCheck)))
						numberOfOccurrance++;
				// Dividing by the column's parent count makes each column sum to 1 when every
				// parent state is in the list.
				aggMatrix.setElementAt(stateCheck, j, (double)numberOfOccurrance/stateList[j].length);
			}
		}
		return aggMatrix;
	}
	
	/**
	 * Two-input average: the parent at position 0 counts w1, a match at any later position counts
	 * w2, and the sum is divided by w1 + w2. With w1 = 2 and w2 = 1, column (A, B) gives A 2/3 and
	 * B 1/3, while (A, A) gives A 1.
	 */
	private Matrix<Double> createWeightedAvgMatrix(Matrix<Double> matrix, ArrayList<Cpd.CpmState> cpmStateList, String[][] stateList, int w1, int w2) {
		Matrix<Double> aggMatrix = new Matrix<Double>(matrix.getRowCount(), matrix.getColumnCount(), 0.0);
		ArrayList<String> states = new ArrayList<String>();
		for(int i=0;i<cpmStateList.size();i++) {
			states.add(i, cpmStateList.get(i).getName());
		}
		
		for(int j=0; j<aggMatrix.getColumnCount(); j++) {
			for(int stateCheck = 0; stateCheck < states.size(); stateCheck++) {
				int place1 = -1;
				int place2 = -1;
				for(int i = 0; i < stateList[j].length; i++)
					if(stateList[j][i].equals(states.get(stateCheck))) {
						// Position 0 is the first parent in header order; a match at any later
						// position is recorded as the second.
						if(i == 0)
							place1 = i;
						else
							place2 = i; // redundant code, this can be made efficient, but its better to keep it clear
					}
				int upp = 0;
				if(place1 > -1)
					upp += w1;
				if(place2 > -1)
					upp += w2;
				// A state held by both parents gets (w1 + w2)/(w1 + w2) = 1; a state held by
				// neither gets 0.
				double value = (double)upp/(w1+w2);
				aggMatrix.setElementAt(stateCheck, j, value);
			}
		}
		return aggMatrix;
	}

	/**
	 * Tells whether a node with this string id exists, so callers such as
	 * getCalculatedValuesForAggNode return null for an unknown id instead of asking SMILE for it.
	 */
	private boolean isNodeExits(String Id) {
		boolean found = false;
		if(handler.contains(Id)) {
			return isNodeExistsByHandle(handler.get(Id));
		}
		// A linear scan over every id in the network, so its cost grows with the node count.
		String[] allNodeIds = net.getAllNodeIds();
		for(int i=0; i<allNodeIds.length; i++) {
			if(Id.equals(allNodeIds[i])) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	/**
	 * A linear search over all current handles; true only for a handle still in the network.
	 */
	private boolean isNodeExistsByHandle(int handle) {
		int[] allNodes = net.getAllNodes();
		for(int i=0; i<allNodes.length; i++)
			if(allNodes[i] == handle)
				return true;
		return false;
	}
	
	/**
	 * Counts every node, including aggregation, sub-aggregation, default and evidence nodes, not
	 * just attribute nodes.
	 */
	public int getTotalNumbersOfNodes()
	{
		return net.getAllNodeIds().length;
	}
	
	/**
	 * Replaces every character outside 0-9, A-Z and a-z with '_', so names become legal SMILE ids;
	 * the "S" prefix callers add makes them start with a letter. "S1.5" becomes "S1_5". replace
	 * changes all copies of a character at once, so a repeated character is rewritten on its first
	 * visit.
	 */
	private String getValidString(String str)
	{
		char[] literals = str.toCharArray();
		for(int i=0; i<literals.length; i++)
		{
			int code = literals[i];
			if(!((code >= 48 && code <= 57) || (code >= 65 && code <= 90) || (code >= 97 && code <= 122 )))
				str = str.replace(literals[i], '_');
		}
		return str;
	}
	
	/**
	 * Returns an all-zero matrix with one row per state of attribute and s^p columns for the
	 * node's p current parents; callers use it only for its size. With 3 states and 2 parents it
	 * is 3 × 9. Null when no node has the id.
	 */
	private Matrix<Double> getAggregationMatrix(String Id, Attribute attribute) {
		if(isNodeExits(Id)) 
			return new Matrix<Double> (attribute.getCpd().getStates().size(), (int)Math.pow(attribute.getCpd().getStates().size(),net.getParents(Id).length), new Double(0.0));
		return null;
	}
	
	/**
	 * Lists, for each column of a p-parent table, the state of every parent, assuming all parents
	 * share attribute's states. Parent 0 changes fastest: with states [A, B] and 2 parents the
	 * rows are (A,A), (B,A), (A,B), (B,B). The row count equals the column count of
	 * getAggregationMatrix. Returns null for handle -1.
	 */
	private String[][] getHeadersForAggregationNode(int Id, Attribute attribute) {
		if(Id != -1) {
			ArrayList<ArrayList<String>> headerRows = new ArrayList<ArrayList<String>>();
			
			for(int i=0; i < net.getParents(Id).length; i++)
			{ 
				// Parent i repeats each state s^i times, and that block pattern is repeated
				// s^(p-1-i) times, so every row is s^p long.
				int numToRepeat = (int)Math.pow(attribute.getCpd().getStates().size(),i);
				ArrayList<String> headerRow = new ArrayList<String>();
				int number = (int)Math.pow(attribute.getCpd().getStates().size(),Math.abs(i+1-net.getParents(Id).length));
				for(int k=0; k<number; k++)
				{
					for(Cpd.CpmState state: attribute.getCpd().getStates()) {
						for(int j=0;j<numToRepeat;j++)
						{
							headerRow.add(state.getName());
						}	
					}
				}
				headerRows.add(headerRow);
			}
			
			int numberOfColumns = net.getParents(Id).length;
			int numberOfRows = (int)Math.pow(attribute.getCpd().getStates().size(),net.getParents(Id).length);
			String[][] headers = new String[numberOfRows][numberOfColumns];
			// Transposes the per-parent rows into one row per column, indexed [column][parent].
			for(int i=0; i< numberOfRows; i++) {
				for(int j=0; j<numberOfColumns; j++) {
					headers[i][j] = headerRows.get(j).get(i);
				}
			}
			
			return headers;
		}
		else
			return null;
	}

	/**
	 * Full-model evidence. An attribute with a current state is observed directly. Otherwise each
	 * Evidence becomes a child node named "E"+name, whose table is the credibility CPM and whose
	 * chosen state is observed, so the attribute is updated through that likelihood.
	 */
	private void setEvidence() {
		// Earlier evidence is cleared first, so only the current states count.
		net.clearAllEvidence();
		for(IPrmClass iprmClass:iPrmClasses) {
			for(IPrmAttribute iprmAttribute:iprmClass.getIPrmAttributes()) {
				if(iprmAttribute.getAttribute().isDiscreteType()) {
					if(iprmAttribute.getCurrentCpmState() != null) 
					{
						String outcome = "S"+iprmAttribute.getCurrentCpmState().getName();
						outcome = getValidString(outcome);
						// The full build gave every discrete attribute a node, so this handle
						// lookup finds one.
						net.setEvidence(handler.get(iprmAttribute), outcome);
					}
					else {
						for(Evidence evidence: iprmAttribute.getEvidences()) {
							String name = "E"+evidence.getName();
							int newNode = net.addNode(18);
							net.setNodeName(newNode,name);
							for(Cpd.CpmState state: iprmAttribute.getAttribute().getCpd().getStates()) {
								String outcome = "S"+state.getName();
								outcome = getValidString(outcome);
								net.addOutcome(newNode, outcome);
							}
							net.deleteOutcome(newNode, 0);
							net.deleteOutcome(newNode, 0);
							// The arc runs from the attribute to the evidence node, which has the
							// attribute's own s states, so its table holds s × s entries.
							net.addArc(handler.get(iprmAttribute), newNode);
							double[] data = getDoubleArray(evidence.getCredibilityCPM().getAllColumnsAsOne());
							net.setNodeDefinition(newNode,data);
							// Observing the chosen state is what passes the soft evidence back to
							// the attribute.
							net.setEvidence(newNode,getValidString("S"+evidence.choosenState.getName()));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Runs inference on the whole network. If SMILE throws, the run is repeated with the target
	 * attributes marked as SMILE targets, so SMILE computes only what they need. A failure on the
	 * retry propagates to the caller.
	 */
	private void calculate() {
		try {
			net.updateBeliefs();
			this.targetedCalculation = false;
		}
		catch(Exception ex) {
			ex.printStackTrace();
			this.targetedCalculation = true;
			// In path mode targets is null, so the retry runs with no targets marked.
			if(targets != null) {
				Integer handle;
				for(IPrmAttribute iAttribute: targets) {
					// Targets without a node are skipped.
					if(handler.containsKey(iAttribute)) {
						handle = handler.get(iAttribute);
						net.setTarget(handle, true);
					}
				}
			}
			net.updateBeliefs();
		}
	}
	
	public boolean isTargetedCalculation() {
		return targetedCalculation;
	}
	
	/**
	 * Rebuilds the aggregation id from the child's and the kinship's hash codes, exactly as
	 * createAggregationNode does, and returns that node's posterior. Null when the parent has no
	 * kinship to this child or no aggregation node was made for it, as with a single direct arc.
	 */
	public double[] getCalculatedValuesForAggNode(IPrmAttribute parentAttribute,IPrmAttribute childAttribute)
	{
		for(IPrmAttributeKinship iprmKinship: parentAttribute.getChildIPrmAttributeKinships())
		{
			if(iprmKinship.getChildIPrmAttribute() == childAttribute)
			{
				String Id = "Ag"+Integer.toString(childAttribute.hashCode())+Integer.toString(iprmKinship.getAttributeKinship().hashCode());
				if(isNodeExits(Id))
					return net.getNodeValue(Id);
			}
		}
		return null;
	}
	
	/**
	 * Posterior of the attribute's node as SMILE last computed it, one value per state; null for
	 * an attribute with no node.
	 */
	protected double[] getCalculatedValues (IPrmAttribute iprmAttribute)
	{
		double[] values = null;
		if(handler.containsKey(iprmAttribute))
		{
			values = net.getNodeValue(handler.get(iprmAttribute));
		}

		
		return values;
	}
	
	/**
	 * Names of all SMILE parents of the node, which can include aggregation and default nodes;
	 * empty when the attribute has no node.
	 */
	protected ArrayList<String> getParentsNames(IPrmAttribute iprmAttribute)
	{
			String[] parentsIds = null;
			ArrayList<String> parentNames = new ArrayList<String>();
			if(handler.containsKey(iprmAttribute))
			{
				parentsIds = net.getParentIds(handler.get(iprmAttribute));
				for (String id: parentsIds)
					parentNames.add(net.getNodeName(id));
			}
			else
			{
				return parentNames;
			}
			return parentNames;
	}
	
	/**
	 * The node's table as currently set in SMILE, or null when the attribute has no node.
	 */
	protected double[] getCPT(IPrmAttribute iprmAttribute)
	{
		double[] values = null;
		if(handler.containsKey(iprmAttribute))
			values = net.getNodeDefinition(handler.get(iprmAttribute));
		return values;
	}
	
	/**
	 * A copy of handler's keys in no fixed order; changing it does not touch the adapter.
	 */
	public ArrayList<IPrmAttribute> getAttributesInNetwork() {
		return new ArrayList<IPrmAttribute>(handler.keySet());
	}

	/**
	 * Estimates memory at 8 bytes per table entry, the size of a double. A 3-state node with two
	 * 3-state parents holds 27 entries and counts 216.
	 */
	public int getRequiredSpace() {
		int unit = 8;
		int total =0;
		for(Integer id: net.getAllNodes()) {
			double[] nodeDefinition = net.getNodeDefinition(id);
			total += nodeDefinition.length*unit;
		}
		return total;
	}

	/**
	 * Removes every node from the network, iterating over a handle array taken before the loop
	 * starts.
	 */
	public void deleteAllNodes() {
		for(Integer id: net.getAllNodes())
			net.deleteNode(id);
		
	}
	
	/**
	 * The path members are considered as children and the members of keeps via standard bayesian relations.
	 */
	private void createPathNodes()
	{
		// Each path member is built together with its reachable parents; the recursion in
		// handleNode may add many more attributes to network.
		for(IPrmAttribute iprmAttribute:path) 
		{
			handleNode(iprmAttribute);
		}
		
		// Tables go in after every arc exists; a failing set is printed, and the node keeps
		// SMILE's table.
		for(IPrmAttribute iprmAttribute:network.keySet()) 
		{
			if(iprmAttribute.getAttribute().isDiscreteType()) {
				double[] data = getDoubleArray(iprmAttribute.getAttribute().getCpd().getCpm().getAllColumnsAsOne());
				try {
					net.setNodeDefinition(handler.get(iprmAttribute), data);
				}
				catch(Exception ex) {
					ex.printStackTrace();
					//ignore
				}
			}
		}
		
		setEvidence(new ArrayList<IPrmAttribute>(network.keySet()));
	}

	/**
	 * Builds one attribute's node and its parent slots, then recurses into its parents. Only
	 * attributes not yet visited that are on the path, or whose model attribute is kept, are
	 * built. Arcs come from kept parents, or from path parents when the child is on the path too,
	 * and back arcs are skipped.
	 */
	private void handleNode(IPrmAttribute iprmAttribute) 
	{
		ArrayList<AttributeKinship> expectedKinships = new ArrayList<AttributeKinship>(iprmAttribute.getAttribute().getOrderedParentKinship());
		if(!network.containsKey(iprmAttribute) && (path.contains(iprmAttribute) || keeps.contains(iprmAttribute.getAttribute()))) 
		{
			if(!handler.containsKey(iprmAttribute)) 
			{
				createNodeForIPrmAttribute(iprmAttribute);
			}
			for(AttributeKinship absKinship : expectedKinships) 
			{
				ArrayList<IPrmAttributeKinship> arcs = new ArrayList<IPrmAttributeKinship>(); //AttributeKinships can be missing aswell, it depends on how IPrmAttribute are found from directed kinship
				for(IPrmAttributeKinship arc: iprmAttribute.getParentIPrmAttributeKinships()) 
				{
					boolean backArc;
					if(arc.getAttributeKinship() == absKinship && (keeps.contains(arc.getParentIPrmAttribute().getAttribute()) || (path.contains(arc.getParentIPrmAttribute()) && path.contains(iprmAttribute)))) 
					{ //consider only those nodes which are part of path or keeps and skip backArcs
						backArc = false;
						// A back arc joins two path members where the child comes before the
						// parent. For path [A, B] with A a parent of B, the arc A to B is kept; B
						// as a parent of A is dropped, so path arcs only run forward.
						if(path.contains(arc.getParentIPrmAttribute()) && path.contains(iprmAttribute))
							if(path.indexOf(iprmAttribute) < path.indexOf(arc.getParentIPrmAttribute()))
								backArc = true;
							
						if(!backArc) 
						{
							arcs.add(arc);
							// The parent node must exist before addArc, so it is created here; its
							// own parents are added when the recursion reaches it.
							if(!handler.containsKey(arc.getParentIPrmAttribute()))
								createNodeForIPrmAttribute(arc.getParentIPrmAttribute());
						}
					}
							
				}
				
				if(!arcs.isEmpty()) 
				{
					IPrmAttributeKinship arcToCreateOuter = arcs.get(0);
					if(arcs.size() == 1) 
					{
						// Failures in this block, such as an arc SMILE refuses, are caught below
						// and only logged, leaving the child without this parent.
						try {
							//NO Aggregation function possible, if size of arcs is 1
							//it can be due to present of reflexive arcs in the network
							boolean exists = false;
							for(IPrmAttributeKinship arc: iprmAttribute.getParentIPrmAttributeKinships()) 
							{
								if(arc != arcToCreateOuter && arc.getParentIPrmAttribute() == arcToCreateOuter.getParentIPrmAttribute() && 
										arc.getChildIPrmAttribute() == arcToCreateOuter.getChildIPrmAttribute()) //there are multiple arcs from two nodes due to multi kinship
									exists = true;
							}
							
							if(!exists)
							{
								net.addArc(handler.get(arcToCreateOuter.getParentIPrmAttribute()), handler.get(iprmAttribute));
							}
							else
								createAggregationNode(iprmAttribute, arcToCreateOuter, arcs);
						}
						catch(Exception e) {
							System.out.println("duplicateS"+arcToCreateOuter.getParentIPrmAttribute().getParentIPrmClass().getName()+"."+arcToCreateOuter.getParentIPrmAttribute().getName()+"->"+iprmAttribute.getParentIPrmClass().getName()+"."+iprmAttribute.getName());
						}
					}
					else 
					{
						try {
						createAggregationNode(iprmAttribute, arcToCreateOuter, arcs);
						}
						catch(Exception e) {
							for(IPrmAttributeKinship kin: arcs)
								System.out.println("duplicate"+kin.getParentIPrmAttribute().getParentIPrmClass().getName()+"."+kin.getParentIPrmAttribute().getName()+"->"+iprmAttribute.getParentIPrmClass().getName()+"."+iprmAttribute.getName());
						}
					}
				}
				else 
				{
					AttributeKinship kinship = absKinship;
					if(kinship.isDiscreteKinship()) 
					{
						int defNode = net.addNode(18);
						// Unlike in the full build, the default node's name also carries the
						// parent's class.
						net.setNodeName(defNode, kinship.getParentAttribute().getParentClass().getName()+"."+kinship.getParentAttribute().getName()+":Default");
						for(Cpd.CpmState state: kinship.getParentAttribute().getCpd().getStates()) 
						{
							String outcome = "S"+state.getName();
							outcome = getValidString(outcome);
							net.addOutcome(defNode, outcome);
						}
						net.deleteOutcome(defNode, 0);
						net.deleteOutcome(defNode, 0);
						net.addArc(defNode, handler.get(iprmAttribute));
						double[] defaultCpt = new double[kinship.getDefaultCpm().size()];
						ArrayList<Double> defaultCpm = kinship.getDefaultCpm();
						for(int i = 0; i < defaultCpm.size(); i++)
							defaultCpt[i] = defaultCpm.get(i);
						net.setNodeDefinition(defNode, defaultCpt);
					}
				}
			}
			// Marked as visited before recursing, so a parent link back to this attribute does not
			// build it again.
			network.put(iprmAttribute, true);
			// Every parent is visited; handleNode itself drops those that are neither on the path
			// nor kept.
			for(IPrmAttributeKinship iKinship: iprmAttribute.getParentIPrmAttributeKinships())
				handleNode(iKinship.getParentIPrmAttribute());
		}
	}
	
	/**
	 * Appends an attribute to the path and grows the network around it, then sets every table in
	 * network again, re-enters evidence and recomputes beliefs. An attribute already on the path
	 * changes nothing and runs no inference.
	 */
	void addToPath(IPrmAttribute iAttribute) 
	{
		if(!path.contains(iAttribute)) 
		{
			// The path grows before handleNode runs, so the new attribute passes handleNode's path
			// test and its arcs from earlier path members count as forward.
			path.add(iAttribute);
			handleNode(iAttribute);
			// Every table in network is set again, not just the new node's, so all of them match
			// the current arcs before inference.
			for(IPrmAttribute iprmAttribute:network.keySet()) 
			{
				if(iprmAttribute.getAttribute().isDiscreteType()) {
					double[] data = getDoubleArray(iprmAttribute.getAttribute().getCpd().getCpm().getAllColumnsAsOne());
					try {
						net.setNodeDefinition(handler.get(iprmAttribute), data);
					}
					catch(Exception ex) {
						ex.printStackTrace();
						//ignore
					}
				}
			}
			// Evidence is refreshed for every node, and the previous soft-evidence nodes are
			// deleted first.
			setEvidence(new ArrayList<IPrmAttribute> (network.keySet()));
			calculate();
		}
	}

	/**
	 * Removes only the last path node itself. Nodes created for its parents, and its aggregation,
	 * default and evidence nodes, stay in the network. Its entry leaves handler, so adding it
	 * again makes a new node.
	 */
	void removeLastPathElement() 
	{
		
		// Nothing is removed when the last path member has no node; in that case it stays in path.
		if(path != null && !path.isEmpty()) 
		{
			IPrmAttribute lastComponent = path.get(path.size()-1);
			if(handler.containsKey(lastComponent)) 
			{
				Integer pointer = handler.get(lastComponent);
				// Deleting the node in SMILE also drops its arcs.
				net.deleteNode(pointer);
				handler.remove(lastComponent);
				network.remove(lastComponent);
				path.remove(lastComponent);
			}
		}
	}
	
	/**
	 * Depth-first search over the parent kinships stored in attachments: true if target appears as
	 * a parent of start or of any of its ancestors recorded there, false when start has no entry.
	 */
	private boolean leadToCycle(IPrmAttribute start, IPrmAttribute target,Hashtable<IPrmAttribute, ArrayList<IPrmAttributeKinship>> attachments) 
	{
		// Parents are looked up only through attachments, not through the attributes' own kinship
		// lists.
		ArrayList<IPrmAttributeKinship> kinships = attachments.get(start);
		if(kinships != null)
		{
			for(IPrmAttributeKinship iKin: kinships)
				if(iKin.getParentIPrmAttribute() == target)
					return true;
				else 
				{
					if(leadToCycle(iKin.getParentIPrmAttribute(),target, attachments))
						return true;
				}
			return false;
		}
		else
			return false;
		
	}
	
	/**
	 * Evidence is entered for every attribute in handler. The list argument is not read. Each call
	 * first deletes the soft evidence nodes of the call before, then adds them again.
	 */
	private void setEvidence(ArrayList<IPrmAttribute> network) 
	{	
		// Deleting the old evidence nodes first stops repeated calls from adding another copy for
		// each Evidence.
		try{
		for(Integer evidenceNode : evidenceNodes)
			net.deleteNode(evidenceNode);
		evidenceNodes.clear();
		for(IPrmAttribute iprmAttribute :handler.keySet()) 
		{
			if(iprmAttribute.getAttribute().isDiscreteType() && handler.containsKey(iprmAttribute)) 
			{
				if(iprmAttribute.getCurrentCpmState() != null) 
				{
					String outcome = "S"+iprmAttribute.getCurrentCpmState().getName();
					outcome = getValidString(outcome);
					// Hard evidence goes on the attribute's own node and replaces any earlier
					// observation of that node.
					net.setEvidence(handler.get(iprmAttribute), outcome);
				}
				else 
				{
					for(Evidence evidence: iprmAttribute.getEvidences()) 
					{
						String name = "E"+evidence.getName();
						int newNode = net.addNode(18);
						// Recorded at once, so the next call deletes it even if a later step here
						// throws.
						evidenceNodes.add(newNode);
						net.setNodeName(newNode,name);
						for(Cpd.CpmState state: iprmAttribute.getAttribute().getCpd().getStates()) 
						{
							String outcome = "S"+state.getName();
							outcome = getValidString(outcome);
							net.addOutcome(newNode, outcome);
						}
						net.deleteOutcome(newNode, 0);
						net.deleteOutcome(newNode, 0);
						net.addArc(handler.get(iprmAttribute), newNode);
						double[] data = getDoubleArray(evidence.getCredibilityCPM().getAllColumnsAsOne());
						net.setNodeDefinition(newNode,data);
						net.setEvidence(newNode,getValidString("S"+evidence.choosenState.getName()));
					}
				}
			}
		}
		}catch(Exception ex)
		{
			ex.printStackTrace();
			// Exceptions are printed and rethrown, so a failure reaches addToPath or the
			// constructor.
			throw ex;
		}
	}
}
