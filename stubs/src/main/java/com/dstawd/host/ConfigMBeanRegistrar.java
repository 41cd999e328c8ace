/*
 * Stand-in for the host (application server) that registers the config MBean of a
 * WebSrvXMLMBeanConfig servlet, which can't be had here: a web app listener that registers it
 * from a properties file when the app starts.
 */
package com.dstawd.host;

import com.dstawd.websrvxml.MBeanConfigShell;

import java.io.FileInputStream;
import java.lang.management.ManagementFactory;
import java.util.Properties;

import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class ConfigMBeanRegistrar implements ServletContextListener
{
	/** The MBean: the application and the client config. */
	public interface ConfigMBean
	{
		public Properties getApplicationConfig();
		public Properties getClientConfig();
	}

	private ObjectName m_name = null;

	/**
	 * Reads the file that the context-param mbeanConfig names: its application, instance and
	 * component name the MBean (as MBeanConfigShell.OBJECT_NAME), its "app.KEY" entries form the
	 * application config and its "client.KEY" entries the client config.
	 */
	public void contextInitialized(ServletContextEvent event)
	{
		String strFile = event.getServletContext().getInitParameter("mbeanConfig");
		try (FileInputStream fis = new FileInputStream(strFile))
		{
			Properties props = new Properties();
			props.load(fis);
			final Properties app = new Properties();
			final Properties client = new Properties();
			for (String strKey : props.stringPropertyNames())
			{
				if (strKey.startsWith("app."))
					app.setProperty(strKey.substring(4), props.getProperty(strKey));
				else if (strKey.startsWith("client."))
					client.setProperty(strKey.substring(7), props.getProperty(strKey));
			}
			m_name = new ObjectName(String.format(MBeanConfigShell.OBJECT_NAME,
				props.getProperty("application"), props.getProperty("instance"), props.getProperty("component")));
			ConfigMBean bean = new ConfigMBean()
			{
				public Properties getApplicationConfig()
				{
					return app;
				}

				public Properties getClientConfig()
				{
					return client;
				}
			};
			ManagementFactory.getPlatformMBeanServer().registerMBean(new StandardMBean(bean, ConfigMBean.class), m_name);
			event.getServletContext().log("Registered config MBean " + m_name);
		}
		catch (Exception e)
		{
			event.getServletContext().log("Cannot register the config MBean from " + strFile, e);
		}
	}

	public void contextDestroyed(ServletContextEvent event)
	{
		try
		{
			if (m_name != null)
				ManagementFactory.getPlatformMBeanServer().unregisterMBean(m_name);
		}
		catch (Exception e)
		{
			event.getServletContext().log("Cannot unregister the config MBean " + m_name, e);
		}
	}
}
