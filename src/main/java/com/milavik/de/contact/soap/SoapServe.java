/*
 * Receives a SOAP request as text, as a buffer or as a parsed dom4j document, runs the named job
 * against the first element in its Body, and rewrites that same document into the response. The
 * text overloads parse the packet and hand it to the Document overload. That overload finds the
 * envelope prefix, locates the Body, stamps the request element with credentials and the job name,
 * and calls executeSoapJob. executeSoapJob loads the job from the LoadManager singleton and runs
 * it on a detached copy of the request element. It then moves the copy back with a Response
 * suffix, or writes a SOAP fault into the Body when anything fails. After the job, the request
 * handler strips the job name and credentials and restores the request namespace as an xmlns
 * attribute.
 */
package com.milavik.de.contact.soap;

import com.dstawd.ecomm.ECommUtilShell;
import com.milavik.de.Job;
import com.milavik.de.LoadManager;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.DBInfo;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;
import com.milavik.soapsrv.IJobResponse;

import java.io.StringReader;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.XPathException;
import org.dom4j.io.SAXReader;
import org.dom4j.tree.AbstractElement;
import org.xml.sax.SAXException;

public class SoapServe {
    /**
     * Holds the fully qualified class name; the logging calls in this class pass the same text as
     * a literal instead of reading this field.
     */
    static final String CLASS_NAME = "com.milavik.de.contact.soap.SoapServe";

    /**
     * Returns -1 only when the packet fails to parse, and in that case no fault is produced.
     * Otherwise it returns what the Document overload returns, which is 0 on each of its normal
     * exits. The parsed document is local to this method, so the caller sees none of the rewrites
     * made to it.
     */
    public static int executeSoapRequest(ECommUtilShell ecommInfo, String ecommPoolName, String jobName, String xmlPacket, String strUserId, String strRemoteUser){
	int iReturnCode = -1;
	Document xmlDoc = null;

	if (DELoader2.getLogger().isOn(2)) {
	    DELoader2.getLogger().log(2, "com.milavik.de.contact.soap.SoapServe", "executeSoapRequest()", "executeSoapRequest()");
	}

	// an unparseable packet leaves the failure return code
	try {
	    xmlDoc = parsePacket(xmlPacket);
	    iReturnCode = executeSoapRequest(ecommInfo, ecommPoolName, jobName, xmlDoc, strUserId, strRemoteUser);
	} catch (DocumentException de) {

	}

	xmlDoc = null;

	return iReturnCode;
    }

    /**
     * Parses the packet with a SAXReader whose external general entities, external parameter
     * entities and external DTD loading are switched off, so a DOCTYPE or entity reference
     * pointing outside the text is not fetched during the read. A parser that rejects one of these
     * features raises SAXException. That is rewrapped as DocumentException, so the caller's single
     * catch treats it like a parse error and returns -1.
     */
    private static Document parsePacket(String xmlPacket) throws DocumentException {
	SAXReader reader = new SAXReader();
	try {
	    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	} catch (SAXException se) {
	    throw new DocumentException(se.getMessage(), se);
	}
	return reader.read(new StringReader(xmlPacket));
    }

    public static int executeSoapRequest(ECommUtilShell ecommInfo, String ecommPoolName, String jobName, StringBuffer xmlPacket, String strUserId, String strRemoteUser){
	// Convert the string buffer passed to us into a string and execute
	return executeSoapRequest(ecommInfo, ecommPoolName, jobName, xmlPacket.toString(), strUserId, strRemoteUser);
    }

    /**
     * Rewrites xmlDoc in place into the SOAP response and returns 0 on every normal exit, whether
     * the job ran, failed or the Body was missing. Results and errors reach the caller only
     * through the document. Only the first element child of the Body is processed; any further
     * children are left where they are.
     */
    public static int executeSoapRequest(ECommUtilShell ecommInfo, String ecommPoolName, String jobName, Document xmlDoc, String strUserId, String strRemoteUser){
    	LoadManager jobManager = null;
	Element xmlRoot = null;
	Element xmlBody = null;
	Element xmlReqNode = null;
	String strNodeName = "//SOAP:Body";
	// Default prefix, kept when the root does not declare the envelope URI; strDefaultNS repeats
	// it for the fallback cases below.
	String strSoapRequest = "SOAP";
	Namespace xmlNS = null;
	Element eCredentials = null;
	String strCurrentJob = null;
	Element eCurrentJob = null;
	int iReturnCode = 0;
	StringBuffer traceText = new StringBuffer(256);
	String strEnvNamesSpace = "http://schemas.xmlsoap.org/soap/envelope/";
	String strDefaultNS = "SOAP";
	double dStart = 0;
	double dEnd = 0;

	if (DELoader2.getLogger().isOn(2)) {
	    DELoader2.getLogger().log(2, "com.milavik.de.contact.soap.SoapServe", "executeSoapRequest()", "executeSoapRequest()");
	}

	if (DELoader2.getLogger().isOn(32)) {
	    dStart = XMLHelpers.timer.getCalcTime();
	  
		traceText.append(" Tick Count Begin executeSoapRequest: ");
	    traceText.append(XMLHelpers.timer.getFormattedTime(dStart));
	    traceText.append(" Milliseconds");

	   	DELoader2.getLogger().log(32, "com.milavik.de.contact.soap.SoapServe", "executeSoapRequest()", traceText.toString());

	    clearBuffer(traceText);
	}

    // Find and get the namespace prefix for the soap envelope/body
    if ((xmlRoot = xmlDoc.getRootElement()) != null){
		// Uses the prefix the root declares for the envelope URI. For example, xmlns:soapenv on
		// the root gives "//soapenv:Body". If the root does not declare that URI, the prefix stays
		// "SOAP". A null prefix also falls back to "SOAP"; an empty one (default namespace) is
		// bound to "SOAP" on the root.
		if ((xmlNS = xmlRoot.getNamespaceForURI(strEnvNamesSpace)) != null) {
			strSoapRequest = xmlNS.getPrefix();
		    if (strSoapRequest == null) {
		    	strSoapRequest = strDefaultNS;
		    } else if (strSoapRequest.length() == 0) {
		    	strSoapRequest = strDefaultNS;
		    	xmlRoot.addNamespace(strSoapRequest, strEnvNamesSpace);
		    }
		}
    }
    if (DELoader2.getLogger().isOn(2)) {
    	DELoader2.getLogger().log(2, "com.milavik.de.contact.soap.SoapServe", "executeSoapRequest()", "Namespace: " + strSoapRequest);
    }

    // Use the namespace prefix to find the body tag - xmlBody used as context node for the credentials  
   	strNodeName = "//" + strSoapRequest + ":Body";
   	if (DELoader2.getLogger().isOn(2)) {
   		DELoader2.getLogger().log(2, "com.milavik.de.contact.soap.SoapServe", "executeSoapRequest()", "XPath: " + strNodeName);
   		DELoader2.getLogger().log(2, "com.milavik.de.contact.soap.SoapServe", "executeSoapRequest()", xmlDoc.asXML());
    }
   	
   	// Example: a root <order> with no envelope namespace keeps the prefix SOAP, so the path is
   	// //SOAP:Body. That prefix is bound nowhere in the document, so this returns null and the
   	// request drops into the missing-Body branch.
   	xmlBody = selectElement(xmlDoc, strNodeName);

   	// If xmlBody is null then look for the SOAP:Envelope tag
    if (xmlBody == null) {
    	Element xmlSoapEnv = null;
    	
		jobManager = null;
		xmlRoot = null;
		xmlBody = null;
		xmlReqNode = null;
		strNodeName = null;
		strNodeName = ".//" + strSoapRequest + ":Envelope";
		if (DELoader2.getLogger().isOn(4)) {
			DELoader2.getLogger().log(4, "com.milavik.de.contact.soap.SoapServe", "executeSoapRequest()", "nodeBody == null");
		}

	// If the SOAP:Envelope node is found look for the SOAP:Body tag. If Body is not found then add it.
	// If the SOAP:Envelope tag is not found then add both tags
		xmlSoapEnv = selectElement(xmlDoc, strNodeName); 
		// When an Envelope exists, the Body is obtained through getCreateNode beneath it and a
		// fault is written there. The request content is never processed in this branch.
		if (xmlSoapEnv != null) {
			if (DELoader2.getLogger().isOn(2)) {
				DELoader2.getLogger().log(2, "com.milavik.de.contact.soap.SoapServe", "executeSoapRequest()", "Getting soap body");
			}
			xmlBody = XMLHelpers.getCreateNode(xmlDoc, xmlSoapEnv, strSoapRequest + ":Body");
			if (xmlBody != null) {
				if (DELoader2.getLogger().isOn(4)) {
					DELoader2.getLogger().log(4, "com.milavik.de.contact.soap.SoapServe", "executeSoapRequest()", "SOAP:Body node not found");
				}
				createSoapFault(xmlDoc, xmlBody, "SOAP:Body node not found", "DecisionEngine", "Invalid SOAP request format.",999);
			}
		} else {
			// With no Envelope at all, the whole document content is discarded and replaced by a
			// fresh Envelope in the envelope namespace under the chosen prefix, so the response
			// carries only the fault. Continuing the <order> example, the result is SOAP:Envelope,
			// then SOAP:Body, then a Fault whose faultstring reads SOAP:Envelope node not found.
			xmlDoc.clearContent();
			xmlSoapEnv =  xmlDoc.addElement(strSoapRequest + ":Envelope", strEnvNamesSpace);
			if (xmlSoapEnv != null) {
				if (DELoader2.getLogger().isOn(4)) {
					DELoader2.getLogger().log(4, "com.milavik.de.contact.soap.SoapServe", "executeSoapRequest()", "SOAP:Envelope nod found");
				}
				xmlBody = XMLHelpers.getCreateNode(xmlDoc, xmlSoapEnv, strSoapRequest + ":Body");
				createSoapFault(xmlDoc, xmlBody, "SOAP:Envelope node not found", "DecisionEngine", "Invalid SOAP request format.",999);
			}			
		}
		// iReturnCode still holds its initial 0 here, so to the caller the missing-Body case looks
		// the same as a job that ran.
		return iReturnCode;
    }

	List nodeList;

	// get a list of all the elements in the xmlBody
    nodeList = xmlBody.elements();
    if (DELoader2.getLogger().isOn(2)) {
	DELoader2.getLogger().log(2, "com.milavik.de.contact.soap.SoapServe","executeSoapRequest()", "Looping through Body Elements");
    }

	// A Body with no element children, such as one holding only text, skips the job and the
	// stamping. The method then only writes the timing trace and returns 0.
	if (nodeList.size() > 0) {
	    jobManager = null;
	    xmlReqNode = null;
	    String strReqNode = null;
		Namespace xmlIn = null;

	   // get the first element in the list
	    xmlReqNode = (Element)nodeList.get(0);

		// get the namespace for the request element
		strReqNode = xmlReqNode.getNamespaceURI();
	    
	    // Clear the default namespace of the request node
	    xmlNS = xmlReqNode.getNamespaceForURI(strReqNode);
		// strReqNode was captured before the namespace is cleared because it is put back as an
		// xmlns attribute on the response element once the job has run.
		if (xmlNS != null) {			
			if (DELoader2.getLogger().isOn(2)) {
				DELoader2.getLogger().log(2, "com.milavik.de.contact.soap.SoapServe", "executeSoapRequest()", "namespace value: " + xmlNS.getStringValue());
				DELoader2.getLogger().log(2, "com.milavik.de.contact.soap.SoapServe", "executeSoapRequest()", "namespace XML: " + xmlNS.asXML());
				DELoader2.getLogger().log(2, "com.milavik.de.contact.soap.SoapServe", "executeSoapRequest()", "namespace String: " + xmlNS.toString());
			}
			XMLHelpers.setDefaultNamespace((AbstractElement) xmlReqNode, null);
		}

		// Add the credentials if the user id has been passed
	    if (strUserId != null && strUserId.length() > 0){
	    	// Credentials are added only for a non-empty user id or remote user, and both values
	    	// share one credentials element. Example: user u1 and remote user r1 give
	    	// <credentials><name>u1</name><remoteUser>r1</remoteUser></credentials>. With only r1,
	    	// the element is created in the remote-user branch and holds just remoteUser.
	    	Element eName;
		    eCredentials = xmlReqNode.addElement("credentials");
		    	if (eCredentials != null){
					eName = eCredentials.addElement("name");
		    	    if (eName != null){
		    	       	eName.setText(strUserId);
		    	    }
		     }   
	    }
    	if (strRemoteUser != null && strRemoteUser.length() > 0){
	    	Element eRemoteUser;
			if (eCredentials == null) {
				eCredentials = xmlReqNode.addElement("credentials");
			}
	    	if (eCredentials != null){
				eRemoteUser = eCredentials.addElement("remoteUser");
	    	    if (eRemoteUser != null){
	    	       	eRemoteUser.setText(strRemoteUser);
	    	    }
    	    }   	    	
		}

	    // Add the name of the job being executed
		eCurrentJob = xmlReqNode.addElement("currentJobName");
	    // currentJobName is appended after credentials, so the job finds both inside its input
	    // element. Both are stripped again after the run.
	    if (eCurrentJob != null) {
	    	eCurrentJob.setText(jobName);
	    }
	    
    	// execute the soap job
		iReturnCode = executeSoapJob(ecommInfo, ecommPoolName, jobName, xmlDoc, xmlBody, xmlReqNode, strSoapRequest);

		// Remove the JobName from the document to make sure it is not passed back to the client
	    Element eResponseNode = xmlReqNode;
	    // The lookups search the children of the Body rather than xmlReqNode. On success
	    // executeSoapJob has detached xmlReqNode and put its renamed copy into the Body. That copy
	    // still carries credentials and currentJobName, so these finds land on it and
	    // eResponseNode becomes the response element. On the fault paths the request was detached,
	    // neither node is found, and eResponseNode stays the detached request element.
	    Element eRemoveNode = (Element) xmlBody.selectSingleNode("*/currentJobName");
	    if (eRemoveNode != null){
			eResponseNode = eRemoveNode.getParent();
			DELoader2.getLogger().log(2, "com.milavik.de.contact.soap.SoapServe", "executeSoapRequest()", "Removing the CurrentJob node");
			eRemoveNode.detach();
	    }

	    // Remove the credentials from the document to make sure it is not passed back to the client 
	    eRemoveNode = (Element) xmlBody.selectSingleNode("*/credentials");
	    if (eRemoveNode != null){
	    	eResponseNode = eRemoveNode.getParent();
	    	DELoader2.getLogger().log(2, "com.milavik.de.contact.soap.SoapServe", "executeSoapRequest()", "Removing the Credentials node");
	    	eRemoveNode.detach();
	    }

		// Restores the namespace cleared before the job. Example: a request in urn:quotes ends
		// with xmlns=urn:quotes on its Response element. An empty or absent namespace adds no
		// attribute.
		if (strReqNode != null && strReqNode.length() > 0)
			eResponseNode.addAttribute("xmlns", strReqNode);
	}

	if (DELoader2.getLogger().isOn(32)) {			
	    // dStart was set only if level 32 was on at entry. The elapsed figure is the difference
	    // between two getCalcTime readings, formatted as milliseconds.
	    dEnd = XMLHelpers.timer.getCalcTime();
	     traceText.append(" Execution Time executeSoapRequest: ");
	     traceText.append(XMLHelpers.timer.getFormattedTime(dEnd - dStart));
	     traceText.append(" Milliseconds");

    	DELoader2.getLogger().log(32, "com.milavik.de.contact.soap.SoapServe", "service()",traceText.toString());

	    clearBuffer(traceText);
	}
	
	
	return iReturnCode;
    }

    /**
     * Runs the job on the request element and returns 0 on every path; success or failure is
     * expressed only by what ends up in xmlBody. The Response rename and the optional response
     * handler run only when the job returns a non-null ReturnCode. A null code, a job that is not
     * found, or any exception detaches the request element and writes a fault into xmlBody
     * instead.
     */
    private static int executeSoapJob(ECommUtilShell ecommInfo,String ecommPoolName, String jobName, Document xmlDoc, Element xmlBody, Element xmlJob, String strSoapRequest){
		LoadManager jobManager = LoadManager.getSingleton();
		Job oJob = null;
		DBInfo dbInfo = null;
		Element nodeParent = null;
		Document dReq = null;
		// All four configuration values are read again on each call, so a changed setting takes
		// effect on the next request.
		String strUseDB = ecommInfo.getAppCfgParameter("JOBDB");
	    String strJobUserId = ecommInfo.getAppCfgParameter("JOBUSERID");
    	String strJobPassword = ecommInfo.getAppCfgParameter("JOBPASSWORD");
	    String strCacheSetting = null;
	    boolean bReloadJob = false;
	    String strResponseClass = ecommInfo.getAppCfgParameter("JOBRESPONSECLASS");
	    ReturnCode xmlRC = null;
	    IJobResponse responseHandler; 
	    Element eJobResponse = null;
	    double dStart = 0;
	    double dEnd = 0;
	    StringBuffer traceText = new StringBuffer(256);

		if (DELoader2.getLogger().isOn(2)) {
			DELoader2.getLogger().log(2, "com.milavik.de.contact.soap.SoapServe", "executeSoapJob()", "executeSoapJob()");
		}

	// If a DSN is configured, apply the configured DSN, user id and password to the shared DB info
	    if (strUseDB != null){
			// get the shared DB info
			dbInfo = DBInfo.getSharedDBInfo();
			
			// A JOBDB that is set but empty keeps the current database name yet still lets the
			// user id and password be applied. A missing JOBDB leaves the DBInfo object untouched.
			// Values are written into the object that DBInfo.getSharedDBInfo returns.
			if (strUseDB.length() > 0){
			    dbInfo.setDatabase(strUseDB);
				if (DELoader2.getLogger().isOn(2)) {
	    				DELoader2.getLogger().log(2, "com.milavik.de.contact.soap.SoapServe", "executeSoapJob()", "Using DSN: " + strUseDB);
			    }
			}	            
			if (strJobUserId != null && strJobUserId.length() > 0){
			    dbInfo.setUserID(strJobUserId);
				if (DELoader2.getLogger().isOn(2)) {
				   	DELoader2.getLogger().log(2, "com.milavik.de.contact.soap.SoapServe", "executeSoapJob()", "Using Job UserID: " + strJobUserId);
			    }
			}
			
			if (strJobPassword != null && strJobPassword.length() > 0){
			    dbInfo.setPassword(strJobPassword);
				if (DELoader2.getLogger().isOn(2)) {
					DELoader2.getLogger().log(2, "com.milavik.de.contact.soap.SoapServe", "executeSoapJob()", "Using Job Password: ********");
			    }
			}
    }

	if (DELoader2.getLogger().isOn(2)) {
		DELoader2.getLogger().log(2, "com.milavik.de.contact.soap.SoapServe", "executeSoapJob()", "JobName: " + jobName);
	}

    try {
	// get the cache setting if present. If it is not present just get the job
		strCacheSetting = xmlJob.attributeValue("loadfromcache");
		// Only loadfromcache equal to no, in any letter case, passes true to retrieve. Any other
		// value, or no attribute, passes false. The attribute is read from the request element
		// itself, for example <getQuote loadfromcache="NO">.
		if (strCacheSetting != null && strCacheSetting.compareToIgnoreCase("no") == 0) {
			if (DELoader2.getLogger().isOn(2)) {
				DELoader2.getLogger().log(2, "com.milavik.de.contact.soap.SoapServe", "executeSoapJob()", "Not loading from cache");
			}
			bReloadJob = true;
		}

		if (DELoader2.getLogger().isOn(2)) {
			DELoader2.getLogger().log(2, "com.milavik.de.contact.soap.SoapServe", "executeSoapJob()", "App name:       " + ecommPoolName);
		    DELoader2.getLogger().log(2, "com.milavik.de.contact.soap.SoapServe", "executeSoapJob()", "Retrieving Job: " + jobName);
    	}
		// get the job
		oJob = (Job)jobManager.retrieve(ecommPoolName, jobName, bReloadJob);
		
		// A null job falls to the final else branch, which writes a Job not found fault.
		if (oJob != null){
		    Element eResponse = null;
			nodeParent = null; 
			// The parent, normally the Body, is remembered before the detach because the copy is
			// added back under it after a successful run.
			nodeParent = xmlJob.getParent();
			eResponse = null;
	
		    if (DELoader2.getLogger().isOn(2)) {
				DELoader2.getLogger().log(2, "com.milavik.de.contact.soap.SoapServe", "executeSoapJob()", "Loaded Job: " + oJob.getName());
			}
			
			// copy the xmlJob element for use by the job and remove it from the document
			try {
			    // The job runs on a copy held in its own document, so it sees only the request
			    // element and not the rest of the envelope. An exception here is only logged, and
			    // execution continues with whatever eJobResponse holds.
			    Document doc = DocumentHelper.createDocument();
			    eJobResponse = xmlJob.createCopy();
			    doc.add(eJobResponse);
			    xmlJob.detach();

			} catch (Exception ex) {
				if (DELoader2.getLogger().isOn(8)) {
				    DELoader2.getLogger().log(8, "com.milavik.de.contact.soap.SoapServe", "executeSoapJob()","Exception caught: " + ex.toString());
				}
			}
			
			if (DELoader2.getLogger().isOn(2)) {
				DELoader2.getLogger().log(2, "com.milavik.de.contact.soap.SoapServe", "executeSoapJob()", "Executing Job: " + jobName);
		    }
		
			if (DELoader2.getLogger().isOn(32)) {
			    dStart = XMLHelpers.timer.getCalcTime();
			  
				traceText.append(" Tick Count Before Job Execution: ");
			    traceText.append(XMLHelpers.timer.getFormattedTime(dStart));
			    traceText.append(" Milliseconds");

			   	DELoader2.getLogger().log(32, "com.milavik.de.contact.soap.SoapServe", "executeSoapJob()", traceText.toString());

			    clearBuffer(traceText);
			}

			// execute the job
		    xmlRC = oJob.execute(eJobResponse);
		
		    // A non-null ReturnCode counts as success. The copy leaves its temporary document and
		    // is appended to the remembered parent, after any Body children that remain.
		    if (xmlRC != null){
			// move the job copy back under the original parent in the request document
	            eJobResponse.detach();
		        nodeParent.add(eJobResponse);
	
				if (DELoader2.getLogger().isOn(32)) {
					double dNow = XMLHelpers.timer.getCalcTime();
			    	    traceText.append(" Tick Count After Job Execution: ");
			    	    traceText.append(XMLHelpers.timer.getFormattedTime(dNow));
			    	    traceText.append(" Milliseconds");

				    DELoader2.getLogger().log(32, "com.milavik.de.contact.soap.SoapServe", "executeSoapJob()",traceText.toString());

				    clearBuffer(traceText);

			    	    traceText.append("Job: ");
			    	    traceText.append(jobName);
				    traceText.append(" Execution Time: ");
			    	    traceText.append(XMLHelpers.timer.getFormattedTime(dNow - dStart));
			    	    traceText.append(" Milliseconds");

			       	DELoader2.getLogger().log(32, "com.milavik.de.contact.soap.SoapServe", "executeSoapJob()", traceText.toString());

				    clearBuffer(traceText);
				}
		    	
			//get the name of the job element, append Response and set the name
			String strJobName = eJobResponse.getName();
			// Example: a request element getQuote becomes getQuoteResponse. The job's changes to
			// the copy are what the client receives.
			eJobResponse.setName(strJobName + "Response");
			
			// initialize the response class if possible.
			if (strResponseClass != null && strResponseClass.length() > 0){
				responseHandler = null;
				
				if (DELoader2.getLogger().isOn(2)) {
					DELoader2.getLogger().log(2, "com.milavik.de.contact.soap.SoapServe", "executeSoapJob()", "Found JobResponse class: " + strResponseClass);
		        }

			    // The class named by JOBRESPONSECLASS is created through DELoader2.createObject on
			    // each successful call. If that yields null, the response stays as the job
			    // produced it; otherwise buildResponse receives the renamed element and the
			    // ReturnCode.
			    responseHandler = (IJobResponse)DELoader2.createObject(strResponseClass, "com.milavik.soapsrv.IJobResponse");
				
				if (responseHandler == null){
					if (DELoader2.getLogger().isOn(8)) {
					    DELoader2.getLogger().log(8, "com.milavik.de.contact.soap.SoapServe", "executeSoapJob()","Failed to load the JobResponse class: " + strResponseClass);
				    }
				} else {
					responseHandler.buildResponse(ecommInfo, eJobResponse, xmlRC);
					
					}
		    	}
		    } else {
				if (DELoader2.getLogger().isOn(32)) {
					double dNow = XMLHelpers.timer.getCalcTime();
					traceText.append(" Tick Count After Job Execution: ");
				    traceText.append(XMLHelpers.timer.getFormattedTime(dNow));
				    traceText.append(" Milliseconds");

				    	DELoader2.getLogger().log(32, "com.milavik.de.contact.soap.SoapServe", "executeSoapJob()",traceText.toString());

				    clearBuffer(traceText);
				    traceText.append("Job: ");
				    traceText.append(jobName);
				    traceText.append(" Execution Time: ");
				    traceText.append(XMLHelpers.timer.getFormattedTime(dNow - dStart));
				    traceText.append(" Milliseconds");

				    	DELoader2.getLogger().log(32, "com.milavik.de.contact.soap.SoapServe", "executeSoapJob()", traceText.toString());

					clearBuffer(traceText);
				}

		        // A null ReturnCode is treated as a failed run: timing is still traced, and the
		        // Body gets a fault with actor DecisionEngine and detail Job Execution Failed
		        // instead of a response element.
		        if (DELoader2.getLogger().isOn(4)) {
	                    DELoader2.getLogger().log(4, "com.milavik.de.contact.soap.SoapServe", "executeSoapJob()", "Job did not provide return code");
				}
				
				xmlJob.detach();
				createSoapFault(xmlDoc, xmlBody, "Exception caught executing job: " + jobName, "DecisionEngine", "Job Execution Failed", 999);
		    }					        
	    } else {
			if (DELoader2.getLogger().isOn(8)) {
				DELoader2.getLogger().log(8, "com.milavik.de.contact.soap.SoapServe", "executeSoapJob()","Job Not Loaded: " + jobName);
		    }

			xmlJob.detach();
			createSoapFault(xmlDoc, xmlBody, "Job not found: " + jobName, "DecisionEngine", "Job Execution Failed", 999);
	    }			
	} catch (Exception ex) {

		if (DELoader2.getLogger().isOn(8)) {			
			DELoader2.getLogger().log(8, "com.milavik.de.contact.soap.SoapServe", "executeSoapJob()", "Exception caught executing Job: " + jobName);
		    DELoader2.getLogger().log(8, "com.milavik.de.contact.soap.SoapServe", "executeSoapJob()", "Exception: " + ex.toString());
			DELoader2.getLogger().log(8, "com.milavik.de.contact.soap.SoapServe", "executeSoapJob()",ex);
		}

    	xmlJob.detach();
	// Here the actor is the job name and the detail is the exception message, whereas the other
	// faults name DecisionEngine. An exception from retrieve, execute, the response handler or the
	// move back lands here. If it came after the copy was added back under the Body, that copy
	// stays beside the fault.
	createSoapFault(xmlDoc, xmlBody, "Exception caught executing job: " + jobName, jobName, ex.getMessage(), 999);
	
		if (DELoader2.getLogger().isOn(8)) {
			DELoader2.getLogger().log(8, "com.milavik.de.contact.soap.SoapServe", "executeSoapJob()",xmlDoc.asXML());
	}
    }

    return 0;
    }


    /**
     * Builds a Fault beneath xmlRoot with faultstring, faultactor, detail and faultcode children,
     * in that order, each obtained through XMLHelpers.getCreateNode. A null message or detail
     * leaves that child without text, and a null actor becomes Actor not provided. The code is
     * written as decimal text, 999 at every call in this class, and the element names carry no
     * prefix.
     */
    private static void createSoapFault(Document xmlDoc, Element xmlRoot, String strMessage, String strActor, String strDetail, int iFaultCode){
	Element xmlFaultNode = null;
	Element xmlString = null;
	Element xmlFaultCode = null;
	Element xmlActor = null;
	Element xmlDetail = null;

	if (DELoader2.getLogger().isOn(8)) {
	    	DELoader2.getLogger().log(8, "com.milavik.de.contact.soap.SoapServe", "createSoapFault()", "Creating soap fault node(s)");
	        DELoader2.getLogger().log(8, "com.milavik.de.contact.soap.SoapServe", "createSoapFault()", strMessage);
	}

	if ((xmlFaultNode = XMLHelpers.getCreateNode(xmlDoc, xmlRoot, "Fault")) != null) {
	    if ((xmlString = XMLHelpers.getCreateNode(xmlDoc, xmlFaultNode, "faultstring")) != null){
			if (strMessage != null){
			    xmlString.setText(strMessage);
			}
	    }

	    if ((xmlActor = XMLHelpers.getCreateNode(xmlDoc, xmlFaultNode, "faultactor")) != null){
			if (strActor != null){
			    xmlActor.setText(strActor);
			} else {
				xmlActor.setText("Actor not provided");
			}
	    }

	    if ((xmlDetail = XMLHelpers.getCreateNode(xmlDoc, xmlFaultNode, "detail")) != null){
			if (strDetail != null){
			    xmlDetail.setText(strDetail);
			}
	    }

	    if ((xmlFaultCode = XMLHelpers.getCreateNode(xmlDoc, xmlFaultNode, "faultcode")) != null){
			xmlFaultCode.setText(String.valueOf(iFaultCode));
	    }
	}
    }
    /**
     * Returns a standalone envelope holding only the fault. It parses fixed envelope text whose
     * SOAP prefix is bound on the root, then fills its Body through the private overload. Returns
     * null if that parse throws DocumentException.
     */
    public static Document createSoapFault(String strMessage, String strActor, String strDetail, int iFaultCode){
	Document xmlDoc = null;
	Element nodeBody = null;
	StringBuffer strSOAPDoc = new StringBuffer(1024);

	// build the XML document into a StringBuffer then parse the text.
	strSOAPDoc.append("<?xml version=\"1.0\"?>");
	strSOAPDoc.append("<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\" SOAP:encodingStyle=\"http://schema.xmlsoap.org/soap/encoding/\">");
	strSOAPDoc.append("<SOAP:Body>");
	strSOAPDoc.append("</SOAP:Body>");
	strSOAPDoc.append("</SOAP:Envelope>");

	try {
		xmlDoc = DocumentHelper.parseText(strSOAPDoc.toString());

		// get the body node
		nodeBody = (Element)xmlDoc.selectSingleNode("//SOAP:Body");

		// create the soap fault nodes
	    createSoapFault(xmlDoc, nodeBody, strMessage, strActor, strDetail, iFaultCode);
	} catch (DocumentException de){
		if (DELoader2.getLogger().isOn(8)) {
			DELoader2.getLogger().log(8, "com.milavik.de.contact.soap.SoapServe", "createSoapFault()", "DocumentException caught: " + de.toString());
		}
	}

    return xmlDoc;
    }


/**
 * Selects a single element. An XPath whose prefix the document does not bind finds nothing.
 */
private static Element selectElement(Document xmlDoc, String strXPath) {
	try {
		return (Element) xmlDoc.selectSingleNode(strXPath);
	} catch (XPathException xe) {
		return null;
	}
	}

/**
 * Empties the trace buffer in place, so each method reuses one StringBuffer for all of its trace
 * lines.
 */
private static void clearBuffer(StringBuffer strBuffer) { 
	strBuffer.delete(0, strBuffer.length()); 
	return; 
	}
	
/**
 * Blanks the text of the descendants of the root element; the root's own text is left as it is.
 */
public static void dispose(Document xmlDoc) {
	dispose(xmlDoc.getRootElement());
	xmlDoc = null;
	}
	
public static void dispose(Element xmlElement){
	if(hasChildren(xmlElement)){
		nullChildren(xmlElement);
	}
	xmlElement = null;
	}
	
/**
 * Counts element children only, so an element holding text but no child elements returns false.
 */
private static boolean hasChildren(Element xmlElement){
	return xmlElement.elements().size() > 0 ? true : false;
	}
	
/**
 * Recurses depth first, finishing a child's whole subtree before setting that child's text to the
 * empty string.
 */
private static void nullChildren(Element xmlElement){
	for(Iterator i = xmlElement.elementIterator();i.hasNext();){
		Element xmlChildElement = (Element)i.next();
		if(hasChildren(xmlChildElement)){
			nullChildren(xmlChildElement);
		}
		xmlChildElement.setText("");
		xmlChildElement = null;
	}	 
	}
	
}
