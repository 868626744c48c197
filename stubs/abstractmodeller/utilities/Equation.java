/* Replaces the abstract modeller's class of the same name (its library is not available); written from this project's callers in norteren.*. */
package abstractmodeller.utilities;

import java.util.ArrayList;

import abstractmodeller.model.prm.OCLFunctionParameter.ParameterType;
import abstractmodeller.model.prm.probabilty.BernoulliProbabilityFunction;
import abstractmodeller.model.prm.probabilty.ProbabilityFunction;
import abstractmodeller.throwables.exceptions.InCompatibleException;

/**
 * The P-OCL functions and the arithmetic of mathematical attributes. A P-OCL statement is a
 * literal of the attribute's type or a function call such as binomial(8, 0.5), normal(50, 10)
 * or bernoulli(0.9); only the last line counts and case does not matter.
 */
public class Equation {
	public static ArrayList<ProbabilityFunction> intProbabilityFunstions = new ArrayList<ProbabilityFunction>();
	public static ArrayList<ProbabilityFunction> doubleProbabilityFunstions = new ArrayList<ProbabilityFunction>();
	public static ArrayList<ProbabilityFunction> booleanProbabilityFunstions = new ArrayList<ProbabilityFunction>();

	static {
		intProbabilityFunstions.add(new ProbabilityFunction("binomial", ParameterType.INT, 2, 0));
		doubleProbabilityFunstions.add(new ProbabilityFunction("normal", ParameterType.DOUBLE, 2, 0));
		booleanProbabilityFunstions.add(new BernoulliProbabilityFunction());
	}

	/** Every function; no name is the start of another's. */
	public static ArrayList<ProbabilityFunction> getAllProbabilityFunctions() {
		ArrayList<ProbabilityFunction> all = new ArrayList<ProbabilityFunction>(intProbabilityFunstions);
		all.addAll(doubleProbabilityFunstions);
		all.addAll(booleanProbabilityFunstions);
		return all;
	}

	public static double getExponent(double base, double exponent) {
		return Math.pow(base, exponent);
	}

	/** n! (1 for n below 2). */
	public static double getFactorial(long n) {
		double factorial = 1;
		for (long i = 2; i <= n; i++) {
			factorial *= i;
		}
		return factorial;
	}

	/**
	 * Whether the text is a P-OCL statement for the type, as the sampling reads it: a literal of
	 * the type, or a function of that type with its number of arguments, each an arithmetic
	 * expression of numbers (no parentheses) or a lower-case attribute name.
	 * @return true when it is
	 * @throws InCompatibleException saying why it is not
	 */
	public static boolean validatePOCLString(String text, ParameterType type) throws InCompatibleException {
		String statement = text == null ? "" : text.toLowerCase();
		statement = statement.substring(Math.max(statement.lastIndexOf('\r'), statement.lastIndexOf('\n')) + 1);
		if (statement.trim().isEmpty()) {
			throw refused(text, "it is empty");
		}
		ProbabilityFunction function = null;
		for (ProbabilityFunction f : getAllProbabilityFunctions()) {
			if (statement.startsWith(f.getName())) {
				function = f;
			}
		}
		if (function == null) {
			if (isLiteral(statement, type)) {
				return true;
			}
			throw refused(text, "it is neither a value of type " + type + " nor one of the functions " + getAllProbabilityFunctions());
		}
		boolean typeFits = function.getType() == type || (type == ParameterType.LONG && function.getType() == ParameterType.INT);
		if (!typeFits) {
			throw refused(text, function.getName() + " gives " + function.getType() + " values, not " + type);
		}
		String rest = statement.substring(function.getName().length()).trim();
		if (!rest.startsWith("(") || !rest.endsWith(")")) {
			throw refused(text, "write " + function.getName() + "(...) with nothing before or after");
		}
		String[] arguments = rest.substring(1, rest.length() - 1).split(",", -1);
		double[] numbers = new double[arguments.length];
		boolean allNumbers = true;
		for (int i = 0; i < arguments.length; i++) {
			String argument = arguments[i].trim();
			if (!argument.matches("[0-9eE+\\-*/%.\\s]+") && !argument.matches("[a-z_][a-z0-9_]*")) {
				throw refused(text, "argument '" + arguments[i] + "' is neither arithmetic on numbers nor an attribute name");
			}
			try {
				numbers[i] = Double.parseDouble(argument);
			} catch (NumberFormatException e) {
				allNumbers = false;
			}
		}
		// attribute names are only known when sampling: then only the number of arguments is checked
		String problem = function.checkParameters(allNumbers ? numbers : new double[arguments.length]);
		if (problem != null) {
			throw refused(text, problem);
		}
		return true;
	}

	private static boolean isLiteral(String statement, ParameterType type) {
		try {
			switch (type) {
			case INT:
				Integer.parseInt(statement);
				return true;
			case LONG:
				Long.parseLong(statement);
				return true;
			case DOUBLE:
				Double.parseDouble(statement);
				return true;
			case BOOLEAN:
				return statement.equals("true") || statement.equals("false");
			default:
				return false;
			}
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static InCompatibleException refused(String text, String reason) {
		return new InCompatibleException("'" + text + "': " + reason, "Invalid P-OCL statement");
	}
}
