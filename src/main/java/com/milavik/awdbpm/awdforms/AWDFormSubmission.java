/*
 * Servlet that turns an HTTP request into an XML document, runs a named job on it and writes back
 * part of the resulting document. During init it reads a properties file, sets up the shared job
 * database settings, gets or creates the loader, and starts DE and NetServer unless told not to.
 * Each doPost fills a fresh copy of the request template with headers, request fields and
 * parameters, and grafts the posted XML body under its request element. It then hands the root to
 * the job found by appname/jobname. Afterwards it reads any responseInfo section from that same
 * document to set response headers and pick what to send.
 */
package com.milavik.awdbpm.awdforms;

import com.milavik.de.Job;
import com.milavik.de.LoadManager;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.Base64_1;
import com.milavik.de.contact.util.DBInfo;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class AWDFormSubmission extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Used as the class tag in every logger call made by this servlet.
	 */
	final static String CLASS_NAME = "com.milavik.awdbpm.awdforms.AWDFormSubmission";
	final static String SYSTEM = "WEBSRVXML";
	/**
	 * Parsed again on each request, so every call gets its own document; the element names here
	 * are the "//name" paths that doPost, populateHeaders and setParameters fill in.
	 */
	final static String m_strXML = 
		"<AWDForms>" +
			"<requestInfo>" +
			"<headers/>" +
			"<url/>" +
			"<contextPath/>" +
			"<method/>" +
			"<pathInfo/>" +
			"<postData/>" +
			"<parameters/>" +
			"<uri/>" +
			"<servletPath/>" + 
			"<request/>" +
			"</requestInfo>" +
		"</AWDForms>";
	
	/**
	 * Stays null when no applicationConfig init parameter is given or the file cannot be opened,
	 * and in that case init starts nothing.
	 */
	private Properties m_Props = null;
	
	/**
	 * Holds the process-wide loader, which is reused when one already exists.
	 */
	private DELoader2 m_deLoader = null;
	
	public void init(ServletConfig config) throws ServletException {
		String configXML          = "";
		String startNetServerFlag = "";
		String startDEFlag        = "";
		String myJobDB            = "";
		String myJobUserID        = "";
		String myJobPassword      = "";
		String myTraceLevel       = "";
		String myLogFile          = "";
		String myLogDelay         = "";
		DBInfo dbInfo             = null;

		// Path of the properties file that supplies STARTNETSERVER, STARTDE, the JOB* settings,
		// the log settings, DECONFIG and NSCONFIG.
		String applicationConfig = config.getInitParameter("applicationConfig");
		
		System.out.println("applicationConfig: " + applicationConfig);

		//
		//  Read application config. file, placing the results into a Properties
		//  object.  Display properties in our log.
		//
		if (applicationConfig != null) {
			m_Props = readConfigFile(applicationConfig);
			if (m_Props != null) {
				startNetServerFlag = m_Props.getProperty("STARTNETSERVER");
				
				startDEFlag        = m_Props.getProperty("STARTDE");

				myJobDB            = m_Props.getProperty("JOBDB");
				myJobUserID        = m_Props.getProperty("JOBUSERID");
				myJobPassword      = m_Props.getProperty("JOBPASSWORD");
				
				myTraceLevel       = m_Props.getProperty("TRACELEVEL");
				myLogFile          = m_Props.getProperty("LOGFILE");
				myLogDelay         = m_Props.getProperty("LOGDELAY");
				
				dbInfo = DBInfo.getSharedDBInfo();
				
				// A new loader is built from the log settings only when getInstance returns none,
				// so later servlets share the first one.
				m_deLoader = DELoader2.getInstance();
				
				if (m_deLoader == null) {
					m_deLoader = new DELoader2(myLogFile, myTraceLevel, myLogDelay);
				}
				
				//
				//  Connection information for LoadManager (for Jobs)
				//
				if (myJobDB != null && myJobUserID != null && myJobPassword != null) {
					if (DELoader2.getLogger().isOn(2)) {
						System.out.println("JobDB:       " + myJobDB);
						System.out.println("JobUserID:   " + myJobUserID);
						System.out.println("JobPassword: ********");
					}
					
					if (myJobDB.length() > 0) {
						dbInfo.setDatabase(myJobDB);
						System.out.println("Using DSN: " + myJobDB);
					}
					
					if (myJobUserID.length() > 0) {
						dbInfo.setUserID(myJobUserID);
					}
					
					if (myJobPassword.length() > 0) {
						dbInfo.setPassword(myJobPassword);
					}
				}

				System.out.println("STARTNETSERVER: " + startNetServerFlag);
				System.out.println("STARTDE:        " + startDEFlag);

				// Start DE
				//
				if (startDEFlag == null) {
					configXML = m_Props.getProperty("DECONFIG");
					
					// DECONFIG is passed as read, and is null when the key is absent.
					m_deLoader.startDE(configXML);
				} else if (startDEFlag.equalsIgnoreCase("no") == true) {
					System.out.println("Not Starting DecisionEngine");
					System.out.println("The option to start the DecisionEngine was set to No");
				} else {
					configXML = m_Props.getProperty("DECONFIG");
					
					m_deLoader.startDE(configXML);
				}
				
				//
				//  Deploy NetServer
				//
				if (startNetServerFlag == null) {
					configXML = m_Props.getProperty("NSCONFIG");

					DELoader2.startNetServer(configXML, this.getClass());
				} else if (startNetServerFlag.equalsIgnoreCase("no") == true) {
					System.out.println("Not Starting NetServer");
					System.out.println("The option to start NetServer was set to No");
				} else {
					configXML = m_Props.getProperty("NSCONFIG");

					DELoader2.startNetServer(configXML, this.getClass());
				}
			}
		}
	}

	/**
	 * GET requests take exactly the same path as POST.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		System.out.println(CLASS_NAME + "doGet()");
		
		doPost(request, response);
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ServletOutputStream out         = response.getOutputStream();
		Document documentFormsResponse  = null;
		Document documentForm           = null;
		Element nodeRequest             = null;
		String  jobName                 = null;
		String  appName                 = null;
		String  queryString             = request.getQueryString();
		String  strKey                  = "";
		String  strValue                = "";
		long    contentLength           = 0;
		HashMap map                     = null;
		
		if (DELoader2.getLogger().isOn(2)) {
			DELoader2.getLogger().log(2, CLASS_NAME, "doPost()", "doPost()");
			DELoader2.getLogger().log(2, CLASS_NAME, "doPost()", "Query String: " + queryString);
		}

		try {
			//
			//  Parse the query string and get any key/value pairs provided
			//
			map = parseQueryString(queryString);
			
			// 
			//  Determine the job to run, falling back to the defaults
			// 
			jobName = (String) map.get("jobname");
			if (jobName == null) {
				jobName = "AWDForms";
			}
			
			appName = (String) map.get("appname");
			if (appName == null) {
				appName = "websrv";
			}

			if (DELoader2.getLogger().isOn(2)) {
				DELoader2.getLogger().log(2, CLASS_NAME, "doPost()", "JobName: " + jobName);
				DELoader2.getLogger().log(2, CLASS_NAME, "doPost()", "AppName: " + appName);
			}

			// Failures while building the request info are logged at level 8 and processing
			// continues; if the template itself failed to parse, the null document makes the later
			// "//request" lookup throw, and the outer catch sends the error page.
			try {
				
				documentFormsResponse = DocumentHelper.parseText(m_strXML);
		
				populateHeaders(documentFormsResponse, request);		
		
				{
					Element node = documentFormsResponse.getRootElement();
					XMLHelpers.setNodeValue(node, "//contextPath", request.getContextPath());
					XMLHelpers.setNodeValue(node, "//method", request.getMethod());
					XMLHelpers.setNodeValue(node, "//pathInfo", request.getPathInfo());
					XMLHelpers.setNodeValue(node, "//uri", request.getRequestURI());
					XMLHelpers.setNodeValue(node, "//servletPath", request.getServletPath());
					// The raw, undecoded query string is stored under postData; the body is
					// handled separately below.
					XMLHelpers.setNodeValue(node, "//postData", queryString);
				}

				//
				//  Set up each parameter parsed from the URL
				// 
				setParameters(documentFormsResponse, request, map);					
			} catch (DocumentException e) {
				displayMessage(e.getMessage(), 8);
			} catch (Exception e) {
				displayMessage(e.getMessage(), 8);
			}
			
			//
			//  Check to see if we got any POST data (from an HTML form upload)
			//
			displayMessage("Getting Content-Length - 1", 8);
			// The servlet API returns -1 when the length is unknown, so 0 or -1 alone means no
			// body is read unless a Transfer-Encoding header is present.
			contentLength = request.getContentLength();
			displayMessage("Getting Content-Length - 2", 8);
			
			// a chunked POST carries no Content-Length (-1) but still has a body
			if (contentLength > 0  ||  request.getHeader("Transfer-Encoding") != null) {
				SAXReader reader = new SAXReader();
				// Do not resolve external entities or DTDs from the posted XML
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				
				displayMessage("getInputStream() - 1", 8);
				// A body that is not well-formed XML throws here, and the outer catch answers with
				// the HTML error page.
				documentForm = reader.read(request.getInputStream());
				displayMessage("getInputStream() - 2", 8);
				
				if (DELoader2.getLogger().isOn(2)) {
					DELoader2.getLogger().log(2, CLASS_NAME, "doPost()", "Whiteboard In: " + documentForm.asXML());
				}
			}

			//
			//  Locate the section that we should return our whiteboard/xml in
			//
			nodeRequest = (Element) documentFormsResponse.selectSingleNode("//request");
			if (nodeRequest != null  &&  documentForm != null) {
				Element nodeRoot           = null;
				
				System.out.println("Found the request node");
				
				nodeRoot = documentForm.getRootElement();
				if (nodeRoot != null) {
					// Detach the form's root element from the form document.
					nodeRoot.detach();
					// Add the form's root element to the request's node element.
					nodeRequest.add(nodeRoot);
				} else {
					System.out.println("nodeRoot == null Invalid XML was passed in.");
					DELoader2.getLogger().log(8, CLASS_NAME, "doPost()", "nodeRoot == null Invalid XML was passed in.");
				}
			}
			
			//
			//  Execute the job
			//
			executeJob(appName, jobName, documentFormsResponse);
			
			//
			//  Process response sent back by the job 
			//  (this should contain modified whiteboard/XML document)
			//
			out.write(processResponse(documentFormsResponse, response));

			//
			//  Flush the response stream
			//
			out.flush();			
		} catch (Exception e) {
			System.out.println("Exception caught: " + e.toString());
			DELoader2.getLogger().log(8, CLASS_NAME, "doPost()", "Exception caught: " + e.toString());
			
			// The output stream is already in use, so the writer must wrap it
			PrintWriter printwriter = new PrintWriter(out);
			// The page is written to the same stream without setting a status or content type, so
			// anything already written comes before it.
			printwriter.println("<html><head><title>AWD/Forms Processing ");
			printwriter.println("Error</title></head>");
			printwriter.println("<body>");
			printwriter.println("<p>" + "<p>A fatal error has occurred.");
			printwriter.println(e.toString());
			printwriter.println("<p></body></html>");
			printwriter.flush();
			printwriter.close();
		}
	}

	/**
	 * Adds each request header as a name/value pair under the headers node.
	 */
	private final void populateHeaders(Document documentFormsResponse, HttpServletRequest request) {
		Element nodeHeaders = null;
		Element nodeHeader  = null;
		
		System.out.println("populateHeaders()");
		
		// getHeaderNames lists each name once and getHeader returns only its first value, so a
		// repeated header yields one header element.
		nodeHeaders = (Element) documentFormsResponse.selectSingleNode("//headers");
		if (nodeHeaders != null) {
			Enumeration enumHeaders = request.getHeaderNames();
			while (enumHeaders.hasMoreElements()) {
				String fieldName = (String) enumHeaders.nextElement();
				nodeHeader = nodeHeaders.addElement("header");
				nodeHeader.addElement("name").setText(fieldName);
				nodeHeader.addElement("value").setText(request.getHeader(fieldName));
			}
		}
	}
	
	/**
	 * Adds a name/value element for each servlet request parameter and then for each parsed
	 * query-string entry. Because servlet parameters already include the query string,
	 * "?jobname=X" produces two parameter elements named jobname. getParameter keeps only the
	 * first value of a repeated name.
	 */
	public final void setParameters(Document document, HttpServletRequest request, HashMap map) {
		Element nodeParameters = null;
		Element nodeParameter  = null;
		String  key            = "";
		String  value          = "";

		Iterator iter = map.keySet().iterator();
		
		System.out.println("setParameters()");
		
		nodeParameters = (Element) document.selectSingleNode("//parameters");
		if (nodeParameters != null) {
			Enumeration enumParams = request.getParameterNames();
			while (enumParams.hasMoreElements()) {
				String fieldName = (String) enumParams.nextElement();
				value = request.getParameter(fieldName);
				nodeParameter = nodeParameters.addElement("parameter");
				nodeParameter.addElement("name").setText(fieldName);
				nodeParameter.addElement("value").setText(value);
			}

			//
			//  Add each parameter from the query string to the parameters element
			//
			while (iter.hasNext()) {
				key = (String) iter.next();
				value = (String) map.get(key);
				
				nodeParameter = nodeParameters.addElement("parameter");
				nodeParameter.addElement("name").setText(key);
				nodeParameter.addElement("value").setText(value);
			}
		}
	}

	/**
	 * Returns the job's code, or 999 when the loader finds no job with that name or execute
	 * returns null.
	 */
	private final int executeJob(String appName, String jobName, Document document) {
		LoadManager loadManager     = LoadManager.getSingleton();
		Job job                     = null;
		ReturnCode retCode          = null;
		int returnCode              = 999;
		Element nodeRoot            = document.getRootElement();

		System.out.println("executeJob()");

		job = (Job) loadManager.retrieve(appName, jobName, false);			

		//
		//  Execute the job and process the response
		//
		if (job != null) {
			retCode = job.execute(nodeRoot);
			if (retCode != null) {
				returnCode = retCode.getCode();
			}
		}

		return returnCode;
	}

	/**
	 * Builds the reply bytes from the job's responseInfo section. First it applies any headers
	 * listed there. Then the text of responseNode is treated as a path from the root: with encode
	 * true, that node's text is Base64-decoded and returned as is; otherwise that node becomes the
	 * document root and is serialized. Any miss falls back to serializing the whole document.
	 */
	private final byte[] processResponse(Document documentFormsResponse, HttpServletResponse response) {
		Element nodeResponse        = null;
		Element nodeSize            = null;
		Element nodeName            = null;
		Element nodeValue           = null;
		Element nodeData            = null;
		String cmd                  = "";
		String result               = "";
		boolean fBase64Encode       = false;
		List entries                = null;
		
		//
		//  Locate the response headers supplied by the job
		//
		entries = documentFormsResponse.selectNodes("//responseInfo/headers/header");
		// Content-Type goes through setContentType and every other name through setHeader, which
		// replaces an existing value; a header element with no name child yields null and is
		// skipped.
		if (entries != null  &&  entries.size() > 0) {
			//
			//  Walk the list of header nodes and apply each one to the response
			//
   			for (int i = 0; i < entries.size(); i++) {
   				Element nodeHeader = (Element) entries.get(i);
   				String headerName = "";
   				String headerValue = "";
     			
     			if (DELoader2.getLogger().isOn(2)) {
     				headerName = nodeHeader.elementTextTrim("name");
     				displayMessage("Header Name:  " + headerName, 2);
     				headerValue = nodeHeader.elementTextTrim("value");
     				displayMessage("Header Value: " + headerValue, 2);
     			}
     			
   				headerName = nodeHeader.elementTextTrim("name");
				if (headerName != null) {
					if (headerName.equalsIgnoreCase("Content-Type")) {
						displayMessage("setting content type to: " + nodeHeader.elementTextTrim("value"), 2);
						response.setContentType(nodeHeader.elementTextTrim("value"));
					} else {
						response.setHeader(nodeHeader.elementTextTrim("name"), 
								nodeHeader.elementTextTrim("value"));
					}
				}
     		}
   		}
		
		//
		//  Locate the response info node
		//
		nodeResponse = (Element) documentFormsResponse.selectSingleNode("//responseInfo/responseNode");
		if (nodeResponse != null) {
			Element myNodeResponse = null;
			
			//
			//  Look up the encode flag to see if the data is encoded 
			//
			myNodeResponse = (Element) documentFormsResponse.selectSingleNode("//responseInfo");
			if (myNodeResponse != null) {
				// Reads the encode child of responseInfo; it stays false when missing.
				fBase64Encode = XMLHelpers.getNodeBooleanValue(myNodeResponse, "encode", fBase64Encode);
			}
			
			System.out.println("fBase64Encode: " + String.valueOf(fBase64Encode));
			
			//
			//  Get the name of the node containing the response.  Be sure that we locate
			//  the correct node when we return it in the next set of "if" checks
			//
			displayMessage("Found the response", 2);
			
			// Holds a path, not data: for example "requestInfo/request" selects the request
			// element that contains the posted form.
			result = nodeResponse.getTextTrim();
			if (result != null  &&  result.length() > 0) {
				//
				//  Check the encode flag
				//
				if (fBase64Encode) {
					byte[] b = null;
					
					//
					//  Get the response node from the whiteboard.xml structure
					//
					displayMessage(" decoding...", 2);
					
					// The decoded bytes skip XML serialization entirely; if the path matches
					// nothing, control falls through to the whole-document fallback below.
					Element nodeEncoded = (Element) documentFormsResponse.getRootElement().selectSingleNode(result);
					if (nodeEncoded != null) {
						b = Base64_1.decode(nodeEncoded.getText());
						
						return b;
					}
					nodeResponse = null;
				
				} else {
					//
					//  Locate the node specified under response and return it back to the client
					//
					nodeResponse = (Element) documentFormsResponse.getRootElement().selectSingleNode(result);
					// An unmatched path makes the whole root the node that is returned.
					if (nodeResponse == null) {
						displayMessage("nodeResponse == null", 2);
						nodeResponse = documentFormsResponse.getRootElement();
					}
					
					result = parseResponse(documentFormsResponse, nodeResponse);
					
					displayMessage("Node Response: " + result, 2);
				}
			} else {
				// Empty responseNode text is treated the same as having no responseNode.
				nodeResponse = null;
			}
		}
		
		if (nodeResponse == null) {
			displayMessage("nodeResponse == null", 2);
			result = parseResponse(documentFormsResponse, documentFormsResponse.getRootElement());
		}
		
		// Encoded with the platform default charset.
		return result.getBytes();
	}

	/**
	 * Detaches the current root and adds nodeResponse in its place, so the caller's document is
	 * changed. Any exception is logged, and the document is serialized in whatever state it was
	 * left in.
	 */
	private final String parseResponse(Document document, Element nodeResponse) {
		Document tempDoc = null;
				
		try {
			// Remove the root element from the document so that it can be replaced.  We must 
		    // have a root element in an XML document once we return it.
		    document.getRootElement().detach();
		    
			// Make the response node the new root of the document.
		    document.add(nodeResponse);

		} catch (Exception e) {
			displayMessage(e.getMessage(), 8);
			DELoader2.getLogger().log(8, CLASS_NAME, "parseResponse()", "Exception caught: " + e.toString());
		}
		
		return (document != null ? document.asXML() : "");	
	}
	
	/**
	 * Logs the message and echoes it to the console when the trace level is on.
	 */
	private final void displayMessage(String message, int traceLevel) {
		if (DELoader2.getLogger().isOn(traceLevel)) {
			DELoader2.getLogger().log(traceLevel, CLASS_NAME, "service()", message);
			System.out.println(message);
		}
	}

	/**
	 * Returns null when the file cannot be opened. If reading fails partway, the Properties object
	 * is still returned with whatever had loaded. The stream is closed in the finally block either
	 * way.
	 */
	private final Properties readConfigFile(String configFileName) {
		FileInputStream fis   = null;
		Properties properties = null;
		
		try {
			System.out.println("readConfigFile() " + configFileName);
			
  			File f = new File(configFileName);
  			
  			fis = new FileInputStream(f);
  			if (fis != null) {
  				properties = new Properties();
  				if (properties != null) {
  	  				properties.load(fis);
  				}
  			}
  		} catch(FileNotFoundException fnfe) { 
  			System.out.println("" + configFileName + " does not exist!");
  		} catch(IOException ioe) {                
  			System.out.println("Error reading/writing files!");
  		} finally {
  			try {
  	  			if (fis != null)
  	  				fis.close();
  	  		} catch(IOException ioe) {
  	  		}
  		}	
		
		return properties;
	}
	
	/**
	 * Splits the string on "&", then splits each part at its first "=" only, so values may contain
	 * "=". Pairs with no "=" or an empty value are dropped. Keys stay encoded and values are
	 * decoded. For example "jobname=A%20B&x=&y&q=a=b" gives {jobname: "A B", q: "a=b"}.
	 */
	private final HashMap parseQueryString(String q) {
		HashMap map = new HashMap();
		
		// a post without a query string runs the default job
		if (q == null)
			return map;
		
		String[] parts = q.split("&");
		String[] pair  = null;
		int i;
		
		for (i = 0; i < parts.length; i++) {
			pair = parts[i].split("=", 2);
			if (pair != null  &&  pair.length > 1  &&  pair[1].length() > 0) {
				map.put(pair[0], decodeValue(pair[1]));
				
				// Echoes the value before decoding.
				System.out.println("Adding: Key: " + pair[0] + " Value: " + pair[1]);
			}
		}
		
		q = null;
		parts = null;
		pair = null;
		
		return map;
	}
	
	/**
	 * Decodes as UTF-8, turning "+" into a space and "%2F" into "/"; a malformed escape such as
	 * "%zz" makes the decoder throw, and the raw text is returned unchanged.
	 */
	private static String decodeValue(String s) {
		try {
			return java.net.URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}
	
}
