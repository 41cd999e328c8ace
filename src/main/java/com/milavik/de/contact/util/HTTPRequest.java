/*
 * Builds and sends HTTP requests, keeping all settings in one HTTPRequestData. Each send creates a
 * new URLRequest, or a JCAHttpRequest once a JNDI name is set, and hands it that same data object.
 * That object does the transfer and can update the return code. String, dom4j Document and
 * MultipartRequest bodies are supported. The Document form serializes to XML, reuses the String
 * send, and parses the reply. A URI starting with HTTPS, in any case, sets a JVM-wide protocol
 * handler property.
 */
package com.milavik.de.contact.util;

import com.milavik.deloader.DELoader2;

import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

public class HTTPRequest {

	static final String CLASS_NAME = "com.milavik.de.contact.util.HTTPRequest"; 

	protected static final String LINE_END = "\r\n";

	/**
	 * Shared with every request object created here, so settings and the return code live in one
	 * place.
	 */
	private HTTPRequestData m_Data;
	
	public HTTPRequest()	{
		
		// Instantiate the managed class that will hold the data
		m_Data = new HTTPRequestData();
		
	}

	public HTTPRequest(String strServerURI) {

		// Instantiate the managed class that will hold the data
		m_Data = new HTTPRequestData();
		
		String	strURI = null;
		
		// Upper-case copy so the scheme check is case-insensitive
		strURI = strServerURI.toUpperCase();

		if (DELoader2.getLogger().isOn(2)) {
			DELoader2.getLogger().log(2, CLASS_NAME, "HTTPRequest()", "HTTPRequest()");
		}
		m_Data.setServerURI(strServerURI);

		if ( strURI.startsWith("HTTPS:") ) {
	    	Properties props = System.getProperties();
	    		    		
			if (DELoader2.getLogger().isOn(2)) {
				DELoader2.getLogger().log(2, CLASS_NAME, "HTTPRequest()", "Making HTTPS request");
			}
	    	// This changes System properties for the whole JVM, not just this request.
	    	props.setProperty( "java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
		}
}


	public String sendRequest(String strRequest) {
		URLRequest	urlInstance = null;
		String strRet = null;

		
		if (DELoader2.getLogger().isOn(2)) {
			DELoader2.getLogger().log(2, CLASS_NAME, "sendRequest()",
				"sendRequest( strRequest )");		
		}
		
		// The choice is made on every send, so setting a JNDI name between sends changes the
		// transport for the next one.
		if (m_Data.getUseResourceAdapter()) {
			urlInstance = new JCAHttpRequest(m_Data);
		} else {
			urlInstance = new URLRequest(m_Data);
		}
		

		try {
			strRet =  urlInstance.sendRequest(strRequest);
		} catch (Exception e) {
			// We still can not give up - fix up the retCode
			strRet = e.toString();
			// On an exception the caller gets the exception text as the response, and 999 in
			// getReturnCode is the only way to tell it apart from a real reply.
			m_Data.setReturnCode(999);
		}
		urlInstance = null;

		return strRet;
	}

	// convert XML to String here and use other send method
	public Document sendRequest(Document docIn) {
		String strResponse = null;		
		Document docOut = null;								
		
		if (DELoader2.getLogger().isOn(2)) {
			DELoader2.getLogger().log(2, CLASS_NAME, "sendRequest()",
				"sendRequest( docIn )");		
		}
		// If the string send failed, strResponse holds exception text that will not parse, so this
		// method then returns null.
		strResponse = sendRequest( docIn.asXML() );
		try {
			// Parse the response String into an XML Document Structure
			docOut =
				DocumentHelper.parseText( strResponse );
			
		} catch (DocumentException de ) {
			// Parse errors are printed and logged but not rethrown.
			System.out.println( de.getMessage()  );
			DELoader2.getLogger().log(
				8,
				CLASS_NAME,
				"sendRequest()",
				"DocumentException caught: " + de.toString());

		} catch (Exception e) {
			System.out.println( e.getMessage()  );
			DELoader2.getLogger().log(
				8,
				CLASS_NAME,
				"sendRequest()",
				"Exception caught: " + e.toString());
		}
			
		// Null whenever parsing failed.
		return docOut;
		
	}

	// Additional sendRequest method to facilitate Multipart Posts,
	// using a MultipartRequest instance as the argument
	
	public String sendRequest(MultipartRequest mpr) {
		URLRequest	urlInstance = null;
		String strRet = null;
		
		if (DELoader2.getLogger().isOn(2)) {
			DELoader2.getLogger().log(2, CLASS_NAME, "sendRequest()", "sendRequest( mpr )");		
		}
		
		if (m_Data.getUseResourceAdapter()) {
			if (DELoader2.getLogger().isOn(2)) {
				DELoader2.getLogger().log(2, CLASS_NAME, "sendRequest( mpr )", "Using Resource Adapter");
			}
			urlInstance = new JCAHttpRequest(m_Data);
		} else {
			if (DELoader2.getLogger().isOn(2)) {
				DELoader2.getLogger().log(2, CLASS_NAME, "sendRequest( mpr )", "Sending URLRequest");
			}
			
			urlInstance = new URLRequest(m_Data);
		}

		try {
			// Same transport choice and 999 fallback as the String form.
			strRet =  urlInstance.sendRequest(mpr);
		} catch (Exception e) {
			// We still can not give up - fix up the retCode
			strRet = e.toString();
			m_Data.setReturnCode(999);			
		}
		urlInstance = null;

		return strRet;
	}			
    // Getters and setters
	
    public final String getServerURI() {		
		return m_Data.getServerURI();
	}
	
    public final void setServerURI(String strServerURI) {
        
		String		strURI = null;
		
		strURI = strServerURI.toUpperCase();
		// Repeats the constructor's HTTPS check, so switching to an HTTPS URI later also sets the
		// property.
		m_Data.setServerURI(strServerURI);
		
		if ( strURI.startsWith("HTTPS:") ) {
	    	Properties props = System.getProperties();
	    	
	    	props.setProperty( "java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
		}
    	
	}

    public final String getContentType() {
		return m_Data.getContentType();
	}

    public final void setContentType(String strContentType) {
		m_Data.setContentType(strContentType);
	}

    public final String getRequestMethod() {
		return m_Data.getRequestMethod();
	}

    public final void setRequestMethod(String strRequestMethod) {
		m_Data.setRequestMethod(strRequestMethod);
	}
    
	public final void setRequestHeader(String strName, String strHeader) {
	    // Headers are kept by name, so setting the same name again replaces the earlier value.
	    m_Data.setRequestHeader(strName, strHeader);
	}

	public final void setUseProxy(boolean fUseProxy) {
		m_Data.setUseProxy(fUseProxy);
	}

    public final void setProxyAddress(String strProxyAddress)	{
		m_Data.setProxyAddress(strProxyAddress);
	}

    public final void setProxyPort(String strProxyPort)	{
		m_Data.setProxyPort(strProxyPort);
	}

    public final void setUserID(String strUserID)	{
		m_Data.setUserID(strUserID);
	}

    public final void setPassword(String strPassword)	{
		m_Data.setPassword(strPassword);
	}

	public final void setJNDIName(String strJNDIName) {
		// A null name is ignored, and a non-null one switches sends to the resource adapter with
		// no way back through this class.
		m_Data.setJNDIName(strJNDIName);
	}
    
    // This method is used for the purpose of accessing the return code
    public int getReturnCode() {
        // Read from the shared data object, so it shows 999 after a caught exception.
        return m_Data.getReturnCode();
    } // End getReturnCode
    
}
