package com.milavik.ecomm;

import com.milavik.ecomm.web.ECommData;

import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * What the eComm front gives an EComm3Object for one hit; the shell wraps it.
 */
public class ECommUtil
{
	private ECommData m_data = null;

	public ECommUtil(ECommData data, boolean bDebug, HttpServletRequest request, HttpServletResponse response, ServletContext context)
	{
		m_data = data;
	}

	/** The front's application config. */
	public Properties getAppCfg()
	{
		return (Properties) m_data.getAppCfg();
	}

	/** The front's client config. */
	public Properties getClientCfg()
	{
		return m_data.getLoader().getClientCfg();
	}
}
