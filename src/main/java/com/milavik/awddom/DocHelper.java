/*
 * Static factory and query helpers that mirror dom4j's DocumentHelper. The methods that make
 * documents, elements, attributes or XPath objects, parse text or make an element each check
 * DELoader2.getLogger().isOn(1). When that is true they wrap the dom4j result in the matching
 * com.milavik.awddom.tree class; otherwise they return the plain dom4j object, so callers must
 * code against the org.dom4j interfaces. CDATA, comments, text, entities, namespaces, processing
 * instructions, QNames, filters, patterns and sorting pass straight through to dom4j. Node
 * selection passes dom4j's result list through DefaultNode.replaceWrapperNodes.
 */
package com.milavik.awddom;

import com.milavik.awddom.tree.DefaultAttribute;
import com.milavik.awddom.tree.DefaultDocument;
import com.milavik.awddom.tree.DefaultElement;
import com.milavik.awddom.tree.DefaultNode;
import com.milavik.awddom.xpath.DefaultXPath;
import com.milavik.deloader.DELoader2;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletInputStream;

import org.dom4j.CDATA;
import org.dom4j.Comment;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Entity;
import org.dom4j.InvalidXPathException;
import org.dom4j.NodeFilter;
import org.dom4j.ProcessingInstruction;
import org.dom4j.Text;
import org.dom4j.io.SAXReader;
import org.dom4j.rule.Pattern;
import org.jaxen.VariableContext;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DocHelper {

	/**
	 * The flag is read on every call, so documents made before and after it changes can be of
	 * different classes; either way the declared return type is org.dom4j.Document.
	 */
	public static org.dom4j.Document createDocument() {
		if (DELoader2.getLogger().isOn(1)) {
			return new DefaultDocument(org.dom4j.DocumentHelper.createDocument());
		} else {
			return org.dom4j.DocumentHelper.createDocument();
		}
	}

	/**
	 * rootElement must be the awddom Element type and is handed to dom4j as given, without calling
	 * getdom4jElement; only the new document is wrapped.
	 */
	public static org.dom4j.Document createDocument(Element rootElement) {
		if (DELoader2.getLogger().isOn(1)) {
			return new DefaultDocument(org.dom4j.DocumentHelper.createDocument(rootElement));
		} else {
			return org.dom4j.DocumentHelper.createDocument(rootElement);
		}
	}

	public static org.dom4j.Element createElement(QName qname) {
		if (DELoader2.getLogger().isOn(1)) {
			return new DefaultElement(org.dom4j.DocumentHelper.createElement(qname));
		} else {
			return org.dom4j.DocumentHelper.createElement(qname);
		}
	}

	public static org.dom4j.Element createElement(String name) {
		if (DELoader2.getLogger().isOn(1)) {
			return new DefaultElement(org.dom4j.DocumentHelper.createElement(name));
		} else {
			return org.dom4j.DocumentHelper.createElement(name);
		}
	}

	/**
	 * owner is passed to dom4j unchanged, and only the returned attribute is wrapped in
	 * DefaultAttribute.
	 */
	public static org.dom4j.Attribute createAttribute(Element owner, QName qname, String value) {
		if (DELoader2.getLogger().isOn(1)) {
			return new DefaultAttribute(org.dom4j.DocumentHelper.createAttribute(owner, qname, value));
		} else {
			return org.dom4j.DocumentHelper.createAttribute(owner, qname, value);
		}
	}

	public static org.dom4j.Attribute createAttribute(Element owner, String name, String value) {
		if (DELoader2.getLogger().isOn(1)) {
			return new DefaultAttribute(org.dom4j.DocumentHelper.createAttribute(owner, name, value));
		} else {
			return org.dom4j.DocumentHelper.createAttribute(owner, name, value);
		}
	}

	/**
	 * This creator and the ones after it up to createPattern never check the logger flag and
	 * always return plain dom4j objects.
	 */
	public static CDATA createCDATA(String text) {
		return org.dom4j.DocumentHelper.createCDATA(text);
	}

	public static Comment createComment(String text) {
		return org.dom4j.DocumentHelper.createComment(text);
	}

	public static Text createText(String text) {
		return org.dom4j.DocumentHelper.createText(text);
	}

	public static Entity createEntity(String name, String text) {
		return org.dom4j.DocumentHelper.createEntity(name, text);
	}

	public static org.dom4j.Namespace createNamespace(String prefix, String uri) {
		return org.dom4j.DocumentHelper.createNamespace(prefix, uri);
	}

	public static org.dom4j.ProcessingInstruction createProcessingInstruction(String target, String data) {
		return org.dom4j.DocumentHelper.createProcessingInstruction(target, data);
	}

	public static org.dom4j.ProcessingInstruction createProcessingInstruction(String target, Map data) {
		return org.dom4j.DocumentHelper.createProcessingInstruction(target, data);
	}

	/**
	 * Accepts the awddom Namespace subclass but returns a plain org.dom4j.QName, not the awddom
	 * QName.
	 */
	public static org.dom4j.QName createQName(String localName, Namespace namespace) {
		return org.dom4j.DocumentHelper.createQName(localName, namespace);
	}

	public static org.dom4j.QName createQName(String name) {
		return org.dom4j.DocumentHelper.createQName(name);
	}

	/**
	 * An InvalidXPathException from dom4j propagates before any DefaultXPath is built.
	 */
	public static org.dom4j.XPath createXPath(String xpathExpression) throws InvalidXPathException {
		if (DELoader2.getLogger().isOn(1)) {
			return new DefaultXPath(org.dom4j.DocumentHelper.createXPath(xpathExpression));
		} else {
			return org.dom4j.DocumentHelper.createXPath(xpathExpression);
		}
	}

	public static org.dom4j.XPath createXPath(String xpathExpression, VariableContext vc) throws InvalidXPathException {
		if (DELoader2.getLogger().isOn(1)) {
			return new DefaultXPath(org.dom4j.DocumentHelper.createXPath(xpathExpression, vc));
		} else {
			return org.dom4j.DocumentHelper.createXPath(xpathExpression, vc);
		}
	}

	public static NodeFilter createXPathFilter(String expression) {
		return org.dom4j.DocumentHelper.createXPathFilter(expression);
	}

	public static Pattern createPattern(String pattern) {
		return org.dom4j.DocumentHelper.createPattern(pattern);
	}

	/**
	 * This overload runs replaceWrapperNodes whether or not the logger flag is on, while the Node
	 * overload below does so only when it is on.
	 */
	public static List selectNodes(String xpathExpression, List contexts) {
		return DefaultNode.replaceWrapperNodes(org.dom4j.DocumentHelper.selectNodes(xpathExpression, contexts));
	}

	public static List selectNodes(String xpathFilterExpression, Node contextNode) {
		if (DELoader2.getLogger().isOn(1)) {
			return DefaultNode.replaceWrapperNodes((org.dom4j.DocumentHelper.selectNodes(xpathFilterExpression, contextNode)));
		} else {
			return org.dom4j.DocumentHelper.selectNodes(xpathFilterExpression, contextNode);
		}
	}

	/**
	 * The list is reordered in place by dom4j; its entries are not unwrapped first.
	 */
	public static void sort(List list, String xpathExpression) {
		org.dom4j.DocumentHelper.sort(list, xpathExpression);
	}

	public static void sort(List list, String xpathExpression, boolean distinct) {
		// Let the DOM4J method do it
		org.dom4j.DocumentHelper.sort(list, xpathExpression, distinct);
	}

	/**
	 * Malformed text makes dom4j throw DocumentException, which propagates, and no wrapper is
	 * built.
	 */
	public static org.dom4j.Document parseText(String text) throws DocumentException {
		if (DELoader2.getLogger().isOn(1)) {
			return new DefaultDocument(org.dom4j.DocumentHelper.parseText(text));
		} else {
			return org.dom4j.DocumentHelper.parseText(text);
		}
	}

	/**
	 * source is passed to dom4j as given; the found or created element is wrapped when the flag is
	 * on.
	 */
	public static org.dom4j.Element makeElement(Branch source, String path) {
		if ( DELoader2.getLogger().isOn( 1 ) )
		{
			return new DefaultElement( org.dom4j.DocumentHelper.makeElement( source, path ) );
		}
		else
		{
			return org.dom4j.DocumentHelper.makeElement( source, path );
		}
	}

	/**
	 * With the flag on, parsing is handed to DefaultDocument.readSAX; otherwise a new SAXReader is
	 * built for each call and no reader state is shared between requests.
	 */
	public static org.dom4j.Document readSAX(ServletInputStream is) throws DocumentException {
      if ( DELoader2.getLogger().isOn( 1 ) )
		{
			return DefaultDocument.readSAX(is);
		}
		else
		{
			SAXReader reader = new SAXReader();
			// Any external entity the parser still asks for resolves to an empty reader instead of
			// its system ID, so the reference adds no content.
			reader.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			// If the first or second setFeature throws, the features after it are not set, and the
			// empty-entity resolver is all that remains.
			try {
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (SAXException e) {
				// parser does not support these features; external entities resolve to empty input
			}
			// A DocumentException for malformed input propagates to the caller.
			org.dom4j.Document document = reader.read(is);
			return document;
		}
	}
}
