/*
 * Holds the settings for a database connection as five strings, empty until set, plus one lazily
 * created instance shared by the process. Callers either change that shared instance in place or
 * take a separate copy of its values.
 */
package com.milavik.de.contact.util;

public class DBInfo
{
	private String							m_strDatabase				= "";
	private String							m_strUserID					= "";
	private String							m_strPassword				= "";
	private String							m_strDriverName				= "";
	private String							m_strSource					= "";

	/**
	 * Created on first use by either getter and never reset, so later calls return the same
	 * object.
	 */
	private static DBInfo					m_sharedDBInfo				= null;

	public DBInfo()
	{
	}

	/**
	 * Leaves driver name and source empty.
	 */
	public DBInfo(String strDbName,
			String strUserID, String strPassword)
	{
		m_strDatabase = strDbName;
		m_strUserID = strUserID;
		m_strPassword = strPassword;
	}

	public DBInfo(String strDriverName, String strSource,
			String strDbName, String strUserID, String strPassword)
	{
		m_strDriverName = strDriverName;
		m_strSource = strSource;
		m_strDatabase = strDbName;
		m_strUserID = strUserID;
		m_strPassword = strPassword;
	}

	public static synchronized DBInfo getDBInfo()
	{
		if (m_sharedDBInfo == null)
			m_sharedDBInfo = new DBInfo();

		return m_sharedDBInfo;
	}

	/**
	 * Returns the same object as getDBInfo.
	 */
	public static synchronized DBInfo getSharedDBInfo()
	{
		if (m_sharedDBInfo == null)
			m_sharedDBInfo = new DBInfo();

		return m_sharedDBInfo;
	}

	/**
	 * Copies the shared instance's current values into a new object, so setters on the copy leave
	 * it unchanged; with nothing shared yet, returns an empty instance without creating the shared
	 * one.
	 */
	public static synchronized DBInfo cloneSharedDBInfo()
	{
		DBInfo 									dbinfo = null;

		if (m_sharedDBInfo == null)
			dbinfo = new DBInfo();
		else
			dbinfo = new DBInfo(m_sharedDBInfo.m_strDriverName,
					m_sharedDBInfo.m_strSource, m_sharedDBInfo.m_strDatabase,
					m_sharedDBInfo.m_strUserID, m_sharedDBInfo.m_strPassword);

		return dbinfo;
	}

	public String getDatabase()
	{
		return this.m_strDatabase;
	}

	public void setDatabase(String database)
	{
		this.m_strDatabase = database;
	}

	public String getUserID()
	{
		return this.m_strUserID;
	}

	public void setUserID(String userid)
	{
		this.m_strUserID = userid;
	}

	public String getPassword()
	{
		return this.m_strPassword;
	}

	public void setPassword(String password)
	{
		this.m_strPassword = password;
	}

	public String getDriverName()
	{
		return this.m_strDriverName;
	}

	public void setDriverName(String drivername)
	{
		this.m_strDriverName = drivername;
	}

	public String getSource()
	{
		return this.m_strSource;
	}

	public void setSource(String source)
	{
		this.m_strSource = source;
	}
}
