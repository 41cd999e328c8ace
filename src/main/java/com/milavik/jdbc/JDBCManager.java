package com.milavik.jdbc;

import com.milavik.awd.util.iLoadable;
import com.milavik.awd.util.whiteboard.wbDataset;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * Keeps datasets by name in a static map shared by every instance.
 */
public class JDBCManager implements iLoadable
{
	final static String CLASS_NAME = "com.milavik.jdbc.JDBCManager";
	static private JDBCManager 	m_Instance = null;
	static private HashMap		m_hmDatasets = null;

	public JDBCManager()
	{
		// Every construction replaces the instance that getInstance returns.
		m_Instance = this;
	}

	public static JDBCManager getInstance()
	{
		if ( m_Instance == null )
			m_Instance = new JDBCManager();
	
		return m_Instance;
	}

	/**
	 * Builds a dataset for each direct child element named dataset. With none, the map is never
	 * created and stays null. A later call replaces the map, dropping earlier datasets without
	 * cleanup.
	 */
	public void init( wbDataset theData)
	{
		Element elData = theData.getElement();
		List lstDSs = null;
		int iCount;

		if ( DELoader2.getLogger().isOn( 64))
			DELoader2.getLogger().log( 64, CLASS_NAME, "init()", "Looking for the dataset nodes...");

		try
		{
			lstDSs = elData.selectNodes( "dataset");
			
			if ( lstDSs != null && lstDSs.size() > 0 )
			{
				iCount = lstDSs.size();

				m_hmDatasets = new HashMap( iCount);

				for ( int i = 0 ; i < iCount ; i++)
					addDataset( (Element)lstDSs.get( i));
			}
		}
		catch ( Exception ex)
		{
			if ( DELoader2.getLogger().isOn( 8))
			{
				DELoader2.getLogger().log( 8, CLASS_NAME, "init()", "Exception caught: " + ex.toString());
				DELoader2.getLogger().log( 8, CLASS_NAME, "init()", ex);
			}
		}
	}

	public String getName() { return "JDBCManager"; }

	/**
	 * Expects "NSPOOL:<name>". Everything after the first colon is the name, so "NSPOOL:a:b" looks
	 * up "a:b". Returns null for any other prefix or an unknown name.
	 */
	public final Connection getConnection( String strTemplate)
	{
		Connection conRet = null;
		IDataset theDS = null;
		String strSection = null;
		int iIdx;

		if ( strTemplate.startsWith( "NSPOOL:"))
		{
			theDS = null;
			strSection = null;

			// break the pieces of data out of
			// the template tag
			if (( iIdx = strTemplate.indexOf( ":")) > 0 )
			{
				strSection = strTemplate.substring( iIdx + 1);

				if ( m_hmDatasets != null && ( theDS = (IDataset)m_hmDatasets.get( strSection)) != null )
				{
					conRet = theDS.getConnection();
				}
			}
		}

		return conRet;
	}

	/**
	 *		<xs:element name="dataset">
	 *			<xs:complexType>
	 *				<xs:sequence>
	 *					<xs:element name="name" type="xs:string" maxOccurs="1" minOccurs="1" />
	 *					<xs:element name="driverName" type="xs:string" maxOccurs="1" minOccurs="1"/>
	 *					<xs:element name="dataSource" type="xs:string" maxOccurs="1" minOccurs="1"/>
	 *					<xs:element name="connectString" type="xs:string" maxOccurs="1" minOccurs="1"/>
	 *					<xs:element name="userID" type="xs:string" maxOccurs="1" minOccurs="0"/>
	 *					<xs:element name="password" type="xs:string" maxOccurs="1" minOccurs="0" />
	 *					<xs:element name="initPoolSize" maxOccurs="1" minOccurs="0" type="xs:int" minInclusive="0" default="5" />
	 *					<xs:element name="maxPoolSize" maxOccurs="1" minOccurs="0" type="xs:int" minInclusive="-1" default="10" />
	 *					<xs:element name="retries" maxOccurs="1" minOccurs="0" type="xs:int" minInclusive="-1" default="3" />
	 *					<xs:element name="retryInterval" type="xs:int" maxOccurs="1" minOccurs="0" default="10" />
	 *				</xs:sequence>
	 *				<xs:attribute name="name" type="xs:string" use="required" />
	 *			</xs:complexType>
	 *		</xs:element>
	 */
	public final boolean addDataset( Element nodData)
	{
		boolean bRet = true;
		IDataset theDS = null;

		// get the name,class and parse
		String strName =		XMLHelpers.getNodeValue( nodData, "name");
		// The name comes from the child element, not from the name attribute.
		String strClass =		XMLHelpers.getNodeValue( nodData, "class");

		theDS = null;

		if (( theDS = newDataset( strClass, strName)) == null)
		{
			if ( DELoader2.getLogger().isOn( 8))
				DELoader2.getLogger().log( 8, CLASS_NAME, "addDataset()", "Failed to create Dataset: " + strName);
			bRet = false;
		}
		else
		{
			// add the dataset to our Datasets object
			m_hmDatasets.put( strName, theDS);
	
			// make our initial connections
			theDS.initialize( nodData);
		}

		return bRet;
	}

	/**
	 *		<xs:element name="alterDataset">
	 *			<xs:complexType>
	 *				<xs:sequence>
	 *					<xs:element name="name"			maxOccurs="1"	minOccurs="1" type="xs:string"/>
	 *					<xs:element name="maxPoolSize"		maxOccurs="1"	minOccurs="1" type="xs:int"/>
	 *				</xs:sequence>
	 *			</xs:complexType>
	 *		</xs:element>
	 */
	public final void setMaxPoolSize( String strName, int iMax)
	{
		IDataset theDS = null;

		// Unknown names are ignored.
		if (( theDS = (IDataset)m_hmDatasets.get( strName)) != null )
			theDS.setMaxPoolSize( iMax);
	}

	/**
	 *		<xs:element name="status">
	 *			<xs:complexType>
	 *				<xs:sequence>
	 *					<xs:element ref="dataSet" maxOccurs="unbounded" minOccurs="1"/>
	 *				</xs:sequence>
	 *			</xs:complexType>
	 *		</xs:element>
	 */
	public boolean getStatus( Element elParent)
	{
		boolean bRet = false;
		Element elDSs = null;
		IDataset theDS = null;

		elDSs = elParent.addElement( "status");

		for ( Iterator iter = m_hmDatasets.keySet().iterator(); iter.hasNext();)
		{
			theDS = null;

			if (( theDS = (IDataset)m_hmDatasets.get( iter.next())) != null )
			{
				theDS.getStatus( elDSs);
				bRet = true;
			}
		}

		return bRet;
	}

	private final IDataset newDataset( String strClass, String strName)
	{
		IDataset theRet = null;

		// dynamically retrieve the class
		if (( theRet = (IDataset)DELoader2.createObject( strClass, "com.milavik.jdbc.IDataset")) != null)
		{
			theRet.setName( strName);
		}

		return theRet;
	}
}
