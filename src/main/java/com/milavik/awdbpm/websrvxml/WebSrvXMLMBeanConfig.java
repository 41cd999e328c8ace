package com.milavik.awdbpm.websrvxml;

import com.dstawd.websrvxml.MBeanConfigShell;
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
public class WebSrvXMLMBeanConfig extends HttpServlet
{
	private static final long	serialVersionUID			= 1L;
	/**
	 * Init parameter names. They must match the names in the servlet's deployment configuration,
	 * or the values read in init stay null.
	 */
	private static final String	APPLICATION_PARAMETER		= "application";
	private static final String	INSTANCE_PARAMETER			= "instance";
	private static final String	COMPONENT_PARAMETER			= "component";
	/**
	 * Created in init. Until then, service ignores requests and writes no response.
	 */
	private WebSrvXML			m_WebSrvXML					= null;
	private DELoader2 m_deLoader					= null;
	private String				m_strApplication			= null;
	private String				m_strInstance				= null;
	private String				m_strComponent				= null;
	private String				m_strServletName			= null;

	/**
	 * The init method creates the WebSrvXML connector and a DELoader2 with an
	 * MBean configuration shell built from the servlet init parameters.
	 */
	public void init(ServletConfig config) throws ServletException
	{
		// Keeps the config reachable through getServletConfig.
		super.init(config);

		m_WebSrvXML = new WebSrvXML();

		// A null config leaves application, instance, component and servlet name null for the
		// shell.
		if (config != null)
		{
			m_strApplication	= config.getInitParameter(APPLICATION_PARAMETER);
			m_strInstance		= config.getInitParameter(INSTANCE_PARAMETER);
			m_strComponent		= config.getInitParameter(COMPONENT_PARAMETER);
			m_strServletName	= config.getServletName();
		}

		ILogManager logger = DELoader2.getLogger();
		// No request exists yet here. This shell only backs the DELoader2 handed out by
		// get_DELoader.
		MBeanConfigShell shell = new MBeanConfigShell(m_strServletName, null, logger, m_strApplication,  m_strInstance, m_strComponent);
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
			// Each request gets its own shell built from that request and the three MBean
			// parameters read in init.
			try
			{
				ILogManager logger = DELoader2.getLogger();
				MBeanConfigShell shell = new MBeanConfigShell(m_strServletName, request, logger, m_strApplication,  m_strInstance, m_strComponent);
				m_WebSrvXML.serviceInternal(request, response, shell);
			}
			catch (Exception e)
			{
				// Every exception, IOException included, reaches the container as a
				// ServletException.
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
