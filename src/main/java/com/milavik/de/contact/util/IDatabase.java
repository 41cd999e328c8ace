/*
 * Declares a database access contract: driver and source settings, three open overloads, close,
 * begin, commit and rollback of transactions, a named transaction, and queries that return a JDBC
 * ResultSet.
 */
package com.milavik.de.contact.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public interface IDatabase {
	
	public static final int QUERYTYPE_STOREDPROCEDURE = 1;
	public static final int QUERYTYPE_SQL = 2;
	
	public String getDriverName();
	public void setDriverName(String driverName);
	
	public String getSource();
	public void setSource(String source);

	public int open(DBInfo dbInfo);
	public int open(String connectString, String userID, String password);
	public int open(String driverName, String sourceName, String connectString,
			String userID, String password);
	
	public void close();
	public long beginTrans();
	public long commitTrans();
	public long rollbackTrans();

	/**
	 * queryType is a long, so the int QUERYTYPE constants widen when passed; they choose between a
	 * stored procedure and plain SQL.
	 */
	public ResultSet query(String query, Vector params, long queryType) throws SQLException;
	public ResultSet getResultSet() throws SQLException;

	public String getTransactionName();
	public void setTransactionName(String transactionName);
}
