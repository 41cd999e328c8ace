/*
 * Builds a multipart MIME body from part descriptions in a whiteboard request node, posts it over
 * HTTP and stores the XML response under a target node. execute finds the request element with the
 * XPath in m_strSource, creates the path named by its targetNode child, and hands both to
 * makeRequest. makeRequest applies the configured headers and optional proxy, calls buildPart once
 * per parts/part entry in document order, closes the body with the final boundary, then sends it.
 * A multipart/form-data response is first turned into XML by ParseMultipartMime; any response is
 * then parsed and a copy of its root is added to the target. The result travels in the shared
 * ReturnCode: 0 on success, 998 on any send or parse failure, 1 when the request node is missing.
 */
package com.milavik.de.contact.tasks;

import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.HTTPRequest;
import com.milavik.de.contact.util.ParseMultipartMime;
import com.milavik.de.contact.util.StrUtils;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

public class MultiPartHTTPRequest extends ComponentBase 
{
    private static final long serialVersionUID = 1L;
	/**
	 * Passed as the class name in every logger call made here.
	 */
	static final String CLASS_NAME="com.milavik.de.contact.tasks.MultiPartHTTPRequest";

	/**
	 * restore is empty in this class, so execute always uses this default path.
	 */
	private String m_strSource = "//httpRequest";	// XPATH to the httpRequest

	/**
	 * MIME headers end with CRLF, and an empty CRLF line separates a part's headers from its body.
	 */
	private final static String LINE_END = "\r\n";
	private final static String TWO_HYPHENS = "--";	

	public MultiPartHTTPRequest()
	{
		m_strName = "MultiPartHTTPRequest";
		System.out.println(m_strName);
	}

	public final ReturnCode execute(Element elemWBRoot)
	{
		System.out.println("SourceNode: " + m_strSource);
		ReturnCode returnCode = new ReturnCode("MultiPartHTTPRequest");

		Element elemSourceRoot = null;
		Element elemTargetRoot = null;
		Element elemUrlNode = null;

		String strTargetNodePath = "";

		// Default - Invalid request
		String strDescription = "Invalid Request Format";
		// Both branches below overwrite this default.
		int nRC = 999;

		// Look for Source Node in white board
		elemSourceRoot = (Element)elemWBRoot.selectSingleNode(m_strSource);	

		if (elemSourceRoot != null)
		{
			// The request's targetNode child holds the path where the response will be stored.
			strTargetNodePath = XMLHelpers.getNodeValue(elemSourceRoot, "targetNode");

			// Create Target Node if it does not exist
			if( elemTargetRoot == null )
				elemTargetRoot = XMLHelpers.createTargetPath(elemWBRoot, strTargetNodePath, true, false);

			// makeRequest writes the code and description into returnCode itself; execute returns
			// it unchanged.
			makeRequest(elemWBRoot, elemSourceRoot, elemTargetRoot, returnCode);
		}
		else
		{
			// Missing node (?) Description describes which was bad
			if( elemSourceRoot == null )
			{
				// This branch is reached only when the request node was not found, giving code 1.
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
			else if(elemUrlNode == null)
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
	}

	// /////////////////////////////////////////////////////////////////////////
    // public void		makeRequest()
	// /////////////////////////////////////////////////////////////////////////

	public final void		makeRequest(Element elemRoot, Element elemRequest, Element elemTarget, ReturnCode returnCode)
	{
		// Used as the failure description when sending throws before a response arrives; once a
		// response exists, its text becomes the description on a parse failure.
		String strResponse		= "Exception caught";
		String strResponseHdr	= "";
		String 	strUrl 			= "";
		String strName		= "";
		String strValue		= "";

		// document for response
		Element elemResponseRoot = null;
		Element elemProxy		 = null;
		Element elemHeader		 = null;
		Element elemPart		 = null;
		Element elemTrace		 = null;

		List lstHeaders = null;
		List lstParts = null;

		// Preset failure code; only a fully parsed response reaches the setCode(0) below.
		returnCode.setCode(998);

		if (elemRequest != null)
		{
			strUrl = XMLHelpers.getNodeValue(elemRequest, "url");
			// The boundary starts every part and the closing line of the body.
			String 	strBoundary		= XMLHelpers.getNodeValue(elemRequest, "boundary");

			HTTPRequest request = new HTTPRequest(strUrl);

			StringBuffer strbufRequest = new StringBuffer(1024);
			String strTrace = null;

			// log the target URL
			if( DELoader2.getLogger().isOn(2))
				DELoader2.getLogger().log( 2, CLASS_NAME, "makeRequest()", "Sending request to URL: " + strUrl );

			// Each header's name and value are passed to the request in document order.
			lstHeaders = elemRequest.selectNodes("headers/header");
			if (lstHeaders != null)
			{
				for (int i = 0; i < lstHeaders.size(); i++)	// add request headers
				{
					elemHeader = (Element) lstHeaders.get(i);
					strName = XMLHelpers.getNodeValue(elemHeader, "name");
					strValue = XMLHelpers.getNodeValue(elemHeader, "value");				
					request.setRequestHeader(strName, strValue);
					
					// log the header being set
					if( DELoader2.getLogger().isOn(2))
						DELoader2.getLogger().log( 2, CLASS_NAME, "makeRequest()", "Setting Header: " + strName + " Value: " + strValue );
				}
			}

			lstParts = elemRequest.selectNodes( "parts/part" );

			if( lstParts != null )
			{
				for( int i = 0; i < lstParts.size(); i++ )
				{
					elemPart = (Element)lstParts.get( i );
					// A failing part is logged at level 8 and the loop moves on, so text already
					// appended for that part stays in the body.
					try
					{
						buildPart( elemRoot, elemPart, strbufRequest, strBoundary );
					}
					catch (Exception e) 
					{
						if( DELoader2.getLogger().isOn( 8 ) )
							DELoader2.getLogger().log( 8, CLASS_NAME, "makeRequest()", "Exception caught: " + e.toString() );						
					}
				}
				
				// Build end of MIME
				strbufRequest.append(TWO_HYPHENS);
				// Closing delimiter; for boundary "abc" the body ends with "--abc--\r\n". With no
				// parts, the body is only this line.
				strbufRequest.append(strBoundary);
				strbufRequest.append(TWO_HYPHENS);
				strbufRequest.append( LINE_END );
			}


			// check for a proxy
			elemProxy = (Element)elemRequest.selectSingleNode("proxy");					
			// The proxy children address, port, userID and password are copied as strings.
			if (elemProxy != null)
			{
				request.setUseProxy(true);
				request.setProxyAddress(XMLHelpers.getNodeValue(elemProxy, "address"));
				request.setProxyPort(XMLHelpers.getNodeValue(elemProxy, "port"));
				request.setUserID(XMLHelpers.getNodeValue(elemProxy, "userID"));
				request.setPassword(XMLHelpers.getNodeValue(elemProxy, "password"));
			}

			// Send Request
			try
			{
				// The optional trace text is evaluated as an expression against the whiteboard
				// root, and the result goes to hexDump for both the outgoing body and the
				// response.
				elemTrace = (Element)elemRequest.selectSingleNode("trace");
				if (elemTrace != null)
				{
					strTrace = XMLHelpers.parseExpression(m_eus, elemRoot, elemTrace.getTextTrim() );
					StrUtils.hexDump( strbufRequest.toString(), strTrace, "MultipartHTTPRequest:" );
				}

				String strContentType = request.getContentType();
				int nCt = 0;
				
				// log the content type before sending
				if( DELoader2.getLogger().isOn(2))
					DELoader2.getLogger().log( 2, CLASS_NAME, "makeRequest()", "Before request Content-Type: " + strContentType );
				
				strResponse = request.sendRequest( strbufRequest.toString() );
				// After sending, getContentType gives the response's content type, which decides
				// how it is parsed.
				strResponseHdr = request.getContentType();
				
				// log the content type of the response
				if( DELoader2.getLogger().isOn(2))
					DELoader2.getLogger().log( 2, CLASS_NAME, "makeRequest()", "After request Content-Type: " + strResponseHdr );

    			if( strTrace != null )
    				StrUtils.hexDump(strResponse, strTrace, "Response Received:");

			    // Parameters after ';' are dropped: "multipart/form-data; boundary=xyz" becomes
			    // "multipart/form-data". The full header is still passed to the parser.
			    int nIndex = strResponseHdr.indexOf(';');
			    String strContentSubType;
			    
			    if( nIndex >= 0 )
			    {
			        strContentSubType = strResponseHdr.substring(0,nIndex);
				    
			    }
			    else
			    {
			        strContentSubType = strResponseHdr;
			    }
				    
				// log the parsed content type
						if( DELoader2.getLogger().isOn(2))
							DELoader2.getLogger().log( 2, CLASS_NAME, "makeRequest()", "Parsend content type=#"+strContentSubType + "#");
				if( strContentSubType.equalsIgnoreCase("multipart/form-data") )
			    {
			        ParseMultipartMime parseResponse = new ParseMultipartMime();
			        // A nonzero parse result becomes a DocumentException, giving code 998 with the
			        // raw response as the description.
			        if (parseResponse.parse(strResponse, strResponseHdr) != 0)
			            throw new DocumentException("The multipart response could not be parsed");
			        strResponse = parseResponse.getXML();
			    
		        }
				// The response, or its XML form from the multipart parser, must be well-formed
				// XML; otherwise the DocumentException handler runs.
				elemResponseRoot = DocHelper.parseText(strResponse).getRootElement();
				
				if (elemResponseRoot != null)
				{
					// createCopy adds a deep copy of the root, not the parsed tree itself.
					elemTarget.add(elemResponseRoot.createCopy());
					returnCode.setDescription("HTTPRequest sent sucessfully");
					returnCode.setCode(0);
				}
			}
			catch (DocumentException e)
			{
				if( DELoader2.getLogger().isOn( 8 ) )
					DELoader2.getLogger().log( 8, CLASS_NAME, "makeRequest()", "DocumentException caught: " + e.toString() );
				
				returnCode.setDescription(strResponse);
				returnCode.setCode(998);
			}
			catch (Exception e)
			{			
				if( DELoader2.getLogger().isOn( 8 ) )
					DELoader2.getLogger().log( 8, CLASS_NAME, "makeRequest()", "Exception caught: " + e.toString() );
					
				returnCode.setDescription(strResponse);
				returnCode.setCode(998);
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// public void		buildPart()
	// /////////////////////////////////////////////////////////////////////////

	public final void		buildPart(	Element elemRoot, Element elemPart, StringBuffer strbufMime, String strBoundary )
	{
		Element 	elemNode 		= null;
		// sourceNode is an XPath evaluated against the whiteboard root, not against the part.
		String 		strContentDis	= XMLHelpers.getNodeValue( elemPart, "contentDisposition" );
		String 		strContentType	= XMLHelpers.getNodeValue( elemPart, "contentType" );
		String 		strSourceNode	= XMLHelpers.getNodeValue( elemPart, "sourceNode" );

		// Create MIME Part
		strbufMime.append(TWO_HYPHENS);
		// The boundary line and Content-Disposition are written even when sourceNode is empty or
		// matches nothing, giving a part with no Content-Type or body.
		strbufMime.append(strBoundary);
		strbufMime.append(LINE_END);

		strbufMime.append("Content-Disposition: ");
		strbufMime.append( strContentDis );				
		strbufMime.append(LINE_END);

		// Add -- Test for empty node
		if( (strSourceNode != null) && (strSourceNode.length() > 0) )
		{
			elemNode = (Element)elemRoot.selectSingleNode( strSourceNode );

			if( elemNode != null )
			{
 			Document doc = null;
				strbufMime.append("Content-Type: ");
				strbufMime.append( strContentType );
				strbufMime.append(LINE_END);

				// Empty line ending the part's headers.
				strbufMime.append(LINE_END);
	 			try
				{
					// The selected element is serialized, reparsed as a standalone document and
					// serialized again, so the body is a full XML document. If parsing fails, the
					// headers already written stay with no body.
					doc = DocHelper.parseText(elemNode.asXML());
					strbufMime.append( doc.asXML());
					// Two CRLFs after the body, before the next boundary or the closing line.
					strbufMime.append(LINE_END);
					strbufMime.append(LINE_END);
				}
	 			catch (DocumentException e)
	 			{
				    if( DELoader2.getLogger().isOn( 8 ) )
				        DELoader2.getLogger().log( 8, CLASS_NAME, "buildPart()", "DocumentException caught: " + e.toString() );
	 			}
	 			catch (Exception e)
	 			{
	 			    if( DELoader2.getLogger().isOn( 8 ) )
	 			        DELoader2.getLogger().log( 8, CLASS_NAME, "buildPart()", "Exception caught: " + e.toString() );
	 			}
			}
		}
	}
}
