/*
 * Stand-in for the abstract modeller, the maker's separate program that draws meta-models and
 * writes them to files; it is not available. This class only builds the sample meta-models
 * through the replacement library's classes and writes each with Serializer.
 */
package abstractmodeller;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import abstractmodeller.model.prm.Attribute;
import abstractmodeller.model.prm.Attribute.AttributeType;
import abstractmodeller.model.prm.AttributeKinship;
import abstractmodeller.model.prm.OCLFunctionParameter.ParameterType;
import abstractmodeller.model.prm.OCLInvariant;
import abstractmodeller.model.prm.Prm;
import abstractmodeller.model.prm.PrmClass;
import abstractmodeller.model.prm.ReferenceSlot;
import abstractmodeller.model.prm.ReferenceSlot.Multiplicity;
import abstractmodeller.model.prm.SlotChainLink;
import abstractmodeller.throwables.exceptions.InvalidInputException;
import abstractmodeller.utilities.Serializer;

public class SampleMetaModels {

	/** Writes the sample meta-models into the folder given (default: example). */
	public static void main(String[] args) throws InvalidInputException {
		File folder = new File(args.length > 0 ? args[0] : "example");
		folder.mkdirs();
		save(bayesian(false), new File(folder, "bayes.prm"));
		save(bayesian(true), new File(folder, "bayes2.prm"));
		save(ifElse(), new File(folder, "ifelse.prm"));
		save(pocl(), new File(folder, "pocl.prm"));
	}

	public static void save(Prm prm, File file) throws InvalidInputException {
		Serializer.saveObjectsToFile(new ArrayList<Object>(Arrays.asList(prm)), file);
		System.out.println("wrote " + file);
	}

	/**
	 * Servers on routers, services running on servers. Server.Failure depends on its own Load and
	 * on its router's Health; Service.Availability on the Failure of all its servers (MAX);
	 * Service.Cost on the sum of its servers' Cost. The second version drops Server.Cost, the
	 * state Load=Medium and the slot backup.
	 */
	public static Prm bayesian(boolean secondVersion) {
		Prm prm = new Prm();
		PrmClass server = new PrmClass(1, "Server", null);
		PrmClass router = new PrmClass(2, "Router", null);
		PrmClass service = new PrmClass(3, "Service", null);
		prm.getPrmClasses().addAll(Arrays.asList(server, router, service));

		ReferenceSlot connectedTo = new ReferenceSlot(201, "connectedTo", server, router, Multiplicity.ONE, Multiplicity.ZEROPLUS);
		ReferenceSlot runsOn = new ReferenceSlot(202, "runsOn", service, server, Multiplicity.ONEPLUS, Multiplicity.ZEROPLUS);
		if (!secondVersion) {
			new ReferenceSlot(203, "backup", service, service, Multiplicity.ZEROONE, Multiplicity.ZEROONE);
		}

		Attribute load = new Attribute(11, server, "Load", "High", "Medium", "Low");
		if (secondVersion) {
			// High and Low keep their state ids, so evidence and states on them still match
			load.getCpd().getStates().remove(1);
		}
		load.setKeep(true);
		load.getCpd().setCpm(secondVersion ? new double[][] { { 0.3, 0.7 } } : new double[][] { { 0.3, 0.2, 0.5 } });
		Attribute failure = new Attribute(12, server, "Failure", "Yes", "No");
		Attribute health = new Attribute(21, router, "Health", "Good", "Bad");
		health.getCpd().setCpm(new double[][] { { 0.9, 0.1 } });
		Attribute availability = new Attribute(31, service, "Availability", "Up", "Down");

		new AttributeKinship(101, load, failure, new ArrayList<SlotChainLink>());
		new AttributeKinship(102, health, failure, chain(connectedTo, server));
		// columns: Load slowest, Health fastest
		failure.getCpd().setCpm(secondVersion
				? new double[][] { { 0.2, 0.8 }, { 0.6, 0.4 }, { 0.05, 0.95 }, { 0.3, 0.7 } }
				: new double[][] { { 0.2, 0.8 }, { 0.6, 0.4 }, { 0.1, 0.9 }, { 0.4, 0.6 }, { 0.05, 0.95 }, { 0.3, 0.7 } });
		AttributeKinship failures = new AttributeKinship(103, failure, availability, chain(runsOn, service));
		failures.setAggregationFunction(AttributeKinship.AggregationFunction.MAX);
		availability.getCpd().setCpm(new double[][] { { 0.1, 0.9 }, { 0.95, 0.05 } });

		Attribute serviceCost = new Attribute(32, service, "Cost", AttributeType.CONTINUOUS);
		if (!secondVersion) {
			Attribute serverCost = new Attribute(13, server, "Cost", AttributeType.CONTINUOUS);
			serverCost.setEquation("2+3", 0, 100);
			new AttributeKinship(104, serverCost, serviceCost, chain(runsOn, service)).setDefault(1, 0, 100);
			serviceCost.setEquation("Server.Cost*2+10", 0, 1000);
		} else {
			serviceCost.setEquation("10", 0, 1000);
		}
		return prm;
	}

	/**
	 * The classes and slot labels IfElseTest looks up (names are matched ignoring case), without
	 * attributes. A communication need has at least one actor (Ref1, owned by the need). The test
	 * models create the need first and link it last, so until then the check of all objects'
	 * multiplicities after each create and connect stops at that first object.
	 */
	public static Prm ifElse() {
		Prm prm = new Prm();
		PrmClass actor = new PrmClass(401, "Actor", null);
		PrmClass mps = new PrmClass(402, "MPS", null);
		PrmClass language = new PrmClass(403, "Language", null);
		PrmClass translation = new PrmClass(404, "LanguageTranslation", null);
		PrmClass address = new PrmClass(405, "Address", null);
		PrmClass need = new PrmClass(406, "CommunicationNeed", null);
		PrmClass referenceLanguage = new PrmClass(407, "ReferenceLanguage", null);
		prm.getPrmClasses().addAll(Arrays.asList(actor, mps, language, translation, address, need, referenceLanguage));

		new ReferenceSlot(501, "Ref6", actor, mps, Multiplicity.ZEROPLUS, Multiplicity.ZEROPLUS);
		new ReferenceSlot(502, "ownAddress", actor, address, Multiplicity.ZEROONE, Multiplicity.ZEROONE);
		new ReferenceSlot(503, "knowsAddress", actor, address, Multiplicity.ZEROPLUS, Multiplicity.ZEROPLUS);
		new ReferenceSlot(504, "Ref3", actor, referenceLanguage, Multiplicity.ZEROONE, Multiplicity.ZEROPLUS);
		new ReferenceSlot(505, "Ref1", need, actor, Multiplicity.ONEPLUS, Multiplicity.ZEROONE);
		new ReferenceSlot(506, "addressingLanguageqq", mps, language, Multiplicity.ZEROPLUS, Multiplicity.ZEROPLUS);
		new ReferenceSlot(507, "Ref3", actor, language, Multiplicity.ZEROPLUS, Multiplicity.ZEROPLUS);
		new ReferenceSlot(508, "Ref7", language, address, Multiplicity.ZEROONE, Multiplicity.ZEROONE);
		new ReferenceSlot(509, "Ref4", language, translation, Multiplicity.ZEROPLUS, Multiplicity.ZEROPLUS);
		new ReferenceSlot(510, "Ref8", referenceLanguage, need, Multiplicity.ZEROONE, Multiplicity.ZEROPLUS);
		return prm;
	}

	/**
	 * P-OCL: services running on servers (a server exists with probability 0.9). Server.load is
	 * normal(50, 10), Server.up bernoulli(0.9), Server.cores binomial(8, 0.5); Server.capacity is
	 * derived by OCL, as is Service.upServers over the slot runsOn; the derived slot spare gives
	 * the up servers a service does not run on; the invariant notOverloaded says load < 80.
	 * Server.power is a mathematical exponent worth 8 and Server.ways a mathematical factorial
	 * worth 6 until evidence is set.
	 */
	public static Prm pocl() {
		Prm prm = new Prm();
		PrmClass server = new PrmClass(601, "Server", null);
		PrmClass service = new PrmClass(602, "Service", null);
		prm.getPrmClasses().addAll(Arrays.asList(server, service));
		server.setExistence(0.9);
		new Attribute(611, server, "load", ParameterType.DOUBLE, "normal(50, 10)", false);
		new Attribute(612, server, "up", ParameterType.BOOLEAN, "bernoulli(0.9)", false);
		new Attribute(613, server, "cores", ParameterType.INT, "binomial(8, 0.5)", false);
		new Attribute(614, server, "capacity", ParameterType.INT, "if up then cores * 10 else 0 endif", true);
		new Attribute(615, server, "power", ParameterType.DOUBLE, "", false).setMathematical(true, false, 8.0);
		new Attribute(616, server, "ways", ParameterType.DOUBLE, "", false).setMathematical(false, true, 6.0);
		new OCLInvariant(server, "notOverloaded", "load < 80");
		new Attribute(621, service, "demand", ParameterType.DOUBLE, "normal(20, 5)", false);
		new Attribute(622, service, "upServers", ParameterType.INT, "runsOn->select(s | s.up)->size()", true);
		new ReferenceSlot(631, "runsOn", service, server, Multiplicity.ZEROPLUS, Multiplicity.ZEROPLUS);
		new ReferenceSlot(632, "spare", service, server, Multiplicity.ZEROPLUS, Multiplicity.ZEROPLUS)
				.setDerivation("Server.allInstances()->select(s | s.up and not runsOn->includes(s))");
		return prm;
	}

	/** A slot chain of one link, crossing the slot from its child class to its parent class. */
	private static ArrayList<SlotChainLink> chain(ReferenceSlot slot, PrmClass reached) {
		return new ArrayList<SlotChainLink>(Arrays.asList(new SlotChainLink(slot, reached, "p")));
	}
}
