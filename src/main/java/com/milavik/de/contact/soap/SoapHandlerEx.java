package com.milavik.de.contact.soap;

import com.milavik.de.Job;
import com.milavik.de.LoadManager;
import com.milavik.de.ProcessStep;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.DBInfo;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;

public class SoapHandlerEx extends SoapHandler
{
	static final String CLASS_NAME	= "com.milavik.de.contact.soap.SoapHandlerEx";	
	
	/**
	 * Executes the contents of a SOAP request
	 * 
	 * @param source_named_app_name	the name of the source application
	 * @param sxml_req		the text of a soap xml request
	 * @return	the result of the request, or -1 if the text could not be parsed
	 */	
	public static int executeSoapRequest(String source_named_app_name, String sxml_req )
	{
		Document xdoc_req =  null;
		int	rc	= -1;
		
		try
		{			
			xdoc_req = DocumentHelper.parseText(sxml_req);		
			rc = SoapHandlerEx.executeSoapRequest(source_named_app_name,xdoc_req);
		}
		catch (DocumentException e)
		{
		}		
		xdoc_req = null;
				
		return rc;
	}
	
	/**
	 * Executes the contents of a SOAP request held in a StringBuffer.
	 * 
	 * @param source_named_app_name	the name of the source application
	 * @param sxml_req		the text of a soap xml request
	 * @return	the result of the request, or -1 if the text could not be parsed
	 */
	public static int executeSoapRequest( String source_named_app_name, StringBuffer sxml_req )
	{
		return executeSoapRequest(source_named_app_name,sxml_req.toString());
	}
	
	/**
	 * Executes the contents of a SOAP request as represented by a Document.
	 * The response (or a fault) is written back into the document.
	 * 
	 * @param source_named_app_name	the name of the source application
	 * @param xdoc_req		the soap request document
	 * @return	the result of the last executed job or step
	 */
	public static int executeSoapRequest( String source_named_app_name, Document xdoc_req )
	{
		// Variables
		Element         xnode_soapBody  = null,	// The SOAP Body.
						xnode_load  = null,		// The current Body child node.
						xenv_res = null;		// SOAP envelope
		List			xl_loadNodes;
		double			j_execEnd	= 0.0d;
		double			j_execStart = 0.0d;
		StringBuffer	sb_msg = new StringBuffer(256);
		String	s_nameLoad = "";
		String	s_nameBodyNS = "";
		String	s_nameEnvNS = "http://schemas.xmlsoap.org/soap/envelope/";
		String	s_prefixBody = "SOAP";
		int		rc	= 0;
		
		DELoader2.getLogger().log( 2, CLASS_NAME, "executeSoapRequest()", "executeSoapRequest()");
				
  		if ( DELoader2.getLogger().isOn(32) )
		{
  			j_execStart = XMLHelpers.timer.getCalcTime();
  			sb_msg.append(" Tick Count Begin executeSoapRequest: ");
  			sb_msg.append(XMLHelpers.timer.getFormattedTime(j_execStart));
  			sb_msg.append(" Milliseconds");
			DELoader2.getLogger().log( 32, CLASS_NAME, "executeSoapRequest()", sb_msg.toString());
			clearBuffer(sb_msg);
		}					
		
		// Now pull out soap message and execute
	   	if ( (xenv_res = xdoc_req.getRootElement()) != null )
	   	{
	   		Namespace nsEnvelop = xenv_res.getNamespaceForURI(s_nameEnvNS);
	   		if ( nsEnvelop != null )
	   		{
	   			if ( (s_prefixBody = nsEnvelop.getPrefix()) == null )
	   				s_prefixBody = "SOAP";	// The default.
	   			else if ( s_prefixBody.length() == 0 )
	   			{
	   				// Default namespace, so bind the default prefix to it
	   				s_prefixBody = "SOAP";
	   				xenv_res.addNamespace(s_prefixBody, s_nameEnvNS);
	   			}
	   		}
	   		
	   		if ( DELoader2.getLogger().isOn(2) )
				DELoader2.getLogger().log(2,CLASS_NAME, "executeSoapRequest()", "Namespace: " + s_prefixBody);
			
	   	}	   	
		
        s_nameBodyNS = new StringBuffer().append("//").append(s_prefixBody).append(":Body").toString();
        if ( DELoader2.getLogger().isOn(2) )
        {
			DELoader2.getLogger().log(2,CLASS_NAME, "executeSoapRequest()", "XPath: " + s_nameBodyNS);
			DELoader2.getLogger().log(2,CLASS_NAME, "executeSoapRequest()", xdoc_req.asXML());
        }

        if ( (xnode_soapBody = (Element)xdoc_req.selectSingleNode(s_nameBodyNS)) == null )
        {
            if ( DELoader2.getLogger().isOn(4) )
            	DELoader2.getLogger().log(4, CLASS_NAME, "executeSoapRequest()", "nodeBody == null");            
            
			// No soap body, check for envelope
			if ( (xenv_res = (Element)xdoc_req.selectSingleNode(".//" + s_prefixBody + ":Envelope")) != null )
			{
	            if ( DELoader2.getLogger().isOn(2) )
	            	DELoader2.getLogger().log(2,CLASS_NAME, "executeSoapRequest()", "Getting soap body");
            
				// We got an envelope, so look for the body
				if ( (xnode_soapBody = XMLHelpers.getCreateNode(xdoc_req,xenv_res,s_prefixBody + ":Body")) != null )
				{
		            if ( DELoader2.getLogger().isOn(4) )
		            	DELoader2.getLogger().log(4,CLASS_NAME, "executeSoapRequest()", "SOAP:Body node not found");          
		            	            
					// Create a fault
					createSoapFault(xdoc_req,xnode_soapBody,"SOAP:Body node not found","DecisionEngine", "Invalid SOAP request format.",999);
				}
			}
			else
			{
				// No soap envelope, so create one holding the fault.
				xdoc_req.clearContent();
				xenv_res = xdoc_req.addElement(s_prefixBody + ":Envelope", s_nameEnvNS);
		        if ( DELoader2.getLogger().isOn(4) )
		            	DELoader2.getLogger().log(4,CLASS_NAME, "executeSoapRequest()", "SOAP:Envelope nod found");					                   	            	            
				createSoapFault(xdoc_req,
								XMLHelpers.getCreateNode(xdoc_req,xenv_res,s_prefixBody + ":Body"),
								"SOAP:Envelope node not found",
								"DecisionEngine", 
								"Invalid SOAP request format.",
								999);
 			}
			return rc;
        }
		else
		{
	   		// Loop through each node, looking for a entry point node
    		xl_loadNodes = xnode_soapBody.elements();	
			
       		DELoader2.getLogger().log(2,CLASS_NAME,"executeSoapRequest()","Looping through Body Elements");

			for( int i = 0, i_nodes = xl_loadNodes.size(); i < i_nodes; i++ )
			{
				xnode_load = (Element)xl_loadNodes.get(i);
				
				s_nameLoad = xnode_load.getName();	
				   				
				try
				{
					if ( (s_nameLoad.indexOf("performJob") != -1) || (s_nameLoad.indexOf("PerformJob") != -1) )
					{
						rc = executeSoapJob(source_named_app_name, xdoc_req, xnode_soapBody, xnode_load, s_prefixBody);
					}
					else if ( (s_nameLoad.indexOf("performProcessStep") != -1) || (s_nameLoad.indexOf("PerformProcessStep") != -1) )
					{
						rc = executeSoapStep(source_named_app_name, xdoc_req,xnode_soapBody, xnode_load);
					}
					else
					{
						//
						// Remove nodes we don't know about
						//
						xnode_load.detach();					
					}
				}
				
				// Catch exception
				catch (Exception e)
				{			
					if ( DELoader2.getLogger().isOn(8) )
			       		DELoader2.getLogger().log(8,CLASS_NAME,"executeSoapRequest()","Exception caught executing job: " + e.toString());
					
					createSoapFault(xdoc_req,xnode_soapBody,"Exception caught executing job",e.getMessage(), e.getClass().toString(),999);
				}				
			}						
		}	   
		
		if ( DELoader2.getLogger().isOn(32) )
		{			
		  	j_execEnd = XMLHelpers.timer.getCalcTime();
  			sb_msg.append(" Execution Time executeSoapRequest: ");
   			sb_msg.append(XMLHelpers.timer.getFormattedTime(j_execEnd-j_execStart));	
   			sb_msg.append(" Milliseconds");
			DELoader2.getLogger().log( 32, CLASS_NAME, "service()", sb_msg.toString());
			clearBuffer(sb_msg);
		}					
					
		return rc;
	}
	
	/////////////////////////////////////////////////////
	//
	// Helper functions
	//
	/////////////////////////////////////////////////////
	
	/**
	 * This function executes a soap job.
	 * 
	 * @param source_named_app_name	the name of the source application
	 * @param xusrctx		the soap request document
	 * @param nodeBody		the SOAP Body node
	 * @param nodePerformJob	the performJob node
	 * @param s_prefixBody	the SOAP envelope namespace prefix
	 * @return	always 0
	 */
	private static int executeSoapJob( String source_named_app_name, Document xusrctx,  Element nodeBody, Element nodePerformJob, String s_prefixBody )
	{
		LoadManager		loader	= LoadManager.getSingleton();
		Document		xdoc_req = null;
		Element			xnode_dbInfo = null;
	    Element		    xcopy_dest1  = null;
	    Element			xenv_res = null;
   		List			xl_returnData = null;
		Job				refJob = null;
		ReturnCode		rc = null;		
		boolean			p_reload = false;	// true when the job must not come from the cache
		double			j_execStart = 0.0d,
	    				j_beforeStart = 0;
		StringBuffer	sb_msg = new StringBuffer(256);
		String			s_jobName = "";
		String    		s_nameReqNode = "";
		String	   		s_nameResNode = "";
		String	   		s_temp = null;
		String			s_name = null;
	   	Element			xnode_wb = null,
	   					xnode_resWb = null,
	   					xnode_cp = null;					
	   	int 				rc_int = 0;						
					
		if ( DELoader2.getLogger().isOn(2) )
			DELoader2.getLogger().log(2,CLASS_NAME,"executeSoapJob()", "executeSoapJob()");
		
		// Reduce things to the code node
		xl_returnData = nodePerformJob.elements();	
		while ( xl_returnData.size() == 1 )
		{
			if ( DELoader2.getLogger().isOn(2) )
				DELoader2.getLogger().log(2,CLASS_NAME,"executeSoapJob()", "Looking for first child");
			
			xl_returnData = ((Element)xl_returnData.get(0)).elements();									
		}				
		
		// Loop and get attributes
		for( int i = 0, i_size = xl_returnData.size(); i < i_size; i++ )
		{
			Element xnode_returnData = (Element)xl_returnData.get(i);	
							   	
		    s_temp = xnode_returnData.getName();					    
		    
		    if ( s_temp.compareTo("jobDB") == 0 )
		    	xnode_dbInfo = xnode_returnData;
		    else if ( s_temp.compareTo("whiteboard") == 0 )
		    	xnode_wb =  xnode_returnData;	    		    	
		    
			// Get job-name, if any		    
			else if ( s_temp.compareTo("jobName") == 0 )							
	   			s_jobName = xnode_returnData.getTextTrim();	
		    else if ( s_temp.compareTo("responseNodeName") == 0 )
	   			s_nameResNode =  xnode_returnData.getTextTrim();							 					    						    	   		
	   		else if ( s_temp.compareTo("requestNodeName") == 0 )
	   			s_nameReqNode =  xnode_returnData.getTextTrim();							    		    	
		}
		
		if ( xnode_dbInfo != null )
		{
			// Reset the connection info so new requests
			// use these credentials and connect to new database
			DBInfo dbiC = DBInfo.getSharedDBInfo();

			String s_dbName = XMLHelpers.getNodeValue(xnode_dbInfo,"name");
			if ( s_dbName.length() > 0 )
			{
				dbiC.setDatabase(s_dbName);
			}

			String s_dbUser = XMLHelpers.getNodeValue(xnode_dbInfo,"userID");
			if ( s_dbUser.length() > 0 )
			{
				dbiC.setUserID(s_dbUser);						
			}

			String s_dbPassword = XMLHelpers.getNodeValue(xnode_dbInfo,"password");
			if ( s_dbPassword.length() > 0 )
			{
				dbiC.setPassword(s_dbPassword);									
			}
									
			if ( DELoader2.getLogger().isOn(2) )
			{
				DELoader2.getLogger().log(2,CLASS_NAME,"executeSoapJob()","Using DSN: " + s_dbName);
				DELoader2.getLogger().log(2,CLASS_NAME,"executeSoapJob()","UserID: " + s_dbUser);
				DELoader2.getLogger().log(2,CLASS_NAME,"executeSoapJob()","Password: " + (s_dbPassword.length() > 0 ? "********" : ""));														
			}
		}
										
		if ( DELoader2.getLogger().isOn(2) )
			DELoader2.getLogger().log(2,CLASS_NAME,"executeSoapJob()","JobName: " + s_jobName);									
					
		try
		{					
			xdoc_req = DocumentHelper.createDocument();		
			
			// Check cache load		
		    s_temp = nodePerformJob.attributeValue("loadfromcache");
		    if ((s_temp != null) && (s_temp.compareToIgnoreCase("no") == 0) )
			{
				if ( DELoader2.getLogger().isOn(2) )
					DELoader2.getLogger().log(2,CLASS_NAME, "executeSoapJob()", "Not loading from cache");													
				p_reload = true;	
			}	
							
			if ( DELoader2.getLogger().isOn(2) )
			{
				DELoader2.getLogger().log(2,CLASS_NAME,"executeSoapJob()", "AppName: " + source_named_app_name);		
				DELoader2.getLogger().log(2,CLASS_NAME,"executeSoapJob()", "Retrieving Job: " + s_jobName);
			}
			
			// Load the job									
			if ( (refJob = (Job)loader.retrieve(source_named_app_name,s_jobName,p_reload )) != null )
			{
				if ( DELoader2.getLogger().isOn(2) )
				{
					DELoader2.getLogger().log(2,CLASS_NAME,"executeSoapJob()","Loaded Job: " + refJob.getName());
				}
											
				// Our if statement breaks here	
				do
				{													
					// Find the request node
					if ( (s_nameReqNode.length() > 0) && (xnode_cp = (Element)xnode_wb.selectSingleNode(s_nameReqNode)) != null )
					{
						xcopy_dest1 = xnode_cp.createCopy();
						xdoc_req.add(xcopy_dest1);
					}
					// Request node not found	
					else
					{
						sb_msg.append("Request node ").append(s_nameReqNode).append(" not found for job: ").append( s_jobName).append(" using whiteboard node");
						if ( DELoader2.getLogger().isOn(8) )
							DELoader2.getLogger().log( 8, CLASS_NAME, "executeSoapJob()",sb_msg.toString());
						
						// Copy whole whiteboard into the request document
						xcopy_dest1 = xnode_wb.createCopy();
						xdoc_req.add(xcopy_dest1);											
					}
																										
					if ( DELoader2.getLogger().isOn(2) )
						DELoader2.getLogger().log(2,CLASS_NAME,"executeSoapJob()", "Executing Job: " + s_jobName);
									
					if( DELoader2.getLogger().isOn(32) )
					{
						j_beforeStart = XMLHelpers.timer.getCalcTime();
				  			sb_msg.append(" Tick Count Before Job Execution: ");
				  			sb_msg.append(XMLHelpers.timer.getFormattedTime(j_beforeStart));
				  			sb_msg.append(" Milliseconds");
				  			DELoader2.getLogger().log( 32, CLASS_NAME, "service()", sb_msg.toString());
				  			clearBuffer(sb_msg);
					}							
									
					// Execute the entry point of the job
					if( (rc = refJob.execute(xcopy_dest1)) != null )
					{
						if( DELoader2.getLogger().isOn(32) )
						{
							j_execStart = XMLHelpers.timer.getCalcTime();
							sb_msg.append(" Tick Count After Job Execution: ");
							sb_msg.append(XMLHelpers.timer.getFormattedTime(j_execStart));
							sb_msg.append(" Milliseconds");
							DELoader2.getLogger().log( 32, CLASS_NAME, "service()", sb_msg.toString());
							clearBuffer(sb_msg);
							sb_msg.append("Job: ");
							sb_msg.append(s_jobName);
							sb_msg.append(" Execution Time: ");
							sb_msg.append(XMLHelpers.timer.getFormattedTime(j_execStart-j_beforeStart));
							sb_msg.append(" Milliseconds");
							DELoader2.getLogger().log( 32, CLASS_NAME, "execute()", sb_msg.toString());
							clearBuffer(sb_msg);
						}
														
						// Remove the request node
						nodePerformJob.detach();										
																		
						// Get response node and build response envelope
						if ( (xenv_res = nodeBody.addElement("response:performJobResponse","http://tempuri.org/")) != null )
		   				{
							s_name = xcopy_dest1.getName();		
							xenv_res.addAttribute(s_prefixBody + ":encodingStyle","http://schemas.xmlsoap.org/soap/encoding/");
																												
							// Create the whiteboard
							xnode_resWb = XMLHelpers.createNode(xusrctx, xenv_res, "response:whiteboard");
								
							if ( (s_name != null) && (s_name.length()) > 0 )
							{									
								if ( s_name.compareTo(s_nameResNode) == 0 )
									xnode_cp = xcopy_dest1;									
								else
									xnode_cp = (Element)xcopy_dest1.selectSingleNode(s_nameResNode);																						
							}
							else
							{
								xnode_cp = (Element)xcopy_dest1.selectSingleNode(s_nameResNode);								
							}

							// If found the node, remove it from the copy node
							if (xnode_cp != null)
							{
								xnode_cp.detach();
								// Take out the request whiteboard node as well
								xnode_wb.detach();
							}
							else
							{
								clearBuffer(sb_msg);
								sb_msg.append("Response node");
								sb_msg.append(s_nameResNode);
								sb_msg.append(" not found for job: ");
								sb_msg.append(s_jobName);
								sb_msg.append(" using whiteboard node");
								
								xnode_resWb.addAttribute("warning",sb_msg.toString());	
																
								if ( DELoader2.getLogger().isOn(4) )
									DELoader2.getLogger().log( 4, CLASS_NAME, "executeSoapJob()",sb_msg.toString());
								clearBuffer(sb_msg);

								// Fall back to the whole request copy
								xnode_cp = xcopy_dest1;
								xnode_cp.detach();														
							}												
							xnode_resWb.add(xnode_cp);																											
								
							// Set return value
							xnode_cp = XMLHelpers.createNode(xusrctx, xenv_res, "jobReturn");
							(XMLHelpers.createNode(xusrctx, xnode_cp, "taskName")).setText(rc.getObject());
							(XMLHelpers.createNode(xusrctx, xnode_cp, "description")).setText(rc.getDescription());
							(XMLHelpers.createNode(xusrctx, xnode_cp, "value")).setText(String.valueOf(rc.getCode()));
						}
						else
						{
							DELoader2.getLogger().log( 8, CLASS_NAME, "executeSoapJob()","Could not create response node");							
						}
					}
					else // Job did not provide correct return (or we have a error of sorts)
					{
						if( DELoader2.getLogger().isOn(32) )
						{
							j_execStart = XMLHelpers.timer.getCalcTime();
							sb_msg.append(" Tick Count After Job Execution: ");
							sb_msg.append(XMLHelpers.timer.getFormattedTime(j_execStart));
							sb_msg.append(" Milliseconds");
							DELoader2.getLogger().log( 32, CLASS_NAME, "service()", sb_msg.toString());
							clearBuffer(sb_msg);
							sb_msg.append("Job: ");
							sb_msg.append(s_jobName);
							sb_msg.append(" Execution Time: ");
							sb_msg.append(XMLHelpers.timer.getFormattedTime(j_execStart-j_beforeStart));
							sb_msg.append(" Milliseconds");
							DELoader2.getLogger().log( 32, CLASS_NAME, "execute()", sb_msg.toString());
							clearBuffer(sb_msg);
						}
						
						if ( DELoader2.getLogger().isOn(4) )
							DELoader2.getLogger().log(4,CLASS_NAME,"executeSoapJob()", "Job did not provide return code");
					
						// Remove the request node
						nodePerformJob.detach();			
										
						createSoapFault(xusrctx,nodeBody, "Exception caught executing job: " + s_jobName,"DecisionEngine", "Job Execution Failed", 999);																														
					}				

					break;								
				}
				while( true );				
			}										
			else 
			{
				if ( DELoader2.getLogger().isOn(8) )
					DELoader2.getLogger().log(8,CLASS_NAME,"executeSoapJob()","Job Not Loaded: " + s_jobName);
				
				// Remove the request node
				nodePerformJob.detach();			
				
				xnode_dbInfo = (Element)nodePerformJob.selectSingleNode("//performJobResponse");
				if ( xnode_dbInfo != null )
				{
					xnode_dbInfo.detach();
				}
																														
				// Can't find job, so set rc
				createSoapFault(xusrctx,nodeBody, "Job not found: " + s_jobName,"DecisionEngine", "Job Execution Failed", 999);
			}									
		}	
	
		// Catch exception
		catch (Exception e)
		{
			if ( DELoader2.getLogger().isOn(8) )
			{
				DELoader2.getLogger().log(8,CLASS_NAME,"executeSoapJob()","Exception caught executing Job: " + s_jobName);
				DELoader2.getLogger().log(8,CLASS_NAME,"executeSoapJob()","Exception: " + e.toString());
			}
			
			// Remove the request node
			nodePerformJob.detach();		
			
			xnode_dbInfo = (Element)nodePerformJob.selectSingleNode("//performJobResponse");
			if ( xnode_dbInfo != null )
			{
				xnode_dbInfo.detach();
			}																											
			
			// Add the fault node
			createSoapFault(xusrctx,nodeBody, "Exception caught executing job: " + s_jobName,s_jobName, e.getMessage(), 999);

			if ( DELoader2.getLogger().isOn(8) )								
				DELoader2.getLogger().log(8,CLASS_NAME,"executeSoapJob()",xusrctx.asXML());								
		}	
				
		return rc_int;
	}	
	
	/**
	 * This function executes a soap step.
	 * 
	 * @param source_named_app_name	the name of the source application
	 * @param xusrctx		the soap request document
	 * @param nodeBody		the SOAP Body node
	 * @param nodePerformStep	the performProcessStep node
	 * @return	always 0
	 */
	private static int executeSoapStep( String source_named_app_name, Document xusrctx, Element nodeBody, Element nodePerformStep)
	{
		LoadManager		loader	= LoadManager.getSingleton();
		Document		xdoc_req = null;
		Element			xnode_db = null;
	   	Element			xcopy_dest1  = null;
	   	Element			xenv_res = null;
	   	Element			xnode_resWb = null;
		Element			xnode_stepRes = null,
						xnode_cp = null;
	   	Job				refJob = null;
		ProcessStep		step = null;		
		ReturnCode		rc = null;		
		boolean			p_reload = false;	// true when the job must not come from the cache
		StringBuffer	sb_msg = new StringBuffer(256);
		String			s_jobName = "";
	   	String			s_nameReqNode = "";
	   	String			s_nameResNode = "";
		String			s_prStepID = "";
		String			s_cache = null;
		String			s_name = null;
		   	
		if ( DELoader2.getLogger().isOn(2) )
			DELoader2.getLogger().log(2,CLASS_NAME,"executeSoapStep()","Begin");
					
		xdoc_req = DocumentHelper.createDocument();

	   	s_jobName = XMLHelpers.getNodeValue(nodePerformStep,"jobName"); 								   	
		s_prStepID = XMLHelpers.getNodeValue(nodePerformStep,"processStepID");				
		s_nameResNode = XMLHelpers.getNodeValue(nodePerformStep,"responseNodeName");	// No need to trim
		s_nameReqNode = XMLHelpers.getNodeValue(nodePerformStep,"requestNodeName");	// No need to trim
							
	    if ( DELoader2.getLogger().isOn(2) )
		{
			DELoader2.getLogger().log(2,CLASS_NAME,"executeSoapStep()","JobName: " + s_jobName);
			DELoader2.getLogger().log(2,CLASS_NAME,"executeSoapStep()","StepName: " + s_prStepID);
		}
			
	    //check for jobDB info
	    if ( (xnode_db = (Element)nodePerformStep.selectSingleNode("jobDB")) != null )
		{			
	    	DBInfo	dbInfo = DBInfo.getSharedDBInfo();
				
			String s_attrs = XMLHelpers.getNodeValue(xnode_db,"name"); 								

			if (s_attrs.length() > 0 )
			{
				dbInfo.setDatabase(s_attrs);
				
				if ( DELoader2.getLogger().isOn(2) )
					DELoader2.getLogger().log(2,CLASS_NAME,"executeSoapStep()","Using DSN: " + s_attrs);					
			}												
			
			s_attrs = XMLHelpers.getNodeValue(xnode_db,"userID"); 								

			if ( s_attrs.length() > 0)
				dbInfo.setUserID(s_attrs);															
							
			s_attrs = XMLHelpers.getNodeValue(xnode_db,"password"); 								

			if (s_attrs.length() > 0)
				dbInfo.setPassword(s_attrs);						
	    }
	    
	    // Getting the whiteboard
	    xnode_stepRes = (Element)nodePerformStep.selectSingleNode("whiteboard");
	
		// Check cache load		
	    s_cache = nodePerformStep.attributeValue("loadfromcache");
	    if ((s_cache != null) && (s_cache.compareToIgnoreCase("no") == 0) )
		{
			if ( DELoader2.getLogger().isOn(2) )
				DELoader2.getLogger().log(2,CLASS_NAME, "executeSoapStep()", "Not loading from cache");													
			p_reload = true;	
		}	

		if ( DELoader2.getLogger().isOn(2) )
		{
			DELoader2.getLogger().log( 2, CLASS_NAME, "executeSoapStep()","AppName: " + source_named_app_name);		
			DELoader2.getLogger().log( 2, CLASS_NAME, "executeSoapStep()","JobName: " + s_jobName);
			DELoader2.getLogger().log( 2, CLASS_NAME, "executeSoapStep()", "RetrieveJob");
		}
		
		// Load the job									
		if ( (refJob = (Job)loader.retrieve(source_named_app_name,s_jobName,p_reload)) != null )
		{
			if ( DELoader2.getLogger().isOn(2) )
			{
				DELoader2.getLogger().log(2,CLASS_NAME,"executeSoapStep()","Loaded Job: " + refJob.getName());
				DELoader2.getLogger().log(32, CLASS_NAME, "executeSoapStep()", "Get ProcessStep: " + s_prStepID);
			}
				
			// Get the process step
			step = (ProcessStep)refJob.getProcessSteps().get(s_prStepID);					
		}									
		
		if ( (step != null) && (xnode_stepRes != null) )
		{
			if ( DELoader2.getLogger().isOn(2) )
				DELoader2.getLogger().log(2,CLASS_NAME,"executeSoapStep()","Step retrieved");
		
			// Get the request node
			xnode_cp = (s_nameReqNode.length() > 0) ? (Element)xnode_stepRes.selectSingleNode(s_nameReqNode) : null;
			
			// If have a request node, create a copy to send
			// so the request document is left untouched
			if ( xnode_cp != null )
			{
				xcopy_dest1 = xnode_cp.createCopy();	
				xdoc_req.add(xcopy_dest1);
			}
			// Request node not found
			else
			{
				sb_msg.append("Request node");
				sb_msg.append(s_nameReqNode);
				sb_msg.append(" not found for process step: ");
				sb_msg.append(s_prStepID);
				
				if ( DELoader2.getLogger().isOn(4) )
					DELoader2.getLogger().log( 4, CLASS_NAME, "executeSoapStep()",sb_msg.toString());
					
				// Fall back to an empty decisionEngine node
				xcopy_dest1 = xdoc_req.addElement("decisionEngine");
			}
				
			try
			{
				// Executing step
				DELoader2.getLogger().log(2,CLASS_NAME,"executeSoapStep()","step.execute()");				

				// Execute the entry point of the job
				if ( (rc = step.execute(xcopy_dest1)) != null )
				{					
					if ( DELoader2.getLogger().isOn(2) )
					{
						String s_msg = "Step: " + rc.getObject() + " Executed: rc = " + rc.getDescription();
						DELoader2.getLogger().log(2,CLASS_NAME,"executeSoapStep()",s_msg);																		
					}
					
					// Remove the request node
					nodePerformStep.detach();
					
					// Get response node and build response envelope												
					if ( (xenv_res = XMLHelpers.getCreateNode(xusrctx,nodeBody, "performProcessStepResponse")) != null )
					{
						// Create the whiteboard node
						xnode_resWb = XMLHelpers.getCreateNode(xusrctx,xenv_res, "whiteboard"); 											
											
						s_name = xcopy_dest1.getName();																
						if ( (s_name != null) && (s_name.length() > 0) )
						{
							if ( s_name.compareTo(s_nameResNode) == 0 )					
								xnode_cp = xcopy_dest1;  																					
							else															 
								xnode_cp = (Element)xcopy_dest1.selectSingleNode(s_nameResNode);																	 								
						}
						else
						{
							xnode_cp = (Element)xcopy_dest1.selectSingleNode(s_nameResNode);
						}						
												
						if (xnode_cp != null)
							xnode_cp.detach();
						else
						{
							clearBuffer(sb_msg);
							sb_msg.append("Response node");
							sb_msg.append(s_nameResNode);
							sb_msg.append(" not found for process step: ");
							sb_msg.append(s_prStepID);
										
							xnode_resWb.addAttribute("warning",sb_msg.toString());
							xnode_cp = xdoc_req.getRootElement();
							if ( DELoader2.getLogger().isOn(4) )					
								DELoader2.getLogger().log( 4, CLASS_NAME, "executeSoapStep()",sb_msg.toString());
						}											
												
						// Add the response node to the whiteboard node												
						xnode_resWb.add(xnode_cp.createCopy());
											
						// Set return value																
						xenv_res = XMLHelpers.getCreateNode(xusrctx, xenv_res, "return");
						XMLHelpers.getCreateNode(xusrctx, xenv_res, "description").setText(rc.getDescription());
						XMLHelpers.getCreateNode(xusrctx, xenv_res, "value").setText(String.valueOf(rc.getCode()));
					}
				}
				else // step did not provide correct return (or we have a error of sorts)
				{
					if ( DELoader2.getLogger().isOn(8) )
						DELoader2.getLogger().log(8,CLASS_NAME,"executeSoapStep()","Step execution failed");
									
					nodePerformStep.getParent().remove(nodePerformStep);
					createSoapFault(xusrctx,nodeBody, "Exception caught executing process step: " + s_prStepID, s_prStepID, "ProcessStep Execution Failed", 999);
				}				
			}
			
			// Catch exception
			catch (Exception e)
			{
				// Remove the request node
				nodePerformStep.detach();
					
				xnode_stepRes = (Element)nodePerformStep.selectSingleNode("//performProcessStepResponse");
				if ( xnode_stepRes != null )
				{
					xnode_stepRes.detach();
				}																									
						
				// Add the fault node					
				createSoapFault(xusrctx,nodeBody, "Exception caught executing process step: " + s_prStepID,"DecisionEngine", e.getMessage(), 999);
				if ( DELoader2.getLogger().isOn(8) )								
					DELoader2.getLogger().log(8,CLASS_NAME,"executeSoapStep()","Exception caught: " + e.toString());
			}	
		}
		else 
		{
			if ( DELoader2.getLogger().isOn(8) )
				DELoader2.getLogger().log(8,CLASS_NAME,"executeSoapStep()","step == null");
		
			// Can't find step, so create a fault
			createSoapFault(xusrctx,nodeBody,"ProcessStep not found", "DecisionEngine", "ProcessStep " + s_prStepID + " not found in job " + s_jobName + " or job did not load properly", 999);								
		}									
		
		return 0;
	}
	
	/**
	 * This function creates a fault.
	 * 
	 * @param xusrctx		the document to add the fault to
	 * @param xref_node		the node that receives the Fault node
	 * @param s_faultStr	the fault string
	 * @param s_fautlActor	the fault actor
	 * @param s_detail		the fault detail
	 * @param i_faultCode	the fault code
	 * 
	 */
	private static void createSoapFault( Document xusrctx,Element xref_node,String s_faultStr,String s_fautlActor,String s_detail,int i_faultCode)
	{
		Element	xnode_fault = null, 
				xenv_res = null,
				node_perform = null;
		
		DELoader2.getLogger().log( 8, CLASS_NAME,"createSoapFault()","Creating soap fault node(s)");
		DELoader2.getLogger().log( 8, CLASS_NAME,"createSoapFault()", s_faultStr);
		
		// Remove existing nodes
		if ( (node_perform = (Element)xusrctx.selectSingleNode("//performJob")) != null )
		{
			node_perform.detach();
		}
		if ( (node_perform = (Element)xusrctx.selectSingleNode("//performProcessStep")) != null )
		{
			node_perform.detach();
		}										
		
		// We have a failure, so attach SOAP fault node
		if ( (xnode_fault = XMLHelpers.getCreateNode(xusrctx, xref_node, "Fault")) != null )
		{
			if ( ((xenv_res = XMLHelpers.getCreateNode(xusrctx, xnode_fault, "faultstring")) != null) && (s_faultStr != null) )
				xenv_res.setText(s_faultStr);						
				
				if ((xenv_res = XMLHelpers.getCreateNode(xusrctx, xnode_fault, "faultactor")) != null )
				{
					if ( s_fautlActor != null )
						xenv_res.setText(s_fautlActor);	
					else
						xenv_res.setText("Actor not provided");																		
				}
							
				// Set detail
				if ( ((xenv_res = XMLHelpers.getCreateNode(xusrctx, xnode_fault, "detail")) != null ) && (s_detail != null) )									
				{
					xenv_res.setText(s_detail);									
				}
							
				// Set return code
				if ( (xenv_res = XMLHelpers.getCreateNode(xusrctx, xnode_fault, "faultcode")) != null )
				{
					xenv_res.setText(String.valueOf(i_faultCode));
				}												
			}											
	}
	
	/**
	 * Builds a new SOAP envelope holding only a fault.
	 * 
	 * @param faultString	the fault string
	 * @param faultActor	the fault actor
	 * @param detail		the fault detail
	 * @param faultCode		the fault code
	 * @return	the fault document, or null if the envelope could not be parsed
	 */
	public static Document createSoapFault( String faultString, String faultActor, String detail, int faultCode ) 
	{
		Document	xdoc_ret = null,
					xdoc_reqFault = null;	
		Element		xnode_body = null;
		StringBuffer	sb_xml	= new StringBuffer(1024);
		
	    sb_xml.append("<?xml version=\"1.0\"?>");
		sb_xml.append("<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\" ");
		sb_xml.append("SOAP:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">");
	      sb_xml.append("<SOAP:Body>");
	      sb_xml.append("</SOAP:Body>");
		sb_xml.append("</SOAP:Envelope>");
        
        try
        {
	        xdoc_reqFault = DocumentHelper.parseText(sb_xml.toString());
	        xnode_body = (Element)xdoc_reqFault.selectSingleNode("//SOAP:Body");
	        SoapHandlerEx.createSoapFault(xdoc_reqFault,xnode_body, faultString, faultActor, detail, faultCode);
	        xdoc_ret = xdoc_reqFault;
        }
        catch (DocumentException e)
        {
        	DELoader2.getLogger().log(8, CLASS_NAME,"createSoapFault()","DocumentException caught: " + e.toString());
        }
		return xdoc_ret;
	}		
}
