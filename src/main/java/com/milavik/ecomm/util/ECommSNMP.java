package com.milavik.ecomm.util;

/**
 * Builds the lines of an eComm SNMP alert from an error number, a trap number and a message:
 * the line for the error log, the line for the pager (which also names the trap), and whether a
 * trap goes out (only for a trap number above 0).
 */
public class ECommSNMP
{
	private String	m_strErrorLine = null;
	private String	m_strPagerLine = null;
	private boolean	m_fSendSNMPTrap = false;

	public ECommSNMP(String strError, int iTrap, String strMsg)
	{
		m_strErrorLine = "ERROR " + strError + ": " + strMsg;
		m_strPagerLine = "TRAP " + iTrap + " ERROR " + strError + ": " + strMsg;
		m_fSendSNMPTrap = (iTrap > 0);
	}

	public String getErrorLine()
	{
		return m_strErrorLine;
	}

	public String getPagerLine()
	{
		return m_strPagerLine;
	}

	public boolean isSendSNMPTrap()
	{
		return m_fSendSNMPTrap;
	}
}
