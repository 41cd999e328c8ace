package com.milavik.de.contact.tasks;

import com.milavik.awd.ns2.nsLoader;
import com.milavik.awd.util.whiteboard.wbDataset;
import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;

import org.dom4j.DocumentException;
import org.dom4j.Element;

public class NetServerRequest extends ComponentBase 
{
    private static final long serialVersionUID = 1L;

    private String m_strSourceNode;
	private String m_strTargetNode;

	// -------------------------------------------------------------------------
	// public NetServerRequest()
	// -------------------------------------------------------------------------

	public NetServerRequest()
	{
		m_strName = "NetServerRequest";
	}

	// -------------------------------------------------------------------------
	// public ReturnCode execute(Element elemWBRoot)
	// -------------------------------------------------------------------------

	public final ReturnCode execute(Element elemWBRoot)
	{
		ReturnCode returnCode = new ReturnCode( "NetServerRequest" );

		Element elemSource = null;
		Element elemTarget = null;

		int		nRC			  = 999;
		String	strDescription	= "Error";

		final double dStartTime = XMLHelpers.timer.getCalcTime();

		if (DELoader2.getLogger().isOn(128))
		{
			System.out.println( "NetServerRequest - Begin Tick Count: " + XMLHelpers.timer.getFormattedTime( dStartTime ) );
			DELoader2.getLogger().log( 128, "com.milavik.de.contact.tasks.ComponentBase", "execute()", "NetServerRequest - Begin Tick Count: " + XMLHelpers.timer.getFormattedTime( dStartTime ) );
		}
		// Check for the NS Source Node
		if( m_strSourceNode != null && m_strSourceNode.length() > 0 )
			elemSource = (Element)elemWBRoot.selectSingleNode( m_strSourceNode );

		// Check for the NS Target Node
		if( m_strTargetNode != null )
			elemTarget = (Element)elemWBRoot.selectSingleNode( m_strTargetNode );

		if (DELoader2.getLogger().isOn(128))
		{
			System.out.println( "NetServerRequest Found Source and Target: Tick Count: " + XMLHelpers.timer.getFormattedInterval( dStartTime ) );
			DELoader2.getLogger().log( 128, "com.milavik.de.contact.tasks.ComponentBase", "execute()", "NetServerRequest Found Source and Target: Tick Count: " + XMLHelpers.timer.getFormattedInterval( dStartTime ) );
		}
		// Create the Target Node Path if it doesn't exist
		if( elemSource != null && elemTarget == null )
		{
			elemTarget = XMLHelpers.createTargetPath( elemWBRoot, m_strTargetNode, false, true );
			if (DELoader2.getLogger().isOn(128))
			{
				System.out.println( "NetServerRequest Created Target Node: Tick Count: " + XMLHelpers.timer.getFormattedInterval( dStartTime ) );
				DELoader2.getLogger().log( 128, "com.milavik.de.contact.tasks.ComponentBase", "execute()", "NetServerRequest Created Target Node: Tick Count: " + XMLHelpers.timer.getFormattedInterval( dStartTime ) );
			}
		}
		
		// If the source and the target nodes exist then build the response dataset
		if( elemSource != null && elemTarget != null )
		{
			Element elemDataSet = elemSource;
			Element elemSourceParent = elemSource.getParent();
			
			try {
				// If the Net Server is running perform the request
				if(nsLoader.nsIsRunning())
				{
					elemDataSet.detach();
					
					// Create a wbDataset Object
					if (DELoader2.getLogger().isOn(128))
					{
						System.out.println( "NetServerRequest Creating the wbDataset Object: Tick Count: " + XMLHelpers.timer.getFormattedInterval( dStartTime ) );
						DELoader2.getLogger().log( 128, "com.milavik.de.contact.tasks.ComponentBase", "execute()", "NetServerRequest Creating the wbDataset Object: Tick Count: " + XMLHelpers.timer.getFormattedInterval( dStartTime ) );
					}
					wbDataset dataSet = new wbDataset(elemDataSet);
					if (DELoader2.getLogger().isOn(128))
					{
						System.out.println( "NetServerRequest Created the wbDataset Object: Tick Count: " + XMLHelpers.timer.getFormattedInterval( dStartTime ) );
						DELoader2.getLogger().log( 128, "com.milavik.de.contact.tasks.ComponentBase", "execute()", "NetServerRequest Created the wbDataset Object: Tick Count: " + XMLHelpers.timer.getFormattedInterval( dStartTime ) );
					}
						nsLoader.runJob(dataSet);
					if (DELoader2.getLogger().isOn(128))
					{
						System.out.println( "NetServerRequest Executed the NetServer Job: Tick Count: " + XMLHelpers.timer.getFormattedInterval( dStartTime ) );
						DELoader2.getLogger().log( 128, "com.milavik.de.contact.tasks.ComponentBase", "execute()", "NetServerRequest Executed the NetServer Job: Tick Count: " + XMLHelpers.timer.getFormattedInterval( dStartTime ) );
					}

					if (DELoader2.getLogger().isOn(128))
					{
						System.out.println( "NetServerRequest Adding the response to target: Tick Count: " + XMLHelpers.timer.getFormattedInterval( dStartTime ) );
						DELoader2.getLogger().log( 128, "com.milavik.de.contact.tasks.ComponentBase", "execute()", "NetServerRequest Adding the response to target: Tick Count: " + XMLHelpers.timer.getFormattedInterval( dStartTime ) );
					}
					elemTarget.add(elemDataSet);
					if (DELoader2.getLogger().isOn(128))
					{
						System.out.println( "NetServerRequest Added the response to target: Tick Count: " + XMLHelpers.timer.getFormattedInterval( dStartTime ) );
						DELoader2.getLogger().log( 128, "com.milavik.de.contact.tasks.ComponentBase", "execute()", "NetServerRequest Added the response to target: Tick Count: " + XMLHelpers.timer.getFormattedInterval( dStartTime ) );
					}
	
					nRC			   	= 0;
					strDescription	= "NetServer job executed successfully";
	
				}
				else
				{
					nRC			   	= 2;
					strDescription	= "NetServer not started";
				}
			}
			catch (Exception e) {
				System.out.println("Exception Thrown:" + e.getMessage());
				if( elemDataSet.getParent() == null && elemSourceParent != null )
					elemSourceParent.add(elemDataSet);
			}
		}
		else
		{
			// Source or target node is missing
			strDescription	= "Source Node not found";
			nRC 			= 1;
		}

		returnCode.setCode( nRC );
		returnCode.setDescription( strDescription );

		return returnCode;
	}

	// -------------------------------------------------------------------------
	// public void restore()
	// -------------------------------------------------------------------------

	public final void restore(String str)
	{
		if( m_nodeConfig != null )
			return;

		int nSize = str.length();	

		if( nSize > 0 && m_domDoc == null )
		{
			char ch = str.charAt(nSize-1);

			try
			{
				if (ch == '\u0000')
					m_domDoc = DocHelper.parseText(str.substring(0,nSize-1));
				else
					m_domDoc = DocHelper.parseText(str);

				m_nodeConfig			= (Element)m_domDoc.selectSingleNode("config");					
				m_strSourceNode  	= XMLHelpers.getNodeValue( m_nodeConfig, "sourceNode" );
				m_strTargetNode  	= XMLHelpers.getNodeValue( m_nodeConfig, "targetNode" );
			}
			catch (DocumentException e)
			{
				System.out.println("NetServerRequest restore - configuration parse error:" + e.getMessage());
			}
		}
	}
}
