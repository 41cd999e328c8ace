package com.milavik.de.contact.tasks;

import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;

import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * 
 * Standard cleanup code for work item level Whiteboard.  This class reads in a config file and removes
 * all nodes matching the XPaths defined in the config file from the work item document.
 * Ex:
 * <pre>
 * <config>
 *		<removeNode>/work-item/whiteboard/asset/data</removeNode>
 *	</config>
 * </pre>
 * 
 */

public class CleanupWhiteboard extends ComponentBase
{

	private static final long serialVersionUID = 1L;
	
	static final String CLASS_NAME = "com.milavik.de.contact.tasks.CleanupWhiteboard";

	private String m_strConfigError = null;
	/**
	 * Constructor
	 */
	public CleanupWhiteboard() {
		super();
		m_strName = "CleanupWhiteboard";
	}


	/**
	 * Perform the work of unloading the Whiteboard data from just the processed work item. 
	 * 
	 * @see com.milavik.de.ReturnCode
	 * @param eleData Element containing the work-item.<BR>
	 * This element is passed in via reflection
	 * @return ReturnCode description will be 'Whiteboard cleanup successful' for a successful operation.
	 */   
	public final ReturnCode execute(Element eleData)
	{
		
		ReturnCode returnCode = new ReturnCode("CleanupWhiteboard");						
		StringBuffer sbRemovePath = null; 
		Element nodeConfig=null;
		List nodeList = null;
		int nItemCount = 0;
		int nRemoveCount = 0;
		String strTemp ="";

		int nReturnValue = 0;
		if (m_nodeConfig == null)
		{
			if (m_strConfigError != null)
			{
				returnCode.setCode(998);
				returnCode.setDescription("Unknown error: " + m_strConfigError);
				return(returnCode);
			}
			returnCode.setCode(0); 
			returnCode.setDescription("Whiteboard cleanup successful");
			return(returnCode);				
		}
		try
		{
			if ((m_nodeListConfig != null) && (m_nodeListConfig.size() > 0))
			{

				nItemCount = m_nodeListConfig.size();
				for (int nIndex = 0; nIndex < nItemCount; nIndex++)
				{
					nodeConfig = (Element)m_nodeListConfig.get(nIndex);
					
					strTemp = XMLHelpers.parseExpression(m_eus, eleData, nodeConfig.getText());

					if (DELoader2.getLogger().isOn(2))
					{
						/* Log a message */
						DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Removing Nodes: " + strTemp);
					}
								
					/* Skip empty remove paths */
					if (strTemp.length() > 0)
					{

						/* Detach every node matching the remove path */
						if ((nodeList = eleData.selectNodes (strTemp)) != null)
						{

							nRemoveCount = nodeList.size();
							if (DELoader2.getLogger().isOn(2))
							{
								/* Log a message */
								DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Removing " + String.valueOf(nRemoveCount) + " items");
							}
							
							for (int nIndex2 = 0; nIndex2 < nRemoveCount; nIndex2 ++)
							{		   
								((Element)nodeList.get(nIndex2)).detach();
							}
							
							nodeList = null;
						}		
					}
									
					
				}
			}
			nReturnValue = 0;
			strTemp = "Whiteboard cleanup successful";
		}
		catch(Exception a)
		{
			nReturnValue = 998;
			strTemp = "Unknown error: " + a.getMessage();
		}
		returnCode.setCode(nReturnValue);
		returnCode.setDescription(strTemp);   			
		
		return(returnCode);
	}

	

	/**
	 * Parses the configuration once and reads the list of removeNode paths.<BR>
	 * A trailing null character is stripped before parsing.
	 */
	public final void restore(String strXMLConfigFile)
	{

		int nLength = 0;
		char ch = '0';

		if (m_nodeConfig != null)
		{
			return;
		}

		nLength = strXMLConfigFile.length ();
		if ((nLength > 0) && (m_domDoc == null))
		{

			ch = strXMLConfigFile.charAt (nLength-1);

						
		    try 
		    {
				if (ch == 0)
				{
				    m_domDoc= DocHelper.parseText(strXMLConfigFile.substring(0,nLength-1));		
				}							
				else
				{
				    m_domDoc= DocHelper.parseText(strXMLConfigFile);
				}						    

				m_nodeConfig = (Element) m_domDoc.selectSingleNode("config");	
				m_nodeListConfig = getOrderedConfigList(".//removeNode");
				m_strConfigError = null;
			
			} catch (DocumentException edom) {
			        m_strConfigError = edom.getMessage();
			}
		}
	}

}
