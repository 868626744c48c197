/* Replaces the native network library's class (not served); written from this project's callers. Until the Bayesian calculation issue fills it, every member throws. */
package smile;
public class Network {
 public int addNode(int t){throw new UnsupportedOperationException();} public int addNode(int t,String id){throw new UnsupportedOperationException();} public void deleteNode(int h){throw new UnsupportedOperationException();}
 public void setNodeName(int h,String n){throw new UnsupportedOperationException();} public void setNodeName(String id,String n){throw new UnsupportedOperationException();} public String getNodeName(String id){throw new UnsupportedOperationException();}
 public String getNodeId(int h){throw new UnsupportedOperationException();} public void addOutcome(int h,String o){throw new UnsupportedOperationException();} public void addOutcome(String id,String o){throw new UnsupportedOperationException();}
 public void deleteOutcome(int h,int i){throw new UnsupportedOperationException();} public void addArc(int p,int c){throw new UnsupportedOperationException();} public void addArc(String p,String c){throw new UnsupportedOperationException();}
 public void setNodeDefinition(int h,double[] d){throw new UnsupportedOperationException();} public double[] getNodeDefinition(int h){throw new UnsupportedOperationException();} public void clearAllEvidence(){throw new UnsupportedOperationException();}
 public void setEvidence(int h,String o){throw new UnsupportedOperationException();} public void setTarget(int h,boolean t){throw new UnsupportedOperationException();} public void updateBeliefs(){throw new UnsupportedOperationException();}
 public double[] getNodeValue(int h){throw new UnsupportedOperationException();} public double[] getNodeValue(String id){throw new UnsupportedOperationException();}
 public String[] getParentIds(int h){throw new UnsupportedOperationException();} public String[] getParentIds(String id){throw new UnsupportedOperationException();}
 public int[] getParents(int h){throw new UnsupportedOperationException();} public int[] getParents(String id){throw new UnsupportedOperationException();}
 public String[] getAllNodeIds(){throw new UnsupportedOperationException();} public int[] getAllNodes(){throw new UnsupportedOperationException();} public void writeFile(String f){throw new UnsupportedOperationException();}
 public String getNodeEquation(String id){throw new UnsupportedOperationException();} public void setNodeEquation(String id,String e){throw new UnsupportedOperationException();} public void setNodeEquationBounds(String id,double l,double u){throw new UnsupportedOperationException();}
}
