package com.milavik.ecomm.util;

import javax.servlet.http.HttpServletRequest;

/**
 * The messages of one hit of the eComm front: its statistics line, logged when the hit ends.
 */
public class ECommLogMessageManager
{
	private String				m_strRemoteAddr	= null;
	private String				m_strURI		= null;
	private String				m_strServiceName = null;
	private boolean				m_bDebug		= false;
	private ECommStatisticLine	m_statLine		= new ECommStatisticLine();

	public ECommLogMessageManager(HttpServletRequest request)
	{
		m_strRemoteAddr = request.getRemoteAddr();
		m_strURI = request.getRequestURI();
	}

	public void setServiceName(String strServiceName)
	{
		m_strServiceName = strServiceName;
	}

	public void setDebugOn()
	{
		m_bDebug = true;
	}

	public ECommStatisticLine getStatLine()
	{
		return m_statLine;
	}

	/**
	 * "service|remote address|uri|init|formData|data|response|total".
	 */
	public String getDebugLine()
	{
		return m_strServiceName + "|" + m_strRemoteAddr + "|" + m_strURI + "|" + m_statLine.toString();
	}

	/**
	 * Logs the statistics line; with debugging on it is marked as such.
	 */
	public void logMessages()
	{
		ECommDebug.println((m_bDebug ? "DEBUG STAT " : "STAT ") + getDebugLine());
	}
}
