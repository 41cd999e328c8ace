/*
 * Mutable holder pairing a JDBC connection with WebSphere and transaction flags.
 */
package com.milavik.de.contact.util;

import java.sql.Connection;

public class DBCacheInfo {

	public boolean m_fWebSphere = false;
	public boolean m_fInTransaction = false;
	public Connection m_dbConnection = null;

}
