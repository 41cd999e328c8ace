package com.milavik.de.contact.util;

import com.milavik.deloader.DELoader2;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

/**
 * The URLRequest class is responsible for submitting a request to the server. The class can
 * send a string based or a multipart formatted request.
 *
 * The string based method simply outputs the given string in the raw form.
 * The multipart based method accepts a MultipartRequest object and writes each of its parts,
 * separated by the request's boundary, to the connection.
 *
 * The data for the request (server URI, request method, content type, headers and proxy
 * settings) is stored in the HTTPRequestData class.
 */

public class URLRequest
{
  /**
   * Class name used in log messages
   */
  static final String CLASS_NAME = "com.milavik.de.contact.util.URLRequest";

  /**
   * The protected constants
   */
  protected static final String LINE_END = "\r\n";

  /**
   * The HTTPRequestData object which holds all request parameters.
   */
  protected HTTPRequestData m_Data = null;

  /**
   * Builds a new URLRequest object with the given request data.
   */
  public URLRequest( HTTPRequestData  httpRequestData )
  {
    m_Data     = httpRequestData;
  }

  /**
   * Sends the request created by this object as a string formatted document.
   * @param strRequest A string that holds the text formatted document that will
   *             be sent to the server.
   * @return String that holds the servers response. If an exception occurs,
   *         the string holds the text of that exception.
   */
  public String sendRequest( String strRequest )
  {
    StringBuffer                  stringBuffer      = null;
    HttpURLConnection             httpurlconnection = null;
    URL                           serverURL         = null;
    BufferedInputStream           bufInputStream    = null;
    InputStream                   is                = null;
    OutputStream                  out               = null;
    String                        contentEncoding   = null;
    int                           responseCode      = 0;
    int                           byteCount         = 0;
    int                           bufferSize        = 8192;
    byte[]                        buffer            = null;
    
    if (DELoader2.getLogger().isOn(2))
      DELoader2.getLogger().log(2, CLASS_NAME,
        "sendRequest()", "sendRequest( strRequest )");

    try
    {
      if (m_Data.getUseProxy())
      {
        httpurlconnection = handleProxy();
      }
      else
      {
        serverURL         = new URL(m_Data.getServerURI());
        httpurlconnection = (HttpURLConnection)serverURL.openConnection();
      }

      httpurlconnection.setDoOutput(true);
      httpurlconnection.setDoInput(true);
      httpurlconnection.setRequestMethod(m_Data.getRequestMethod());
      httpurlconnection.setRequestProperty("content-type", m_Data.getContentType());

      // Headers are applied after content-type is set, so a "content-type" entry in the header map
      // replaces it.
      setHeaders(httpurlconnection);

      // A null request is sent as an empty body rather than failing.
      if (strRequest == null)
         strRequest = "";
      
      // Write the text representation of the request
      out = httpurlconnection.getOutputStream();
      // getBytes() encodes with the platform default charset.
      out.write(strRequest.getBytes());
      out.flush();
      out.close();
      
      try
      {
        // Checks to see if compression is used
        contentEncoding = httpurlconnection.getContentEncoding();
        // Reading the encoding and the code sends the request and waits for the response headers.
        // An error status makes getInputStream below throw an IOException, which is reported as
        // 999.
        responseCode    = httpurlconnection.getResponseCode();

        if (DELoader2.getLogger().isOn(2))
        {
          DELoader2.getLogger().log(2, CLASS_NAME,
            "sendRequest()", "Response Code: " + String.valueOf(responseCode));
          DELoader2.getLogger().log(2, CLASS_NAME,
            "sendRequest()", "Response Message: " + httpurlconnection.getResponseMessage());
        }


        buffer           = new byte[bufferSize];
        stringBuffer = new StringBuffer(bufferSize);
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(bufferSize);
        is               = httpurlconnection.getInputStream();

        // Any encoding containing "gzip" is decompressed, and other encodings are read as they
        // are. The multipart method never decompresses.
        if (contentEncoding != null && contentEncoding.indexOf("gzip") != -1)
        {
          bufInputStream = new BufferedInputStream(new GZIPInputStream(is));

          while ( (byteCount = bufInputStream.read(buffer, 0, bufferSize)) > -1)
            byteStream.write(buffer, 0, byteCount);

          bufInputStream.close();
        }
        else
        {
          while ( (byteCount = is.read(buffer, 0, bufferSize)) > -1)
            byteStream.write(buffer, 0, byteCount);
        }
        stringBuffer.append(byteStream.toString());

        is.close();
        // The response's content type overwrites the one in the shared request data, so a later
        // string request built on the same HTTPRequestData is sent with that type.
        m_Data.setContentType(httpurlconnection.getContentType());
        httpurlconnection.disconnect();
        m_Data.setReturnCode(0);
      }
      catch (IOException ioEx)
      {
        // 999 marks any failure and 0 marks success. On failure the returned string holds the
        // exception text rather than a response, so callers must check the return code to tell the
        // two apart.
        m_Data.setReturnCode(999);
        if (DELoader2.getLogger().isOn(8))
        {
          ioEx.printStackTrace();
          DELoader2.getLogger().log(8, CLASS_NAME,
            "sendRequest()", "IOException caught: " + ioEx.toString());
          DELoader2.getLogger().log(8, CLASS_NAME,
            "sendRequest()", ioEx);
        }
        // Discards any partly read response so only the exception text is returned.
        stringBuffer = new StringBuffer();
        stringBuffer.append(ioEx.toString());
      }
    }
    catch (MalformedURLException e)
    {
      m_Data.setReturnCode(999);
      if (DELoader2.getLogger().isOn(8))
      {
        DELoader2.getLogger().log(8, CLASS_NAME,
          "sendRequest()", "MalformedURLException caught: " + e.toString());
        DELoader2.getLogger().log(8, CLASS_NAME,
            "sendRequest()", e);
      }
      stringBuffer = new StringBuffer();
      stringBuffer.append(e.toString());
    }
    catch (IOException e)
    {
      m_Data.setReturnCode(999);
      if (DELoader2.getLogger().isOn(8))
      {
        DELoader2.getLogger().log(8, CLASS_NAME,
          "sendRequest()", "IOException caught: " + e.toString());
        DELoader2.getLogger().log(8, CLASS_NAME,
            "sendRequest()", e);
      }
      stringBuffer = new StringBuffer();
      stringBuffer.append(e.toString());
    }
    catch (Exception e)
    {
      m_Data.setReturnCode(999);
      if (DELoader2.getLogger().isOn(8))
      {
        DELoader2.getLogger().log(8, CLASS_NAME,
          "sendRequest()", "Exception caught: " + e.toString());
        DELoader2.getLogger().log(8, CLASS_NAME,
            "sendRequest()", e);
      }
      stringBuffer = new StringBuffer();
      stringBuffer.append(e.toString());
    }
    
    return stringBuffer.toString();
  }

  /**
   * Sends the given request as a multipart formatted document.
   * @return String that holds the servers response. If an exception occurs,
   *         the string holds the text of that exception.
   */
  public String sendRequest( MultipartRequest mpr )
  {
    HttpURLConnection     postHTTPConn   = null;
    URL                   afURL          = null;
    IMultipartSource      part           = null;
    int                   bytesRead      = 0;
    int                   totalBytesRead = 0;
    int                   bufferSize     = 8192;
    StringBuffer          stringBuffer   = null;
    InputStream           is             = null;
    InputStream           partStream     = null;
    byte                  buffer []      = null;
    byte                  buf    []      = new byte[4096];
    DataOutputStream      dos            = null;

    if (DELoader2.getLogger().isOn(2))
      DELoader2.getLogger().log(2, CLASS_NAME,
        "sendRequest()", "HTTPRequest.sendRequest( mpr )");

    try
    {
      if (m_Data.getUseProxy())
      {
        postHTTPConn = handleProxy();
      }
      else
      {
        afURL        = new URL(m_Data.getServerURI());
        postHTTPConn = (HttpURLConnection)afURL.openConnection();
      }

      postHTTPConn.setDoOutput(true);
      postHTTPConn.setDoInput(true);
      // Caching is turned off so each post reaches the server.
      postHTTPConn.setUseCaches(false);

      // The content type of the multipart request is used as the request's content type.
      if (DELoader2.getLogger().isOn(2))
      {
        DELoader2.getLogger().log(2, CLASS_NAME,
          "sendRequest()", "Content-Type:  " + mpr.getContentType());
        DELoader2.getLogger().log(2, CLASS_NAME,
          "sendRequest()", "RequestMethod: " + m_Data.getRequestMethod());
      }

      // The server splits the body on the boundary named in this header, so it must match
      // mpr.getBoundary().
      postHTTPConn.setRequestProperty("content-type", mpr.getContentType());
      postHTTPConn.setRequestProperty("Referer", "http://127.0.0.1/test.jsp");
      postHTTPConn.setRequestProperty("Cache-Control", "no-cache");

      // Applied last, so entries in the header map replace the content-type, Referer and
      // Cache-Control values set above.
      setHeaders(postHTTPConn);

      // We would only send something if there was something attached
      if (DELoader2.getLogger().isOn(2))
        DELoader2.getLogger().log(2, CLASS_NAME,
          "sendRequest()", "Number of Parts: " + String.valueOf(mpr.partSize()));

      // With no parts nothing is written or read, and the method returns an empty string with
      // return code 0.
      if ( mpr.partSize() > 0)
      {
        dos = new DataOutputStream(postHTTPConn.getOutputStream());
        // The real HTTP request starts here by writing a line end to the
        // output stream
        dos.writeBytes(LINE_END);
        // Start looping through the parts and writing them to the output stream.
        for (int bodyIndex = 0; bodyIndex < mpr.partSize(); bodyIndex++)
        {
          // Reset for each part so the logged count covers only the current part.
          totalBytesRead = 0;
          // A null part is skipped entirely, writing neither headers nor a boundary line.
          if ( (part = mpr.partAt(bodyIndex)) != null)
          {
            dos.writeBytes("--" + mpr.getBoundary() + LINE_END);
            dos.writeBytes("Content-ID: " + part.getContentID() + LINE_END);
            dos.writeBytes("Content-Type: " + part.getContentType() + LINE_END + LINE_END);

            // A part with no stream is still sent, with its headers and an empty body.
            if ((partStream = part.getInputStream()) != null)
            {
              try
              {
                // Read the data and write the data to the post output stream
                while ( (bytesRead = partStream.read(buf)) != -1)
                {
                  totalBytesRead += bytesRead;
                  dos.write(buf, 0, bytesRead);
                }
              }
              finally
              {
                partStream.close();
              }

              if (DELoader2.getLogger().isOn(2))
                DELoader2.getLogger().log(2, CLASS_NAME,
                 "sendRequest()", "Part Bytes Written:  " + String.valueOf(totalBytesRead));
            }

            // Each part is closed by CRLF; the next boundary line opens the next part or, with
            // trailing dashes, ends the body.
            dos.writeBytes(LINE_END);
          }
        }
        dos.writeBytes("--" + mpr.getBoundary() + "--" + LINE_END);

        dos.flush();
        dos.close();

        is             = postHTTPConn.getInputStream();
        buffer         = new byte[bufferSize];
        stringBuffer   = new StringBuffer(bufferSize + 1);
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(bufferSize);

        while ( (bytesRead = is.read(buffer)) > -1)
          byteStream.write(buffer, 0, bytesRead);
        stringBuffer.append(byteStream.toString());

        is.close();
        m_Data.setContentType(postHTTPConn.getContentType());
        postHTTPConn.disconnect();
      }
      m_Data.setReturnCode(0);
    }
    catch (MalformedURLException e)
    {
      m_Data.setReturnCode(999);
      // Unlike the string method, failures here are printed and logged whatever the log level.
      System.out.println("MalformedURLException caught: " + e.toString());
      e.printStackTrace();
      DELoader2.getLogger().log(8, CLASS_NAME, "sendRequest()",
        "MalformedURLException caught: " + e.toString());
      stringBuffer = new StringBuffer();
      stringBuffer.append(e.toString());
    }
    catch (IOException e)
    {
      m_Data.setReturnCode(999);
      System.out.println("IOException caught: " + e.toString());
      e.printStackTrace();
      DELoader2.getLogger().log(8, CLASS_NAME, "sendRequest()",
        "IOException caught: " + e.toString());
      stringBuffer = new StringBuffer();
      stringBuffer.append(e.toString());
    }
    catch (Exception e)
    {
      m_Data.setReturnCode(999);
      System.out.println("Exception caught: " + e.toString());
      e.printStackTrace();
      DELoader2.getLogger().log(8, CLASS_NAME, "sendRequest()",
        "Exception caught: " + e.toString());
      stringBuffer = new StringBuffer();
      stringBuffer.append(e.toString());
    }
    finally
    {
      if (is != null)
      {
        try
        {
          is.close();
        }
        catch (IOException closeEx)
        {
        }
      }
      if (postHTTPConn != null)
        postHTTPConn.disconnect();
    }

    // Nothing is read back when the request has no parts
    if (stringBuffer == null)
      return "";

    return stringBuffer.toString();
  }
  
  /**
   * Private method to set all of the headers for the HTTPURLConnection object.
   * 
   * @param httpurlconnection HttpURLConnection.
   */
  private final void setHeaders(HttpURLConnection httpurlconnection)
  {
    HashMap                         headers        = m_Data.getHeaders();
    // A null header map or a non-String key or value throws here, and the calling method catches
    // it and reports 999.
    Iterator                        iter           = headers.keySet().iterator();
    String                          key            = null;

    if (DELoader2.getLogger().isOn(2))
      DELoader2.getLogger().log(2, CLASS_NAME, "setHeaders()", "Setting headers");

    while (iter.hasNext())
    {
      key = (String)iter.next();
      httpurlconnection.setRequestProperty(key, (String)headers.get(key));
    }
  }
  
  /**
   * Private method that sets all of the HTTPURLConnection object set up for
   * proxy handling.
   * 
   * @return A HTTPURLConnection object.
   */
  private final HttpURLConnection handleProxy() throws MalformedURLException, Exception
  {
    Properties       systemProps     = System.getProperties();
    URL              url             = null;
    String           userPass        = null;
    String           encodedUserPass = null;
    
    userPass        = m_Data.getUserID() + ":" + m_Data.getPassword();
    // The credentials are the user ID and password joined by a colon, then encoded by
    // Base64_1.encodeString.
    encodedUserPass = Base64_1.encodeString(userPass);

    // The proxy is given to this connection only, so other connections in the process are not
    // affected.
    // An empty port uses the HTTP default, 80, as the proxy system properties did.
    String strPort = m_Data.getProxyPort().trim();
    Proxy proxy = new Proxy(Proxy.Type.HTTP,
      new InetSocketAddress(m_Data.getProxyAddress(), strPort.length() == 0 ? 80 : Integer.parseInt(strPort)));

    url = new URL(m_Data.getServerURI());
    
    HttpURLConnection httpurlconnection = (HttpURLConnection)url.openConnection(proxy);
    httpurlconnection.setRequestProperty("Proxy-Authorization", "Basic " + encodedUserPass);
    
    return httpurlconnection;
  }
}
