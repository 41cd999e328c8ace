package com.milavik.de.contact.servers;

import com.dstawd.ecomm.IECommUtilShell;
import com.milavik.de.contact.soap.SoapHandlerEx;
import com.milavik.de.contact.util.Base64_1;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;
import com.milavik.websrvxml.IMimeTypeHandler2;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 *	<B>SOAPFormDataHandler</B> handles SOAP requests sent as multipart form data.
 */
public class SOAPFormDataHandler implements IMimeTypeHandler2
{
	final static String CLASS_NAME 	=  "com.milavik.de.contact.servers.SOAPFormDataHandler";
	final static String SYSTEM		= "WEBSRVXML";

	/**
	 * The Constructor method for the class.
	 */
	public SOAPFormDataHandler( )
	{
		super();
		System.out.println( "SOAPFormDataHandler Constructor" );
	}

	/**
	 * processRequest
	 * @param	request		HttpServletRequest -- the object of type HttpServletRequest, containing the request.
	 * @param	response	HttpServletResponse -- the object of type HttpServletResponse, to build the response.
	 * @param	utility		IECommUtilShell -- the object of type IECommUtilShell, containing the extracted data.
	 * @param	reply		Document -- the document written back when no request content is processed.
	 * @return	String		String -- always null; the response is written directly to the servlet response.
	 */
	public String processRequest(
								 HttpServletRequest request,
								 HttpServletResponse response,
								 IECommUtilShell utility,
								 Document reply )
	{
		String queryString;
		String clientHost;
		String client;
		String acceptEncodings = null;
		String tx = null;
	    StringBuffer message = new StringBuffer( 256 );
		String requestName = null;
		int contentLength = 0;
        double startTime;
        double endTime = 0;
        boolean compressed = false;
        boolean compress = false;

        startTime = XMLHelpers.timer.getCalcTime();

		if ( DELoader2.getLogger().isOn( 2 ) )	DELoader2.getLogger().log( 2, CLASS_NAME, "processRequest()", "processRequest()" );

		/*----------------------------------------------------------------------
			Process the Form Data
		----------------------------------------------------------------------*/
		Enumeration parameterNames;

		queryString = request.getQueryString();

		clientHost = request.getRemoteAddr();
		client = utility.getClient();
		acceptEncodings = request.getHeader( "Accept-Encoding" );

		tx = (String)utility.getMultipartFormData( "tx" );

		/*----------------------------------------------------------------------
			Get the parameters, and cycle thru them.
		----------------------------------------------------------------------*/
		parameterNames = request.getParameterNames();

		while( parameterNames.hasMoreElements() )
		{
			String parameterName;
			String value;

			parameterName = (String)parameterNames.nextElement();

			if( parameterName.equalsIgnoreCase( "jobname" ) )
			{
				value = request.getParameter( parameterName );
				break;
			}
		}

		if( tx != null )
			tx = tx.toLowerCase();

		if ( DELoader2.getLogger().isOn( 64 ) )
		{
			message.append( clientHost );
			message.append( "|" );
			message.append( XMLHelpers.timer.getFormattedTime( startTime ) );
			message.append( "|0|" );
			message.append( queryString );
			System.out.println( message );
			DELoader2.getLogger().log( 64, CLASS_NAME, "processRequest()", message.toString() );
	    	clearBuffer( message );
		}

		if( DELoader2.getLogger().isOn( 2 ) )
		{
			System.out.println( "Request:         " + queryString );
			System.out.println( "ContextPath:     " + request.getContextPath() );
			System.out.println( "Path Info:       " + request.getPathInfo() );
			System.out.println( "Path Translated: " + request.getPathTranslated() );

			message.append( clientHost );
			message.append( " Begin: " );
			message.append( XMLHelpers.timer.getFormattedTime( startTime ) );
			System.out.println( message );

			DELoader2.getLogger().log( 2, CLASS_NAME, "processRequest()", "Client: " + client );
			DELoader2.getLogger().log( 2, CLASS_NAME, "processRequest()", message.toString() );
		    clearBuffer( message );
		}


		if( acceptEncodings != null )
		{
			if( acceptEncodings.indexOf( "gzip" ) != -1 )
			{
				if( DELoader2.getLogger().isOn( 2 ) )
				{
					message.append( clientHost );
					message.append( " Encodings: " );
					message.append( acceptEncodings );
					DELoader2.getLogger().log( 2, CLASS_NAME, "service()", message.toString() );
					DELoader2.clearBuffer( message );
				}
				compress = true;
			}
		}

		try
		{
			try
			{
				contentLength = Integer.parseInt( request.getHeader( "Content-Length" ) );
			}
			catch( Exception e )
			{
				contentLength = -1;
			}

			if( DELoader2.getLogger().isOn( 2 ) )
			{
				System.out.println( "ContentLength: " + String.valueOf( contentLength ) );
				DELoader2.getLogger().log( 2, CLASS_NAME, "processRequest()", "ContentLength: " + String.valueOf( contentLength ) );
			}


			/*----------------------------------------------------------------------
				Process the request.
			----------------------------------------------------------------------*/

			if( contentLength != 0 )
			{

		        reply = processAttachments( utility );

				if( DELoader2.getLogger().isOn( 2 ) )
				{
    				System.out.println( "Whiteboard In: " + reply.asXML() );
					DELoader2.getLogger().log( 2, CLASS_NAME, "processRequest()", "Whiteboard In: " + reply.asXML() );
			    }

		        SoapHandlerEx.executeSoapRequest( tx, reply );
			}
		}
		catch( Exception e )
		{
			DELoader2.getLogger().log( 8, CLASS_NAME, "processRequest()", "Exception caught: " + e.toString() );
			reply = null;
		}

		if( DELoader2.getLogger().isOn( 2 ) )
		{
			message.append( clientHost );
			message.append( " MutlipartMimeTypeHandler.processRequest() - DONE: " );
			System.out.println( message );
	    	clearBuffer( message );
		}

		message = null;

		writeResponse( response, reply, clientHost, compress );

		return( null );
	}

    private final void clearBuffer( StringBuffer message )
    {
    	message.delete( 0, message.length() );
    }

	/**
	 * Parses the XML text with external entities and external DTDs disabled.
	 */
	private static Document parseXml( String data ) throws DocumentException
	{
		SAXReader reader = new SAXReader();
		try
		{
			reader.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			reader.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			reader.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
		}
		catch( SAXException e )
		{
			throw new DocumentException( e.getMessage(), e );
		}
		return( reader.read( new StringReader( data ) ) );
	}

/******************************************************************************
  ********************   Un-SOAP the Parts  ***********************************
******************************************************************************/

	private final Document processAttachments( IECommUtilShell utility )
	{
		String key;
		Document reply = null;
		Element whiteboard = null;
		Element requestNode;
		String requestNodeText = "";
		String xpath = "";
		Element whiteboardNode;

		/*------------------------------------------------------------------------
			Find the SOAP Part in this request, and grab the response for
			use latter.  If there is no SOAP part, then we have a problem.
		------------------------------------------------------------------------*/
		if( ( key = findSOAPPart( utility ) ) != null )
		{
			String data = null;

			DELoader2.getLogger().log( 8, CLASS_NAME, "processAttachments()", "SoapPart: " + key );

			/*---------------------------------------------------------------------
				Grab the SOAP data and process the SOAP data
			---------------------------------------------------------------------*/
			try
			{
				try
				{
					data = ((ByteArrayOutputStream)utility.getMultipartFormData( key )).toString();
				}
				catch( Exception e )
				{
					System.out.println( "Exception reading binary data" );
					data = (String)utility.getMultipartFormData( key );
					System.out.println( "Data: " + data );
				}

				reply = parseXml( data );

				DELoader2.getLogger().log( 8, CLASS_NAME, "processAttachments()", reply.asXML() );

				/*---------------------------------------------------------------------
					Read the request out of the XML
				---------------------------------------------------------------------*/
				requestNode = (Element)reply.selectSingleNode( "//requestNodeName" );
				if( requestNode != null )
				{
					requestNodeText = requestNode.getText();

					xpath = "//whiteboard" + "/" + requestNodeText;
					whiteboardNode = (Element)reply.selectSingleNode( xpath );
					whiteboard = whiteboardNode;
				}

				if( whiteboard != null )
					DELoader2.getLogger().log( 8, CLASS_NAME, "processAttachments()", whiteboard.asXML() );

				if( whiteboard != null )
					processParts( whiteboard, utility, key );
	        }
	        catch( DocumentException e )
	        {
				DELoader2.getLogger().log( 8, CLASS_NAME, "processAttachments()", "Exception caught: " + e.toString() );
			}
		}
		return( reply );
	}

	private final void processParts( Element whiteboard, IECommUtilShell utility, String key )
	{
		Enumeration keys;
		String formKey = "";
		String data = "";
		String contentType = "";
		String xpath;
		Element whiteboardNode;

		/*---------------------------------------------------------------------------
			Now we cycle thru the form keys again, processing all but the one in the
			key variable.  The key variable is the label for the SOAP part
			that we processed above.
		---------------------------------------------------------------------------*/
		keys = utility.getMultipartParameterNames();
		while( keys.hasMoreElements() )
		{
			formKey = (String)keys.nextElement();

			/*---------------------------------------------------------------------------
				Continue only if the parameter does not match the SOAP parameter key.
			---------------------------------------------------------------------------*/
			if( !formKey.equals( key + ".content-type" ) )
			{
				DELoader2.getLogger().log( 8, CLASS_NAME, "processParts()", "FormKey: " + formKey );

				/*---------------------------------------------------------------------------
					Look for the content type parameter.  This is where the type for
					the part is saved.
				---------------------------------------------------------------------------*/
				if( formKey.endsWith( ".content-type" ) )
				{
					/*-----------------------------------------------------------------------
						Now, we will look for a matching node in the Whiteboard.  If
						found, we will load the data there.

						Instead of screwing around with her where clauses, we are going to
						rick the process by looking for the attribute href.  The attribute
						href is the key that we use to retrieve the data from the Form Data.
					-----------------------------------------------------------------------*/
					int dotToLookFor = formKey.indexOf( ".content-type" );
					if( dotToLookFor > 0 )
					{
						String tempKey = formKey.substring( 0, dotToLookFor );

						xpath = ".//*[@href='" + tempKey + "']";

						whiteboardNode = (Element)whiteboard.selectSingleNode( xpath );

						/*-----------------------------------------------------------------------
							Add the data found in the multipart data to the whiteboard node.  If
							no matching node is found, then we're screwed.  No where else to put
							this data.
						-----------------------------------------------------------------------*/
						if( whiteboardNode != null )
						{
                            try
                            {
                                addPartData(
                                            whiteboardNode,
                                            Base64_1.encodeBytes( ((ByteArrayOutputStream)utility.getMultipartFormData( tempKey )).toByteArray() ) );
  							}
  							catch( Exception e )
  							{
  								System.out.println( "Exception reading binary data" );
								DELoader2.getLogger().log( 8, CLASS_NAME, "processParts()", "Exception reading binary data" );
								DELoader2.getLogger().log( 8, CLASS_NAME, "processParts()", "Key: " + tempKey );
  								try
  								{
                                    data = (String)utility.getMultipartFormData( tempKey );
	    							System.out.println( "Data: " + data );
								DELoader2.getLogger().log( 8, CLASS_NAME, "processParts()", "Data: " + data );

	                                addPartData( whiteboardNode, data );
      							}
      							catch( Exception e1 )
      							{
      							}

  							}
						}
					}
				}
			}
		}
	}

	private final void addPartData( Element whiteboardNode, String data )
	{
		DELoader2.getLogger().log( 8, CLASS_NAME, "addPartData()", "Data: " + data );
	    whiteboardNode.setText( data );
	}

	private final String findSOAPPart( IECommUtilShell utility )
	{
		Enumeration keys;
		String key;
		String formKey = "";
		int keyLength;
		String data;
		String reply = null;
		int dotToLookFor;
		String contentType = "";

		DELoader2.getLogger().log( 2, CLASS_NAME, "findSOAPPart()", "findSOAPPart()" );

		/*-------------------------------------------------------------------------
			First we need to cycle that parameter keys of the multipart data, to
			find the content-type keys.  That is the best we can do to determine the
			key value.
		-------------------------------------------------------------------------*/
		keys = utility.getMultipartParameterNames();
		while( keys.hasMoreElements() )
		{
			formKey = (String)keys.nextElement();

			if( formKey.endsWith( ".content-type" ) )
			{
				/*---------------------------------------------------------------------
					We found content-type key, now lets go after the content-type.
				---------------------------------------------------------------------*/
				keyLength = formKey.length();
				contentType = (String)utility.getMultipartFormData( formKey );

				/*---------------------------------------------------------------------
					If the content-type is for xml, then this is the key that we are
					after.  This is the SOAP part.
				---------------------------------------------------------------------*/
				if( contentType.equalsIgnoreCase( "text/xml" ) )
				{
					dotToLookFor = formKey.indexOf( ".content-type" );

					if( dotToLookFor > 0 )
					{
						reply = formKey.substring( 0, dotToLookFor );

						DELoader2.getLogger().log( 2, CLASS_NAME, "findSOAPPart()", "Key: " + reply );

						/*---------------------------------------------------------------------
							Break out of the loop.
						---------------------------------------------------------------------*/
						break;
					}
				}
			}
		}
		return( reply );
	}


	public final void writeResponse(
				 					HttpServletResponse response,
				 					Document reply,
				 					String clientHost,
				 					boolean compress )
	{
		PrintWriter out;
    	StringBuffer trace = new StringBuffer( 256 );

		try
		{
			String responseData;

			/*---------------------------------------------------------------------
					Gzip the data to the client
			---------------------------------------------------------------------*/
			if( compress )
			{
				if( DELoader2.getLogger().isOn( 2 ) )
				{
					trace.append( clientHost );
					trace.append( " Compressing response " );

					DELoader2.getLogger().log( 2, CLASS_NAME, "writeResponse()", trace.toString() );

					DELoader2.clearBuffer( trace );

					DELoader2.getLogger().log( 2, CLASS_NAME, "writeResponse()", "Setting gzip" );
				}

	    		response.setHeader( "Content-Encoding", "gzip" );
		        out = new PrintWriter( new GZIPOutputStream( response.getOutputStream() ) );

	        	if( reply != null )
					out.println( reply.asXML() );
				else
					out.println( "<servlet>Invalid XML Request</servlet>" );

		        out.flush();
			    out.close();

				if( DELoader2.getLogger().isOn( 2 ) )
				{
					trace.append( clientHost );
					trace.append( " Response written " );

					DELoader2.getLogger().log( 2, CLASS_NAME, "writeResponse()", trace.toString() );

					DELoader2.clearBuffer( trace );
				}
			}
			/*---------------------------------------------------------------------
					No need to compress data
			---------------------------------------------------------------------*/
			else
			{
				if( DELoader2.getLogger().isOn( 2 ) )
				{
					trace.append( clientHost );
					trace.append( " Not Compressing response " );

					DELoader2.getLogger().log( 2, CLASS_NAME, "writeResponse()", trace.toString() );

					DELoader2.clearBuffer( trace );
				}

			    out = response.getWriter();
	        	if( reply != null )
					out.println( reply.asXML() );
				else
					out.println( "<servlet>Invalid XML Request</servlet>" );

		        out.flush();
			    out.close();
			}
  		}
		catch( Exception e )
		{
			trace.append( clientHost );
			trace.append( " Exception caught: " );
			trace.append( e.toString() );
			DELoader2.getLogger().log( 8, CLASS_NAME, "writeResponse()", trace.toString() );
			DELoader2.clearBuffer( trace );
		}
	}

}
