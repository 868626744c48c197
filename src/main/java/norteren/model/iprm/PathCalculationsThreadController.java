package norteren.model.iprm;

import abstractmodeller.model.prm.Attribute;
import abstractmodeller.model.prm.Cpd;
import abstractmodeller.throwables.exceptions.AbstractException;
import abstractmodeller.utilities.BiTuple;

import norteren.observerinterface.Publisher;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;

/**
 * This class performs the path calculation process. 
 * It has two calculation types and either calculates all 
 * paths or runs an iterative Dijkstra search.
 * It saves the calculated path values in csv files and returns 
 * the values to the IPrm owner.
 */
public class PathCalculationsThreadController extends Thread{

	/** runs a path calculation for all paths */
	public static final int ALL_PATHS_CALCULATION = 1;
	/** runs iterative Dijkstra's algorithm for shortest path search */
	public static final int ITERATIVE_DIJKSTRA_CALCULATION = 2;
	/** when this exe is in the running mode */
	public static final int PATH_CALCULATION_MODE = 1;
	/** when this exe is in the search mode */
	public static final int PATH_SEARCH_MODE = 2;
	/** maximum number of records to be written in a single excel file */
	public static final int MAX_RECORDS_IN_EXCEL = 25000;

	private ArrayList<ArrayList<IPrmAttribute>> possiblePaths = new ArrayList<ArrayList<IPrmAttribute>>();
	private IPrmAttribute source;
	private IPrmAttribute target;
	private ArrayList<Attribute> keeps;
	private ArrayList<IPrmClass> iprmClasses;
	private String file;
	private boolean saveGenieFiles;
	private volatile boolean finished;
	private volatile boolean interrupt;
	private int gap = 200;
	private int calculationType = ALL_PATHS_CALCULATION;
	private String sep = ";";
	private String lineSep = "\n";
	private StringBuilder tableHeader = new StringBuilder();
	private int headerAttributes = 0;
	private IPrm iprm;
	private ArrayList<PrmCalculationPath> lastPathCalculationResults;
	private ThreadGroup threadGroup = new ThreadGroup("PrmPathCalculation");
	private int totalPaths;
	private int numberOfProcessedPaths;
	private Exception exception;
	private int depth;
	private int mode;
	private long processingTime;
	private boolean multithread;
	private int threadNum = 4;

	/**
	 * Constructs an instance of a thread that will find paths 
	 * between a source and target. Used for running all-path calculations
	 * @param iprm the PRM which we are running the paths on
	 * @param file the string path to the file of the saved excel table
	 * @param saveGenieFiles if True, genie files containing constructed Bayesian network will be saved
	 * @param depth the maximum path length searched
	 * @param multithread if True, the paths are calculated by several threads
	 */
	public PathCalculationsThreadController(IPrm iprm, String file, boolean saveGenieFiles, int depth, boolean multithread){
		this.iprm = iprm;
		this.depth = depth;
		this.iprmClasses = iprm.getIPrmClasses();
		this.source = iprm.getSource();
		this.target = iprm.getTarget();
		this.keeps = iprm.getAllKeepAttributes();
		this.file = file;
		this.saveGenieFiles = saveGenieFiles;
		this.multithread = multithread;
		calculationType = ALL_PATHS_CALCULATION;
		this.lastPathCalculationResults = iprm.getLastPathCalculationResults();
		initFileData();
	}

	/**
	 * Constructs an instance of a thread that will find paths 
	 * between a source and target. Used for running Dijkstra's algorithm
	 * @param iprm the PRM which we are running the paths on
	 * @param file the string path to the file of the saved excel table
	 * @param numberOfResultsForDijstra the number of paths we want to calculate/show the user after doing a Dijkstra's search
	 * @param saveGenieFiles if True, genie files containing constructed Bayesian network will be saved
	 */
	public PathCalculationsThreadController(IPrm iprm, String file, int numberOfResultsForDijstra, boolean saveGenieFiles){
		this.iprm = iprm;
		this.iprmClasses = iprm.getIPrmClasses();
		this.source = iprm.getSource();
		this.target = iprm.getTarget();
		this.keeps = iprm.getAllKeepAttributes();
		this.file = file;
		this.totalPaths = numberOfResultsForDijstra;
		this.saveGenieFiles = saveGenieFiles;
		calculationType = ITERATIVE_DIJKSTRA_CALCULATION;
		this.lastPathCalculationResults = iprm.getLastPathCalculationResults();
		initFileData();
	}

	private void initFileData(){
		if(file != null && saveGenieFiles){
			tableHeader.setLength(0);
			tableHeader.append("Path ID");
			tableHeader.append(sep);
			tableHeader.append("Start");
			tableHeader.append(sep);
			tableHeader.append("Goal");
			tableHeader.append(sep);
			for( Cpd.CpmState cpmState : target.getAttribute().getCpd().getStates()){
				tableHeader.append(cpmState.getName());
				tableHeader.append(sep);
			}
		}
	}

	/**
	 * Runs the path calculation/search
	 */
	public void run(){
		long startTime = System.currentTimeMillis();
		numberOfProcessedPaths = 0;
		switch(calculationType){
		case ALL_PATHS_CALCULATION: 
			runForAllPaths();
			break;
		case ITERATIVE_DIJKSTRA_CALCULATION: 
			try { 
				runForDijstra();
			} catch (AbstractException ex) {
				ex.printStackTrace();
				exception = ex;
				finished = true;
			}
			break;
		}
		interrupt();
		System.gc();
		processingTime = System.currentTimeMillis() - startTime;
		iprm.notifySubscribers(Publisher.ChangeState.PATHCALCULATIONFINISHED, processingTime);
	}

	private void runForAllPaths(){
		interrupt = false;
		mode = PATH_SEARCH_MODE;
		// Stays in search mode until all paths are collected, so callers polling isPathSearchMode
		// see the enumeration phase separately from the calculation phase.
		possiblePaths = getPossiblePaths(iprm.getSource(), iprm.getTarget(), keeps, depth);
		mode = PATH_CALCULATION_MODE;
		if(!interrupt){
			gap = possiblePaths.size();
			threadGroup.setDaemon(true);
			initFileData();
			ArrayList<PathCalculationThread> allThreads = new ArrayList<PathCalculationThread>();
			// Splits the list into threadNum slices of size/threadNum + 1, so the last slice
			// absorbs the remainder; e.g. 10 paths and 4 threads give a gap of 3 and ranges 0-3,
			// 3-6, 6-9, 9-10.
			if(multithread) gap = gap / threadNum + 1;
			else{
				// Single-threaded runs overwrite threadNum so one thread covers the whole list.
				threadNum = 1;
				gap = possiblePaths.size();
			}
			for(int i = 0; i < threadNum; i++){
				int start = i * gap;
				int end = start + gap;
				// Clamps the slice end; with more threads than paths a later slice can start past
				// the end and then runs zero iterations, but it still writes its own csv file.
				if(end >= possiblePaths.size()) end = possiblePaths.size();
				PathCalculationThread thread = new PathCalculationThread(start, end, i + 1);
				allThreads.add(thread);
				thread.start();
			}
			finished = false;

			// Polls every 100 ms until every worker reports complete; finished is set only after a
			// full pass sees no unfinished worker.
			while(finished == false){
				boolean allFinish = true;
				for(PathCalculationThread calculator : allThreads ){
					if(!calculator.isFinished()){
						allFinish = false;
						break;
					}
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
				finished = allFinish;
			}

			allThreads = null;
		}
	}

	/**
	 * Runs an iterative Dijsktra exe and calculates the paths 
	 * parameters returning them to the caller to be displayed on screen if needed.
	 */
	private void runForDijstra() throws AbstractException{
		mode = PATH_CALCULATION_MODE;
		lastPathCalculationResults.clear();
		PathNode contextNode = null;
		ArrayList<IPrmAttribute> path = new ArrayList<IPrmAttribute>();
		Hashtable<IPrmAttribute, PathNode> table = new Hashtable<IPrmAttribute, PathNode>(); 
		Comparator<PathNode> c = new Comparator<PathNode>(){
			public int compare(PathNode o1, PathNode o2) {
				if(o1.key > o2.key) return 1;
				if(o1.key < o2.key) return -1;
				return 0;
			}
		};
		MaxHeap<PathNode> heap = new MaxHeap<PathNode>(c);
		ArrayList<BiTuple<IPrmAttribute, PathNode> > heapNext = 
				new ArrayList<BiTuple<IPrmAttribute, PathNode> >();
		for(IPrmClass iprmClass : iprmClasses){
			for(IPrmAttribute _iAttribute : iprmClass.getIPrmAttributes()){
				if(!table.containsKey(_iAttribute)){
					PathNode pathNode = new PathNode(_iAttribute, new ArrayList<IPrmAttribute>());
					// Every attribute starts at -100, below any reachable value, so nodes never
					// improved by a positive value are skipped rather than expanded.
					pathNode.key = -100;
					heap.add(pathNode);
					if(_iAttribute == source) contextNode = pathNode;
					table.put(_iAttribute, pathNode);
				}
			}
		}
		if(contextNode != null ){
			// The source gets key 1, above all other nodes, so after buildMaxHeap it is the root
			// that the following pop removes while contextNode already refers to it.
			contextNode.key = 1;
			heap.buildMaxHeap();

			heap.pop();
			int iteration = 1;
			while(!heap.isEmpty() || !heapNext.isEmpty()){
				if(interrupt) return;
				//skip nodes that have not been reached with a positive value
				while((!heap.isEmpty()) && contextNode.key <= 0) {
					contextNode = heap.pop();
				}
				//heap exhausted: start the next iteration from the best pending alternative of each attribute
				if(heap.isEmpty() && !heapNext.isEmpty()){
					iteration++;
					Hashtable<IPrmAttribute, BiTuple<IPrmAttribute, PathNode> > sorter = new Hashtable<IPrmAttribute, BiTuple<IPrmAttribute, PathNode> >();
					for(BiTuple<IPrmAttribute, PathNode> tuple : heapNext){
						if(sorter.containsKey(tuple.firstParameter)){
							BiTuple<IPrmAttribute, PathNode> value = sorter.get(tuple.firstParameter);
							// Keeps the higher-keyed tuple when several alternatives exist for the
							// same attribute.
							if(value.secondParameter.key < tuple.secondParameter.key){
								sorter.remove(tuple.firstParameter);
								sorter.put(tuple.firstParameter, tuple);
							}
						}else{
							sorter.put(tuple.firstParameter, tuple);
						}
					}
					table.clear();
					for(IPrmClass iPrmClass : iprmClasses){
						for(IPrmAttribute _iAttribute : iPrmClass.getIPrmAttributes()){
							if(sorter.containsKey(_iAttribute)){
								BiTuple<IPrmAttribute, PathNode> matchTuple = sorter.get(_iAttribute);
								// Only the chosen tuple leaves heapNext; the weaker alternatives
								// for that attribute stay pending for later iterations.
								heapNext.remove(matchTuple);
								table.remove(_iAttribute);
								table.put(matchTuple.firstParameter, matchTuple.secondParameter);
								heap.add(matchTuple.secondParameter);
							}else{
								PathNode pathNode = new PathNode(_iAttribute, new ArrayList<IPrmAttribute>());
								pathNode.key = -100;
								heap.add(pathNode);
								table.put(_iAttribute, pathNode);
							}
						}
					}
					sorter.clear();
					sorter = null;
					if(!heap.isEmpty()) contextNode = heap.pop();
				}
				if(heap.isEmpty() && heapNext.isEmpty()) break;
				path.clear();
				path.addAll(contextNode.path);
				path.add(contextNode.iAttribute);
				SmileAdapter sm = new SmileAdapter(iprmClasses, path, keeps, null);
				for( IPrmAttributeKinship kinship : contextNode.iAttribute.getChildIPrmAttributeKinships()){
					if(!path.contains(kinship.getChildIPrmAttribute()) && 
							!keeps.contains(kinship.getChildIPrmAttribute().getAttribute())){
						try{
							ArrayList<IPrmAttribute> calcPath = new ArrayList<IPrmAttribute>(path);
							calcPath.add(kinship.getChildIPrmAttribute());
							PathNode childNode = table.get(kinship.getChildIPrmAttribute());
							sm.addToPath(kinship.getChildIPrmAttribute());
							double[] calculatedValues = sm.getCalculatedValues(kinship.getChildIPrmAttribute());
							// Improvement rule: a higher first calculated value replaces the
							// child's key and path; the old positive key is saved in heapNext as a
							// fallback.
							if(calculatedValues[0] > childNode.key){
								if(childNode.key > 0){
									PathNode node = new PathNode(kinship.getChildIPrmAttribute(), new ArrayList<IPrmAttribute>(childNode.path));
									node.key = childNode.key;
									heapNext.add(new BiTuple<IPrmAttribute, PathNode>(kinship.getChildIPrmAttribute(), node));
								}
								childNode.key = calculatedValues[0];
								// The heap is rebuilt after every key change because keys are
								// mutated in place.
								heap.buildMaxHeap();	
								// The source keeps an empty path so its own key and path are never
								// overwritten by a cycle back to it.
								if(childNode.iAttribute != source){
									childNode.path.clear();
									childNode.path.addAll(path);
								}
							}else if(calculatedValues[0] > 0){
								PathNode node = new PathNode(kinship.getChildIPrmAttribute(), new ArrayList<IPrmAttribute>(path));
								node.key = calculatedValues[0];
								heapNext.add(new BiTuple<IPrmAttribute, PathNode>(kinship.getChildIPrmAttribute(), node));
							}
							// Every path that reaches the target is recorded, even when it does
							// not improve the target's key.
							if(kinship.getChildIPrmAttribute() == target) possiblePaths.add(calcPath);
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
				}
				sm.deleteAllNodes();
				sm = null;
				// Stops once enough target paths have been found, but never during the first
				// iteration; heapNext is cleared so the outer loop ends.
				if(!(possiblePaths.size() < totalPaths || iteration <= 1)){
					heapNext.clear();
					break;
				}
				contextNode = heap.pop();
			}
			// Values for the collected paths are calculated by one worker, and this thread blocks
			// until it reports completion.
			PathCalculationThread thread = new PathCalculationThread(0, possiblePaths.size(), 1);
			thread.start();
			while(!thread.isFinished())
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			finished = true;
		};
	}

	/**
	 * Interrupts the execution of the entire calculus
	 */
	public void interruptExecution(){
		if(calculationType == ITERATIVE_DIJKSTRA_CALCULATION){
			// For Dijkstra runs, the paths found so far are calculated and written before the
			// interrupt flag is set, so the worker is not stopped early by that flag.
			PathCalculationThread thread = new PathCalculationThread(0, possiblePaths.size(), 1);
			thread.start();
			while(!thread.isFinished())
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
		}
		interrupt = true;
	}

	/**
	 * @return the number of Paths that have been processed 
	 */
	public int getNumberOfProcessedPaths(){
		switch(calculationType){
		case ALL_PATHS_CALCULATION: return numberOfProcessedPaths;
		case ITERATIVE_DIJKSTRA_CALCULATION: return possiblePaths.size();
		default: return numberOfProcessedPaths;	
		}
	}

	/**
	 * Determines whether this engine is currently performing a path search
	 * @return true if the mode matches, false otherwise
	 */
	public boolean isPathSearchMode(){
		if(mode == PATH_SEARCH_MODE) return true;
		return false;
	}

	/**
	 * Determines whether this engine is currently performing a path calculation
	 * @return true if the mode matches, false otherwise
	 */
	public boolean isPathCalculationMode(){
		if(mode == PATH_CALCULATION_MODE) return true;
		return false;
	}

	/**
	 * 
	 * @return path search mode
	 */
	public int getMode(){
		return mode;
	}

	/**
	 * Returns an int value of this engines type/mode
	 * @return the int type of this engine's mode
	 */
	public int getCalculationType(){
		return calculationType;
	}

	/**
	 * @return the total number of paths between source and target 
	 */
	public int getTotalPaths(){
		switch(calculationType){
		case ALL_PATHS_CALCULATION: return possiblePaths.size();
		case ITERATIVE_DIJKSTRA_CALCULATION: return totalPaths;
		default: return numberOfProcessedPaths;	
		}
	}

	/**
	 * Returns whether the thread is finished or not.
	 * @return true if the thread is finished, false if it is still alive.
	 */
	public boolean isFinished(){
		return finished;
	}

	/**
	 * @return true if the computation has been requested to interrupt, false otherwise.
	 */
	public boolean isExecutionInterrupted(){
		return interrupt;
	}

	/**
	 * Returns all observed variables.
	 * @return The observed variables for this engine.
	 */
	public ArrayList<Attribute> getKeeps() {
		return keeps;
	}

	/**
	 * @return the possible paths calculated between a source and a target node.
	 */
	public ArrayList<ArrayList<IPrmAttribute>> getPossiblePaths(){
		return possiblePaths;
	}

	/**
	 * @return true if genie files are to be saved.
	 */
	public boolean isSaveGenieFiles(){
		return saveGenieFiles;
	}

	/**
	 * Synchronized because several workers append to the shared result list at the same time.
	 */
	private synchronized void addToCalculatedPaths(PrmCalculationPath cpath){
		lastPathCalculationResults.add(cpath);
	}

	private class PathCalculationThread extends Thread{
		private int startNum;
		private int endNum;
		private volatile boolean complete;
		private int number;
		private int fileNumber = 1;
		private StringBuilder tableBody = new StringBuilder();

		public PathCalculationThread(int startNum, int endNum, int nubmer){
			super(threadGroup, new StringBuilder("PathCalculationThread").append(nubmer).toString());
			this.startNum = startNum;
			this.endNum = endNum;
			this.number = nubmer;
		}

		public void run(){
			int records = 0;
			String fileName = null;
			SmileAdapter sm = null;
			// An interrupt marks the worker complete so that polling loops stop waiting, then
			// returns without writing the remaining rows.
			for(int i = startNum; i < endNum; i++){
				if(interrupt){
					complete = true;
					interrupt();
					return;
				}
				ArrayList<IPrmAttribute> path = possiblePaths.get(i);
				boolean isProblematic = false;
				Hashtable<IPrmAttribute, double[]> pathValues = new Hashtable<IPrmAttribute, double[]>();
				PrmCalculationPath cpath = null;
				// headerAttributes is widened to the longest path seen so far, so the csv header
				// gets one AttributeN column per path position.
				synchronized(PathCalculationsThreadController.this){ if(path.size() > headerAttributes) headerAttributes = path.size(); }
				try {
					String genieFileName = null;
					// Each path gets its own network file named file_i, where i is the index of
					// the path in the list.
					if(file != null && saveGenieFiles) genieFileName = new StringBuilder(file).append("_").append(i).toString();
					sm = new SmileAdapter(iprmClasses, path, keeps, genieFileName);		
					for( IPrmAttribute iAttribute : path ){
						double[] calculatedValues = sm.getCalculatedValues(iAttribute);
						pathValues.put(iAttribute, calculatedValues);
					}
					sm.deleteAllNodes();
					cpath = new PrmCalculationPath(i, source, target, pathValues, path);
					addToCalculatedPaths(cpath);
					sm = null;
					pathValues = null;
				} catch (AbstractException ex) {
					// An allocation failure stops all workers through the shared interrupt flag
					// and is stored for getException; other failures mark only this path as
					// problematic.
					if(ex.getMessage() != null && ex.getMessage().contains("bad allocation")){
						interrupt = true;
						exception = ex;
					}
					isProblematic = true;
				} catch (RuntimeException ex) {
					// An unchecked failure marks this path as problematic and is stored for
					// getException, so the worker still reaches complete.
					exception = ex;
					isProblematic = true;
				} finally {
					// The network's nodes are released also when the path failed after the
					// adapter was made.
					if(sm != null) sm.deleteAllNodes();
					sm = null;
				}
				synchronized(PathCalculationsThreadController.this){ numberOfProcessedPaths++; }
				records++;
				// Rows are produced even when saveGenieFiles is false, as long as a file name is
				// given; the table header, however, is built only when both are set.
				if(file != null) {
					StringBuilder row = new StringBuilder();
					if(!isProblematic) 
						try{
							row.append(i);
							row.append(sep);
							row.append(source.getParentIPrmClass().getName()).append(".").append(source.getName());
							row.append(sep);
							row.append(target.getParentIPrmClass().getName()).append(".").append(target.getName());
							row.append(sep);
							row.append(cpath.getUnRoundedValuesString(target));
							for( IPrmAttribute iAttribute : path ){
								row.append(sep);
								row.append(cpath.getUnRoundedValuesString(iAttribute));
							}
						}catch(Exception e){
							row = new StringBuilder();
							row.append(i);
							row.append(sep);
							row.append("problematic path");
						}								
						else{
							row.append(i);
							row.append(sep);
							row.append("problematic path");
						}
					tableBody.append(row.toString());
					tableBody.append(lineSep);
					// A csv file is written once MAX_RECORDS_IN_EXCEL rows have accumulated;
					// names follow file_thread_part.csv, e.g. file_2_3.csv for the third file of
					// thread 2.
					if(records >= MAX_RECORDS_IN_EXCEL){
						records = 0;
						fileName = new StringBuilder(file).append("_")
								.append(number).append("_").append(fileNumber).append(".csv").toString();
						StringBuilder fileTableHeader = new StringBuilder(tableHeader.toString());
						for( int j = 0; j < headerAttributes; j++){
							int num = j+1;
							fileTableHeader.append("Attribute").append(num);
							fileTableHeader.append(sep);
						}
						iprm.createExcelFile( new StringBuilder(fileTableHeader.toString())
								.append(lineSep)
								.append(tableBody.toString()).toString(), fileName);
						tableBody = new StringBuilder();
						fileNumber++;
					}
				}
			}
			// The remaining rows are flushed at the end, even when there are none; a null file
			// means no output, so nothing is written then.
			fileName = new StringBuilder(String.valueOf(file)).append("_")
					.append(number).append("_").append(fileNumber).append(".csv").toString();
			StringBuilder fileTableHeader = new StringBuilder(tableHeader.toString());
			for( int j = 0; j < headerAttributes; j++){
				int num = j+1;
				fileTableHeader.append("Attribute").append(num);
				fileTableHeader.append(sep);
			}
			if(file != null) iprm.createExcelFile( new StringBuilder(fileTableHeader.toString()).append(lineSep)
					.append(tableBody.toString()).toString(), fileName);
			fileTableHeader = null;
			tableBody = null;
			complete = true;
		}

		private boolean isFinished(){
			return complete;	
		}

		public StringBuilder getTableBody(){
			return tableBody;
		}
	}

	/**
	 * Returns the exception that stopped the calculation
	 * @return the last exception thrown
	 */
	public Exception getException() {
		return exception;
	}

	/**
	 * Finds all possible paths between start node and goal Node.
	 * @param startAttribute The start node of the path.
	 *	@param goalAttribute  The end node of the path (Goal Node). 
	 * @return The calculated possible paths.
	 */
	private ArrayList<ArrayList<IPrmAttribute>> getPossiblePaths(IPrmAttribute startAttribute, IPrmAttribute goalAttribute, ArrayList<Attribute> keeps, int depth){
		getPathsTillGoal(startAttribute, goalAttribute, keeps, new ArrayList<IPrmAttribute>(), possiblePaths, depth);
		return possiblePaths;
	}

	/**
	 * Recursively collects the paths from the start node to the goal node
	 * @param startAttribute start Node.
	 * @param goalAttribute Goal Node
	 * @param keeps keep variables of the BayesNet
	 * @param path the current path to fill up
	 * @param list the list of all paths to fill up if goal is reached.
	 * @param depth the maximum path length
	 */
	private void getPathsTillGoal(IPrmAttribute startAttribute, IPrmAttribute goalAttribute,
			ArrayList<Attribute> keeps, ArrayList<IPrmAttribute> path, ArrayList<ArrayList<IPrmAttribute>> list, int depth){
		if(interrupt) return;
		// A node already on the current path is skipped, so cycles are never followed.
		if(path.contains(startAttribute)) return;
		if(startAttribute == goalAttribute){
			path.add(goalAttribute);
			list.add(path);
			return;
		}
		// depth limits how many nodes come before the goal; a path may therefore hold up to depth
		// + 1 attributes.
		if(path.size() >= depth) return;
		ArrayList<IPrmAttributeKinship> childIPrmAttributeKinships = startAttribute.getChildIPrmAttributeKinships();
		for(int i = 0; i < childIPrmAttributeKinships.size(); i++){
			if(interrupt) return;
			IPrmAttributeKinship iKinship = childIPrmAttributeKinships.get(i);
			IPrmAttribute childAttribute = iKinship.getChildIPrmAttribute();
			if(path.contains(childAttribute)) continue;
			// Children whose attribute is a keep variable are never traversed.
			if(keeps.contains(childAttribute.getAttribute())) continue;
			path.add(startAttribute);
			// Each recursive call gets a copy of the path, so completed paths added to the list
			// are not changed by later backtracking.
			getPathsTillGoal(childAttribute, goalAttribute, keeps, new ArrayList<IPrmAttribute>(path), list, depth);
			path.remove(startAttribute);	
		}
	}
}
