package com.milavik.awddom.xpath;

import com.milavik.awddom.XPath;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.de.contact.util.XPathGen;
import com.milavik.deloader.DELoader2;

import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;
import org.jaxen.FunctionContext;
import org.jaxen.NamespaceContext;
import org.jaxen.VariableContext;

/**
 * Wrapper class to hold DefaultXPath objects.
 */
public class DefaultXPath implements XPath {

	/**
	 * Null only when the second constructor is given null; then every method does nothing and
	 * returns null or false, and lastOperTime keeps its last value.
	 */
	protected org.dom4j.XPath defXPath = null;
	/**
	 * Duration of the most recent timed call on this instance, in XMLHelpers.timer units.
	 */
	protected double m_dLastOperTime = 0.0;
	/**
	 * Running "dom4jtime" total read at the start of the current timed call; getCalcDelta adds to
	 * this value, so the total can only be updated correctly through this field.
	 */
	protected Object m_objD4J = null;

	/**
	 * Creates a DefaultXPath (wrapper)
	 * @param xpathExpr String containing the XPath expression
	 * @see org.dom4j.xpath.DefaultXPath
	 */
	public DefaultXPath(String xpathExpr) {
		// dom4j parses the expression here, so an invalid expression fails at construction rather
		// than at first use.
		defXPath = new org.dom4j.xpath.DefaultXPath(xpathExpr);

	}

	/**
	 * Creates a DefaultXPath (wrapper)
	 * @param xpath XPath object to wrap
	 * @see org.dom4j.xpath.DefaultXPath
	 */
	public DefaultXPath(org.dom4j.XPath xpath) {
		defXPath = xpath;
	}

	/**
	  *	Returns the text of the XPath expression.
	  * @see org.dom4j.xpath.DefaultXPath
	  * @return XPath expression
	  */
	public String getText() {
		String returnVal = null;

		if (defXPath != null) {
			double dTime = getCalcTime();
			returnVal = defXPath.getText();
			m_dLastOperTime = getCalcDelta(dTime);
		}

		return returnVal;
	}

	/**
	  *	Gets the FunctionContext used to resolve functions.
	  * @see org.dom4j.xpath.DefaultXPath
	  * @return FunctionContext used to resolve functions.
	  */
	public FunctionContext getFunctionContext() {
		FunctionContext fc = null;

		if (defXPath != null ) {
			double dTime = getCalcTime();
			fc = defXPath.getFunctionContext();
			m_dLastOperTime = getCalcDelta(dTime);
		}

		return fc;

	}

	/**
	  *	Sets the FunctionContext used to resolve functions
	  * @see org.dom4j.xpath.DefaultXPath
	  * @param fc - the FunctionContext to be used to resolve functions
	  */
	public void setFunctionContext(FunctionContext fc) {
		if (defXPath != null) {
			double dTime = getCalcTime();
			defXPath.setFunctionContext(fc);
			m_dLastOperTime = getCalcDelta(dTime);
		}
	}

	/**
	  *	Gets the NamespaceContext used to resolve namespace prefixes.
	  * @see org.dom4j.xpath.DefaultXPath
	  * @return NamespaceContext - the NamespaceContext used to resolve namespace prefixes.
	  */
	public NamespaceContext getNamespaceContext() {
		NamespaceContext nc = null;

		if (defXPath != null) {
			double dTime = getCalcTime();
			nc = defXPath.getNamespaceContext();
			m_dLastOperTime = getCalcDelta(dTime);
		}

		return nc;

	}

	/**
	  *	Sets the namespaceURIs map used to resolve prefixes.
	  * @see org.dom4j.xpath.DefaultXPath
	  * @param namespaceURIs Map to the be used to resolve namespace prefixes
	  */
	public void setNamespaceURIs(Map namespaceURIs) {
		if (defXPath != null) {
			double dTime = getCalcTime();
			defXPath.setNamespaceURIs(namespaceURIs);
			m_dLastOperTime = getCalcDelta(dTime);
		}

	}

	/**
	  *	Sets the NamespaceContext used to resolve namespace prefixes.
	  * @see org.dom4j.xpath.DefaultXPath
	  * @param namespaceContext NamespaceContext to be used to resolve namespace prefixes.
	  */
	public void setNamespaceContext(NamespaceContext namespaceContext) {
		if (defXPath != null) {
			double dTime = getCalcTime();
			defXPath.setNamespaceContext(namespaceContext);
			m_dLastOperTime = getCalcDelta(dTime);
		}

	}

	/**
	  *	Returns the VariableContext used to resolve xpath variables.
	  * @see org.dom4j.xpath.DefaultXPath
	  * @return VariableContext - the VariableContext used to resolve xpath variables.
	  */
	public VariableContext getVariableContext() {
		VariableContext vc = null;

		if (defXPath != null) {
			double dTime = getCalcTime();
			vc = defXPath.getVariableContext();
			m_dLastOperTime = getCalcDelta(dTime);
		}

		return vc;

	}

	/**
	  *	Sets the VariableContext used to resolve XPath variables.
	  * @see org.dom4j.xpath.DefaultXPath
	  * @param variableContext VariableContext to be used to resolve XPath variables.
	  */
	public void setVariableContext(VariableContext variableContext) {
		if (defXPath != null) {
			double dTime = getCalcTime();
			defXPath.setVariableContext(variableContext);
			m_dLastOperTime = getCalcDelta(dTime);
		}

	}

	/**
	  *	Evaluates the expression over the given context.
	  * @see org.dom4j.xpath.DefaultXPath
	  * @param context Object over which to evaluate the XPath expression.
	  * @return Object representing the results of the evaluation.
	  */
	public Object evaluate(Object context) {
		Object returnVal = null;

		if (defXPath != null) {
			double dTime = getCalcTime();
			returnVal = defXPath.evaluate(context);
			m_dLastOperTime = getCalcDelta(dTime);
			// The generator runs after m_dLastOperTime is set, so it receives this call's
			// duration, and its own logging time is not added to the total.
			doXPathGenerator(returnVal, context, "DefaultXPath::evaluate()", defXPath.getText());
		}

		return returnVal;

	}

	/**
	  *	Evaluates the XPath expression over the given context.
	  * @see org.dom4j.xpath.DefaultXPath
	  * @param context Object over which to evaluate the XPath expression.
	  * @return Object representing the results of the evaluation.
	  */
	public Object selectObject(Object context) {
		Object res = null;

		if (defXPath != null) {
			// Delegates to evaluate so timing and the generator run once, there; this method adds
			// no timing of its own.
			res = evaluate(context);
		}

		return res;

	}

	/**
	  *	Evaluates the expression over the given context, which must be a Element object or a List of Element objects.
	  * @see org.dom4j.xpath.DefaultXPath
	  * @param context Object over which to evaluate the XPath expression.
	  * @return List of Object representing the results of the evaluation.
	  */
	public List selectNodes(Object context) {
		List returnVal = null;

		if (defXPath != null) {
			double dTime = getCalcTime();
			returnVal = defXPath.selectNodes(context);
			m_dLastOperTime = getCalcDelta(dTime);
			doXPathGenerator(returnVal, context, "DefaultXPath::selectNodes()", defXPath.getText());
		}

		return returnVal;

	}

	/**
	  *	Selects all Objects over the given context, which must be a Element object or a List of Element objects, then if the sortXPath parameter is not null then sorts the results by the expression.
	  * @see org.dom4j.xpath.DefaultXPath
	  * @param context Object over which to evaluate the XPath expressions and sort the results.
	  * @param sortXPath XPath to be used to sort the results. If this is empty then the results are not sorted.
	  * @return List of Objects selected by context.
	  */
	public List selectNodes(Object context, org.dom4j.XPath sortXPath) {
		List returnVal = null;

		if (defXPath != null) {
			double dTime = getCalcTime();
			returnVal = defXPath.selectNodes(context, sortXPath);
			m_dLastOperTime = getCalcDelta(dTime);
			doXPathGenerator(returnVal, context, "DefaultXPath::selectNodes()", defXPath.getText());
		}

		return returnVal;

	}

	/**
	  * Selects all Objects over the given context, which must be a Element object or a List of Element objects, then if the sortXPath parameter is not null then sorts the results by the expression.
	  * @see org.dom4j.xpath.DefaultXPath
	  * @param context Object over which to evaluate the XPath expressions and sort the results.
	  * @param sortXPath XPath to be used to sort the results. If this is empty then the results are not sorted.
	  * @param sortOnStringValues - sort on the String values of the sortXPath
	  * @return List of Objects selected by context.
	  * @see #selectNodes(Object, org.dom4j.XPath)
	  */
	public List selectNodes(Object context, org.dom4j.XPath sortXPath, boolean sortOnStringValues) {
		List returnVal = null;

		if (defXPath != null) {
			double dTime = getCalcTime();
			returnVal = defXPath.selectNodes(context, sortXPath, sortOnStringValues);
			m_dLastOperTime = getCalcDelta(dTime);
			doXPathGenerator(returnVal, context, "DefaultXPath::selectNodes()", defXPath.getText());
		}

		return returnVal;
	}

	/**
	  * Selects the first Node of the evaluation of the XPath expression over the given context.
	  * @see org.dom4j.xpath.DefaultXPath
	  * @param context with which to evaluate the XPath expression.
	  * @return Node for the first selected node.
	  */
	public Node selectSingleNode(Object context) {
		Node returnVal = null;

		if (defXPath != null) {
			double dTime = getCalcTime();
			returnVal = defXPath.selectSingleNode(context);
			m_dLastOperTime = getCalcDelta(dTime);
			doXPathGenerator(returnVal, context, "DefaultXPath::selectSingleNode()", defXPath.getText());
		}

		return returnVal;

	}

	/**
	  * Returns the text representation of the first Node of the evaluation of the XPath expression over the given context.
	  * @see org.dom4j.xpath.DefaultXPath
	  * @param context with which to evaluate the XPath expression.
	  * @return String representing the value of the first selected Node.
	  */
	public String valueOf(Object context) {
		String returnVal = null;

		if (defXPath != null) {
			// valueOf, numberValueOf, sort and matches are timed, but their results never go to
			// the generator.
			double dTime = getCalcTime();
			returnVal = defXPath.valueOf(context);
			m_dLastOperTime = getCalcDelta(dTime);
		}

		return returnVal;

	}

	/**
	  * Returns the Java Number object for the number result of the evaluation of the XPath expression over the given context.
	  * @see org.dom4j.xpath.DefaultXPath
	  * @param context with which to evaluate the XPath expression.
	  * @return Number - number Number for the result of the evaluation
	  */
	public Number numberValueOf(Object context) {
		Number returnVal = null;

		if (defXPath != null) {
			double dTime = getCalcTime();
			returnVal = defXPath.numberValueOf(context);
			m_dLastOperTime = getCalcDelta(dTime);
		}

		return returnVal;

	}

	/**
	  * Sorts the given List of Objects by this XPath expression.
	  * @see org.dom4j.xpath.DefaultXPath
	  * @param list List of Objects to sort by this XPath expression.
	  */
	public void sort(List list) {
		if (defXPath != null) {
			double dTime = getCalcTime();
			defXPath.sort(list);
			m_dLastOperTime = getCalcDelta(dTime);
		}

	}

	/**
	  * Sorts the given List of Objects by this XPath expression.
	  * @see org.dom4j.xpath.DefaultXPath
	  * @param list List of Objects to sort by this XPath expression.
	  * @param distinct if <code>true</code> removes duplicates based on the sort value
	  */
	public void sort(List list, boolean distinct) {
		if (defXPath != null) {
			double dTime = getCalcTime();
			defXPath.sort(list, distinct);
			m_dLastOperTime = getCalcDelta(dTime);
		}

	}

	/**
	  * Returns <code>true</code> if the given <code>Node</code> object matches the XPath expression predicate section of the expression.
	  * @see org.dom4j.xpath.DefaultXPath
	  * @param node with which to evaluate the XPath expression.
	  * @return boolean - <code>true</code> if Node matches the XPath expression predicate section of the expression.
	  */
	public boolean matches(Node node) {
		boolean returnVal = false;

		if (defXPath != null) {
			double dTime = getCalcTime();
			returnVal = defXPath.matches(node);
			m_dLastOperTime = getCalcDelta(dTime);
		}

		return returnVal;

	}

	/**
	  * Gets the XPath object internal to this DefaultXPath class
	  * @return org.dom4j.XPath object internal to this DefaultXPath object
	  */
	public org.dom4j.XPath getdom4jXPath() {
		// Returns the wrapped object itself, and calls made on it directly are neither timed nor
		// logged.
		return defXPath;
	}

	/* Passes the selection result to the XPath generator when generator logging (flag 1024) is on */
	private void doXPathGenerator(Object nodeOrList, Object context, String spotName, String xpathExpr) {
		Node upTheStack = null;

		// The flag is checked first so that, with generator logging off, each call costs only this
		// test.
		if ( !DELoader2.getLogger().isOn(1024) ) return;

		// Single results are passed on only when they are an Element or an Attribute and the
		// context is a Node; text, strings, numbers and booleans never reach the generator.
		if ((context instanceof Node) && !(nodeOrList instanceof List) &&
			((nodeOrList instanceof Element) || (nodeOrList instanceof Attribute)) ) {
			upTheStack = (Node)context;
			XPathGen.XPathGenerator((Node)nodeOrList, upTheStack, spotName, xpathExpr, m_dLastOperTime);

		} else if ((context instanceof Node) && (nodeOrList instanceof List) &&
					(((List)nodeOrList).size() > 0)) {
			// Empty lists are skipped, and the list's items are passed on without checking their
			// types.
			upTheStack = (Node)context;

			XPathGen.XPathGenerator((List)nodeOrList, upTheStack, spotName, xpathExpr, m_dLastOperTime);
		}
	}

	/* Get last time in milli to perform function */
	public double lastOperTime(){
		return m_dLastOperTime;
	}

	/**
	 * Reads the running total into m_objD4J before taking the start time. Each timed call must
	 * pair this with getCalcDelta, and pairs must not overlap on one instance, or the total read
	 * here is overwritten before it is added to.
	 */
	protected double getCalcTime(){
		m_objD4J = DELoader2.getData("dom4jtime");
		return XMLHelpers.timer.getCalcTime();
	}

	protected double getCalcDelta (double dTime) {
		// Whatever is stored under "dom4jtime" must be a Double or null, or this cast throws;
		// setD4JTime only ever stores a Double.
		return setD4JTime((Double)m_objD4J, dTime);
	}

	/**
	 * Adds the time since dTime to the per-request "dom4jtime" total held by DELoader2 and returns
	 * that time. For example, a total of 12.5, a start of 100.0 and a timer reading of 103.0 give
	 * a delta of 3.0, a stored total of 15.5 and a return of 3.0. With no total yet, the delta
	 * alone is stored.
	 */
	public static double setD4JTime(Double objD4J, double dTime) {
		double dDelta = XMLHelpers.timer.getCalcTime() - dTime;

		if (objD4J != null)
			DELoader2.setData("dom4jtime", new Double(objD4J.doubleValue() + dDelta));
		else
			DELoader2.setData("dom4jtime", new Double(dDelta));

		return dDelta;
	}
}
