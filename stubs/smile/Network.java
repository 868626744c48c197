// Replaces the Network class of the native SMILE network library. Written from this project's
// callers (SmileAdapter, ContinuousSmileAdapter); it offers only the members they use.
//
// - Node types: 18 = CPT node; 146 = noisy-MAX node, which the callers fill with a full CPT, so it
//   is treated exactly like 18; 4 = equation node. CPT and equation nodes cannot be connected.
//   Handles are never reused; addNode(type) gives the id "Node<n>", skipping ids already taken.
// - A new CPT node has the outcomes "Default0" and "Default1". addOutcome appends; deleteOutcome
//   shifts later outcomes down and refuses to leave fewer than two outcomes.
// - Parent order is addArc order. Definition layout: one column per parent combination with the
//   child's outcome fastest inside it; the LAST parent added varies fastest, the first slowest:
//   index = ((p0*S1 + p1)*S2 + ... + p[n-1])*Schild + c. Evidence in SmileAdapter: the weighted
//   AVG table gives weight w1 to header position 0, the fastest position of
//   getHeadersForAggregationNode, and both call sites pass as w1 the weight of the parent added
//   second; only this layout makes the AVG tree the plain mean (MAX/MIN/AVG tables are symmetric).
// - Changing a node's outcomes or parents resets its definition and its children's to uniform;
//   the callers set every definition after the structure it depends on is complete.
// - Discrete inference is exact (junction tree, see discrete()).
// - An equation node's value is {v}, one entry (the callers read entry 0 when there are at most
//   two). Bounds are stored and written to file, never used to clamp.
package smile;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.PriorityQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class Network {
	private static final int CPT = 18, NOISY_MAX = 146, EQUATION = 4;
	private static final String ID = "[A-Za-z][A-Za-z0-9_]*";
	private static final Pattern NUMBER = Pattern.compile("(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?"), NAME = Pattern.compile("[A-Za-z_]\\w*");

	private static final class Node {
		int handle, type, ev = -1, var;
		String id, name, eq;
		boolean target, eqExplicit;
		ArrayList<String> outcomes = new ArrayList<String>();
		ArrayList<Node> parents = new ArrayList<Node>(), children = new ArrayList<Node>(), refs;
		double[] def, value;
		Ex ast;
		double lower = Double.NaN, upper = Double.NaN;

		boolean isEq() { return type == EQUATION; }
	}

	private final LinkedHashMap<Integer, Node> nodes = new LinkedHashMap<Integer, Node>();
	private final Hashtable<String, Node> byId = new Hashtable<String, Node>();
	private int nextHandle = 0, nextAutoId = 0;
	private boolean upToDate = false;

	public int addNode(int type) {
		while (byId.containsKey("Node" + nextAutoId)) nextAutoId++;
		return addNode(type, "Node" + nextAutoId++);
	}

	public int addNode(int type, String id) {
		if (type != CPT && type != NOISY_MAX && type != EQUATION) throw new SMILEException("unsupported node type " + type);
		if (id == null || !id.matches(ID)) throw new SMILEException("invalid node id '" + id + "'");
		if (byId.containsKey(id)) throw new SMILEException("duplicate node id " + id);
		Node n = new Node();
		n.handle = nextHandle++;
		n.type = type;
		n.id = n.name = id;
		// New CPT nodes get the outcomes Default0 and Default1 in this stub, while SMILE names
		// them State0 and State1.
		if (n.isEq()) autoEquation(n);
		else n.outcomes.addAll(Arrays.asList("Default0", "Default1"));
		nodes.put(n.handle, n);
		byId.put(id, n);
		upToDate = false;
		return n.handle;
	}

	public void deleteNode(int handle) {
		Node n = node(handle);
		for (Node p : n.parents) p.children.remove(n);
		for (Node c : n.children) {
			c.parents.remove(n);
			c.def = null;
			if (c.isEq() && (!c.eqExplicit || c.refs.contains(n))) autoEquation(c);
		}
		nodes.remove(handle);
		byId.remove(n.id);
		upToDate = false;
	}

	public void setNodeName(int handle, String name) { node(handle).name = name; }
	public void setNodeName(String id, String name) { node(id).name = name; }
	public String getNodeName(String id) { return node(id).name; }
	public String getNodeId(int handle) { return node(handle).id; }
	public int[] getAllNodes() { return handles(nodes.values()); }
	public String[] getAllNodeIds() { return ids(nodes.values()); }

	public void addOutcome(int handle, String outcomeId) { addOutcome(node(handle), outcomeId); }
	public void addOutcome(String id, String outcomeId) { addOutcome(node(id), outcomeId); }

	private void addOutcome(Node n, String o) {
		cpt(n);
		if (o == null || !o.matches(ID)) throw new SMILEException("invalid outcome id '" + o + "' for node " + n.id);
		if (n.outcomes.contains(o)) throw new SMILEException("duplicate outcome id " + o + " in node " + n.id);
		n.outcomes.add(o);
		structureChanged(n);
	}

	public void deleteOutcome(int handle, int index) {
		Node n = cpt(node(handle));
		if (index < 0 || index >= n.outcomes.size())
			throw new SMILEException("outcome index " + index + " out of range in node " + n.id);
		if (n.outcomes.size() <= 2) throw new SMILEException("node " + n.id + " must keep at least two outcomes");
		n.outcomes.remove(index);
		if (n.ev == index) n.ev = -1;
		else if (n.ev > index) n.ev--;
		structureChanged(n);
	}

	/** The node's table and its children's tables change size: both go back to uniform. */
	private void structureChanged(Node n) {
		n.def = null;
		for (Node c : n.children) c.def = null;
		upToDate = false;
	}

	public void addArc(int parentHandle, int childHandle) { addArc(node(parentHandle), node(childHandle)); }
	public void addArc(String parentId, String childId) { addArc(node(parentId), node(childId)); }

	private void addArc(Node p, Node c) {
		checkArc(p, c);
		p.children.add(c);
		c.parents.add(p);
		c.def = null;
		if (c.isEq() && !c.eqExplicit) autoEquation(c);
		upToDate = false;
	}

	private void checkArc(Node p, Node c) {
		if (p == c) throw new SMILEException("arc from " + p.id + " to itself");
		if (p.isEq() != c.isEq()) throw new SMILEException("arc between an equation node and a CPT node: " + p.id + " -> " + c.id);
		if (c.parents.contains(p)) throw new SMILEException("duplicate arc " + p.id + " -> " + c.id);
		// a cycle appears exactly when the parent can already be reached from the child
		ArrayList<Node> stack = new ArrayList<Node>();
		HashSet<Node> seen = new HashSet<Node>();
		stack.add(c);
		while (!stack.isEmpty()) {
			Node x = stack.remove(stack.size() - 1);
			if (x == p) throw new SMILEException("arc " + p.id + " -> " + c.id + " would create a cycle");
			for (Node y : x.children)
				if (seen.add(y)) stack.add(y);
		}
	}

	public int[] getParents(int handle) { return handles(node(handle).parents); }
	public int[] getParents(String id) { return handles(node(id).parents); }
	public String[] getParentIds(int handle) { return ids(node(handle).parents); }
	public String[] getParentIds(String id) { return ids(node(id).parents); }

	/** Entries must be non-negative and each column must sum to 1 within 1e-3 (inference renormalises it). */
	public void setNodeDefinition(int handle, double[] definition) {
		Node n = cpt(node(handle));
		int size = tableSize(n), s = n.outcomes.size();
		if (definition == null || definition.length != size)
			throw new SMILEException("definition of " + n.id + " has the wrong size, expected " + size + " entries");
		for (int col = 0; col < size; col += s) {
			double sum = 0;
			for (int i = col; i < col + s; i++) {
				if (!(definition[i] >= 0) || Double.isInfinite(definition[i]))
					throw new SMILEException("definition of " + n.id + " has the invalid entry " + definition[i] + " at " + i);
				sum += definition[i];
			}
			if (Math.abs(sum - 1) > 1e-3)
				throw new SMILEException("column " + col / s + " of the definition of " + n.id + " sums to " + sum + ", not 1");
		}
		n.def = definition.clone();
		upToDate = false;
	}

	public double[] getNodeDefinition(int handle) { return table(cpt(node(handle))).clone(); }

	private static int tableSize(Node n) {
		long size = n.outcomes.size();
		for (Node p : n.parents) size *= p.outcomes.size();
		if (size > Integer.MAX_VALUE) throw new SMILEException("bad allocation: table of " + n.id + " would have " + size + " entries");
		return (int) size;
	}

	private static double[] table(Node n) {
		if (n.def != null) return n.def;
		double[] t = new double[tableSize(n)];
		Arrays.fill(t, 1.0 / n.outcomes.size());
		return t;
	}

	public void clearAllEvidence() {
		for (Node n : nodes.values()) n.ev = -1;
		upToDate = false;
	}

	public void setEvidence(int handle, String outcomeId) {
		Node n = cpt(node(handle));
		int i = n.outcomes.indexOf(outcomeId);
		if (i < 0) throw new SMILEException("node " + n.id + " has no outcome " + outcomeId);
		n.ev = i;
		upToDate = false;
	}

	public void setTarget(int handle, boolean target) {
		node(handle).target = target;
		upToDate = false;
	}

	/** Posterior per outcome (CPT node) or {value} (equation node); null until updateBeliefs has computed it. */
	public double[] getNodeValue(int handle) { return value(node(handle)); }
	public double[] getNodeValue(String id) { return value(node(id)); }
	private double[] value(Node n) { return upToDate && n.value != null ? n.value.clone() : null; }

	public void updateBeliefs() {
		upToDate = false;
		ArrayList<Node> eqs = new ArrayList<Node>(), cpts = new ArrayList<Node>();
		for (Node n : nodes.values()) {
			n.value = null;
			(n.isEq() ? eqs : cpts).add(n);
		}
		for (Node n : topological(eqs)) n.value = new double[] { eval(n.ast) };
		discrete(cpts);
		upToDate = true;
	}

	/** A table over variables v (cards c), the last variable varying fastest. */
	private static final class Factor {
		final int[] v, c;
		final double[] t;

		Factor(int[] v, int[] c) {
			this.v = v;
			this.c = c;
			t = new double[Arrays.stream(c).reduce(1, (x, y) -> x * y)];
		}

		/** Stride of each scope variable in this table, 0 where it is not in the table. */
		int[] stridesFor(int[] scope) {
			int[] st = new int[scope.length];
			for (int i = v.length - 1, s = 1; i >= 0; s *= c[i], i--)
				for (int k = 0; k < scope.length; k++)
					if (scope[k] == v[i]) st[k] = s;
			return st;
		}
	}

	/**
	 * Exact posteriors: a junction tree from a min-weight elimination order (variable elimination
	 * plus a backward pass), one tree per connected component of the network reduced by the
	 * evidence. With targets, only ancestors of targets and evidence are used (exact) and only
	 * targets and observed nodes get values. Written here because the jbayes-inference 0.0.3
	 * package (once in pom.xml) was tried and failed: its join tree throws NullPointerException when it
	 * has one clique (just A->B) or on some disconnected networks, and on random 2-7 node networks
	 * about 5% of its posteriors were off by up to 0.2 against full enumeration, even without
	 * evidence.
	 */
	private void discrete(ArrayList<Node> cpts) {
		boolean targeted = false;
		for (Node n : cpts) targeted |= n.target;
		ArrayList<Node> rel = cpts;
		if (targeted) { // keep the ancestors of targets and evidence; the other nodes are barren
			rel = new ArrayList<Node>();
			for (Node n : cpts)
				if (n.target || n.ev >= 0) rel.add(n);
			HashSet<Node> seen = new HashSet<Node>(rel);
			for (int i = 0; i < rel.size(); i++)
				for (Node p : rel.get(i).parents)
					if (seen.add(p)) rel.add(p);
		}
		ArrayList<Node> vars = new ArrayList<Node>(); // unobserved nodes are the variables 0..m-1
		for (Node n : rel)
			if (n.ev < 0) {
				n.var = vars.size();
				vars.add(n);
			} else {
				n.value = new double[n.outcomes.size()];
				n.value[n.ev] = 1;
			}
		int m = vars.size();
		int[] card = vars.stream().mapToInt(n -> n.outcomes.size()).toArray();

		// elimination order: always the variable whose clique is smallest (min weight); the sizes are
		// planned against the memory budget before any table is allocated
		ArrayList<HashSet<Integer>> adj = new ArrayList<HashSet<Integer>>();
		for (int i = 0; i < m; i++) adj.add(new HashSet<Integer>());
		for (Node n : rel) { // the unobserved members of a family are linked (moral graph)
			ArrayList<Node> fam = new ArrayList<Node>(n.parents);
			fam.add(n);
			for (Node x : fam)
				for (Node y : fam)
					if (x != y && x.ev < 0 && y.ev < 0) adj.get(x.var).add(y.var);
		}
		int[] ver = new int[m], pos = new int[m];
		int[][] clique = new int[m][];
		boolean[] done = new boolean[m];
		PriorityQueue<double[]> queue = new PriorityQueue<double[]>((a, b) -> Double.compare(a[0], b[0]));
		for (int i = 0; i < m; i++) queue.add(new double[] { weight(i, adj, card), i, 0 });
		double total = 0, limit = Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8 / 6);
		for (int k = 0; k < m; k++) {
			double[] top = queue.poll();
			while (done[(int) top[1]] || top[2] != ver[(int) top[1]]) top = queue.poll();
			int x = (int) top[1];
			total += top[0];
			if (total > limit)
				throw new SMILEException("bad allocation: the junction tree needs over " + (long) limit + " table entries");
			clique[k] = IntStream.concat(IntStream.of(x), adj.get(x).stream().mapToInt(y -> y)).toArray();
			for (int y : adj.get(x)) {
				adj.get(y).remove(x);
				for (int z : adj.get(x))
					if (z != y) adj.get(y).add(z);
				ver[y]++;
			}
			for (int y : adj.get(x)) queue.add(new double[] { weight(y, adj, card), y, ver[y] });
			done[x] = true;
			pos[x] = k;
		}

		ArrayList<Factor> factors = new ArrayList<Factor>();
		for (Node n : rel) {
			Factor f = reducedCpt(n);
			double max = Arrays.stream(f.t).max().getAsDouble();
			if (max <= 0) throw impossible();
			for (int i = 0; i < f.t.length; i++)
				f.t[i] /= max; // likelihoods only matter up to a constant; this keeps products from underflowing
			if (f.v.length > 0) factors.add(f);
		}
		// clique k belongs to the k-th eliminated variable; its separator is the rest of the clique,
		// and its parent is the clique of the separator variable eliminated first (none: a root)
		int[] up = new int[m];
		ArrayList<ArrayList<Factor>> inbox = new ArrayList<ArrayList<Factor>>();
		for (int k = 0; k < m; k++) {
			up[k] = -1;
			for (int i = 1; i < clique[k].length; i++)
				if (up[k] < 0 || pos[clique[k][i]] < up[k]) up[k] = pos[clique[k][i]];
			inbox.add(new ArrayList<Factor>());
		}
		for (Factor f : factors) {
			int k = m;
			for (int x : f.v) k = Math.min(k, pos[x]);
			inbox.get(k).add(f);
		}
		Factor[] phi = new Factor[m], msg = new Factor[m];
		for (int k = 0; k < m; k++) { // collect
			phi[k] = product(clique[k], cards(clique[k], card), inbox.get(k));
			int[] sep = Arrays.copyOfRange(clique[k], 1, clique[k].length);
			msg[k] = sumTo(phi[k], sep, cards(sep, card));
			if (!normalize(msg[k].t)) throw impossible();
			if (up[k] >= 0) inbox.get(up[k]).add(msg[k]);
		}
		Factor[] bel = new Factor[m];
		for (int k = m - 1; k >= 0; k--) { // distribute
			ArrayList<Factor> fs = new ArrayList<Factor>();
			fs.add(phi[k]);
			if (up[k] >= 0) {
				Factor r = sumTo(bel[up[k]], msg[k].v, msg[k].c);
				for (int i = 0; i < r.t.length; i++) r.t[i] = msg[k].t[i] == 0 ? 0 : r.t[i] / msg[k].t[i];
				fs.add(r);
			}
			bel[k] = product(clique[k], cards(clique[k], card), fs);
			phi[k] = null;
			normalize(bel[k].t);
			Node n = vars.get(clique[k][0]);
			if (!targeted || n.target) n.value = sumTo(bel[k], new int[] { clique[k][0] }, new int[] { card[clique[k][0]] }).t;
		}
	}

	private static SMILEException impossible() { return new SMILEException("evidence is impossible: its probability is 0"); }

	/** Size of the clique that eliminating x would create. */
	private static double weight(int x, ArrayList<HashSet<Integer>> adj, int[] card) {
		double w = card[x];
		for (int y : adj.get(x)) w *= card[y];
		return w;
	}

	private static int[] cards(int[] v, int[] card) { return Arrays.stream(v).map(x -> card[x]).toArray(); }

	/** The node's column-normalised table restricted to the evidence, over its unobserved family. */
	private static Factor reducedCpt(Node n) {
		ArrayList<Node> fam = new ArrayList<Node>(n.parents);
		fam.add(n);
		int k = fam.size(), s = n.outcomes.size(), base = 0, u = 0;
		int[] stride = new int[k];
		for (int i = k - 1, st = 1; i >= 0; st *= fam.get(i).outcomes.size(), i--) {
			stride[i] = st;
			if (fam.get(i).ev >= 0) base += fam.get(i).ev * st;
			else u++;
		}
		int[] v = new int[u], c = new int[u], fs = new int[u];
		for (int i = 0, j = 0; i < k; i++)
			if (fam.get(i).ev < 0) {
				v[j] = fam.get(i).var;
				c[j] = fam.get(i).outcomes.size();
				fs[j++] = stride[i];
			}
		double[] t = n.def, sums = new double[t == null ? 0 : t.length / s];
		for (int i = 0; i < sums.length * s; i++) sums[i / s] += t[i];
		Factor f = new Factor(v, c);
		int[] a = new int[u], idx = { base };
		int i = 0;
		do f.t[i++] = t == null ? 1.0 / s : t[idx[0]] / sums[idx[0] / s]; // a missing definition is uniform
		while (next(a, c, idx, new int[][] { fs }));
		return f;
	}

	/** Advances assignment a (last position fastest), moving each index idx[j] by its strides st[j]; false after the last. */
	private static boolean next(int[] a, int[] cards, int[] idx, int[][] st) {
		for (int k = a.length - 1; k >= 0; k--) {
			a[k]++;
			for (int j = 0; j < idx.length; j++) idx[j] += st[j][k];
			if (a[k] < cards[k]) return true;
			for (int j = 0; j < idx.length; j++) idx[j] -= st[j][k] * cards[k];
			a[k] = 0;
		}
		return false;
	}

	private static Factor product(int[] v, int[] c, ArrayList<Factor> fs) {
		Factor r = new Factor(v, c);
		int[][] st = new int[fs.size()][];
		for (int j = 0; j < st.length; j++) st[j] = fs.get(j).stridesFor(v);
		int[] a = new int[v.length], idx = new int[st.length];
		int i = 0;
		do {
			double x = 1;
			for (int j = 0; j < idx.length; j++) x *= fs.get(j).t[idx[j]];
			r.t[i++] = x;
		} while (next(a, c, idx, st));
		return r;
	}

	private static Factor sumTo(Factor f, int[] v, int[] c) {
		Factor r = new Factor(v, c);
		int[][] st = { r.stridesFor(f.v) };
		int[] a = new int[f.v.length], idx = new int[1];
		int i = 0;
		do r.t[idx[0]] += f.t[i++];
		while (next(a, f.c, idx, st));
		return r;
	}

	private static boolean normalize(double[] t) {
		double sum = 0;
		for (double x : t) sum += x;
		if (!(sum > 0)) return false;
		for (int i = 0; i < t.length; i++) t[i] /= sum;
		return true;
	}

	public String getNodeEquation(String id) { return eq(node(id)).eq; }

	/** Text "id=expression". Every node the expression names becomes a parent (arcs added in order of first use). */
	public void setNodeEquation(String id, String equation) {
		Node n = eq(node(id));
		int at = equation == null ? -1 : equation.indexOf('=');
		if (at < 0 || !equation.substring(0, at).trim().equals(n.id))
			throw new SMILEException("the equation of " + n.id + " must read '" + n.id + "=expression', not '" + equation + "'");
		Parser ps = new Parser(equation.substring(at + 1), n);
		Ex ast = ps.parse();
		// arcs into n create no path out of n, so all new arcs can be checked before any is added
		for (Node r : ps.refs) if (!n.parents.contains(r)) checkArc(r, n);
		for (Node r : ps.refs) if (!n.parents.contains(r)) addArc(r, n);
		n.eq = equation;
		n.ast = ast;
		n.refs = ps.refs;
		n.eqExplicit = true;
		upToDate = false;
	}

	public void setNodeEquationBounds(String id, double lower, double upper) {
		Node n = eq(node(id));
		n.lower = lower;
		n.upper = upper;
	}

	/** Until an equation is set explicitly it is "id=0", or "id=p1+...+pn" over the parents in arc order. */
	private void autoEquation(Node n) {
		String rhs = n.parents.isEmpty() ? "0" : String.join("+", ids(n.parents));
		Parser ps = new Parser(rhs, n);
		n.ast = ps.parse();
		n.refs = ps.refs;
		n.eq = n.id + "=" + rhs;
		n.eqExplicit = false;
	}

	/** Expression tree: c constant, v node value, n negation, + - * / ^ binary, f function call. */
	private static final class Ex {
		final char op;
		final double num;
		final Node ref;
		final String fn;
		final Ex[] a;

		Ex(char op, double num, Node ref, String fn, Ex... a) { this.op = op; this.num = num; this.ref = ref; this.fn = fn; this.a = a; }
	}

	private static double eval(Ex e) {
		switch (e.op) {
		case 'c': return e.num;
		case 'v': return e.ref.value[0];
		case 'n': return -eval(e.a[0]);
		case '+': return eval(e.a[0]) + eval(e.a[1]);
		case '-': return eval(e.a[0]) - eval(e.a[1]);
		case '*': return eval(e.a[0]) * eval(e.a[1]);
		case '/': return eval(e.a[0]) / eval(e.a[1]);
		case '^': return Math.pow(eval(e.a[0]), eval(e.a[1]));
		}
		double r = eval(e.a[0]);
		switch (e.fn) {
		case "Max":
			for (int i = 1; i < e.a.length; i++) r = Math.max(r, eval(e.a[i]));
			return r;
		case "Min":
			for (int i = 1; i < e.a.length; i++) r = Math.min(r, eval(e.a[i]));
			return r;
		case "Pow": return Math.pow(r, eval(e.a[1]));
		case "Abs": return Math.abs(r);
		case "Sqrt": return Math.sqrt(r);
		case "Exp": return Math.exp(r);
		default: return Math.log(r); // Ln
		}
	}

	/** sum := product (('+'|'-') product)*; product := unary (('*'|'/') unary)*; unary := ('-'|'+') unary | primary ('^' unary)? */
	private final class Parser {
		final String s;
		final Node self;
		final ArrayList<Node> refs = new ArrayList<Node>();
		int p;

		Parser(String s, Node self) { this.s = s; this.self = self; }

		Ex parse() {
			Ex e = sum();
			skip();
			if (p < s.length()) throw fail("unexpected '" + s.charAt(p) + "'");
			return e;
		}

		private Ex sum() {
			Ex e = product();
			while (true)
				if (eat('+')) e = new Ex('+', 0, null, null, e, product());
				else if (eat('-')) e = new Ex('-', 0, null, null, e, product());
				else return e;
		}

		private Ex product() {
			Ex e = unary();
			while (true)
				if (eat('*')) e = new Ex('*', 0, null, null, e, unary());
				else if (eat('/')) e = new Ex('/', 0, null, null, e, unary());
				else return e;
		}

		private Ex unary() {
			if (eat('-')) return new Ex('n', 0, null, null, unary());
			if (eat('+')) return unary();
			Ex e = primary();
			return eat('^') ? new Ex('^', 0, null, null, e, unary()) : e;
		}

		private Ex primary() {
			if (eat('(')) {
				Ex e = sum();
				if (!eat(')')) throw fail("missing ')'");
				return e;
			}
			String num = token(NUMBER);
			if (num != null) return new Ex('c', Double.parseDouble(num), null, null);
			String name = token(NAME);
			if (name == null) throw fail(p < s.length() ? "unexpected '" + s.charAt(p) + "'" : "unexpected end");
			if (eat('(')) {
				ArrayList<Ex> args = new ArrayList<Ex>();
				if (!eat(')')) {
					do args.add(sum());
					while (eat(','));
					if (!eat(')')) throw fail("missing ')' after the arguments of " + name);
				}
				int need = name.equals("Max") || name.equals("Min") ? 0 : name.equals("Pow") ? 2
						: Arrays.asList("Abs", "Sqrt", "Exp", "Ln").contains(name) ? 1 : -1;
				if (need < 0) throw fail("unsupported function " + name);
				if (need == 0 ? args.isEmpty() : args.size() != need)
					throw fail(name + " needs " + (need == 0 ? "at least one argument" : need + " argument(s)"));
				return new Ex('f', 0, null, name, args.toArray(new Ex[0]));
			}
			Node r = byId.get(name);
			if (r == null && (name.equals("Infinity") || name.equals("NaN"))) return new Ex('c', Double.parseDouble(name), null, null);
			if (r == null) throw fail("unknown identifier " + name);
			if (r == self) throw fail("the node refers to itself");
			if (!refs.contains(r)) refs.add(r);
			return new Ex('v', 0, r, null);
		}

		private String token(Pattern pattern) {
			Matcher m = pattern.matcher(s).region(p, s.length());
			if (!m.lookingAt()) return null;
			p = m.end();
			return m.group();
		}

		private void skip() { while (p < s.length() && Character.isWhitespace(s.charAt(p))) p++; }

		private boolean eat(char c) {
			skip();
			boolean found = p < s.length() && s.charAt(p) == c;
			if (found) p++;
			return found;
		}

		private SMILEException fail(String msg) { return new SMILEException("equation of " + self.id + ": " + msg + " in '" + s + "'"); }
	}

	/** Writes the network as XML to exactly this path (the callers add the extension themselves). */
	public void writeFile(String path) {
		// SMILE chooses the file format from the path's extension, but this stub always writes its
		// own XML layout, whatever the extension.
		if (path == null) throw new SMILEException("no file name given");
		try (Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8))) {
			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			w.write("<!-- Written by this project's pure-Java replacement of smile.Network. Probabilities: one column per\n"
					+ "     parent combination, child outcome fastest, last parent fastest, first parent slowest. -->\n");
			w.write("<network>\n");
			for (Node n : topological(nodes.values())) {
				String tag = n.isEq() ? "equation" : "cpt";
				StringBuilder sb = new StringBuilder("\t<").append(tag);
				sb.append(" id=\"").append(n.id).append("\" name=\"").append(xml(n.name)).append("\" type=\"").append(n.type).append('"');
				if (!Double.isNaN(n.lower) || !Double.isNaN(n.upper))
					sb.append(" lower=\"").append(n.lower).append("\" upper=\"").append(n.upper).append('"');
				sb.append(">\n");
				for (String o : n.outcomes) sb.append("\t\t<state id=\"").append(o).append("\" />\n");
				if (!n.parents.isEmpty()) sb.append("\t\t<parents>").append(String.join(" ", ids(n.parents))).append("</parents>\n");
				if (n.isEq()) sb.append("\t\t<definition>").append(xml(n.eq)).append("</definition>\n");
				else sb.append("\t\t<probabilities>").append(join(table(n))).append("</probabilities>\n");
				if (n.ev >= 0) sb.append("\t\t<evidence>").append(n.outcomes.get(n.ev)).append("</evidence>\n");
				if (value(n) != null) sb.append("\t\t<value>").append(join(n.value)).append("</value>\n");
				w.write(sb.append("\t</").append(tag).append(">\n").toString());
			}
			w.write("</network>\n");
		} catch (IOException e) { throw new SMILEException("cannot write " + path + ": " + e.getMessage()); }
	}

	private static String join(double[] t) { return Arrays.stream(t).mapToObj(Double::toString).collect(Collectors.joining(" ")); }

	private static String xml(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Kahn order of the given nodes; every parent of a given node must be given too. */
	private static ArrayList<Node> topological(Collection<Node> list) {
		Hashtable<Node, Integer> missing = new Hashtable<Node, Integer>();
		ArrayList<Node> order = new ArrayList<Node>();
		for (Node n : list) {
			missing.put(n, n.parents.size());
			if (n.parents.isEmpty()) order.add(n);
		}
		for (int i = 0; i < order.size(); i++)
			for (Node c : order.get(i).children) {
				Integer left = missing.get(c);
				if (left != null) {
					missing.put(c, left - 1);
					if (left == 1) order.add(c);
				}
			}
		return order;
	}

	private Node node(int handle) {
		Node n = nodes.get(handle);
		if (n == null) throw new SMILEException("no node with handle " + handle);
		return n;
	}

	private Node node(String id) {
		Node n = id == null ? null : byId.get(id);
		if (n == null) throw new SMILEException("no node with id " + id);
		return n;
	}

	private static Node cpt(Node n) {
		if (n.isEq()) throw new SMILEException("node " + n.id + " is an equation node, not a CPT node");
		return n;
	}

	private static Node eq(Node n) {
		if (!n.isEq()) throw new SMILEException("node " + n.id + " is a CPT node, not an equation node");
		return n;
	}

	private static int[] handles(Collection<Node> list) { return list.stream().mapToInt(n -> n.handle).toArray(); }
	private static String[] ids(Collection<Node> list) { return list.stream().map(n -> n.id).toArray(String[]::new); }
}
