package com.milavik.de.contact.tasks;

import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.XMLHelpers;

import java.util.List;

import org.dom4j.Element;

public class MultiPartFormatter extends ComponentBase 
{
    private static final long serialVersionUID = 1L;

    // /////////////////////////////////////////////////////////////////////////
    // Data members
    // /////////////////////////////////////////////////////////////////////////

	private String m_strSource = "//httpRequest";	// XPATH to the httpRequest

	// /////////////////////////////////////////////////////////////////////////
	// Constants
	// /////////////////////////////////////////////////////////////////////////

	private final static String LINE_END = "\r" + "\n";
	private final static String TWO_HYPHENS = "--";	

	// /////////////////////////////////////////////////////////////////////////
	// Constructor
	// /////////////////////////////////////////////////////////////////////////

	public MultiPartFormatter()
	{	
		m_strName = "MultiPartFormatter";
	}

	// /////////////////////////////////////////////////////////////////////////
	// public ReturnCode execute(Element elemWBRoot)
	// /////////////////////////////////////////////////////////////////////////

	public final ReturnCode execute( Element elemWBRoot )
	{	
		ReturnCode 	returnCode = new ReturnCode( "MultiPartFormatter" );
		Element		elemSourceRoot		= null;
		Element		elemTargetRoot 		= null;
		Element		elemUrlNode 		= null;
		String 		strTargetNodePath   = "";
		String 		strDescription 		= "Invalid Request Format";
		int			nRC			   	 	= 999;

		// Look for Source Node in white board
		elemSourceRoot = (Element)elemWBRoot.selectSingleNode( m_strSource );	

		if (elemSourceRoot != null)
		{
			strTargetNodePath = XMLHelpers.getNodeValue(elemSourceRoot, "targetNode");

			// Create Target Node if it does not exist
			if( elemTargetRoot == null )
				elemTargetRoot = XMLHelpers.createTargetPath( elemWBRoot, strTargetNodePath, true, false );

			try
			{
				buildRequest( elemWBRoot, elemSourceRoot, elemTargetRoot, returnCode );
			}
			catch ( Exception e )
			{
				returnCode.setCode( 999 );
				returnCode.setDescription(e.toString());
			}
		}
		else
		{
			// Missing node (?) Description describes which was bad
			if( elemSourceRoot == null )
			{
				strDescription	= "Source Node not found";
				nRC 			= 1;
				System.out.println("Source Node not found");
			}
			else if( elemTargetRoot == null )
			{
				strDescription	= "Target Node not found";
				nRC 			= 1;
				System.out.println("Target Node not found");
			}
			else if( elemUrlNode == null )
			{
				strDescription	= "URL Node not found";
				nRC 			= 2;
				System.out.println("URL Node not found");
			}

			returnCode.setCode( nRC );
			returnCode.setDescription( strDescription );
		}

		return returnCode;
	}

	// /////////////////////////////////////////////////////////////////////////
	// public void restore(String str)
	// /////////////////////////////////////////////////////////////////////////

	public final void restore(String str)
	{
		int nLength = str.length();

		char ch = str.charAt(nLength-1);
		Element elem = null;

		try
		{
			if (ch == '\u0000')
				m_domDoc = DocHelper.parseText(str.substring(0,nLength-1));
			else
				m_domDoc = DocHelper.parseText(str);

			elem = (Element)m_domDoc.selectSingleNode("config");					
			m_strSource = XMLHelpers.getNodeValue(elem,"sourceNode");
		}
		catch (Exception e)
		{
			System.out.println( "MultiPartFormatter configuration could not be restored: " + e.toString() );
		}
	}

	// /////////////////////////////////////////////////////////////////////////
    // public void		buildRequest()
	// /////////////////////////////////////////////////////////////////////////

	public final void		buildRequest( Element elemRoot, Element elemRequest, Element elemTarget, ReturnCode returnCode )
	{
		Element elemPart		= null;
		List	lstParts		= null;
		String 	strBoundary		= "";
		String 	strDescription	= "";
		int		nRC				= 999;

		returnCode.setCode(998);

		if( elemRequest != null )
		{
			strBoundary			= XMLHelpers.getNodeValue( elemRequest, "boundary" );
			StringBuffer strbufRequest 		= new StringBuffer( 2048 );

			lstParts = elemRequest.selectNodes( "parts/part" );

			if( lstParts != null )
			{
				for( int i = 0; i < lstParts.size(); i++ )
				{
					elemPart = (Element)lstParts.get( i );
					buildPart( elemRoot, elemPart, strbufRequest, strBoundary );
				}

				// Build end of MIME
				strbufRequest.append(TWO_HYPHENS);
				strbufRequest.append(strBoundary);
				strbufRequest.append(TWO_HYPHENS);
			}

			elemTarget.addCDATA( strbufRequest.toString() );
			strDescription 		= "MultiPartFormatter was Successful";
			nRC					= 0;
			returnCode.setDescription( strDescription );
			returnCode.setCode( nRC );
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// public void		buildPart()
	// /////////////////////////////////////////////////////////////////////////

	public final void		buildPart(	Element elemRoot, Element elemPart, StringBuffer strbufMime, String strBoundary )
	{
		Element 	elemNode 		= null;
		String 		strContentDis	= XMLHelpers.getNodeValue( elemPart, "contentDisposition" );
		String 		strContentType	= XMLHelpers.getNodeValue( elemPart, "contentType" );
		String 		strSourceNode	= XMLHelpers.getNodeValue( elemPart, "sourceNode" );

		// Create MIME Part
		strbufMime.append(TWO_HYPHENS);
		strbufMime.append(strBoundary);
		strbufMime.append(" ");			
		strbufMime.append(LINE_END);

		strbufMime.append("Content-Disposition: ");
		strbufMime.append( strContentDis );				
		strbufMime.append(LINE_END);

		if( (strSourceNode != null) && (strSourceNode.length() > 0) )
		{
			elemNode = (Element)elemRoot.selectSingleNode( strSourceNode );

			if( elemNode != null )
			{
				strbufMime.append("Content-Type: ");
				strbufMime.append( strContentType );
				strbufMime.append(LINE_END);

				strbufMime.append(LINE_END);
	 			try
				{
					strbufMime.append( elemNode.asXML() );
				}
	 			catch ( Exception e )
	 			{
	 				System.out.println( e.getMessage() );
	 			}
			    strbufMime.append(LINE_END);
			}
		}
	}
}
