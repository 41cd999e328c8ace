/*
 * Wraps a dom4j Attribute so that each call is forwarded to it and timed. The constructors either
 * build a new org.dom4j.tree.DefaultAttribute or take an existing attribute, and keep it in
 * defAttr alongside the base class's node. Each accessor stores the call's elapsed time, from
 * getCalcTime and getCalcDelta, in m_dLastOperTime. With a null delegate the getters return null
 * and the setters do nothing.
 */
package com.milavik.awddom.tree;

import com.milavik.awddom.Attribute;
import com.milavik.awddom.Element;
import com.milavik.awddom.Namespace;
import com.milavik.awddom.QName;

/**
 * <p>
 * <code>DefaultAttribute</code> is the default DOM <code>Attribute</code>.
 * </p>
 */
public class DefaultAttribute extends DefaultNode implements Attribute {
	/**
	 * Typed view of the wrapped attribute. It can itself be a DefaultAttribute when the last
	 * constructor was given one; getdom4jAttribute unwinds that.
	 */
	protected org.dom4j.Attribute defAttr = null;

	/**
	 * Each building constructor passes a fresh dom4j attribute to DefaultNode, then casts defNode
	 * back, so defAttr and defNode refer to the same object.
	 */
	public DefaultAttribute(String name, String value) {
		super(new org.dom4j.tree.DefaultAttribute(name, value));
		defAttr = (org.dom4j.Attribute) defNode;
	}

	public DefaultAttribute(String name, String value, Namespace namespace) {
		super(new org.dom4j.tree.DefaultAttribute(name, value, namespace));
		defAttr = (org.dom4j.Attribute) defNode;
	}

	/**
	 * parent and namespace are awddom types and are handed to dom4j unchanged, not unwrapped.
	 */
	public DefaultAttribute(Element parent, String name, String value, Namespace namespace) {
		super(new org.dom4j.tree.DefaultAttribute(parent, name, value, namespace));
		defAttr = (org.dom4j.Attribute) defNode;
	}

	public DefaultAttribute(Element parent, QName name, String value) {
		super(new org.dom4j.tree.DefaultAttribute(parent, name, value));
		defAttr = (org.dom4j.Attribute) defNode;
	}

	public DefaultAttribute(QName name) {
		super(new org.dom4j.tree.DefaultAttribute(name));
		defAttr = (org.dom4j.Attribute) defNode;
	}

	public DefaultAttribute(QName name, String value) {
		super(new org.dom4j.tree.DefaultAttribute(name, value));
		defAttr = (org.dom4j.Attribute) defNode;
	}

	/**
	 * This is the only constructor that can leave defAttr null or nest one wrapper inside another.
	 */
	public DefaultAttribute(org.dom4j.Attribute a) {
		super(a);
		defAttr = a;
	}

	/** impl Attribute public interface */
	public org.dom4j.QName getQName() {
		// Every accessor follows this pattern: take a start time, forward the call, store the
		// delta. When defAttr is null, m_dLastOperTime keeps whatever value the previous call
		// left.
		org.dom4j.QName answer = null;
		if (defAttr != null) {
			double startTime = getCalcTime();
			answer = defAttr.getQName();
			m_dLastOperTime = getCalcDelta(startTime);
		}
		return answer;
	}

	public org.dom4j.Namespace getNamespace() {
		org.dom4j.Namespace answer = null;
		if (defAttr != null) {
			double startTime = getCalcTime();
			answer = defAttr.getNamespace();
			m_dLastOperTime = getCalcDelta(startTime);
		}
		return answer;
	}

	public void setNamespace(org.dom4j.Namespace namespace) {
		if (defAttr != null) {
			double startTime = getCalcTime();
			defAttr.setNamespace(namespace);
			m_dLastOperTime = getCalcDelta(startTime);
		}
	}

	public String getNamespacePrefix() {
		String answer = null;
		if (defAttr != null) {
			double startTime = getCalcTime();
			answer = defAttr.getNamespacePrefix();
			m_dLastOperTime = getCalcDelta(startTime);
		}
		return answer;
	}

	public String getNamespaceURI() {
		String answer = null;
		if (defAttr != null) {
			double startTime = getCalcTime();
			answer = defAttr.getNamespaceURI();
			m_dLastOperTime = getCalcDelta(startTime);
		}
		return answer;
	}

	public String getQualifiedName() {
		String answer = null;
		if (defAttr != null) {
			double startTime = getCalcTime();
			answer = defAttr.getQualifiedName();
			m_dLastOperTime = getCalcDelta(startTime);
		}
		return answer;
	}

	public String getValue() {
		String answer = null;
		if (defAttr != null) {
			double startTime = getCalcTime();
			answer = defAttr.getValue();
			m_dLastOperTime = getCalcDelta(startTime);
		}
		return answer;
	}

	public void setValue(String value) {
		if (defAttr != null) {
			double startTime = getCalcTime();
			defAttr.setValue(value);
			m_dLastOperTime = getCalcDelta(startTime);
		}
	}

	public Object getData() {
		Object answer = null;
		if (defAttr != null) {
			double startTime = getCalcTime();
			answer = defAttr.getData();
			m_dLastOperTime = getCalcDelta(startTime);
		}
		return answer;
	}

	public void setData(Object data) {
		if (defAttr != null) {
			double startTime = getCalcTime();
			defAttr.setData(data);
			m_dLastOperTime = getCalcDelta(startTime);
		}
	}

	/**
	 * Unwinds nested wrappers recursively: for new DefaultAttribute(new DefaultAttribute(raw)),
	 * defAttr is the inner wrapper, whose own call returns raw.
	 */
	public org.dom4j.Attribute getdom4jAttribute() {
		if (defAttr instanceof DefaultAttribute) {
			return ((DefaultAttribute) defAttr).getdom4jAttribute();
		} else {
			return defAttr;
		}
	}

	/**
	 * null is equal only to a wrapper with no delegate. A DefaultAttribute argument is reduced to
	 * its innermost dom4j attribute before comparing; anything else goes straight to the
	 * delegate's equals.
	 */
	public boolean equals(Object o) {
		if (o == null) {
			return defAttr == null;
		}

		if (defAttr == null) {
			return false;
		}

		if (o instanceof DefaultAttribute) {
			return defAttr.equals(((DefaultAttribute) (o)).getdom4jAttribute());
		} else {
			return defAttr.equals(o);
		}
	}
}
