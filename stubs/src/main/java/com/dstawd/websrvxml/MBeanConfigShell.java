// Stand-in for the host product's WebSrvXML MBean config shell, which can't be had here.
package com.dstawd.websrvxml;

import com.dstawd.ecomm.ECommUtilShell;
import com.dstawd.ecomm.IShellLogger;

import java.lang.management.ManagementFactory;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.http.HttpServletRequest;

/**
 * A shell whose config comes from the MBean that the host registers for the servlet's
 * init-params application, instance and component (see OBJECT_NAME): its attributes
 * ApplicationConfig and ClientConfig (Properties).
 */
public class MBeanConfigShell extends ECommUtilShell
{
	public static final String OBJECT_NAME = "com.dstawd.websrvxml:type=Config,application=%s,instance=%s,component=%s";

	private String m_strApplication = null;
	private String m_strInstance = null;
	private String m_strComponent = null;

	public MBeanConfigShell(String strServletName, HttpServletRequest request, IShellLogger logger, String strApplication, String strInstance, String strComponent)
	{
		super(request, logger);
		m_strApplication = strApplication;
		m_strInstance = strInstance;
		m_strComponent = strComponent;
		useConfig(strServletName);
	}

	protected void loadConfig() throws Exception
	{
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName(String.format(OBJECT_NAME, m_strApplication, m_strInstance, m_strComponent));
		m_appCfg = (Properties) server.getAttribute(name, "ApplicationConfig");
		m_clientCfg = (Properties) server.getAttribute(name, "ClientConfig");
	}
}
