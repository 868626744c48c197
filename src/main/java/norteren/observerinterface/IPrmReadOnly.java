/*
 * Read-only queries over a model: its IPrmClass instances, all or filtered by one PrmClass, the
 * PrmClass and Template choices open for creation, discrepancies, and whether calculation can run
 * and what hinders it.
 */
package norteren.observerinterface;

import abstractmodeller.model.prm.PrmClass;
import abstractmodeller.model.prm.Template;

import norteren.model.iprm.IPrmClass;

import java.util.ArrayList;

public interface IPrmReadOnly {
	ArrayList<IPrmClass> getIPrmClasses();
	ArrayList<PrmClass> getPossibleIPrmsToCreate();
	ArrayList<Template> getPossibleTemplatesToCreate();
	ArrayList<Object> getPrmDiscrepancies();
	boolean canCalculate();
	ArrayList<String>getCalculationHinderances();
	ArrayList<IPrmClass> getIPrmClassOfType(PrmClass type);
}
