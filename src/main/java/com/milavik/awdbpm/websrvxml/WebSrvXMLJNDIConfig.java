package com.milavik.awdbpm.websrvxml;

import com.dstawd.websrvxml.JNDIConfigShell;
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
 * This connector class is configured through JNDI, using the prefix given
 * by the "jndiPrefix" servlet init parameter.
 */
public class WebSrvXMLJNDIConfig extends HttpServlet
{
	private static final long	serialVersionUID	= 1L;
	/**
	 * Assigned in init. service is a no-op while this is still null.
	 */
	private WebSrvXML			m_WebSrvXML			= null;
	private DELoader2			m_deLoader			= null;
	private String				m_strJNDIPrefix		= null;
	private String				m_strServletName	= null;

	/**
	 * Creates the WebSrvXML connector and a DELoader2 with a JNDI
	 * configuration shell built from the servlet init parameters.
	 */
	public void init(ServletConfig config) throws ServletException
	{
		// Stores the config so getServletConfig keeps working after this override.
		super.init(config);

		m_WebSrvXML = new WebSrvXML();

		// Without a config, or without a "jndiPrefix" init parameter, the prefix stays null and is
		// passed on as null.
		if (config != null)
		{
			m_strJNDIPrefix		= config.getInitParameter("jndiPrefix");
			m_strServletName	= config.getServletName();
		}

		ILogManager logger = DELoader2.getLogger();
		// Built with a null request. This shell backs only the DELoader2 returned by get_DELoader.
		JNDIConfigShell shell = new JNDIConfigShell(m_strServletName, null, logger, m_strJNDIPrefix);
		m_deLoader = new DELoader2(shell);
	}

	/**
	 * Handle the request from a BPM client. Defer all the work to the WebSrvXML
	 * class.
	 */
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		if (m_WebSrvXML != null)
		{
			// A new shell is made per request, holding that request and the prefix read in init.
			// All exceptions, IOException too, are wrapped in a ServletException.
			try
			{
				ILogManager logger = DELoader2.getLogger();
				JNDIConfigShell shell = new JNDIConfigShell(m_strServletName, request, logger, m_strJNDIPrefix);
				m_WebSrvXML.serviceInternal(request, response, shell);
			}
			catch (Exception e)
			{
				// Forward the exception to the web app
				throw new ServletException(e);
			}
		}
	}
	
	/**
	 * Returns null if init has not run.
	 */
	public DELoader2 get_DELoader() {
		return m_deLoader;
	}
}
