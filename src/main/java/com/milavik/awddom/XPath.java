/*
 * Extends dom4j's XPath with access to the underlying dom4j XPath object.
 */
package com.milavik.awddom;

public interface XPath extends org.dom4j.XPath {
	org.dom4j.XPath getdom4jXPath();
}
