package com.milavik.de.contact.tasks;

import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;
import com.milavik.ecomm.ECommError;

import java.util.List;

import org.dom4j.Element;

/**
 * <pre>
 * This class provides the methods to parse and save nodes to cache
 * </pre>
 */
public class PutCache extends ComponentBase
{
    /***
     * Required for object serialization.
     ***/
    private static final long serialVersionUID = 1L;
    static final String CLASS_NAME	= "com.milavik.de.contact.tasks.PutCache";
	//Set defaults for optional values
	private String m_strSourceNode = "//putCache";
	private String m_strDataSourceNode = "";
	private String m_strKey = "";
    private String m_strKeyAlias = "";
	private String m_strXPathKey = "";
	private String m_strType = "XML";
	private boolean m_fUseGlobalCache = true;
	private boolean m_fUseClientName = false;
	private boolean m_fRemoveSource = false;

	/** * * The constructor sets the name of the task. * */
	public PutCache()
	{
		m_strName = "PutCache";
		if ( DELoader2.getLogger().isOn(2))
			DELoader2.getLogger().log(2, CLASS_NAME, "PutCache()","Object Name: " + m_strName);
	}

	/** * * Parses XML in the passed in document, and puts nodes in cache * **/
	@Override
    public final ReturnCode execute(Element domDoc)
	{
		//Description of the return code
		String strRetDescription = "Invalid Request Format";
		//The returned return code
		int retCode = 999;
		String strDataSourceNode = "";
		String strKey = "";
        String strKeyAlias = "";
		String strXPathKey = "";
		String strType = "";
		boolean fUseGlobalCache = true;
        boolean fUseClientName = false;
		boolean fRemoveSource = false;
		//For built-in client information
		String strClientName = "";
		String strSourceNode = "";
		ReturnCode oReturnCode = new ReturnCode("PutCache");
		if ( DELoader2.getLogger().isOn(2))
			DELoader2.getLogger().log(2, CLASS_NAME, "execute()","execute()");
		//Load Client information.
		if ( m_eus == null )
			{
			}
		else
			{
				// Without a session the client name stays "", and this affects keys built with
				// useClientName.
				strClientName = m_eus.getClient();
			}
		//Parse out expected nodes
		try
		{
			// A non-empty source node expression means batch mode, with one cache item per
			// matching node. An empty one means single-item mode, using the task configuration.
			strSourceNode = XMLHelpers.parseExpression(m_eus, domDoc, m_strSourceNode);
			if (strSourceNode.length() > 0)
			{
				//Trace for debugging
				//Load ldiNodes from the source node
				if ( DELoader2.getLogger().isOn(2))
					DELoader2.getLogger().log(2, CLASS_NAME, "execute()","SourceNode: " + m_strSourceNode);
				List ldiNodes = null;
				if ((ldiNodes = domDoc.selectNodes(strSourceNode)) == null)
				{
                    strRetDescription = "No nodes found matching source node";
					//Return with the pre-defined error
					oReturnCode.setCode(999);
					oReturnCode.setDescription(strRetDescription);
					return oReturnCode;
				}
				if (ldiNodes.size() > 0)
				{
					// Nodes are processed in document order, each with its own settings. The first
					// exception returns at once, and items cached by earlier nodes stay cached. On
					// success only the last node's putCacheItem result reaches the switch below.
					for (int i = 0; i < ldiNodes.size(); i++)
					{
						//Service node
						Element ldiNode = (Element) ldiNodes.get(i);
						//Get datasource information first.
						strDataSourceNode = XMLHelpers.getNodeValue(ldiNode, "sourceNode");
						// attributeValue returns null when keyName has no alias attribute, so
						// strKeyAlias may be null. putCacheItem checks for null before using it.
						strKey = "";
						strKeyAlias = null;
						Element eKey = (Element)ldiNode.selectSingleNode("keyName");
						if(eKey != null){
							strKey = eKey.getTextTrim();
							if(strKey == null) strKey = "";
							
                            strKeyAlias = eKey.attributeValue("alias");
	
						}
						strXPathKey = XMLHelpers.getNodeValue(ldiNode, "xPathKey");

						// Per-node settings fall back to the task configuration values loaded by
						// restore when the node omits them.
						strType = XMLHelpers.getNodeValue(ldiNode, "type", m_strType);
						fUseGlobalCache = XMLHelpers.getNodeBooleanValue(ldiNode, "useGlobalCache", m_fUseGlobalCache);
                        fUseClientName = XMLHelpers.getNodeBooleanValue(ldiNode, "useClientName", m_fUseClientName);
						fRemoveSource = XMLHelpers.getNodeBooleanValue(ldiNode, "removeSource", m_fRemoveSource);
						try
						{
							retCode=putCacheItem(fUseGlobalCache, fUseClientName, fRemoveSource,
												 strClientName, strDataSourceNode,
												 strXPathKey, strKey, strKeyAlias, strType, domDoc);
						}
                        catch ( ECommError e )
                        {
                            if ( DELoader2.getLogger().isOn(8))
                                DELoader2.getLogger().log(8, CLASS_NAME, "execute()","ECommError caught: " + e.toString());
                            oReturnCode.setCode(999);
                            oReturnCode.setDescription(e.toString());
                            return oReturnCode;
                        }
						catch( Exception e)
						{
							//Trace for debugging
							if ( DELoader2.getLogger().isOn(8))
								DELoader2.getLogger().log(8, CLASS_NAME, "execute()","Exception caught: " + e.toString());
							//Return with the exception description
							oReturnCode.setCode(999);
							oReturnCode.setDescription(e.toString());
							return oReturnCode;
						}
					}
				}
				else
				{
                    // No matching nodes is treated as an error, not as a successful run that
                    // cached nothing.
                    strRetDescription = "No nodes found matching source node";
					//Return with the pre-defined error
					oReturnCode.setCode(999);
					oReturnCode.setDescription(strRetDescription);
					return oReturnCode;
				}
			}
			else
			{
				//Get Configuration Details
				strDataSourceNode = XMLHelpers.parseExpression(m_eus, domDoc, m_strDataSourceNode);
				strKey = XMLHelpers.parseExpression(m_eus, domDoc, m_strKey);
                strKeyAlias = XMLHelpers.parseExpression(m_eus, domDoc, m_strKeyAlias);
				strXPathKey = XMLHelpers.parseExpression(m_eus, domDoc, m_strXPathKey);

				// In configuration mode, type and flags are used as configured and are not parsed
				// as expressions like the strings above.
				strType = m_strType;
				fUseGlobalCache = m_fUseGlobalCache;
                fUseClientName = m_fUseClientName;
				fRemoveSource = m_fRemoveSource;

				try
				{
					retCode=putCacheItem(fUseGlobalCache, fUseClientName, fRemoveSource,
										 strClientName, strDataSourceNode,
										 strXPathKey, strKey, strKeyAlias, strType, domDoc);
				}
                catch ( ECommError e )
                {
                    if ( DELoader2.getLogger().isOn(8))
                        DELoader2.getLogger().log(8, CLASS_NAME, "execute()","ECommError caught: " + e.toString());
                    oReturnCode.setCode(999);
                    oReturnCode.setDescription(e.toString());
                    return oReturnCode;
                }
				catch( Exception e)
				{
					//Trace for debugging
					if ( DELoader2.getLogger().isOn(8))
						DELoader2.getLogger().log(8, CLASS_NAME, "execute()","Exception caught: " + e.toString());
					//Return with the exception description
					oReturnCode.setCode(999);
					oReturnCode.setDescription(e.toString());
					return oReturnCode;
				}
			}
		}
		catch( Exception e)
		{
			//Trace for debugging
			if ( DELoader2.getLogger().isOn(8))
				DELoader2.getLogger().log(8, CLASS_NAME, "execute()","Exception caught parsing expression: " + e.toString());
			//Return with the exception description
			oReturnCode.setCode(999);
			oReturnCode.setDescription(e.toString());
			return oReturnCode;
		}
		// Codes -1 and 0 are both reported as success (0) and differ only in the description. 999
		// means nothing was cached: either there was no data source and no alias, or alias
		// registration returned false.
		switch (retCode)
		{
			//Found it and deleted
			case -1:
			    retCode = 0;
				strRetDescription = "Item Put in Cache and removed from whiteboard";
				break;
			//Found it and updated, Success
			case 0:
				retCode = 0;
				strRetDescription = "Item Put in Cache";
				break;
			//Source node was not found
			case 1:
				retCode = 1;
				strRetDescription = "Source Node Not Found";
				break;
			case 2:
				retCode = 2;
				strRetDescription = "Item type not supported";
				break;
			//Nothing was cached
			case 999:
				retCode = 999;
				strRetDescription = "Source Node not specified";
				break;
			default:
				break;
		}
		if ( DELoader2.getLogger().isOn(2))
		{
			DELoader2.getLogger().log(2, CLASS_NAME, "execute()","Return Code: " + String.valueOf(retCode));
			DELoader2.getLogger().log(2, CLASS_NAME, "execute()","Return Desc: " + strRetDescription);
		}
		//Return the success message.
		oReturnCode.setCode(retCode);
		oReturnCode.setDescription(strRetDescription);
		return oReturnCode;
	}
	
	
	/** * * Put value to memory cache for future use  * **/
    private int putCacheItem(boolean fUseGlobalCache, boolean fUseClientName, boolean fRemoveSource,
                             String strClientName, String strDataSourceNode,
							 String strXPathKey, String strKey, String strKeyAlias,
							 String strType, Element domDoc)
        throws ECommError, Exception
    {
		Element childNode = null;
		boolean fResult = true;
		int retCode = 999;

    if ( DELoader2.getLogger().isOn(2))
    {
        if(strKeyAlias != null) {
            DELoader2.getLogger().log(2, CLASS_NAME, "putCacheItem()","putCacheItem: " + strKey + ", alias: " + strKeyAlias);
        }
        else {
            DELoader2.getLogger().log(2, CLASS_NAME, "putCacheItem()","putCacheItem: " + strKey);
        }
    }
		//Locate the source node to cache
		if (strDataSourceNode.length() > 0)
		{
			// Returning 1 here happens before any cache write, so nothing is stored for a missing
			// source node.
			if ((childNode = (Element)domDoc.selectSingleNode(strDataSourceNode)) == null)
			{
				return 1;
			}
			//Here use the XPath, if included, to determine the key
			if (strXPathKey.length() > 0)
			{
				// An XPath key replaces keyName entirely, and the client-name prefix below is not
				// applied to it.
				strKey = XMLHelpers.resolveXPathNode(domDoc, strXPathKey);
			}
            else {
                // No XPath found. If using the client name, set the key 
                // to a combination of client and key.
                if (fUseClientName) {
                    if (strKey.length() > 0) {
                        // For example, client "C1" and key "rates" give "C1_rates", and an empty
                        // key gives "C1". Without a session the client name is "", so "rates"
                        // becomes "_rates".
                        strKey = strClientName + "_" + strKey;
                    }
                    else {
                        strKey = strClientName;
                    }   
                }
            }
			if (strType.equalsIgnoreCase("XML"))
			{
				// A copy is cached so that later changes to the document, including the removal
				// below, do not alter the cached element. The alias is set after the data so it
				// points at the final, adjusted key.
				XMLHelpers.setSessionData(m_eus, strKey, childNode.createCopy(), fUseGlobalCache);
                // If there is a key alias, save the adjusted key with it
				if ((strKeyAlias != null) && (strKeyAlias.length() > 0))
				    XMLHelpers.setSessionDataAlias(m_eus, strKey, strKeyAlias, fUseGlobalCache);
			}
			else if (strType.equalsIgnoreCase("TEXT"))
			{
				XMLHelpers.setSessionData(m_eus, strKey, childNode.getText(), fUseGlobalCache);
                // If there is a key alias, save the adjusted key with it
				if ((strKeyAlias != null) && (strKeyAlias.length() > 0))
				XMLHelpers.setSessionDataAlias(m_eus, strKey, strKeyAlias, fUseGlobalCache);
			}
			else
			{
				//Item Type not supported
				return 2;
			}
			// Removal happens only after the item has been cached. A node with no parent element
			// is left in place and reported as 0, not -1.
			if (fRemoveSource)
			{
				Element eParent = null;
				if ((eParent = childNode.getParent()) != null)
				{
					eParent.remove(childNode);
					retCode = -1;
				}
				else
					retCode = 0;
			}
			else
			{
				retCode = 0;
			}
		}
		else
		{
            // No source node was specified, so only register the key alias
            if ((strKeyAlias != null) && (strKeyAlias.length() > 0)) {
                fResult = XMLHelpers.setSessionDataAlias(m_eus, strKey, strKeyAlias, fUseGlobalCache);
                if (fResult) {
                    retCode = 0;
                }
            }
        }
		return retCode;
    }
	
	
    /*** * * Loads the task configuration from the passed in XML * **/
    public final void restore(String strConfig)
    {
        org.dom4j.Document document = null;
        int length=0;
        char lastChar;
        length=strConfig.length();
        lastChar=strConfig.charAt(length-1);
        Element elmt = null;

        try {

            // A trailing NUL character is dropped before parsing so the XML parser does not see it
            // after the document end.
            if(lastChar == (char)0x00){
                document = DocHelper.parseText(strConfig.substring(0, length-1));
            }else{
                document = DocHelper.parseText(strConfig);
            }
		
            m_domDoc = document;
		
            // All settings are read from the <config> element, and sourceNode here replaces the
            // default of "//putCache".
            elmt = (Element)m_domDoc.selectSingleNode("config");
    	
            m_strSourceNode = XMLHelpers.getNodeValue(elmt, "sourceNode");
            m_strDataSourceNode = XMLHelpers.getNodeValue(elmt, "dataSourceNode");
            m_strKey = XMLHelpers.getNodeValue(elmt, "keyName");
            m_strKeyAlias = XMLHelpers.getNodeValue(elmt, "keyAlias");
            m_strXPathKey = XMLHelpers.getNodeValue(elmt, "xPathKey");
            m_strType = XMLHelpers.getNodeValue(elmt, "type", m_strType);
            m_fUseGlobalCache = XMLHelpers.getNodeBooleanValue(elmt, "useGlobalCache", true);
            m_fUseClientName = XMLHelpers.getNodeBooleanValue(elmt, "useClientName", false);
            m_fRemoveSource = XMLHelpers.getNodeBooleanValue(elmt, "removeSource", false);

        } catch (Exception e) {
            if ( DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "restore()","Exception caught loading configuration: " + e.toString());
        }

    }
/* end restore */

}
