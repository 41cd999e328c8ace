/*
 * Wraps one JDBC connection that callers open, run stored procedures or SQL on through query, read
 * further result sets from, and close. open chooses the source by connect-string prefix: a cached
 * transaction entry, the JDBCManager pool for "NSPOOL:", a JNDI DataSource for "java:comp/env/",
 * or else DriverManager. beginTrans stores the connection in DELoader2's cache under the
 * transaction name, so a later open on any instance using that name reuses it, and close leaves it
 * open until commitTrans or rollbackTrans removes the entry. Most methods report failure as
 * numeric return codes rather than exceptions.
 */
package com.milavik.de.contact.util;

import com.milavik.deloader.DELoader2;
import com.milavik.jdbc.JDBCManager;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class Database implements IDatabase 
{
	/**
	 * Passed as the class tag on every log call in this class.
	 */
	static final String CLASS_NAME = "com.milavik.de.contact.util.Database";

	/**
	 * Values compared against lQueryType in query; any other value makes query execute nothing and
	 * return null.
	 */
	public static final int QUERYTYPE_STOREDPROCEDURE = 1;
	public static final int QUERYTYPE_SQL = 2;

	// The name of the driver...
	protected String m_strDriverName = "sun.jdbc.odbc.JdbcOdbcDriver";
	// The source prefix of the connection URL...
	protected String m_strSource = "jdbc:odbc:";
	/**
	 * Key for the DBCacheInfo entry in DELoader2; instances using the same name share one
	 * transaction connection.
	 */
	protected String m_strTransName = "Transaction";

	/**
	 * Set by open, and copied into the transaction cache entry by beginTrans.
	 */
	protected Connection m_dbConnection = null;
	/**
	 * While true, close skips closing the statements and the connection, so they stay usable by
	 * the transaction.
	 */
	protected boolean m_fInTransaction = false;

	/**
	 * Last callable statement prepared by query; getResultSet reads further results from it, so it
	 * must follow a stored-procedure query.
	 */
	protected CallableStatement m_Call = null;
	/**
	 * Statement created by the SQL branch of query; it is released in close.
	 */
	protected Statement m_Statement= null;

	public Database() 
	{
		super();
	}
	
	public Database( String strDriverName, String strSource, String strDatabase){}
	public Database( String strDriverName, String strSource, String strDatabase, String strUserID, String strPassword ){}

	public String getDriverName() 
	{
		return m_strDriverName;
	}

	public void setDriverName(String strDriverName) 
	{
		m_strDriverName = strDriverName;
	}

	public String getSource() 
	{
		return m_strSource;
	}
		
	public void setSource(String strSource) 
	{
		m_strSource = strSource;
	}

	public int open( DBInfo info ) 
	{
		return open( info.getDriverName(), 
					 info.getSource(), 
					 info.getDatabase(),
					 info.getUserID(),
					 info.getPassword()
					); 

	}

	/**
	 * Uses the instance driver and source prefix; with the defaults, connect string "Contacts"
	 * gives the URL "jdbc:odbc:Contacts".
	 */
	public int open( String strConnectString, String strUserID, String strPassword ) 
	{
		return open( m_strDriverName,  m_strSource, strConnectString, strUserID, strPassword);
	}

	/**
	 * Opens a connection: reuses a cached transaction connection, or obtains one from
	 * the NSPOOL manager, a JNDI DataSource (java:comp/env/) or the DriverManager.
	 */
	public int open( String strDriverName, String strSourceName,
				 	 String strConnectString, 
				  	 String strUserID, String strPassword) 
	{
		final String METHOD_NAME = "open()";

		if( DELoader2.getLogger().isOn( 2 ) )
		{
			DELoader2.getLogger().log( 2, CLASS_NAME, METHOD_NAME, METHOD_NAME );
			DELoader2.getLogger().log( 2, CLASS_NAME, METHOD_NAME, 
                                       "ConnectString: " + strConnectString );
		}

		// Check if we have a transaction set up..
		DBCacheInfo dbCacheInfo = DELoader2.getConnection( m_strTransName );
		// An active transaction entry wins over every argument: its connection and flag are
		// adopted and 0 returned without reading the connect string.
		if( dbCacheInfo != null )
		{
			m_dbConnection = dbCacheInfo.m_dbConnection;
			m_fInTransaction = dbCacheInfo.m_fInTransaction;
			return 0;
		}

		// Stays 1 if a branch ends with a null connection and no exception.
		int retCode = 1;
		// The whole string, prefix included, goes to JDBCManager; user ID and password are not
		// used on this path.
		if ( strConnectString.startsWith( "NSPOOL:" ) )
		{
			m_dbConnection = JDBCManager.getInstance().getConnection(strConnectString);
			if ( m_dbConnection != null )
				retCode = 0;
		}
		else if( strConnectString.startsWith( "java:comp/env/" ) )
		{
			// We will support the connectstring as:
			// java:comp/env/<strConnString>
			try
			{
				// For "java:comp/env/jdbc/Contacts" this leaves "jdbc/Contacts".
				String strConnString = strConnectString.substring( "java:comp/env/".length() );

				// If it starts with java:comp/env/ then we will assume that its looking up a JNDI type connection string
				Hashtable props = new Hashtable();
				Context initialcontext = null;
				DataSource datasource = null;

				if( DELoader2.getLogger().isOn( 2 ) )
				{
					DELoader2.getLogger().log( 2, CLASS_NAME, METHOD_NAME, 
											   "strConnectString: " + strConnectString );
					DELoader2.getLogger().log( 2, CLASS_NAME, METHOD_NAME, 
											   "strConnString: " + strConnString );
					DELoader2.getLogger().log( 2, CLASS_NAME, METHOD_NAME, 
											   "strSourceName: " + strSourceName );
				}

				// On the JNDI path the driver name is reused as the initial context factory class
				// and the source name as the provider URL; empty strings leave the environment
				// defaults.
				if( strDriverName.length() > 0 )
				{
					props.put( Context.INITIAL_CONTEXT_FACTORY, strDriverName );
				}

				if( strSourceName.length() > 0 )
				{
					props.put( Context.PROVIDER_URL, strSourceName );
				}
					
				// We need to lookup the JNDI name
				initialcontext = new InitialContext(props);
				
				// The stripped name is tried first; if that lookup fails the full name is tried,
				// and if that also fails the outer handler returns 994.
				try
				{
					// First lets try with the strConnString...
					datasource = (DataSource) initialcontext.lookup(strConnString);
				}
				catch( NamingException namingemsg )
				{
					// Lets lookup the full string...
					datasource = (DataSource) initialcontext.lookup(strConnectString);
				}

				// A failure to get a connection from the DataSource ends in the SQLException
				// handler and returns 995.
				m_dbConnection = datasource.getConnection( );
				if (m_dbConnection != null)
					retCode = 0;
			}
			catch( SQLException e )
			{
				if( DELoader2.getLogger().isOn( 8 ) )
				{
					DELoader2.getLogger().log(8, CLASS_NAME, METHOD_NAME, "SQLException: " + e.toString() );
				}

				retCode = 995;
			}
			catch( NamingException e )
			{
				if( DELoader2.getLogger().isOn( 8 ) )
				{
					DELoader2.getLogger().log(8, CLASS_NAME, METHOD_NAME, "NamingException: " + e.toString() );
				}

				retCode = 994;
			}
		}
		else
		{	
			try
			{
				// The URL is a plain concatenation of source prefix and connect string, with no
				// separator added.
				String strConnInfo = strSourceName + strConnectString;

				if( DELoader2.getLogger().isOn( 2 ) )
				{
					DELoader2.getLogger().log( 2, CLASS_NAME, METHOD_NAME, 
											   "DriverName: " + strDriverName );
					DELoader2.getLogger().log( 2, CLASS_NAME, METHOD_NAME, 
											   "SourceName: " + strConnInfo );
				}

				// Loading the driver class lets it register with DriverManager; an unknown class
				// returns 999 and a connection failure returns 998.
				Class.forName(strDriverName);

				m_dbConnection = DriverManager.getConnection ( strConnInfo, strUserID, strPassword  );
				if (m_dbConnection != null)
					retCode = 0;
			}
			catch( ClassNotFoundException e )
			{
				if( DELoader2.getLogger().isOn( 8 ) )
				{
					DELoader2.getLogger().log(8, CLASS_NAME, METHOD_NAME, "ClassNotFoundException: " + e.toString() );
				}

				retCode = 999;
			}
			catch( SQLException e )
			{
				if( DELoader2.getLogger().isOn( 8 ) )
				{
					DELoader2.getLogger().log(8, CLASS_NAME, METHOD_NAME, "SQLException: " + e.toString() );
					DELoader2.getLogger().log(8, CLASS_NAME, METHOD_NAME, e );
				}

				retCode = 998;
			}
		}

		// 0 means connected; 1 a null connection; 994 and 995 are JNDI failures; 998 and 999 are
		// DriverManager failures.
		return retCode;
	}

	public void close() 
	{
		final String METHOD_NAME = "close()";

		try
		{
			// Inside a transaction nothing is closed, so the cached connection remains open for
			// commitTrans or rollbackTrans.
			if( !m_fInTransaction )
			{
				// Statements are closed before the connection they belong to.
				if( m_Call != null )
				{
					if( DELoader2.getLogger().isOn( 2 ) )
					{
						DELoader2.getLogger().log(2, CLASS_NAME, METHOD_NAME, "Closing the callable statement" );	
					}
					m_Call.close();
					m_Call = null;
				}
				if( m_Statement != null )
				{
					if( DELoader2.getLogger().isOn( 2 ) )
					{
						DELoader2.getLogger().log(2, CLASS_NAME, METHOD_NAME, "Closing the statement" );	
					}
					m_Statement.close();
					m_Statement = null;
				}
				if( DELoader2.getLogger().isOn( 2 ) )
				{
					DELoader2.getLogger().log(2, CLASS_NAME, METHOD_NAME, "Closing the connection" );	
				}
				m_dbConnection.close();
				m_dbConnection = null;
			}
		}
		catch( SQLException e )
		{
			if( DELoader2.getLogger().isOn( 8 ) )
			{
				DELoader2.getLogger().log(8, CLASS_NAME, METHOD_NAME, "SQLException: " + e.toString() );
			}
		}
	}

	public long beginTrans() 
	{
		// -1 is returned when no connection is open, and 1 when a database call fails.
		long retCode = -1;
							   
		if( m_dbConnection != null )
		{
			DBCacheInfo dbCacheInfo = new DBCacheInfo();

			try
			{
				// Set to True...
				m_fInTransaction = true;

				dbCacheInfo.m_dbConnection		= m_dbConnection;
				dbCacheInfo.m_fInTransaction	= m_fInTransaction;

				// With auto-commit off, statements run on this connection accumulate until
				// commitTrans or rollbackTrans.
				m_dbConnection.setAutoCommit( false );

				// Store the Transaction Info...
				DELoader2.setConnection( m_strTransName, dbCacheInfo );
				retCode = 0l;
			}
			catch(SQLException e )
			{
				if( DELoader2.getLogger().isOn( 8 ) )
				{
					DELoader2.getLogger().log( 8, CLASS_NAME, "beginTrans()", 
											"SQLException: " + e.toString() );
				}	

				retCode = 1;
			}
		}

		return retCode;
	}

	public long commitTrans() 
	{
		long retCode = -1;
		
		// -1 when no transaction is active; if commit throws, the cache entry and flag are left in
		// place and 1 is returned.
		if( ( m_fInTransaction ) && ( m_dbConnection != null ) )
		{
			try
			{
				// Commit the current Transaction...
				m_dbConnection.commit();
					
				// Clean up transaction info...
				DELoader2.removeConnection( m_strTransName );
		
				m_fInTransaction = false;

				retCode = 0l;
			}
			catch(SQLException e )
			{
				if( DELoader2.getLogger().isOn( 8 ) )
				{
					DELoader2.getLogger().log( 8, CLASS_NAME, "commitTrans()", 
												"SQLException: " + e.toString() );
				}	

				retCode = 1;
			}
		}
		
		return retCode;

	}

	public long rollbackTrans() 
	{
		long retCode = -1;

		// Same codes as commitTrans: -1 when no transaction is active, 1 when rollback throws, and
		// then the cache entry is kept.
		if( ( m_fInTransaction ) && ( m_dbConnection != null ) )
		{
			try
			{
				// Rollback the current Transaction...
				m_dbConnection.rollback();
					
				// Clean up transaction info...
				DELoader2.removeConnection( m_strTransName );
		
				m_fInTransaction = false;

				retCode = 0l;
			}
			catch(SQLException e )
			{
				if( DELoader2.getLogger().isOn( 8 ) )
				{
					DELoader2.getLogger().log( 8, CLASS_NAME, "rollbackTrans()", 
												"SQLException: " + e.toString() );
				}	

				retCode = 1;
			}
		}

		return retCode;
	}

	/**
	 * Runs strProperty either as a stored-procedure call with bound parameters or as a plain SQL
	 * query, returning the first result set or null, and logs execution time at level 32.
	 */
	public ResultSet query( String strProperty, Vector vctParams, long lQueryType ) throws java.sql.SQLException
	{
		final String METHOD_NAME = "query()";
		ResultSet rset = null;

		double dStartTime = 0;
		double dEndTime = 0;

		StringBuffer dbExecTime = new StringBuffer( 256 );
		
		if( DELoader2.getLogger().isOn( 2 ) )
		{
			DELoader2.getLogger().log( 2, CLASS_NAME, METHOD_NAME, METHOD_NAME );
		}

		if( lQueryType == QUERYTYPE_STOREDPROCEDURE )
		{
			// The stored procedure is wrapped in the call escape syntax:
			// {call Order_Update ( ?, ?, ? )}
			String strSPCall = "{call " + strProperty + "}";

			if( DELoader2.getLogger().isOn( 2 ) )
			{
				DELoader2.getLogger().log( 2, CLASS_NAME, METHOD_NAME, 
											"Calling StoreProcedure: " + strSPCall );
			}
			try
			{
				// Prepare the call statement...
				m_Call = m_dbConnection.prepareCall( strSPCall );

				// Loop thru the Parm(s)
				int nCount = 0;
				if( vctParams != null )
				{
					for( nCount = 0; nCount < vctParams.size(); nCount++ )
					{
						// Every element must be a Parm, or the cast throws ClassCastException.
						Parm objTemp = (Parm) vctParams.elementAt( nCount );
						// An output parameter (e.g. a cursor) is registered with its type
						if( objTemp.getOutParameter() )
							m_Call.registerOutParameter( nCount + 1, objTemp.getType() );
						// Types with no case here are not bound; an output parameter of such a
						// type is only registered, while one of a listed type, such as INTEGER, is
						// both registered and set.
						switch( objTemp.getType() )
						{
							case java.sql.Types.BIGINT:
								if( DELoader2.getLogger().isOn( 2 ) )
								{
									DELoader2.getLogger().log( 2, CLASS_NAME, METHOD_NAME, 
																"call.setLong() " + String.valueOf( objTemp.getBigInt() ) );	
								}
								m_Call.setLong( nCount + 1, objTemp.getBigInt() );
								break;
							case java.sql.Types.BINARY:
								if( DELoader2.getLogger().isOn( 2 ) )
								{
									DELoader2.getLogger().log( 2, CLASS_NAME, METHOD_NAME, 
																"call.setBytes() " + objTemp.getBinary().toString() );	
								}
								m_Call.setBytes( nCount + 1, objTemp.getBinary() );
								break;
							// CHAR, CLOB, LONGVARCHAR and VARCHAR are all bound as strings.
							case java.sql.Types.CHAR:
								if( DELoader2.getLogger().isOn( 2 ) )
								{
									DELoader2.getLogger().log( 2, CLASS_NAME, METHOD_NAME, 
																"call.setString() " + objTemp.getString() );	
								}
								m_Call.setString( nCount + 1, objTemp.getString() );
								break;
							case java.sql.Types.CLOB:
								if( DELoader2.getLogger().isOn( 2 ) )
								{
									DELoader2.getLogger().log( 2, CLASS_NAME, METHOD_NAME, 
																"Types.CLOB: call.setString() " + objTemp.getString() );	
								}
								m_Call.setString( nCount + 1, objTemp.getString() );
								break;
							case java.sql.Types.DATE:
								m_Call.setDate( nCount + 1, objTemp.getDate() );
								break;
							case java.sql.Types.FLOAT:
								m_Call.setFloat( nCount + 1, objTemp.getFloat() );
								break;
							case java.sql.Types.INTEGER:
								if( DELoader2.getLogger().isOn( 2 ) )
								{
									DELoader2.getLogger().log( 2, CLASS_NAME, METHOD_NAME, 
																"call.setInt() " + String.valueOf( objTemp.getInt() ) );	
								}
								m_Call.setInt( nCount + 1, objTemp.getInt() );
								break;
							case java.sql.Types.NUMERIC:
								m_Call.setBigDecimal( nCount + 1, objTemp.getBigDecimal() );
								break;
							case java.sql.Types.LONGVARCHAR:
							case java.sql.Types.VARCHAR:
								if( DELoader2.getLogger().isOn( 2 ) )
								{
									DELoader2.getLogger().log( 2, CLASS_NAME, METHOD_NAME, 
																"call.setString() " + objTemp.getString() );	
								}
								m_Call.setString( nCount + 1, objTemp.getString() );
								break;
						}
					}
				}
				
				// Timing covers only execution, not the preparing or binding of parameters.
				dStartTime = XMLHelpers.timer.getCalcTime();

				// execute returns false when the first result is an update count or there is none,
				// and rset then stays null; later results are read through getResultSet.
				if( m_Call.execute() )
				{
					rset = m_Call.getResultSet();
				}

				dEndTime = XMLHelpers.timer.getCalcTime();
			}
			catch( java.sql.SQLException sqlEx )
			{
				if( DELoader2.getLogger().isOn( 8 ) )
				{
					DELoader2.getLogger().log( 8, CLASS_NAME, METHOD_NAME, 
										"SQLException caught: " + sqlEx.toString() );	
				}

				// Rethrown after logging, so stored-procedure failures reach the caller.
				throw sqlEx;
			}
		}
		else if( lQueryType == QUERYTYPE_SQL )
		{

			if( DELoader2.getLogger().isOn( 2 ) )
			{
				DELoader2.getLogger().log( 2, CLASS_NAME, METHOD_NAME, 
											"Calling a SLQ statement: " + strProperty );
			}

			try
			{
				// An SQLException on this path is only logged, so the caller gets null.
				m_Statement = m_dbConnection.createStatement(); 
				
				dStartTime = XMLHelpers.timer.getCalcTime();

				// Execute the select statement
				rset = m_Statement.executeQuery( strProperty );
				
				dEndTime = XMLHelpers.timer.getCalcTime();
			}
			catch( java.sql.SQLException sqlEx )
			{
				if( DELoader2.getLogger().isOn( 8 ) )
				{
					DELoader2.getLogger().log( 8, CLASS_NAME, METHOD_NAME, 
										"SQLException caught: " + sqlEx.toString() );	
				}
			}
		}
		
		// Log the time if DB_TIME flag is on...
		if( DELoader2.getLogger().isOn( 32 ) )
		{
			dbExecTime.append( "Database Execution Time: " );
			dbExecTime.append( strProperty );
			dbExecTime.append( " " );
			dbExecTime.append( XMLHelpers.timer.getFormattedTime( dEndTime - dStartTime ) );
			dbExecTime.append( " Milliseconds" );
			DELoader2.getLogger().log( 32, CLASS_NAME, METHOD_NAME, 
										dbExecTime.toString() );
		}
	
		return rset;
	}

	/**
	 * Advances the stored procedure's callable statement to its next result and returns it, or
	 * null when that result is an update count or there are no more; it relies on a prior
	 * stored-procedure query having set m_Call.
	 */
	public ResultSet getResultSet() throws java.sql.SQLException
	{
		final String METHOD_NAME = "getResultSet()";

		ResultSet rset = null;
		
		if( DELoader2.getLogger().isOn( 2 ) )
		{
			DELoader2.getLogger().log( 2, CLASS_NAME, METHOD_NAME, METHOD_NAME );
		}

		if( m_Call.getMoreResults() )
		{
			rset = m_Call.getResultSet();
		}
		
		if( DELoader2.getLogger().isOn( 2 ) )
		{
			String strTemp = "Return: ";
			strTemp += ( ( rset == null ) ? "null" : "object" );

			DELoader2.getLogger().log( 2, CLASS_NAME, METHOD_NAME, strTemp );
		}
		
		return rset;
	}

	public String getTransactionName() 
	{
		return m_strTransName;
	}

	public void setTransactionName( String strTransName ) 
	{
		m_strTransName = strTransName;
	}
	
	/**
	 * A null result set gives false; otherwise only the rset.next() call is timed, and errors are
	 * logged and rethrown.
	 */
	public static boolean next( ResultSet rset ) throws SQLException
	{
		final String METHOD_NAME = "next()";

		double dStartTime = 0;
		double dEndTime = 0;
		String strTemp = null;

		boolean retVal = false;

		if( rset == null )
			return retVal;

		try
		{
			// Logging the Timing Info if on...
			dStartTime = XMLHelpers.timer.getCalcTime();
			retVal = rset.next();
			dEndTime = XMLHelpers.timer.getCalcTime();

			if( DELoader2.getLogger().isOn( 32 ) )
			{
				strTemp = "ResultSet get next time: ";
				strTemp += " ";
				strTemp += XMLHelpers.timer.getFormattedTime( dEndTime - dStartTime );
				strTemp += " Milliseconds";
				DELoader2.getLogger().log( 32, CLASS_NAME, METHOD_NAME, 
											strTemp );
			}
		}
		catch( java.sql.SQLException sqlEx )
		{
			if( DELoader2.getLogger().isOn( 8 ) )
			{
				DELoader2.getLogger().log( 8, CLASS_NAME, METHOD_NAME, 
											"SQLException caught: " + sqlEx.toString() );	
				DELoader2.getLogger().log( 8, CLASS_NAME, METHOD_NAME, sqlEx );	
			}

			throw sqlEx;
		}
		
		return retVal;
	}
	
	/**
	 * A SQL NULL value gives an empty string; an SQLException is logged and also gives an empty
	 * string instead of being thrown.
	 */
	public static String trimField( ResultSet rset, String strDBField ) throws SQLException
	{
		final String METHOD_NAME = "next()";

		String strVal = "";
		String strTemp = null;

		try
		{
			strTemp = rset.getString( strDBField );
			if( strTemp != null )
				strVal = strTemp.trim();
		}
		catch( java.sql.SQLException sqlEx )
		{
			if( DELoader2.getLogger().isOn( 8 ) )
			{
				DELoader2.getLogger().log( 8, CLASS_NAME, METHOD_NAME, 
											"Field Name: " + strDBField );	
				DELoader2.getLogger().log( 8, CLASS_NAME, METHOD_NAME, 
											"SQLException caught: " + sqlEx.toString() );	
				DELoader2.getLogger().log( 8, CLASS_NAME, METHOD_NAME, sqlEx );	
			}
		}
		
		return strVal;
	}

	/**
	 * Unlike the name-based version, errors here propagate to the caller; a SQL NULL value still
	 * gives an empty string.
	 */
	public static String trimField( ResultSet rset, int nField ) throws SQLException
	{
		String strVal = "";
		String strTemp = null;
		
		strTemp = rset.getString( nField );
		if( strTemp != null )
			strVal = strTemp.trim();
		
		return strVal;
	}
}
