/*
 * Runs a text console over one IPrm model: main reads standard input line by line and hands each
 * command to run. run splits the line on whitespace and lets command dispatch on the first word,
 * turning any exception into a printed line so that the loop carries on. The helpers object,
 * attribute, state and reference turn names typed on the line into model elements, or throw an
 * AbstractException that run prints. Path searches, sampling and source impact are polled until
 * they report finished before their results are printed. show and values print the current
 * objects, links, evidence and calculated values.
 */
package norteren;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

import abstractmodeller.model.prm.Attribute;
import abstractmodeller.model.prm.Cpd.CpmState;
import abstractmodeller.model.prm.OCLInvariant;
import abstractmodeller.model.prm.PrmClass;
import abstractmodeller.model.prm.ReferenceSlot;
import abstractmodeller.throwables.exceptions.AbstractException;
import abstractmodeller.utilities.BiTuple;
import abstractmodeller.utilities.Matrix;
import abstractmodeller.utilities.Serializer;
import norteren.datacontainers.EvidenceResolver;
import norteren.model.iprm.IPrm;
import norteren.model.iprm.IPrmAttribute;
import norteren.model.iprm.IPrmAttributeKinship;
import norteren.model.iprm.IPrmClass;
import norteren.model.iprm.IPrmReference;
import norteren.model.iprm.PrmCalculationPath;
import norteren.model.iprm.XMLMapping;

/**
 * The start: reads commands from standard input, one a line, runs each through IPrm and prints
 * what came back. A failing command prints its message and the next line is read.
 * Usage: java norteren.Main [META_MODEL_FILE] &lt; commands
 */
public class Main {
	/**
	 * Polling limit in milliseconds (600000, ten minutes) for the sampling wait in calculate and
	 * for printPaths.
	 */
	private static final long WAIT_LIMIT = 600000;
	/**
	 * Every command reads and changes this one instance, so objects, evidence and settings carry
	 * over from line to line.
	 */
	private final IPrm iprm = IPrm.getIPrm();

	public static void main(String[] args) throws Exception {
		Main main = new Main();
		// The optional argument goes through run as an ordinary "meta" command, so a load failure
		// is printed and standard input is still read.
		if (args.length > 0) {
			main.run("meta " + args[0]);
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		// Reading stops at end of input or at a line that trims to exactly "quit".
		while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
			line = line.trim();
			// Blank lines and lines starting with # are skipped without echo; other lines are
			// echoed with "> " so each output block shows which command produced it.
			if (!line.isEmpty() && !line.startsWith("#")) {
				System.out.println("> " + line);
				main.run(line);
			}
		}
		// System.exit ends the JVM even if background calculation threads are still running.
		System.exit(0);
	}

	void run(String line) {
		try {
			// Runs of whitespace count as one separator, and main has already trimmed the line, so
			// a[0] is the command word.
			command(line.split("\\s+"));
		} catch (AbstractException e) {
			System.out.println(e.getTitle() + ": " + e.getMessage());
		} catch (Exception e) {
			// Catches everything else, such as ArrayIndexOutOfBoundsException for a missing
			// argument or NumberFormatException for a bad number, so one bad line never ends the
			// session.
			System.out.println("Failed: " + e);
		}
	}

	/**
	 * Arguments are read by position with no count check, so a command with too few words fails
	 * with an index exception that run reports.
	 */
	private void command(String[] a) throws Exception {
		switch (a[0]) {
		case "meta":
			// Checked before the load: change, obsolete, discrepancy and exception reports are
			// printed only when a model of objects already existed.
			boolean replacing = !iprm.getIPrmClasses().isEmpty();
			iprm.loadAbstractModelFromFile(new File(a[1]));
			if (replacing) {
				for (BiTuple<Object, IPrm.ChangeType> change : iprm.getChanges()) {
					System.out.println("change: " + change.secondParameter + " " + change.firstParameter);
				}
				System.out.println("obsolete: " + iprm.getObsolete());
				System.out.println("discrepancies: " + iprm.getPrmDiscrepancies());
				System.out.println("exceptions: " + iprm.getMetaModelReplacementExceptions());
			}
			System.out.println("classes: " + iprm.getPossibleIPrmsToCreate().size());
			break;
		case "resolve":
			// Every EvidenceResolver among the discrepancies is registered with addToResolvers
			// before the whole list is passed to removeDiscrepancies; the other discrepancies are
			// passed without a resolver.
			ArrayList<Object> discrepancies = iprm.getPrmDiscrepancies();
			for (Object d : discrepancies) {
				if (d instanceof EvidenceResolver) {
					iprm.addToResolvers(d);
				}
			}
			iprm.removeDiscrepancies(discrepancies);
			show(false);
			break;
		case "classes":
			for (PrmClass c : iprm.getPossibleIPrmsToCreate()) {
				System.out.println(c.getName());
				for (Attribute at : c.getAttributes()) {
					// CPD states are printed only when the attribute has a CPD, and the pOCL type
					// and statement only for pOCL attributes.
					System.out.println("  " + at.getName() + " " + at.getType()
							+ (at.getCpd() != null ? " " + at.getCpd().getStates() : "")
							+ (at.ispOCL() ? " " + at.getPOCLType() + " " + at.getpOCLStatement() : ""));
				}
				for (ReferenceSlot s : c.getReferenceSlots()) {
					System.out.println("  slot " + s);
				}
			}
			break;
		case "create":
			PrmClass kind = null;
			// The search does not stop at the first hit, so with duplicate class names the last
			// match is used; with no match nothing is created.
			for (PrmClass c : iprm.getPossibleIPrmsToCreate()) {
				if (c.getName().equals(a[1])) {
					kind = c;
				}
			}
			if (kind == null) {
				System.out.println("No class " + a[1]);
				break;
			}
			// The new object is renamed at once to the name given as the third word.
			iprm.renameIPrmClass(iprm.createIPrmClass(kind), a[2]);
			break;
		case "rename":
			iprm.renameIPrmClass(object(a[1]), a[2]);
			break;
		case "remove":
			iprm.removeIPrmClass(object(a[1]));
			break;
		case "clone":
			ArrayList<IPrmClass> toClone = new ArrayList<IPrmClass>();
			// All named objects are collected first and cloned in one call; the pairs printed are
			// original -> copy.
			for (int i = 1; i < a.length; i++) {
				toClone.add(object(a[i]));
			}
			for (BiTuple<IPrmClass, IPrmClass> pair : iprm.clone(toClone)) {
				System.out.println(pair.firstParameter.getName() + " -> " + pair.secondParameter.getName());
			}
			break;
		case "connect":
			// A fourth word names the slot label; without it connect takes the first slot listed.
			connect(object(a[1]), object(a[2]), a.length > 3 ? a[3] : null);
			break;
		case "disconnect":
			iprm.removeConnection(reference(object(a[1]), object(a[2])));
			break;
		case "existence":
			// With four words the probability is set on the link between two objects, as in
			// "existence s1 r1 0.8"; with three it is set on one object, as in "existence s1 0.8".
			if (a.length > 3) {
				iprm.setIPrmReferenceExistence(reference(object(a[1]), object(a[2])), Double.parseDouble(a[3]));
			} else {
				iprm.setIPrmClassExistence(object(a[1]), Double.parseDouble(a[2]));
			}
			break;
		case "state":
			IPrmAttribute stateAttribute = attribute(a[1]);
			iprm.setCpmState(stateAttribute, state(stateAttribute, a[2]));
			break;
		case "evidence":
			IPrmAttribute evidenceAttribute = attribute(a[1]);
			// n is the number of states, and the n*n numbers from a[4] on fill the matrix row by
			// row: index i goes to row i/n, column i%n. For n=2, a[4..7] fill (0,0), (0,1), (1,0),
			// (1,1). a[2] is the evidence name and a[3] the chosen state.
			int n = evidenceAttribute.getAttribute().getCpd().getStates().size();
			Matrix<Double> credibility = new Matrix<Double>(n, n, 0.0);
			for (int i = 0; i < n * n; i++) {
				credibility.setElementAt(i / n, i % n, Double.parseDouble(a[4 + i]));
			}
			iprm.addConcreteEvidence(evidenceAttribute, a[2], credibility, state(evidenceAttribute, a[3]));
			break;
		case "value":
			// The rest of the line is joined back with single spaces, so the value may itself
			// contain spaces.
			iprm.setContinuousEvidence(attribute(a[1]), rest(a, 2));
			break;
		case "math":
			iprm.setMathematicalEvidence(attribute(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
			break;
		case "clear":
			iprm.removeAllEvidences();
			break;
		case "check":
			System.out.println("can calculate: " + iprm.canCalculate());
			for (String h : iprm.getCalculationHinderances()) {
				System.out.println("  " + h);
			}
			for (String e : iprm.getExistenceEvaluation()) {
				System.out.println("  " + e);
			}
			break;
		case "sampling":
			// Only the words METROPOLIS_HASTINGS and REJECTION select those defaults; any other
			// word gives forward sampling, and the word itself is still passed on.
			if (a[1].equals("METROPOLIS_HASTINGS")) {
				iprm.setDefaultMetroPolisSamplingConfigurations();
			} else if (a[1].equals("REJECTION")) {
				iprm.setDefaultRejectionSamplingConfigurations();
			} else {
				iprm.setDefaultForwardSamplingConfigurations();
			}
			// a[2] is the first integer, and an optional a[3] replaces the current burn-in count;
			// every other setting is read back from iprm, so only these two change.
			iprm.setPOCLConfigurations(Integer.parseInt(a[2]), a.length > 3 ? Integer.parseInt(a[3]) : iprm.getBurnInSamples(),
					iprm.isExistenceActivated(), iprm.getDoubleEqualityRange(), a[1], iprm.getIntegerUniformJumpRange(),
					iprm.getIntegerPrunedUniformJumpStep(), iprm.getDoubleUniformJumpRange(), iprm.getBooleanJumpProbability(), false);
			break;
		case "deterministic":
			// Only the word "on" turns deterministic calculation on; any other word turns it off.
			iprm.setPoclDeterministicCalculation(a[1].equals("on"));
			break;
		case "calculate":
			// The optional second word is the output path; the tests show that such a path yields
			// .xdsl files beside it.
			iprm.calculateBayesianNetwork(a.length > 1 ? a[1] : null, null, null);
			// Sampling is polled only for pOCL models that are not calculated deterministically,
			// every 100 ms, until it finishes, is interrupted or WAIT_LIMIT passes.
			if (iprm.isPoclModel() && !iprm.isPoclDeterministicCalculation()) {
				long start = System.currentTimeMillis();
				while (!iprm.isSamplingFinished() && !iprm.isSamplingInterrupted() && System.currentTimeMillis() - start < WAIT_LIMIT) {
					Thread.sleep(100);
				}
				if (iprm.getSamplingException() != null) {
					System.out.println("Sampling failed: " + iprm.getSamplingException().getMessage());
				} else if (!iprm.isSamplingFinished()) {
					System.out.println("Sampling did not finish");
				}
			}
			// Values are printed even after a sampling failure or timeout, alongside the message.
			show(true);
			break;
		case "show":
			show(true);
			break;
		case "invariants":
			for (String problem : iprm.getLatestInvalidInvariantsDescription()) {
				System.out.println(problem);
			}
			break;
		case "influence":
			IPrmClass source = object(a[1]);
			BiTuple<ArrayList<IPrmClass>, ArrayList<Object>> influence = null;
			// The loop does not stop at the first hit, so the last invariant named a[2] wins; when
			// no invariant matches, a[2] is taken as an attribute name.
			for (OCLInvariant inv : source.getPrmClass().getAllPOCLInvariants()) {
				if (inv.getName().equals(a[2])) {
					influence = iprm.getConcreteInfluence(source, inv);
				}
			}
			if (influence == null) {
				influence = iprm.getConcreteInfluence(source, source.getAttributeByName(a[2]).getAttribute());
			}
			System.out.println("objects: " + influence.firstParameter);
			System.out.println("meta-model: " + influence.secondParameter);
			break;
		case "validate":
			IPrmAttribute validated = attribute(a[1]);
			// The words after the attribute are joined into one pOCL statement and checked against
			// that attribute's meta-model attribute.
			System.out.println(iprm.validatePOCLString(rest(a, 2), validated.getAttribute()) ? "valid" : "invalid");
			break;
		case "source":
			iprm.setSource(attribute(a[1]));
			break;
		case "target":
			iprm.setTarget(attribute(a[1]));
			break;
		case "paths":
			iprm.doPathCalculations(a[1], Integer.parseInt(a[2]), false, false);
			// printPaths blocks until the background search ends or times out, so paths and best
			// print completed results.
			printPaths();
			break;
		case "best":
			iprm.doHighestProbabilityPathCalculation(a[1], Integer.parseInt(a[2]), false);
			printPaths();
			break;
		case "space":
			System.out.println("space: " + iprm.spaceRequiredForGenieForPath(Integer.parseInt(a[1])) + " KB");
			break;
		case "impact":
			iprm.startCalculatingSourceImpact(Integer.parseInt(a[1]));
			// Polled every 50 ms with no time limit.
			while (!iprm.isSourceImpactThreadFinished()) {
				Thread.sleep(50);
			}
			for (IPrmClass c : iprm.getIPrmClasses()) {
				for (IPrmAttribute at : c.getIPrmAttributes()) {
					// Kinships are walked from each parent attribute's child list and printed as
					// parent -> child.
					for (IPrmAttributeKinship k : at.getChildIPrmAttributeKinships()) {
						if (k.isImpacted()) {
							System.out.println("impacted: " + k.getParentIPrmAttribute() + " -> " + k.getChildIPrmAttribute());
						}
					}
				}
			}
			break;
		case "save":
			iprm.saveToFile(new File(a[1]));
			break;
		case "open":
			// The first object read from the file is cast to IPrm and handed to the held instance
			// through substituteIPrm; the model is then printed without calculated values.
			iprm.substituteIPrm((IPrm) Serializer.loadObjectsFromFile(IPrm.class, new File(a[1])).get(0));
			show(false);
			break;
		case "export":
			iprm.exportToCsv(new File(a[1]));
			break;
		case "ecore":
			iprm.saveEcoreXMI(a[1]);
			break;
		case "import":
			XMLMapping mapping = iprm.getMapping(a[1], a[2]);
			// The error log and exception messages are printed before the objects created, each
			// shown with its meta-model class.
			System.out.println("error log: " + mapping.getErrorLog());
			for (String msg : mapping.getExceptionMsgs()) {
				System.out.println("exception: " + msg);
			}
			for (IPrmClass c : mapping.getIprmClasses()) {
				System.out.println("created: " + c.getName() + " (" + c.getPrmClass().getName() + ")");
			}
			break;
		case "ifelse":
			// "1", "2" and "3" pick the first three builders; any other word picks the fourth.
			switch (a[1]) {
			case "1": iprm.createIfElseTestCase(); break;
			case "2": iprm.createIfElseTestCase80000(); break;
			case "3": iprm.createIfElseTestCase40000_Connected(); break;
			default: iprm.createIfElseTestCase80000_Connected(); break;
			}
			System.out.println("objects: " + iprm.getIPrmClasses().size());
			break;
		default:
			System.out.println("Unknown command " + a[0]);
		}
	}

	private IPrmClass object(String name) throws AbstractException {
		// An unknown name becomes an AbstractException, so run prints a named reason for it.
		IPrmClass object = iprm.getIPrmClassByName(name);
		if (object == null) {
			throw new AbstractException("No object named " + name, "Unknown object");
		}
		return object;
	}

	private IPrmReference reference(IPrmClass first, IPrmClass second) throws AbstractException {
		// Links are compared by identity on either end, so the order of the two objects does not
		// matter; if several links join them, the first one listed is returned.
		for (IPrmReference r : first.getIPrmReferences()) {
			if (r.getParentIPrmClass() == second || r.getChildIPrmClass() == second) {
				return r;
			}
		}
		throw new AbstractException("No connection between " + first.getName() + " and " + second.getName(), "Unknown connection");
	}

	private IPrmAttribute attribute(String objectDotAttribute) throws AbstractException {
		// The split is at the last dot, so "a.b.Load" means object "a.b" and attribute "Load"; a
		// name with no dot, or an unknown attribute, throws.
		int dot = objectDotAttribute.lastIndexOf('.');
		IPrmAttribute attribute = dot < 0 ? null : object(objectDotAttribute.substring(0, dot)).getAttributeByName(objectDotAttribute.substring(dot + 1));
		if (attribute == null) {
			throw new AbstractException("No attribute " + objectDotAttribute, "Unknown attribute");
		}
		return attribute;
	}

	private CpmState state(IPrmAttribute attribute, String name) throws AbstractException {
		// Matched by exact, case-sensitive name among the CPD states of the attribute.
		for (CpmState s : attribute.getAttribute().getCpd().getStates()) {
			if (s.getName().equals(name)) {
				return s;
			}
		}
		throw new AbstractException("No state " + name + " in " + attribute.getName(), "Unknown state");
	}

	private static String rest(String[] a, int from) {
		// Joins a[from] onward with single spaces; ["value","s1.Cost","5","+","2"] from 2 gives "5
		// + 2", and from past the end gives "".
		StringBuilder text = new StringBuilder();
		for (int i = from; i < a.length; i++) {
			text.append(i > from ? " " : "").append(a[i]);
		}
		return text.toString();
	}

	/** Connects through the named slot, or the first available one; prints the refusal when there is none. */
	private void connect(IPrmClass one, IPrmClass other, String label) throws AbstractException {
		// The first slot that matches the label decides the outcome: if it is not AVAILABLE, the
		// refusal is printed and no later slot is tried.
		for (BiTuple<ReferenceSlot, IPrmClass.ConnectionAvailability> t : one.getPotentialReferenceSlots(other)) {
			if (label == null || label.equals(t.firstParameter.getLabel())) {
				if (t.secondParameter != IPrmClass.ConnectionAvailability.AVAILABLE) {
					System.out.println("Refused: " + t.firstParameter + " is " + t.secondParameter);
					return;
				}
				iprm.connectIPrmClasses(one, other, t.firstParameter);
				return;
			}
		}
		System.out.println("Refused: no slot joins " + one.getName() + " and " + other.getName());
	}

	/**
	 * values=false prints only structure, states and evidence; values=true adds calculated values,
	 * invariant means and derived relation ratios.
	 */
	private void show(boolean values) {
		for (IPrmClass c : iprm.getIPrmClasses()) {
			System.out.println(c.getName() + " (" + c.getPrmClass().getName() + ") existence " + c.getExistence());
			for (IPrmReference r : c.getIPrmReferences()) {
				// Only links where c is the parent are printed, so each link appears once, under
				// its parent.
				if (r.getParentIPrmClass() == c) {
					System.out.println("  -" + r.getLabel() + "-> " + r.getChildIPrmClass().getName());
				}
			}
			for (IPrmAttribute at : c.getIPrmAttributes()) {
				StringBuilder line = new StringBuilder("  ").append(at.getName());
				if (at.getCurrentCpmState() != null) {
					line.append(" state=").append(at.getCurrentCpmState().getName());
				}
				if (!at.getEvidences().isEmpty()) {
					line.append(" evidence=").append(at.getEvidences());
				}
				if (at.getContinuousEvidence() != null) {
					line.append(" value=").append(at.getContinuousEvidence());
				}
				if (values) {
					line.append(" :").append(values(at));
				}
				System.out.println(line);
			}
			if (values) {
				for (OCLInvariant inv : c.getPrmClass().getAllPOCLInvariants()) {
					// mean returns NaN when the invariant has no values.
					System.out.println("  invariant " + inv.getName() + " holds in " + mean(c.getInvariantValues(inv)));
				}
				Hashtable<ReferenceSlot, ArrayList<BiTuple<IPrmClass, Double>>> derived = c.getDeriverdRelationValuesInRatio();
				// When there are no derived relation values, that section is skipped.
				if (derived != null) {
					for (ReferenceSlot slot : derived.keySet()) {
						for (BiTuple<IPrmClass, Double> d : derived.get(slot)) {
							System.out.println("  derived " + slot.getLabel() + " -> " + d.firstParameter.getName() + " in " + d.secondParameter);
						}
					}
				}
			}
		}
	}

	private static String values(IPrmAttribute at) {
		double[] v = at.getCalculatedValues();
		// An attribute that has not been calculated prints " none".
		if (v == null) {
			return " none";
		}
		StringBuilder text = new StringBuilder();
		// Discrete non-pOCL values are printed one per state, paired by index up to the shorter of
		// the two lists; Load [0.3, 0.2, 0.5] prints " High=0.3000 Medium=0.2000 Low=0.5000".
		// Everything else is summarised as mean and count.
		if (at.getAttribute().isDiscreteType() && !at.ispOCL()) {
			ArrayList<CpmState> states = at.getAttribute().getCpd().getStates();
			for (int i = 0; i < v.length && i < states.size(); i++) {
				text.append(" ").append(states.get(i).getName()).append("=").append(String.format("%.4f", v[i]));
			}
			return text.toString();
		}
		ArrayList<Double> list = new ArrayList<Double>();
		for (double d : v) {
			list.add(d);
		}
		return " mean=" + String.format("%.4f", mean(list)) + " (" + v.length + " values)";
	}

	private static double mean(ArrayList<Double> values) {
		// Returns NaN for null or empty input rather than dividing by zero.
		if (values == null || values.isEmpty()) {
			return Double.NaN;
		}
		double sum = 0;
		for (Double d : values) {
			sum += d;
		}
		return sum / values.size();
	}

	private void printPaths() throws Exception {
		// Waits as in calculate, then prints any exception, followed by whatever results exist.
		long start = System.currentTimeMillis();
		while (!iprm.isPathCalculationFinished() && !iprm.isPathCalculationInterrupted() && System.currentTimeMillis() - start < WAIT_LIMIT) {
			Thread.sleep(100);
		}
		if (iprm.getPathCalculationException() != null) {
			System.out.println("Path calculation failed: " + iprm.getPathCalculationException().getMessage());
		}
		// Sorting a copy by the paths' natural order leaves the list returned by iprm in its own
		// order.
		ArrayList<PrmCalculationPath> paths = new ArrayList<PrmCalculationPath>(iprm.getLastPathCalculationResults());
		Collections.sort(paths);
		for (PrmCalculationPath path : paths) {
			StringBuilder line = new StringBuilder("path");
			for (IPrmAttribute element : path.getPathElements()) {
				line.append(" ").append(element.getParentIPrmClass().getName()).append(".").append(element.getName());
			}
			// Each path prints as its object.attribute steps followed by the target value string.
			System.out.println(line.append(" target=").append(path.getValueString(path.getTarget())));
		}
	}
}
