// Stand-in for the host product's eComm session shell interface, which can't be had here.
package com.dstawd.ecomm;

import com.milavik.ecomm.ECommError;

import java.io.Serializable;
import java.util.Enumeration;

/**
 * A client's session as the shells hand it out: named data kept across the requests of one
 * client.
 */
public interface ISessionShell
{
	public String getId() throws ECommError;
	public Serializable getSessionData(String strName);
	public void setSessionData(String strName, Serializable data);
	public void removeData(String strName);
	/** Throws IllegalStateException once the session has been deleted. */
	public Enumeration getDataNames();
	/** Ends the session and drops its data. */
	public boolean deleteSession() throws ECommError;
}
