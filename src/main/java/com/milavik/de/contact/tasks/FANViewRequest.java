/*
 * Sends one or more configured view requests over a socket and writes each reply back into the
 * caller's XML document. restore must run first: it parses the configuration XML once and loads
 * the XPath expressions, view name, subsystem, timeout and trace flag into fields. execute then
 * selects the matching hmView nodes and fills one FANH header and one common data area from values
 * found in the document. For each node it sends header, common data and the node's request CDATA
 * through a SocketCommunicator. The code and description left by the last node processed become
 * the returned ReturnCode.
 */
package com.milavik.de.contact.tasks;

import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.StrUtils;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.ecomm.ECommError;
import com.milavik.ecomm.util.FanhSocketData;
import com.milavik.ecomm.util.SocketCommunicator;
import com.milavik.ecomm.util.TA2000Router;

import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.Element;

public class FANViewRequest extends ComponentBase
{
	private static final long serialVersionUID = 1L;

	/**
	 * Expression evaluated against the data document on each traced send to get where the hex
	 * dumps go.
	 */
	private String m_strFileName;
	private String m_strViewName;
	/**
	 * This and the following node settings are XPath expressions from the configuration, evaluated
	 * against the data node in execute; for most of them an empty value skips that lookup.
	 */
	private String m_strTargetNode;
	private String m_strRoutingID;
	private String m_strTransID;
	private String m_strSubsystem;
	private String m_strPasswordNode;
	private String m_strNewPasswordNode;
	private String m_strOperatorIDNode;
	private String m_strSourceSystemID;
	/**
	 * Set only by restore, when traceFlag is exactly Y, and never cleared, since restore runs only
	 * once.
	 */
	private boolean m_fTrace = false;
	private int m_iTimeout;


	public FANViewRequest()
	{
		m_strName = "FANViewRequest";
	}


	public final ReturnCode execute(Element nodeData)
	{
		Element             nodeRequest = null;
		// These defaults are what gets returned when no hmView node matches, because the loop then
		// never runs.
		String              strErrorDesc = "View request node not found";
		String              strXPath;
		ReturnCode          rcCode;
		int                 iErrorNumber = 999;

		List		nodeList;

		rcCode = new ReturnCode("FANViewRequest");

		// restore sets the view name only after the configuration parses, so null here means
		// restore was not called or its parse failed.
		if (m_strViewName == null)
		{
			rcCode.setCode(999);
			rcCode.setDescription("Configuration not loaded");
			return(rcCode);
		}

		if (m_strViewName.length() > 0)
		{
			// Example: viewName ACCT gives .//hmView[@viewName='ACCT'], while an empty view name
			// matches every hmView node.
			strXPath = new StringBuffer().append(".//hmView[@viewName='").append(m_strViewName).append("']").toString();
		}
		else
		{
			strXPath = ".//hmView";
		}

		if ((nodeList=nodeData.selectNodes(strXPath)) != null)
		{
			// The header and common data are built once here and shared by every request node in
			// the loop below.
			FANHData                    oFANHData = new FANHData();
			CommonData                  oCData = new CommonData();
			SocketCommunicator          oComm = new SocketCommunicator();
			TA2000Router                oRouter = null;
			FanhSocketData              oFanhData = null;
			String                      strRoute = "";
			String                      strTrans = "";
			String                      strData;
			StringBuffer                sbRequestData = null;

			StringBuffer                sbReturnData = null;
			Element                     nodeWrite = null;
			Element                     nodeTemp;

			Element                    nodeIdToUse = null;
			Element                    nodePwdToUse = null;
			Element                    nodeNewPwdToUse = null;

			// extract operator id
			if (m_strOperatorIDNode.length() > 0)
			{
				nodeIdToUse = (Element)nodeData.selectSingleNode(m_strOperatorIDNode);
				if (nodeIdToUse != null)
					oCData.setOperatorID(nodeIdToUse.getText());
			}

			// extract current password
			if (m_strPasswordNode.length() > 0)
			{
				nodePwdToUse = (Element)nodeData.selectSingleNode(m_strPasswordNode);
				if (nodePwdToUse != null)
					oCData.setPassword(nodePwdToUse.getText());
			}

			// extract new password
			if (m_strNewPasswordNode.length() > 0)
			{
				nodeNewPwdToUse = (Element)nodeData.selectSingleNode(m_strNewPasswordNode);
				if (nodeNewPwdToUse != null)
					oCData.setNewPassword(nodeNewPwdToUse.getText());
			}

			if (m_strRoutingID.length() > 0)
			{
				nodeTemp = (Element)nodeData.selectSingleNode(m_strRoutingID);
				if (nodeTemp != null)
				{
					// The routing text is also kept in strRoute for the TA2000Router built before
					// each send.
					strRoute = nodeTemp.getText();
					oFANHData.setRoutingID(strRoute);
				}
			}

			if (m_strTransID.length() > 0)
			{
				nodeTemp = (Element)nodeData.selectSingleNode(m_strTransID);
				if (nodeTemp != null)
				{
					// The transaction node text goes to the router through strTrans and into the
					// SourceSystem field; when sourceSystemIDNode also resolves, its value
					// replaces that field below.
					strTrans = nodeTemp.getText();
					oFANHData.setSourceSystemID(strTrans);
				}
			}

			if (m_strSourceSystemID.length() > 0)
			{
				nodeTemp = (Element)nodeData.selectSingleNode(m_strSourceSystemID);
				if (nodeTemp != null)
				{
					oFANHData.setSourceSystemID(nodeTemp.getText());
				}
			}

			// The configured subsystem string fills the TransactionID field, and the common length
			// is set before the loop so that every packet length includes it.
			oFANHData.setTransactionID(m_strSubsystem);
			oFANHData.setCommonLength(oCData.getLength());

			for (int cntr = 0; cntr < nodeList.size(); cntr++)
			{
				nodeRequest = (Element)nodeList.get(cntr);
				//
				// Assign the data length in the FANH to the length
				//	specified in the nodeRequest.  If no length is specified, leave it unchanged.
				//
				strData = XMLHelpers.getNodeValue (nodeRequest, "requestLength");
				// Because oFANHData is shared, a node without requestLength reuses the previous
				// node's data length, or 0 for the first node.
				if (strData.length() > 0)
				{
					try
					{
						oFANHData.setDataLength(
							Integer.parseInt(strData));
					}
					catch (NumberFormatException eLength)
					{
						iErrorNumber = 999;
						strErrorDesc = "Invalid request length: " + strData;
						System.out.println(strErrorDesc);
						// An invalid length records 999 and skips sending this node, but a later
						// node can still overwrite that result.
						continue;
					}
				}

				sbRequestData = XMLHelpers.readCData(XMLHelpers.getCreateNode(
										null, nodeRequest, "request"));
				try
				{
					if (m_fTrace)
					{
						// strData is reused here to hold the dump destination evaluated from
						// m_strFileName.
						strData = XMLHelpers.parseExpression (m_eus, nodeData, m_strFileName);
						StrUtils.hexDump(oFANHData.getStringBuffer(),
							strData, "FANH Data:");
						StrUtils.hexDump(oCData.getStringBuffer(),
							strData, "Common Data Area:");
						StrUtils.hexDump(sbRequestData,
							strData, "Request Data Sent:");
					}

                    oRouter = new TA2000Router(strRoute, strTrans);
					// The header copy is taken after this node's data length is set, so its packet
					// length matches this request.
					oFanhData = new FanhSocketData(oFANHData.getStringBuffer(),
						oCData.getStringBuffer(), sbRequestData);
					oRouter.getServerIpAddress();
					oRouter.getServerPortNumber();

					oFanhData.setTimeoutLength(m_iTimeout);
					sbReturnData = oComm.sendAndReceive(oRouter, oFanhData);

					if (m_fTrace)
					{
						StrUtils.hexDump(sbReturnData,
							XMLHelpers.parseExpression (m_eus, nodeData, m_strFileName), "Response Data Received:");
					}

					// A return code of 0 means the response is written into the document; any
					// other value is treated as a failed view.
					iErrorNumber = oFanhData.getReturnCode();
					if (iErrorNumber == 0)
					{

						if (m_strTargetNode.length() > 0)
						{
							// With a target node configured, the response goes to that path in the
							// whole document; without one, it goes to a response child of the
							// current request node.
							nodeWrite = XMLHelpers.createTargetPath(nodeData, m_strTargetNode, true, false);
						}
						else
						{
							nodeWrite = XMLHelpers.getCreateNode(null, nodeRequest, "response");
						}

						if (nodeWrite != null)
						{
							// replace NUL characters before writing the response as CDATA
							for(int i = 0; i < sbReturnData.length(); i++)
							{
								// XML cannot hold NUL characters, so they become spaces before the
								// CDATA is added, which leaves the response length below
								// unchanged.
								if (sbReturnData.charAt(i) == '\0')
								{
									sbReturnData.setCharAt(i, ' ');
								}
							}

							nodeWrite.addCDATA(new String(sbReturnData));
						}

						nodeTemp = XMLHelpers.getCreateNode(null, nodeRequest, "responseLength");
						if (nodeTemp != null)
							nodeTemp.setText(String.valueOf(sbReturnData.length()));

						iErrorNumber = 0;
						strErrorDesc = "Successful view request";
					}
					else
					{
						// Takes the three characters at offsets 8 to 10 of the response; a
						// response shorter than 11 characters throws here, and the outer catch
						// reports it as 999.
						String viewReturn = sbReturnData.toString().substring(8, 11);

						System.out.println("Return code desc: " + strErrorDesc + " value: " + String.valueOf(iErrorNumber));
						System.out.println(sbReturnData.toString());
						System.out.println("View Return: " + viewReturn);

						try
						{
							// Example: "901" at those offsets returns 901 with Invalid password,
							// while non-numeric text keeps the socket return code with a generic
							// description.
							int iViewReturn = Integer.parseInt(viewReturn);

							iErrorNumber = iViewReturn;
							switch (iViewReturn)
							{
								case 900:
									strErrorDesc = "Invalid OperatorID";
									break;
								case 901:
									strErrorDesc = "Invalid password";
									break;
								case 911:
									strErrorDesc = "Password Expired";
									break;
								case 913:
									strErrorDesc = "OperatorID is disabled";
									break;

								default:
									strErrorDesc = "View error occurred";
									break;
							}
						}
						catch (Exception eNumber)
						{
							strErrorDesc = "View error occurred";
						}
					}
				}
				catch (ECommError eErr)
				{
					// Communication errors and any other failure both give 999 with the exception
					// message, and the loop goes on to the next node.
					iErrorNumber = 999;
					strErrorDesc = new StringBuffer().append(
						"Exception was caught: ").append(
						eErr.getMessage()).toString();
					System.out.println(strErrorDesc);
				}
				catch (Exception e)
				{
					iErrorNumber = 999;
					strErrorDesc = new StringBuffer().append(
						"Exception was caught: ").append(
						e.getMessage()).toString();
					System.out.println(strErrorDesc);
				}
				nodeWrite = null;
				nodeTemp = null;
			}
		}

		rcCode.setCode(iErrorNumber);
		rcCode.setDescription(strErrorDesc);

		return(rcCode);
	}

	public final void restore(String strConfig)
	{
		String          strData;
		int             iLength;
		char            chData;

		// A second call returns at once, so a successfully loaded configuration cannot be reloaded
		// on the same instance.
		if (m_nodeConfig != null)
		{
			//already been restored
			return;
		}

		iLength = strConfig.length();

		// An empty string leaves every setting null, and execute then reports that the
		// configuration is not loaded.
		if (iLength > 0)
		{
			chData = strConfig.charAt(iLength - 1);
			try
			{
				// A single trailing NUL character is dropped before parsing.
				if (chData == '\0')
					m_domDoc = DocHelper.parseText(
						strConfig.substring(0, iLength - 1));
				else
					m_domDoc = DocHelper.parseText(strConfig);

				m_nodeConfig = (Element)m_domDoc.selectSingleNode("config");

				m_strViewName = XMLHelpers.getNodeValue (m_nodeConfig, "viewName");
				m_strTargetNode = XMLHelpers.getNodeValue (m_nodeConfig, "targetNode");
				m_strRoutingID = XMLHelpers.getNodeValue (m_nodeConfig, "routingIDNode");
				m_strTransID = XMLHelpers.getNodeValue (m_nodeConfig, "transactionIDNode");
				m_strSubsystem = XMLHelpers.getNodeValue (m_nodeConfig, "subsystem");
				m_strSourceSystemID = XMLHelpers.getNodeValue (m_nodeConfig, "sourceSystemIDNode");
				m_strOperatorIDNode = XMLHelpers.getNodeValue (m_nodeConfig, "operatorIDNode");
				m_strPasswordNode = XMLHelpers.getNodeValue (m_nodeConfig, "passwordNode");
				m_strNewPasswordNode = XMLHelpers.getNodeValue (m_nodeConfig, "newPasswordNode");

				m_strFileName = XMLHelpers.getNodeValue (m_nodeConfig, "fileName");
				m_iTimeout = XMLHelpers.getNodeIntegerValue (m_nodeConfig, "timeout", 0);

				strData = XMLHelpers.getNodeValue (m_nodeConfig, "traceFlag");
				// The comparison is case-sensitive, so any value other than Y leaves tracing off.
				if (strData.equals("Y"))
					m_fTrace = true;
			}
			catch(DocumentException dex)
			{
				// m_nodeConfig also stays null here, so a later restore call can try to parse
				// again.
				System.out.println("Configuration could not be parsed: " + dex.getMessage());
			}
		}
	}

}
