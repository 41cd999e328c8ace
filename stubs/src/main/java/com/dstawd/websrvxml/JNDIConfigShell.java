// Stand-in for the host product's WebSrvXML JNDI config shell, which can't be had here.
package com.dstawd.websrvxml;

import com.dstawd.ecomm.ECommUtilShell;
import com.dstawd.ecomm.IShellLogger;

import java.util.Properties;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.servlet.http.HttpServletRequest;

/**
 * A shell whose config is the env entries under java:comp/env/ + the servlet's init-param
 * jndiPrefix: the entries there form the app config, those under its "client" context (if
 * any) the client config.
 */
public class JNDIConfigShell extends ECommUtilShell
{
	private String m_strJNDIPrefix = null;

	public JNDIConfigShell(String strServletName, HttpServletRequest request, IShellLogger logger, String strJNDIPrefix)
	{
		super(request, logger);
		m_strJNDIPrefix = strJNDIPrefix;
		useConfig(strServletName);
	}

	protected void loadConfig() throws Exception
	{
		Context ctx = (Context) new InitialContext().lookup("java:comp/env/" + m_strJNDIPrefix);
		read(ctx, m_appCfg);
		try
		{
			read((Context) ctx.lookup("client"), m_clientCfg);
		}
		catch (NameNotFoundException e)
		{
			// no client entries
		}
	}

	/**
	 * Copies the entries of the context, not those of its subcontexts.
	 */
	private static void read(Context ctx, Properties props) throws Exception
	{
		NamingEnumeration ne = ctx.listBindings("");
		while (ne.hasMore())
		{
			Binding binding = (Binding) ne.next();
			// an env entry may be bound as a link: lookup resolves it to its value
			Object value = ctx.lookup(binding.getName());
			if (!(value instanceof Context))
				props.setProperty(binding.getName(), String.valueOf(value));
		}
	}
}
