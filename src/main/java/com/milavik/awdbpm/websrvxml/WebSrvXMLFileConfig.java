package com.milavik.awdbpm.websrvxml;

import com.dstawd.websrvxml.FileConfigShell;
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
 */
public class WebSrvXMLFileConfig extends HttpServlet
{
	private static final long	serialVersionUID	= 1L;
	/**
	 * Set in init. Before that, service returns without writing any response.
	 */
	private WebSrvXML			m_WebSrvXML			= null;
	private DELoader2			m_deLoader			= null;
	private String				m_strAppCfg			= null;
	private String				m_strClientCfg		= null;
	private String				m_strServletName	= null;

	/**
	 * The init method creates the WebSrvXML connector and a DELoader2 with a
	 * file configuration shell built from the servlet init parameters.
	 */
	public void init(ServletConfig config) throws ServletException
	{
		// Keeps the config for getServletConfig, which an override of init(ServletConfig) must do.
		super.init(config);

		m_WebSrvXML = new WebSrvXML();

		// A null config leaves both config file names and the servlet name null for the shell.
		if (config != null)
		{
			m_strAppCfg = config.getInitParameter("applicationConfig");
			m_strClientCfg = config.getInitParameter("clientConfig");
			m_strServletName = config.getServletName();
		}

		ILogManager logger = DELoader2.getLogger();
		// This shell has no request. It only backs the DELoader2 exposed by get_DELoader.
		FileConfigShell shell = new FileConfigShell(m_strServletName, null, logger, m_strAppCfg, m_strClientCfg);
		m_deLoader = new DELoader2(shell);
	}

	/**
	 * The service method is invoked from the web server. This call is routed to
	 * the WebSrvXML connector.
	 */
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		if (m_WebSrvXML != null)
		{
			// Each request gets its own shell with that request and the same file names. Every
			// exception is rethrown wrapped in a ServletException.
			try
			{
				ILogManager logger = DELoader2.getLogger();
				FileConfigShell shell = new FileConfigShell(m_strServletName, request, logger, m_strAppCfg, m_strClientCfg);
				m_WebSrvXML.serviceInternal(request, response, shell);
			}
			catch (Exception e)
			{
				// Forward the exception to the web server
				throw new ServletException(e);
			}
		}
	}

	
	/**
	 * Null until init has run.
	 */
	public DELoader2 get_DELoader() {
		return m_deLoader;
	}
}
