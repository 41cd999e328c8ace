/*
 * Plain stand-in for the NetServer host, which can't be had here: a NetServer dataset is a
 * named XML element.
 */
package com.milavik.awd.util.whiteboard;

import org.dom4j.Element;

/**
 * A dataset wraps one element; its name is the element's name.
 */
public class wbDataset
{
	private Element m_element = null;

	public wbDataset(Element element)
	{
		m_element = element;
	}

	public Element getElement()
	{
		return m_element;
	}

	/**
	 * Trimmed text of the first child element with this name, or null when there is none.
	 */
	public String getChildText(String strName)
	{
		return m_element.elementTextTrim(strName);
	}

	/**
	 * The first child element with this name as a dataset, or null when there is none.
	 */
	public wbDataset childByName(String strName)
	{
		Element child = m_element.element(strName);

		return (child == null) ? null : new wbDataset(child);
	}
}
