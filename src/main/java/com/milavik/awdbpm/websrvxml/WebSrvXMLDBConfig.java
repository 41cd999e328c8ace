package com.milavik.awdbpm.websrvxml;

import com.dstawd.websrvxml.DBConfigShell;
import com.milavik.deloader.DELoader2;
import com.milavik.deloader.ILogManager;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The WebSrvXML servlet listens for HTTP requests from BPM clients.
 * 
 */
public class WebSrvXMLDBConfig extends HttpServlet
{
	private static final long	serialVersionUID	= 1L;
	/**
	 * Set in init. Until then service does nothing and leaves the response untouched.
	 */
	private WebSrvXML			m_WebSrvXML			= null;
	private DELoader2			m_deLoader			= null;
	private String				m_strdbJNDISource	= null;
	private String				m_strDataGroupID	= null;
	private String				m_strServletName	= null;

	/**
	 * Creates the WebSrvXML connector and a DELoader2 with a database
	 * configuration shell built from the servlet init parameters.
	 */
	public void init(ServletConfig config) throws ServletException
	{
		// Calling super.init keeps the config available through getServletConfig.
		super.init(config);

		m_WebSrvXML = new WebSrvXML();

		// With no config, every parameter stays null and is passed on as null.
		if (config != null)
		{
			m_strdbJNDISource	= config.getInitParameter("dbJNDISource");
			m_strDataGroupID	= config.getInitParameter("dataGroupId");
			m_strServletName	= config.getServletName();
		}

		ILogManager logger = DELoader2.getLogger();
		// The init-time shell has no request. The loader built from it is what get_DELoader
		// returns.
		DBConfigShell shell = new DBConfigShell(m_strServletName, null, logger, m_strdbJNDISource, m_strDataGroupID);
		m_deLoader = new DELoader2(shell);
	}

	/*
	 * Handle a request from a BPM client.
	 */
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		if (m_WebSrvXML != null)
		{
			// A fresh shell is built for each request, carrying that request and the parameters
			// read in init. Any exception, IOException included, reaches the container wrapped in
			// a ServletException.
			try
			{
				ILogManager logger = DELoader2.getLogger();
				DBConfigShell shell = new DBConfigShell(m_strServletName, request, logger, m_strdbJNDISource, m_strDataGroupID);
				m_WebSrvXML.serviceInternal(request, response, shell);
			}
			catch (Exception e)
			{
				// Forward the exception to the web container
				throw new ServletException(e);
			}
		}
	}
	
	/**
	 * Returns null until init has run.
	 */
	public DELoader2 get_DELoader() {
		return m_deLoader;
	}
}
