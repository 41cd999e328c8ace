package com.milavik.ecomm;

import com.milavik.ecomm.util.ECommDebug;
import com.milavik.ecomm.web.ECommData;

import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One hit of the eComm front. It creates the EComm3Object that serves the hit: the class that the
 * app config key "EComm3Object" names (e.g. com.milavik.websrv.WebSrv,
 * com.milavik.soapsrv.SoapSrv or com.milavik.awdbpm.websrvxml.WebSrvXML).
 */
public class TransactionObject
{
	static final String ECOMM3OBJECT_PARAMETER = "EComm3Object";

	private ECommData	m_data		= null;
	private boolean		m_bDebug	= false;
	private Hashtable	m_classCache = null;

	public TransactionObject(ECommData data, boolean bDebug, Object classCache, HttpServletRequest request, HttpServletResponse response)
	{
		m_data = data;
		m_bDebug = bDebug;
		m_classCache = (Hashtable) classCache;
	}

	/**
	 * A new instance of the configured class; the class itself is kept in the class cache.
	 */
	public Object getEcommBase() throws Exception
	{
		String strClass = ((Properties) m_data.getAppCfg()).getProperty(ECOMM3OBJECT_PARAMETER);
		Class cls = (Class) m_classCache.get(strClass);
		if (cls == null)
		{
			cls = Class.forName(strClass);
			m_classCache.put(strClass, cls);
		}
		if (m_bDebug)
			ECommDebug.println("TransactionObject: creating " + strClass);
		return cls.getDeclaredConstructor().newInstance();
	}
}
