package com.milavik.ecomm;

import com.milavik.de.contact.util.StrUtils;
import com.milavik.deloader.DELoader2;
import com.milavik.ecomm.web.ECommData;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the eComm front servlet. init reads the application config, a properties file that
 * the init-param "applicationConfig" names; the init-param "clientConfig" names the client
 * config file, read again for every hit unless the app config sets CacheClientConfigs.
 */
public abstract class ECommLoader extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	/** App config of the last front started, for the static getters. */
	private static Properties m_lastAppCfg = new Properties();

	/** The application config (Properties). */
	protected Object appCfg = null;
	/** Classes of the EComm3Objects created so far, by name. */
	protected Object classCache = null;
	/** Keep the client config once read. */
	protected boolean cacheClientCfg = false;

	private String m_strClientCfgFile = null;
	private Properties m_clientCfg = null;

	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
		appCfg = readConfig(config.getInitParameter("applicationConfig"));
		m_lastAppCfg = (Properties) appCfg;
		m_strClientCfgFile = config.getInitParameter("clientConfig");
		classCache = new Hashtable();
		// starts the engine (and NetServer) from this app config; DELoader2 reads it through getAppConfig
		new DELoader2();
	}

	/**
	 * A missing or unreadable file gives an empty config.
	 */
	private static Properties readConfig(String strFile)
	{
		Properties props = new Properties();
		if (strFile != null)
		{
			try (FileInputStream fis = new FileInputStream(strFile))
			{
				props.load(fis);
			}
			catch (IOException e)
			{
				System.out.println("ECommLoader: cannot read config " + strFile + ": " + e.toString());
			}
		}
		return props;
	}

	/** The app config of the last front started. */
	public static Properties getAppConfig()
	{
		return m_lastAppCfg;
	}

	public static boolean getAppConfigBooleanValue(String strKey)
	{
		return StrUtils.checkStringForBoolean(m_lastAppCfg.getProperty(strKey));
	}

	public String getAppCfgValue(String strKey)
	{
		return ((Properties) appCfg).getProperty(strKey);
	}

	public boolean getAppCfgBooleanValue(String strKey)
	{
		return StrUtils.checkStringForBoolean(getAppCfgValue(strKey));
	}

	/** App config "Debug". */
	public boolean isDebug()
	{
		return getAppCfgBooleanValue("Debug");
	}

	/**
	 * The client config; read again unless cacheClientCfg is set.
	 */
	public synchronized Properties getClientCfg()
	{
		if (m_clientCfg == null || !cacheClientCfg)
			m_clientCfg = readConfig(m_strClientCfgFile);
		return m_clientCfg;
	}

	/**
	 * The request parameters (first value of each) by name.
	 */
	protected Hashtable buildFormTable(HttpServletRequest request)
	{
		Hashtable formData = new Hashtable();
		Enumeration names = request.getParameterNames();
		while (names.hasMoreElements())
		{
			String strName = (String) names.nextElement();
			formData.put(strName, request.getParameter(strName));
		}
		return formData;
	}

	protected TransactionObject createTransactionObject(ECommData data, boolean bDebug, Object cache, HttpServletRequest request, HttpServletResponse response)
	{
		return new TransactionObject(data, bDebug, cache, request, response);
	}
}
