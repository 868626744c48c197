/* Replaces the abstract modeller's class of the same name (its library is not available); written from this project's callers in norteren.*. */
package abstractmodeller.utilities;

import java.util.ArrayList;

import abstractmodeller.model.prm.OCLFunctionParameter.ParameterType;
import abstractmodeller.model.prm.probabilty.ProbabilityFunction;
import abstractmodeller.throwables.exceptions.InCompatibleException;

/** The P-OCL functions and the arithmetic of mathematical attributes. */
public class Equation {
	public static ArrayList<ProbabilityFunction> intProbabilityFunstions = new ArrayList<ProbabilityFunction>();
	public static ArrayList<ProbabilityFunction> doubleProbabilityFunstions = new ArrayList<ProbabilityFunction>();
	public static ArrayList<ProbabilityFunction> booleanProbabilityFunstions = new ArrayList<ProbabilityFunction>();

	public static ArrayList<ProbabilityFunction> getAllProbabilityFunctions() {
		throw new UnsupportedOperationException();
	}

	public static double getExponent(double base, double exponent) {
		throw new UnsupportedOperationException();
	}

	public static double getFactorial(long n) {
		throw new UnsupportedOperationException();
	}

	public static boolean validatePOCLString(String text, ParameterType type) throws InCompatibleException {
		throw new UnsupportedOperationException();
	}
}
