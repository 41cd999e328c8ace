/*
 * Extends dom4j's Branch with access to the underlying dom4j branch object.
 */
package com.milavik.awddom;

public interface Branch extends org.dom4j.Branch {
	org.dom4j.Branch getdom4jBranch();
}
