/*
 * Plain stand-in for the NetServer host, which can't be had here: a host is a "Host" element
 * of ns.xml, e.g.
 *   <Host name="AWD"><alias name="USERID">User</alias><option name="SYSTEM LEVEL">1</option></Host>
 */
package com.milavik.awd.ns2.hostManager.awdServer;

import java.util.Iterator;

import org.dom4j.Element;

public class awdHost
{
	private Element m_host = null;

	public awdHost(Element host)
	{
		m_host = host;
	}

	/**
	 * The alias given for the name, or the name itself when the host gives none.
	 */
	public String getAlias(String strName)
	{
		String strAlias = find("alias", strName);

		return (strAlias == null) ? strName : strAlias;
	}

	/**
	 * The value of the named option, or null when the host gives none.
	 */
	public String getOption(String strName)
	{
		return find("option", strName);
	}

	private String find(String strElement, String strName)
	{
		for (Iterator it = m_host.elementIterator(strElement); it.hasNext(); )
		{
			Element el = (Element)it.next();
			if (el.attributeValue("name", "").equals(strName))
				return el.getTextTrim();
		}
		return null;
	}
}
