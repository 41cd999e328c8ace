package com.milavik.de.contact.tasks;

import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.HMRequest;
import com.milavik.de.contact.util.StrUtils;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;
import com.milavik.ecomm.ECommError;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
* This class sends requests to a host using the IP protocol.  Each request found under the
* source node is sent one by one and its response processed synchronously.
* <p>
* The host address, port and send type of a request default to the values of the task
* configuration when the request does not supply them.  The response data is stored either
* in the request element or under the target node, or in the session cache when a key name is given.
*/
public class IPRequest extends ComponentBase
{
	private static final long serialVersionUID = 1L;
	static final String CLASS_NAME = "com.milavik.de.contact.tasks.IPRequest";

	//Generic Data Elements
	private String m_strSource			= null;
	private String m_strTarget			= null;
	private String m_strHostAddress		= null;
	private String m_strFileName		= null;
	private String m_strSendType		= null;
	private int m_iPort					= 0;
	private int m_iTimeout				= 0;
	private boolean m_fTrace			= false;

	/**
	* Default Constructor
	*/
	public IPRequest()
	{
		super();
		m_strName = "IPRequest";
	}

	/**
	* Execute the Request Configuration passed
	*
	* @param config - the configuration to execute
	* @return ReturnCode  non-zero code on failure
	*/
	@SuppressWarnings("unchecked")
	public final ReturnCode execute(Element config)
	{
		ReturnCode rc = new ReturnCode("IPRequest");
		List nodeList = null;
		Element reqElement;
		Element elResponse;
		Element elResponseData;
		Element elError;
		HMRequest request = null;
		// These defaults are what is returned when the source path matches no nodes: code 999 with
		// "Invalid Request Format".
		int i, iCode = 999;
		String strDesc = "Invalid Request Format";
		String strHostAddress = null;
		String strSendType = null;
		int iPort = 0;
		int iRequestLength = 0;
		int iResult = 0;
		int nodeCount = 0;
		int iTimeout = 1;
		String strEncoder = null;
		String strRequestData = "";
		String strDumpItem;
		int iEncodeBytes, iDecodeBytes;

		String strKeyName;		//Name of key to store in cache
		boolean fUseGlobal;		//global flag passed to cache to insert item
		boolean fUseCache;		//flag indicates to use cache

		nodeList = config.selectNodes(m_strSource);

		//If there are requests
		if ((nodeList != null) && (nodeList.size() > 0))
		{
			//Loop through the list of requests
			for (i = 0; i < nodeList.size(); i++)
			{
				reqElement = (Element)nodeList.get(i);

				// Each node gets its own request object, so no setting carries over from an
				// earlier node.
				request = new HMRequest();

				//get all attributes
				strHostAddress = XMLHelpers.getNodeValue(reqElement, "hostAddress");
				strSendType = XMLHelpers.getNodeValue(reqElement, "sendType");
				strEncoder = XMLHelpers.getNodeValue(reqElement, "encoder");
				iPort = XMLHelpers.getNodeIntegerValue(reqElement, "port", 0);
				iRequestLength = XMLHelpers.getNodeIntegerValue(reqElement, "requestLength", 0);

				//The timeout in the request trumps the global timeout
				iTimeout = XMLHelpers.getNodeIntegerValue(reqElement, "viewTimeout", m_iTimeout);
				iEncodeBytes = XMLHelpers.getNodeIntegerValue(reqElement, "encodeBytes", 0);
				iDecodeBytes = XMLHelpers.getNodeIntegerValue(reqElement, "decodeBytes", 0);

				strKeyName = XMLHelpers.getNodeValue(reqElement, "keyName", "");
				fUseGlobal = XMLHelpers.getNodeBooleanValue(reqElement, "useGlobalCache", true);

				// An empty key name means the response is stored in the XML rather than the
				// session cache.
				if ((strKeyName == null) || (strKeyName.length() <= 0))
					fUseCache = false;

				else
					fUseCache = true;

				if (DELoader2.getLogger().isOn(2))
					DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "UseCache: " + String.valueOf(fUseCache));

				//Format timeout
				if (iTimeout < 100)
				{
					// Values under 100 are taken as seconds and turned into milliseconds, so 30
					// becomes 30000; 100 or more is used as given, and 0 stays 0.
					iTimeout = iTimeout * 1000;
				}

				if (DELoader2.getLogger().isOn(2))
					DELoader2.getLogger().log(2, CLASS_NAME, "execute()",
											  "Timeout Value: " + String.valueOf(iTimeout));

				//Set the timeout value on the request
				request.setTimeout(iTimeout);

				//Was a number of bytes to encode set?
				if (iEncodeBytes > 0)
				{
					if (DELoader2.getLogger().isOn(2))
						DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Encode bytes: " + String.valueOf(iEncodeBytes));

					request.setEncode(iEncodeBytes);
				}

				//Was a number of bytes to decode set?
				if (iDecodeBytes > 0)
				{
					if (DELoader2.getLogger().isOn(2))
						DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Decode bytes: " + String.valueOf(iDecodeBytes));

					request.setDecode(iDecodeBytes);
				}

				//Set address in request class
				if (strHostAddress.length() > 0)
					request.setAddress(strHostAddress);

				else
					request.setAddress(m_strHostAddress);

				if (DELoader2.getLogger().isOn(2))
					DELoader2.getLogger().log(2, CLASS_NAME, "execute()",
											  "Encoder Class: " + strEncoder);

				try
				{
					//If encoder set
					if ((strEncoder != null) && (strEncoder.length() > 0))
					{
						if (DELoader2.getLogger().isOn(2))
							DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Setting the encoder: " + strEncoder);

						request.setEncodingClass(strEncoder);
					}
				}

				//catch exception
				catch(Exception ex)
				{
					iCode = 999;
					rc.setCode(iCode);
					strDesc = "Exception caught setting the Encoder: " + strEncoder;
					rc.setDescription(strDesc);

					if (DELoader2.getLogger().isOn(8))
						DELoader2.getLogger().log(8, CLASS_NAME, "execute()", "Exception caught: " + ex.toString());

					// Returning here leaves any remaining requests unsent.
					return(rc);
				}

				// A port of zero or less falls back to the task port.
				if (iPort > 0)
					request.setPort(iPort);

				else
					request.setPort(m_iPort);

				//If no send type passed use anything sent throught Task
				if (strSendType.length() == 0)
					strSendType = m_strSendType;

				//SendType - Text ?
				if (strSendType.equalsIgnoreCase("Text"))
				{
					//If element not found default to empty string
					strRequestData = reqElement.elementText("request");

					if (strRequestData == null)
					{
						if (DELoader2.getLogger().isOn(4))
							DELoader2.getLogger().log(4, CLASS_NAME,
												  "execute()", "request node not found");

						// Padding only lengthens; data already longer than requestLength is sent
						// unchanged.
						strRequestData = "";
					}

					//Pad the request data to the requested length
					if (strRequestData.length() < iRequestLength)
						strRequestData = StrUtils.padTrailing(strRequestData, ' ', iRequestLength);
				}
				//Send XML
				else
				{
					// Any send type other than Text is sent as XML. Only the children of the
					// request element are serialized, not the element itself.
					Element reqData = (Element)reqElement.selectSingleNode("request");

					if (reqData != null)
					{
						StringBuffer sbBuffer = new StringBuffer(512);

						nodeCount = reqData.nodeCount();

						for (int j = 0; j < nodeCount; j++)
						{
							// Text and comment nodes are included as well as elements, in document
							// order.
							sbBuffer.append(reqData.node(j).asXML());
						}

						strRequestData = sbBuffer.toString();
					}
					else
					{
						if (DELoader2.getLogger().isOn(4))
							DELoader2.getLogger().log(4, CLASS_NAME,
												  "execute()", "request node not found");

						strRequestData = "";
					}
				}

				//Log the data To send
				if (m_fTrace)
				{
					try
					{
						strDumpItem = XMLHelpers.parseExpression(m_eus, config, m_strFileName);
						StrUtils.hexDump(strRequestData, strDumpItem, "Request Data Sent:");
					}
					//If an exception is caught debug log
					catch (Exception epe)
					{
						if (DELoader2.getLogger().isOn(8))
							DELoader2.getLogger().log(8, CLASS_NAME,
												  "execute()", "Exception caught parsing expression: " + epe.toString());

						rc.setCode(999);
						rc.setDescription(epe.toString());
						// A trace failure aborts the whole run before this request is sent.
						return(rc);
					}
				}


				//Send the data
				iResult = request.send(strRequestData.getBytes());

				//If not okay
				if (iResult != 0)
				{
					//Get the error
					elError = reqElement.addElement("error");

					//Get the message
					byte[] errorMsg = request.getError();

					// The error bytes are decoded with the platform default charset.
					strDesc = new String(errorMsg);

					//add the message
					elError.setText(strDesc);

					iCode = 999;
					// A failed send records its error text on the request element and moves on to
					// the next request instead of stopping.
					continue;
				}

				//If there is a target
				if (m_strTarget.length() > 0)
					elResponse = XMLHelpers.createTargetPath(config, m_strTarget, true, false);

				else
					elResponse = reqElement;

				//Create the node for the response
				elResponseData = elResponse.addElement("response");

				//Get the response
				byte[] response = request.getResponse();

				if (response != null)
				{
					if (m_fTrace)
					{
						try
						{
							strDumpItem = XMLHelpers.parseExpression(m_eus, config, m_strFileName);
							StrUtils.hexDump(new String(response), strDumpItem, "Response Data Received:");
						}
						//If an exception is caught debug log
						catch (Exception epe)
						{
							if (DELoader2.getLogger().isOn(8))
								DELoader2.getLogger().log(8, CLASS_NAME,
													  "execute()", "Exception caught parsing expression: " + epe.toString());

							rc.setCode(999);
							rc.setDescription(epe.toString());
							// The response was received but is not stored when the trace dump
							// fails.
							return(rc);
						}
					}

					//If Send type is TEXT
					if (strSendType.equalsIgnoreCase("Text"))
					{
						//if we should cache item
						if (fUseCache)
						{
							if (DELoader2.getLogger().isOn(2))
								DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "View response added to cache: " + strKeyName);

							//Add item to cache
							try
							{
								XMLHelpers.setSessionData(m_eus, strKeyName, new String(response), fUseGlobal);
							}
							catch(Exception ex)
							{
								if (DELoader2.getLogger().isOn(8))
									DELoader2.getLogger().log(8, CLASS_NAME, "execute()", "Exception caught adding item to cache: " + ex.toString());

								// When caching fails, the response goes into a new response
								// element on the request element even if a target is set. The
								// response element created earlier stays empty, and responseLength
								// is added to this new element.
								elResponse = reqElement.addElement("response");
								elResponse.addCDATA(new String(response));
							}
							catch (ECommError ece)
							{
								if (DELoader2.getLogger().isOn(8))
									DELoader2.getLogger().log(8, CLASS_NAME, "execute()", "Exception caught adding item to cache: " + ece.toString());

								elResponse = reqElement.addElement("response");
								elResponse.addCDATA(new String(response));
							}
						}
						else
							elResponseData.addCDATA(new String(response));

						strDesc = "Request Successful";
						iCode = 0;
					}
					//else send type is XML
					else
					{
						Document responseDoc = null;
						Element responseElement = null;

						try
						{
							// The bytes are decoded with the platform default charset before
							// parsing.
							responseDoc = DocHelper.parseText(new String(response));

							//Get the root of the XML
							responseElement = responseDoc.getRootElement();

							//if we should cache item
							if (fUseCache)
							{
								if (DELoader2.getLogger().isOn(2))
									DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "View response added to cache: " + strKeyName);

								//Add item to cache
								try
								{
									XMLHelpers.setSessionData(m_eus, strKeyName, responseElement, fUseGlobal);
								}
								catch(Exception ex)
								{
									if (DELoader2.getLogger().isOn(8))
										DELoader2.getLogger().log(8, CLASS_NAME, "execute()", "Exception caught adding item to cache: " + ex.toString());

									// Same fallback as for text: a copy of the parsed root is
									// placed under the request element.
									elResponse = reqElement.addElement("response");
									elResponse.add(responseElement.createCopy());
								}
								catch (ECommError ece)
								{
									if (DELoader2.getLogger().isOn(8))
										DELoader2.getLogger().log(8, CLASS_NAME, "execute()", "Exception caught adding item to cache: " + ece.toString());

									elResponse = reqElement.addElement("response");
									elResponse.add(responseElement.createCopy());
								}
							}
							else
								elResponseData.add(responseElement.createCopy());

							strDesc = "Request Successful";
							iCode = 0;
						}

						//catch document exception
						catch (DocumentException e)
						{
							strDesc = "DocumentException: " + e.toString();
							iCode = 999;
							if (DELoader2.getLogger().isOn(8))
								DELoader2.getLogger().log(8, CLASS_NAME,
												  "execute()", strDesc);
						}
						//catch other exception
						catch (Exception e)
						{
							e.printStackTrace();
							strDesc = "Exception: " + e.toString();
							iCode = 999;
							if (DELoader2.getLogger().isOn(8))
								DELoader2.getLogger().log(8, CLASS_NAME,
												  "execute()", strDesc);
						}
					}

					//Get the Response length
					Element elLength = elResponse.addElement("responseLength");

					//Get the length of the response
					int len = response.length;

					// This is the byte count of the raw response, which can differ from the
					// character count of the decoded text.
					elLength.setText(String.valueOf(len));
				}
				//If we have no response data
				else
				{
					elError = reqElement.addElement("error");
					strDesc = "View Request returned null";
					elError.setText(strDesc);

					iCode = 999;
				}
			}
		}

		//Set the code and description on the return code
		rc.setCode(iCode);
		rc.setDescription(strDesc);

		return(rc);
	}


	/**
	* This method restores the state of this component from the supplied XML string.
	*
	* @param xmlData - XML containing the state of the component
	*/
	public final void restore(String xmlData)
	{
		Element elConfig = null;
		// An empty string makes charAt(-1) throw, and a null string throws here too; neither is
		// caught by this method.
		int iLength = xmlData.length();

		//Strip a trailing null character
		char nullChar = xmlData.charAt(iLength-1);

		// If parsing fails, no field is assigned, so the component keeps its previous
		// configuration.
		try
		{
			// The trailing NUL is removed because the XML parser would reject it as content after
			// the root element.
			if (nullChar == '\0')
				m_domDoc = DocHelper.parseText(xmlData.substring(0, iLength - 1));

			else
				m_domDoc = DocHelper.parseText(xmlData);

			//Get the configuration
			elConfig = (Element)m_domDoc.selectSingleNode("config");

			m_strSource = XMLHelpers.getNodeValue(elConfig, "sourceNode");
			m_strTarget = XMLHelpers.getNodeValue(elConfig, "targetNode");
			m_strHostAddress = XMLHelpers.getNodeValue(elConfig, "hostAddress");
			m_iPort = XMLHelpers.getNodeIntegerValue(elConfig, "port", 0);
			m_iTimeout = XMLHelpers.getNodeIntegerValue(elConfig, "timeout", 0);
			m_strFileName = XMLHelpers.getNodeValue(elConfig, "fileName");
			m_strSendType = XMLHelpers.getNodeValue(elConfig, "sendType");
			m_fTrace = XMLHelpers.getNodeBooleanValue(elConfig, "traceFlag", false);
		}
		//Malformed state is logged
		catch (DocumentException e)
		{
			if (DELoader2.getLogger().isOn(8))
				DELoader2.getLogger().log(8, CLASS_NAME, "restore()", "DocumentException: " + e.toString());
		}
	}
}
