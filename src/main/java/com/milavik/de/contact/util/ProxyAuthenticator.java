package com.milavik.de.contact.util;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class ProxyAuthenticator extends Authenticator
{
	private String m_strUserID;
	private String m_strPassword;

	public ProxyAuthenticator(){}

	public ProxyAuthenticator(String strUserID, String strPassword)
	{
		m_strUserID  = strUserID;
		m_strPassword = strPassword;
	}

	/**
	 * Needs the two-argument constructor; with the no-argument one the password is null and
	 * toCharArray throws NullPointerException. Only the proxy is answered; any other requester gets null.
	 */
	protected PasswordAuthentication getPasswordAuthentication()
	{
		if (getRequestorType() != RequestorType.PROXY)
			return null;
		return new PasswordAuthentication(m_strUserID, m_strPassword.toCharArray());
	}

}
