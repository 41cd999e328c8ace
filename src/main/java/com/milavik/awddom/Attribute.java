/*
 * Adds to dom4j's Attribute a way to reach the underlying dom4j attribute.
 */
package com.milavik.awddom;

public interface Attribute extends org.dom4j.Attribute {
	org.dom4j.Attribute getdom4jAttribute();
}
