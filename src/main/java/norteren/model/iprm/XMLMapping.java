/*
 * Creates instances in a PRM model from the elements of an XML document, following rules in a
 * separate mapping XML, and then links those instances. The constructor does everything. generate
 * parses both documents with external entities and external DTDs turned off. It runs one
 * IPrmGenerator thread per Map element and waits for all of them, then runs one IPrmConnect thread
 * per usable Connection element and waits again. Generators record which element produced which
 * instance and which elements were folded into an existing instance as shadow nodes, and
 * connectors read these tables. Failures inside the threads are collected in exceptionMsgs and
 * errorLog.
 */
package norteren.model.iprm;

import abstractmodeller.model.prm.Attribute;
import abstractmodeller.model.prm.Cpd;
import abstractmodeller.model.prm.OCLFunctionParameter;
import abstractmodeller.model.prm.Prm;
import abstractmodeller.model.prm.PrmClass;
import abstractmodeller.model.prm.ReferenceSlot;
import abstractmodeller.throwables.exceptions.FaultyPostconditionException;
import abstractmodeller.throwables.exceptions.InCompatibleException;
import abstractmodeller.utilities.BiTuple;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLMapping {
	
	/**
	 * The XML document whose elements become model instances. It is parsed once in generate, and
	 * all threads share the parsed tree.
	 */
	private File xmlFile;
	/**
	 * The mapping rules. Map elements say how instances are created, and Connection elements say
	 * how instances of two Maps are linked.
	 */
	private File mappingFile;
	/**
	 * The model that receives the instances and links. Connect threads also use this object as the
	 * lock around each link they make.
	 */
	private IPrm iprm;
	/**
	 * Every instance created by the generators for all Maps, added one generator at a time in the
	 * order the generators were started.
	 */
	private ArrayList<IPrmClass> iprmClasses = new ArrayList<IPrmClass>();
	/**
	 * Holds at most one entry per thread: the first failure that generator or connector recorded,
	 * added when generate collects that thread.
	 */
	private ArrayList<String> exceptionMsgs = new ArrayList<String>();
	/**
	 * Holds the logs of all threads, appended in the order the threads were started, because
	 * generate waits on them in that order.
	 */
	private StringBuffer errorLog = new StringBuffer();
	
	/**
	 * All work happens here, so the getters already hold the results when the constructor returns.
	 * Parser and configuration errors propagate, and so does a NumberFormatException from a
	 * non-numeric Map Id or Connection Node ID. Runtime failures inside the worker threads are
	 * only recorded.
	 */
	public XMLMapping(String xmlFilePath, String mappingFilePath, IPrm iprm) throws IOException, ParserConfigurationException, SAXException{
		xmlFile = new File(xmlFilePath);
		mappingFile = new File(mappingFilePath);
		this.iprm = iprm;
		generate();
	}
	
	/**
	 * Returns the field itself, so later appends by callers change this object's log.
	 */
	public StringBuffer getErrorLog() {
		return errorLog;
	}
	
	public ArrayList<String> getExceptionMsgs() {
		return exceptionMsgs;
	}
	
	/**
	 * Returns the live list that generate filled, not a copy.
	 */
	public ArrayList<IPrmClass> getIprmClasses() {
		return iprmClasses;
	}

	public File getMappingFile() {
		return mappingFile;
	}


	public File getXmlFile() {
		return xmlFile;
	}


	/**
	 * Runs in two phases. All generator threads must finish before any connect thread starts, so
	 * generators and connectors never change iprm at the same time.
	 */
	private void generate() throws IOException, ParserConfigurationException, SAXException {
		// Maps each creatable class by id. A Map whose MMConcept ID is not in this table gets a
		// null class, and its main element loop creates nothing.
		Hashtable<Long, PrmClass> prmClassIDTable = new Hashtable<Long, PrmClass>();
		// These three tables are keyed by Map Id. They hold the Map's instance-owning elements,
		// the element-to-instance table and the shadow-node table, as handed over by each
		// generator.
		Hashtable<Long, ArrayList<Node>> mapConnectionIDNodeTable = new Hashtable<Long, ArrayList<Node>>();
		Hashtable<Long, Hashtable<Node, IPrmClass>> mapNodeIPrmTable = new Hashtable<Long, Hashtable<Node, IPrmClass>>();
		Hashtable<Long, Hashtable<Node, ArrayList<Node>>> mapNodeShadowTable = new Hashtable<Long, Hashtable<Node, ArrayList<Node>>>();
		ArrayList<Long> redundantList = new ArrayList<Long>();
		
		// load PrmClasses
		for(PrmClass prmClass : iprm.getPossibleIPrmsToCreate()){
			prmClassIDTable.put(prmClass.getId(), prmClass);
		}
		
		// keep external entities and DTDs out of parsing
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		// Map and Connection elements are found at any depth of the mapping document, in document
		// order.
		Document mappingDoc = db.parse(mappingFile);
		mappingDoc.getDocumentElement().normalize();
		NodeList maps = mappingDoc.getElementsByTagName("Map");
		NodeList connectionsMap = mappingDoc.getElementsByTagName("Connection");
		
		// The data document gets a second factory with the same entity and DTD settings.
		DocumentBuilderFactory dbf1 = DocumentBuilderFactory.newInstance();
		dbf1.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf1.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf1.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf1.setExpandEntityReferences(false);
		DocumentBuilder db1 = dbf1.newDocumentBuilder();
		Document xmlDoc = db1.parse(xmlFile);
		xmlDoc.getDocumentElement().normalize();
		
		ArrayList<IPrmGenerator> threads = new ArrayList<>();
		
		// One generator per Map, all started at once. Each gets the same Document object, and run
		// synchronizes on it, so their bodies run one at a time in whatever order they take the
		// lock.
		for(int i=0; i<maps.getLength(); i++){
			Node mapNode = maps.item(i);
			Element mapElmnt = (Element) mapNode;
			
			IPrmGenerator ipg = new IPrmGenerator(mapElmnt, prmClassIDTable, xmlDoc);
			threads.add(ipg);
			ipg.start();
		}
		
		// Polls each thread's volatile finished flag every 100 ms, in start order. run sets that
		// flag last, so once it reads true the tables, msg and log read below are complete. An
		// interrupt only prints a stack trace, and the waiting goes on.
		for(IPrmGenerator ipg : threads){
			while (!ipg.finished){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// A Map without Id cannot be named by a Connection, so it gets no entry in these tables.
			if(ipg.getMapId() != null){
				mapNodeIPrmTable.put(ipg.getMapId(), ipg.getNodeIPrmTable());
				mapNodeShadowTable.put(ipg.getMapId(), ipg.getShadowNodes());
				// A Map's connectable nodes are exactly the elements that received an instance of
				// their own. Shadow nodes are not in this list; they are reachable only through
				// the shadow table.
				ArrayList<Node> nodes = new ArrayList<>(ipg.getNodeIPrmTable().keySet());
				mapConnectionIDNodeTable.put(ipg.getMapId(), nodes);
			}
			// Instances are collected even for Maps without Id, which can still be created but
			// never linked by a Connection.
			iprmClasses.addAll(ipg.getNodeIPrmTable().values());
			redundantList.addAll(ipg.redundantList);
			if(ipg.msg != null)
				exceptionMsgs.add(ipg.msg);
			errorLog.append(ipg.log);

		}
		
		// start establishing connections
		ArrayList<IPrmConnect> connectThreads = new ArrayList<>();
		// ReferenceID is the id of the reference slot to use. Context is the tag of an element
		// that both linked nodes must lie under. The first Node descendant names the parent Map
		// and the second the child Map. A Connection with any other number of Node descendants is
		// ignored without a message.
		for(int i=0; i<connectionsMap.getLength(); i++){
			Element conElement = (Element) connectionsMap.item(i);
			String RefID = conElement.getAttribute("ReferenceID");
			String context = conElement.getAttribute("Context");
			NodeList connectionNodes = conElement.getElementsByTagName("Node");
			if(connectionNodes.getLength() == 2){
				Element parentElem = (Element) connectionNodes.item(0);
				Element childElem = (Element) connectionNodes.item(1);
				// Both IDs must parse as long. Otherwise NumberFormatException leaves generate and
				// the constructor.
				long parentMapId = Long.parseLong(parentElem.getAttribute("ID"));
				long childMapId = Long.parseLong(childElem.getAttribute("ID"));
				// Both Maps must have handed over tables, which requires each to have an Id.
				if(mapConnectionIDNodeTable.containsKey(parentMapId) && mapConnectionIDNodeTable.containsKey(childMapId) && !redundantList.contains(parentMapId) && !redundantList.contains(childMapId)){
					ArrayList<Node> parents = mapConnectionIDNodeTable.get(parentMapId);
					ArrayList<Node> childs = mapConnectionIDNodeTable.get(childMapId);
					Hashtable<Node, IPrmClass> mapNodeIPrmTableParent = mapNodeIPrmTable.get(parentMapId);
					Hashtable<Node, IPrmClass> mapNodeIPrmTableChild = mapNodeIPrmTable.get(childMapId);
					Hashtable<Node, ArrayList<Node>> parentShadowNodes = mapNodeShadowTable.get(parentMapId);
					Hashtable<Node, ArrayList<Node>> childShadowNodes = mapNodeShadowTable.get(childMapId);
					Element root = xmlDoc.getDocumentElement();
					// Connect threads run concurrently. They only read the generators' tables and
					// lock on iprm for each model change.
					IPrmConnect connect = new IPrmConnect(parents, childs, mapNodeIPrmTableParent, parentShadowNodes, mapNodeIPrmTableChild, childShadowNodes, root, RefID, context);
					connectThreads.add(connect);
					connect.start();
				}
			}
			
		}
		
		// Waits on each connector the same way as on the generators, then collects its first
		// message and its log.
		for(IPrmConnect connect : connectThreads){
			while(!connect.finised){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if(connect.msg != null)
				exceptionMsgs.add(connect.msg);
			errorLog.append(connect.log);
		}
		
		xmlDoc = null;
	}
	
	/**
	 * Returns true when node2 lies under the nearest element named context that contains node1, or
	 * when both arguments are the same node. Example: with context "Site", two elements under the
	 * same Site give true, while elements under two different Sites give false. If node1 has no
	 * ancestor-or-self with that tag the result is false, whatever node2 is.
	 */
	public boolean hasCommonParent(Node node1, Node node2, String context){
		Node contextNode = null;
		Node node1P = node1;
		Node node2P = node2;
		if(node1 == node2) return true; // same node
		
		// Only the innermost match counts. If context elements are nested, a node2 that sits only
		// under the outer one gives false.
		while(node1P != null){
			if(node1P.getNodeName().equals(context)){
				contextNode = node1P;
				break;
			}
			node1P = node1P.getParentNode();
		}
		if(contextNode != null){
			// Walks node2 and its ancestors up to the document node, comparing by identity with
			// the context element found for node1.
			while(node2P != null){
				if(node2P == contextNode){
					return true;
				}
				node2P = node2P.getParentNode();
			}
		}else{
			return false;
		}
		return false;	
	}
	
	/**
	 * One thread per Connection. It tests every parent-node and child-node pair and links the
	 * pair's instances through the reference slot RefID. It takes the lock on iprm for each link,
	 * because several connectors run at once.
	 */
	private class IPrmConnect extends Thread{
		ArrayList<Node> parents;
		ArrayList<Node> childs;
		Hashtable<Node, IPrmClass> mapNodeIPrmTableParent;
		Hashtable<Node, IPrmClass> mapNodeIPrmTableChild;
		Hashtable<Node, ArrayList<Node>> parentShadowNodes;
		Hashtable<Node, ArrayList<Node>> childShadowNodes;
		Element root;
		String RefID;
		String msg;
		String context;
		/**
		 * Set only in the finally block of run. generate polls it, and because it is volatile, msg
		 * and log are visible once it reads true.
		 */
		volatile boolean finised;
		/**
		 * Each thread keeps a log of its own, and generate appends it to errorLog after the thread
		 * ends.
		 */
		StringBuffer log;
		
		private IPrmConnect(ArrayList<Node> parents, ArrayList<Node> childs, Hashtable<Node, IPrmClass> mapNodeIPrmTableParent,
				Hashtable<Node, ArrayList<Node>> parentShadowNodes,
				Hashtable<Node, IPrmClass> mapNodeIPrmTableChild,
				Hashtable<Node, ArrayList<Node>> childShadowNodes, Element root, String RefID, String context) {
			super();
			this.parents = parents;
			this.childs = childs;
			this.mapNodeIPrmTableParent = mapNodeIPrmTableParent;
			this.mapNodeIPrmTableChild = mapNodeIPrmTableChild;
			this.childShadowNodes = childShadowNodes;
			this.parentShadowNodes = parentShadowNodes;
			this.root = root;
			this.RefID = RefID;
			this.context = context;
			this.log = new StringBuffer();
		}
		
		public void run(){
			
			
				
			// Each pair is first tested directly. If that fails, the parent's shadow nodes are
			// tested. The child's shadow nodes are tried only when the parent has none. In every
			// case the link is made between the instances of the original pnode and cnode, once
			// for the first shadow node that shares the context.
			try{
			for(Node pnode : parents){
				
				for(Node cnode : childs){
					// The direct test runs first. Shadow nodes are consulted only when this test
					// fails.
					boolean hasCommonParent = hasCommonParent(pnode, cnode, context);
					if(hasCommonParent){
						// A null means the node has no instance in that table, and the pair is
						// then skipped without a message.
						IPrmClass parentIPrm = mapNodeIPrmTableParent.get(pnode);
						IPrmClass childIPrm = mapNodeIPrmTableChild.get(cnode);
						if(parentIPrm != null && childIPrm != null){
							try {
								synchronized (iprm) {
									// RefID is parsed again for every link. A value that is not a
									// number throws here, and the outer catch ends the thread.
									connectIPrmClasses(parentIPrm, childIPrm, Long.parseLong(RefID));
								}
								
							} catch (FaultyPostconditionException ex) {
								// Only the first refusal is kept as msg, but every refusal is
								// added to the log.
								if(msg==null)
									msg = ex.getMessage();
								log.append("\n"+ex.getTitle()+":"+ex.getMessage());
							}
						}
					}else{
						// Shadow nodes of pnode are elements of the parent Map whose name clashed
						// with pnode's instance in SAME_NAME_ONCE mode, so they stand for the same
						// instance.
						ArrayList<Node> plist = parentShadowNodes.get(pnode);
						
						if(plist != null && !plist.isEmpty()){
							for(Node pnodeshadow: plist ){
								hasCommonParent = hasCommonParent(pnodeshadow, cnode, context);
								if(hasCommonParent){
									IPrmClass parentIPrm = mapNodeIPrmTableParent.get(pnode);
									IPrmClass childIPrm = mapNodeIPrmTableChild.get(cnode);
									if(parentIPrm != null && childIPrm != null){
										try {
											synchronized (iprm) {
												connectIPrmClasses(parentIPrm, childIPrm, Long.parseLong(RefID));
											}
											
										}catch (FaultyPostconditionException ex) {
											if(msg==null)
												msg = ex.getMessage();
											log.append("\n"+ex.getTitle()+":"+ex.getMessage());
										}
									}
									// Stops at the first shadow that shares the context, so a pair
									// is linked at most once through shadows.
									break;
								}
							}
						}else{
							// Reached only when pnode has no shadow nodes. The child's shadows are
							// then tried in the same way.
							ArrayList<Node> clist = childShadowNodes.get(cnode);
							if(clist != null && !clist.isEmpty()){
								for(Node cnodeshadow: clist ){
									hasCommonParent = hasCommonParent(pnode, cnodeshadow, context);
									if(hasCommonParent){
										IPrmClass parentIPrm = mapNodeIPrmTableParent.get(pnode);
										IPrmClass childIPrm = mapNodeIPrmTableChild.get(cnode);
										if(parentIPrm != null && childIPrm != null){
											try {
												synchronized (iprm) {
													connectIPrmClasses(parentIPrm, childIPrm, Long.parseLong(RefID));
												}
												
											}catch (FaultyPostconditionException ex) {
												if(msg==null)
													msg = ex.getMessage();
												log.append("\n"+ex.getTitle()+":"+ex.getMessage());
											}
										}
										break;
									}
								}
							}
						}
					}
						
				}
			}
			}catch(RuntimeException ex){
				// A failure other than a refused link, such as a ReferenceID that is not a number,
				// ends the thread. It is kept as msg like a refused link.
				if(msg==null)
					msg = ex.toString();
				log.append("\n"+ex);
			}finally{
				// The thread is marked finished after all pairs are processed or a failure ends
				// it. generate waits on this flag.
				finised = true;
			}
		}
		
	}
	
	/**
	 * Holds one AttributeMap rule. For ClassAttribute "Name", classAttribute is null, isName is
	 * true, and the other three flags choose how that name part is read. For any other rule,
	 * classAttribute is the matching PrmClass attribute and all flags are false. The class does
	 * not override equals, so instances act as Hashtable keys by identity.
	 */
	private class AttributeMapping{
		private Attribute classAttribute;
		/**
		 * Its meaning depends on the flags: a plain attribute name, a Child path such as
		 * "a->b->c", a Parent form such as "Tag->attr", or literal text for Default.
		 */
		private String nodeAttribute;
		private boolean isName;
		private boolean isDefault;
		private boolean isChildAttribute;
		private boolean isParentAttribute;

		public AttributeMapping(Attribute classAttribute, String nodeAttribute, boolean isName, boolean isDefault, boolean isChildAttribute, boolean isParentAttribute){
			this.classAttribute = classAttribute;
			this.nodeAttribute = nodeAttribute;
			this.isName = isName;
			this.isDefault = isDefault;
			this.isChildAttribute = isChildAttribute;
			this.isParentAttribute = isParentAttribute;
		}
		
	}
	
	/**
	 * Processes one Map element. It finds the elements the Map describes, filters them by
	 * Conditions, builds each instance name from the Name rules, creates and names instances, and
	 * sets evidence. It also handles foreign-key criteria, groups and elements where the parent
	 * chain broke off. Its tables are handed to generate once finished is true.
	 */
	private class IPrmGenerator extends Thread{
		Element mapElmnt;
		Hashtable<Long, PrmClass> prmClassIDTable = new Hashtable<>();
		Element root;
		/**
		 * Maps each XML element to the instance created for it. Its keys are also the Map's nodes
		 * for Connections.
		 */
		Hashtable<Node, IPrmClass> mapNodeIPrmTable;
		/**
		 * Maps an element that owns an instance to the later elements whose name clashed with that
		 * instance in SAME_NAME_ONCE mode.
		 */
		Hashtable<Node, ArrayList<Node>> shadowNodes;
		ArrayList<Long> redundantList;
		Document xmlDoc;
		volatile boolean finished;
		/**
		 * The raw Id attribute, set at the start of run.
		 */
		String mapId;
		/**
		 * Holds the text of the RuntimeException that ended run, or null if run completed.
		 */
		String msg;
		StringBuffer log;
		
		
		private IPrmGenerator(Element mapElmnt, Hashtable<Long, PrmClass> prmClassIDTable, Document xmlDoc) {
			super();
			this.mapElmnt = mapElmnt;
			this.prmClassIDTable = prmClassIDTable;
			this.shadowNodes = new Hashtable<Node, ArrayList<Node>>();
			this.mapNodeIPrmTable = new Hashtable<Node, IPrmClass>();
			this.redundantList = new ArrayList<>();
			this.xmlDoc = xmlDoc;
			this.root = xmlDoc.getDocumentElement();
			this.log = new StringBuffer();
		}
		public Hashtable<Node, ArrayList<Node>> getShadowNodes() {
			return shadowNodes;
		}
		public Hashtable<Node, IPrmClass> getNodeIPrmTable() {
			return mapNodeIPrmTable;
		}
		
		/**
		 * Returns null when the Id is null or empty. A present but non-numeric Id makes
		 * Long.parseLong throw NumberFormatException to the caller.
		 */
		public Long getMapId() {
			if(mapId!=null && !mapId.equals("")) 
				return Long.parseLong(mapId);
			return null;
		}
		
		public void run(){
			try{
			// Every generator holds the same Document, so this lock serializes the generators.
			synchronized(xmlDoc){
				ArrayList<Node> mapIPrmClasses = new ArrayList<Node>();
				// groups maps the regex match text to the instances of the current last parent.
				// groupConnectors keeps one connector instance per key across all last parents of
				// this Map.
				Hashtable<String, ArrayList<IPrmClass>> groups = new Hashtable<>();
				Hashtable<String, IPrmClass> groupConnectors = new Hashtable<>();
				this.mapId = mapElmnt.getAttribute("Id");
				// check mode: --is it agg mode ?--
				String mode = mapElmnt.getAttribute("Mode");
				boolean firstMode = false, aggregateMode = false, aggregateParent = false, sameNameOnce = false;
				String lastParentNode = mapElmnt.getAttribute("LastParentNode");
				
				
				// FIRST stops after this Map's first instance. AGGREGATE keeps one instance and
				// renames it. AGGREGATE_UNDER_PARENT uses only the first tag element under each
				// last parent. SAME_NAME_ONCE records a shadow instead of adding a number when
				// names clash.
				if(mode != null && mode.equalsIgnoreCase("FIRST")){
					firstMode = true;
				}else if(mode != null && mode.equalsIgnoreCase("AGGREGATE")){
					aggregateMode = true;
				}else if(mode != null && mode.equalsIgnoreCase("AGGREGATE_UNDER_PARENT")){
					aggregateParent = true;
				}else if(mode != null && mode.equalsIgnoreCase("SAME_NAME_ONCE")){
					sameNameOnce = true;
				}
				// Only the first MMConcept, XSDConcept and Group are used, but every Condition,
				// AttributeMap and FKeySearch element at any depth of the Map applies.
				Element mmConcept = (Element) mapElmnt.getElementsByTagName("MMConcept").item(0);
				NodeList conditionNodeList = mapElmnt.getElementsByTagName("Condition");
				Element mmGroup = null;
				NodeList groupTag = mapElmnt.getElementsByTagName("Group");
				if(groupTag != null && groupTag.getLength() >0)
					mmGroup = (Element) groupTag.item(0);
				
				NodeList fkeyserachlist =  mapElmnt.getElementsByTagName("FKeySearch");
				
				// ID must parse as long. prmClass is null when the class is not among the
				// creatable ones.
				long classID = Long.parseLong(mmConcept.getAttribute("ID"));
				PrmClass prmClass = prmClassIDTable.get(classID);
				Element XSDConcept = (Element) mapElmnt.getElementsByTagName("XSDConcept").item(0);
				NodeList XSDParents = XSDConcept.getElementsByTagName("ParentNode");
				// Name of the XSDConcept is the tag of the elements that become instances.
				String XMLTag = XSDConcept.getAttribute("Name");
				NodeList attributeMaps = mapElmnt.getElementsByTagName("AttributeMap");
				
				ArrayList<AttributeMapping> attributeMappingList = new ArrayList<AttributeMapping>();
				for(int k=0; k<attributeMaps.getLength(); k++){
					Element attributeMapElement = (Element) attributeMaps.item(k);
					String classAttributeName = attributeMapElement.getAttribute("ClassAttribute");
					String nodeAttributeName = attributeMapElement.getAttribute("NodeAttribute");
					
					// Several of Child, Default and Parent may be set. In run, Child wins when
					// LastParentNode is empty, then Parent, then Default.
					if(classAttributeName.equals("Name")){
						String childRelated = attributeMapElement.getAttribute("Child");
						String defaultRelated = attributeMapElement.getAttribute("Default");
						String parentRelated = attributeMapElement.getAttribute("Parent");
						
						boolean isChild = false, isDefault = false, isParent = false;
						
						if(childRelated != null && !childRelated.equals(""))
							isChild = true;
						
						if(defaultRelated != null && !defaultRelated.equals(""))
							isDefault = true;
						
						if(parentRelated != null && !parentRelated.equals(""))
							isParent = true;
						
						attributeMappingList.add(new AttributeMapping(null, nodeAttributeName, true, isDefault, isChild, isParent));
						
					}else if(prmClass != null){
						// A class attribute that does not exist on the PrmClass is dropped without
						// notice. A class that cannot be created makes no instances, so its
						// attribute mappings are dropped too.
						for(Attribute attribute : prmClass.getAttributes()){
							if(attribute.getName().equals(classAttributeName)){
								attributeMappingList.add(new AttributeMapping(attribute, nodeAttributeName, false, false, false, false));
								break;
							}
						}
					}
				}
				// Records elements named LastParentNode that were found where the ParentNode chain
				// broke off. Later they get instances named from "LastParentNode->attr" rules.
				ArrayList<Element> notCompleteChainElement = new ArrayList<>();
				ArrayList<Element> lastParentElementsInXML = new ArrayList<Element>();
				// The search for last parents starts at the document element.
				lastParentElementsInXML.add(root);
				
				//start traversing until last parent elements
				if(XSDParents.getLength() > 0 ){
					// Index 0 is skipped because the search already starts at the document
					// element. Each later step replaces the current set with all descendants of
					// that tag, at any depth. Example: ParentNode names Root, Site and Rack start
					// from {root}, then give every Site, then every Rack inside those Sites.
					for(int p=1; p<XSDParents.getLength(); p++){
						Element parentElement = (Element) XSDParents.item(p);
						if(parentElement != null){
							String parentTag = parentElement.getAttribute("Name"); 
							if(parentTag != null){
								ArrayList<Element> newlastParentElementsInXML = new ArrayList<Element>();
								for(Element lastParentElement : lastParentElementsInXML){
									NodeList elementsByParentTagName = lastParentElement.getElementsByTagName(parentTag);
									if( elementsByParentTagName != null && elementsByParentTagName.getLength() >0){
										for(int n=0; n< elementsByParentTagName.getLength(); n++){
											Element parentElementInXML = (Element) elementsByParentTagName.item(n);
											// Nested elements can reach the same descendant from
											// two ancestors, so a contains check keeps each
											// element once.
											if(!newlastParentElementsInXML.contains(parentElementInXML))
												newlastParentElementsInXML.add(parentElementInXML);	
										}
									}else if(lastParentNode != null && !lastParentNode.equals("") && !lastParentNode.equals("") ) {
										try{
											if(lastParentElement.getNodeName().equals(lastParentNode) ){
												notCompleteChainElement.add(lastParentElement);
												continue;
											}
											else{
												while(lastParentElement != null && lastParentElement != root){
													if(lastParentElement.getNodeName().equals(lastParentNode)){
														notCompleteChainElement.add(lastParentElement);
														break;	
													}
													lastParentElement = (Element) lastParentElement.getParentNode();
												}
											}
										
										}catch(Exception ex){
										}
									}
								}
								// If no current element had the tag, the set becomes empty, and
								// the later steps and the tag search find nothing.
								lastParentElementsInXML.clear();
								lastParentElementsInXML.addAll(newlastParentElementsInXML);
							}
						}
		
					}
				}
				// A rule is marked true once it has added to some name. The map is shared by every
				// element and last parent of this Map, and AGGREGATE mode uses it to skip rules
				// already used.
				Hashtable<AttributeMapping, Boolean> attributeStatusMap = new Hashtable<AttributeMapping, Boolean>();
				for(AttributeMapping tuple : attributeMappingList){
					attributeStatusMap.put(tuple, false);
				}
					
				// Tag elements are searched at any depth below each last parent.
				for(Element parentElementInXML : lastParentElementsInXML){
					NodeList elementsByTagName = parentElementInXML.getElementsByTagName(XMLTag);
					if(elementsByTagName != null && elementsByTagName.getLength() > 0){
						for(int e=0; e<elementsByTagName.getLength();e++){
							// The check is on the whole Map's table, so under FIRST no element
							// gets an instance here once any instance exists.
							if(firstMode && !mapNodeIPrmTable.values().isEmpty()) break;	
							// Under AGGREGATE_UNDER_PARENT, only index 0 is used under each last
							// parent.
							if(aggregateParent && e>0) break;	

							Node elementNode = elementsByTagName.item(e);
							Element element = (Element) elementNode;
							if(element != null && prmClass != null){
								boolean qaulified = true;
								// Each Condition with a non-empty Attribute and ConditionValue
								// must pass. An element passes if its attribute is missing or
								// empty, or equals the value ignoring case. Example: with
								// ConditionValue "server", type="Server" passes and type="client"
								// fails.
								if(conditionNodeList != null){
									for(int con = 0; con<conditionNodeList.getLength(); con++){
										Element conditionElement = (Element) conditionNodeList.item(con);
										String conditionAttribute = conditionElement.getAttribute("Attribute");
										String conditionValue = conditionElement.getAttribute("ConditionValue");
										
										if(conditionAttribute != null && !conditionAttribute.equals("") && conditionValue!=null && !conditionValue.equals("")){
											String attributeValue = element.getAttribute(conditionAttribute);
											if(!(attributeValue == null || attributeValue.equals("") || attributeValue.equalsIgnoreCase(conditionValue)) ){
												qaulified = false;
												break;
											}
										}	
									}
								
								}
								
								if(qaulified){
									boolean allowed = true;
									
									String className = "", joint="";
									boolean freeTextFound = false;
									// Name parts are joined by "_", but Default text is glued on
									// without separators. Example: Default "srv", then id="7",
									// then host="h1" gives "srv7_h1".
									for(AttributeMapping attributeMap : attributeMappingList){	
										
										// By operator precedence, every rule is used outside
										// AGGREGATE mode, and only rules not yet marked are used
										// inside it.
										if(!attributeStatusMap.get(attributeMap) && aggregateMode || !aggregateMode ){
											if(attributeMap.isName){
												// Because the previous rule was Default text, this
												// part is appended with no "_".
												if(freeTextFound){
													joint = "";
													freeTextFound = false;
												}
												// For a Child mapping, nodeAttribute is a path such
												// as "a->b->c". The steps before the last one are
												// followed through descendants. The last step is
												// read as an attribute, or else as the text of the
												// first descendant with that tag. Only the first
												// node reached is used. Runs only when LastParentNode is "".
												if(attributeMap.isChildAttribute && (lastParentNode == null || lastParentNode.equals(""))){
													String[] path = attributeMap.nodeAttribute.split("->");
													ArrayList<Node> lastPathNode = new ArrayList<Node>();
													lastPathNode.add(elementNode);
													for(int p=0; p<path.length-1; p++){
														String pathComponent = path[p];
														ArrayList<Node> nlastPathNode = new ArrayList<Node>();
														for(Node pathComponentNode : lastPathNode){
															Element pathComponentElement = (Element) pathComponentNode;
															NodeList componentNodeList = pathComponentElement.getElementsByTagName(pathComponent);
															for(int y=0; y<componentNodeList.getLength(); y++){
																nlastPathNode.add(componentNodeList.item(y));
															}
														}
														lastPathNode.clear();
														lastPathNode.addAll(nlastPathNode);
													}
													// time limits the reading to the first node the path
													// reached.
													int time = 0;
													for(Node lastCompNode : lastPathNode){
														if(time>0) break;
														boolean attFound = false;
														Element lastCompElement = (Element) lastCompNode;
														String attributeValue = lastCompElement.getAttribute(path[path.length-1]);
														if(!(attributeValue == null || attributeValue.equals(""))){
															className += (joint +attributeValue);
															joint ="_";
															attFound = true;
															attributeStatusMap.put(attributeMap, true);
														}
														if(!attFound){
															NodeList attributeElementList = lastCompElement.getElementsByTagName(path[path.length-1]);
															for(int at =0; at<attributeElementList.getLength(); at++){
																// Only the first descendant with the last tag is
																// read, and only a non-empty text is used.
																if(at>0) break;
																
																if(!(attributeElementList.item(at).getTextContent() == null || attributeElementList.item(at).getTextContent().equals("") ))
																	{
																	className += (joint + attributeElementList.item(at).getTextContent());
																	joint ="_";
																	attributeStatusMap.put(attributeMap, true);
																}
															}
														}
														time++;
													}
													
												}else if(attributeMap.isParentAttribute){
													// Child rules also reach this branch when
													// LastParentNode is set, and if no other flag is set
													// they end in the plain-attribute branch. Parent
													// rules walk up from the element and take the value
													// from the nearest ancestor below the document
													// element that has a non-empty attribute. If none is
													// found, nothing is added and the rule stays
													// unmarked.
													Node parentNode = elementNode.getParentNode();
													boolean found = false;
													while(parentNode != null && parentNode != root){
														Element tempParent = (Element) parentNode;
														String att = attributeMap.nodeAttribute;
														// For "Rack->label", '>' is at index 5, so tag is
														// "Rack->" and att becomes "label". The tag part is
														// not compared with the ancestor's name.
														String tag = att.substring(0,att.indexOf('>')+1);
														att = att.replace(tag, "");
														String attributeValue = tempParent.getAttribute(att);
														if(!(attributeValue == null || attributeValue.equals(""))){
															className += (joint + attributeValue);
															found = true;
															break;
														}
														parentNode = parentNode.getParentNode();
													}
													if(found){
														joint ="_";
														attributeStatusMap.put(attributeMap, true);
													}
													
												}else if(attributeMap.isDefault){
													// The Default text is appended as is and marked
													// used, and the next part is then appended with no
													// "_".
													className += (attributeMap.nodeAttribute);
													freeTextFound = true;
													attributeStatusMap.put(attributeMap, true);
												}else{
													// A plain rule reads the element's own attribute. It
													// is marked used even when the value is empty, so
													// AGGREGATE mode never retries it.
													String nAttValue = element.getAttribute(attributeMap.nodeAttribute);
													if(!(nAttValue == null || nAttValue.isEmpty())){
														className += (joint + nAttValue);
														joint = "_";
													}
													attributeStatusMap.put(attributeMap, true);
												}
												// After any name rule the next part gets "_", unless
												// a Default reset this.
												joint = "_";
											}
										}
									}
									// In AGGREGATE mode with an instance present, the new parts
									// are appended to the existing name. Further down, allowed
									// becomes false and that instance is renamed instead of a new
									// one being made.
									if(aggregateMode && !mapNodeIPrmTable.values().isEmpty()){
										className = mapNodeIPrmTable.values().iterator().next().getName()+"_"+className;
									}
									
									// Names are checked against every instance in iprm, including
									// those of other Maps. Example: if "srv7" and "srv7_1" exist,
									// the name becomes "srv7_2". In SAME_NAME_ONCE mode no
									// instance is made. The element becomes a shadow of this Map's
									// node that owns the clashing instance, and none is recorded
									// if another Map owns it.
									if(className!= null && !className.equals("")){
										int count = 1;
										String n = className;
										while(isNameAlreadyExists(n) != null){
											if(sameNameOnce){
												allowed = false;
												IPrmClass shadowInstance = isNameAlreadyExists(n);
												for(Node knode : mapNodeIPrmTable.keySet()){
													if(mapNodeIPrmTable.get(knode) == shadowInstance){
														ArrayList<Node> list = shadowNodes.get(knode);
														if(list == null){
															list = new ArrayList<Node>();
															shadowNodes.put(knode, list);
														}
														list.add(elementNode);
														break;
													}
												}
												break;
											}
											n = className + "_"+count;
											count++;
										}
										className = n;
									}
									
									// AGGREGATE mode keeps a single instance per Map and renames
									// it to the grown name.
									if(aggregateMode && !mapNodeIPrmTable.values().isEmpty() ){
										allowed = false;
										IPrmClass first = mapNodeIPrmTable.values().iterator().next();
										if(!first.getName().equals(className)){
											iprm.renameIPrmClass(first, className);
										}
									}
									
									// Creates the instance, names it and sets evidence from the
									// plain attribute rules before the element is recorded.
									if(allowed){
										IPrmClass addIPrmClass = iprm.createIPrmClass(prmClass);
										if(className != null && !className.equals(""))
											iprm.renameIPrmClass(addIPrmClass, className);
										setDirectEvidences(attributeMappingList, element, addIPrmClass);
										
										// check IF I should add it to a group
										if(mmGroup != null){
											// The pattern is searched anywhere in the element's
											// xmlAttribute value, and the first matched text is
											// the group key. Example: pattern "[A-Z]+" on "AB12"
											// gives key "AB". A syntax error in the pattern throws
											// a RuntimeException, which ends run.
											String groupByAttribute = mmGroup.getAttribute("xmlAttribute");
											String groupByPattern = mmGroup.getAttribute("pattern");
											String stringToMatch = element.getAttribute(groupByAttribute);
											Pattern pattern = Pattern.compile(groupByPattern);
											Matcher matcher = pattern.matcher(stringToMatch);
											if(matcher.find()){
												String matched = matcher.group();
												ArrayList<IPrmClass> groupInstances = groups.get(matched);
												if(groupInstances != null ){
													groupInstances.add(addIPrmClass);
												}else{
													groupInstances = new ArrayList<IPrmClass>();
													groupInstances.add(addIPrmClass);
													groups.put(matched, groupInstances);
												}
											}
										}
										
										mapIPrmClasses.add(elementNode);
										// This entry makes the element a node of this Map for
										// Connections.
										mapNodeIPrmTable.put(elementNode, addIPrmClass);
										
										// -- managing foriegn keys --
										for(int y=0; y<fkeyserachlist.getLength(); y++){
											Element fkeysearch = (Element) fkeyserachlist.item(y);
											NodeList fkeyList = fkeysearch.getElementsByTagName("FKey");
											for(int j=0; j<fkeyList.getLength(); j++){
												Element fkeyElement = (Element) fkeyList.item(j);
												ArrayList<String> pkPath = new ArrayList<String>();
												ArrayList<String> fkPath = new ArrayList<String>();
												String pkAttribute = fkeyElement.getAttribute("pkAttribute");
												String fkAttribute = fkeyElement.getAttribute("fkAttribute");
												Element pkXSDConcept = (Element) fkeyElement.getElementsByTagName("pkXSDConcept").item(0);
												Element fkXSDConcept = (Element) fkeyElement.getElementsByTagName("fkXSDConcept").item(0);
												NodeList pkParentNodeList = pkXSDConcept.getElementsByTagName("ParentNode");
												for(int k=0; k<pkParentNodeList.getLength(); k++){
													Element pkParentElement = (Element) pkParentNodeList.item(k);
													String pathStep = pkParentElement.getAttribute("Name");
													if(pathStep != null)
														pkPath.add(pathStep);
												}
												pkPath.add(pkXSDConcept.getAttribute("Name"));
												
												NodeList fkParentNodeList = fkXSDConcept.getElementsByTagName("ParentNode");
												for(int k=0; k<fkParentNodeList.getLength(); k++){
													Element fkParentElement = (Element) fkParentNodeList.item(k);
													String pathStep = fkParentElement.getAttribute("Name");
													if(pathStep != null)
														fkPath.add(pathStep);
												}
												fkPath.add(fkXSDConcept.getAttribute("Name"));
												
												AbstractForiegnKeyMatcher matcher = new AbstractForiegnKeyMatcher(element, root, pkAttribute, fkAttribute, pkPath, fkPath);
												NodeList criteriaList = fkeyElement.getElementsByTagName("criteria");
												// option must equal a Prm.XMLSearchOptions name.
												// Only FIRSTMATCH is evaluated. Any other known
												// option leaves conditionFulfilled false, so only
												// falseEvidence can apply, and an unknown option
												// does nothing.
												for(int c=0; c<criteriaList.getLength(); c++){
													Element criteriaElem = (Element) criteriaList.item(c);
													String operator = criteriaElem.getAttribute("operator");
													String secondOperator = criteriaElem.getAttribute("secondOperator");
													String conditionAttribute = criteriaElem.getAttribute("conditionAttribute");
													String strOption = criteriaElem.getAttribute("option");
													String threshold = criteriaElem.getAttribute("threshold");
													String secondThreshold = criteriaElem.getAttribute("secondThreshold");
													String trueEvidence = criteriaElem.getAttribute("trueEvidence");
													String falseEvidence = criteriaElem.getAttribute("falseEvidence");
													String strTaget = criteriaElem.getAttribute("targetAttribute");
													Prm.XMLSearchOptions option = null;
													for(Prm.XMLSearchOptions opt : Prm.XMLSearchOptions.values()){
														if(opt.toString().equals(strOption)){
															option = opt;
															break;
														}
													}
													boolean conditionFulfilled = false;
													if(option != null){
														try{
															ConditionMatcher match;
															switch(option){
															case FIRSTMATCH:
																match = new FirstMatchPrimaryConditionMatcher(matcher.getForeignKeys());
																conditionFulfilled = match.isConditionTrue(threshold, operator, secondThreshold, secondOperator, conditionAttribute, option);
																break;
															default:
																break;
															}
															// The target attribute is found by its string form.
															// A continuous attribute that is not pOCL-derived
															// gets the text as continuous evidence, and a
															// discrete one gets the state with exactly that
															// name. If no state matches, nothing is set.
															if(conditionFulfilled){
																IPrmAttribute attribute = addIPrmClass.getAttributeByStringRepresentation(strTaget);
																if(attribute != null){
																	if(attribute.getAttribute().isContinuousType() && !attribute.getAttribute().isPoclDerived()){
																		try{
																			attribute.setContinuousEvidence(trueEvidence);
																		} catch (InCompatibleException ex) {
																			ex.printStackTrace();
																		}
																	}else if(attribute.getAttribute().isDiscreteType()){
																		for (Cpd.CpmState state : attribute.getAttribute().getCpd().getStates()) {
																			if(state.getName().equals(trueEvidence)){
																				attribute.setCpmState(state);
																				break;
																			}
																		}
																	}
																}
															}else if(falseEvidence != null && !falseEvidence.equals("")){
																IPrmAttribute attribute = addIPrmClass.getAttributeByStringRepresentation(strTaget);
																if(attribute != null){
																	if(attribute.getAttribute().isContinuousType() && !attribute.getAttribute().isPoclDerived()){
																		try{
																			attribute.setContinuousEvidence(falseEvidence);
																		} catch (InCompatibleException ex) {
																			ex.printStackTrace();
																		}
																	}else if(attribute.getAttribute().isDiscreteType()){
																		for (Cpd.CpmState state : attribute.getAttribute().getCpd().getStates()) {
																			if(state.getName().equals(falseEvidence)){
																				attribute.setCpmState(state);
																				break;
																			}
																		}
																	}
																}
															}
														}catch(InCompatibleException ex){
															log.append("\n"+ex.getTitle()+":"+ex.getMessage());
														}
													}
												}
												
											}
										}
									}	
								}
							}
						}
						
						// managing a group
						if(mmGroup != null){
							// Runs after each last parent. groupConnectorClass must be a creatable
							// class id, and reference must be the id of one of its slots to
							// prmClass, including inherited ones. If several slots match, the last
							// in the list wins.
							String groupConnectorID = mmGroup.getAttribute("groupConnectorClass");
							String reference = mmGroup.getAttribute("reference");
							PrmClass groupConnector = prmClassIDTable.get(Long.parseLong(groupConnectorID));
							ArrayList<ReferenceSlot> availableRefs = groupConnector.getReferenceSlotToTargetPrmClassWithInheritance(prmClass);
							ReferenceSlot ref = null;
							for(ReferenceSlot refer : availableRefs){
								if(refer.getId() == Long.parseLong(reference)){
									ref = refer;
								}
							}
							if(ref != null){
								for(String key : groups.keySet()){
									ArrayList<IPrmClass> instances = groups.get(key);
									if(instances != null && !instances.isEmpty()){
										// One connector per group, made when the group is first
										// seen; a later last parent links only its new members.
										IPrmClass groupConnectorInstance = groupConnectors.get(key);
										if(groupConnectorInstance == null){
											groupConnectorInstance = iprm.createIPrmClass(groupConnector);
											groupConnectorInstance.rename(key);
											groupConnectors.put(key, groupConnectorInstance);
										}
										for(IPrmClass iprmClass : instances){
											try {
												// When the slot belongs to the connector class, the
												// connector is passed first, as parent. Otherwise
												// the member is passed first.
												if(ref.getParentClass() == groupConnector)
													iprm.connectIPrmClasses(groupConnectorInstance, iprmClass, ref);
												else
													iprm.connectIPrmClasses(iprmClass, groupConnectorInstance, ref);
											} catch (FaultyPostconditionException e) {
												log.append("\n"+e.getTitle()+":"+e.getMessage());
											}
										}
									}
								}
								// Clearing the groups makes the next last parent link only its own
								// members. Connectors stay in groupConnectors and are reused.
								groups.clear();
							}
						}
					}else if(lastParentNode != null && !lastParentNode.equals("")){
						// No tag element lies under this last parent. If it or an ancestor below
						// the document element is named LastParentNode, the last parent itself,
						// not that ancestor, is recorded as incomplete.
						Element elem = parentElementInXML;
						while(elem != null && elem != root){
							if(elem.getNodeName().equals(lastParentNode)){
								notCompleteChainElement.add(parentElementInXML);
								break;	
							}
							elem = (Element) elem.getParentNode();
						}
					}
					
					// Runs after every last parent over the whole list collected so far. The name
					// check below keeps a name from getting a second instance on later passes.
					if(notCompleteChainElement!= null && !notCompleteChainElement.isEmpty()){
						String className = "", joint = "";
						for(Element notCompleteElem : notCompleteChainElement){
							for(AttributeMapping tuple : attributeMappingList){
								// Only rules whose nodeAttribute has "->" after its first
								// character count. Example "Rack->label": '>' is at index 5,
								// substring(0,4) is "Rack", and if that equals LastParentNode,
								// label is read from the incomplete element.
								if(tuple.nodeAttribute.indexOf("->")>0){
									String att = tuple.nodeAttribute;
									String Name = att.substring(0,att.indexOf('>') -1);
									if(Name.equals(lastParentNode)){
										att = att.replace(att.substring(0,att.indexOf('>') +1), "");
										String attributeValue = notCompleteElem.getAttribute(att);
										if(!(attributeValue == null || attributeValue.equals(""))){
											className += (joint+attributeValue);
											joint ="_";
											attributeStatusMap.put(tuple, true);
										}
									}
								}
							}
							if(className!= null && !className.equals("")){
								// Here a clash does not add a number. The instance is simply not
								// created.
								if(!(isNameAlreadyExists(className) != null)){
									IPrmClass addIPrmClass = iprm.createIPrmClass(prmClass);
									if(className != null && !className.equals(""))
										iprm.renameIPrmClass(addIPrmClass, className);
									mapIPrmClasses.add(notCompleteElem);
									mapNodeIPrmTable.put(notCompleteElem, addIPrmClass);
								}
							}
						}
						
					}
					
				}
				
			}
			}catch(RuntimeException ex){
				// A failure ends this map's traversal. It is kept as msg, and finished is set in
				// any case.
				msg = ex.toString();
				log.append("\n"+msg);
			}finally{
				finished = true;
			}
		}
		
	}

	/**
	 * Sets evidence only from non-name rules with a class attribute, reading the element's own
	 * attribute. A boolean pOCL attribute takes only "true" or "false" in any case. Any other
	 * attribute needs a value that parses as a double: "3.5" is set, while "n/a" is skipped and
	 * its stack trace printed. Exceptions from the model call are caught and printed the same way.
	 */
	private void setDirectEvidences(
			ArrayList<AttributeMapping> mappingList, Element elem,
			IPrmClass iprmClass) {
		for(AttributeMapping attributeMapping : mappingList){
			if(!attributeMapping.isName && attributeMapping.classAttribute != null){
				IPrmAttribute iPrmAttributeByAttribute = iprmClass.getIPrmAttributeByAttribute(attributeMapping.classAttribute);
				if(iPrmAttributeByAttribute != null){
					String value = elem.getAttribute(attributeMapping.nodeAttribute);
					if(value != null && !value.equals("")){
						try{
							if(attributeMapping.classAttribute.ispOCL() && attributeMapping.classAttribute.getPOCLType() == OCLFunctionParameter.ParameterType.BOOLEAN){
								if(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")){
									iprm.setContinuousEvidence(iPrmAttributeByAttribute, value);
								}
							}else{
								Double.parseDouble(value);
								iprm.setContinuousEvidence(iPrmAttributeByAttribute, value);
							}
						}catch(Exception ex){
							ex.printStackTrace();
						}	
					}
				}
			}
		}		
	}

	// checks for duplicates
	private IPrmClass isNameAlreadyExists(String name) {
		// Linear scan over every instance in the model. Returns the first whose name is exactly
		// equal, or null.
		ArrayList<IPrmClass> iPrmClasses = iprm.getIPrmClasses();
		for(IPrmClass iClass : iPrmClasses){
			if(iClass.getName().equals(name)){
				return iClass;
			}
		}
		return null;
	}

	/**
	 * Among the slots class1 may use toward class2, the first with id referenceID decides. If it
	 * is AVAILABLE the link is made; otherwise a "Multiplicty" exception is thrown. If no slot has
	 * that id, an "Invalid Connection" exception is thrown, so a pair never fails without an
	 * exception.
	 */
	private void connectIPrmClasses(IPrmClass iprmClass1, IPrmClass iprmClass2, long referenceID) throws FaultyPostconditionException {
		boolean connected = false;
		ArrayList<BiTuple<ReferenceSlot, IPrmClass.ConnectionAvailability>> potentialReferenceSlots = iprmClass1.getPotentialReferenceSlots(iprmClass2);
		if(!potentialReferenceSlots.isEmpty()){
			for (BiTuple<ReferenceSlot, IPrmClass.ConnectionAvailability> tuple : potentialReferenceSlots) {
				if(tuple.firstParameter.getId() == referenceID){
					if(tuple.secondParameter == IPrmClass.ConnectionAvailability.AVAILABLE ){
						iprm.connectIPrmClasses(iprmClass1, iprmClass2, tuple.firstParameter);
						connected = true;
					}else throw new FaultyPostconditionException(iprmClass1.getName()+" cannot connect to "+iprmClass2.getName()+" due multiplicity", "Multiplicty");
					break;
				}
			}
		}
		if(!connected) throw new FaultyPostconditionException(iprmClass1.getName()+" cannot connect to "+iprmClass2.getName()+" due to invalid Connection", "Invalid Connection");
	}
	
	/**
	 * Pairs primary-key elements found under pkRootElm with foreign-key elements found under
	 * fkRootElm whose fkAttribute value equals the primary key's pkAttribute value. The pairing is
	 * built once, in the constructor.
	 */
	private class AbstractForiegnKeyMatcher{
		private Element pkRootElm, fkRootElm;
		private String pkAttribute, fkAttribute;
		private ArrayList<String> pkPath, fkPath;
		private ArrayList<Element> primaryKeys;
		private Hashtable<Element, ArrayList<Element>> foreignKeys;
		@SuppressWarnings("unused")
		private ConditionMatcher matcher;
		
		public AbstractForiegnKeyMatcher(Element pkRootElm,
				Element fkRootElm, String pkAttribute, String fkAttribute,
				ArrayList<String> pkPath, ArrayList<String> fkPath) {
			super();
			this.pkRootElm = pkRootElm;
			this.fkRootElm = fkRootElm;
			this.pkAttribute = pkAttribute;
			this.fkAttribute = fkAttribute;
			this.pkPath = pkPath;
			this.fkPath = fkPath;
			pkPath = new ArrayList<String>();
			fkPath = new ArrayList<String>();
			this.foreignKeys = new Hashtable<>();
			loadData();
		}
		
		
		/**
		 * The primary-key path keeps only the steps after the first one equal to the pk root's
		 * tag. Example: with path [Root, Site, Disk] and a Site root, the path becomes [Disk], so
		 * the Disk elements under this Site are found. If the root's tag is not in the path, no
		 * primary keys are found.
		 */
		protected void loadData() {
			this.foreignKeys.clear();
			ArrayList<String> ppkPath = new ArrayList<String>();
			boolean found = false;
			for(String pathStep : pkPath){
				if(found){
					ppkPath.add(pathStep);
				}
				if(pathStep.equals(pkRootElm.getNodeName())){
					found = true;
				}
			}
			
			primaryKeys = getNodes(ppkPath, pkRootElm);
			ArrayList<Element> allFknodes = getNodes(fkPath, fkRootElm);
			Hashtable<String, ArrayList<Element>> fkHash = new Hashtable<>();
			// Foreign-key elements are grouped by their fkAttribute value, so each lookup below is
			// a single table access.
			for(Element fkElement : allFknodes){
				ArrayList<Element> fknodes = null;
				String fk = fkElement.getAttribute(fkAttribute);
				if(fkHash.containsKey(fk))
					fknodes = fkHash.get(fk);
				else{
					fknodes = new ArrayList<>();
					fkHash.put(fk, fknodes);
				}
				fknodes.add(fkElement);
			}
			
			// Primary keys with no matching foreign key are left out. Several primary keys with
			// the same value share one list object.
			for(Element pkElement : primaryKeys){
				String pk = pkElement.getAttribute(pkAttribute);
				ArrayList<Element> fknodes= new ArrayList<>();
				if(fkHash.containsKey(pk)){
					fknodes = fkHash.get(pk);
					foreignKeys.put(pkElement, fknodes);
				}
			}
		}


		/**
		 * An empty path gives an empty list. Steps equal to the context's tag are skipped, so a
		 * full path starting at the document element works from root. Each other step collects
		 * every descendant with that tag, without duplicates. Example: [Root, Net, Link] from a
		 * root named Root gives all Link elements under Net elements.
		 */
		private ArrayList<Element> getNodes(ArrayList<String> path, Element context) {
			ArrayList<Element> lastParentElementsInXML = new ArrayList<Element>();
			if(path.size() > 0 ){
				lastParentElementsInXML.add(context);
				for(int p=0; p<path.size(); p++){
					String parentTag = path.get(p);
					if(parentTag != null && !context.getNodeName().equals(parentTag)){
						ArrayList<Element> newlastParentElementsInXML = new ArrayList<Element>();
						for(Element lastParentElement : lastParentElementsInXML){
							NodeList elementsByParentTagName = lastParentElement.getElementsByTagName(parentTag);
							if(elementsByParentTagName != null){
								for(int n=0, length = elementsByParentTagName.getLength(); n< length; n++){
									Element parentElementInXML = (Element) elementsByParentTagName.item(n);
									if(!newlastParentElementsInXML.contains(parentElementInXML))
										newlastParentElementsInXML.add(parentElementInXML);
								}
							}
						}
						lastParentElementsInXML.clear();
						lastParentElementsInXML.addAll(newlastParentElementsInXML);
					}
				}
			}
			return lastParentElementsInXML;
		}
		
		public void setConditionMatcher(ConditionMatcher matcher){
			this.matcher = matcher;
		}


		/**
		 * Returns the live table built by loadData.
		 */
		public Hashtable<Element, ArrayList<Element>> getForeignKeys() {
			return foreignKeys;
		}
		
		
	}
	
	/**
	 * Evaluates one criterion against foreign-key elements. It throws when the values cannot be
	 * compared as numbers.
	 */
	private interface ConditionMatcher{
		boolean isConditionTrue(String threshold, String operator, String secondThreshold, String secondOperator, String conditionAttribute, Prm.XMLSearchOptions option) throws InCompatibleException;
	}
	
	/**
	 * Returns true as soon as any one foreign-key element satisfies the criterion.
	 */
	private class FirstMatchPrimaryConditionMatcher implements ConditionMatcher{

		Hashtable<Element, ArrayList<Element>> foreignKeys;
		
		public FirstMatchPrimaryConditionMatcher(Hashtable<Element, ArrayList<Element>> foreignKeys) {
			this.foreignKeys = foreignKeys;
		}
		
		private boolean matchConditionForDecimalOperator(Prm.DecimalOperations iOperator, Prm.DecimalOperations iSecondOperator, String value, String threshold, String secondThreshold) throws InCompatibleException{
			boolean first = false, second = false;
			// isConditionTrue calls this only with a resolved first operator, so the else branch
			// is not reached from there.
			if(iOperator != null){

				try{
					// Any parse failure of the value or a threshold becomes an
					// InCompatibleException.
					double dvalue = Double.parseDouble(value);
					double dthreshold = Double.parseDouble(threshold);
					switch (iOperator) {
					case GREATER:
						if(dvalue > dthreshold) first = true;
						break;
					case EQUAL:
						// Compares doubles exactly. Example: "0.30" equals threshold "0.3",
						// because both parse to the same double.
						if(dvalue == dthreshold) first =  true;	
						break;
					case GREATER_EQUAL:
						if(dvalue >= dthreshold) first = true;
						break;
					case LESS:
						if(dvalue < dthreshold) first = true;
						break;
					case LESS_EQUAL:
						if(dvalue <= dthreshold) first =  true;
						break;
					default:
						break;
					}
					// The second test applies only with a resolved second operator and a non-empty
					// second threshold; otherwise it counts as passed. Example: GREATER 5 with
					// LESS 10 is true for 7 and false for 12.
					if(iSecondOperator != null && secondThreshold != null && !secondThreshold.equals("") ){
							
						dthreshold = Double.parseDouble(secondThreshold);
						switch (iSecondOperator) {
						case GREATER:
							if(dvalue > dthreshold) second = true;
							break;
						case EQUAL:
							if(dvalue == dthreshold) second =  true;	
							break;
						case GREATER_EQUAL:
							if(dvalue >= dthreshold) second = true;
							break;
						case LESS:
							if(dvalue < dthreshold) second = true;
							break;
						case LESS_EQUAL:
							if(dvalue <= dthreshold) second =  true;
							break;
						default:
							break;
						}
					}else second = true;
					
				}catch(Exception e ){
					throw new InCompatibleException("Value of condition attribute is not decimal", "Incompatible condition attribute value");
				} 
				
				if( first && second) return true;
				return false;
				
			}else throw new InCompatibleException("", "Incompatible condition attribute value");
			
			
		}
		
		/**
		 * Walks the primary keys in Hashtable order, which is unspecified, and their foreign keys
		 * in list order. Operator strings are matched against the toString of
		 * Prm.DecimalOperations. An unknown first operator never matches, and an unknown second
		 * operator drops the second test. A non-numeric condition value throws and ends the call,
		 * even if a later element would match.
		 */
		public boolean isConditionTrue(String threshold, String operator, String secondThreshold, String secondOperator, String conditionAttribute, Prm.XMLSearchOptions option) throws InCompatibleException{
			for(Element pkElemen : foreignKeys.keySet()){
				ArrayList<Element> fkList = foreignKeys.get(pkElemen);
				for(Element fkElement : fkList){
					String conditionAttributeValue = fkElement.getAttribute(conditionAttribute);
					Prm.DecimalOperations iOperator = null, iSecondOperator = null;
					for(Prm.DecimalOperations opt : Prm.DecimalOperations.values()){
						if(opt.toString().equals(operator))
							iOperator = opt;
						if(opt.toString().equals(secondOperator))
							iSecondOperator = opt;
					}
					if(iOperator != null && matchConditionForDecimalOperator(iOperator, iSecondOperator, conditionAttributeValue, threshold, secondThreshold) )
						return true;
				}
			}
			return false;
		}
	}

}
