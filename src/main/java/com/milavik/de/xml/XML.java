/*
 * Helpers for building and reading dom4j elements: finding the job element, adding a child element
 * or a name attribute, serializing an element as text, and reading a child's trimmed text. A
 * single logger, fetched once in the static initializer, is shared by the reading helper for trace
 * output.
 */
package com.milavik.de.xml;

import com.milavik.de.logging.DEMessageFormat;
import com.milavik.de.logging.Log;
import com.milavik.de.tracing.TraceFlag;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;

public
class XML
{
////////////////////////////////////////////////////////////////////////////////////
// Data Members

private static Log m_Logger;

static	{
	m_Logger = Log.getSingleton();
	}

////////////////////////////////////////////////////////////////////////////////////
// Implementation

public static Element
getJobNode(Element n)
{
	Element job_node = null;

	// When n is not named "job", the search restarts at the document root along the path de/job.
	// The result is null if n is null or that path does not match.
	if (n == null || ! n.getName().equals("job")) {
		if (n != null) {
			org.dom4j.Document doc = n.getDocument();
			Element root = doc.getRootElement();
			job_node = (Element) root.selectSingleNode("de/job");
		}
	} else {
		job_node = n;
		}
	return job_node;
	}

public static void
element_CreateAndSet(DocumentFactory factory, String name, Object value, Element parent)
{
	if (factory == null) {
		factory = DocumentFactory.getInstance();
		}
	Element new_e = factory.createElement(name);
	if (value != null) {
		// Exact class-name checks: elements of any other class take the toString branch. For
		// example, Integer 5 becomes the text "5", and a null value becomes the literal text
		// "null".
		if (value.getClass().getName().equals("java.lang.String")) {
			new_e.setText((String) value);
		} else if (value.getClass().getName().equals("org.dom4j.dom.DOMElement") ||
					value.getClass().getName().equals("org.dom4j.tree.DefaultElement")) {
			new_e.add((Node) value);
		} else {
			new_e.setText(value.toString());
			}
	} else {
		new_e.setText("null");
		}

	// Without a parent, the new element is built and then dropped.
	if (parent != null) {
		parent.add(new_e);
		}
	}

public static void
addNameAttr(String name, Element e)
{
	addNameAttr(DocumentFactory.getInstance(), name, e);
	}

public static void
addNameAttr(DocumentFactory factory, String name, Element e)
{
	e.add(factory.createAttribute(e, "name", name));
	}

public static void
element_CreateAndSet(String name, String value, Element parent)
{
	element_CreateAndSet(DocumentFactory.getInstance(), name, value, parent);
	}

public static String
getXMLString(Node doc)
{
	DocumentFactory factory = DocumentFactory.getInstance();
	// The element is copied because a new document needs a root with no parent. Any Node that is
	// not an Element fails the cast.
	org.dom4j.Document document = factory.createDocument(((Element) doc).createCopy());
	return document.asXML();
	}

public static String
getPropString(Element n, String name, TraceFlag tf, boolean required)
	throws NullPointerException
{
	String val = "";
	Element prop_e = n.element(name);
	if (prop_e != null) {
		// Trace bit 128 logs each value found. Missing children are logged under bit 128 or 64.
		if ((tf.isOn(128L)))	{
			m_Logger.log(DEMessageFormat.getFormat("SETS"),
							new Object[] {n.getName(), name, prop_e.getText()});
			}
		val = prop_e.getText();
		val = val.trim();
	} else {
		if ((tf.isOn(128L)) || (tf.isOn(64L)))	{
			m_Logger.log(DEMessageFormat.getFormat("NULL"),
							new Object[] {n.getName(), "getProp(Element, String, DEInternal, required", name});
			}
		// A missing required child throws with the child name as its message. A missing optional
		// child yields "", and only found text is trimmed.
		if (required) {
			throw new NullPointerException(name);
			}
		}
	return val;
	}
}
