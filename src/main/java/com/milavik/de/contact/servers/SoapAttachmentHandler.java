package com.milavik.de.contact.servers;

import com.dstawd.ecomm.IECommUtilShell;
import com.dstawd.ecomm.util.StorageUtils;
import com.milavik.de.contact.soap.SoapHandlerEx;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;
import com.milavik.websrvxml.IMimeTypeHandler2;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Handles a multipart SOAP request: the part named by the start parameter is parsed as the
 * whiteboard, its href parts are stored, and the document is written back directly.
 */
public class SoapAttachmentHandler implements IMimeTypeHandler2
{
  static final String SYSTEM = "WEBSRVXML";
  static final String CLASS_NAME = "com.milavik.de.contact.servers.SoapAttachmentHandler";

  public SoapAttachmentHandler()
  {
    if ( DELoader2.getLogger().isOn( 2 ) )
    {
      DELoader2.getLogger().log( 2, CLASS_NAME, "SoapAttachmentHandler()", "Class Constructor" );
    }
  }

  /**
   * Returns null because the response is already written here. If Content-Length is 0, the
   * incoming whiteboardIn is echoed back unchanged.
   */
  public String processRequest( HttpServletRequest httpRequest,
                                HttpServletResponse httpResponse,
                                IECommUtilShell shellRequest,
                                Document whiteboardIn )
  {
    String queryString        = httpRequest.getQueryString(); // request query string.
    String remoteAddr         = httpRequest.getRemoteAddr();
    int    requestId          = 0;
    String clientName         = (String)shellRequest.getMultipartFormData( "tx" );
    double timeMilli = 0;
    String acceptEncoding = null;
    String contentType = null;
    boolean doCompress = false;

    StringBuffer buffer = new StringBuffer(256);
    // Starts as the incoming document and is replaced only when a body is present. If that
    // replacement is null, writeResponse sends the "Invalid XML Request" body.
    Document whiteboardOut = whiteboardIn;


    timeMilli  = XMLHelpers.timer.getCalcTime();

    if ( DELoader2.getLogger().isOn( 2 ) )
    {
      DELoader2.getLogger().log( 2, CLASS_NAME, "processRequest()", "SoapAttachmentHandler.processRequest()" );
    }

    // Look up the jobname parameter; its value is not used here.
    Enumeration parameters = httpRequest.getParameterNames();
    while ( parameters.hasMoreElements() )
    {
      String name = (String)parameters.nextElement();

      if ( name.equalsIgnoreCase("jobname") )
      {
        httpRequest.getParameter( name );
        break;
      }
    }

    String appName = shellRequest.getClient().toLowerCase();

    if ( DELoader2.getLogger().isOn( 64 ) )
    {
      buffer.append( remoteAddr );
      buffer.append( "|" );
      buffer.append( XMLHelpers.timer.getFormattedTime( timeMilli ) );
      buffer.append( "|" );
      buffer.append( requestId );
      buffer.append( "|" );
      buffer.append( queryString );
      DELoader2.getLogger().log( 64, CLASS_NAME, "processRequest()", buffer.toString() );

      clearBuffer( buffer );
    }


    if ( DELoader2.getLogger().isOn( 2 ) )
    {
      System.out.println( "ClientName:      " + clientName );
      System.out.println( "AppName:         " + appName );
      System.out.println( "Request:         " + queryString );
      System.out.println( "ContextPath:     " + httpRequest.getContextPath() );
      System.out.println( "Path Info:       " + httpRequest.getPathInfo() );
      System.out.println( "Path Translated: " + httpRequest.getPathTranslated() );


      buffer.append( remoteAddr );
      buffer.append( " Begin: " );
      buffer.append( XMLHelpers.timer.getFormattedTime( timeMilli ) );

      DELoader2.getLogger().log( 2, CLASS_NAME, "processRequest()", "Client: " + clientName );
      DELoader2.getLogger().log( 2, CLASS_NAME, "processRequest()", buffer.toString() );

      clearBuffer( buffer );
    }


    // examine the accept-encoding header.
    acceptEncoding = httpRequest.getHeader( "Accept-Encoding" );
    if ( acceptEncoding != null )
    {
      // This is a substring test, so any Accept-Encoding value containing "gzip" turns on
      // compression.
      if ( acceptEncoding.indexOf( "gzip" ) != -1 )
      {
        if ( DELoader2.getLogger().isOn( 2 ) )
        {
          buffer.append( remoteAddr );
          buffer.append( " Encodings: " );
          buffer.append( acceptEncoding );
          DELoader2.getLogger().log( 2, CLASS_NAME, "service()", buffer.toString() );
          DELoader2.clearBuffer( buffer );
        }

        doCompress = true;
      }
    }

    /////////////////////////////////////////////////////////////////////////
    //////////////////////////      Process Received Attachments
    ////////////////////////////////////////////////////////////////////////
    //
    //
    int contentLength;
    try
    {
      contentType = httpRequest.getHeader( "Content-Type" );

      // This checks we have a non-zero Content-Length
      try
      {
        // A missing header (parseInt of null), e.g. a chunked request, or a non-number falls into
        // the catch and becomes -1 (unknown), so the attachments are still processed.
        contentLength = Integer.parseInt( httpRequest.getHeader( "Content-Length" ) );
      }
      catch ( Exception ex )
      {
        contentLength = -1;
      }

      if ( DELoader2.getLogger().isOn( 2 ) )
      {
        DELoader2.getLogger().log( 2, CLASS_NAME, "processRequest()", "ContentLength: "+ String.valueOf(contentLength) );
      }

      if ( contentLength != 0 )
      {
        // don't attempt to process an attachment
        // if there is not one.
        whiteboardOut = processAttachments( contentType, shellRequest );
        if ( DELoader2.getLogger().isOn( 2 ) && whiteboardOut != null )
        {
          if ( DELoader2.getLogger().isOn( 2 ) )
          {
            DELoader2.getLogger().log( 2, CLASS_NAME, "processRequest()", "Whiteboard In: "+ whiteboardOut.asXML() );
          }
        }
        if ( whiteboardOut != null )
        {
          // we have a SOAP document that we received via attachment.
          // use the SOAP handler to dispatch the document.
          SoapHandlerEx.executeSoapRequest( appName, whiteboardOut );
        }
      }
    }
    catch ( Exception ex )
    {
      // Logged at level 8 without an isOn check. A response is still written after any failure
      // here.
      DELoader2.getLogger().log( 8, CLASS_NAME, "processRequest()", "Exception caught: "+  ex.toString() );
      whiteboardOut = null;
    }

    /////////////////////////////////////////////////////////////////////////
    //////////////////////////      Return Response
    ////////////////////////////////////////////////////////////////////////
    //
    //

    if ( DELoader2.getLogger().isOn( 2 ) )
    {
      buffer.append( remoteAddr );
      buffer.append( " MutlipartMimeTypeHandler" );
      buffer.append( ".processRequest()" );
      buffer.append( " - DONE: " );
      DELoader2.getLogger().log( 2, CLASS_NAME, "processRequest()", buffer.toString() );
      clearBuffer( buffer );
    }


    // write the response.
    writeResponse( httpResponse, whiteboardOut, remoteAddr, doCompress );

    // since we've written a response, return null.
    return null;
  }

  /**
   * The same buffer is reused for several log lines, so every block that appends to it must clear
   * it afterwards.
   */
  private final void clearBuffer( StringBuffer buffer )
  {
    buffer.delete( 0, buffer.length() );
  }

  /**
   * Turning off external entities and external DTD loading stops a DOCTYPE in the received part
   * from making the parser read outside files or URLs.
   */
  private static Document parseXml( String text ) throws DocumentException, SAXException
  {
    SAXReader reader = new SAXReader();
    reader.setFeature( "http://xml.org/sax/features/external-general-entities", false );
    reader.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
    reader.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
    return reader.read( new StringReader( text ) );
  }


  /**
   * Returns the parsed SOAP part, with its href parts stored and tagged, or null. All exceptions
   * after the part id is found are logged and swallowed.
   */
  private final Document processAttachments( String contentType, IECommUtilShell shellRequest )
  {
    Document    whiteboard     = null;
    Element     requestNode    = null;
    HashMap     soapNode       = null;
    String      requestName    = "";
    String      soapPartId     = "";

    if ( DELoader2.getLogger().isOn( 2 ) )
    {
      DELoader2.getLogger().log( 2, CLASS_NAME, "processAttachments()", "processAttachments()" );
    }


    // The id is used as given, including any angle brackets, for example "<soap>".
    if ( (soapPartId = parseSOAPPart(contentType,shellRequest)) != null )
    {
      try
      {
        if ( DELoader2.getLogger().isOn( 2 ) )
        {
          DELoader2.getLogger().log( 2, CLASS_NAME, "processAttachments()", "SoapPart: ["+  soapPartId +"]" );
        }

        // get the MultipartFormData and find the "SOAP-Section"
        // containing the soap
        Object dataObject = shellRequest.getMultipartFormData( "multipart/related" );
        // HashMap<String(key),HashMap<String(key),Object>

        HashMap<String,Object> multipartData = null;
        if ( dataObject != null )
        {
          // we have data
          multipartData = (HashMap<String,Object>) dataObject;

          // It might be what we know it to be.
          soapNode = (HashMap)multipartData.get( soapPartId );
          if ( soapNode == null )
          {
            // we don't have what we are looking for.
            // search the keys ignoring case.
            for ( String key : multipartData.keySet() )
            {
              if ( DELoader2.getLogger().isOn( 2 ) )
              {
                DELoader2.getLogger().log( 2, CLASS_NAME, "processAttachments()", "Key: ["+  key +"]" );
              }

              if ( key.equalsIgnoreCase(soapPartId) )
              {
                if ( DELoader2.getLogger().isOn( 2 ) )
                {
                  DELoader2.getLogger().log( 2, CLASS_NAME, "processAttachments()", soapPartId +" == "+  key );
                }

                // we found the correct one.
                soapNode = (HashMap)multipartData.get( key );
                break;
              }
            }
          }
        }
        else
        {
          if ( DELoader2.getLogger().isOn( 8 ) )
          {
            DELoader2.getLogger().log( 8, CLASS_NAME, "processAttachments()", "multipart/related data not found" );
          }
        }

        if ( soapNode != null )
        {
          ByteArrayOutputStream baos = null;

          try
          {
            // read the data of the SOAP part

            if ( DELoader2.getLogger().isOn( 2 ) )
            {
              DELoader2.getLogger().log( 2, CLASS_NAME, "processAttachments()", "Getting the data" );
            }

            // The part's bytes are expected under "data" as a ByteArrayOutputStream.
            baos = (java.io.ByteArrayOutputStream)soapNode.get( "data" );

            if ( DELoader2.getLogger().isOn( 2 ) )
            {
              DELoader2.getLogger().log( 2, CLASS_NAME, "processAttachments()", "SOAP Packet: "+  baos.toString() );
            }
          }
          catch ( Exception ex )
          {
            if ( DELoader2.getLogger().isOn( 8 ) )
            {
              DELoader2.getLogger().log( 8, CLASS_NAME, "processAttachments()", "Exception caught: "+ ex.toString() );

              Object obj = soapNode.get( "data" );
              DELoader2.getLogger().log( 8, CLASS_NAME, "processAttachments()", "ClassName: "+ obj.getClass().getName() );
            }
          }

          // convert the byte array back to a string and
          // then, back to an xml doc
          whiteboard = parseXml( baos != null ? baos.toString() : (String)soapNode.get( "data" ) );

        }
        else
        {
          if ( DELoader2.getLogger().isOn( 2 ) )
          {
            DELoader2.getLogger().log( 2, CLASS_NAME, "processAttachments()", "SOAP Part Not Found" );
          }

          if ( multipartData != null )
          {
            for ( String key : multipartData.keySet() )
            {
              if ( DELoader2.getLogger().isOn( 2 ) )
              {
                DELoader2.getLogger().log( 2, CLASS_NAME, "processAttachments()", "Key: "+ key );
              }
            }
          }
        }

        if ( whiteboard != null )
        {
          if ( DELoader2.getLogger().isOn( 2 ) )
          {
            DELoader2.getLogger().log( 2, CLASS_NAME, "processAttachments()", whiteboard.asXML() );
          }

          // locate the request node named by requestNodeName
          requestNode = (Element)whiteboard.selectSingleNode("//requestNodeName");

          if ( requestNode != null )
          {
            requestName = requestNode.getText();
            requestNode = (Element)whiteboard.selectSingleNode( "//whiteboard/" + requestName );
          }

          if ( requestNode != null )
          {
            if ( DELoader2.getLogger().isOn( 2 ) )
            {
              DELoader2.getLogger().log( 2, CLASS_NAME, "processAttachments()", requestNode.asXML() );
            }
            // Edits the document in place, so the keyName elements added there are part of the
            // returned whiteboard.
            processParts( shellRequest, requestNode, multipartData );
          }
        }
      }
      // catch XML parsing errors
      catch (DocumentException ex)
      {
        if ( DELoader2.getLogger().isOn( 8 ) )
        {
          DELoader2.getLogger().log( 8, CLASS_NAME, "processAttachments()", "Exception caught: "+ ex.toString() );
        }
      }
      catch ( Exception ex )
      {
        if ( DELoader2.getLogger().isOn( 8 ) )
        {
          DELoader2.getLogger().log( 8, CLASS_NAME, "processAttachments()", "Exception caught: "+ ex.toString() );
        }
      }
    }

    return whiteboard;
  }

  // store the part referenced by each href below the request
  // and add a keyName element naming it
  private final void processParts( IECommUtilShell shellRequest,
                                         Element request,
                                         HashMap<String,Object> multipartData
                                        )
  {
    List nameNodes         = null;

    int  length            = 0;
    int  index             = 0;

    Element nameElement    = null;

    String keyName         = "";
    String scheme          = "";

    if ( DELoader2.getLogger().isOn( 2 ) )
    {
      DELoader2.getLogger().log( 2, CLASS_NAME, "processParts()", "processParts()" );
    }

    // find all nodes with the href attribute
    nameNodes = request.selectNodes(".//*[@href]");

    if ( nameNodes != null )
    {
      length = nameNodes.size();

      if ( length == 0 )
      {
        if ( DELoader2.getLogger().isOn( 4 ) )
        {
          DELoader2.getLogger().log( 4, CLASS_NAME, "processParts()", "No match found when looking for href" );
        }
      }

      for ( index = 0; index < length; ++index )
      {
        nameElement = (Element)nameNodes.get(index);

        keyName = nameElement.attributeValue("href");

        if ( DELoader2.getLogger().isOn( 2 ) )
        {
          DELoader2.getLogger().log( 2, CLASS_NAME, "processParts()", "Found href: "+ keyName );
        }

        // remove the cid: scheme if present
        scheme = "cid:";

        // For example, href "cid:img1" becomes keyName "img1".
        if ( keyName.startsWith(scheme) )
        {
          if ( DELoader2.getLogger().isOn( 2 ) )
          {
            DELoader2.getLogger().log( 2, CLASS_NAME, "processParts()", "href: starts with cid "+ keyName );
          }

          // remove the cid: scheme from the url
          keyName = keyName.substring(scheme.length());

          if ( DELoader2.getLogger().isOn( 2 ) )
          {
            DELoader2.getLogger().log( 2, CLASS_NAME, "processParts()", "href: "+ keyName );
          }

        }

        // search for the key name as based on the href
        // If we don't find it in <>'s, search for it by name
        HashMap part = null;
        // Multipart keys may keep the Content-ID angle brackets, so "<img1>" is tried before
        // "img1".
        part = (HashMap)multipartData.get( "<"+ keyName +">" );
        if ( part == null )
        {
          part = (HashMap)multipartData.get( keyName );
        }

        // we found the correct one.
        if ( part != null )
        {
          if ( DELoader2.getLogger().isOn( 2 ) )
          {
            DELoader2.getLogger().log( 2, CLASS_NAME, "processParts()", "Found part for key: "+ keyName );
          }

          try
          {
            // A ClassCastException here, when data is a String, falls through to the String path
            // in the catch below.
            ByteArrayOutputStream baos = (ByteArrayOutputStream)part.get( "data" );

            if ( DELoader2.getLogger().isOn( 2 ) )
            {
              DELoader2.getLogger().log( 2, CLASS_NAME, "processParts()", "Adding image to cache: "+ keyName );
            }

            // store the binary data under the key name
            StorageUtils.setStoredData( shellRequest, keyName, baos );

            // add a keyName element to the request node
            // making it dynamically look like a well
            // constructed XML.
            Element element = null;
            element = nameElement.addElement( "keyName" );
            if ( element != null )
            {
              element.setText( keyName );
            }

          }
          catch ( Exception ex )
          {
            if ( DELoader2.getLogger().isOn( 8 ) )
            {
              // possibly data was a string instead of a stream
              DELoader2.getLogger().log( 8, CLASS_NAME, "processParts()", "Exception reading binary data");
              DELoader2.getLogger().log( 8, CLASS_NAME, "processParts()", "Key: "+ keyName );
            }

            // try the data as a string
            try
            {
              String data = null;
              data = (String)part.get( "data" );
              if ( DELoader2.getLogger().isOn( 2 ) )
              {
                DELoader2.getLogger().log( 2, CLASS_NAME, "processParts()", "Data: "+ data );
              }

              // store the string data under the key name
              StorageUtils.setStoredData( shellRequest, keyName, data );

              // add a keyName element to the request node
              // making it dynamically look like a well constructed XML.
              Element element = null;
              element = nameElement.addElement( "keyName" );
              if ( element != null )
              {
                element.setText( keyName );
              }
            }
            catch ( Exception e )
            {
              if ( DELoader2.getLogger().isOn( 8 ) )
              {
                DELoader2.getLogger().log( 8, CLASS_NAME, "processParts()", "Exception Caught: "+  e.toString() );
              }
              // keep going
            }
            // keep going
          }
        }
        else
        {
          if ( DELoader2.getLogger().isOn( 8 ) )
          {
            DELoader2.getLogger().log( 8, CLASS_NAME, "processParts()", "Did not find part: "+ keyName );
          }
        }
      }
    }

  }

  public final void writeResponse( HttpServletResponse httpResponse,
                                   Document whiteboardOut,
                                   String remoteAddr,
                                   boolean doCompress )
  {
    PrintWriter output = null;
    StringBuffer buffer = new StringBuffer(256);

    try
    {
      if ( doCompress )
      {
        if ( DELoader2.getLogger().isOn( 2 ) )
        {
          buffer.append( remoteAddr );
          buffer.append( " Compressing response ");
          DELoader2.getLogger().log( 2, CLASS_NAME, "writeResponse()", buffer.toString() );
          DELoader2.clearBuffer( buffer );

          DELoader2.getLogger().log( 2, CLASS_NAME, "writeResponse()", "Setting gzip" );
        }

        // The header has to be set before anything is written to the output stream, or it cannot
        // reach the client.
        httpResponse.setHeader( "Content-Encoding", "gzip" );
        output = new PrintWriter( new GZIPOutputStream(httpResponse.getOutputStream()) );
        if ( whiteboardOut != null )
        {
          output.println( whiteboardOut.asXML() );
        }
        else
        {
          output.println( "<servlet>" +"Invalid XML Request" + "</servlet>" );
        }

        output.flush();
        // Closing finishes the GZIP stream and writes its trailer; flushing alone leaves the
        // compressed body incomplete.
        output.close();

        if ( DELoader2.getLogger().isOn( 2 ) )
        {
          buffer.append( remoteAddr );
          buffer.append( " Response written ");
          DELoader2.getLogger().log( 2, CLASS_NAME, "writeResponse()", buffer.toString() );
          DELoader2.clearBuffer( buffer );
        }
      }
      else
      {
        if ( DELoader2.getLogger().isOn( 2 ) )
        {
          buffer.append( remoteAddr );
          buffer.append( " Not Compressing response ");
          DELoader2.getLogger().log( 2, CLASS_NAME, "writeResponse()", buffer.toString() );
          DELoader2.clearBuffer( buffer );
        }

        output = httpResponse.getWriter();
        if ( whiteboardOut != null )
        {
          output.println( whiteboardOut.asXML() );
        }
        else
        {
          output.println( "<servlet>" +"Invalid XML Request" + "</servlet>" );
        }

        output.flush();
        output.close();
      }
    }
    catch ( Exception ex )
    {
      if ( DELoader2.getLogger().isOn( 8 ) )
      {
        buffer.append( remoteAddr );
        buffer.append( " Exception caught: " );
        buffer.append( ex.toString() );
        DELoader2.getLogger().log( 8, CLASS_NAME, "writeResponse()", buffer.toString() );
        DELoader2.clearBuffer( buffer );
      }
    }
  }


  // we are looking for the ID of the SOAP Part
  // we need that because the entry is keyed by that ID
  // this will give us our key.

  private final String parseSOAPPart( String contentType, IECommUtilShell shellRequest )
  {
    // Splitting on spaces means each parameter token keeps its trailing separator, for example
    // start="<soap>"; with the quote and semicolon at the end.
    String [] parsed  = contentType.split(" ");
    String soapPartId = null;
    String start      = "start";

    for ( int index = 0; index < parsed.length; ++index )
    {
      String element = parsed[index];

      // Any token that begins with "start" matches. The first such token wins.
      if ( element.startsWith(start) )
      {
        // strip off the leading =\" after "start"
        // and the last two characters
        String startModifier = "=\"";

        element = element.substring( start.length() + startModifier.length() );

        // From start="<soap>"; this gives <soap>. The value ends at the closing quote, whether or
        // not a separator follows it.
        int end = element.indexOf( '"' );
        soapPartId = element.substring( 0, end >= 0 ? end : element.length() ).trim();

        break;
      }
    }

    // otherwise, look for a part whose Content-Type is text/xml;
    // if none matches, null is returned.
    if ( soapPartId == null )
    {
      HashMap<String,Object>      parts      = null;
      HashMap<String,String>      header     = null;
      String                      content    = "";

      Object dataObject = null;
      dataObject = shellRequest.getMultipartFormData( "multipart/form-data" );
      if ( dataObject == null )
      {
        if ( DELoader2.getLogger().isOn( 2 ) )
        {
          DELoader2.getLogger().log( 2, CLASS_NAME, "parseSOAPPart()", "getMultipartFormData() failed" );
        }
      }
      else
      {
        parts = (HashMap<String,Object>)dataObject;

        // loop through the keys in the hashMap
        // and check the headers of each section within the
        // multipart
        Iterator iterator = parts.keySet().iterator();
        while ( iterator.hasNext() )
        {
          // Records every key as it is read; it is cleared after the loop if no part matches.
          soapPartId = (String)iterator.next();

          if ( DELoader2.getLogger().isOn( 2 ) )
          {
            DELoader2.getLogger().log( 2, CLASS_NAME, "parseSOAPPart()", "Key: "+ soapPartId );
          }

          header = (HashMap<String,String>)parts.get(soapPartId);

          if ( header == null )
          {
            continue;
          }

          for ( String headerKey : header.keySet() )
          {
            if ( headerKey.equalsIgnoreCase("content-type") )
            {
              content = header.get( headerKey );

              // The media type must equal text/xml, ignoring case. Parameters, such as
              // charset=utf-8, are ignored.
              if ( content.split( ";" )[0].trim().equalsIgnoreCase("text/xml"))
              {
                return soapPartId;
              }
            }
          }
        }
        soapPartId = null;
      }
    }

    return soapPartId;
  }
}
