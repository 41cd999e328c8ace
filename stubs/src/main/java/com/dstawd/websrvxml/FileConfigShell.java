// Stand-in for the host product's WebSrvXML file config shell, which can't be had here.
package com.dstawd.websrvxml;

import com.dstawd.ecomm.ECommUtilShell;
import com.dstawd.ecomm.IShellLogger;

import java.io.FileInputStream;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * A shell whose application and client config are properties files, named by the servlet's
 * init-params applicationConfig and clientConfig.
 */
public class FileConfigShell extends ECommUtilShell
{
	private String m_strAppCfgFile = null;
	private String m_strClientCfgFile = null;

	public FileConfigShell(String strServletName, HttpServletRequest request, IShellLogger logger, String strAppCfgFile, String strClientCfgFile)
	{
		super(request, logger);
		m_strAppCfgFile = strAppCfgFile;
		m_strClientCfgFile = strClientCfgFile;
		useConfig(strServletName);
	}

	protected void loadConfig() throws Exception
	{
		m_appCfg = read(m_strAppCfgFile);
		m_clientCfg = read(m_strClientCfgFile);
	}

	/**
	 * No file named gives an empty config.
	 */
	private static Properties read(String strFile) throws Exception
	{
		Properties props = new Properties();
		if (strFile != null)
		{
			try (FileInputStream fis = new FileInputStream(strFile))
			{
				props.load(fis);
			}
		}
		return props;
	}
}
