// Stand-in for the host product's WebSrvXML database config shell, which can't be had here.
package com.dstawd.websrvxml;

import com.dstawd.ecomm.ECommUtilShell;
import com.dstawd.ecomm.IShellLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.naming.InitialContext;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

/**
 * A shell whose config is the appconfig table (src/main/sql/appconfig.sql), read through the
 * DataSource that the servlet's init-param dbJNDISource names (full JNDI name, e.g.
 * java:comp/env/jdbc/AppConfig): the rows of its dataGroupId, config_type 'application' for the
 * app config and 'client' for the client config.
 */
public class DBConfigShell extends ECommUtilShell
{
	static final String SELECT_CONFIG = "SELECT config_type, cfg_key, cfg_value FROM appconfig WHERE data_group_id = ?";

	private String m_strJNDISource = null;
	private String m_strDataGroupId = null;

	public DBConfigShell(String strServletName, HttpServletRequest request, IShellLogger logger, String strJNDISource, String strDataGroupId)
	{
		super(request, logger);
		m_strJNDISource = strJNDISource;
		m_strDataGroupId = strDataGroupId;
		useConfig(strServletName);
	}

	protected void loadConfig() throws Exception
	{
		DataSource ds = (DataSource) new InitialContext().lookup(m_strJNDISource);
		try (Connection conn = ds.getConnection(); PreparedStatement stmt = conn.prepareStatement(SELECT_CONFIG))
		{
			stmt.setString(1, m_strDataGroupId);
			try (ResultSet rs = stmt.executeQuery())
			{
				while (rs.next())
				{
					if ("client".equalsIgnoreCase(rs.getString(1)))
						m_clientCfg.setProperty(rs.getString(2), rs.getString(3));
					else
						m_appCfg.setProperty(rs.getString(2), rs.getString(3));
				}
			}
		}
	}
}
