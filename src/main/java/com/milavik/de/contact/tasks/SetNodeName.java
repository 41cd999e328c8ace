package com.milavik.de.contact.tasks;

import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;

import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * SetNodeName ItemNode Job Task class
 * <p>
 * The SetNodeName class specializes the ComponentBase class for use performing
 * high-level node naming for all ItemNode derived classes within a Data Entry
 * (DE) application.
 * </p>
 * 
 * 
 * @see com.milavik.de.contact.tasks.ComponentBase
 */
public class SetNodeName extends ComponentBase
{
    /** For serialization */
    private static final long serialVersionUID = 1L;

    /** Set when the configuration text could not be parsed */
    private boolean m_bConfigParseFailed = false;

    /** Fully qualified class name */
    static final String CLASS_NAME = "com.milavik.de.contact." + "tasks.SetNodeName";

    /**
     * Default constructor
     */
    public SetNodeName()
    {
        // Set the class object name before config node exists
        m_strName = "SetNodeName";
    }

    /**
     * Attempts to set one or more node names based on the defined configuration.
     * 
     * @param nodeTarget
     *            The target document node to process
     * @return A return code object denoting the status of execution
     */
    public final ReturnCode execute(Element nodeTarget)
    {
        // With a configuration but no initNode entries, rc is returned without a code or
        // description being set here.
        ReturnCode rc = new ReturnCode("SetNodeName");
        List nodeList = null;
        Element node = null;

        // Without a configuration there is nothing to do
        if(m_nodeConfig == null)
        {
            if(m_bConfigParseFailed)
            {
                rc.setCode(999);
                rc.setDescription("Configuration could not be parsed");
                return(rc);
            }
            rc.setCode(0);
            rc.setDescription("Successful Execution");
            return(rc);
        }
        // m_nodeListConfig comes from getOrderedConfigList() in restore().
        if((m_nodeListConfig != null) && (m_nodeListConfig.size() > 0))
        {
            int nCount = m_nodeListConfig.size(), nElements = 0;
            String strSource = "", strName = "";
            Element nodeName = null;
            for(int i = 0; i < nCount; i++)
            {
                // Get Source node
                nodeName = (Element)m_nodeListConfig.get(i);
                strSource = XMLHelpers.getNodeValue(nodeName, "sourceNode");
                strName = XMLHelpers.getNodeValue(nodeName, "nameNode");
                try
                {
                    strSource = XMLHelpers.parseExpression(m_eus, nodeTarget, strSource);
                    strName = XMLHelpers.parseExpression(m_eus, nodeTarget, strName);
                }
                catch(Exception ex)
                {
                    if(DELoader2.getLogger().isOn(8))
                        DELoader2.getLogger().log(8, CLASS_NAME, "execute()",
                                                "Exception caught parsing expression: " + ex.toString());
                    rc.setCode(999);
                    rc.setDescription(ex.toString());
                    // An expression failure stops the remaining entries. Renames already applied
                    // stay.
                    return(rc);
                }
                
                // "." renames nodeTarget itself without an XPath query. Example: sourceNode "."
                // with nameNode "row" renames the target to row.
                if(strSource.compareTo(".") == 0) {
                    nodeTarget.setName(strName);
                }
                else {
                    if((nodeList = nodeTarget.selectNodes(strSource)) != null) {
                        nElements = nodeList.size();
                        if(nElements > 0) {
                            for(int n=0; n < nElements; n++) {
                                // Every node selected by sourceNode must be an Element for this
                                // cast.
                                node = (Element)nodeList.get(n);
                                node.setName(strName);
                            }
                        }
                    }
                    // Clears only the returned list; the renamed nodes stay in the document.
                    nodeList.clear();
                }
            }
            rc.setCode(0);
            rc.setDescription("Node Name(s) were set successfully");
        }
        return(rc);
    }

    /**
     * Attempt to restore the component configuration only once.
     * 
     * @param strConfig
     *            The raw XML text for the component configuration
     */
    public final void restore(String strConfig)
    {
        // The configuration is set only once; later calls are ignored.
        if(m_nodeConfig != null)
            return;
        int nLen = strConfig.length();
        if(nLen > 0) {
            char cLast = strConfig.charAt(nLen - 1);
            try {
                // A trailing NUL character is dropped before parsing.
                if(cLast == '\000') {
                    m_domDoc = DocHelper.parseText(strConfig.substring(0, nLen - 1));
                } else {
                    m_domDoc = DocHelper.parseText(strConfig);
                }
                
                m_nodeConfig = (Element)m_domDoc.selectSingleNode("config");
                m_nodeListConfig = this.getOrderedConfigList(".//initNode");
            } catch(DocumentException ex) {
                // A parse failure is logged only at level 2. The component stays unconfigured, and
                // execute() then reports the failure.
                m_bConfigParseFailed = true;
                if(DELoader2.getLogger().isOn(2))
                    DELoader2.getLogger().log(2, CLASS_NAME, "restore()",
                                            "DocumentExcption caught: " + ex.toString());
            }
        }
    }
}
