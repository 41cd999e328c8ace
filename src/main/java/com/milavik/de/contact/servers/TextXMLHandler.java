package com.milavik.de.contact.servers;

import com.dstawd.ecomm.IECommUtilShell;
import com.milavik.de.contact.util.StrUtils;
import com.milavik.deloader.DELoader2;
import com.milavik.websrvxml.IMimeTypeHandler2;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class TextXMLHandler
implements IMimeTypeHandler2
{
	final static String CLASS_NAME = "com.milavik.de.contact.servers.TextXMLHandler";
	final static String SYSTEM = "WEBSRVXML";
	
	/* (non-Javadoc)
	 * @see com.milavik.websrvxml.IMimeTypeHandler2#processRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, com.dstawd.ecomm.IECommUtilShell, org.dom4j.Document)
	 */
	public String processRequest(HttpServletRequest request, HttpServletResponse response, IECommUtilShell rqstShell, final Document whiteboardOut)
	{
		// Parse and read failures are only logged and never reach the caller. The job name is
		// returned whether or not the body was merged.
		Document body = null;
		StringBuffer buffer = null;
		String jobName = null;
		int contentLen = 0;
		String requestor = request.getRemoteAddr();
		buffer = new StringBuffer(256);

//#INSERT PRODUCT: CONTACTDEBUG
	    if (DELoader2.getLogger().isOn(2)) 
	    	DELoader2.getLogger().log(2, CLASS_NAME, "processRequest()", "com.milavik.de.contact.servers.TextXMLHandler.processRequest()");
//#ENDINSERT PRODUCT: CONTACTDEBUG

		for (Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
			String key = (String)e.nextElement();
			// The parameter name is matched ignoring case, and the first match wins. With repeated
			// values, getParameter gives only the first.
			if (key.equalsIgnoreCase("jobname")) {
				jobName = request.getParameter(key);
				break;
			}
		}
		try {
			try {
				// A missing or non-numeric Content-Length header, e.g. a chunked request, counts as
				// -1 (unknown), and the body is still read.
				contentLen = Integer.parseInt(request.getHeader("Content-Length"));
			} catch (Exception dummy) {
				contentLen = -1;
			}
			

//#INSERT PRODUCT: CONTACTDEBUG
		    if (DELoader2.getLogger().isOn(2)) 
		    	DELoader2.getLogger().log(2, CLASS_NAME, "processRequest()", "ContentLength: " + String.valueOf(contentLen));
//#ENDINSERT PRODUCT: CONTACTDEBUG

			if (contentLen != 0) {
				SAXReader reader = null;

				try {
					reader = new SAXReader();
					// Do not resolve external entities or DTDs from the request body
					reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					
//#INSERT PRODUCT: CONTACTDEBUG
				    if (DELoader2.getLogger().isOn(2)) 
				    	DELoader2.getLogger().log(2, CLASS_NAME, "processRequest()", "Reading the Body from the inputstream");
//#ENDINSERT PRODUCT: CONTACTDEBUG

					if ((body = reader.read(request.getInputStream())) != null) {
						Element request_node = null;
						Element body_node = null;

						// If whiteboardOut has no request element, the parsed body is dropped
						// without any log entry.
						if ((request_node = (Element)whiteboardOut.selectSingleNode("//request")) != null) {
							body_node = body.getRootElement();
							// A dom4j node can have only one parent, so the root is detached from
							// the parsed document before being added under the request element.
							// Adding it while still attached would throw.
							body_node.detach();
							request_node.content().add(body_node);
						}
					} else {
//#INSERT PRODUCT: CONTACTDEBUG
					    if (DELoader2.getLogger().isOn(8))
					    	DELoader2.getLogger().log(8, CLASS_NAME, "processRequest()", "Whiteboard In: Failed");
//#ENDINSERT PRODUCT: CONTACTDEBUG
					}
				} catch (DocumentException de) {
//#INSERT PRODUCT: CONTACTDEBUG
				    if (DELoader2.getLogger().isOn(8))
				    	DELoader2.getLogger().log(8, CLASS_NAME, "processRequest()", "DocumentException caught: " + de.getMessage());
//#ENDINSERT PRODUCT: CONTACTDEBUG
					body = null;

				} catch (Exception e) {
//#INSERT PRODUCT: CONTACTDEBUG
				    if (DELoader2.getLogger().isOn(8))
				    	DELoader2.getLogger().log(8, CLASS_NAME, "processRequest()", "Exception caught: " + e.toString());
//#ENDINSERT PRODUCT: CONTACTDEBUG
					body = null;

				}
//#INSERT PRODUCT: CONTACTDEBUG
			    if (DELoader2.getLogger().isOn(2))
			    	DELoader2.getLogger().log(2, CLASS_NAME, "processRequest()", "Whiteboard In: " + whiteboardOut.asXML());
//#ENDINSERT PRODUCT: CONTACTDEBUG


			}
		} catch (Exception e) {
//#INSERT PRODUCT: CONTACTDEBUG
		    if (DELoader2.getLogger().isOn(8))
		    	DELoader2.getLogger().log(8, CLASS_NAME, "processRequest()", "Exception caught: " + e.toString());
//#ENDINSERT PRODUCT: CONTACTDEBUG

		}

//#INSERT PRODUCT: CONTACTDEBUG
	    if (DELoader2.getLogger().isOn(2)) {
			// The buffer is filled only when level 2 logging is on, and it is cleared after each
			// use.
			buffer.append(requestor);
			buffer.append(" TextXMLHandler.processRequest() - DONE: ");
	    	DELoader2.getLogger().log(2, CLASS_NAME, "processRequest()", buffer.toString());
	    	StrUtils.clearBuffer(buffer);
	    }
//#ENDINSERT PRODUCT: CONTACTDEBUG

		body = null;
		
		// This is null when no jobname parameter was sent.
		return jobName;
	}

}
