/*
 * Sends one message to an IBM MQ queue per execute call, using connection settings that restore
 * reads from XML and that a node in the user's EUS document can override for each call. execute
 * resolves these settings and chooses client or bindings transport through the static
 * MQEnvironment. It then connects, opens the queue, builds the body, puts the message and
 * disconnects. The body is one session-cache entry (getCacheValue), the source element serialised
 * after addCacheValues fills its keyName-marked descendants from the cache, or the source
 * element's plain text. restore must run before execute, and every outcome is reported through the
 * returned ReturnCode rather than thrown.
 */
package com.milavik.de.contact.tasks;

import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.Base64_1;
import com.milavik.de.contact.util.StrUtils;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;
import com.milavik.ecomm.ECommError;
import com.ibm.mq.MQC;
import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**  
 * A component used to write to an MQSeries queue.
 *<p>
 */
public class WriteMQMessage extends ComponentBase 
{
	private static final long serialVersionUID = 1L;
	final static String CLASS_NAME = "com.milavik.de.contact.tasks.WriteMQMessage";

	private String				m_strHostName;
	private String				m_strQManager;
	private String				m_strChannel;
	private String				m_strQName;
	/**
	 * XPath, relative to the EUS element passed to execute, of the node that supplies the message
	 * body.
	 */
	private String				m_strSource;
	/**
	 * Expression evaluated on each execute call; its result is the XPath of an optional node whose
	 * children override the restored connection settings.
	 */
	private String				m_strConfig;
	private String				m_strSendType;
	private String				m_strFormat		= null;
	private int					m_iPort;
	
	/**
	* Create an instance of WriteMQMessage.
	*/
	public WriteMQMessage()
	{
		super();
		m_strName = "WriteMQMessage";
	}
	

	/** 
	 * Execute the component task.
	 *	
	 * @param eus Element pointing to the users E.U.S. node.
	 * @return ReturnCode return codes from execution.
	 */	
	public final ReturnCode execute( Element eus )
	{
		// Declare local variables
		ReturnCode 			ret = new ReturnCode("WriteMQMessage");			
		// Each setting starts from the restored field and is replaced only if an override node is
		// found below.
		String				strHostName = m_strHostName;
		String				strQManager = m_strQManager;
		String				strChannel	= m_strChannel;
		String				strQName	= m_strQName;
		// Stays "XML" when no override node exists; when one exists, sendType falls back to
		// m_strSendType, which restore sets to "xml".
		String				strSendType = "XML";
		String				strSource = m_strSource;
		String				strCorrelId = null;
		int					iPort = m_iPort;
		String				strFormat = null;
		String				strConfig = null;
		String				strKeyName = null;
		// Without an openOptions list the queue is opened for output only.
		int					OPEN_OPTIONS = MQC.MQOO_OUTPUT;
		boolean				shouldBeRemoved = false;
		MQQueueManager		qMgr = null;
		MQQueue				queue = null;

		// Parse the config expression first, this may override some of these config
		// attributes
		try
		{
			// If evaluation fails, the error is only logged and strConfig stays null, so the
			// restored settings are used unchanged.
			strConfig  = XMLHelpers.parseExpression( m_eus, eus, m_strConfig );
		}
		catch( Exception ex )
		{
			if(DELoader2.getLogger().isOn(8))
			{
				DELoader2.getLogger().log(8,CLASS_NAME,"execute()", "Exception caught parsing expression: " + ex.toString());
			}
		}
		if(DELoader2.getLogger().isOn(2))
		{
			DELoader2.getLogger().log(2,CLASS_NAME,"execute()", "Config Node: " + strConfig);
		}
		// A null or empty expression result skips the override block entirely.
		if( strConfig != null && strConfig.length() > 0 )
		{
			Element configNodes = null;
			if( (configNodes = (Element)eus.selectSingleNode(strConfig)) != null )
			{
				strHostName	= XMLHelpers.getNodeValue(configNodes,"hostAddress",strHostName);
				strQManager	= XMLHelpers.getNodeValue(configNodes,"queueManager",strQManager);
				strChannel	= XMLHelpers.getNodeValue(configNodes,"channel",strChannel);
				strQName	= XMLHelpers.getNodeValue(configNodes,"queueName",strQName);
				strSource	= XMLHelpers.getNodeValue(configNodes,"messageNode",strSource);
				// These fall back to the fields, not the locals, so a missing sendType or format
				// child resets to the restored value.
				strSendType	= XMLHelpers.getNodeValue(configNodes,"sendType",m_strSendType);				
				strFormat	= XMLHelpers.getNodeValue(configNodes,"format",m_strFormat);
				// keyName and correlationID have no restored default; they are set only by the
				// override node.
				strKeyName	= XMLHelpers.getNodeValue(configNodes,"keyName", null);		
				strCorrelId	= XMLHelpers.getNodeValue(configNodes,"correlationID", null);
				// The port keeps the restored value (0 if restore found none) when the override
				// node has no port child.
				iPort	= XMLHelpers.getNodeIntegerValue(configNodes,"port",iPort);

				if( strKeyName != null )
				{
					Element	keyNameNode = null;

					keyNameNode = configNodes.element("keyName");

					// removeFromCache only affects the keyName path; without it the cache entry is
					// kept, since shouldBeRemoved starts false.
					String strValue = keyNameNode.attributeValue("removeFromCache");
					
					if( strValue != null && strValue.length() > 0 )
					{
						shouldBeRemoved = StrUtils.checkStringForBoolean(strValue);
						
						Attribute attr = keyNameNode.attribute("removeFromCache");
						
						if( attr != null )
						{
							// The attribute is removed from the EUS document itself, so a later
							// run against the same node finds no flag and keeps the cache entry.
							keyNameNode.remove(attr);
						}
					}
				}
				
				List openOptions = configNodes.selectNodes("openOptions/option");
				
				if( openOptions != null )
				{
					// The option names are passed along with the current options, and the returned
					// value replaces them, so the output bit is the starting point.
					OPEN_OPTIONS = ReadMQMessage.processOpenOptions(openOptions,OPEN_OPTIONS);
				}

				// Map the MQFMT_* constant names to their MQ format values
				if( strFormat != null )
				{
					// Each recognised MQFMT_* name is replaced by its eight-character,
					// blank-padded MQ format value; any other text is used as given.
					if( strFormat.equalsIgnoreCase("MQFMT_NONE") )
					{
						strFormat = "        ";							
					}
					else if( strFormat.equalsIgnoreCase("MQFMT_ADMIN") )
					{
						strFormat = "MQADMIN ";							
					}
					else if( strFormat.equalsIgnoreCase("MQFMT_COMMAND_1") )
					{
						strFormat = "MQCMD1  ";							
					}
					else if( strFormat.equalsIgnoreCase("MQFMT_COMMAND_2") )
					{
						strFormat = "MQCMD2  ";							
					}					
					else if( strFormat.equalsIgnoreCase("MQFMT_DEAD_LETTER_HEADER") )
					{
						strFormat = "MQDEAD  ";							
					}
					else if( strFormat.equalsIgnoreCase("MQFMT_EVENT") )
					{
						strFormat = "MQEVENT ";							
					}
					else if( strFormat.equalsIgnoreCase("MQFMT_PCF") )
					{
						strFormat = "MQPCF   ";							
					}
					else if( strFormat.equalsIgnoreCase("MQFMT_STRING") )
					{
						strFormat = "MQSTR   ";							
					}
					else if( strFormat.equalsIgnoreCase("MQFMT_STRING") )
					{
						strFormat = "MQSTR   ";							
					}
					else if( strFormat.equalsIgnoreCase("MQFMT_TRIGGER") )
					{
						strFormat = "MQTRIG  ";							
					}
					else if( strFormat.equalsIgnoreCase("MQFMT_XMIT_Q_HEADER") )
					{
						strFormat = "MQXMIT  ";
					}
				}
			}
		}

		if(DELoader2.getLogger().isOn(2))
		{
			DELoader2.getLogger().log(2,CLASS_NAME,"execute()","hostAddress: " + strHostName);
			DELoader2.getLogger().log(2,CLASS_NAME,"execute()","QueueManager: " + strQManager);
			DELoader2.getLogger().log(2,CLASS_NAME,"execute()","QueueName: " + strQName);						
			DELoader2.getLogger().log(2,CLASS_NAME,"execute()","Channel: " + strChannel);						
			DELoader2.getLogger().log(2,CLASS_NAME,"execute()","SourceNode: " + strSource);						
			DELoader2.getLogger().log(2,CLASS_NAME,"execute()","SendType: " + strSendType);						
			DELoader2.getLogger().log(2,CLASS_NAME,"execute()","KeyName: " + strKeyName);									
		}

		try
		{
			Element		msgNode = null;
			byte[]	correlationID = null;			

			if( (msgNode = (Element)eus.selectSingleNode(strSource)) != null )
			{
				// If no host name is configured, set the MQ environment up for bindings,
				// otherwise use a client connection
				if( strHostName != null && strHostName.length() > 0 )
				{
					if(DELoader2.getLogger().isOn(2))
					{
						DELoader2.getLogger().log(2,CLASS_NAME,"execute()","Using client connection");
					}
					// MQEnvironment fields are static and shared by the whole JVM, so these values
					// persist into later calls and other MQ connections.
					MQEnvironment.channel	= strChannel;
					MQEnvironment.hostname	= strHostName;
					MQEnvironment.port		= iPort;						
					MQEnvironment.properties.put(MQC.TRANSPORT_PROPERTY, MQC.TRANSPORT_MQSERIES_CLIENT);				
				}
				else
				{
					if(DELoader2.getLogger().isOn(2))
					{
						DELoader2.getLogger().log(2,CLASS_NAME,"execute()","Using bindings");
					}

					// Clearing host and channel matters because a previous client-mode call in the
					// same JVM would otherwise leave them set.
					MQEnvironment.hostname	= null;
					MQEnvironment.channel	= null;
					MQEnvironment.properties.put(MQC.TRANSPORT_PROPERTY, MQC.TRANSPORT_MQSERIES);
				}
				MQEnvironment.disableTracing();
			    // Switches off the MQ library's own exception logging; errors are reported through
			    // the logger and ReturnCode instead.
			    MQException.log								= null;
			
				// If destination queue manager name was not specified, use the default queue manager
				qMgr	= new MQQueueManager(strQManager);
			
				if(DELoader2.getLogger().isOn(2))
				{
					DELoader2.getLogger().log(2,CLASS_NAME,"execute()","Have connection to: " + strQManager);
				}
				// A failure here or in the constructor above throws MQException, which is caught
				// below with code 998 and the completion and reason codes.
				queue	= qMgr.accessQueue(strQName,OPEN_OPTIONS,null,null,null);	

				if(DELoader2.getLogger().isOn(2))
				{
					DELoader2.getLogger().log(2,CLASS_NAME,"execute()","Creating new MQMessage");
				}

				MQMessage 	qMsg = new MQMessage();
				
				if( strCorrelId != null && strCorrelId.trim().length() > 0 )
				{
					int i, x = 0;
					
					// Strip leading "ID:" if it happens to be sent in...
					if (strCorrelId.startsWith("ID:")) {
						// For example, "ID:0A1B" becomes "0A1B".
						strCorrelId = strCorrelId.substring(strCorrelId.indexOf("ID:") + 3, strCorrelId.length());
					}
		            
					// Each pair of hex digits becomes one byte of the correlation id
					int len = (strCorrelId.length()/2);
					correlationID = new byte[len];		            
					
					for (i=0; i<len; i++)
					{
						x = Integer.parseInt(strCorrelId.substring(i*2, (i*2)+2), 16);
						correlationID[i] = (byte)x;
					}
		            
					qMsg.correlationId = correlationID;
	

					if(DELoader2.getLogger().isOn(2))
					{
						DELoader2.getLogger().log(2,CLASS_NAME,"execute()",
								"Setting correlationId of message: " + strCorrelId);
					}
				}
				
				if( strFormat != null )
				{
					// When no format is configured, the message keeps the MQMessage default.
					qMsg.format = strFormat; 
				}

				// Are we getting the message from Cache or config node
				if( strKeyName != null )
				{
					// strConfig is reused here to hold the message body; keyName takes precedence
					// over sendType and the source node's content.
					strConfig = getCacheValue(strKeyName, shouldBeRemoved);
				}
				else if( strSendType.equalsIgnoreCase("xml") )
				{
					// In XML mode the source element is serialised whole, after cache values are
					// written into it, so those changes stay in the EUS document.
					strConfig = addCacheValues(msgNode);
				}
				else
				{
					// Any other send type sends only the text content of the source element,
					// without markup.
					strConfig = msgNode.getText();
				}

				if(DELoader2.getLogger().isOn(2))
				{
					DELoader2.getLogger().log(2,CLASS_NAME,"execute()","Writing Message: " + strConfig);
				}
				
				qMsg.writeString(strConfig);

				if (queue != null)
				{
					queue.put(qMsg);
					queue.close();
					// Return codes used: 0 sent, 1 source node missing, 2 queue object null, 998
					// for MQ or other exceptions.
					ret.setCode(0);
					ret.setDescription("Message sent successfully");
				}
				else
				{
					if(DELoader2.getLogger().isOn(8))
					{
						DELoader2.getLogger().log(8,CLASS_NAME,"execute()","Unable to access queue object");
					}
					ret.setCode(2);
					ret.setDescription("Unable to access queue object");
				}
			}
			else
			{
				// Source node not found, set return code to 1 and report back
				ret.setCode(1);
				ret.setDescription("Invalid request, source node not found");
			}
		}
		catch(MQException mqe)
        {
            // Builds a description with MQ's completion and reason codes so the caller can tell MQ
            // failures apart from other errors.
            StringBuffer	b = new StringBuffer(256);
            
        	b.append("An MQ error occurred : Completion code ");
            b.append(mqe.completionCode);
            b.append(" Reason Code: "); 
            b.append(mqe.reasonCode);

    		if(DELoader2.getLogger().isOn(8))
    		{
            	DELoader2.getLogger().log(8,CLASS_NAME,"execute()",b.toString());
            	DELoader2.getLogger().log(8,CLASS_NAME,"execute()",mqe.toString());
    		}
            ret.setCode(998);
            ret.setDescription(b.toString());
        }
		catch(Exception e)
		{
    		if(DELoader2.getLogger().isOn(8))
    		{
    			DELoader2.getLogger().log(8,CLASS_NAME,"execute()","Exception caught: " + e.toString());
    		}
			ret.setCode(998);
			ret.setDescription("Unknown error: " + e.toString());
		}
		
		// Runs after both success and failure so the connection is released; errors during
		// disconnect are ignored so they cannot replace the ReturnCode set above.
		if( qMgr != null )
		{
			try
			{
				if(DELoader2.getLogger().isOn(2))
				{
					DELoader2.getLogger().log(2,CLASS_NAME,"execute()","QueueMgr disconnect");
				}

				qMgr.disconnect();					
			}
			catch( Exception e)
			{}
		}
		
		return ret;
	}
	
	
	/**
	* Restores the component from passed in configuration information.	
	*	
	* @param configData config data to restore the component.
	*/
	public final void restore( String configData )
	{	
		// An empty configData throws here, before the try block, because charAt(-1) is out of
		// range.
		char lastChar 			= configData.charAt(configData.length() - 1);	
		Element config 			= null;
		
		if(DELoader2.getLogger().isOn(2))
		{
			DELoader2.getLogger().log(2,CLASS_NAME,"restore()", "ConfigData: " + configData);
		}
		try
		{
			// A trailing NUL character is dropped before parsing; a parse failure leaves every
			// field unchanged.
			if (lastChar == 0)
			{
				m_domDoc = DocHelper.parseText(configData.substring(0, configData.length() - 1));
			}
			else
			{
				m_domDoc = DocHelper.parseText(configData);
			}
		
			// The config element is searched for at any depth in the parsed document.
			config = (Element)m_domDoc.selectSingleNode(".//config");

			m_strChannel = XMLHelpers.getNodeValue(config, "channel");
			m_strHostName = XMLHelpers.getNodeValue(config, "hostName");
			m_strQManager = XMLHelpers.getNodeValue(config, "qManager");
			m_strQName = XMLHelpers.getNodeValue(config, "qName");
			m_strSource = XMLHelpers.getNodeValue(config, "sourceNode");
			m_strConfig = XMLHelpers.getNodeValue(config, "configNode");
			// Port defaults to 0 when absent, and the send type is always reset to "xml" on
			// restore.
			m_iPort = XMLHelpers.getNodeIntegerValue(config,"port",0);
			m_strSendType = "xml";

		}
		catch (DocumentException e)
		{
		}

	}
	
	
	/**
	 * retrieve values from eus cache and attach to 
	 * appropriate nodes in document.
	 * 
	 * @param msgNode the message node whose keyName elements are filled from cache
	 * @return a String representing the xml for the message node passed in
	 * @throws Exception
	 */
	private String addCacheValues(Element msgNode)
	throws Exception
	{
		List 			cacheNodes = null;
		String			data = null;
		
		// Only descendants carrying a keyName attribute are selected; msgNode itself is not
		// tested, and the list is fixed before any cache content is added.
		cacheNodes = msgNode.selectNodes(".//*[@keyName]");
		
		if(cacheNodes != null && cacheNodes.size() > 0)
		{
			ByteArrayOutputStream	baos = null;
			byte[] 				theBytes = null;
			Element				node = null;
			// Unlike the keyName path in execute, entries here are removed from the cache unless
			// removeFromCache says otherwise.
			boolean 			shouldBeRemoved = true;
			
			for(int i = 0; i < cacheNodes.size(); i++)
			{
				node = (Element)cacheNodes.get(i);
				data = null;
				baos = null;
				theBytes = null;
				shouldBeRemoved = true;
			
				String keyValue = node.attributeValue("keyName");
			
				Attribute attr = node.attribute("keyName");

				if( attr != null )
				{
					// Both control attributes are stripped so they do not appear in the serialised
					// message.
					node.remove(attr);
				}

				String strValue = node.attributeValue("removeFromCache");
				attr = node.attribute("removeFromCache");
				
				if( attr != null )
				{
					node.remove(attr);
				}				

				if( strValue != null && strValue.length() > 0 )
				{
					shouldBeRemoved = StrUtils.checkStringForBoolean(strValue);
				}
				
				// Now get the data from cache.
				// Try and get the data as an Element, String or ByteArrayOuputStream
				try
				{
					data = null;
					Object cacheObj = XMLHelpers.getSessionData(m_eus,keyValue,true);
					
					
					if( cacheObj != null )
					{
						// Element type
						if( cacheObj instanceof Element )
						{
							Element addElement = (Element)cacheObj;
							// A copy is added because the cached element may already have a
							// parent; the copy also leaves the cached object untouched.
							node.add(addElement.createCopy());
						}
						// String data
						else if( cacheObj instanceof String )
						{
							data = (String)cacheObj;
							node.setText(data);
						}
						// Stream data, base64 encode it
						else if( cacheObj instanceof ByteArrayOutputStream )
						{
							baos = (ByteArrayOutputStream)cacheObj;
							if(DELoader2.getLogger().isOn(2))
							{
								DELoader2.getLogger().log(2,CLASS_NAME,"addCacheValues()",
								"Data in cache was a ByteArrayOutputStream");
							}
							theBytes = baos.toByteArray();
							// Binary cache data is Base64-encoded so it can be placed as element
							// text in the XML message.
							data = Base64_1.encodeBytes(theBytes);
							baos = null;
							theBytes = null;
							node.setText(data);
						}
						else if( cacheObj instanceof byte[] )
						{
							byte[] buff = (byte[])cacheObj;
							data = Base64_1.encodeBytes(buff);
							node.setText(data);
						}
					}
				}
				catch( ECommError e1 )
				{
		        	if(DELoader2.getLogger().isOn(8))
		        	{
		        		DELoader2.getLogger().log(8,CLASS_NAME,"addCacheValues()",
		        				"ECommError caught getting cache data: " + e1.toString());
		        	}
				}
				catch( Exception e )
				{
		        	if(DELoader2.getLogger().isOn(8))
		        	{
		        		DELoader2.getLogger().log(8,CLASS_NAME,"addCacheValues()",
		        				"ECommError caught getting cache data: " + e.toString());
		        	}
				}
				// Removal is attempted even when the lookup failed or found nothing, and its
				// errors are only logged so later nodes are still processed.
				if( shouldBeRemoved )
				{
					try
					{
						XMLHelpers.removeSessionData(m_eus,keyValue,true);
					}
					catch( ECommError e1 )
					{
			        	if(DELoader2.getLogger().isOn(8))
			        	{
			        		DELoader2.getLogger().log(8,CLASS_NAME,"addCacheValues()",
			        				"ECommError caught removing item from cache: " + e1.toString());
			        	}
					}
					catch( Exception e )
					{
			        	if(DELoader2.getLogger().isOn(8))
			        	{
			        		DELoader2.getLogger().log(8,CLASS_NAME,"addCacheValues()",
			        				"Exception caught removing item from cache: " + e.toString());
			        	}
					}
				}
				if(DELoader2.getLogger().isOn(2))
				{
					DELoader2.getLogger().log(2,CLASS_NAME,"processResponse()","Message text: " + msgNode.asXML());
				}
			}
			// Both branches return msgNode's XML; with no marked descendants it is serialised
			// unchanged.
			data = msgNode.asXML();
		}
		else
		{
			data = msgNode.asXML();
		}
	
		return data;
	}
	
	/**
	 * Returns the cache entry for strKey as a string: an Element as its XML, a String unchanged,
	 * and a stream or byte array Base64-encoded. It returns null if the entry is missing, has
	 * another type or the lookup throws. The entry is removed only when shouldBeRemoved is true
	 * and the lookup did not throw.
	 */
	private final String getCacheValue(String strKey, boolean shouldBeRemoved)
	{
		Object	cacheObj 		= null;
		String	strCacheValue 	= null;
		try
		{
			if( (cacheObj = XMLHelpers.getSessionData(m_eus,strKey,true)) != null )
			{
				// Element type
				if( cacheObj instanceof Element )
				{
					strCacheValue = ((Element)cacheObj).asXML();
				}
				// String data
				else if( cacheObj instanceof String )
				{
					strCacheValue = (String)cacheObj;
				}
				// Stream data, base64 encode it
				else if( cacheObj instanceof ByteArrayOutputStream )
				{
					if(DELoader2.getLogger().isOn(2))
					{
						DELoader2.getLogger().log(2,CLASS_NAME,"getCacheValue()",
						"Data in cache was a ByteArrayOutputStream");
					}
					strCacheValue = Base64_1.encodeBytes(((ByteArrayOutputStream)cacheObj).toByteArray());
					cacheObj = null;
				}
				else if( cacheObj instanceof byte[] )
				{
					byte[] buff = (byte[])cacheObj;
					strCacheValue = Base64_1.encodeBytes(buff);
				}
			}
			
			if( shouldBeRemoved )
			{
				try
				{
					XMLHelpers.removeSessionData(m_eus,strKey,true);
				}
				catch( ECommError e1 )
				{
		        	if(DELoader2.getLogger().isOn(8))
		        	{
		        		DELoader2.getLogger().log(8,CLASS_NAME,"addCacheValues()",
		        				"ECommError caught removing item from cache: " + e1.toString());
		        	}
				}
				catch( Exception e )
				{
		        	if(DELoader2.getLogger().isOn(8))
		        	{
		        		DELoader2.getLogger().log(8,CLASS_NAME,"addCacheValues()",
		        				"Exception caught removing item from cache: " + e.toString());
		        	}
				}
			}
			
		}
		catch( ECommError e1 )
		{
        	if(DELoader2.getLogger().isOn(8))
        	{
        		DELoader2.getLogger().log(8,CLASS_NAME,"getCacheValue()",
        				"ECommError caught getting cache data: " + e1.toString());
        	}
		}
		catch( Exception e )
		{
        	if(DELoader2.getLogger().isOn(8))
        	{
        		DELoader2.getLogger().log(8,CLASS_NAME,"getCacheValue()",
        				"ECommError caught getting cache data: " + e.toString());
        	}
		}
		
		return strCacheValue;
	}
}
