package com.milavik.ecomm.web;

import com.milavik.ecomm.ECommLoader;
import com.milavik.ecomm.util.ECommLogMessageManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The data of one hit of the eComm front: the front that serves it and its app config.
 */
public class ECommData
{
	private ECommLoader	m_loader	= null;
	private Object		m_appCfg	= null;

	public ECommData(ECommLoader loader, Hashtable formData, Object appCfg, PrintWriter out, HttpServletRequest request, HttpServletResponse response, ByteArrayOutputStream baos, boolean bFlag, ECommLogMessageManager messageMgr, ServletContext context)
	{
		m_loader = loader;
		m_appCfg = appCfg;
	}

	public ECommLoader getLoader()
	{
		return m_loader;
	}

	public Object getAppCfg()
	{
		return m_appCfg;
	}
}
