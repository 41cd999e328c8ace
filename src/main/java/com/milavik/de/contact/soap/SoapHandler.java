/*
 * Turns a SOAP request document into its response in place. A Body element may hold performJob,
 * performProcessStep or jobDesignerAdmin elements. Each one is sent to its handler, which removes
 * the request element and adds a response element, a Fault element, or, for admin requests, a
 * jobReturn child. Jobs come from the LoadManager singleton through retrieveJob, and each job or
 * step runs against a copy of the request's whiteboard held in its own document. Admin actions
 * change shared state: the job cache, stored data in the IECommUtilShell, the shared DBInfo, trace
 * flags and session storage. Helpers build standalone fault envelopes, blank out element text, and
 * add server and client headers to an HTTP response.
 */
package com.milavik.de.contact.soap;

import com.dstawd.ecomm.IECommUtilShell;
import com.dstawd.ecomm.util.StorageUtils;
import com.milavik.awd.ns2.Core;
import com.milavik.awddom.DocHelper;
import com.milavik.de.Job;
import com.milavik.de.JobCache;
import com.milavik.de.LoadManager;
import com.milavik.de.ProcessStep;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.tasks.TaskInfo;
import com.milavik.de.contact.util.DBInfo;
import com.milavik.de.contact.util.FileHelpers;
import com.milavik.de.contact.util.InvokeJobParser;
import com.milavik.de.contact.util.StrUtils;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
* Handles the SOAP requests that perform jobs, process steps and admin actions.
*/
public class SoapHandler
{
	/**
	* This is the class name that is used in the logger messages. Always keep it in sync.
	*/
	final static String CLASS_NAME = "com.milavik.de.contact.soap.SoapHandler";

	//------------------------------------------------------------------------
	/**
	* This is the main entry point for the jobContact servlet. Everything
	* starts by getting pecs here to the right places.
	*/
	public static int executeSoapRequest(String strAppName, String strSoap)
	{
		// Uses the shared data from DELoader2 and hands the raw SOAP text to the overload that
		// parses it.
		return executeSoapRequest( DELoader2.getData(), strAppName, strSoap );
	}

	/**
	* This is the main entry point for the jobContact servlet. Everything
	* starts by getting pecs here to the right places.
	*/
	public static int executeSoapRequest(IECommUtilShell data, String strAppName, String strSoap)
	{
		Document doc = null;
		int ret = -1;

		try
		{
			// A parse failure is only logged, and the method returns -1. The parsed document
			// becomes the response but is dropped when this method ends, so only the status code
			// reaches the caller. Callers that need the response XML use the Document overload.
			doc = DocumentHelper.parseText(strSoap);
			ret = executeSoapRequest( data, strAppName, doc );
		}
		catch (DocumentException de)
		{
			if (DELoader2.getLogger().isOn(8))
			{
				DELoader2.getLogger().log(8,CLASS_NAME,"executeSoapRequest()","DocumentException caught: " + de.toString());
			}
		}

		doc = null;

		return ret;
	}

	//------------------------------------------------------------------------
	/**
	* This is the main entry point for the jobContact servlet. Everything
	* starts by getting pecs here to the right places.
	*/
	public static int executeSoapRequest(String strAppName, StringBuffer sbSoap)
	{
		return executeSoapRequest( DELoader2.getData(), strAppName, sbSoap.toString() );
	}

	/**
	* This is the main entry point for the jobContact servlet. Everything
	* starts by getting pecs here to the right places.
	*/
	public static int executeSoapRequest(IECommUtilShell data, String strAppName, StringBuffer sbSoap)
	{
		return executeSoapRequest( data, strAppName, sbSoap.toString() );
	}

	//------------------------------------------------------------------------
	/**
	* This is the main entry point for the jobContact servlet. Everything
	* starts by getting pecs here to the right places.
	*/
	public static int executeSoapRequest(String strAppName, Document docSoap)
	{
		return executeSoapRequest( DELoader2.getData(), strAppName, docSoap );
	}

	/**
	* This is the main entry point for the jobContact servlet. Everything
	* starts by getting pecs here to the right places.
	*/
	public static int executeSoapRequest(IECommUtilShell data, String strAppName, Document docSoap)
	{
		// Rewrites docSoap into the response in place. Each recognised child of SOAP:Body is
		// replaced by its handler's output, and unknown children are removed. The return value is
		// the code from the last request handled. Job and step handlers always return 0, and the
		// admin handler returns its own result code.
		Element  nodeBody = null;
		// Stays 0 when the body is missing or holds no recognised request, so 0 alone does not
		// show that work was done.
		int      ret = 0;
		double   dTicksBegin = 0;

		// The begin tick is taken only while trace flag 32 is on. The elapsed time at the end is
		// logged under the same flag.
		if (DELoader2.getLogger().isOn(32))
		{
			StringBuffer sbTrace = new StringBuffer(256);
			dTicksBegin = XMLHelpers.timer.getCalcTime();
			sbTrace.append(" Tick Count Begin executeSoapRequest: ");
			sbTrace.append(XMLHelpers.timer.getFormattedTime(dTicksBegin));
			sbTrace.append(" Milliseconds");
			DELoader2.getLogger().log(32,CLASS_NAME,"executeSoapRequest()",sbTrace.toString());
			sbTrace = null;
		}

		if ( DELoader2.getLogger().isOn(2) )
		{
			DELoader2.getLogger().log(2,CLASS_NAME,"executeSoapRequest()","executeSoapRequest()");
		}

		//
		// get the body of the soap request.
		//
		nodeBody = (Element)docSoap.selectSingleNode(".//SOAP:Body");
		// With no Body there is nothing to run. The document is repaired just enough to carry a
		// Fault element, and the method returns at once.
		if (nodeBody == null)
		{
			Element nodeEnvelope = null;

			//
			// look for the SOAP:Envelope so I can add the body node parent
			//
			nodeEnvelope = (Element)docSoap.selectSingleNode("//SOAP:Envelope");
			// An Envelope without a Body: a Body is created under the existing Envelope so the
			// Fault has a place to go.
			if (nodeEnvelope != null)
			{
				if ( DELoader2.getLogger().isOn(2) )
				{
					DELoader2.getLogger().log(2,CLASS_NAME,"executeSoapRequest()","Getting soap body");
				}

				//
				// create ther missing body node
				//
				nodeBody = XMLHelpers.getCreateNode(docSoap,nodeEnvelope,"SOAP:Body");

				//
				// if not created then something is wrong with NS.
				//
				if (nodeBody != null)
				{
					if ( DELoader2.getLogger().isOn(4) )
					{
						DELoader2.getLogger().log(4,CLASS_NAME,"executeSoapRequest()","SOAP:Body node not found");
					}

					// Reached only when getCreateNode gave back a Body. Otherwise the document is
					// left as it was, with no fault added.
					createSoapFault(docSoap,nodeBody,"SOAP:Body node not found", "DecisionEngine", "Invalid SOAP request format.", 999);
				}
			}
			else
			{
				Element nodeNew = null;

				//
				// create the envelope parent node
				//
				docSoap.clearContent();
				nodeNew = docSoap.addElement("SOAP:Envelope", "http://schemas.xmlsoap.org/soap/envelope/");
				if (nodeNew != null)
				{
					if ( DELoader2.getLogger().isOn(4) )
					{
						DELoader2.getLogger().log(4,CLASS_NAME,"executeSoapRequest()","SOAP:Envelope nod found");
					}

					//
					// create the body node, need it for the fault nodes!
					//
					nodeBody = XMLHelpers.getCreateNode(docSoap,nodeNew,"SOAP:Body");
					createSoapFault(docSoap,nodeBody,"SOAP:Envelope node not found", "DecisionEngine", "Invalid SOAP request format.", 999);
				}
			}

			// Returns 0 here, the initial value of ret, even though a fault was written.
			return ret;
		}

		//
		// execute each request node found in the body.
		//
		List lstRequestNodes = null;
		int  iTaskNodes = 0;

		// The size is taken once, before any handler detaches request elements or adds response
		// and fault elements to the same body.
		lstRequestNodes = nodeBody.elements();
		iTaskNodes = lstRequestNodes.size();
		for (int i = 0; i < iTaskNodes; i++)
		{
			Element nodeTask = null;
			String strName = "";

			nodeTask = (Element)lstRequestNodes.get(i);
			strName = nodeTask.getName();

			try{
				// Matching is exact and case-sensitive on the local element name. For example, a
				// child named PerformJob falls through to the unknown branch and is detached.
				if (strName.compareTo("performJob") == 0)
				{
					ret = executeSoapJob(strAppName, docSoap, nodeBody, nodeTask);
				}
				else if (strName.compareTo("performProcessStep") == 0)
				{
					ret = executeSoapStep(strAppName, docSoap, nodeBody,nodeTask);
				}
				else if (strName.compareTo("jobDesignerAdmin") == 0)
				{
					// Only admin requests receive the IECommUtilShell. The job and step handlers
					// work through the LoadManager and DBInfo singletons instead.
					ret = executeAdminRequest(data,strAppName,docSoap,nodeBody,nodeTask);
				}
				else
				{
					//
					// unknown request nodes are removed from the response
					//
					nodeTask.detach();
				}
			}
			catch(Exception ex)
			{
				// Handles anything a handler did not catch itself. ex.getMessage() may be null,
				// and then the detail element is left empty.
				createSoapFault(docSoap,nodeBody,"Exception caught executing job", ex.getMessage(), ex.getClass().toString(), 999);
			}

			nodeTask = null;
		}

		lstRequestNodes = null;

		if (DELoader2.getLogger().isOn(32))
		{
			StringBuffer sbTrace = new StringBuffer(256);
			double dTicksEnd = XMLHelpers.timer.getCalcTime();
			sbTrace.append(" Execution Time executeSoapRequest: ");
			sbTrace.append(XMLHelpers.timer.getFormattedTime(dTicksEnd - dTicksBegin));
			sbTrace.append(" Milliseconds");
			DELoader2.getLogger().log(32,CLASS_NAME,"executeSoapRequest()",sbTrace.toString());
			sbTrace = null;
		}

		return ret;
	}

	//------------------------------------------------------------------------
	/**
	* This routine will parse the XML document and process the request to
	* execute a job.
	*/
	private static int executeSoapJob(String strAppName, Document docSoap, Element nodeBody, Element nodePerformJob)
	{
		// Runs one performJob request. It reads the child settings, may override the shared DB
		// settings, loads the job, and runs it on a copied request node. It then replaces the
		// performJob element with a performJobResponse that holds the chosen output node and a
		// jobReturn. Any failure becomes a SOAP Fault instead. It always returns 0, so the outcome
		// is only visible in the XML.
		List     lstSRNodes = null;
		ReturnCode  rc = null;
		Job      jbWorkingJob = null;
		Element  nodeInput = null;
		Element  nodeJobDB = null;
		Element  nodeJobRequest = null;
		Element  nodeWhiteboard = null;
		Element  nodeResponse = null;
		String   strName = null;
		boolean  fLoadFromCache = true;
		double   dTicksBefore = 0;
		double   dTicksAfter = 0;
		StringBuffer sbTrace = new StringBuffer(256);
		String   strJobName = "";
		String   strRequestNodeName = "";
		String   strResponseNodeName = "";

		if ( DELoader2.getLogger().isOn(2) )
		{
			DELoader2.getLogger().log(2,CLASS_NAME,"executeSoapJob()","executeSoapJob()");
		}

		// Each recognised child overwrites the earlier value, so a repeated jobDB or jobName uses
		// its last occurrence. Missing text settings stay empty and a missing whiteboard stays
		// null.
		lstSRNodes = nodePerformJob.elements();
		int iSRNodes = lstSRNodes.size();

		for (int j = 0; j < iSRNodes; j++)
		{
			nodeInput = (Element)lstSRNodes.get(j);
			strName = nodeInput.getName();

			if (strName.compareTo("jobDB") == 0)
			{
				nodeJobDB = nodeInput;
			}
			else if (strName.compareTo("whiteboard") == 0)
			{
				nodeWhiteboard = nodeInput;
			}
			else if (strName.compareTo("jobName") == 0)
			{
				strJobName = nodeInput.getTextTrim();
			}
			else if (strName.compareTo("responseNodeName") == 0)
			{
				strResponseNodeName = nodeInput.getTextTrim();
			}
			else if (strName.compareTo("requestNodeName") == 0)
			{
				strRequestNodeName = nodeInput.getTextTrim();
			}

			nodeInput = null;
		}

		//
		// override environment for this instance if passed in soap
		//
		if (nodeJobDB != null)
		{
			// The DBInfo from getSharedDBInfo is changed in place. Each of name, userID and
			// password is applied only when its text is non-empty, so an empty or missing value
			// keeps the current setting.
			DBInfo info = DBInfo.getSharedDBInfo();
			String strVal = "";

			strVal = XMLHelpers.getNodeValue(nodeJobDB,"name");
			if (strVal.length() > 0)
			{
				info.setDatabase(strVal);

				if ( DELoader2.getLogger().isOn(2) )
				{
					DELoader2.getLogger().log(2,CLASS_NAME,"executeSoapJob()","Using DSN: " + strVal);
				}
			}
			strVal= "";

			strVal = XMLHelpers.getNodeValue(nodeJobDB,"userID");
			if (strVal.length() > 0)
			{
				info.setUserID(strVal);
			}

			strVal = "";
			strVal = XMLHelpers.getNodeValue(nodeJobDB,"password");
			if (strVal.length() > 0)
			{
				info.setPassword(strVal);
			}

			info = null;
		}

		try
		{
			Document docJobRequest = DocumentHelper.createDocument();
			String strLFC = "";

			// Only the value "no", in any letter case, turns the cache off. A missing attribute or
			// any other value keeps loading from the cache.
			strLFC = nodePerformJob.attributeValue("loadfromcache");
			if (strLFC != null)
			{
				if (strLFC.compareToIgnoreCase("no") == 0)
				{
					fLoadFromCache = false;
				}
			}

			// retrieveJob takes a "load new" flag, so the cache preference is inverted here:
			// loadfromcache="no" becomes fLoadNew = true.
			jbWorkingJob = retrieveJob(strAppName,strJobName,!fLoadFromCache);
			if (jbWorkingJob != null)
			{
				nodeJobRequest = null;

				//
				// look for the whiteboard as specified
				//
				nodeJobRequest = (strRequestNodeName.length() > 0) ? (Element)nodeWhiteboard.selectSingleNode(strRequestNodeName) : null;
				if (nodeJobRequest != null)
				{
					// The job gets a copy placed as the root of its own document. Whatever the job
					// does to it happens outside the SOAP document until the output is moved back
					// below.
					nodeJobRequest = nodeJobRequest.createCopy();
					docJobRequest.add(nodeJobRequest);
				}
				else
				{
					sbTrace.append("Request node ");
					sbTrace.append(strRequestNodeName);
					sbTrace.append(" not found for job: ");
					sbTrace.append(strJobName);
					sbTrace.append(" using whiteboard node");

					// The not-found message collected in sbTrace is written out only as the start
					// of the flag-32 timing line. When that flag is off, the text just stays in
					// the buffer.
					nodeJobRequest = nodeWhiteboard.createCopy();
					docJobRequest.add(nodeJobRequest);
				}

				if ( DELoader2.getLogger().isOn(2) )
				{
					DELoader2.getLogger().log(2,CLASS_NAME,"executeSoapJob()","Executing Job: " + strJobName);
				}

				if (DELoader2.getLogger().isOn(32))
				{
					dTicksBefore = XMLHelpers.timer.getCalcTime();
					sbTrace.append(" Tick Count Before Job Execution: ");
					sbTrace.append(XMLHelpers.timer.getFormattedTime(dTicksBefore));
					sbTrace.append(" Milliseconds");
					DELoader2.getLogger().log(32,CLASS_NAME,"executeSoapJob()",sbTrace.toString());
					clearBuffer(sbTrace);
				}

				// The output is later taken from this same copied node, so changes the job makes
				// to it are what comes back in the response. A null return code is treated as a
				// failed job.
				rc = jbWorkingJob.execute(nodeJobRequest);
				if (rc != null)
				{
					if (DELoader2.getLogger().isOn(32))
					{
						dTicksAfter = XMLHelpers.timer.getCalcTime();
						sbTrace.append(" Tick Count After Job Execution: ");
						sbTrace.append(XMLHelpers.timer.getFormattedTime(dTicksAfter));
						sbTrace.append(" Milliseconds");
						DELoader2.getLogger().log(32,CLASS_NAME,"executeSoapJob()",sbTrace.toString());
						clearBuffer(sbTrace);

						sbTrace.append("Job: ");
						sbTrace.append(strJobName);
						sbTrace.append(" Execution Time: ");
						sbTrace.append(XMLHelpers.timer.getFormattedTime(dTicksAfter - dTicksBefore));
						sbTrace.append(" Milliseconds");
						DELoader2.getLogger().log(32,CLASS_NAME,"executeSoapJob()",sbTrace.toString());
						clearBuffer(sbTrace);
					}

					// The request element leaves the body before the response element is added, so
					// the body ends up holding the response in its place.
					nodePerformJob.detach();

					nodeResponse = XMLHelpers.createNode(docSoap,nodeBody,"performJobResponse");
					if (nodeResponse != null)
					{
						Element nodeJobReturn = null;

						nodeJobReturn = XMLHelpers.createNode(docSoap,nodeResponse,"whiteboard");
						nodeInput = null;

						//
						// what is the name of the request
						//
						strName = nodeJobRequest.getName();
						if ((strName != null) && (strName.length() > 0))
						{
							//
							// use the request node if names match
							//
							if (strName.compareTo(strResponseNodeName) == 0)
							{
								//
								// use the request node is names match
								//
								nodeInput = nodeJobRequest;
							}
							else
							{
								//
								// look for the designated output node
								//
								nodeInput = (Element)nodeJobRequest.selectSingleNode(strResponseNodeName);
							}
						}
						else
						{
							//
							// look for the designated output node
							//
							nodeInput = (Element)nodeJobRequest.selectSingleNode(strResponseNodeName);
						}

						//
						// found the output node let's do it.
						//
						if (nodeInput != null)
						{
							//
							// remove the output node from the request document
							//
							nodeInput.detach();
							// The output node has just been detached from the request copy so it
							// can be added under the response whiteboard. A dom4j node cannot be
							// added while it still has a parent.
							nodeWhiteboard.detach();
						}
						else
						{
							// No output node matched. A warning attribute records this, and the
							// whole executed request copy is returned instead.
							clearBuffer(sbTrace);

							sbTrace.append("Response node");
							sbTrace.append(strResponseNodeName);
							sbTrace.append(" not found for job: ");
							sbTrace.append(strJobName);
							sbTrace.append(" using whiteboard node");
							//
							// else use the request node
							//
							nodeJobReturn.addAttribute("warning",sbTrace.toString());

							if ( DELoader2.getLogger().isOn(4) )
							{
								DELoader2.getLogger().log(4,CLASS_NAME,"executeSoapJob()",sbTrace.toString());
							}
							clearBuffer(sbTrace);

							nodeInput = nodeJobRequest;
							// Detaching frees the request copy from docJobRequest so it can be
							// added under the response whiteboard below.
							nodeInput.detach();
						}

						nodeJobReturn.add(nodeInput);
						nodeInput = null;

						//
						// setup the jobReturn node
						//
						nodeJobReturn = XMLHelpers.createNode(docSoap,nodeResponse,"jobReturn");
						XMLHelpers.createNode(docSoap,nodeJobReturn,"taskName").setText(rc.getObject());
						XMLHelpers.createNode(docSoap,nodeJobReturn,"description").setText(rc.getDescription());
						XMLHelpers.createNode(docSoap,nodeJobReturn,"value").setText(String.valueOf(rc.getCode()));
						nodeJobReturn = null;
					}
				}
				else
				{
					// A job that returns no ReturnCode is reported as a failed execution. The
					// request element is removed and only a Fault is left in the body.
					if (DELoader2.getLogger().isOn(32))
					{
						dTicksAfter = XMLHelpers.timer.getCalcTime();
						sbTrace.append(" Tick Count After Job Execution: ");
						sbTrace.append(XMLHelpers.timer.getFormattedTime(dTicksAfter));
						sbTrace.append(" Milliseconds");
						DELoader2.getLogger().log(32,CLASS_NAME,"executeSoapJob()",sbTrace.toString());
						clearBuffer(sbTrace);
						sbTrace.append("Job: ");
						sbTrace.append(strJobName);
						sbTrace.append(" Execution Time: ");
						sbTrace.append(XMLHelpers.timer.getFormattedTime(dTicksAfter - dTicksBefore));
						sbTrace.append(" Milliseconds");
						DELoader2.getLogger().log(32,CLASS_NAME,"executeSoapJob()",sbTrace.toString());
						clearBuffer(sbTrace);
					}

					if (DELoader2.getLogger().isOn(2))
					{
						DELoader2.getLogger().log(2,CLASS_NAME,"executeSoapJob()","Job did not provide return code");
					}

					nodePerformJob.detach();
					createSoapFault(docSoap,nodeBody,"Exception caught executing job: " + strJobName,"DecisionEngine", "Job Execution Failed", 999);
				}

				rc = null;
				jbWorkingJob = null;
			}
			else
			{
				// The job could not be loaded, from the cache or anew. The request element is
				// removed and the fault names the job that was asked for.
				if (DELoader2.getLogger().isOn(32))
				{
					dTicksAfter = XMLHelpers.timer.getCalcTime();
					sbTrace.append(" Tick Count After Load From Cache (Failed): ");
					sbTrace.append(XMLHelpers.timer.getFormattedTime(dTicksAfter));
					sbTrace.append(" Milliseconds");
					DELoader2.getLogger().log(32,CLASS_NAME,"executeSoapJob()",sbTrace.toString());
				}

				if ( DELoader2.getLogger().isOn(8) )
				{
					DELoader2.getLogger().log(8,CLASS_NAME,"executeSoapJob()","Job Not Loaded: " + strJobName);
				}

				nodePerformJob.detach();
				nodeResponse = (Element)nodePerformJob.selectSingleNode("//performJobResponse");
				if (nodeResponse != null)
				{
					nodeResponse.detach();
				}

				nodeResponse = null;
				createSoapFault(docSoap,nodeBody,"Job not found: " + strJobName,"DecisionEngine", "Job Execution Failed", 999);
			}
		} // end try
		catch (Exception e)
		{
			// Errors in this handler are logged together with the stack trace, and the whole SOAP
			// document is logged after the fault is added.
			if ( DELoader2.getLogger().isOn(8) )
			{
				DELoader2.getLogger().log(8,CLASS_NAME,"executeSoapJob()","Exception caught executing job: " + strJobName);
				DELoader2.getLogger().log(8,CLASS_NAME,"executeSoapJob()","Exception: " + e.toString());
				DELoader2.getLogger().log(8,CLASS_NAME,"executeSoapJob()",e);
			}

			//
			// remove the performJob node if it exists
			//
			nodePerformJob.detach();
			nodeResponse = (Element)nodePerformJob.selectSingleNode("//performJobResponse");
			if (nodeResponse != null)
			{
				nodeResponse.detach();
			}

			nodeResponse = null;

			// The job name is used as faultactor here, and the exception message, which may be
			// null, as detail.
			createSoapFault(docSoap,nodeBody,"Exception caught executing job: " + strJobName,strJobName, e.getMessage(),999);

			if ( DELoader2.getLogger().isOn(8) )
			{
				DELoader2.getLogger().log(8,CLASS_NAME,"executeSoapJob()",docSoap.asXML());
			}

		}

		// Always 0, whichever path was taken. Success or failure shows only in the response XML.
		return 0;
	}

	//------------------------------------------------------------------------
	/**
	* This routine will parse the XML document and process the request to
	* execute a process step.
	*/
	private static int executeSoapStep(String strAppName, Document docSoap, Element nodeBody, Element nodeProcessStep)
	{
		// Runs a single process step of a job, where executeSoapJob runs the whole job. The step
		// is found by processStepID in the job's step map and run on a copied request node. The
		// performProcessStep element is replaced by a performProcessStepResponse with the output
		// whiteboard and a return element. Trace flags 128 and 1024 can add job-trace and XML-stat
		// elements. It always returns 0.
		ProcessStep  ps = null;
		Job      jbWorkingJob = null;
		Element  nodeResponse = null;
		Element  nodeJobRequest = null;
		Element  nodeInput = null;
		Element  nodeJobDB = null;
		Element  nodeWhiteboard = null;
		ReturnCode  rc = null;
		String   strJobName = null;
		String   strStepName = null;
		String   strName = null;
		String   strResponseNodeName = null;
		String   strRequestNodeName = null;
		String   strLFC = null;

		boolean  fLoadFromCache = true;
		StringBuffer sbTrace = new StringBuffer(256);

		if (DELoader2.getLogger().isOn(2))
		{
			DELoader2.getLogger().log(2,CLASS_NAME,"executeSoapStep()","Begin");
		}

		Document docJobRequest = DocumentHelper.createDocument();
		// The settings are read by child name through getNodeValue. requestNodeName is later used
		// with length(), so it is treated as a string, not null.
		strJobName = XMLHelpers.getNodeValue(nodeProcessStep,"jobName");
		strStepName = XMLHelpers.getNodeValue(nodeProcessStep,"processStepID");
		strResponseNodeName = XMLHelpers.getNodeValue(nodeProcessStep,"responseNodeName");
		strRequestNodeName = XMLHelpers.getNodeValue(nodeProcessStep,"requestNodeName");

		if (DELoader2.getLogger().isOn(2))
		{
			DELoader2.getLogger().log(2,CLASS_NAME,"executeSoapStep()","JobName: " + strJobName);
			DELoader2.getLogger().log(2,CLASS_NAME,"executeSoapStep()","StepName: " + strStepName);
		}

		//
		// look for job db information passed in the soap request
		//
		nodeJobDB = (Element)nodeProcessStep.selectSingleNode("jobDB");
		if (nodeJobDB != null)
		{
			DBInfo info = DBInfo.getSharedDBInfo();

			strName = XMLHelpers.getNodeValue(nodeJobDB,"name");
			if (strName.length() > 0)
			{
				info.setDatabase(strName);

				if (DELoader2.getLogger().isOn(2))
				{
					DELoader2.getLogger().log(2,CLASS_NAME,"executeSoapStep()","Using DSN: " + strName);
				}
			}

			strName = "";
			strName = XMLHelpers.getNodeValue(nodeJobDB,"userID");
			if (strName.length() > 0)
			{
				info.setUserID(strName);
			}

			strName = "";
			strName = XMLHelpers.getNodeValue(nodeJobDB,"password");
			if (strName.length() > 0)
			{
				info.setPassword(strName);
			}
		}

		//
		// get the whiteboard node.
		//
		nodeWhiteboard = (Element)nodeProcessStep.selectSingleNode("whiteboard");
		// Same rule as for jobs: only loadfromcache="no", in any letter case, forces a fresh load.
		strLFC = nodeProcessStep.attributeValue("loadfromcache");
		if (strLFC != null)
		{
			if (strLFC.compareToIgnoreCase("no") == 0)
			{
				fLoadFromCache = false;
			}
		}

		//
		// if the job was retrieved, get the step
		//
		jbWorkingJob = retrieveJob(strAppName,strJobName,!fLoadFromCache);
		if (jbWorkingJob != null)
		{
			if (DELoader2.getLogger().isOn(2))
			{
				DELoader2.getLogger().log(2,CLASS_NAME,"executeSoapStep()","Get ProcessStep: " + strStepName);
			}

			// The step is looked up by the processStepID text in the job's step map. An unknown ID
			// gives null and leads to the "ProcessStep not found" fault.
			ps = (ProcessStep)jbWorkingJob.getProcessSteps().get(strStepName);
		}

		//
		// if step is not null and whiteboard exists, do it.
		//
		if ((ps != null) && (nodeWhiteboard != null))
		{
			// Both the step and a whiteboard child are needed. If either is missing, the method
			// writes the not-found fault at the end instead.
			if (DELoader2.getLogger().isOn(2))
			{
				DELoader2.getLogger().log(2,CLASS_NAME,"executeSoapStep()","Step retrieved");
				DELoader2.getLogger().log(2,CLASS_NAME,"executeSoapStep()","strRequestNodeName: " + strRequestNodeName);
			}

			// As with jobs, an empty requestNodeName or an XPath that finds nothing falls back to
			// a copy of the whole whiteboard. Here the fallback is logged under flag 4.
			nodeJobRequest = (strRequestNodeName.length() > 0) ? (Element)nodeWhiteboard.selectSingleNode(strRequestNodeName) : null;
			if (nodeJobRequest != null)
			{
				//
				// found the input node. Create a clone of it an give it to the step as the whiteboard
				//
				nodeJobRequest = nodeJobRequest.createCopy();
				docJobRequest.add(nodeJobRequest);
			}
			else
			{
				sbTrace.append("Request node: [");
				sbTrace.append(strRequestNodeName);
				sbTrace.append("] not found for process step: ");
				sbTrace.append(strStepName);

				if ( DELoader2.getLogger().isOn(4) )
				{
					DELoader2.getLogger().log(4,CLASS_NAME,"executeSoapStep()",sbTrace.toString());
				}

				//
				// didn't find the input node. give the node the whole whiteboard as the whiteboard
				//
				nodeJobRequest = nodeWhiteboard.createCopy();
				docJobRequest.add(nodeJobRequest);
			}

			//
			// setup try block for execution of step.
			//
			try
			{
				if (DELoader2.getLogger().isOn(2))
				{
					DELoader2.getLogger().log(2,CLASS_NAME,"executeSoapStep()","step.execute()");
				}

				// The step runs against the copy that is the root of docJobRequest. The output is
				// then taken from that copy.
				rc = ps.execute(nodeJobRequest);
				if (rc != null)
				{
					if (DELoader2.getLogger().isOn(2))
					{
						String strMsg = "Step: " + rc.getObject() + " Executed: rc = " + String.valueOf(rc.getCode()) + " " + rc.getDescription();
						DELoader2.getLogger().log(2,CLASS_NAME,"executeSoapStep()",strMsg);
					}

					// The request element is removed before the response element is created or
					// looked up in the body.
					nodeProcessStep.detach();
					nodeResponse = XMLHelpers.getCreateNode(docSoap,nodeBody,"performProcessStepResponse");
					if (nodeResponse != null)
					{
						Element nodeJobReturn = null;
						Element nodeSoapWhiteboard = null;

						//
						// create the output whiteboard node
						//
						nodeSoapWhiteboard = XMLHelpers.getCreateNode(docSoap,nodeResponse,"whiteboard");
						nodeInput = null;

						//
						// what is the name of the request
						//
						strName = nodeJobRequest.getName();
						// Same output choice as for jobs. The request copy is used as a whole when
						// its name equals responseNodeName; otherwise responseNodeName is
						// evaluated as an XPath inside it.
						if ((strName != null) && (strName.length() > 0))
						{
							//
							// use the request node if names match
							//
							if (strName.compareTo(strResponseNodeName) == 0)
							{
								//
								// use the request node is names match
								//
								nodeInput = nodeJobRequest;
							}
							else
							{
								//
								// look for the designated output node
								//
								nodeInput = (Element)nodeJobRequest.selectSingleNode(strResponseNodeName);
							}
						}
						else
						{
							//
							// look for the designated output node
							//
							nodeInput = (Element)nodeJobRequest.selectSingleNode(strResponseNodeName);
						}

						//
						// found the output node let's do it.
						//
						if (nodeInput != null)
						{
							nodeInput.detach();
						}
						else
						{
							// The fallback returns the root of docJobRequest, which is the same
							// executed request copy. It is detached first so it can be added under
							// the response whiteboard.
							clearBuffer(sbTrace);

							sbTrace.append("Response node");
							sbTrace.append(strResponseNodeName);
							sbTrace.append(" not found for process step: ");
							sbTrace.append(strStepName);
							//
							// else use the request node
							//
							nodeSoapWhiteboard.addAttribute("warning",sbTrace.toString());

							//
							// use the whole node
							//
							nodeInput = docJobRequest.getRootElement();

							//
							// detach it from the document
							//
							nodeInput.detach();

							if ( DELoader2.getLogger().isOn(4) )
							{
								DELoader2.getLogger().log(4,CLASS_NAME,"executeSoapStep()",sbTrace.toString());
							}
						}

						nodeSoapWhiteboard.add(nodeInput);

						nodeInput = null;
						docJobRequest = null;
						nodeSoapWhiteboard = null;

						//
						// setup the jobReturn node
						//
						nodeJobReturn = XMLHelpers.getCreateNode(docSoap,nodeResponse,"return");
						// Steps answer with a return element that has only description and value.
						// The job handler's jobReturn also carries a taskName.
						XMLHelpers.getCreateNode(docSoap,nodeJobReturn,"description").setText(rc.getDescription());
						XMLHelpers.getCreateNode(docSoap,nodeJobReturn,"value").setText(String.valueOf(rc.getCode()));
						nodeJobReturn = null;

						// With flag 128, the stored JobTrace list is copied out as taskInfo
						// elements, newest first.
						if (DELoader2.getLogger().isOn(128))
						{
							Element nodeTraceXML;
							nodeTraceXML = nodeResponse.addElement("jobTrace");
							if (nodeTraceXML != null)
							{
								//
								// add up to the last 50 task infos, newest first
								//
								ArrayList alTrace = (ArrayList)DELoader2.getData("JobTrace");
								int    iLast  = 0;
								int    iTrace = alTrace == null ? 0 : alTrace.size();
								int    iStart = 0;

								iLast = 50;
								// The start index keeps at most 50 entries. With 120 entries,
								// iStart is 70 and indexes 119 down to 70 are added. With 10
								// entries, all ten are added. A missing list gives zero entries.
								iStart = iTrace > iLast ? iTrace - iLast : 0;

								for ( int i = iTrace-1; i >= iStart; i-- )
								{
									addTaskInfo(nodeTraceXML,(TaskInfo)alTrace.get(i));
								}

								alTrace = null;
								nodeTraceXML = null;
							}
						}

						// With flag 1024, the string stored under XPathGen is placed as text in an
						// xmlStats element.
						if (DELoader2.getLogger().isOn(1024))
						{
							Element nodeStatsXML;
							nodeStatsXML = nodeResponse.addElement("xmlStats");
							if (nodeStatsXML != null)
							{
								nodeStatsXML.setText( (String) DELoader2.getData("XPathGen") );
							}
						}
					}
				}
				else
				{
					// No ReturnCode counts as failure. In this call the step ID is passed as
					// faultstring and the message as faultactor.
					if (DELoader2.getLogger().isOn(8))
					{
						DELoader2.getLogger().log(8,CLASS_NAME,"executeSoapStep()","Step execution failed");
					}

					nodeProcessStep.detach();
					createSoapFault(docSoap,nodeBody,strStepName,"Exception caught executing process step: " + strStepName, "ProcessStep Execution Failed", 999);
				}
			} // end try
			catch (Exception e)
			{
				//
				// remove the performProcessStep node if it exists
				//
				nodeProcessStep.detach();
				// The request element is removed and a Fault carrying the exception message is
				// added. The exception is then logged under flag 8.
				nodeResponse = null;
				nodeResponse = (Element)nodeProcessStep.selectSingleNode("//performProcessStepResponse");
				if (nodeResponse != null)
				{
					nodeResponse.detach();
				}

				nodeResponse = null;
				createSoapFault(docSoap,nodeBody,"Exception caught executing process step: " + strStepName,"DecisionEngine", e.getMessage(), 999);

				if (DELoader2.getLogger().isOn(8))
				{
					DELoader2.getLogger().log(8,CLASS_NAME,"executeSoapStep()","Exception caught: " + e.toString());
					DELoader2.getLogger().log(8,CLASS_NAME,"executeSoapStep()",e);
				}
			}

			nodeResponse = null;
			nodeJobRequest = null;
		}
		else
		{
			//
			// step was not present or whiteboard was null
			//
			if (DELoader2.getLogger().isOn(8))
			{
				DELoader2.getLogger().log(8,CLASS_NAME,"executeSoapStep()","step == null");
			}

			// One fault covers a job that failed to load, an unknown step ID, and a missing
			// whiteboard.
			createSoapFault(docSoap,nodeBody,"ProcessStep not found", "DecisionEngine", "ProcessStep " + strStepName + " not found in job " + strJobName + " or job did not load properly", 999);
		}

		docJobRequest = null;
		nodeProcessStep = null;
		// Always 0. The result of the step is visible only in the response XML.
		return 0;
	}

	//-------------------------------------------------------------------------
	/**
	* Performs the job designer admin action named by the action attribute
	* and adds a jobReturn node with the result.
	*/
	private static int executeAdminRequest(IECommUtilShell data, String strClient, Document docSoap, Element nodeBody, Element nodeJobDesignerAdmin)
	{
		// Performs one job designer admin action, named by the action attribute. The result is
		// written as a jobReturn element with description and value, placed inside the request
		// element itself, which stays in the body. With no action or an unknown action, the value
		// stays 0 and the description stays null.
		String  strValue    = null;
		int   iReturnValue  = 0;
		String  strReturnDesc = null;
		Element nodeJobReturn = null;
		Element nodeWhiteboard= null;
		Element nodeConfig  = null;
		Element nodeNSCFG   = null;
		Element nodeAppCFG  = null;

		// The jobReturn is added before the action is read, so every admin request gets one, even
		// when the action is missing.
		nodeJobReturn = nodeJobDesignerAdmin.addElement("jobReturn");

		// The action name is matched ignoring letter case. The action attribute is removed so it
		// does not come back in the response.
		strValue = nodeJobDesignerAdmin.attributeValue("action");
		if (strValue != null)
		{
			//
			// this is just a marker element. we don't need to return it.
			//
			XMLHelpers.removeAttribute(nodeJobDesignerAdmin,"action");

			//
			// get the action
			//
			if (strValue.equalsIgnoreCase("clearJobCache") == true)
			{
				try
				{
					Iterator iter = StorageUtils.storedDataIterator(data);
					ArrayList arNodes = null;
					String strKey = "";

					// Empties the job cache singleton, then clears in place every stored list
					// whose key starts with "LOADER:". The keys stay in storage, with empty lists.
					JobCache.getSingleton().clear();
					if (iter != null)
					{
						while( iter.hasNext() )
						{
							strKey = (String)iter.next();
							if (strKey.startsWith("LOADER:"))
							{
								arNodes = (ArrayList)StorageUtils.getStoredData(data,strKey);
								if (arNodes != null)
								{
									arNodes.clear();
								}
							}
						}
					}

					// Reports 0 whether or not any LOADER: lists existed. Any exception while
					// clearing reports 999 with the exception text.
					strReturnDesc = "The job cache was cleared.";
					iReturnValue = 0;
				}
				catch(Exception ex)
				{
					strReturnDesc = "Exception caught clearing the job cache: " + ex.toString();
					iReturnValue = 999;
				}
			}
			else if (strValue.equalsIgnoreCase("clearGlobalCache") == true)
			{
				// Goes through the stored data keys once. Config, file and XSL cache entries are
				// removed, while loader lists are emptied but kept. The job cache singleton is not
				// cleared by this action.
				Iterator iter = StorageUtils.storedDataIterator(data);
				ArrayList arNodes = null;
				String strKey = "";
				if (iter != null)
				{
					while( iter.hasNext() )
					{
						strKey = (String)iter.next();
						if (strKey.startsWith("CONFIG:"))
						{
							// Entries are removed through the iterator, so keys can be dropped
							// while the loop is still going through them.
							iter.remove();
						}
						else if (strKey.startsWith("FILECACHE:"))
						{
							iter.remove();
						}
						else if (strKey.startsWith("XSLCACHE:"))
						{
							iter.remove();
						}
						else if (strKey.startsWith("LOADER:"))
						{
							arNodes = (ArrayList)StorageUtils.getStoredData(data,strKey);
							if (arNodes != null)
							{
								arNodes.clear();
							}
						}
					}

					// Session map entries are cleaned only when an iterator was available. A null
					// iterator reports code 1 and touches nothing.
					DELoader2.cleanSessionMapEntries();

					strReturnDesc = "Global cache was cleared.";
					iReturnValue  = 0;
				}
				else
				{
					strReturnDesc = "There were no items found in the global cache.";
					iReturnValue  = 1;
				}
			}
			else if (strValue.equalsIgnoreCase("setServletConfig") == true)
			{
				// Needs a storeSession attribute. Without one, nothing changes and code 1 is
				// returned.
				String strStoreSessions = nodeJobDesignerAdmin.attributeValue("storeSession");
				if (strStoreSessions != null)
				{
					XMLHelpers.removeAttribute(nodeJobDesignerAdmin,"storeSession");

					//
					// set whether we should store sessions
					//
					if (data != null)
					{
						// The raw attribute text is stored as STORESESSIONS, but only when shared
						// data was supplied. The session clearing below still happens when data is
						// null.
						data.setAppCfgParameter("STORESESSIONS",strStoreSessions,true);
					}

					boolean fStore = false;
					// Any value that checkStringForBoolean does not accept as true clears the
					// stored sessions straight away.
					fStore = StrUtils.checkStringForBoolean(strStoreSessions);
					if (fStore == false)
					{
						DELoader2.clearStoredSessions();
					}

					strReturnDesc = "The Store Session parameter was set to: " + Boolean.toString(fStore);
					iReturnValue  = 0;
				}
				else
				{
					strReturnDesc = "No servlet config paramaters were specified.";
					iReturnValue  = 1;
				}
			}
			else if (strValue.equalsIgnoreCase("setTraceFlags") == true)
			{
				String strTraceFlags = null;
				strTraceFlags = nodeJobDesignerAdmin.attributeValue("traceFlags");
				if (strTraceFlags != null)
				{
					XMLHelpers.removeAttribute(nodeJobDesignerAdmin,"traceFlags");

					// The traceFlags text goes directly to the logger, which changes which isOn
					// checks pass for every later request.
					DELoader2.getLogger().setTraceLevel(strTraceFlags);

					strReturnDesc = "Trace flags were set";
					iReturnValue  = 0;
				}
				else
				{
					strReturnDesc = "Trace flags not set. No trace flags were provided.";
					iReturnValue  = 1;
				}
			}
			else if (strValue.equalsIgnoreCase("getTraceFlags") == true)
			{
				// The current trace level is returned as text in jobReturn/whiteboard/traceFlags.
				nodeWhiteboard = nodeJobReturn.addElement("whiteboard");
				nodeWhiteboard = nodeWhiteboard.addElement("traceFlags");

				nodeWhiteboard.setText( DELoader2.getLogger().getTraceLevel() );

				strReturnDesc = "Trace flags were retrieved";
				iReturnValue  = 0;
			}
			else if (strValue.equalsIgnoreCase("getNSCFG") == true)
			{
				nodeWhiteboard = nodeJobReturn.addElement("whiteboard");

				nodeNSCFG = Core.configDoc.getElement();
				// A clone is returned so the live configuration element is not moved out of its
				// own document when it is added to the response.
				nodeAppCFG = (Element)nodeNSCFG.clone();

				nodeWhiteboard.add(nodeAppCFG);

				strReturnDesc = "NSCFG was retrieved";
				iReturnValue  = 0;
			}
			else if (strValue.equalsIgnoreCase("evalInvokeJob") == true)
			{
				String strWhiteboardNode = "";
				Element nodeRequest = null;

				nodeWhiteboard = nodeJobReturn.addElement("whiteboard");

				// whiteboardNode is an XPath evaluated relative to the admin element. If the
				// attribute is missing or matches nothing, the action reports code 1.
				strWhiteboardNode = nodeJobDesignerAdmin.attributeValue("whiteboardNode");
				nodeRequest = (Element)nodeJobDesignerAdmin.selectSingleNode( strWhiteboardNode );

				nodeConfig = (Element)nodeJobDesignerAdmin.selectSingleNode("config");
				if (nodeConfig != null && nodeRequest != null)
				{
					// Both the config and request nodes leave the admin element, so they are not
					// echoed in the response and can be reparented.
					nodeConfig.detach();
					nodeRequest.detach();

					try
					{
						Element nodeNew = null;
						InvokeJobParser processor = null;
						Document docWhiteboard = null;

						processor  = new InvokeJobParser();
						docWhiteboard = DocHelper.createDocument();

						// The request node becomes the root of a document of its own before the
						// parser evaluates it.
						docWhiteboard.setRootElement( nodeRequest );
						processor.init(nodeConfig);
						// The parser is initialised from the config node before it evaluates the
						// request. Its public fields then hold the results copied out below.
						processor.evalInvokeJob(data, nodeRequest);

						//
						// setup the jobReturn node
						//
						nodeNew = nodeWhiteboard.addElement("appName");
						nodeNew.setText( processor.m_strAppName );

						nodeNew = nodeWhiteboard.addElement("jobName");
						nodeNew.setText( processor.m_strJobName );

						nodeNew = nodeWhiteboard.addElement("whiteboardNode");
						nodeNew.setText( processor.m_strWhiteboard );

						nodeNew = nodeWhiteboard.addElement("async");
						nodeNew.setText( Boolean.toString(processor.m_fAsync) );

						docWhiteboard = null;

						iReturnValue = 0;
						strReturnDesc = "Job Execution was evaluated";
					}
					catch(Exception ex)
					{
						if (DELoader2.getLogger().isOn(8))
						{
							DELoader2.getLogger().log(8,CLASS_NAME,"evalInvokeJob()",ex);
						}

						iReturnValue = 999;
						strReturnDesc = "Exception caught: " + ex.toString();
					}
				}
				else
				{
					// Reported with code 1 when either the config child or the node picked by
					// whiteboardNode is missing.
					strReturnDesc = "Job execution not evaluated. The config or whiteboard node was not provided.";
					iReturnValue  = 1;
				}
			}
			else if (strValue.equalsIgnoreCase("deployJob") == true)
			{
				// The job's file name is jobName plus ".xml", written under the XMLFileLoader path
				// configured for this application.
				String strJobName = nodeJobDesignerAdmin.attributeValue("jobName");

				try
				{
					String     strJobPath  = "";
					Element    nodeJob    = null;
					nodeNSCFG       = Core.configDoc.getElement();
					// The first child element of the admin request is taken as the job definition
					// to write.
					nodeJob = (Element)nodeJobDesignerAdmin.selectSingleNode("./*");
					// The target folder is the configinfo of the loader entry whose app equals
					// strClient and whose class is the XML file loader. An empty result means no
					// folder is configured.
					strJobPath  = XMLHelpers.getNSConfigValueOf(data,nodeNSCFG,"//loaders/loader[app='" + strClient + "'][class='com.milavik.de.contact.loaders.XMLFileLoader']/configinfo");

					if (DELoader2.getLogger().isOn(2))
					{
						DELoader2.getLogger().log(2,CLASS_NAME,"executeAdminRequest()","Client: " + strClient);
						DELoader2.getLogger().log(2,CLASS_NAME,"executeAdminRequest()","JobName: " + strJobName);
						DELoader2.getLogger().log(2,CLASS_NAME,"executeAdminRequest()","JobPath: " + strJobPath);
						DELoader2.getLogger().log(2,CLASS_NAME,"executeAdminRequest()","Job: " + nodeJob.asXML());
					}

					if (strJobPath.length() == 0)
					{
						//
						// did not find the job path
						//
						iReturnValue = 999;
						strReturnDesc = "Did not find the job path for client: " + strClient;
						if (DELoader2.getLogger().isOn(8))
						{
							DELoader2.getLogger().log(8,CLASS_NAME,"executeAdminRequest()",strReturnDesc);
						}
					}
					else if (!isInJobFolder(strJobPath, strJobName + ".xml"))
					{
						// Rejects names whose resolved path leaves the job folder. For example, a
						// job name of "../other" is refused with code 999 and nothing is written.
						iReturnValue = 999;
						strReturnDesc = "Invalid job name: " + strJobName;
						if (DELoader2.getLogger().isOn(8))
						{
							DELoader2.getLogger().log(8,CLASS_NAME,"executeAdminRequest()",strReturnDesc);
						}
					}
					else if (nodeJob != null)
					{
						nodeJob.detach();
						// The return code of writeFile becomes the action's result code: 0 means
						// deployed, and anything else means failed. If the request had no child
						// element, nothing is written and the description stays null.
						iReturnValue = FileHelpers.writeFile(strJobPath + strJobName + ".xml",nodeJob.asXML().getBytes(), true);
						if (iReturnValue == 0)
						{
							strReturnDesc = "Successfully deployed " + strJobName;
						}
						else
						{
							strReturnDesc = "Failed to deploy " + strJobName;
						}
					}
				}
				catch(Exception ex)
				{
					if (DELoader2.getLogger().isOn(8))
					{
						DELoader2.getLogger().log(8,CLASS_NAME,"executeAdminRequest()","Exception caught while deploying job " + ex.toString());
						DELoader2.getLogger().log(8,CLASS_NAME,"executeAdminRequest()",ex);
					}
					iReturnValue = 999;
					strReturnDesc = "Exception caught deploying job: " + strJobName + " " + ex.toString();
				}
			}
		}

		//
		// setup the jobReturn node
		//
		XMLHelpers.createNode(nodeJobReturn,"description",strReturnDesc);
		XMLHelpers.createNode(nodeJobReturn,"value",String.valueOf(iReturnValue));

		// The same code is written into the value element and returned, for example 1 for "Trace
		// flags not set".
		return iReturnValue;
	}

	//------------------------------------------------------------------------
	/**
	* Checks that the file named by the job path and file name lies within the job folder.
	*/
	private static boolean isInJobFolder(String strJobPath, String strFileName) throws IOException
	{
		// Works out the folder implied by strJobPath and checks that jobPath plus the file name
		// resolves to a location inside it. Both sides use the same plain concatenation as the
		// deploy write. For example, "/jobs/" with "a.xml" passes, but "/jobs/" with "../x.xml"
		// resolves to "/x.xml" and fails.
		File fileBase = new File(strJobPath);
		// A path that does not end in a separator is treated as a folder plus a file-name prefix.
		// For "/jobs/pre_", the base is "/jobs" and the target is "/jobs/pre_a.xml".
		if (!strJobPath.endsWith("/") && !strJobPath.endsWith(File.separator))
		{
			fileBase = fileBase.getAbsoluteFile().getParentFile();
		}
		if (fileBase == null)
		{
			return false;
		}
		// Canonical forms resolve ".." segments and links on both sides, so the parent comparison
		// below works on real locations.
		fileBase = fileBase.getCanonicalFile();

		File fileTarget = new File(strJobPath + strFileName).getCanonicalFile();
		// Walks up every ancestor of the target. A file in a subfolder of the base still counts as
		// inside the folder.
		for (File f = fileTarget.getParentFile(); f != null; f = f.getParentFile())
		{
			if (f.equals(fileBase))
			{
				return true;
			}
		}
		return false;
	}

	//------------------------------------------------------------------------
	/**
	* This function will report a soap exception to the user.
	*/
	private static void createSoapFault(Document doc, Element nodeBody, String strFaultString, String strFaultActor, String strDetailString, int iFaultCode)
	{
		// Writes a Fault element with faultstring, faultactor, detail and faultcode into the given
		// body. It first removes the first performJob and the first performProcessStep found
		// anywhere in the document, so the response does not echo the request. nodeBody must not
		// be null.
		Element nodeFault = null;
		Element nodeNew = null;
		Element nodePerformJob = null;

		if ( DELoader2.getLogger().isOn(8) )
		{
			DELoader2.getLogger().log(8,CLASS_NAME,"createSoapFault()","Creating soap fault node(s)");
			DELoader2.getLogger().log(8,CLASS_NAME,"createSoapFault()",strFaultString);
		}

		nodePerformJob = (Element)doc.selectSingleNode("//performJob");
		if (nodePerformJob != null)
		{
			nodePerformJob.detach();
			nodePerformJob = null;
		}

		nodePerformJob = (Element)doc.selectSingleNode("//performProcessStep");
		if (nodePerformJob != null)
		{
			nodePerformJob.detach();
		}

		nodePerformJob = null;

		//
		// get the fault node any time it is used. In the case of job execution,
		// the performJob actions request nodes are removed when their performJob
		// node is deleted.
		//
		nodeFault = XMLHelpers.getCreateNode(doc,nodeBody,"Fault");

		if (nodeFault != null)
		{
			// A null fault string or detail leaves that element empty, while the code is always
			// written as a number.
			nodeNew   = XMLHelpers.getCreateNode(doc,nodeFault,"faultstring");
			if ((nodeNew != null) && (strFaultString != null))
			{
				nodeNew.setText(strFaultString);
			}

			nodeNew   = XMLHelpers.getCreateNode(doc,nodeFault,"faultactor");
			if (nodeNew != null)
			{
				if (strFaultActor != null)
				{
					nodeNew.setText(strFaultActor);
				}
				else
				{
					// A null actor is replaced with a fixed placeholder, so faultactor is never
					// empty.
					nodeNew.setText("Actor not provided");
				}
			}

			nodeNew   = XMLHelpers.getCreateNode(doc,nodeFault,"detail");
			if ((nodeNew != null) && (strDetailString != null))
			{
				nodeNew.setText(strDetailString);
			}

			nodeNew   = XMLHelpers.getCreateNode(doc,nodeFault,"faultcode");
			if (nodeNew != null)
			{
				nodeNew.setText(String.valueOf(iFaultCode));
			}
		}

		nodeFault = null;
		nodeNew = null;
	}

	//------------------------------------------------------------------------
	/**
	* This function will report a soap exception to the user.
	*/
	public static Document createSoapFault(String strFaultString, String strFaultActor, String strDetailString, int iFaultCode)
	{
		// Builds a new SOAP 1.1 envelope with an empty Body and fills in a Fault through the
		// overload above. Returns null if that fixed text somehow fails to parse.
		Document doc = null;
		Element nodeBody = null;
		StringBuffer sb = new StringBuffer(1024);

		if ( DELoader2.getLogger().isOn(2) )
		{
			DELoader2.getLogger().log(2,CLASS_NAME,"createSoapFault()","Creating soap fault node(s)");
		}

		sb.append("<?xml version=\"1.0\"?>");
		sb.append("<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\" SOAP:encodingStyle=\"http://schema.xmlsoap.org/soap/encoding/\">");
		sb.append("<SOAP:Body />");
		sb.append("</SOAP:Envelope>");

		try {
			// The body is found by its SOAP prefix, which is declared on the envelope in the text
			// built above.
			doc = DocumentHelper.parseText( sb.toString() );

			nodeBody = (Element)doc.selectSingleNode("//SOAP:Body");
			if (nodeBody == null) {
				System.out.println("nodeBody == null");
			}
			createSoapFault(doc, nodeBody, strFaultString, strFaultActor, strDetailString, iFaultCode);
		}
		catch (DocumentException e)
		{
			if (DELoader2.getLogger().isOn(8))
			{
				DELoader2.getLogger().log(8,CLASS_NAME,"createSoapFault()","DocumentException caught: " + e.toString());
			}
		}

		sb = null;

		return doc;
	}

	//------------------------------------------------------------------------
	/**
	* This function return a Job instance by looking for it in the storage data space.
	*/
	public static Job retrieveJob(String strAppName, String strJobName, boolean fLoadNew)
	{
		// Asks the LoadManager singleton for the job. fLoadNew true asks it not to use its cache.
		// The load is always timed, but the time is logged only under flag 32. Returns null when
		// the job cannot be loaded, and both handlers turn that into a fault.
		Job    jbWorkingJob = null;
		LoadManager loader      = null;
		double  dTicksBefore   = 0;
		double  dTicksAfter    = 0;

		loader   = LoadManager.getSingleton();
		jbWorkingJob = null;

		if (DELoader2.getLogger().isOn(2))
		{
			DELoader2.getLogger().log(2,CLASS_NAME,"retrieveJob()","AppName: " + strAppName );
			DELoader2.getLogger().log(2,CLASS_NAME,"retrieveJob()","JobName: " + strJobName );

			if (fLoadNew)
			{
			DELoader2.getLogger().log(2,CLASS_NAME,"retrieveJob()","Not loading job from cache");
			}
			else
			{
			DELoader2.getLogger().log(2,CLASS_NAME,"retrieveJob()","Loading job from cache");
			}
		}

		//
		// load the job
		//
		dTicksBefore = XMLHelpers.timer.getCalcTime();
		// The timer is read before and after this call in every case. A failed load still reports
		// how long it took.
		jbWorkingJob = (Job)loader.retrieve(strAppName, strJobName, fLoadNew);
		if (jbWorkingJob != null)
		{
			dTicksAfter = XMLHelpers.timer.getCalcTime();
			if (DELoader2.getLogger().isOn(2))
			{
				DELoader2.getLogger().log(2,CLASS_NAME,"retrieveJob()","Loaded Job: " + jbWorkingJob.getName());
			}
		}
		else
		{
			dTicksAfter = XMLHelpers.timer.getCalcTime();
			if (DELoader2.getLogger().isOn(8))
			{
				DELoader2.getLogger().log(8,CLASS_NAME,"retrieveJob()","Failed to load job: " + strJobName);
			}
		}

		//
		// notify user of performance time.
		//
		if ( DELoader2.getLogger().isOn(32) )
		{
			StringBuffer sbTrace = new StringBuffer(64);
			sbTrace.append("Load Job Time: ");
			sbTrace.append(XMLHelpers.timer.getFormattedTime(dTicksAfter - dTicksBefore));
			sbTrace.append(" Milliseconds");
			DELoader2.getLogger().log(32,CLASS_NAME,"retrieveJob()",sbTrace.toString());
			sbTrace = null;
		}

		loader = null;

		return jbWorkingJob;
	}

	//------------------------------------------------------------------------
	/**
	* This function resets the string buffer size t0 0, for reuse.
	*/
	protected static void clearBuffer(StringBuffer sb)
	{
		// Empties the buffer while keeping its capacity, so the trace message builder can be
		// reused between log lines.
		sb.delete(0,sb.length());
	}

	//------------------------------------------------------------------------
	/**
	* Call this function when you are done your DOM done. Calling this function
	* after a new Document call will wipe all the values out.
	*/
	public static void dispose(Document docParent)
	{
		// Blanks the text of every element under the root. The document must have a root element.
		Element nodeDoc = docParent.getRootElement();
		dispose(nodeDoc);
		nodeDoc = null;
	}

	//------------------------------------------------------------------------
	/**
	* This function is a prep for the nullchildren function. will check to see
	* if the current parent has children, if it does call nullchildren.
	*/
	final static protected void dispose(Element nodeParent)
	{
		// The recursive walk runs only for elements that have children. A leaf root is left
		// untouched.
		if (hasChildren(nodeParent))
		{
			nullChildren(nodeParent);
		}
	}

	//------------------------------------------------------------------------
	/**
	* This function will detect if a parent has any children.
	*/
	static protected boolean hasChildren(Element nodeParent)
	{
		// Only element children count. Text or comment content alone gives false.
		return(nodeParent.elements().size() > 0 ? true : false);
	}

	//------------------------------------------------------------------------
	/**
	* This function should be wrapped by dispose to protect you from yourself!
	*/
	static protected void nullChildren(Element nodeParent)
	{
		Element currentNode = null;

		// Depth-first: the children of each element are handled before its own text is set to
		// empty. The element passed in keeps its own text.
		Iterator iter = nodeParent.elementIterator();
		while( iter.hasNext() )
		{
			currentNode = (Element)iter.next();
			if ( hasChildren( currentNode ) )
			{
				nullChildren( currentNode );
			}

			currentNode.setText("");
			currentNode = null;
		}
	}

	private static void addTaskInfo(Element nodeTrace, TaskInfo tiNode )
	{
		// Writes one taskInfo element with jobName, taskName, stepID, duration and, when present,
		// a returnCode with task, code and description. The trace builder in executeSoapStep calls
		// it once per entry.
		Element  nodeChild = null;
		Element  nodeTaskInfo = null;
		Element  nodeReturnCode = null;
		ReturnCode rcTaskInfo = null;

		//
		// create a TaskInfo node to hold portions of the TaskInfo Object
		//
		nodeTaskInfo = nodeTrace.addElement("taskInfo");
		if (nodeTaskInfo != null)
		{
			//
			// add the job name
			//
			nodeChild = nodeTaskInfo.addElement("jobName");
			if (nodeChild != null)
			{
				nodeChild.setText( tiNode.getJobName() );
			}

			//
			// add the task name
			//
			nodeChild = nodeTaskInfo.addElement("taskName");
			if (nodeChild != null)
			{
				nodeChild.setText( tiNode.getTaskName() );
			}

			//
			// add the step id
			//
			nodeChild = nodeTaskInfo.addElement("stepID");
			if (nodeChild != null)
			{
				nodeChild.setText( tiNode.getStepID() );
			}

			//
			// add the Milliseconds it took to execute the task
			//
			nodeChild = nodeTaskInfo.addElement("duration");
			if (nodeChild != null)
			{
				nodeChild.setText( String.valueOf(tiNode.getDuration()) );
			}

			//
			// add the ReturnCode Object for the task
			//
			rcTaskInfo = tiNode.getReturnCode();
			// A task without a ReturnCode gets no returnCode element at all, rather than an empty
			// one.
			if (rcTaskInfo != null)
			{
				nodeReturnCode = nodeTaskInfo.addElement("returnCode");
				if (nodeReturnCode != null)
				{
					//
					// add the return code object
					//
					nodeChild = nodeReturnCode.addElement("task");
					if (nodeChild != null)
					{
						// String.valueOf turns a null task object into the text "null" instead of
						// failing.
						nodeChild.setText( String.valueOf(rcTaskInfo.getObject()) );
					}

					//
					// add the return code
					//
					nodeChild = nodeReturnCode.addElement("code");
					if (nodeChild != null)
					{
						nodeChild.setText( String.valueOf(rcTaskInfo.getCode()) );
					}

					//
					// add the return description
					//
					nodeChild = nodeReturnCode.addElement("description");
					if (nodeChild != null)
					{
						nodeChild.setText( rcTaskInfo.getDescription() );
					}
				}
			}
		}
	}

	//------------------------------------------------------------------------
	/**
	*    Adds the DST info headers describing the server and client to the response.
	*/
	public static void addDSTHeaders( HttpServletRequest request, HttpServletResponse response )
	{
		// Copies five values from the request into response headers: server name, local name,
		// client address, client host and local address. The header names are fixed.
		try
		{
			String header = null;
			header = request.getServerName();
			response.setHeader("DSTINFO_SERVERNAME", header);

			header = request.getLocalName();
			response.setHeader("DSTINFO_LOCALNAME", header);

			header = request.getRemoteAddr();
			response.setHeader("DSTINFO_CLIENTADDRESS", header);

			header = request.getRemoteHost();
			response.setHeader("DSTINFO_CLIENTHOST", header);

			header = request.getLocalAddr();
			response.setHeader("DSTINFO_LOCALADDRESS", header);

			header = null;
		}
		catch ( Error e )
		{
			// Only Error is caught here. An exception thrown while setting headers goes on to the
			// caller.
			if ( DELoader2.getLogger().isOn(4) )
			{
				DELoader2.getLogger().log(4,CLASS_NAME,"service()","Error Caught: " + e.toString());
			}
		}

	}
}
