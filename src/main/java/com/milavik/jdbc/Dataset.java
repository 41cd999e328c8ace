package com.milavik.jdbc;

import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.dom4j.Element;

/**
 * Connection pool for one named dataset. Each pooled connection sits on either the available or
 * the busy list, and every change to those lists is made while holding m_SyncObj.
 */
public class Dataset implements IDataset
{
	final static String CLASS_NAME = "com.milavik.jdbc.Dataset";
	private List			m_lstAvail = Collections.synchronizedList( new LinkedList());
	private List			m_lstBusy = Collections.synchronizedList( new LinkedList());
	private Object			m_SyncObj = new Object();

	private String			m_strName = null;
	private int				m_iMaxPoolSize = 10;	// this is the initial default max
	private int				m_iGrowSize = 1;		// this is the default grow size
	private int				m_iInitSize = 5;		// this is the default initial pool size
	/**
	 * A value of -1 makes getConnection retry until a connection frees up; 0 means one attempt
	 * with no waiting.
	 */
	private int				m_iRetries = 3;			// this is the default number of retries
	private int				m_iRetryInterval = 10;	// this is the default retry interval in milliseconds

	private String			m_strDriverName = null;
	private String			m_strConnectString = null;
	private String			m_strDataSource = null;
	private String			m_strUserID = null;
	private String			m_strPassword = null;

	public Dataset()
	{
		if ( DELoader2.getLogger().isOn( 2))
			DELoader2.getLogger().log( 2, CLASS_NAME, "Dataset()", "Dataset()");
	}

	public String getName()
	{
		return m_strName;
	}

	public void setName( String strName)
	{
		m_strName = strName;
	}

	/**
	 * Numeric settings keep their current value when the element is absent. String settings are
	 * taken as getNodeValue returns them.
	 */
	public boolean initialize( Element elData)
	{
		boolean bRet = true;
		
		if ( DELoader2.getLogger().isOn( 2))
			DELoader2.getLogger().log( 2, CLASS_NAME, "initialize()", "Initializing the dataset object");

		// parse the data info
		m_iInitSize = XMLHelpers.getNodeIntegerValue( elData, "initPoolSize", m_iInitSize);
		m_iMaxPoolSize = XMLHelpers.getNodeIntegerValue( elData, "maxPoolSize", m_iMaxPoolSize);
		m_iGrowSize = XMLHelpers.getNodeIntegerValue( elData, "growPoolSize", m_iGrowSize);
		m_iRetries = XMLHelpers.getNodeIntegerValue( elData, "retries", m_iRetries);
		m_iRetryInterval = XMLHelpers.getNodeIntegerValue( elData, "retryInterval", m_iRetryInterval);

		m_strDriverName = XMLHelpers.getNodeValue( elData, "driverName");
		m_strDataSource = XMLHelpers.getNodeValue( elData, "dataSource");
		m_strConnectString = XMLHelpers.getNodeValue( elData, "connectString");
		m_strUserID = XMLHelpers.getNodeValue( elData, "userID");
		m_strPassword = XMLHelpers.getNodeValue( elData, "password");

		if ( DELoader2.getLogger().isOn( 2))
		{
			DELoader2.getLogger().log( 2, CLASS_NAME, "createPooledConnection()", "Driver Name: " + m_strDriverName);
			DELoader2.getLogger().log( 2, CLASS_NAME, "createPooledConnection()", "Data Source Name: " + m_strDataSource);
			DELoader2.getLogger().log( 2, CLASS_NAME, "createPooledConnection()", "Connect String: " + m_strConnectString);
		}

		// load our jdbc driver now
		try
		{
			// The driver class is loaded before the first DriverManager call in
			// createPooledConnection. If it is not found, no initial connections are made, the
			// error is logged and true is still returned.
			Class.forName( m_strDriverName);

			synchronized ( m_SyncObj)
			{
				// The initial fill ignores maxPoolSize. A failed connect stores a null entry,
				// which getStatus skips.
				for ( int i = 0 ; i < m_iInitSize ; i++)
					m_lstAvail.add( createPooledConnection());
			}
		}
		catch ( ClassNotFoundException ex)
		{
			if ( DELoader2.getLogger().isOn( 8))
				DELoader2.getLogger().log( 8, CLASS_NAME, "initialize()", "ClassNotFoundException: " + ex.toString());
		}

		return bRet;
	}

	public boolean cleanup()
	{
		return true;
	}

	/**
	 * Makes one attempt, then up to m_iRetries more, sleeping m_iRetryInterval ms before each.
	 * With 3 retries and 10 ms that is at most 4 attempts and about 30 ms of sleep. Returns null
	 * if every attempt fails.
	 */
	public final Connection getConnection()
	{
		Connection conRet = null;
		int iRetries;

		/*
		 * first look in our available connection list
		 * this will return null if there are no
		 * available
		 */
		if (( conRet = getPooledConnection()) == null )
		{
			// we tried to get one from the pool and failed
			// so we are going to loop, sleep and try again
			iRetries = 0;

			// The post-increment compares the old count, so retries=3 passes for counts 0, 1 and 2
			// and stops at 3. With retries=-1 the check short-circuits and the count never stops
			// the loop.
			while (( conRet == null ) && (( m_iRetries == -1 ) || ( iRetries++ != m_iRetries )))
			{
				try
				{
					if ( DELoader2.getLogger().isOn( 4))
						DELoader2.getLogger().log( 4, CLASS_NAME, "getConnection()", "All the connections were busy. Retry Count: " + String.valueOf( iRetries));

					// An interrupt only ends this wait early; the loop goes on to the next
					// attempt.
					Thread.sleep( m_iRetryInterval);
				}
				catch ( InterruptedException iEx)
				{
				}

				conRet = getPooledConnection();
			}
		}

		// if we were successful in getting a connection
		// update the last activity.
		if ( conRet != null )
		{
			((PooledConnection)conRet).setLastActivity( System.currentTimeMillis());
		}

		if ( DELoader2.getLogger().isOn( 2))
		{
			StringBuffer sb = new StringBuffer( 256);
			sb.append( "Get Connection hashCode: ");
			// This hashCode matches the connection id written by getStatus, so log lines can be
			// tied to status entries.
			sb.append( conRet == null ? "null" : String.valueOf( conRet.hashCode()));
			DELoader2.getLogger().log( 2, CLASS_NAME, "getConnection()", sb.toString());
			sb = null;
		}

		return conRet;
	}

	public boolean removeConnection( Connection conClose)
	{
		boolean bRet = true;

		if ( DELoader2.getLogger().isOn( 8))
			DELoader2.getLogger().log( 8, CLASS_NAME, "removeConnection()", "Removing the connection");

		/*
		 * Remove the connection from the pool
		 * and physically close the connection object.
		 */
		try
		{
			// A failing close is ignored so that the busy-list removal below still happens.
			conClose.close();
		}
		catch ( SQLException ex)
		{
		}

		/*
		 * remove the connection from the list
		 * this should cause the count to drop
		 * so that the next call to getPooledConnection
		 * will create a new connection object
		 */
		synchronized ( m_SyncObj)
		{
			m_lstBusy.remove( conClose);
		}

		return bRet;
	}

	/**
	 * The limit is only consulted when the available list is empty. Lowering it closes nothing
	 * that is already open.
	 */
	public final void setMaxPoolSize( int iMax)
	{
		if ( DELoader2.getLogger().isOn( 64))
			DELoader2.getLogger().log( 64, CLASS_NAME, "setMaxPoolSize()", "Setting the maximum pool size to: " + String.valueOf( iMax));

		m_iMaxPoolSize = iMax;
	}

	/**
	 *		<xs:complexType name="dataSet">
	 *			<xs:sequence>
	 *				<xs:element name="name"			maxOccurs="1"	minOccurs="1" type="xs:string"/>
	 *				<xs:element name="driverName"		maxOccurs="1"	minOccurs="1" type="xs:string"/>
	 *				<xs:element name="dataSource"		maxOccurs="1"	minOccurs="1" type="xs:string"/>
	 *				<xs:element name="connectString"	maxOccurs="1"	minOccurs="1" type="xs:string"/>
	 *				<xs:element name="poolSize"			maxOccurs="1"	minOccurs="1" type="xs:int"/>
	 *				<xs:element name="maxPoolSize"		maxOccurs="1"	minOccurs="1" type="xs:int"/>
	 *				<xs:element name="growPoolSize"		maxOccurs="1"	minOccurs="1" type="xs:int"/>
	 *
	 *				<xs:element ref="connectionStatus" maxOccurs="unbounded" minOccurs="0"/>
	 *			</xs:sequence>
	 *			<xs:attribute name="name" type="xs:string" use="required" />
	 *		</xs:complexType>
	 */
	public boolean getStatus( Element elParent)
	{
		boolean bRet = false;
		Element elDS = null;
		Element elConnections = null;
		Element elAvail = null;
		Element elBusy = null;
		PooledConnection con;
		Element el;
		int iTotal;
		Iterator itrAvail;
		Iterator itrBusy;

		if ( elParent != null )
		{
			// <dataSet name="xxxx">
			elDS = elParent.addElement( "dataSet");

			// Read before taking the lock, so poolSize can differ from the size attributes below
			// if the pool changes in between.
			iTotal = getTotalSize();

			// Add the dataset attribute
			elDS.addAttribute( "name", m_strName);

			XMLHelpers.createNode( elDS, "name", m_strName);
			XMLHelpers.createNode( elDS, "driverName", m_strDriverName);
			XMLHelpers.createNode( elDS, "dataSource", m_strDataSource);
			XMLHelpers.createNode( elDS, "connectString", m_strConnectString);

			XMLHelpers.createNode( elDS, "poolSize", String.valueOf( iTotal));
			XMLHelpers.createNode( elDS, "maxPoolSize", String.valueOf( m_iMaxPoolSize));
			XMLHelpers.createNode( elDS, "growPoolSize", String.valueOf( m_iGrowSize));

			elConnections = elDS.addElement( "connections");

			// make sure our connections are not being updated
			// by locking them here
			synchronized ( m_SyncObj)
			{
				// <available size="xxx">
				itrAvail = m_lstAvail.iterator();

				elAvail = elConnections.addElement( "available");
				elAvail.addAttribute( "size", String.valueOf( m_lstAvail.size()));

				while ( itrAvail.hasNext())
				{
					con = null;

					if (( con = (PooledConnection)itrAvail.next()) != null )
					{
						// define this as a connection
						el = elAvail.addElement( "connection");
						el.addAttribute( "id", String.valueOf( con.hashCode()));

						XMLHelpers.createNode( el, "status", "Available");
						XMLHelpers.createNode( el, "lastUsed", con.lastActivityToString());
					}
				}

				// <busy size="xxx">
				itrBusy = m_lstBusy.iterator();

				elBusy = elConnections.addElement( "busy");
				elBusy.addAttribute( "size", String.valueOf( m_lstBusy.size()));

				while ( itrBusy.hasNext())
				{
					con = null;

					if (( con = (PooledConnection)itrBusy.next()) != null )
					{
						// Define this as a connection
						el = elBusy.addElement( "connection");
						el.addAttribute( "id", String.valueOf( con.hashCode()));

						XMLHelpers.createNode( el, "status", "Busy");
						XMLHelpers.createNode( el, "lastUsed", con.lastActivityToString());
					}
				}
			}

			bRet = true;
		}

		return bRet;
	}

	/**
	 * Turns auto-commit back on, ignoring any failure, then puts the connection at the head of the
	 * available list. getPooledConnection takes from the head, so the most recently released
	 * connection is handed out next.
	 */
	public boolean releaseConnection( Connection conFree)
	{
		boolean bRet = false;
		int iTotal = 0;

		if ( DELoader2.getLogger().isOn( 2))
		{
			StringBuffer sb = new StringBuffer( 256);
			sb.append( "Releasing Connection hashCode: ");
			sb.append( String.valueOf( conFree.hashCode()));
			DELoader2.getLogger().log( 2, CLASS_NAME, "releaseConnection()", sb.toString());
			sb = null;
		}

		synchronized ( m_SyncObj)
		{
			/*
			 * Connections should always have
			 * auto commit on.
			 */
			try
			{
				conFree.setAutoCommit( true);
			}
			catch ( SQLException ex)
			{
			}

			m_lstBusy.remove( conFree);
			m_lstAvail.add( 0, conFree);
			bRet = true;
		}

		return bRet;
	}

	/**
	 * Moves the head of the available list to busy and returns it. When none is available and the
	 * total is below m_iMaxPoolSize, grows the pool instead; otherwise returns null.
	 */
	private final Connection getPooledConnection()
	{
		Connection con = null;
		int iPoolSize = 0;

		if ( DELoader2.getLogger().isOn( 2))
			DELoader2.getLogger().log( 2, CLASS_NAME, "getPooledConnection()", "Getting a pooled connection");

		/*
		 * lock our busy list so we can
		 * get a good pair of eyes on what's
		 * available or not
		 */
		synchronized ( m_SyncObj)
		{
			/*
			 * are all the connections which
			 * we have busy
			 */
			if ( m_lstAvail.size() == 0 )
			{
				/*
				 * We are all out of connection
				 * objects. Check see if we are over
				 * the max. If we are then return
				 */
				iPoolSize = m_lstAvail.size() + m_lstBusy.size();

				// A max of 0 or below, including -1, means the pool never grows here. Growth is
				// not trimmed to the max: a total of 9, max 10 and grow 5 gives 14.
				if ( iPoolSize < m_iMaxPoolSize)
				{
					/*
					 * At least this pool offers some growth
					 *
					 * create some objects
					 */
					if ( DELoader2.getLogger().isOn( 64))
						DELoader2.getLogger().log( 64, CLASS_NAME, "getPooledConnection()", "Growing the pool size from: " + String.valueOf( iPoolSize));

					/*
					 * if the grow size is > 1 then called the
					 * createPooledConnection that many times
					 */
					if ( m_iGrowSize > 1 )
					{
						for ( int i = 0 ; i < m_iGrowSize ; i++)
						{
							con = createPooledConnection();
							m_lstAvail.add( con);
						}

						/*
						 * Get the first one,add it to the busy list
						 * and return it to the caller
						 */
						con = (Connection)m_lstAvail.remove( 0);
						if ( con != null )
							m_lstBusy.add( con);
					}
					else
					{
						/*
						 * We only grow one at a time
						 */
						con = createPooledConnection();
						// Grow sizes of 0 or below also land here and create exactly one
						// connection.
						if ( con != null )
							m_lstBusy.add( con);
					}

					iPoolSize = m_lstAvail.size() + m_lstBusy.size();

					if ( DELoader2.getLogger().isOn( 64))
						DELoader2.getLogger().log( 64, CLASS_NAME, "getPooledConnection()", m_strName + "new pool size: " + String.valueOf( iPoolSize));
				}
			}
			else
			{
				/*
				 * Just remove the first object
				 * and return. Add it also to the busy list
				 */
				con = (Connection)m_lstAvail.remove( 0);
				if ( con != null )
					m_lstBusy.add( con);
			}
		}

		if ( DELoader2.getLogger().isOn( 2))
			DELoader2.getLogger().log( 2, CLASS_NAME, "getPooledConnection()", "Returning pooled connection");

		return con;
	}

	private final int getTotalSize()
	{
		return m_lstAvail.size() + m_lstBusy.size();
	}

	/**
	 * The URL is dataSource and connectString joined with no separator, so any separator must be
	 * part of one of them. Returns null when the driver throws SQLException.
	 */
	private final Connection createPooledConnection()
	{
		PooledConnection con = null;
		Connection conDB = null;

		try
		{
			conDB = DriverManager.getConnection( m_strDataSource + m_strConnectString, m_strUserID, m_strPassword);
			con = new PooledConnection( this, conDB);
		}
		catch ( SQLException ex)
		{
			if ( DELoader2.getLogger().isOn( 8))
			{
				DELoader2.getLogger().log( 8, CLASS_NAME, "createPooledConnection()", "SQLException: " + ex.toString());
				DELoader2.getLogger().log( 8, CLASS_NAME, "createPooledConnection()", ex);
			}
		}

		return con;
	}
}
