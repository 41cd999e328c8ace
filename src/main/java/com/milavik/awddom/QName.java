/*
 * A dom4j QName subtype whose constructors forward to dom4j unchanged, but whose namespace
 * parameters require the awddom Namespace subclass.
 */
package com.milavik.awddom;

public class QName extends org.dom4j.QName {
	private static final long serialVersionUID = 1L;

	public QName(String name) {
		super(name);
	}

	public QName(String name, com.milavik.awddom.Namespace namespace) {
		super(name, namespace);
	}

	public QName(String name, com.milavik.awddom.Namespace namespace, String qualifiedName) {
		super(name, namespace, qualifiedName);
	}
}
