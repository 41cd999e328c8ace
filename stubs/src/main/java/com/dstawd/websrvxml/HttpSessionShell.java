// Stand-in for the host product's WebSrvXML HTTP session shell, which can't be had here.
package com.dstawd.websrvxml;

import com.dstawd.ecomm.ISessionShell;
import com.dstawd.ecomm.IShellLogger;
import com.dstawd.ecomm.ShellLogLevel;
import com.milavik.ecomm.ECommError;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;

import javax.servlet.http.HttpSession;

/**
 * A session shell over an HttpSession. Made without one (null) it is a session of its own, with
 * a new id and its data held here, for clients that keep no HTTP session (they send the id back).
 */
public class HttpSessionShell implements ISessionShell
{
	static final String CLASS_NAME = "com.dstawd.websrvxml.HttpSessionShell";

	private HttpSession		m_session	= null;
	private IShellLogger	m_logger	= null;
	/** Id and data of a session of its own; null data once deleted. */
	private String			m_strId		= null;
	private Hashtable		m_htData	= null;

	public HttpSessionShell(Object session, IShellLogger logger)
	{
		m_session = (HttpSession) session;
		m_logger = logger;
		if (m_session == null)
		{
			m_strId = UUID.randomUUID().toString();
			m_htData = new Hashtable();
		}
	}

	/**
	 * Throws IllegalStateException once the session is deleted, as an HttpSession does.
	 */
	private Hashtable data()
	{
		if (m_htData == null)
			throw new IllegalStateException("Session " + m_strId + " has been deleted");
		return m_htData;
	}

	public String getId() throws ECommError
	{
		if (m_session == null)
			return m_strId;
		try
		{
			return m_session.getId();
		}
		catch (IllegalStateException e)
		{
			throw new ECommError(3, "Session is no longer valid: " + e.getMessage());
		}
	}

	public Serializable getSessionData(String strName)
	{
		return (Serializable) ((m_session != null) ? m_session.getAttribute(strName) : data().get(strName));
	}

	public void setSessionData(String strName, Serializable data)
	{
		if (m_session != null)
			m_session.setAttribute(strName, data);
		else
			data().put(strName, data);
	}

	public void removeData(String strName)
	{
		if (m_session != null)
			m_session.removeAttribute(strName);
		else
			data().remove(strName);
	}

	public Enumeration getDataNames()
	{
		return (m_session != null) ? m_session.getAttributeNames() : data().keys();
	}

	public boolean deleteSession() throws ECommError
	{
		if (m_logger.isOn(ShellLogLevel.INFO))
			m_logger.log(ShellLogLevel.INFO, CLASS_NAME, "deleteSession()", "Deleting session " + getId());
		if (m_session == null)
		{
			m_htData = null;
			return true;
		}
		try
		{
			m_session.invalidate();
		}
		catch (IllegalStateException e)
		{
			throw new ECommError(3, "Session is no longer valid: " + e.getMessage());
		}
		return true;
	}
}
