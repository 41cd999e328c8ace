/*
 * Removes entries from the session store, or deletes the whole session, as the request document
 * and the component's configuration direct. execute either evaluates the configured source
 * expression to an XPath and handles each node it selects, or, when the source is empty, removes
 * the single configured key. A key can be used literally, read from another node through an XPath,
 * or prefixed with the client name before removeCacheItem passes it to the store in m_eus. restore
 * loads the settings that serve as defaults for each request node.
 */
package com.milavik.de.contact.tasks;

import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;
import com.milavik.ecomm.ECommError;

import java.util.List;

import org.dom4j.Element;

public class RemoveCache extends ComponentBase {
    
    private static final long serialVersionUID = 1L;
    static final String CLASS_NAME = "com.milavik.de.contact.tasks.RemoveCache";
    /**
     * Expression that execute evaluates to get the XPath of the request nodes; an empty value
     * switches execute to the single configured key.
     */
    private String m_strSourceNode = ".//removeCache";
    private String m_strKey = "";
    private String m_strXPathKey = "";
    /**
     * Default for whether removal targets the global cache; restore sets it from useGlobalCache
     * and request nodes can override it.
     */
    private boolean m_fUseGlobalCache = true;
    private boolean m_fUseClientName = false;
    /**
     * Default for the deleteSession flag on request nodes; restore does not set it, so it stays
     * false.
     */
    private boolean m_fDeleteSession = false;
    
    public RemoveCache() {
        m_strName = "RemoveCache";
        if (DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME,
                        "RemoveCache()", "RemoveCache()");
    }

    public final ReturnCode execute(Element inDoc) {
        // Variables
        ReturnCode oReturnCode = new ReturnCode(m_strName);
        List oNodes = null;
        Element oNode = null;
        Element oTemp = null;
        String strCli = "";
        String strAns = "";
        String strXPathKey = "";
        String strKey = "";
        String strResult = "Invalid Request Format";
        // Starts at 1, so when no nodes match or the expression yields an empty XPath, the result
        // reads Item(s) Not Found in Cache.
        int rc = 1;
        int iType = 0;
        int iRestore = 0;
        
        if (DELoader2.getLogger().isOn(2))
        	DELoader2.getLogger().log(2, CLASS_NAME,
                                          "execute()", "execute()");
        
        // Without an m_eus the client name stays empty, so a client-prefixed key becomes an
        // underscore followed by the key.
        if (m_eus != null)
            strCli = m_eus.getClient();
            
        if (DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME, 
                    "execute()", "SourceNode: " + m_strSourceNode);
            
        // Process entries from stream
        if (m_strSourceNode.length() > 0) {
            try {
                // The source setting is first evaluated as an expression; its text result is then
                // used as an XPath on the input document.
                strKey = XMLHelpers.parseExpression(m_eus,
                                                    inDoc, m_strSourceNode);
                if (strKey.length() > 0) {
                    if (DELoader2.getLogger().isOn(2))
                        DELoader2.getLogger().log(2, CLASS_NAME, 
                                                  "execute()", 
                                                  "SourceNode: " + strKey);
                                  
                    // Get text for Key and remove cache item
                    oNodes = inDoc.selectNodes(strKey);
                    if (oNodes != null && oNodes.size() > 0) {
                        for (int i = 0; i < oNodes.size(); i++) {
                            oNode = (Element)oNodes.get(i);
                            // A node asking for deleteSession drops the whole session, and its key
                            // settings are ignored.
                            if (XMLHelpers.getNodeBooleanValue(oNode,
                                                                "deleteSession",
                                                                m_fDeleteSession)) {
                                rc = deleteSession();
                            } else {
                                strKey = XMLHelpers.getNodeValue(oNode, "keyName");
                                strXPathKey = XMLHelpers.getNodeValue(oNode, "xPathKey");
                                boolean fUseGlobalCache = XMLHelpers.getNodeBooleanValue(oNode, 
                                                                "useGlobalCache", 
                                                                m_fUseGlobalCache);
                                boolean fUseClientName = XMLHelpers.getNodeBooleanValue(oNode, 
                                                                "useClientName", 
                                                                m_fUseClientName);
                                // The xPathKey is evaluated against the whole input document, not
                                // relative to this node, and its text replaces keyName only when a
                                // node is found.
                                if (strXPathKey.length() > 0) {
                                    oTemp = 
                                        (Element)inDoc.selectSingleNode(strXPathKey);
                                    if (oTemp != null)
                                        strKey = oTemp.getText();
                                }
                                // rc is overwritten per node, so with several nodes the final code
                                // reflects only the last one.
                                rc = removeCacheItem(strCli, strKey, fUseClientName, fUseGlobalCache);
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                if (DELoader2.getLogger().isOn(8))
	                DELoader2.getLogger().log(8, CLASS_NAME, 
	                						  "execute()", 
	                                  		  "Exception caught removing item from cache: " + e.toString());
                oReturnCode.setCode(999);
                oReturnCode.setDescription(e.toString());
                // Any exception ends the request at once with 999, and nodes handled before it
                // stay removed.
                return oReturnCode;
            }
        }
        else {
            strKey = m_strKey;
            // With an xPathKey configured, keyName is the literal fallback; without one, keyName
            // is evaluated as an expression.
            if (m_strXPathKey.length() > 0) {
                oTemp = (Element)inDoc.selectSingleNode(m_strXPathKey);
                if (oTemp != null)
                    strKey = oTemp.getText();
            }
            else {
                try {
                    strKey = XMLHelpers.parseExpression(m_eus, inDoc, strKey);
                } catch (Exception e) {
					if (DELoader2.getLogger().isOn(8))
						DELoader2.getLogger().log(8, CLASS_NAME, 
												  "execute()", 
												  "Exception caught removing item from cache: " + e.toString());
					oReturnCode.setCode(999);
					oReturnCode.setDescription(e.toString());
					return oReturnCode;

                }
            }

            rc = removeCacheItem(strCli, strKey, m_fUseClientName, m_fUseGlobalCache);
        }

        // Codes above 900 mean an exception; any other non-zero code from the store is reported as
        // not found.
        if (rc == 0)
            strResult = "Item(s) Removed from Cache";
        else if (rc > 900)
        	strResult = "Exception caught removing cache item.";
        else
            strResult = "Item(s) Not Found in Cache";

        oReturnCode.setCode(rc);
        oReturnCode.setDescription(strResult);
        
        // Return Code
        return oReturnCode;
    }
    
    public final void restore(String strData) {
    	if (DELoader2.getLogger().isOn(64))
        	DELoader2.getLogger().log(64, CLASS_NAME, 
                                          "restore()", 
                                          "Restore data: " + strData);
        try {
	        // Data of length 0 or 1 is ignored and the current settings are kept.
	        if (strData != null && strData.length() > 1) {
				char c1 = 32;
				int strLen = (strData.length() > 0) ? strData.length() : 0;
				if (strLen > 0)	{
					c1 = strData.charAt(strLen-1);
				}
				// c1 holds the last character; a trailing NUL is cut off before parsing because
				// NUL is not allowed in XML.
				if (c1 == 0) {	// strip a trailing NUL character before parsing
					m_domDoc = DocHelper.parseText(strData.substring(0,strLen-1));
				} else {	// it is a normal restore of strictly XML
					m_domDoc = DocHelper.parseText(strData);
				}
	            Element oNode = (Element)m_domDoc.selectSingleNode("config");
	            // sourceNode keeps its current value as the default, while the two flags fall back
	            // to false and true when absent.
	            m_strSourceNode = XMLHelpers.getNodeValue(oNode, 
	                                                      "sourceNode", 
	                                                      m_strSourceNode);	
	            m_strKey = XMLHelpers.getNodeValue(oNode, "keyName");
	            m_strXPathKey = XMLHelpers.getNodeValue(oNode, "xPathKey");
	            m_fUseClientName = XMLHelpers.getNodeBooleanValue(oNode, "useClientName", false);
	            m_fUseGlobalCache = XMLHelpers.getNodeBooleanValue(oNode, "useGlobalCache", true);
	        }
        } catch (Exception e) {
        	// Parse or read errors are only logged; settings assigned before the failure keep
        	// their new values.
        	if (DELoader2.getLogger().isOn(8))
	        	DELoader2.getLogger().log(8, CLASS_NAME, 
	                                  "restore()", 
	                                  "Exception caught restoring data: " + e.toString());
        }
    }    
    
    /**
     * Builds the final key and removes it through XMLHelpers.removeSessionData, returning its
     * code, or 999 when it throws. With the client prefix on, client c1 and key cart give c1_cart,
     * and an empty key gives just c1.
     */
    private final int removeCacheItem(String strCli, String strKey, boolean fUseClientName, boolean fUseGlobalCache) {
        int rc = 0;
        
        if (fUseClientName) {
        	if (strKey.length() > 0)
        		strKey = strCli + "_" + strKey;
        	else
        		strKey = strCli;
        }
            
        try
        {
            rc = XMLHelpers.removeSessionData(m_eus, strKey, fUseGlobalCache);
            if (DELoader2.getLogger().isOn(2))
                DELoader2.getLogger().log(2, CLASS_NAME, 
                        "removeCacheItem()", 
                        "removeSessionData() RC: " + String.valueOf(rc));
        }
        catch (ECommError ece)
        {
        	if (DELoader2.getLogger().isOn(8))
            	DELoader2.getLogger().log(8, CLASS_NAME, 
                    "removeCacheItem()", 
                    "ECommError caught removing item from cache: " + ece.toString());
            rc = 999;
        }
        catch (Exception e)
        {
    		if (DELoader2.getLogger().isOn(8))
            	DELoader2.getLogger().log(8, CLASS_NAME, 
                    "removeCacheItem()", 
                    "Exception caught removing item from cache: " + e.toString());
            rc = 999;
        }
        
        return rc;
    }
    
    /**
     * Deletes the whole session held by m_eus and returns 0, or 999 on any error, including a
     * missing m_eus.
     */
    private final int deleteSession() {
        int rc = 0;
        
        try {
        	m_eus.deleteSession();
        }
        catch (ECommError ece)
        {
    		if (DELoader2.getLogger().isOn(8))
            	DELoader2.getLogger().log(8, CLASS_NAME, 
                    "deleteSession()", 
                    "ECommError caught removing item from cache: " + ece.toString());
            rc = 999;
        }
        catch (Exception e)
        {
    		if (DELoader2.getLogger().isOn(8))
            	DELoader2.getLogger().log(8, CLASS_NAME, 
                    "deleteSession()", 
                    "Exception caught removing item from cache: " + e.toString());
            rc = 999;
        }
        
        return rc;
    }
    
}
