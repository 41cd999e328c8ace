/*
 * Builds an XML job document describing one HTTP request (headers, parameters, paths, credentials
 * and body), runs a job against it, and writes the bytes the job selects back as the response.
 * serviceInternal picks the job name from the "jobname" parameter, a SOAPAction header or the
 * Content-Type. It then either parses the body as XML and grafts it under the request element, or
 * stores raw bytes in the cache and records a keyName placeholder there. Handlers named by
 * configuration with JOB: or CLASS: prefixes run before the main job. All jobs share one
 * NetServerInvoker kept in DELoader2 per-request data. Afterwards the responseInfo element steers
 * processResponse to return cached bytes, a selected subtree (rewrapped in the SOAP envelope when
 * needed) or the whole document, optionally through a configured IOutputFormatter. The output is
 * gzip-compressed or sent with Content-Length, and DELoader2.removeAllData runs before each
 * return.
 */
package com.milavik.awdbpm.websrvxml;

import com.dstawd.ecomm.ECommUtilShell;
import com.dstawd.ecomm.IECommUtilShell;
import com.dstawd.ecomm.util.StorageUtils;
import com.milavik.awddom.DocHelper;
import com.milavik.awddom.tree.DefaultDocument;
import com.milavik.awddom.tree.DefaultElement;
import com.milavik.de.contact.soap.SoapHandler;
import com.milavik.de.contact.soap.SoapServe;
import com.milavik.de.contact.util.Base64_1;
import com.milavik.de.contact.util.StrUtils;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;
import com.milavik.ecomm.EComm3Object;
import com.milavik.ecomm.ECommError;
import com.milavik.ecomm.ECommUtil;
import com.milavik.websrvxml.IMimeTypeHandler2;
import com.milavik.websrvxml.INetServerInvoker2;
import com.milavik.websrvxml.IOutputFormatter;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.tree.AbstractElement;

/**
 * Declares no instance fields; all per-request state lives in the locals of serviceInternal and in
 * DELoader2 data, which is set near the start of the request and cleared before each return.
 */
public class WebSrvXML implements EComm3Object
{
	static final String CLASS_NAME = "com.milavik.awdbpm.websrvxml.WebSrvXML";
	static final String SYSTEM = "WEBSRVXML";
	/**
	 * Full job template whose empty elements serviceInternal fills through "//name" XPath lookups;
	 * headers and parameters receive child entries, and request is where the parsed body or a
	 * keyName placeholder is later attached.
	 */
	static final String m_strXML = "<websrvXML><requestInfo><headers/><url/><contextPath/><method/><pathInfo/><postData/><parameters/><uri/><servletPath/><client/><request/></requestInfo></websrvXML>";
	/**
	 * Minimal template used when OmitRequestData is true; it keeps only the request slot, so the
	 * body and credentials can still be attached but no headers, paths or parameters are recorded.
	 */
	static final String m_strXML_Lite = "<websrvXML><requestInfo><request/></requestInfo></websrvXML>";
	/**
	 * Wraps the raw ECommUtil in an ECommUtilShell bound to this request and the shared logger, so
	 * the rest of the class works only through IECommUtilShell.
	 */
	public void service
	(
		HttpServletRequest request,
		HttpServletResponse response,
		ECommUtil ecommUtil
	)
	throws Exception
	{
		serviceInternal(
			request,
			response,
			new ECommUtilShell(request, DELoader2.getLogger(), ecommUtil));
	}
/**
 * Processing order matters: job name resolution, then building jobDoc, then credentials, then body
 * reading and content handlers, then the main job, then response formatting and writing. A handler
 * that commits the response ends the request early.
 */
public void serviceInternal
(
	HttpServletRequest request,
	HttpServletResponse response,
	IECommUtilShell ecommUtil
)
throws Exception
{
	Document doc = null;
	Document jobDoc = null;

	String queryString = request.getQueryString();
	// Only a substring test for "gzip" is applied to this header, so "gzip, deflate" and "x-gzip"
	// both enable compression.
	String encodings = request.getHeader("Accept-Encoding");
	String remoteAddr = request.getRemoteAddr();
	String client = ecommUtil.getClient();
	String jobName = null;
	String contentType = request.getHeader("Content-Type");
	String strToken = "";

	// Times are doubles from XMLHelpers.timer; differences such as dTime - dInitTime are formatted
	// and logged as milliseconds.
	double dInitTime = 0L,
			dTime = 0L,
			dRespTime = 0L;

	boolean bEncode = false;
	boolean bGZip = false;
	StringBuffer buf = new StringBuffer(256);
	byte abBytes[] = null;
	String strOutputFormat = null;
	boolean bSoap = false;
	String remoteUser = null;
	String userPrincipal = null;
	Element nodeSoapBody = null;

	dInitTime = XMLHelpers.timer.getCalcTime();

	if (DELoader2.getLogger().isOn(2))
		DELoader2.getLogger().log(2, CLASS_NAME, "service()", "WebSrvXML.service()");

	/*
	 * We search all the parameters for the Job Name and the output format
	 */
	Enumeration enumParms = request.getParameterNames();
	// Parameter names are matched ignoring case, so "JobName" and "JOBNAME" both count; if several
	// spellings are present, the one enumerated last wins.
	while (enumParms.hasMoreElements()) {
		strToken = (String) enumParms.nextElement();

		if (strToken.equalsIgnoreCase("jobname"))
			jobName = request.getParameter(strToken);
		if (strToken.equalsIgnoreCase("output"))
			strOutputFormat = request.getParameter(strToken);
	}

	/*
	 * We will check the HTTP Headers for the Job Name or Handler name.
	 */

	if (jobName == null)
	{
		/*
		 * Check to see if the content type is SOAP
		 */
		jobName = request.getHeader("SOAPAction");
		if (jobName == null)
			jobName = request.getHeader("soapaction");

		/*
		 * If job name is non-null, then we know we are dealing with a SOAP request
		 */
		if (jobName != null)
		{
			/*
			 * if the string starts with a quote, then strip off the quotes.
			 */
			bSoap = true;
			// Drops the first and the last character when the value starts with a quote, e.g.
			// "\"urn:getQuote\"" becomes urn:getQuote; a lone quote (length 1) is left as is.
			if (jobName.length() > 1 && jobName.charAt(0) == '"')
				jobName = jobName.substring(1, jobName.length() -1);
		}
	}

	// Reached only when neither a jobname parameter nor a SOAPAction header exists, so bSoap stays
	// false here.
	if (jobName == null)
	{
		/*
		 * We didn't find a [ SOAPAction ] or [ soapaction] header.. lets check for
		 * a content type header
		 */
		jobName = request.getHeader("Content-Type");
		if (jobName != null)
		{
			/*
			 * Strip off any parameters following the ';'.
			 */
			int idx = jobName.indexOf(';');
			// Drops media-type parameters, e.g. "text/xml; charset=UTF-8" becomes "text/xml",
			// which the next step turns into the job name "text_xml".
			if (idx >= 0)
				jobName = contentType.substring(0, idx).trim();
		}

		if (jobName != null)
			jobName = jobName.replace('/', '_');
	}

	if (DELoader2.getLogger().isOn(2))
	{
		DELoader2.getLogger().log(2, CLASS_NAME,"service()","Request: " + queryString);
		DELoader2.getLogger().log(2, CLASS_NAME,"service()","ContextPath: " + request.getContextPath());
		DELoader2.getLogger().log(2, CLASS_NAME,"service()","Path Info: " + request.getPathInfo());
		DELoader2.getLogger().log(2, CLASS_NAME,"service()","Path Translated: " + request.getPathTranslated());
		DELoader2.getLogger().log(2, CLASS_NAME,"service()","Content-Type: " + ((contentType != null) ? contentType : "null"));
		DELoader2.getLogger().log(2, CLASS_NAME,"service()","Server Name: " + request.getServerName());
	}

	/*
	 * Log the initial connection of the user to the service
	 */
	if (DELoader2.getLogger().isOn(64))
	{
		// Writes a pipe-delimited access line remoteAddr|startTime|0|query; the matching line at
		// the end of the request puts the elapsed time in place of the 0.
		buf.append(remoteAddr);
		buf.append("|");
		buf.append(XMLHelpers.timer.getFormattedTime(dInitTime));
		buf.append("|");
		buf.append("0");
		buf.append("|");
		buf.append(queryString);
		DELoader2.getLogger().log(64, CLASS_NAME, "service()", buf.toString());
		// buf is reused for every log line, so it must be cleared after each use or the next line
		// would carry the old text.
		DELoader2.clearBuffer(buf);
	}

	// Stores the shell and request as per-request DELoader2 data; every early return and the
	// normal end call removeAllData to drop them again.
	DELoader2.setData(ecommUtil, request);

	/*
	 * Check to see if a handler is specified in the request
	 * If it is specified, then we assume we don't need to evaluate it.
	 */
	String handler = request.getHeader("Handler");
	boolean bHandlerSpecified = false;

	if (handler == null)
	{
		handler = request.getParameter("Handler");
		if (handler == null)
		{
			/*
			 * We didn't get a handler, so we must check the configuration.
			 */
			if (contentType == null)
				/*
				 * We assume this is direct web access, so we do whatever it is configured to do
				 */
				handler = ecommUtil.getAppCfgParameter("defaulthandler");
			else
			{
				/*
				 * Locate the handler
				 */
				handler = ecommUtil.getAppCfgParameter(contentType);

				if (handler == null)
					/*
					 * We didn't find a specific handler, so we will assume the default
					 */
					handler = ecommUtil.getAppCfgParameter("defaulthandler");
			}
		}
		else
			bHandlerSpecified = true;
	}
	else
		bHandlerSpecified = true;

	// When present, the parametershandler runs before the main handler for every non-SOAP request
	// that did not name its handler explicitly.
	String strDefaultParmHandler = ecommUtil.getAppCfgParameter("parametershandler");

	if (DELoader2.getLogger().isOn(2))
	{
		DELoader2.getLogger().log(2, CLASS_NAME,"service()","Parameter Handler: " + strDefaultParmHandler);
		DELoader2.getLogger().log(2, CLASS_NAME,"service()","Handler: " + handler);

		buf.append(remoteAddr);
		buf.append(" Begin: ");
		buf.append(XMLHelpers.timer.getFormattedTime(dInitTime));
		DELoader2.getLogger().log(2, CLASS_NAME,"service()",buf.toString());
		DELoader2.getLogger().log(2, CLASS_NAME,"service()","Client: " + client);

		DELoader2.clearBuffer(buf);
	}

	/*
	 * We collect some information of the environment
	 * into the document we're going to pass to the server.
	 */
	try
	{
		/*
		 * If the configuration indicates that the request data is to be
		 * omitted, only the minimal document is created.
		 */
		if (false == StrUtils.checkStringForBoolean(ecommUtil.getAppCfgParameter("OmitRequestData")))
		{
			jobDoc = DocHelper.parseText(m_strXML);

			// Headers are added before the other fields; populateHeaders and setParameters both
			// locate their container elements by XPath in jobDoc.
			populateHeaders(jobDoc, request);

			Element nodeDoc = jobDoc.getRootElement();

			XMLHelpers.setNodeValue(nodeDoc, "//contextPath", request.getContextPath());
			XMLHelpers.setNodeValue(nodeDoc, "//method", request.getMethod());
			XMLHelpers.setNodeValue(nodeDoc, "//pathInfo", request.getPathInfo());
			XMLHelpers.setNodeValue(nodeDoc, "//uri", request.getRequestURI());
			XMLHelpers.setNodeValue(nodeDoc, "//servletPath", request.getServletPath());
			// postData receives the URL query string, not the request body; the body goes under
			// the request element later.
			XMLHelpers.setNodeValue(nodeDoc, "//postData", queryString);
			XMLHelpers.setNodeValue(nodeDoc, "//client", client);

			setParameters(jobDoc, request);
		}
		else
			jobDoc = DocHelper.parseText(m_strXML_Lite);
	}
	catch(DocumentException de)
	{
		if (DELoader2.getLogger().isOn(8))
			DELoader2.getLogger().log(8, CLASS_NAME,"service()","DocumentException caught: " + de.toString());
	}

	try
	{
		Element nodeCredentials = null;

		if (DELoader2.getLogger().isOn(2))
			DELoader2.getLogger().log(2, CLASS_NAME,"service()","Checking Credentials");

		// Credentials are appended under requestInfo, which both templates contain. The remote
		// user and the principal name share one credentials element, created by whichever is found
		// first.
		Element nodeRequestInfo = (Element) jobDoc.selectSingleNode("//requestInfo");

		if(nodeRequestInfo != null)
		{
			Element nodeCred = null;
			remoteUser = request.getRemoteUser();
			if (remoteUser != null) {

				nodeCredentials = nodeRequestInfo.addElement("credentials");
				if (nodeCredentials != null) {

					nodeCred = nodeCredentials.addElement("remoteUser");
					if (nodeCred != null)
						nodeCred.setText(remoteUser);
					if (DELoader2.getLogger().isOn(2))
						DELoader2.getLogger().log(2, CLASS_NAME,"service()","Found the RemoteUser: " + remoteUser);
				}
			}

			Principal princ = request.getUserPrincipal();

			if (princ != null)
			{
				if (nodeCredentials == null)
					nodeCredentials = nodeRequestInfo.addElement("credentials");

				userPrincipal = princ.getName();

				if (DELoader2.getLogger().isOn(2))
					DELoader2.getLogger().log(2, CLASS_NAME,"service()","Found the principal");

				nodeCred = nodeCredentials.addElement("name");
				if (nodeCred != null)
				{
					if (DELoader2.getLogger().isOn(2))
						DELoader2.getLogger().log(2, CLASS_NAME,"service()","Authenticated name: " + userPrincipal);
					nodeCred.setText(userPrincipal);
				}
			}
		}
	}
	catch(Exception e)
	{
		if (DELoader2.getLogger().isOn(8))
			DELoader2.getLogger().log(8, CLASS_NAME,"service()","Exception caught: " + e.toString());
	}

	/*
	 * Now read the request body.
	 */

	if (bSoap)
	{

		/*
		 * So, we have a SOAP call, we have to do a tiny bit more user processing
		 */
		try
		{
			doc = DocHelper.readSAX(request.getInputStream());

			if (DELoader2.getLogger().isOn(2))
			{
				DELoader2.getLogger().log(2, CLASS_NAME,"service()",doc.asXML());
			}

			/*
			 * We need to set the default namespace, so we don't have namespaces in our response.
			 */
			nodeSoapBody = setDefaultNamespace(doc, userPrincipal, remoteUser);
		}
		catch (org.dom4j.DocumentException de)
		{
			/*
			 * There was an error reading in the XML.  Basically it wasn't formatted properly.
			 */
			DELoader2.getLogger().log(8,
										CLASS_NAME,
										"service()",
										"DocumentException caught: " + de.getMessage());
			// A parse failure leaves doc null, so nothing is grafted under request, but the
			// request still goes on to run the job.
			SoapServe.createSoapFault("Invalid XML Request",
										CLASS_NAME,
										"DocumentException caught: " + de.toString(),
										999);
		}
		catch (Exception e)
		{
			DELoader2.getLogger().log(8,
										CLASS_NAME,
										"service()",
										"Exception caught: " + e.toString());

			SoapServe.createSoapFault("Invalid XML Request",
										CLASS_NAME,
										"Exception caught: " + e.toString(),
										999);
		}
	}
	else
	{
		// A -1 from any handleContent call means a CLASS handler committed the response itself, so
		// processing stops after per-request data is cleared.
		if (!bHandlerSpecified)
		{
			if (strDefaultParmHandler != null)
			{
				/*
				 * A Generic handler was defined for parameters, so we will execute this
				 * for all parameter requests.
				 */
				if (-1 == handleContent(
										request,
										response,
										ecommUtil,
										strDefaultParmHandler,
										contentType,
										doc,
										jobDoc,
										bSoap))
				{

					DELoader2.removeAllData();

					return;
				}
			}
		}

		// handler is non-null here when it was given explicitly, found for the full content type,
		// or taken from defaulthandler.
		if (handler != null)
		{
			if (-1 == handleContent(
									request,
									response,
									ecommUtil,
									handler,
									contentType,
									doc,
									jobDoc,
									bSoap)
				)
			{
				DELoader2.removeAllData();

				return;
			}
		}
		else if (contentType != null)
		{
			int idx = contentType.indexOf(';');
			int iCount = 1;
			String strNewHandler = null;
			String strContentType;

			if (idx >= 0)
				strContentType = contentType.substring(0, idx).trim();
			else
				strContentType = contentType;

			// Runs numbered handlers in sequence, e.g. for "text/xml" the keys "text/xml.1",
			// "text/xml.2" and so on, stopping at the first missing number; each handler sees the
			// same jobDoc.
			while ((strNewHandler = ecommUtil.getAppCfgParameter(strContentType +
																 "." +
				 												Integer.toString(iCount))) != null)
			{
				handler = strNewHandler;

				if (-1 == handleContent(
										request,
										response,
										ecommUtil,
										handler,
										contentType,
										doc,
										jobDoc,
										bSoap)
					)
				{
					DELoader2.removeAllData();

					return;
				}
				iCount++;
			}

			// iCount still 1 means no numbered key existed, so the bare media type is tried, e.g.
			// "text/xml" after an earlier failed lookup of "text/xml; charset=UTF-8".
			if (iCount == 1 && handler == null)
			{
				/*
				 * There was no specification for more than 1 context
				 * [ content.type.1 ].  So, we will check the [ content.type ] tag.
				 */
				handler = ecommUtil.getAppCfgParameter(strContentType);

				if (handler != null)
				{

					if (-1 == handleContent(
											request,
											response,
											ecommUtil,
											handler,
											contentType,
											doc,
											jobDoc,
											bSoap)
							)

					{
						DELoader2.removeAllData();

						return;
					}
				}
			}
			{
				// Still null means neither numbered nor bare keys matched, so allcontextshandler
				// is the last configured fallback.
				if (handler == null)
				{
					/*
					 * No handler was found for the content type, so the
					 * configured allcontextshandler is used.
					 */
					handler = ecommUtil.getAppCfgParameter("allcontextshandler");
					if (handler != null)
					{
						if (-1 == handleContent(
												request,
												response,
												ecommUtil,
												handler,
												contentType,
												doc,
												jobDoc,
												bSoap)
								)

						{
							DELoader2.removeAllData();

							return;
						}
					}
				}
			}
		}
		// The body is read here only when no handler of any kind was found. When a handler ran,
		// reading the body was left to that handler, and doc stays null.
		if (handler == null)
		{
			try
			{
				/*
				 * We must just stuff the data in here...
				 */
				if (DELoader2.getLogger().isOn(2))
					DELoader2.getLogger().log(2, CLASS_NAME,"service()","Content-Type: " + contentType);

				// Any non-text type is stored raw, even "application/xml"; "text/xml",
				// "text/plain" or a missing Content-Type are parsed as XML.
				if (contentType != null && !contentType.startsWith("text"))
				{
					/*
					 * We should just stuff it into the InputStream, since
					 * we don't know what we're getting
					 */

					if (DELoader2.getLogger().isOn(2))
						DELoader2.getLogger().log(2, CLASS_NAME,"service()","Preparing to read the InputStream");

					readRequest(ecommUtil, request, jobDoc);
				}
				else
				{
					/*
					 * We assume anything that starts with text (or has no
					 * content type) is XML and therefore we attempt to read
					 * it in and create a Document from it.
					 */

					if (DELoader2.getLogger().isOn(2))
						DELoader2.getLogger().log(2, CLASS_NAME,"service()","Reading the Body from the inputstream");

					doc = DocHelper.readSAX(request.getInputStream());

					if (doc != null)
					{
						if (DELoader2.getLogger().isOn(2))
							DELoader2.getLogger().log(2, CLASS_NAME,"service()","Whiteboard In: " + doc.asXML());
					}
					else
					{
						if (DELoader2.getLogger().isOn(8))
							DELoader2.getLogger().log(8, CLASS_NAME,"service()","Whiteboard In: Failed");
					}
				}
			}
			catch (DocumentException e1)
			{
				/*
				 * Not all requests will have a request body, so we must trap
				 * DocumentExceptions, log to a non-severe debug level, and
				 * ignore them...
				 * i.e. url?param1=value1&param2=value2
				 *
				 */

				if (DELoader2.getLogger().isOn(4))
					DELoader2.getLogger().log(4, CLASS_NAME,
											"service()",
											"DocumentException caught: " + e1.getMessage());

				// A query-only request with no body yields a parse exception; doc is reset to null
				// so no request content is grafted.
				doc = null;
			}
			catch (Exception e2)
			{
				if (DELoader2.getLogger().isOn(8))
					DELoader2.getLogger().log(8,
												CLASS_NAME,
												"service()",
												"Exception caught: " + e2.toString());

				doc = null;
			}
		}
	}

	/*
	 * Get the encoding of the request... setup a gzip stream if necessary
	 */

	if (encodings != null && encodings.indexOf("gzip") != -1)
	{
		if (DELoader2.getLogger().isOn(2))
		{
			buf.append(remoteAddr);
			buf.append(" Encodings: ");
			buf.append(encodings);
			DELoader2.getLogger().log(2, CLASS_NAME,"service()", buf.toString());
			DELoader2.clearBuffer(buf);
		}
		bGZip = true;
	}
	try
	{
		Element nodeRequest = null;
		Element nodeObj = null;

		if (DELoader2.getLogger().isOn(2))
			DELoader2.getLogger().log(2, CLASS_NAME,"service()", "Invoking JobName: " + jobName);

		/*
		 * Before anything else is done, we need to get the contents of the POSTbody and
		 * plug it into the jobDoc
		 */

		if (doc != null)
		{
			// Grafts the parsed body under the request element. For SOAP this is the first child
			// of Body; otherwise it is the whole root element.
			nodeRequest = (Element) jobDoc.selectSingleNode("//request");
			if (nodeRequest != null)
			{
				/*
				 * If we have a SOAP request, then we will take the
				 * first node under the body and place it into our jobDoc
				 */
				if (bSoap && nodeSoapBody != null)
				{
					List listContent = nodeSoapBody.elements();
					if (listContent.size() > 0)
						nodeObj = (Element) listContent.get(0);
				}
				else
					nodeObj = (doc.getRootElement());

				/*
				 * We now have a node in our tree.  Let's detach it from that document
				 */
				if (nodeObj != null)
				{
				// A dom4j node can belong to only one parent, so it must leave its source document
				// before being added to jobDoc.
				nodeObj.detach();

				/*
				 * Now that we have detached it from the document, let's add it to the jobdoc
				 */

				List listContent = nodeRequest.content();
				listContent.add(nodeObj);
				nodeRequest.clearContent();
				nodeRequest.setContent(listContent);
				}
			}
		}
		else
		{
			if (DELoader2.getLogger().isOn(4))
				DELoader2.getLogger().log(4, CLASS_NAME,"service()","domDoc == null");
		}

		// The SOAP handler runs after the body is grafted, so a CLASS handler sees the full job
		// document; a committed response ends the request here.
		if (bSoap)
		{
			String servlet = ecommUtil.getAppCfgParameter("defaultsoaphandler");
			if (servlet != null)
			{
				if (-1 == handleContent(
										request,
										response,
										ecommUtil,
										servlet,
										contentType,
										doc,
										jobDoc,
										bSoap))
				{
					DELoader2.removeAllData();
					return;
				}
			}
		}

		// The main job runs on the same jobDoc that handlers may already have changed. The job is
		// expected to add a responseInfo element that steers the output.
		executeRequest(ecommUtil, client, jobName, jobDoc);

		/*
		 * Set the screen name associated with this invocation.
		 * This is mostly used for logging purposes.
		 */
		ecommUtil.setScreenName(jobName);

		// Without a responseInfo element, the root element is used, so encode, gzip, headers,
		// keyName and responseNode are then read as children of the root.
		Element nodeDoc = (Element) jobDoc.selectSingleNode("//responseInfo");

		if (nodeDoc == null)
			nodeDoc = jobDoc.getRootElement();

		if (nodeDoc != null)
		{
			// encode defaults to false and gzip to the Accept-Encoding result; e.g. a client
			// sending gzip with a job returning <gzip>false</gzip> gets uncompressed output.
			bEncode = XMLHelpers.getNodeBooleanValue(nodeDoc, "encode", false);
			bGZip = XMLHelpers.getNodeBooleanValue(nodeDoc, "gzip", bGZip);

			/*
			 * Let's process the response for any custom output
			 */
			abBytes = processResponse(ecommUtil,
										jobDoc,
										nodeDoc,
										bEncode,
										response,
										strOutputFormat,
										bSoap && nodeSoapBody != null,
										nodeSoapBody
										);
		}

		dTime = XMLHelpers.timer.getCalcTime();

		if (DELoader2.getLogger().isOn(2))
		{
			buf.append(remoteAddr);
			buf.append(" End: ");

			buf.append(XMLHelpers.timer.getFormattedTime(dTime));
			DELoader2.getLogger().log(2, CLASS_NAME,"service()", buf.toString());
			DELoader2.clearBuffer(buf);
		}
		if (DELoader2.getLogger().isOn(32))
		{
			buf.append(remoteAddr);
			buf.append(" Execution Time: ");
			buf.append(XMLHelpers.timer.getFormattedTime(dTime - dInitTime));
			buf.append(" Milliseconds");
			DELoader2.getLogger().log(32, CLASS_NAME,"service()", buf.toString());
			DELoader2.clearBuffer(buf);
		}

		// Headers must be added before any body bytes are written, since they cannot change once
		// the response is committed.
		SoapHandler.addDSTHeaders(request, response);

		/*
		 * Write the output out
		 */
		if (bGZip && !bEncode)
		{
			if (DELoader2.getLogger().isOn(2))
			{
				buf.append(remoteAddr);
				buf.append(" Compressing response ");
				DELoader2.getLogger().log(2, CLASS_NAME,"service()", buf.toString());
				DELoader2.clearBuffer(buf);
				DELoader2.getLogger().log(2, CLASS_NAME,"service()", "setting gzip");
			}

			/*
			 * Because we are dealing with a GZIP encoded stream, we need to tell the browser.
			 */
			response.setHeader("Content-Encoding", "gzip");
			BufferedOutputStream bos = new BufferedOutputStream(new GZIPOutputStream(response.getOutputStream()));

			bos.write(abBytes, 0, abBytes.length);
			bos.flush();
			bos.close();


			if (DELoader2.getLogger().isOn(2))
			{
				buf.append(remoteAddr);
				buf.append(" Response written ");
				DELoader2.getLogger().log(2, CLASS_NAME,"service()", buf.toString());
				DELoader2.clearBuffer(buf);
			}
		}
		else
		{
			if (DELoader2.getLogger().isOn(2))
			{
				buf.append(remoteAddr);
				buf.append(" Not Compressing response ");
				DELoader2.getLogger().log(2, CLASS_NAME,"service()", buf.toString());
				DELoader2.clearBuffer(buf);
			}

			BufferedOutputStream bos = new BufferedOutputStream(response.getOutputStream());
			// Content-Length equals the exact byte count about to be written, which is right
			// because no compression is applied on this path.
			response.setHeader("Content-Length", String.valueOf(abBytes.length));
			bos.write(abBytes, 0, abBytes.length);
			bos.flush();
			bos.close();
		}

		dRespTime = XMLHelpers.timer.getCalcTime();

		if (DELoader2.getLogger().isOn(2))
		{
			buf.append(remoteAddr);
			buf.append(" Response Written: ");
			buf.append(XMLHelpers.timer.getFormattedTime(dRespTime));
			DELoader2.getLogger().log(2, CLASS_NAME,"service()", buf.toString());
			DELoader2.clearBuffer(buf);
		}

		if (DELoader2.getLogger().isOn(32))
		{
			buf.append(remoteAddr);
			buf.append(" Total Time: ");
			buf.append(XMLHelpers.timer.getFormattedTime(dRespTime - dInitTime));
			buf.append(" Milliseconds");
			DELoader2.getLogger().log(32, CLASS_NAME,"service()", buf.toString());
			DELoader2.clearBuffer(buf);
		}

		if (DELoader2.getLogger().isOn(64))
		{
			buf.append(remoteAddr);
			buf.append("|");
			buf.append(XMLHelpers.timer.getFormattedTime(dInitTime));
			buf.append("|");
			buf.append(XMLHelpers.timer.getFormattedTime(dRespTime - dInitTime));
			buf.append("|");
			buf.append(queryString);
			DELoader2.getLogger().log(64, CLASS_NAME, "service()", buf.toString());
			DELoader2.clearBuffer(buf);
		}
	}
	catch (Exception e2)
	{
		e2.printStackTrace();

		ECommError ecommError = new ECommError(3, "5555");

		ecommError.setErrorText(e2.getMessage());
		ecommError.setUserText(e2.getMessage());
		ecommError.setSystem("ERROR");

		ecommUtil.setECommError(ecommError);

		if (DELoader2.getLogger().isOn(8))
		{
			buf.append(remoteAddr);
			buf.append(" Exception caught: ");
			buf.append(e2.toString());
			DELoader2.getLogger().log(8, CLASS_NAME,"service()", buf.toString());
			DELoader2.clearBuffer(buf);
		}
	}

	DELoader2.removeAllData();

	if (DELoader2.getLogger().isOn(2))
	{
			buf.append(remoteAddr);
			buf.append(" WebSrvXML - DONE: ");
			DELoader2.getLogger().log(64, CLASS_NAME,"service()", buf.toString());
			DELoader2.clearBuffer(buf);
	}
}

public void cleanUp() {
	/*
	 *  Nothing to clean up
	 */
}
/**
 * Dispatches on the handler prefix: "JOB:name" runs that job on jobDoc and always returns 0, while
 * "CLASS:fqcn" creates an IMimeTypeHandler2. Returns -1 only when that handler committed the
 * response. Any other prefix does nothing and returns 0. Prefix tests are case-sensitive.
 */
private final int handleContent(
	HttpServletRequest request,
	HttpServletResponse response,
	IECommUtilShell ecommUtil,
	String handler,
	String contentType,
	Document doc,
	Document jobDoc,
	boolean bSoap)
{
	String className = null;
	String jobName = null;
	int idx;

	// The name is everything after the first colon, so "JOB:a:b" gives the job name "a:b".
	idx = handler.indexOf(":");

	if (handler.startsWith("JOB:"))
	{
		jobName = handler.substring(idx + 1);

		if (DELoader2.getLogger().isOn(2))
			DELoader2.getLogger().log(2,
										CLASS_NAME,
										"handleContent()",
										"Invoking Job: " + jobName);

		try
		{
			/*
			 * We must just stuff the data in here...
			 */
			if (DELoader2.getLogger().isOn(2))
				DELoader2.getLogger().log(2, CLASS_NAME,"handleContent()", "Content-Type: " + contentType);

			// For SOAP the caller has already parsed the body, so the input stream is not read a
			// second time.
			if (!bSoap)
			{
				if (contentType != null && !contentType.startsWith("text"))
				{
					/*
					 * We should just stuff it into the InputStream, since
					 * we don't know what we're getting
					 */

					if (DELoader2.getLogger().isOn(2))
						DELoader2.getLogger().log(2, CLASS_NAME,"handleContent()", "Preparing to read the InputStream");

					readRequest(ecommUtil, request, jobDoc);
				}
				else
				{
					/*
					 * We assume anything that starts with text (or has no
					 * content type) is XML and therefore we attempt to read
					 * it in and create a Document from it.
					 */
					doc = DocHelper.readSAX(request.getInputStream());

					if (DELoader2.getLogger().isOn(2))
						DELoader2.getLogger().log(2, CLASS_NAME,"handleContent()", "Whiteboard In: " + doc.asXML());
					((Element) jobDoc.selectSingleNode("//request")).add(doc.getRootElement().detach());
				}
			}
			// The handler job runs on the shared jobDoc, so its changes are visible to later
			// handlers and to the main job.
			executeRequest(ecommUtil, ecommUtil.getClient(), jobName, jobDoc);
		}
		catch (DocumentException e1)
		{
			/*
			 * Not all requests will have a request body, so we must trap
			 * DocumentExceptions and ignore them...
			 * i.e. url?param1=value1&param2=value2
			 *
			 */

			if (DELoader2.getLogger().isOn(8))
				DELoader2.getLogger().log(8,
											CLASS_NAME,
											"handleContent()",
											"DocumentException caught: " + e1.getMessage());
		}
		catch (Exception e2)
		{
			if (DELoader2.getLogger().isOn(8))
				DELoader2.getLogger().log(8,
											CLASS_NAME,
											"handleContent()",
											"Exception caught: " + e2.toString());
		}
	}
	else if (handler.startsWith("CLASS:"))
	{
		className = handler.substring(idx + 1);

		IMimeTypeHandler2 mimeTypeHandler = null;

		if (DELoader2.getLogger().isOn(2))
			DELoader2.getLogger().log(2,
										CLASS_NAME,
										"handleContent()",
										"Invoking ClassName: " + className);

		// createObject receives the class name and the required interface name; a null result is
		// logged below and the request continues.
		mimeTypeHandler = (IMimeTypeHandler2) DELoader2.createObject(
																	className,
																	"com.milavik.websrvxml.IMimeTypeHandler2");

		if (mimeTypeHandler != null)
		{
			mimeTypeHandler.processRequest(request, response, ecommUtil, jobDoc);
			// A committed response means the handler has produced the output itself; -1 tells the
			// caller to stop. The caller also calls removeAllData before returning.
			if (response.isCommitted())
			{
				/*
				 *  We don't need to do anything else.
				 *  Everything should have been done by the mime handler.
				 */

				DELoader2.removeAllData();

				return -1;
			}
			if (DELoader2.getLogger().isOn(2))
				DELoader2.getLogger().log(2,
											CLASS_NAME,
											"handleContent()",
											"jobDoc.asXML(): " + jobDoc.asXML());
		}
		else
		{
			if (DELoader2.getLogger().isOn(8))
				DELoader2.getLogger().log(8,
										CLASS_NAME,
										"handleContent()",
										"Failed to create handler class");
		}
	}
	return 0;
}
/**
 * Runs a job through a NetServerInvoker. It returns the invoker's result code, or -1 when no
 * invoker could be created.
 */
private final int executeRequest(
						IECommUtilShell ecommUtil,
						String client,
						String jobName,
						Document doc)
{
	if (DELoader2.getLogger().isOn(32))
		DELoader2.getLogger().log(32,
									CLASS_NAME,
									"executeRequest()",
									"JobName: " + jobName);

	int rc = -1;
	INetServerInvoker2 inv = null;

	if (DELoader2.getLogger().isOn(2))
	{
		/*
		 * We will invoke the NetServerInvoker
		 */
		DELoader2.getLogger().log(2, CLASS_NAME,"executeRequest()", "JobName: " + jobName);

		/*
		 * We will now instantiate a NetServerInvoker and invoke the request... we will
		 * then process the result.
		 */
		DELoader2.getLogger().log(2,
								  CLASS_NAME,
								  "executeRequest()",
									"Invoking ClassName: com.milavik.awdbpm.websrvxml.NetServerInvoker");
	}

	// One invoker is cached per request under "NSINVOKER", so every handler job and the main job
	// reuse it until removeAllData clears it.
	inv = (INetServerInvoker2) DELoader2.getData("NSINVOKER");

	if (inv == null)
	{
		inv = (INetServerInvoker2) DELoader2.createObject("com.milavik.awdbpm.websrvxml.NetServerInvoker",
														"com.milavik.websrvxml.INetServerInvoker2");
		DELoader2.setData("NSINVOKER", inv);
	}

	if (inv != null)
		rc =  inv.executeRequest(ecommUtil, client, jobName, doc);
	else
	{
		if (DELoader2.getLogger().isOn(8))
			DELoader2.getLogger().log(8,
										CLASS_NAME,
										"executeRequest()",
										"Failed to create class: com.milavik.websrvxml.NetServerInvoker");
	}

	return rc;
}
/**
 * Adds a header element with name and value for each request header.
 * @param doc org.dom4j.Document
 * @param request javax.servlet.http.HttpServletRequest
 */
private final void populateHeaders
	(Document doc, HttpServletRequest request) {
	Element node = null;
	Element newEl = null;
	String strName = null;

	if (DELoader2.getLogger().isOn(2))
		DELoader2.getLogger().log(2, CLASS_NAME,"populateHeaders()", "populateHeaders()");
	if ((node = (Element) doc.selectSingleNode("//headers")) != null) {
		// getHeader returns only the first value of a header sent more than once, so each name
		// gets one header entry.
		Enumeration enumHeaders = request.getHeaderNames();
		while (enumHeaders.hasMoreElements()) {
			strName = (String) enumHeaders.nextElement();
			newEl = node.addElement("header");
			newEl.addElement("name").setText(strName);
			newEl.addElement("value").setText(request.getHeader(strName));
		}
	}
}
/**
 * Sets the response headers listed under headers/header, then picks the body by precedence: bytes
 * stored under keyName, then the subtree named by responseNode, then the whole document. Each path
 * passes through parseResponse except the cached-bytes and encoded paths.
 */
private final byte[] processResponse(
	IECommUtilShell ecommUtil,
	Document doc,
	Element nodeDoc,
	boolean bEncode,
	HttpServletResponse response,
	String strFormat,
	boolean bSoap,
	Element nodeSoapBody)
{
	Element node = null;
	List list = null;
	int x = 0;
	Element nodeElement = null;
	String key = null;
	String strResponse = "";
	String contentType = "";

	list = nodeDoc.selectNodes("headers/header");

	if (list != null && list.size() > 0)
	{
		for (;x < list.size();x++)
		{
			 nodeElement = (Element) list.get(x);

			if (DELoader2.getLogger().isOn(2))
			{
				DELoader2.getLogger().log(2, CLASS_NAME,"processResponse()", "Header Name: " + nodeElement.elementTextTrim("name"));
				DELoader2.getLogger().log(2, CLASS_NAME,"processResponse()", "Header Value: " + nodeElement.elementTextTrim("value"));
			}
			// Entries without a name are skipped. Content-Type goes through setContentType and is
			// also kept, so parseResponse receives it as its mime type.
			if ((key = nodeElement.elementTextTrim("name")) != null)
			{
				if (key.equalsIgnoreCase("Content-Type"))
				{
					if (DELoader2.getLogger().isOn(2))
						DELoader2.getLogger().log(2,
													CLASS_NAME,
													"processResponse()",
													"Setting content type to: " + nodeElement.elementTextTrim("value"));

					contentType = nodeElement.elementTextTrim("value");
					response.setContentType(contentType);
				}
				else
					response.setHeader(nodeElement.elementTextTrim("name"), nodeElement.elementTextTrim("value"));
			}
		}
	}
	if ((nodeElement = (Element) nodeDoc.selectSingleNode("keyName")) != null) {
		key = nodeElement.getText();
		Object oOutputData = null;
		byte[] abOutputData = null;
		// Cached output is used once by default; removeFromCache must be set to false explicitly
		// to keep it.
		boolean bRemoveFromCache = XMLHelpers.getNodeBooleanValue(nodeDoc, "removeFromCache", true);

		if (DELoader2.getLogger().isOn(2))
			DELoader2.getLogger().log(2, CLASS_NAME,"processResponse()", "Found a cache key name: " + key);

		if (key != null && key.length() > 0) {
			if (DELoader2.getLogger().isOn(2))
				DELoader2.getLogger().log(2, CLASS_NAME,"processResponse()", "Getting source from cache: Cache Key: " + key);

			oOutputData = StorageUtils.getStoredData(ecommUtil, key);

			if (oOutputData != null) {
				// A String is Base64-decoded when encode is set; otherwise it is converted with
				// the platform default charset.
				if (oOutputData instanceof String) {
					String strData = (String) oOutputData;
					if (DELoader2.getLogger().isOn(2))
						DELoader2.getLogger().log(2, CLASS_NAME,"processResponse()", "Data in cache was a string");
					if (bEncode) {
						if (DELoader2.getLogger().isOn(2))
							DELoader2.getLogger().log(2, CLASS_NAME,"processResponse()", "Parameters indicate data was Base64 encoded so decoding.");

						abOutputData = Base64_1.decode(strData);
					}
					else {
						if (DELoader2.getLogger().isOn(2))
							DELoader2.getLogger().log(2, CLASS_NAME,"processResponse()", "Parameters indicate data was not Base64 encoded so not decoding.");

						abOutputData = strData.getBytes();
					}
				}
				else if (oOutputData instanceof byte[]) {
					abOutputData = (byte[]) oOutputData;
					if (DELoader2.getLogger().isOn(2))
						DELoader2.getLogger().log(2, CLASS_NAME,"processResponse()", "Data in cache was a byte[]");
				}
				else if (oOutputData instanceof ByteArrayOutputStream) {
					ByteArrayOutputStream baos = (ByteArrayOutputStream) oOutputData;
					abOutputData = baos.toByteArray();
					if (DELoader2.getLogger().isOn(2))
						DELoader2.getLogger().log(2, CLASS_NAME,"processResponse()", "Data in cache was a ByteArrayOutputStream");
				}
				else if (oOutputData instanceof DefaultElement) {
					DefaultElement xmlDoc = (DefaultElement) oOutputData;
					abOutputData = xmlDoc.asExpandedXML().getBytes();
					if (DELoader2.getLogger().isOn(2))
						DELoader2.getLogger().log(2, CLASS_NAME,"processResponse()", "Data in cache was a com.milavik.awddom.tree.DefaultElement");
				}
				else if (oOutputData instanceof Element) {
					Element nodeDocument = (Element) oOutputData;
					abOutputData = DefaultElement.elemAsExpandedXML(nodeDocument).getBytes();
					if (DELoader2.getLogger().isOn(2))
						DELoader2.getLogger().log(2, CLASS_NAME,"processResponse()", "Data in cache was a org.dom4j.Element");
				}
				else {
					if (DELoader2.getLogger().isOn(4))
						DELoader2.getLogger().log(4, CLASS_NAME,"processResponse()", "Not sure what the data was");
				}

				// The entry is removed even when its type was not recognised, so a second request
				// cannot read it either.
				if (bRemoveFromCache == true) {
					if (DELoader2.getLogger().isOn(2))
						DELoader2.getLogger().log(2, CLASS_NAME,"processResponse()", "Removing item from cache: " + key);
					StorageUtils.removeStoredData(ecommUtil, key);
				}

				// When no bytes came out of the cache, node is still null, so the whole-document
				// output at the end of the method is used.
				if (abOutputData != null) {
					return abOutputData;
				}
			}
		}
		else if (DELoader2.getLogger().isOn(4))
			DELoader2.getLogger().log(4, CLASS_NAME,"processResponse()","response key specified, but no object found :" + key);

		/*
		 * Nothing could be returned from the cache, so the regular
		 * response document is sent below.
		 */
	}
	else if ((node = (Element) nodeDoc.selectSingleNode("responseNode")) != null) {
		if (DELoader2.getLogger().isOn(2))
			DELoader2.getLogger().log(2, CLASS_NAME,"processResponse()", "Found the response");
		String strResponseValue = node.getTextTrim();

		if (strResponseValue != null && strResponseValue.length() > 0) {
			/*
			 * We are supposed to strip this out and send only this
			 */

			node = (Element) doc.getRootElement().selectSingleNode(strResponseValue);

			// With encode set, the selected node's text is Base64-decoded and returned as raw
			// bytes. If the node is missing, a 500 is sent and an empty array is returned.
			if (bEncode) {
				if (DELoader2.getLogger().isOn(2))
					DELoader2.getLogger().log(2, CLASS_NAME,"processResponse()", "decoding... ");
				if (node != null)
					return Base64_1.decode(node.getText());
				else {
					try {
						response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					}
					catch (Exception e) {
					}
					return new byte[0];
				}
			}
			else {
				if (node == null) {
					if (DELoader2.getLogger().isOn(2))
						DELoader2.getLogger().log(2, CLASS_NAME,"processResponse()", "nodeResponse == null");
					node = doc.getRootElement();
				}

				/*
				 * For a SOAP request the response node is placed into the
				 * original SOAP body, whose envelope becomes the document root.
				 */
				if (bSoap) {
					node.detach();
					nodeSoapBody.add(node);
					node = doc.getRootElement();
					if (node != null)
						node.detach();
					doc.add(nodeSoapBody.getParent().detach());
					node = doc.getRootElement();
				}

				strResponse = parseResponse(ecommUtil, doc, node, contentType, strFormat);
			}
			if (DELoader2.getLogger().isOn(2))
				DELoader2.getLogger().log(2, CLASS_NAME,"processResponse()", "Node Response: " + strResponse);
		}
		else
			node = null;
	}

	// Covers a cache miss, a missing responseNode, and an empty responseNode. For SOAP, the whole
	// job root is moved into the Body and the envelope becomes the root.
	if (node == null) {
		if (DELoader2.getLogger().isOn(2))
			DELoader2.getLogger().log(2, CLASS_NAME,"processResponse()", "nodeResponse == null");

		if (bSoap) {
			node = doc.getRootElement();
			node.detach();
			nodeSoapBody.add(node);
			doc.add(nodeSoapBody.getParent().detach());
		}

		strResponse = parseResponse(ecommUtil, doc, doc.getRootElement(), contentType, strFormat);
	}

	// Converted with the platform default charset, whatever charset the Content-Type header names.
	return strResponse.getBytes();
}
/**
 * Adds one parameter entry per name, with only the first value, since getParameter returns the
 * first of several values.
 */
public final void setParameters
	(Document doc, HttpServletRequest request) {
	Element node = null;
	Element newEl = null;

	String strValue = "";
	String strName = "";

	if (DELoader2.getLogger().isOn(2))
		DELoader2.getLogger().log(2, CLASS_NAME,"setParameters()", "setParameters()");
	if ((node = (Element) doc.selectSingleNode("//parameters")) != null) {
		Enumeration enumParms = request.getParameterNames();
		while (enumParms.hasMoreElements()) {
			strName = (String) enumParms.nextElement();
			strValue = request.getParameter(strName);
			newEl = node.addElement("parameter");
			newEl.addElement("name").setText(strName);
			newEl.addElement("value").setText(strValue);
		}
	}
}
/**
 * Intentionally does nothing.
 */
public void doPost
	(HttpServletRequest req, HttpServletResponse res)
	throws IOException, ServletException {
}
/**
 * The output format comes from a format child of the response element, else from the request's
 * output parameter, else from defaultOutputFormat. The format name is then looked up in
 * configuration, and a "CLASS:fqcn" value creates an IOutputFormatter whose string is returned.
 * Otherwise the response element becomes the document root and the document is serialized.
 */
private final String parseResponse(
	IECommUtilShell ecommUtil,
	Document doc,
	Element nodeResponse,
	String mimeType,
	String strOutputFormat) {
	Element node = null;

	if ((node = (Element) nodeResponse.selectSingleNode("format")) != null) {
		strOutputFormat = node.getText();
	}
	if (strOutputFormat == null) {
		strOutputFormat = ecommUtil.getAppCfgParameter("defaultOutputFormat");
		if (strOutputFormat != null) {
			if (DELoader2.getLogger().isOn(2))
				DELoader2.getLogger().log(2, CLASS_NAME,"parseResponse()","Default Output Format: " + strOutputFormat);
		}
	}
	if (strOutputFormat != null) {
		IOutputFormatter formatter = null;

		String strFormatType = ecommUtil.getAppCfgParameter(strOutputFormat);

		int idx = 0;

		if (strFormatType != null) {
			if (DELoader2.getLogger().isOn(2))
				DELoader2.getLogger().log(2, CLASS_NAME,"parseResponse()","Output Handler: " + strFormatType);

			idx = strFormatType.indexOf(":");

			if (strFormatType.startsWith("CLASS:")) {
				String className = strFormatType.substring(idx + 1);
				if (DELoader2.getLogger().isOn(2))
					DELoader2.getLogger().log(2, CLASS_NAME,"parseResponse()","Invoking ClassName: " + className);

				formatter = (IOutputFormatter) DELoader2.createObject(
																className,
																"com.milavik.websrvxml.IOutputFormatter");
				if (formatter != null) {
					String strOutput;

					/*
					 *  The element is detached from the job document
					 *  before it is handed to the formatter.
					 */

					nodeResponse.detach();

					strOutput = formatter.formatResponse(nodeResponse);
					return strOutput;
				}
				else {
					if (DELoader2.getLogger().isOn(8))
						DELoader2.getLogger().log(8, CLASS_NAME,"parseResponse()","Failed to create output handler class");
				}
			}
		}
	}

	/*
	 * Make the response element the root of the document.
	 */
	try {
		// When nodeResponse is already the root, it is detached and added back, leaving it the
		// root. A failure is only logged, and whatever doc then holds is serialized.
		doc.getRootElement().detach();
		doc.add(nodeResponse);
	}
	catch (Exception e) {
		if (DELoader2.getLogger().isOn(8))
			DELoader2.getLogger().log(8, CLASS_NAME,"parseResponse()","Exception caught: " + e.toString());
	}

	return (doc != null) ? DefaultDocument.docAsExpandedXML(doc) : "";
}
/**
 * Copies the raw body into a ByteArrayOutputStream, stores it in the cache under a unique key, and
 * adds a keyName element under request, which a job can use to fetch the data.
 */
private final void readRequest
	(
		IECommUtilShell	ecommUtil,
		HttpServletRequest request,
		Document jobDoc
	)
{
	String strContentLength = "";
	int nContentLength = 0;
	Element nodeRequest = null;

	try {
		strContentLength = request.getHeader("Content-Length");

		// A missing Content-Length reads until end of stream, up to Integer.MAX_VALUE bytes. A
		// value of zero or less skips reading, and a malformed value throws NumberFormatException,
		// which the catch below logs.
		if ((nContentLength = (strContentLength == null) ? Integer.MAX_VALUE : Integer.parseInt(strContentLength)) > 0) {
			if (DELoader2.getLogger().isOn(2))
				DELoader2.getLogger().log(2,
											CLASS_NAME,
											"readRequest()",
										  	"Content-Length: " + String.valueOf(nContentLength));

			byte abNewBytes[] = null;
			// The buffer holds at most 4096 bytes; e.g. a Content-Length of 10000 is read in
			// chunks of 4096, 4096 and 1808.
			if ((abNewBytes = new byte[Math.min(nContentLength, 4096)]) != null) {
				int nBytesRead = 0;
				int nBytesCumulativeTotal = 0;
				ByteArrayOutputStream bio = new ByteArrayOutputStream();
				InputStream	is = request.getInputStream();
                String strPutInCacheKey = StrUtils.createUniqueID();
                String strActualCacheKey = null;

				// Stops early at end of stream, so a body shorter than its Content-Length is
				// stored with the bytes actually received.
				while (nBytesCumulativeTotal < nContentLength) {
					if ((nBytesRead = is.read(abNewBytes, 0, Math.min(abNewBytes.length, nContentLength - nBytesCumulativeTotal))) == -1)
						break;
					else {
						bio.write(abNewBytes, 0, nBytesRead);
						nBytesCumulativeTotal += nBytesRead;
					}
				}

				if (DELoader2.getLogger().isOn(2))
					DELoader2.getLogger().log(2,
												CLASS_NAME,
												"readRequest()",
												"Bytes Read: " + String.valueOf(nBytesCumulativeTotal));

				// An empty body stores nothing and adds no keyName, so jobs see no placeholder.
				if (nBytesCumulativeTotal > 0) {

                    /*
                     * We will place the stream into the cache (one time usage) then
                     * someone else can come and grab this from the cache.
                     */

                    strActualCacheKey = putInCache(ecommUtil, strPutInCacheKey, bio);

                    /*
                     * We will create a placeholder saying where it is.
                     */

                    if ((nodeRequest = (Element) jobDoc.selectSingleNode(".//request")) != null) {
                        nodeRequest.addElement("keyName").setText(strActualCacheKey);
                    }
                }
            }
		}
		else
		{
			if (DELoader2.getLogger().isOn(4))
				DELoader2.getLogger().log(4,
										  	CLASS_NAME,
											"service()",
											"Content-Length Value == 0");
		}
	}
	catch (Exception e) {
		if (DELoader2.getLogger().isOn(8))
			DELoader2.getLogger().log(8,
										CLASS_NAME,
										"readRequest()",
										"Exception caught reading request: " + e.toString());
	}
}
/**
 * This is a convenience method so we put the new data stream into
 * the cache under a unique name.
 *
 * If the key already exists in the cache, unique IDs are appended
 * until an unused key is found.
 */
private final String putInCache(
                            IECommUtilShell ecommUtil,
                            String strPutInCacheKey,
                            ByteArrayOutputStream baos
                        )
{
	Object oOutputData = null;
    if ((oOutputData = StorageUtils.getStoredData(ecommUtil, strPutInCacheKey)) != null)
    {
    	for (;oOutputData != null;)
        {
            // Appends a fresh ID to the existing key rather than replacing it, so on repeated
            // clashes the key grows, e.g. K, then K+U1, then K+U1+U2.
            strPutInCacheKey += StrUtils.createUniqueID();
            oOutputData = StorageUtils.getStoredData(ecommUtil, strPutInCacheKey);
        }
    }

	if (DELoader2.getLogger().isOn(2))
	{
		DELoader2.getLogger().log(2,
									CLASS_NAME,
									"putInCache()",
									"Storing attachment in the cache: " + strPutInCacheKey);
		DELoader2.getLogger().log(2,
									CLASS_NAME,
									"putInCache()",
									"Data Length: " + String.valueOf(baos.size()));
	}

	// The stream object itself is stored; processResponse handles a cached ByteArrayOutputStream
	// by taking its bytes.
	StorageUtils.setStoredData(ecommUtil, strPutInCacheKey, baos);

	return strPutInCacheKey;
}
/**
 * Removes the namespace from the first element of the SOAP body and adds
 * the credentials to it. If no body is found, a SOAP fault is added to
 * the document and null is returned.
 * @param objDoc the SOAP request document
 * @param pstrUserPrincipal the authenticated principal name
 * @param pstrRemoteUser the remote user
 * @return the SOAP body element, or null
 */

private final Element setDefaultNamespace(
				  Document objDoc,
				  String pstrUserPrincipal,
				  String pstrRemoteUser)
{
	Element nodeEnvelope 	= null;
	Element nodeBody 		= null;
	Element nodeCredentials = null;
	Element nodeName		= null;
	String	strNamespace 	= null;
	// The prefix used in the XPath below is whatever prefix the envelope binds to this namespace
	// URI, falling back to "SOAP".
	String	strNamespaceURI = "http://schemas.xmlsoap.org/soap/envelope/";
	String	strXPathExpr	= null;
	List	objList			= null;

	if ((nodeEnvelope = objDoc.getRootElement()) != null) {
		Namespace namespace = nodeEnvelope.getNamespaceForURI(strNamespaceURI);

		if (namespace != null) {
			strNamespace = namespace.getPrefix();

			// A default-namespace envelope has an empty prefix, so "SOAP" is bound to the same URI
			// so that the prefixed XPath has a name to use; e.g. an envelope with the prefix
			// soapenv gives "//soapenv:Body".
			if (strNamespace == null)
				strNamespace = "SOAP";
			else if (strNamespace.length() == 0)
			{
				// Default namespace, so bind the default prefix to it
				strNamespace = "SOAP";
				nodeEnvelope.addNamespace(strNamespace, strNamespaceURI);
			}
		} else
			strNamespace = "SOAP";
	} else
		strNamespace = "SOAP";

	if (DELoader2.getLogger().isOn(2))
		DELoader2.getLogger().log(2, CLASS_NAME, "setDefaultNamespace()", "Namespace: " + strNamespace);

	strXPathExpr = "//" + strNamespace + ":Body";

	if (DELoader2.getLogger().isOn(2))
	{
		DELoader2.getLogger().log(2, CLASS_NAME, "setDefaultNamespace()", "XPath: " + strXPathExpr);
		DELoader2.getLogger().log(2, CLASS_NAME, "setDefaultNamespace()", objDoc.asXML());
	}

	nodeBody = (Element) objDoc.selectSingleNode(strXPathExpr);

	if (nodeBody != null)
	{
		objList = nodeBody.elements();

		if (DELoader2.getLogger().isOn(2))
			DELoader2.getLogger().log(2, CLASS_NAME, "setDefaultNamespace()", "Looping through Body Elements");

		if (objList.size() > 0)
		{
			Element node = null;
			Namespace namespace = null;
			// Only the first element under Body is treated as the payload; any further siblings
			// are left as they are.
			node = (Element) objList.get(0);
			namespace = node.getNamespaceForURI(node.getNamespaceURI());
			if (namespace != null)
			{
				if (DELoader2.getLogger().isOn(2))
				{
					DELoader2.getLogger().log(
										  2,
										  CLASS_NAME,
										  "setDefaultNamespace()",
										  "namespace value: " + namespace.getStringValue());

					DELoader2.getLogger().log(
										  2,
										  CLASS_NAME,
										  "setDefaultNamespace()",
										  "namespace XML: " + namespace.asXML());

					DELoader2.getLogger().log(
										  2,
										  CLASS_NAME,
										  "setDefaultNamespace()",
										  "namespace String: " + namespace.toString());
				}

				XMLHelpers.setDefaultNamespace((AbstractElement) node, null);
			}
			// Credentials are added inside the payload element, which later becomes the content of
			// request, so the job sees them there as well as under requestInfo; e.g. principal p
			// gives credentials/name = p.
			if (pstrUserPrincipal != null && pstrUserPrincipal.length() > 0)
			{
				if ((nodeCredentials = node.addElement("credentials")) != null)
				{
					if ((nodeName = nodeCredentials.addElement("name")) != null)
						nodeName.setText(pstrUserPrincipal);
				}
			}
			if (pstrRemoteUser != null && pstrRemoteUser.length() > 0)
			{
				if (nodeCredentials == null)
					nodeCredentials = node.addElement("credentials");
				if (nodeCredentials != null)
				{
					if ((nodeName = nodeCredentials.addElement("remoteUser")) != null)
						nodeName.setText(pstrRemoteUser);
				}
			}
		}
	} else {
		if (DELoader2.getLogger().isOn(4))
			DELoader2.getLogger().log(4, CLASS_NAME, "setDefaultNamespace()", "nodeBody == null");

		// Without a Body, an existing envelope gets a Body holding a fault; without an envelope,
		// the whole document is replaced by a new envelope with a fault. Either way null is
		// returned.
		nodeEnvelope = (Element) objDoc.selectSingleNode(".//" + strNamespace + ":Envelope");

		if (nodeEnvelope != null)
		{
			if (DELoader2.getLogger().isOn(2))
				DELoader2.getLogger().log(2, CLASS_NAME, "setDefaultNamespace()", "Getting soap body");

			nodeBody = XMLHelpers.getCreateNode(objDoc, nodeEnvelope, strNamespace + ":Body");

			if (nodeBody != null)
			{
				if (DELoader2.getLogger().isOn(4))
					DELoader2.getLogger().log(4, CLASS_NAME, "setDefaultNamespace()", "SOAP:Body node not found");
				createSoapFault(objDoc,
								nodeBody,
								"SOAP:Body node not found",
								"DecisionEngine",
								"Invalid SOAP request format.",
								999);
			}
		} else {
			objDoc.clearContent();
			// The document was just emptied, so this envelope becomes its only root element,
			// declared in the SOAP envelope namespace.
			nodeEnvelope = objDoc.addElement(strNamespace + ":Envelope", strNamespaceURI);

			if (nodeEnvelope != null)
			{
				if (DELoader2.getLogger().isOn(4))
					DELoader2.getLogger().log(4, CLASS_NAME, "setDefaultNamespace()", "SOAP:Envelope nod found");

				createSoapFault(objDoc,
								XMLHelpers.getCreateNode(objDoc, nodeEnvelope, strNamespace + ":Body"),
								"SOAP:Envelope node not found",
								"DecisionEngine",
								"Invalid SOAP request format.",
								999);
			}
		}

		return null;
	}

	return nodeBody;

}
/**
 * Adds a Fault element with faultstring, faultactor, detail and faultcode
 * children to the given body.
 */
private static void createSoapFault(
	Document doc,
	Element nodeBody,
	String errorCode,
	String sysName,
	String faultString,
	int aErrSeverity) {
	Element nodeFault = null;
	Element nodeElem = null;

	if (DELoader2.getLogger().isOn(8)) {
		DELoader2.getLogger().log(8, CLASS_NAME, "createSoapFault()", "Creating soap fault node(s)");
		DELoader2.getLogger().log(8, CLASS_NAME, "createSoapFault()", errorCode);
	}
	if ((nodeFault = XMLHelpers.getCreateNode(doc, nodeBody, "Fault")) != null) {
		// Note the argument mapping: errorCode fills faultstring, faultString fills detail, and
		// the severity number becomes faultcode text, e.g. 999 becomes "999".
		if ((nodeElem = XMLHelpers.getCreateNode(doc, nodeFault, "faultstring")) != null)
			if (errorCode != null)
				nodeElem.setText(errorCode);
		// A null sysName gives the text "Actor not provided", while null errorCode or faultString
		// leave their elements empty.
		if ((nodeElem = XMLHelpers.getCreateNode(doc, nodeFault, "faultactor")) != null)
			if (sysName != null)
				nodeElem.setText(sysName);
			else
				nodeElem.setText("Actor not provided");
		if ((nodeElem = XMLHelpers.getCreateNode(doc, nodeFault, "detail")) != null)
			if (faultString != null)
				nodeElem.setText(faultString);
		if ((nodeElem = XMLHelpers.getCreateNode(doc, nodeFault, "faultcode")) != null)
			nodeElem.setText(String.valueOf(aErrSeverity));
	}
}
}
