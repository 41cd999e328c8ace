/*
 * Extends dom4j's Element with raw-element access and an expanded-XML rendering.
 */
package com.milavik.awddom;

public interface Element extends org.dom4j.Element
{
	org.dom4j.Element getdom4jElement();

	String asExpandedXML();
}
