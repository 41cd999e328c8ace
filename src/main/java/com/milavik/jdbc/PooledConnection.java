/*
 * Presents one driver connection through the java.sql.Connection interface so that the owning
 * IDataset can lend it out and get it back. Nearly every call is forwarded unchanged to the
 * physical connection in m_dbConnection. close() instead uses the warning chain to choose between
 * the pool's releaseConnection and removeConnection. Dataset.getConnection stamps each checkout
 * through setLastActivity, and Dataset.getStatus reads that stamp back through
 * lastActivityToString. Client info, wrapper, timeout, schema and validity calls are answered here
 * without reaching the driver.
 */
package com.milavik.jdbc;

import com.milavik.de.contact.util.DateHelpers;
import com.milavik.deloader.DELoader2;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Wraps one physical connection for a Dataset. Most calls pass straight through, but close
 * hands the wrapper back to the dataset rather than closing the physical connection.
 * hashCode is not overridden, so the identity hash serves as the id in logs and status.
 */
public class PooledConnection implements Connection
{
	final static String CLASS_NAME = "com.milavik.jdbc.PooledConnection";
	/**
	 * The driver connection opened by Dataset.createPooledConnection; it is set once in the
	 * constructor, and close() on this wrapper never calls close on it directly.
	 */
	private Connection			m_dbConnection = null;

	/**
	 * The pool that created this wrapper, passed as this from Dataset.createPooledConnection;
	 * close() hands the wrapper back to it, and equals is not overridden, so the pool's list
	 * removals match this exact wrapper object.
	 */
	private IDataset			m_Dataset = null;
	/**
	 * Epoch milliseconds of the most recent checkout; 0 means the wrapper has never been lent out,
	 * which lastActivityToString shows as Not Used.
	 */
	protected long				m_lLastActivity = 0L;

	/**
	 * theDS receives this wrapper back on close; conDB serves every delegated call.
	 */
	public PooledConnection( IDataset theDS, Connection conDB)
	{
		if ( DELoader2.getLogger().isOn( 2))
			DELoader2.getLogger().log( 2, CLASS_NAME, "PooledConnection()", "PooledConnection()");

		m_Dataset = theDS;
		m_dbConnection = conDB;
	}

	/* 
	 * @see java.sql.Connection#clearWarnings()
	 */
	public final void clearWarnings() throws SQLException
	{
		m_dbConnection.clearWarnings();
	}

	/* 
	 * @see java.sql.Connection#close()
	 */
	public final void close() throws SQLException
	{
		if ( DELoader2.getLogger().isOn( 2))
			DELoader2.getLogger().log( 2, CLASS_NAME, "close()", "Releasing the connection");

		// Any pending warning takes the wrapper out of rotation: the chain is cleared and
		// removeConnection is called. With no warning, releaseConnection sets auto-commit back to
		// true and puts the wrapper at the head of the available list, so the next getConnection
		// reuses it first.
		try
		{
			// If there are warnings on the connection, get rid of it.
			if ( m_dbConnection.getWarnings() != null )
			{
				m_dbConnection.clearWarnings();
				m_Dataset.removeConnection( this);
			}
			else
				m_Dataset.releaseConnection( this);
		}
		catch ( SQLException ex)
		{
			// An SQLException from reading or clearing the warnings also sends the wrapper to
			// removeConnection; it is logged at level 8 and not rethrown, so callers of close() do
			// not see it.
			if ( DELoader2.getLogger().isOn( 8))
				DELoader2.getLogger().log( 8, CLASS_NAME, "close()", "SQLException caught clearing warnings");

			m_Dataset.removeConnection( this);
		}
	}

	/* 
	 * @see java.sql.Connection#commit()
	 */
	public final void commit() throws SQLException
	{
		m_dbConnection.commit();
	}

	/* 
	 * @see java.sql.Connection#createStatement()
	 */
	public final Statement createStatement() throws SQLException
	{
		// Statements are created on the physical connection and are not tracked here, so returning
		// the wrapper with close() leaves any unclosed statements open on the pooled connection.
		return m_dbConnection.createStatement();
	}

	/* 
	 * @see java.sql.Connection#createStatement(int, int)
	 */
	public final Statement createStatement(
		int arg0,
		int arg1)
		throws SQLException
	{
		return m_dbConnection.createStatement( arg0, arg1);
	}

	/* 
	 * @see java.sql.Connection#createStatement(int, int, int)
	 */
	public final Statement createStatement(
		int arg0,
		int arg1,
		int arg2)
		throws SQLException
	{
		return m_dbConnection.createStatement( arg0, arg1, arg2);
	}

	/* 
	 * @see java.sql.Connection#getAutoCommit()
	 */
	public final boolean getAutoCommit() throws SQLException
	{
		return m_dbConnection.getAutoCommit();
	}

	/* 
	 * @see java.sql.Connection#getCatalog()
	 */
	public final String getCatalog() throws SQLException
	{
		return m_dbConnection.getCatalog();
	}

	/* 
	 * @see java.sql.Connection#getMetaData()
	 */
	public final DatabaseMetaData getMetaData() throws SQLException
	{
		return m_dbConnection.getMetaData();
	}

	/* 
	 * @see java.sql.Connection#getTransactionIsolation()
	 */
	public final int getTransactionIsolation() throws SQLException
	{
		return m_dbConnection.getTransactionIsolation();
	}

	/* 
	 * @see java.sql.Connection#getTypeMap()
	 */
	public final Map getTypeMap() throws SQLException
	{
		return m_dbConnection.getTypeMap();
	}

	/* 
	 * @see java.sql.Connection#getWarnings()
	 */
	public final SQLWarning getWarnings() throws SQLException
	{
		// Reads the same warning chain that close() inspects; a caller that clears the warnings
		// first keeps the wrapper pooled instead of having it removed.
		return m_dbConnection.getWarnings();
	}

	/* 
	 * @see java.sql.Connection#isClosed()
	 */
	public final boolean isClosed() throws SQLException
	{
		// Reflects only the physical connection, so it does not turn true when close() sends the
		// wrapper back through releaseConnection.
		return m_dbConnection.isClosed();
	}

	/* 
	 * @see java.sql.Connection#isReadOnly()
	 */
	public final boolean isReadOnly() throws SQLException
	{
		return m_dbConnection.isReadOnly();
	}

	/* 
	 * @see java.sql.Connection#nativeSQL(java.lang.String)
	 */
	public final String nativeSQL(String arg0) throws SQLException
	{
		return m_dbConnection.nativeSQL( arg0);
	}

	/* 
	 * @see java.sql.Connection#prepareCall(java.lang.String)
	 */
	public final CallableStatement prepareCall(String arg0)
		throws SQLException
	{
		return m_dbConnection.prepareCall( arg0);
	}

	/* 
	 * @see java.sql.Connection#prepareCall(java.lang.String, int, int)
	 */
	public final CallableStatement prepareCall(
		String arg0,
		int arg1,
		int arg2)
		throws SQLException
	{
		return m_dbConnection.prepareCall( arg0, arg1, arg2);
	}

	/* 
	 * @see java.sql.Connection#prepareStatement(java.lang.String)
	 */
	public final PreparedStatement prepareStatement(String arg0)
		throws SQLException
	{
		return m_dbConnection.prepareStatement( arg0);
	}

	/* 
	 * @see java.sql.Connection#prepareStatement(java.lang.String, int, int)
	 */
	public final PreparedStatement prepareStatement(
		String arg0,
		int arg1,
		int arg2)
		throws SQLException
	{
		return m_dbConnection.prepareStatement( arg0, arg1, arg2);
	}

	/* 
	 * @see java.sql.Connection#rollback()
	 */
	public final void rollback() throws SQLException
	{
		m_dbConnection.rollback();
	}

	/* 
	 * @see java.sql.Connection#setAutoCommit(boolean)
	 */
	public final void setAutoCommit(boolean arg0) throws SQLException
	{
		// The setting stays on the physical connection until Dataset.releaseConnection forces it
		// back to true on return; under JDBC, turning auto-commit on in the middle of a
		// transaction commits the pending work.
		m_dbConnection.setAutoCommit( arg0);
	}

	/* 
	 * @see java.sql.Connection#setCatalog(java.lang.String)
	 */
	public final void setCatalog(String arg0) throws SQLException
	{
		// Catalog, read-only, isolation, type map and holdability changes are not reset when the
		// wrapper returns to the pool, so the next borrower inherits them.
		m_dbConnection.setCatalog( arg0);
	}

	/* 
	 * @see java.sql.Connection#setReadOnly(boolean)
	 */
	public final void setReadOnly(boolean arg0) throws SQLException
	{
		m_dbConnection.setReadOnly( arg0);
	}

	/* 
	 * @see java.sql.Connection#setTransactionIsolation(int)
	 */
	public final void setTransactionIsolation(int arg0) throws SQLException
	{
		m_dbConnection.setTransactionIsolation( arg0);
	}

	/* 
	 * @see java.sql.Connection#setTypeMap(java.util.Map)
	 */
	public final void setTypeMap(Map arg0) throws SQLException
	{
		m_dbConnection.setTypeMap( arg0);
	}

	/**
	 * Called by Dataset.getConnection with System.currentTimeMillis on every successful checkout;
	 * nothing updates it on release or during statement use, so it records when the wrapper was
	 * last lent out.
	 */
	public final void setLastActivity( long lAct)
	{
		m_lLastActivity = lAct;
	}

	public final String lastActivityToString()
	{
		String str = "Not Used";

		// The Date starts at the current time but is formatted only after being reset to
		// m_lLastActivity, which happens only for a positive timestamp; otherwise the Not Used
		// text is returned.
		Calendar theTC = Calendar.getInstance();
		Date theDate = theTC.getTime();

		if ( m_lLastActivity > 0L)
		{
			// set the date to the last activity time
			theDate.setTime( m_lLastActivity);

			// format so we can print it
			str = DateHelpers.formatDate( theDate, "M/d/yyyy hh:mm:ss:SSSS a");
		}

		return str;
	}

   /* 
    * @see java.sql.Connection#createArrayOf(java.lang.String, java.lang.Object[])
    */
	public Array createArrayOf(String arg0, Object[] arg1) throws SQLException
	{
		// The create factory methods pass straight to the driver, so the objects they return
		// belong to the physical connection rather than to this wrapper.
		return m_dbConnection.createArrayOf( arg0, arg1);
	}

   /* 
    * @see java.sql.Connection#createBlob()
    */
	public Blob createBlob() throws SQLException
	{
		return m_dbConnection.createBlob();
	}

   /* 
    * @see java.sql.Connection#createClob()
    */
	public Clob createClob() throws SQLException
	{
		return m_dbConnection.createClob();
	}

   /* 
    * @see java.sql.Connection#createNClob()
    */
	public NClob createNClob() throws SQLException
	{
		return m_dbConnection.createNClob();
	}

   /* 
    * @see java.sql.Connection#createSQLXML()
    */
	public SQLXML createSQLXML() throws SQLException
	{
		return m_dbConnection.createSQLXML();
	}

   /* 
    * @see java.sql.Connection#setClientInfo(java.util.Properties)
    */
	public void setClientInfo(Properties arg0) throws SQLClientInfoException
	{
	}

   /* 
    * @see java.sql.Connection#createStruct(java.lang.String, java.lang.Object[])
    */
	public Struct createStruct(String arg0, Object[] arg1) throws SQLException
	{
		return m_dbConnection.createStruct( arg0, arg1);
	}

   /* 
    * @see java.sql.Connection#getClientInfo()
    */
	public Properties getClientInfo() throws SQLException
	{
		// Client info is not forwarded: both getClientInfo forms return null, and both
		// setClientInfo forms discard their arguments.
		return null;
   }

   /* 
    * @see java.sql.Connection#getClientInfo(java.lang.String)
    */
	public String getClientInfo(String arg0) throws SQLException
	{
		return null;
	}

   /* 
    * @see java.sql.Connection#isValid(int)
    */
	public boolean isValid(int arg0) throws SQLException
	{
		// Returns true without touching the driver or using the timeout, so the only health signal
		// the pool acts on is the warning check in close().
		return true;
	}

   /* 
    * @see java.sql.Connection#releaseSavepoint(java.sql.Savepoint)
    */
	public final void releaseSavepoint(Savepoint arg0) throws SQLException
	{
		m_dbConnection.releaseSavepoint( arg0);
	}

   /* 
    * @see java.sql.Connection#rollback(java.sql.Savepoint)
    */
	public final void rollback( Savepoint arg0) throws SQLException
	{
		// Savepoint calls act on the physical connection's current transaction; any transaction
		// still open ends when releaseConnection switches auto-commit back on as the wrapper
		// returns to the pool.
		m_dbConnection.rollback( arg0);
	}

   /* 
    * @see java.sql.Connection#setClientInfo(java.lang.String, java.lang.String)
    */
	public void setClientInfo(String arg0, String arg1) throws SQLClientInfoException
	{
	}

   /* 
    * @see java.sql.Connection#setHoldability(int)
    */
	public final void setHoldability( int arg0) throws SQLException
	{
		m_dbConnection.setHoldability( arg0);
	}

   /* 
    * @see java.sql.Connection#setSavepoint()
    */
	public final Savepoint setSavepoint() throws SQLException
	{
		return m_dbConnection.setSavepoint();
	}

   /* 
    * @see java.sql.Connection#setSavepoint(java.lang.String)
    */
	public final Savepoint setSavepoint( String arg0) throws SQLException
	{
		return m_dbConnection.setSavepoint( arg0);
	}

   /* 
    * @see java.sql.Connection#getHoldability()
    */
	public final int getHoldability() throws SQLException
	{
		return m_dbConnection.getHoldability();
	}

   /* 
    * @see java.sql.Connection#prepareCall(java.lang.String, int, int, int)
    */
	public final CallableStatement prepareCall( String arg0, int arg1, int arg2, int arg3) throws SQLException
	{
		return m_dbConnection.prepareCall( arg0, arg1, arg2, arg3);
	}

   /* 
    * @see java.sql.Connection#prepareStatement(java.lang.String, int, int, int)
    */
	public final PreparedStatement prepareStatement( String arg0, int arg1, int arg2, int arg3) throws SQLException
	{
		return m_dbConnection.prepareStatement( arg0, arg1, arg2, arg3);
	}

   /* 
    * @see java.sql.Connection#prepareStatement(java.lang.String, int)
    */
	public final PreparedStatement prepareStatement( String arg0, int arg1) throws SQLException
	{
		return m_dbConnection.prepareStatement( arg0, arg1);
	}

   /* 
    * @see java.sql.Connection#prepareStatement(java.lang.String, int[])
    */
	public final PreparedStatement prepareStatement( String arg0, int[] arg1) throws SQLException
	{
		return m_dbConnection.prepareStatement( arg0, arg1);
	}

   /* 
    * @see java.sql.Connection#prepareStatement(java.lang.String, java.lang.String[])
    */
	public final PreparedStatement prepareStatement( String arg0, String[] arg1) throws SQLException
	{
		return m_dbConnection.prepareStatement( arg0, arg1);
	}

   /* 
    * @see java.sql.Wrapper#unwrap(java.lang.Class)
    */
	public Object unwrap(Class arg0) throws SQLException
	{
		// Returns null instead of the driver connection, and isWrapperFor answers false for every
		// class, so the Wrapper methods never expose m_dbConnection.
		return null;
	}

   /* 
    * @see java.sql.Wrapper#isWrapperFor(java.lang.Class)
    */
	public boolean isWrapperFor(Class arg0) throws SQLException
	{
		return false;
	}

   /**
    * abort, setNetworkTimeout and setSchema do nothing, while getNetworkTimeout returns 0 and
    * getSchema returns null; none of these five reaches the physical connection.
    */
   @Override
   public void abort(Executor arg0) throws SQLException {
   }

   @Override
   public int getNetworkTimeout() throws SQLException {
      return 0;
   }

   @Override
   public String getSchema() throws SQLException {
      return null;
   }

   @Override
   public void setNetworkTimeout(Executor arg0, int arg1) throws SQLException {
   }

   @Override
   public void setSchema(String arg0) throws SQLException {
   }
}
