/*
 * Extends dom4j's Document with raw-document access plus expanded-XML and HTML renderings.
 */
package com.milavik.awddom;

public interface Document extends org.dom4j.Document {
	org.dom4j.Document getdom4jDocument();

	String asExpandedXML();

	String asHTML();
}
