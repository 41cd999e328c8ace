/*
 * Extends dom4j's Node with a last operation time and raw-node access.
 */
package com.milavik.awddom;

public interface Node extends org.dom4j.Node {
	double lastOperTime();

	org.dom4j.Node getdom4jNode();
}
