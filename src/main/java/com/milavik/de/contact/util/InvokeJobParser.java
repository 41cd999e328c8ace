/*
 * Resolves the settings of a job invocation in two stages. init reads a config XML, given as text
 * or as its config element, into defaults for app name, job name, source node path, whiteboard
 * node and async flag. On each call, evalInvokeJob finds the source node under a context node and
 * reads its child values, using those defaults. It expands each value through
 * XMLHelpers.parseExpression and stores the results in the public fields. The defaults change only
 * in init, so init must run first for configured values to apply.
 */
package com.milavik.de.contact.util;

import com.dstawd.ecomm.IECommUtilShell;
import com.milavik.awddom.DocHelper;
import com.milavik.deloader.DELoader2;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

public class InvokeJobParser {
	
	private static final long serialVersionUID = 1;
	
	static final String CLASS_NAME = "com.milavik.de.contact.tasks.InvokeJobParser"; //$NON-NLS-1$

	private String m_strConfigSource = ".//invokeJob"; //$NON-NLS-1$
	private String m_strConfigJobName = ""; //$NON-NLS-1$
	private String m_strConfigAppName = ContactUtil.getClient();
	private String m_strConfigWhiteboard = ""; //$NON-NLS-1$
	private boolean m_fConfigAsync = false;

	/**
	 * Copied from the config fields when the object is built, so init does not change them; only
	 * evalInvokeJob overwrites them.
	 */
	public String m_strJobName = m_strConfigJobName;
	public String m_strAppName = m_strConfigAppName;
	public String m_strWhiteboard = m_strConfigWhiteboard;
	public boolean m_fAsync = m_fConfigAsync;	
	
	public final Element evalInvokeJob(IECommUtilShell eCommUtil, Element contextNode) throws Exception
	{
		Element e = null;
		
		if ((m_strConfigSource != null) &&
			(m_strConfigSource.length() > 0))
		{
			if (DELoader2.getLogger().isOn( 2 ))
			{
				DELoader2.getLogger().log( 2, CLASS_NAME, "evalInvokeJob()", "SourceNode: " + m_strConfigSource ); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// The source path is itself expanded before use, so it can depend on the context.
			if ((e = (Element)contextNode.selectSingleNode(
					XMLHelpers.parseExpression(
							eCommUtil, contextNode, m_strConfigSource))) != null)
			{
				m_strAppName = XMLHelpers.getNodeValue(e, "appName", m_strConfigAppName); //$NON-NLS-1$
				m_strAppName = XMLHelpers.parseExpression(eCommUtil, contextNode, m_strAppName);
				
				m_strJobName = XMLHelpers.getNodeValue(e, "jobName", m_strConfigJobName); //$NON-NLS-1$
				m_strJobName = XMLHelpers.parseExpression(eCommUtil, contextNode, m_strJobName);
				
				m_strWhiteboard = XMLHelpers.getNodeValue(e, "whiteboardNode", m_strConfigWhiteboard); //$NON-NLS-1$
				m_strWhiteboard = XMLHelpers.parseExpression(eCommUtil, contextNode, m_strWhiteboard);
				
				// A null or empty async value falls back to the configured flag instead of parsing
				// an empty string.
				String strAsync = XMLHelpers.getNodeValue(e, "async"); //$NON-NLS-1$
				
				if (strAsync != null && strAsync.length() > 0)
				{
					m_fAsync = StrUtils.checkStringForBoolean(
							XMLHelpers.parseExpression(eCommUtil, contextNode, strAsync));
				}
				else
				{
					m_fAsync = m_fConfigAsync;
				}
			}
			else
			{
				// No source node found: the context node is returned and the public fields keep
				// their previous values.
				e = contextNode;
			}
		}
		else
		{
			// No source path configured: the defaults are expanded; m_fAsync is not touched.
			m_strJobName = XMLHelpers.parseExpression(eCommUtil, contextNode, m_strConfigJobName);
			m_strAppName = XMLHelpers.parseExpression(eCommUtil, contextNode, m_strConfigAppName);
			m_strWhiteboard = XMLHelpers.parseExpression(eCommUtil, contextNode, m_strConfigWhiteboard);
		}
		
		// Return the node selected as the source node, the context node if none
		// was found, or null when no source node is configured
		return e;
		
	}
	
	public final Document init(String p_strConfig) throws DocumentException
	{
		Document xpConfig = null;

		int l = p_strConfig.length();
		// A trailing NUL character is dropped before parsing; p_strConfig must be non-empty
		// because its last character is read.
		if (p_strConfig.charAt(l-1) == '\0')
		{
			xpConfig = DocHelper.parseText(p_strConfig.substring(0, l-1));		
		}
		else
		{
			xpConfig = DocHelper.parseText(p_strConfig);		
		}

		init((Element)xpConfig.selectSingleNode("config"));
		
		return xpConfig;
	}
	
	public final void init(Element eConfig)
	{
		if (eConfig != null)
		{
			String strAppName = XMLHelpers.getNodeValue(eConfig, "appName", m_strConfigAppName); //$NON-NLS-1$
			// An empty appName keeps the client default instead of clearing it; the other settings
			// accept empty values.
			if (strAppName.length() > 0)
			{
				m_strConfigAppName = strAppName;
			}
			
			m_strConfigJobName = XMLHelpers.getNodeValue(eConfig, "jobName", m_strConfigJobName); //$NON-NLS-1$
			
			m_strConfigSource = XMLHelpers.getNodeValue(eConfig, "sourceNode", m_strConfigSource); //$NON-NLS-1$
			
			m_strConfigWhiteboard = XMLHelpers.getNodeValue(eConfig, "whiteboardNode", m_strConfigWhiteboard); //$NON-NLS-1$
			
			m_fConfigAsync = XMLHelpers.getNodeBooleanValue(eConfig, "async", m_fConfigAsync); //$NON-NLS-1$
		}
	}
}
