/*
 * Builds an HTTP request once, when the listener is created, and sends it each time the listener
 * is unbound from a session. The constructor reads the body, target, method, content type, JNDI
 * name, proxy settings and numbered headers from application config. Each text value is passed
 * through XMLHelpers.parseExpression against the given root element. valueBound only logs, while
 * valueUnbound posts the stored body through the stored request and logs the response.
 */
package com.milavik.deloader;

import com.dstawd.ecomm.IECommUtilShell;
import com.milavik.de.contact.util.HTTPRequest;

import java.io.Serializable;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.dom4j.Element;

/**
* This class's responsibility is to perform operations on session events
* by implementing the standard HttpSessionBindingListener interface,
* i.e., session timeout processing.
*/
public class SessionBindingListener implements HttpSessionBindingListener, Serializable{

		private static final long serialVersionUID =1L;
		/**
		 * Body sent on unbind; it stays "" when no shell is given, and a null from config is sent
		 * as "".
		 */
		private String m_strRequest = "";
 		/**
 		 * Set on every constructor path, so it is reused for each unbind and is never null after
 		 * construction.
 		 */
 		private HTTPRequest m_request = null;

    public SessionBindingListener(IECommUtilShell eCommUtilShell, Element rootElement){

      String serverUri = "";
      String requestMethod = "";
      String contentType = "";
      String jndiName = "";
      boolean useProxy = false;
      String proxyUserID = "";
      String proxyPassword = "";
      String proxyAddress = "";
      String proxyPort = "";


      if (DELoader2.getLogger().isOn(2)) {
        DELoader2.getLogger().log(2,"SessionBindingListener","Constructor()","Object Name: SessionBindingListener");
      }

      // Pieces of the request are configurable. Load them here from app config.
      // Substitute any expressions we find after loading the configurable values.

      if( eCommUtilShell != null){
 	// A null value read here is skipped by the setter checks further down, leaving whatever
 	// HTTPRequest holds by default.
 	m_strRequest = eCommUtilShell.getAppCfgParameter("sessionTimeoutRequest");
 	requestMethod = eCommUtilShell.getAppCfgParameter("sessionTimeoutRequestMethod");
	serverUri = eCommUtilShell.getAppCfgParameter("sessionTimeoutHttpServerURI");
 	contentType = eCommUtilShell.getAppCfgParameter("sessionTimeoutContentType");
  	jndiName = eCommUtilShell.getAppCfgParameter("sessionTimeoutJNDIName");

  	// The proxy flag is taken as read and never goes through parseValue.
  	useProxy = com.milavik.de.contact.util.StrUtils.checkStringForBoolean(eCommUtilShell.getAppCfgParameter("sessionTimeoutUseProxy"));

  	proxyUserID = eCommUtilShell.getAppCfgParameter("sessionTimeoutProxyUserID");
  	proxyPassword = eCommUtilShell.getAppCfgParameter("sessionTimeoutProxyPassword");
  	proxyAddress= eCommUtilShell.getAppCfgParameter("sessionTimeoutProxyAddress");
  	proxyPort= eCommUtilShell.getAppCfgParameter("sessionTimeoutProxyPort");

 	// Each value is parsed on its own, so an exception leaves only that value as raw,
 	// unparsed config text and the later ones are still parsed.
 	try{
	  m_strRequest = parseValue(eCommUtilShell, rootElement, m_strRequest);
 	  requestMethod = parseValue(eCommUtilShell, rootElement, requestMethod);
 	  serverUri = parseValue(eCommUtilShell, rootElement, serverUri);
 	  contentType = parseValue(eCommUtilShell, rootElement, contentType);
 	  jndiName = parseValue(eCommUtilShell, rootElement, jndiName);


 	  proxyUserID = parseValue(eCommUtilShell, rootElement, proxyUserID);
 	  proxyPassword = parseValue(eCommUtilShell, rootElement, proxyPassword);
 	  proxyAddress = parseValue(eCommUtilShell, rootElement, proxyAddress);
 	  proxyPort = parseValue(eCommUtilShell, rootElement, proxyPort);

          } catch( Exception e){
            System.out.println("SessionBindingListener.constructor() Exception caught parsing expression: " + e.toString());
	  }
      }


//    Having loaded and parsed the request, create the request.

      if(serverUri != null){
 	  m_request = new HTTPRequest(serverUri);
      } else {
      	  // A null URI falls back to "" so that m_request always exists.
      	  m_request = new HTTPRequest("");
      }
      if( requestMethod != null){
        m_request.setRequestMethod(requestMethod);
      }

      if( contentType != null){
        m_request.setContentType(contentType);
      }

      if( jndiName != null){
      	m_request.setJNDIName(jndiName);
      }
      // Always set, and false when the shell is null.
      m_request.setUseProxy( useProxy);

      if( proxyUserID != null){
        m_request.setUserID(proxyUserID);
      }
      if( proxyPassword != null){
        m_request.setPassword( proxyPassword);
      }
      if( proxyAddress != null){
        m_request.setProxyAddress( proxyAddress);
      }

      if( proxyPort != null){
        m_request.setProxyPort( proxyPort);
      }

      if(eCommUtilShell != null && m_request != null){

        // Set any user defined headers that have been defined
        // This will be done dynamically by looking for HTTP headers in the
        // config file

        String strHeader = "";
        String strValue = "";
        // Headers are read as numbered pairs starting at 1, and the loop stops at the first index
        // missing either its String or Value key. For example, with Header1 and Header3 defined,
        // only Header1 is set.
        int x = 1;
        strHeader = eCommUtilShell.getAppCfgParameter("sessionTimeoutReqHeader" + Integer.toString(x) + "String");
        strValue = eCommUtilShell.getAppCfgParameter("sessionTimeoutReqHeader" + Integer.toString(x) + "Value");

        while (strHeader != null && strValue != null) {
          // The index is advanced before parsing, so a header whose expression throws is skipped
          // and the loop moves on to the next number.
          x++;
          try{
            strHeader = ( com.milavik.de.contact.util.XMLHelpers.parseExpression(eCommUtilShell, rootElement, strHeader));
            strValue = ( com.milavik.de.contact.util.XMLHelpers.parseExpression(eCommUtilShell, rootElement, strValue));
            m_request.setRequestHeader(strHeader, strValue);
          }catch (Exception e){
            System.out.println("SessionBindingListener.constructor() Exception caught parsing expression: " + e.toString());
          }
          strHeader = eCommUtilShell.getAppCfgParameter("sessionTimeoutReqHeader" + Integer.toString(x) + "String");
          strValue = eCommUtilShell.getAppCfgParameter("sessionTimeoutReqHeader" + Integer.toString(x) + "Value");
        }
      }
    }
    /**
     * Returns the value unchanged, after logging at level 8, when parsing throws, so a bad
     * expression leaves the raw config text in use.
     */
    private static String parseValue(IECommUtilShell eCommUtilShell, Element rootElement, String value){
      try{
        return com.milavik.de.contact.util.XMLHelpers.parseExpression(eCommUtilShell, rootElement, value);
      }catch (Exception e){
        DELoader2.getLogger().log(8,"SessionBindingListener","Constructor()","Exception caught parsing expression: " + e.toString());
        return value;
      }
    }

    public final void valueBound(HttpSessionBindingEvent event) {

      if (DELoader2.getLogger().isOn(2)) {
        DELoader2.getLogger().log(2,"SessionBindingListener","valueBound()",(event.getName() + " for session " + event.getSession().getId()));
      }
    }

    /**
     * The servlet API calls this when the attribute is removed or the session is invalidated or
     * times out, and either way the configured request is sent.
     */
    public final void valueUnbound(HttpSessionBindingEvent event) {

      if (DELoader2.getLogger().isOn(2)) {
        DELoader2.getLogger().log(2,"SessionBindingListener","valueUnBound()",(event.getName() + " for session " + event.getSession().getId()));
      }

      String strResponse = "";
      if(m_request != null){
        if (DELoader2.getLogger().isOn(2)) {
          DELoader2.getLogger().log(2,"SessionBindingListener","valueUnBound()","Sending request " + m_strRequest + " to URI " + m_request.getServerURI());
        }

        // A null body is sent as an empty string.
        if(m_strRequest != null){
          strResponse = m_request.sendRequest(m_strRequest);
        } else {
          strResponse = m_request.sendRequest("");
        }
        // Failure is detected only by the text "Exception" appearing anywhere in the response,
        // which is then logged at level 8; any other response is logged only when level 2 is on.
        if(strResponse.indexOf("Exception") >= 0){
          DELoader2.getLogger().log(8,"SessionBindingListener","valueUnBound()","Exception thrown during request:" + strResponse);
        } else {
          if (DELoader2.getLogger().isOn(2)) {
            DELoader2.getLogger().log(2,"SessionBindingListener","valueUnBound()","Request response" + strResponse);
          }
        }
      }
    }
}
