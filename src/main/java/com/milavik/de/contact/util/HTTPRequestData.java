/*
 * Mutable holder of HTTP request settings shared by HTTPRequest and the request objects it
 * creates. It covers method (default GET), content type (default text/xml), headers, proxy,
 * credentials, JNDI name and the last return code. A non-null JNDI name is the only thing that
 * turns on the resource adapter flag, and nothing here turns it off.
 */
package com.milavik.de.contact.util;

import com.milavik.deloader.DELoader2;

import java.util.HashMap;

public class HTTPRequestData {

	static final String CLASS_NAME = "com.milavik.de.contact.util.HTTPRequestData"; 

	protected static final String LINE_END = "\r\n";

	protected String			m_strRequestMethod = "GET";
	protected String			m_strContentType = "text/xml";
	/**
	 * Raw map of header name to value; getHeaders hands out this same map, so changes made through
	 * it affect later requests.
	 */
	protected HashMap			m_hmHeaders = new HashMap();
	protected boolean			m_fUseProxy = false;
	protected boolean			m_fUseResourceAdapter = false;
	protected String			m_strJNDIName = null;
	/**
	 * Null until setServerURI is called, and getServerURI trims it, so reading it first throws
	 * NullPointerException.
	 */
	protected String			m_strHttpServerURI;
	protected String			m_strUserID;
	protected String			m_strPassword;
	protected String			m_strProxyAddress;
	protected String			m_strProxyPort;
	/**
	 * Stays 0 until a request object or HTTPRequest sets it.
	 */
	protected int				m_iRet;

	
    public final String getServerURI() {		
		// Trimmed on read; the stored value keeps any spaces it was given.
		return m_strHttpServerURI.trim();
	}
    
	public final void setServerURI(String strServerURI) {
		String strURI = null;

		strURI = strServerURI.toUpperCase();

		m_strHttpServerURI = strServerURI;
	}
	
    public final String getContentType() {
		return m_strContentType.trim();
	}

    public final void setContentType(String strContentType) {
		m_strContentType = strContentType;
	}

    public final String getRequestMethod() {
		return m_strRequestMethod.trim();
	}

    public final void setRequestMethod(String strRequestMethod) {
		m_strRequestMethod = strRequestMethod;
	}

    public final void setRequestHeader(String strName, String strHeader) {
		m_hmHeaders.put(strName, strHeader);
	}
    
	public final void setUseProxy(boolean fUseProxy) {
		m_fUseProxy = fUseProxy;
	}

    public final boolean getUseProxy() {
		return m_fUseProxy;
	}
	
    public final void setProxyAddress(String strProxyAddress)	{
		m_strProxyAddress = strProxyAddress;
	}

    public final String getProxyAddress() {
		return m_strProxyAddress;
	}
	
    public final void setProxyPort(String strProxyPort) {
		m_strProxyPort = strProxyPort;
	}

    public final String getProxyPort() {
		return m_strProxyPort;
	}
	
    public final void setUserID(String strUserID) {
		m_strUserID = strUserID;
	}
    
    public final String getUserID() {
		return m_strUserID;
	}
    
    public final void setPassword(String strPassword) {
		m_strPassword = strPassword;
	}
    
    public final String getPassword() {
		return m_strPassword;
	}

	public final void setJNDIName(String strJNDIName) {
		// A null name logs and leaves both the name and the adapter flag unchanged.
		if (strJNDIName != null)	{
			if (DELoader2.getLogger().isOn(2)) {
				DELoader2.getLogger().log(2, CLASS_NAME, "setJNDIName()", "Setting JNDIName: " + strJNDIName);
				DELoader2.getLogger().log(2, CLASS_NAME, "setJNDIName()", "m_fUseResourceAdapter = true" );
			}
			m_strJNDIName = strJNDIName;
			m_fUseResourceAdapter = true;
		} else {
			if (DELoader2.getLogger().isOn(4)) {
				DELoader2.getLogger().log(4, CLASS_NAME, "setJNDIName()", "strJNDIName is null.  Not using resource");
			}
		}
	}

	public final String getJNDIName() {
		return m_strJNDIName;
	}
    
	/**
	 * Returns the live map, not a copy.
	 */
	public final HashMap getHeaders() {
		return m_hmHeaders;
	}

	public final boolean getUseResourceAdapter()	{
		return m_fUseResourceAdapter;
	}
	
	public final void setReturnCode(int iStatus) {
		m_iRet = iStatus;
	}
    
	public final int getReturnCode() {
		return m_iRet;
	}
		
}
