package com.milavik.de.contact.tasks;

import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * SetAttribute ItemNode Job Task class
 * <p>
 * The SetAttribute class specializes the ComponentBase class for use
 * performing high-level attribute settings for all ItemNode derived classes
 * within a Data Entry (DE) application.
 * </p>
 * 
 * 
 * @see com.milavik.de.contact.tasks.ComponentBase
 */
public class SetAttribute extends ComponentBase
{
    /** For serialization */
    private static final long serialVersionUID = 1L;

    /** Fully qualified class name */
    static final String CLASS_NAME = "com.milavik.de.contact." + "tasks.SetAttribute";

    /**
     * Default constructor
     */
    public SetAttribute()
    {
        // Call superclass constructor
        super();

        // Set the class object name before config node exists
        m_strName = "SetAttribute";
    }

    /**
     * Attempt to set or remove attributes on the configured target nodes.
     * 
     * @param nodeTarget
     *            The target document node to process
     * @return A return code object denoting the status of execution
     */
    public final ReturnCode execute(Element nodeTarget)
    {
        // Each initNode overwrites nReturn and strResult, so the final code describes the last
        // initNode whose target selection ran.
        int nReturn = 1;
        int nInit = 0, nCount = 0;
        String strResult = "Target node(s) not found";
        List list = null;
        String strTarget = "", strName = "", strValue = "";
        ReturnCode rc = new ReturnCode("SetAttribute");
        Element nodeInit = null;
        Node node = null;

        // Log method invocation if needed
        if(DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "execute()");
        try
        {
            // Get required slot name from configuration
            if((m_nodeListConfig = m_nodeConfig.selectNodes(".//initNode")) != null)
            {
                nInit = m_nodeListConfig.size();
                for(int i = 0; i < nInit; i++)
                {
                    nodeInit = (Element)m_nodeListConfig.get(i);
                    strTarget = XMLHelpers.getNodeValue(nodeInit, "targetNode");
                    strName = XMLHelpers.getNodeValue(nodeInit, "attributeName");
                    strValue = XMLHelpers.getNodeValue(nodeInit, "attributeValue");
                    try
                    {
                        // Target, name and value are all expressions evaluated against nodeTarget.
                        // A failure stops the remaining initNodes; attributes already changed stay
                        // changed.
                        strTarget = XMLHelpers.parseExpression(m_eus, nodeTarget, strTarget);
                        strName = XMLHelpers.parseExpression(m_eus, nodeTarget, strName);
                        strValue = XMLHelpers.parseExpression(m_eus, nodeTarget, strValue);
                    }
                    catch(Exception ex)
                    {
                        if(DELoader2.getLogger().isOn(8))
                            DELoader2.getLogger().log(8, CLASS_NAME, "execute()",
                                                    "Exception caught parsing expression: " + ex.toString());
                        rc.setCode(999);
                        rc.setDescription(ex.toString());
                        return(rc);
                    }

                    // Verify target exists
                    if((list = nodeTarget.selectNodes(strTarget)) != null)
                    {
                        nCount = list.size();
                        if(nCount > 0)
                        {
                            for(int n = 0; n < nCount; n++)
                            {
                                // Attempt to set the attribute; an empty value removes it
                                node = (Node)list.get(n);
                                if(node instanceof Element)
                                {
                                    if(strValue.length() == 0)
                                    {
                                        // Removing an attribute that is absent changes nothing. An
                                        // empty attribute value therefore can never be set.
                                        Attribute attr = ((Element)node).attribute(strName);
                                        if(attr != null)
                                            ((Element)node).remove(attr);
                                    }
                                    else
                                        ((Element)node).addAttribute(strName, strValue);
                                }
                                else
                                {
                                    // Non-element targets are skipped
                                    String strError = "Target does not specify a node";
                                    int nError = 1;
                                }
                            }

                            // Counted as success when any node matched, even if every match was a
                            // non-element that was skipped.
                            strResult = "Attribute value was set successfully";
                            nReturn = 0;
                        }
                        else
                        {
                            strResult = "Target node not found";
                            nReturn = 1;
                        }
                    }
                }
            }
            rc.setCode(nReturn);
            rc.setDescription(strResult);
        }
        catch(Exception ex)
        {
            if(DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "execute()",
                                        "Exception caught setting attributes: " + ex.toString());
            rc.setCode(999);
            rc.setDescription("Exception caught setting attributes: " + ex.toString());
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
        // Only allow a configuration to be set once!
        if(m_nodeConfig != null)
            return;
        // strConfig must be non-null. An empty string leaves the component unconfigured, so a
        // later call can still configure it.
        int nLen = strConfig.length();
        if(nLen > 0)
        {
            // Strip a trailing NUL character before parsing
            char cLast = strConfig.charAt(nLen - 1);
            try
            {
                // Example: "<config/>" followed by a NUL character is parsed as "<config/>".
                if(cLast == (char)0)
                    m_domDoc = DocHelper.parseText(strConfig.substring(0, nLen - 1));
                else
                    m_domDoc = DocHelper.parseText(strConfig);
                // With no config element, m_nodeConfig stays null and restore() may run again.
                m_nodeConfig = (Element)m_domDoc.selectSingleNode("config");
                m_nodeListConfig = this.getOrderedConfigList(".//initNode");
            }
            catch(DocumentException ex2)
            {
                if(DELoader2.getLogger().isOn(8))
                    DELoader2.getLogger().log(8, CLASS_NAME, "restore()",
                                            "Exception caught parsing configuration: " + ex2.toString());
            }
        }
    }
}
