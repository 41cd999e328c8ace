/*
 * Sends requests described in an XML document to a remote host through NSRequest and records each
 * reply back into that document or into session cache data. restore parses a configuration string
 * into instance defaults. execute then selects request items from the input element with the
 * configured source path, and each item may override those defaults with its own child values. An
 * item's payload is either plain text or the serialized children of its request node. Text replies
 * are stored as CDATA, while XML replies are parsed, checked by extractResponse for an error
 * element, and optionally split into cached pieces by addNodeToCache.
 */
package com.milavik.de.contact.tasks;

import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.NSRequest;
import com.milavik.de.contact.util.StrUtils;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;
import com.milavik.ecomm.ECommError;

import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * This class implements a TCP socket interface to the CF/CP
 */
public class AWDIPRequest extends ComponentBase
{
	private static final long serialVersionUID = 1L;
	static final String CLASS_NAME = "com.milavik.de.contact.tasks.AWDIPRequest";

	/**
	 * XPath that execute evaluates against the input element to find request items; restore sets
	 * it from sourceNode.
	 */
	private String		m_strSource;
	/**
	 * Path created in the input document to hold replies; when empty, each item gets its own
	 * response child instead.
	 */
	private String		m_strTarget;
	/**
	 * Defaults for the host, trace file and send type; each item may override them, and the host
	 * and file are then expanded by parseExpression.
	 */
	private String	  	m_strHostAddress;
	private String	  	m_strFileName;
	private String	  	m_strSendType;
	private int  		m_iPort;
	/**
	 * Raw timeout default. execute treats values below 100 as seconds and multiplies them by 1000,
	 * so 30 becomes 30000 while 5000 stays 5000 milliseconds.
	 */
	private int		  	m_iTimeout = 0;
	/**
	 * Request type handed to NSRequest; it starts as NS_REQUEST_JOB, and restore keeps that value
	 * when requestType is absent.
	 */
	private int		  	m_iReqType = NSRequest.NS_REQUEST_JOB;
	/**
	 * When true, the request and response payloads are hex-dumped to the trace file.
	 */
	private boolean	  	m_fTrace = false;

//------------------------------------------------------------------------------

	public AWDIPRequest ()
	{
		m_strName = "AWDIPRequest";
	}

//------------------------------------------------------------------------------

	public final ReturnCode execute(Element data)
	{
		// rc is filled only at the end, or on an expression failure, from iCode and
		// strDescription.
		ReturnCode rc = new ReturnCode("AWDIPRequest");

		double dRequestSentTime    = 0.0;
		NSRequest nsRequest = null;
		List items = null;
		Element item = null;
		String sExpData = null;
		// Description and code start as a format failure, so an empty item list returns 999 with
		// this text.
		String strDescription = "Invalid Request format";
		String strHostAddress = "";
		String sFileName = null;
		String strCacheKey = "";
		String strSendType = "";
		byte baResponse[] = null;
		byte baError[] = null;
		int iCode = 999;
		int iLength = 0;		   // Request length
		int iTimeout = 0;          // View timeout
		int iPort = 0;
		int iReqType = NSRequest.NS_REQUEST_JOB;
		int nodeCount;
		boolean fCacheKey = false;
		boolean fGlobalCache = true; // Default is global
		boolean fTrace = false;

		Element estat = null;
		Element viewResponse = null;
		StringBuffer buffer = null;

		String jobEntry = null;
		Element jobNameNode = null;

		List cacheNodes = null;
		Element cacheNode = null;

		if (DELoader2.getLogger().isOn(2))
        {
			DELoader2.getLogger().log(2,
								   CLASS_NAME,
								   "execute()",
								   "Source Node: " + m_strSource);
        }

    	// Items are selected with the configured source path, so restore must have set m_strSource
    	// before execute runs.
    	items = data.selectNodes(m_strSource);
    	if ((items == null) || (items.size() <= 0))
    	{
			if (DELoader2.getLogger().isOn(2))
				DELoader2.getLogger().log(2,
									   CLASS_NAME,
									   "execute()",
									   "Number of items found: " + String.valueOf(items.size()));
    	}
    	else
    	{
			// Now send the message to the main worker target

			nsRequest = new NSRequest();

			if (DELoader2.getLogger().isOn(2))
				DELoader2.getLogger().log(2,
									   CLASS_NAME,
									   "execute()",
									   "Number of items found: " + String.valueOf(items.size()));

			// Items are handled in order, and iCode and strDescription are overwritten each time,
			// so the result reflects the last item reached. For example, a failed first send (999)
			// followed by a successful second gives 0.
			for (int i=0; i<items.size(); i++)
			{
				item = (Element)items.get(i);

				// Host and trace file come from the item or the defaults and are then expanded
				// against the whole input element. Any failure here returns 999 at once with the
				// exception text, and later items are not sent.
				try
				{
					strHostAddress = XMLHelpers.getNodeValue(item, "hostAddress", m_strHostAddress);
					strHostAddress = XMLHelpers.parseExpression(m_eus, data, strHostAddress);
					sFileName = XMLHelpers.getNodeValue(item, "traceFile", m_strFileName);
					sFileName = XMLHelpers.parseExpression(m_eus, data, sFileName);
				}
				catch(Exception exc)
				{
                    if (DELoader2.getLogger().isOn(8))
                            DELoader2.getLogger().log(8,
							                      CLASS_NAME,
							                      "execute()",
							                      "Exception caught parsing expression: " + exc.toString());

					rc.setCode(999);
					rc.setDescription(exc.toString());
					return rc;
				}
				strSendType = XMLHelpers.getNodeValue(item, "sendType", m_strSendType);

				// Missing numeric or boolean children fall back to defaults. requestLength
				// defaults to 0, which disables padding, and useGlobalCache defaults to true.
				iPort = XMLHelpers.getNodeIntegerValue(item, "port", m_iPort);
				iLength = XMLHelpers.getNodeIntegerValue(item, "requestLength", 0);
				iReqType = XMLHelpers.getNodeIntegerValue(item, "requestType", m_iReqType);
				fTrace = XMLHelpers.getNodeBooleanValue(item, "trace", m_fTrace);
				iTimeout = XMLHelpers.getNodeIntegerValue(item, "viewTimeout", m_iTimeout);
        		strCacheKey = XMLHelpers.getNodeValue(item, "keyName", "");
        		fGlobalCache = XMLHelpers.getNodeBooleanValue(item, "useGlobalCache", true);

				// Example: viewTimeout 30 becomes 30000, 0 stays 0, and 250 is taken as
				// milliseconds unchanged.
				if (iTimeout < 100)
					iTimeout *= 1000;	// Convert seconds to milliseconds

			 	// First determine if a cache key has been found..
        		fCacheKey = false;
        		// Caching is on when a keyName is given or when the item has at least one
        		// cacheKeyList/cacheKey entry; the entries themselves are used only on the XML
        		// path.
        		if ((strCacheKey != null) && (strCacheKey.length() > 0))
          			fCacheKey = true;

         		cacheNodes = item.selectNodes("cacheKeyList/cacheKey");
        		if (fCacheKey == false)
        			fCacheKey = cacheNodes.size() > 0;

                if (DELoader2.getLogger().isOn(2))
                {
        			DELoader2.getLogger().log(2,
								   CLASS_NAME,
								   "execute()",
								   "UseCache: " + String.valueOf(fCacheKey));

                    DELoader2.getLogger().log(2,
								   CLASS_NAME,
								   "execute()",
								   "Timeout Value: " + String.valueOf(iTimeout));

        			DELoader2.getLogger().log(2,
								   CLASS_NAME,
								   "execute()",
								   "SendType: " + strSendType);
                }

				// Connection settings are applied per item because the same NSRequest is reused
				// across the loop.
				nsRequest.setTimeout(iTimeout);
	      		nsRequest.setAddress(strHostAddress);
				nsRequest.setPort(iPort);
    			nsRequest.setRequestType(iReqType);

    	  		// sendType Text, in any case, sends the request child's text; every other value,
    	  		// including an empty one, builds an XML payload.
    	  		if ("Text".equalsIgnoreCase(strSendType))
    	  		{
       				sExpData = XMLHelpers.getNodeValue(item, "request", null);

           			if (sExpData == null)
           			{
           				strDescription = "Request Node Not Found";
           				iCode = 1;
           				// This break leaves the item loop, so later items are never sent. The
           				// method then returns code 1 with "Request Node Not Found".
           				break;
           			}

			        // Shorter text is padded with trailing spaces up to requestLength. For
			        // example, 'ABC' with length 8 becomes 'ABC' plus five spaces, while longer
			        // text is sent unchanged.
			        if (sExpData.length() < iLength)
               			sExpData = StrUtils.padTrailing(sExpData, ' ', iLength);
    			}
    		  	else // Default will be XMLServer
    		  	{
                    // At logging level 128 the first jobName anywhere under the item is logged;
                    // this has no effect on the request.
                    if (DELoader2.getLogger().isOn(128))
                    {
                        buffer = null;
                        if ((jobNameNode = (Element)item.selectSingleNode(".//jobName")) != null)
                        {
                            buffer = null;
                            jobEntry = jobNameNode.getText();

                            buffer = new StringBuffer(256);
                            buffer.append("XMLServer Job: ");
                            buffer.append(jobEntry);

                            DELoader2.getLogger().log(128,
                                    CLASS_NAME,
                                    "execute()",
                                    buffer.toString());

                            buffer = null;
                        }
                    }

            		// Assumption is that the request node will have the xmlServer stuff under it...
    		  		Element requestNode = (Element)item.selectSingleNode("request");

      				// A missing request node ends the loop with code 1, as in the Text branch.
      				if (requestNode == null)
      				{
      					strDescription = "Invalid Request Format: Request Node Not Found";
      					iCode = 1;
      					break;
      				}

					// This should allow us to easily capture the request...
        			buffer = new StringBuffer(512);
        			// Only the children of request are serialized and concatenated, text and
        			// comment nodes included, so the request element's own tag and attributes are
        			// never sent.
        			nodeCount = requestNode.nodeCount();
        			for (int j = 0; j < nodeCount; j++)
        			{
        				buffer.append(requestNode.node(j).asXML());
       			    }

    		        sExpData = buffer.toString();

                    requestNode = null;
           		}

		  		// The trace dump uses the final payload, so Text requests appear with their
		  		// padding.
		  		if (fTrace == true)
        			StrUtils.hexDump(sExpData, sFileName, "Request Data Sent:");

            	// The timestamp is taken just before send, so the received-time log measures the
            	// round trip.
            	dRequestSentTime = XMLHelpers.timer.getCalcTime();

           		if (DELoader2.getLogger().isOn(32))
				{
              		DELoader2.getLogger().log(32,
              		                          CLASS_NAME,
              		                          "execute()",
              		                          "Request sent time: " + XMLHelpers.timer.getFormattedInterval(dRequestSentTime));
				}

         		// The payload is encoded with the platform default charset. A zero return means a
         		// reply is available from getResponse; any other value is handled as a failure.
         		int response = nsRequest.send(sExpData.getBytes());

           		if (response != 0)
           		{
      				if (DELoader2.getLogger().isOn(32))
					{
              			DELoader2.getLogger().log(32,
              			                          CLASS_NAME,
              			                          "execute()",
              			                          "Request received Time: " + XMLHelpers.timer.getFormattedInterval(dRequestSentTime));
					}

					// Error bytes, when present, become an error child of the item and the
					// description. The code is 999 either way, and the loop goes on to the next
					// item.
					baError = nsRequest.getError();

					if(baError != null)
					{
					    estat = item.addElement("error");
					    strDescription = new String(baError);
                        estat.setText(strDescription);

                        if (DELoader2.getLogger().isOn(8))
                            DELoader2.getLogger().log(8,
                                                      CLASS_NAME,
                                                      "execute()",
                                                      "Error making the request: " + strDescription);
					}
					else
					{
                        if (DELoader2.getLogger().isOn(8))
                            DELoader2.getLogger().log(8,
                                                      CLASS_NAME,
                                                      "execute()",
                                                      "bResponse == null");

                    }

					iCode = 999;
           		}
           		else
           		{
              		if (DELoader2.getLogger().isOn(32))
					{
              			DELoader2.getLogger().log(32,
              			                          CLASS_NAME,
              			                          "execute()",
              			                          "Request received Time: " + XMLHelpers.timer.getFormattedInterval(dRequestSentTime));
					}

	          		// Create the target node if it does not exist
           			if (m_strTarget != null && m_strTarget.length() > 0)
           				viewResponse = XMLHelpers.createTargetPath (data, m_strTarget, true, false);
           			else
               			viewResponse = item.addElement("response");

           			// The raw reply is read once here and reused for the trace dump, the stored
           			// text and responseLength.
           			baResponse = nsRequest.getResponse();

 					// The peer's port and address are recorded as attributes on the node that
 					// holds the reply.
 					viewResponse.addAttribute("remotePort"   , String.valueOf(nsRequest.getRemotePort()));
 					viewResponse.addAttribute("remoteAddress", String.valueOf(nsRequest.getRemoteAddress()));

                    if (fTrace == true)
          			    StrUtils.hexDump(new String(baResponse), sFileName, "Response Data Received:");

           			// Text replies are kept as strings and never parsed.
           			if ("Text".equalsIgnoreCase(strSendType))
           			{
           				// With caching on, the reply text goes to session data under keyName
           				// instead of into the document; only if caching throws is it written as
           				// CDATA.
           				if (fCacheKey == true)
            			{
                		    double dCacheTime = 0.0;
                            double dStartTime = 0.0;

           					if (DELoader2.getLogger().isOn(2))
							{
                    			DELoader2.getLogger().log(2,
                                                   CLASS_NAME,
                                                   "execute()",
                                                   "View response added to cache: " + strCacheKey);
							}

		               		// ECommError has its own clause after Exception, which the compiler
		               		// allows only because it is not an Exception subtype. Both handlers
		               		// keep the reply by writing it as CDATA.
		               		try
		               		{
		               			dStartTime = XMLHelpers.timer.getCalcTime();
		               			XMLHelpers.setSessionData(m_eus, strCacheKey, new String(baResponse), fGlobalCache);
		               			dCacheTime = XMLHelpers.timer.getCalcTime();

		               			if (DELoader2.getLogger().isOn(128))
                                {
		       				        buffer = null;
                                    buffer = new StringBuffer(256);
                                    buffer.append("Cache Time: ");
                                    buffer.append(XMLHelpers.timer.getFormattedTime(dCacheTime - dStartTime));
                                    buffer.append(" Milliseconds");
                                    DELoader2.getLogger().log(128,
                                                  CLASS_NAME,
                                                  "execute()",
                                                  buffer.toString());
                                    buffer = null;
		               			}
		               		}
		               		catch(Exception e)
		               		{
	                			if (DELoader2.getLogger().isOn(8))
                    				DELoader2.getLogger().log(8,
                    									   CLASS_NAME,
															  "execute()",
													   		  "Exception caught adding item to cache: " + e.toString());

	                			viewResponse.addCDATA(new String(baResponse));
		               		}
                			catch(ECommError e)
                			{
                    			if (DELoader2.getLogger().isOn(8))
                        			DELoader2.getLogger().log(8,
							   			                  CLASS_NAME,
									   		                  "execute()",
                                                      "Exception caught adding item to cache: " + e.toString());

                    			viewResponse.addCDATA(new String(baResponse));
                			}
            			}
            			else
            			{
            				viewResponse.addCDATA(new String(baResponse));
            			}

	           			// A Text reply counts as success whether it was cached or written, so the
	           			// code is 0 here.
	           			strDescription = "Request Successful";
	           			iCode = 0;
           			}
           			else
           			{
           				Element responseRoot = null;

                        double dExtractResponseTime = 0.0;
                        double dParseResponseTime = 0.0;
                        double dStartTime = 0.0;
                        double dCacheTime = 0.0;
                        double dWhiteboardTime = 0.0;

                		try
                		{
           				    dStartTime = XMLHelpers.timer.getCalcTime();
                            // The reply must be a well-formed XML document. A parse failure goes
                            // to the DocumentException handler, which sets code 999 and adds no
                            // reply content to the target.
                            responseRoot = DocHelper.parseText(new String(baResponse)).getRootElement();
                            dParseResponseTime = XMLHelpers.timer.getCalcTime();

           				    if (DELoader2.getLogger().isOn(128))
                            {
		       				    buffer = null;
                                buffer = new StringBuffer(256);
                                buffer.append("ParseResponse Time: ");
                                buffer.append(XMLHelpers.timer.getFormattedTime(dParseResponseTime - dStartTime));
                                buffer.append(" Milliseconds");
                                DELoader2.getLogger().log(128,
                                              CLASS_NAME,
                                              "execute()",
                                              buffer.toString());
                                buffer = null;
           				    }

           				    dStartTime = XMLHelpers.timer.getCalcTime();
		       			    // extractResponse fills rc's description and returns the code. It may
		       			    // rename error elements in responseRoot to warning, so it runs before
		       			    // anything is cached or copied.
		       			    iCode = extractResponse(responseRoot, rc);
		       			    strDescription = rc.getDescription();
                            dExtractResponseTime = XMLHelpers.timer.getCalcTime();

           				    if (DELoader2.getLogger().isOn(128))
                            {
		       				    buffer = null;
                                buffer = new StringBuffer(256);
                                buffer.append("ExtractResponse Time: ");
                                buffer.append(XMLHelpers.timer.getFormattedTime(dExtractResponseTime - dStartTime));
                                buffer.append(" Milliseconds");
                                DELoader2.getLogger().log(128,
                                              CLASS_NAME,
                                              "execute()",
                                              buffer.toString());
                                buffer = null;
           				    }

           				    if (fCacheKey == true)
            			    {
           					    if (DELoader2.getLogger().isOn(2))
								{
                    			    DELoader2.getLogger().log(2,
                                                   CLASS_NAME,
                                                   "execute()",
                                                   "View response added to cache: " + strCacheKey);
								}

		               		    try
		               		    {
		               			    dStartTime = XMLHelpers.timer.getCalcTime();
		               			    // Each cacheKey entry caches one subtree and detaches it, so
		               			    // the root added to the target afterwards holds only what was
		               			    // not cached.
		               			    if (cacheNodes.size() > 0)
                                    {
                                        for (int j=0; j<cacheNodes.size(); j++)
                                        {
                                            cacheNode = (Element)cacheNodes.get(j);
                                            addNodeToCache(cacheNode, responseRoot);
                                        }
                                        cacheNodes = null;
                                        cacheNode = null;

                                        // Store the response in the whiteboard
					        		    viewResponse.add(responseRoot);
                                    }
                                    else
                                    {
                              		    // Without cacheKey entries, the whole parsed root is
                              		    // cached under keyName, and only the attributes and
                              		    // responseLength are added to the target.
                              		    if (strCacheKey.length() > 0)
					        		    {
                                            // This Element was parsed, so don't detach it
                                            XMLHelpers.setSessionData(m_eus, strCacheKey, responseRoot, fGlobalCache);
                              		    }
                                    }

               			    	    dCacheTime = XMLHelpers.timer.getCalcTime();

		               			    if (DELoader2.getLogger().isOn(128))
                                    {
		       				            buffer = null;
                                        buffer = new StringBuffer(256);
                                        buffer.append("Cache Time: ");
                                        buffer.append(XMLHelpers.timer.getFormattedTime(dCacheTime - dStartTime));
                                        buffer.append(" Milliseconds");
                                        DELoader2.getLogger().log(128,
                                                  CLASS_NAME,
                                                  "execute()",
                                                  buffer.toString());
                                        buffer = null;
		               			    }
		               		    }
		               		    catch(Exception e)
		               		    {
	                			    if (DELoader2.getLogger().isOn(8))
                    				    DELoader2.getLogger().log(8,
                    									       CLASS_NAME,
															       "execute()",
													   		       "Exception caught adding item to cache: " + e.toString());

                			        // If caching throws, a copy of the root is added so the target
                			        // still receives the reply; subtrees already detached by
                			        // earlier entries are no longer in it.
                			        viewResponse.add(responseRoot.createCopy());
		               		    }
                			    catch(ECommError e)
                			    {
                    			    if (DELoader2.getLogger().isOn(8))
                        			    DELoader2.getLogger().log(8,
							   			                  CLASS_NAME,
									   		                  "execute()",
                                                              "Exception caught adding item to cache: " + e.toString());

                    			    viewResponse.add(responseRoot.createCopy());
                			    }
            			    }
            			    else
            			    {
           					    dStartTime = XMLHelpers.timer.getCalcTime();
            				    // Without caching, a copy of the parsed root is added to the
            				    // target rather than the root itself.
            				    viewResponse.add(responseRoot.createCopy());
            				    dWhiteboardTime = XMLHelpers.timer.getCalcTime();

           				        if (DELoader2.getLogger().isOn(128))
                                {
		       				        buffer = null;
                                    buffer = new StringBuffer(256);
                                    buffer.append("Whiteboard Time: ");
                                    buffer.append(XMLHelpers.timer.getFormattedTime(dWhiteboardTime - dStartTime));
                                    buffer.append(" Milliseconds");
                                    DELoader2.getLogger().log(128,
                                                  CLASS_NAME,
                                                  "execute()",
                                                  buffer.toString());
                                    buffer = null;
           				        }
            			    }

                            responseRoot = null;
                        }
                		catch(DocumentException e)
                		{
                   			if (DELoader2.getLogger().isOn(8))
                                DELoader2.getLogger().log(8,
									                      CLASS_NAME,
									                      "execute()",
									                      "DocumentException: " + e.toString());

                            // Malformed reply XML sets code 999, and the parser message becomes
                            // the description.
                            strDescription = "DocumentException: " + e.getMessage();
                            iCode = 999;
                        }
                		catch(Exception e)
                		{
                            if (DELoader2.getLogger().isOn(8))
                            {
                                DELoader2.getLogger().log(8,
									                      CLASS_NAME,
									                      "execute()",
								                          "Exception: " + e.toString());
                            }

                            e.printStackTrace();

                            // Any other failure, including an exception raised inside
                            // extractResponse, sets code 999 with the exception message.
                            strDescription = "Exception: " + e.getMessage();
                            iCode = 999;

                        }
           			}

					// Set the response length..
           			viewResponse.addElement("responseLength").setText(String.valueOf(baResponse.length));
           		}

           		// Cleared so the next item cannot reuse this payload.
           		sExpData = "";

        	}
		}

        viewResponse = null;
		nsRequest = null;
		items = null;
		// The last item's code and description are copied into rc, replacing whatever
		// extractResponse put there.
		rc.setCode(iCode);
		rc.setDescription(strDescription);

        return rc;
	}

//------------------------------------------------------------------------------

	public final void restore(String configuration)
	{
		// A non-empty string is required, because charAt(length - 1) throws on an empty one before
		// any parsing; a single trailing NUL character is dropped so that the text parses.
		int configLength = configuration.length();
		char lastChar = configuration.charAt(configLength-1);
		Element node = null;

		try
		{
			if (lastChar == '\000')
			    m_domDoc = DocHelper.parseText(configuration.substring(0, configLength-1));
			else
			    m_domDoc = DocHelper.parseText(configuration);

			// All defaults are read from children of the config root. Absent integers fall back to
			// 0, or to NS_REQUEST_JOB for requestType. Here the names are timeout and traceFlag,
			// while items use viewTimeout and trace.
			node = (Element)m_domDoc.selectSingleNode("config");
			m_strSource = XMLHelpers.getNodeValue(node, "sourceNode");
			m_strTarget = XMLHelpers.getNodeValue(node, "targetNode");
			m_strHostAddress = XMLHelpers.getNodeValue(node, "hostAddress");
			m_iPort = XMLHelpers.getNodeIntegerValue(node, "port", 0);
			m_iTimeout = XMLHelpers.getNodeIntegerValue(node, "timeout", 0);
			m_iReqType = XMLHelpers.getNodeIntegerValue(node, "requestType", NSRequest.NS_REQUEST_JOB);
			m_strFileName = XMLHelpers.getNodeValue(node, "fileName");
           	m_strSendType = XMLHelpers.getNodeValue(node, "sendType");
            m_fTrace = XMLHelpers.getNodeBooleanValue(node, "traceFlag", false);

			node = null;
		}
		catch(DocumentException exc)
		{
			// A malformed configuration is only logged; no field is assigned, so each keeps its
			// earlier value.
			if (DELoader2.getLogger().isOn(8))
				DELoader2.getLogger().log(8,
									   CLASS_NAME,
									   "restore()",
									   "DocumentException: " + exc.toString());
		}
	}

//------------------------------------------------------------------------------

	/**
	 * Cache the response node named by a cache key entry and detach it from the response.
	 *
	 * @param data      cache key entry
	 * @param response  response data
	 */
	private final void addNodeToCache(Element data, Element response) throws Exception, ECommError
	{
		// keyName and responseNode are read from the cacheKey entry, and useGlobalCache defaults
		// to true when absent.
		String strCacheKey = "";
		String strNode = "";
		Element node = null;
		boolean fGlobalCache = true;

        strCacheKey = XMLHelpers.getNodeValue(data, "keyName");
		strNode = XMLHelpers.getNodeValue(data, "responseNode");
 		fGlobalCache = XMLHelpers.getNodeBooleanValue(data, "useGlobalCache", true);

		// responseNode is evaluated relative to the response root, and only its first match is
		// cached. When nothing matches, nothing is stored and the response stays intact. Otherwise
		// the node is detached after storing, so it is not also added to the target.
		if ((node = (Element) response.selectSingleNode(strNode)) != null)
		{
			XMLHelpers.setSessionData(m_eus, strCacheKey, node, fGlobalCache);
          	// Now detach the node from the response..
        	node.detach();
		}

        node = null;
	}

//------------------------------------------------------------------------
	// This method will extract the return code from the CF/CP response
	//
	private final int extractResponse (Element data, ReturnCode rc)
	{
		// i is both the working code and the return value; it stays 0 unless an error element
		// yields a code.
		int i = 0;
		Element errorNode = null;
		String sCode = null;
		String sErrorCode = null;
		String sError = null;
		String sTask = null;

  		if (DELoader2.getLogger().isOn(2))
      		DELoader2.getLogger().log(2, CLASS_NAME, "extractResponse()", "extractResponse()");

		// Success is assumed first and overwritten only when an error element is found.
		rc.setDescription("Request Successful");
		rc.setCode(i);

  		if (DELoader2.getLogger().isOn(2))
      		DELoader2.getLogger().log(2, CLASS_NAME, "extractResponse()", "Response: " + data.asXML());

 		// Treat these error codes as warnings
		errorNode = (Element) data.selectSingleNode(".//error[code='60000']");
        // Only the first error with code 60000 is renamed to warning. 60528 is checked only when
        // no 60000 error exists, so a response with both keeps its 60528 entry as an error.
        if (errorNode != null)
        {
            errorNode.setName("warning");
        }
        else
        {
            errorNode = (Element) data.selectSingleNode(".//error[code='60528']");
            if (errorNode != null)
                errorNode.setName("warning");
        }

        errorNode = null;

		// Extract the return Code
		errorNode = (Element) data.selectSingleNode(".//error");
		// The search runs after the renaming, so a renamed warning is skipped and the first
		// remaining error, if any, decides the code.
		if (errorNode != null)
		{
			sError = errorNode.elementText("errText");
			sErrorCode = errorNode.elementText("code");

          	// errText takes priority over text. An error with neither leaves sCode null, so the
          	// result stays 0 with 'Request Successful'.
          	if (sError != null)
          	{
          		// For 'Internal error: 042 ...', characters 16 to 18 give '042', which is later
          		// parsed as 42. errText shorter than 19 characters makes substring throw, and
          		// execute's generic handler turns that into 999. Any other errText yields code 15.
          		if (sError.startsWith("Internal error"))
            		sCode = sError.substring(16,19);
          		else
            		sCode = "15";

          		rc.setDescription(sError);
        	}
        	else
        	{
        		sError = errorNode.elementText("text");
        		if (sError != null)
        		{
        			// Format is TASKNAME CODE MESSAGE
        			sTask = errorNode.elementText("task");
        			if (sTask == null)
        				sTask = "";

					try
					{
						// A missing, blank, zero or non-numeric code element is replaced by '15',
						// both for the description and as the fallback code.
						i = Integer.parseInt(sErrorCode == null ? "" : sErrorCode.trim());
						if (i == 0)
						{
							sErrorCode = "15";
						}
					}
					catch(NumberFormatException nfe)
					{
						sErrorCode = "15";
					}

					// For the text 'SYS 123 failed', the code is the first word after the
					// four-character prefix, '123'. Otherwise the element's code is used, so an
					// error with code 0 and task T gives the description T 15 'text'.
					if (sError.startsWith("SYS"))
	              		sCode = sError.substring(4).split(" ")[0];
					else
						sCode = sErrorCode;

	              	rc.setDescription(sTask + " " + sErrorCode + " '" + sError + "'");
        		}
        	}
        }

      	if (DELoader2.getLogger().isOn(2))
          	DELoader2.getLogger().log(2,
									  CLASS_NAME,
									  "extractResponse()",
									  "Description: " + rc.getDescription());


		if (sCode != null)
      	{
      		if (DELoader2.getLogger().isOn(2))
          		DELoader2.getLogger().log(2,
										  CLASS_NAME,
										  "extractResponse()",
										  "Code: " + sCode);

      		try
      		{
 				// A parsed zero becomes 15, so an error element never reports success. A
 				// non-numeric code, for example from 'SYS abc', gives 999 and replaces the
 				// description.
 				i = Integer.parseInt(sCode.trim());
 				if (i == 0)
 					i = 15;

	            rc.setCode(i);
			}
			catch(Exception e)
			{
      			if (DELoader2.getLogger().isOn(8))
      				DELoader2.getLogger().log(8,
							     			  CLASS_NAME,
											  "extractResponse()",
											  "Exception caught extracting return code: " + e.toString());

				i = 999;

				rc.setCode(i);
				rc.setDescription("Exception caught extracting return code: " + e.toString());
			}
    	}

		errorNode = null;
		sError = null;
		sCode = null;
        sTask = null;

		return i;
	}

}
