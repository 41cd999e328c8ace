package com.milavik.de.contact.tasks;

import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/** 
 * Used to take a complex data structure (i.e. an XML section) and 
 * place it into a single line of text.<BR><BR>
 *    
 * This component will take the source node and copy it (the data, not 
 * reference it) to the target.<BR><BR>
 * 
 * All XML tags in the source XML will be converted to text.
 * <BR><BR>
 * 
 * In the XML configuration for this component the &lt;config&gt;
 * section will have the following tags defined:<BR>
 * &lt;sourceNode&gt;<BR>
 * &lt;targetNode&gt;<BR>
 * &lt;createCData&gt;
 * <BR><BR>

 * &lt;sourceNode&gt;<BR>
 * Source Node is the XPATH location of the base node which provides the 
 * data for the component.  This node and any children it has will be 
 * converted to text.
 * <BR><BR>
 * 
 * &lt;targetNode&gt;<BR>
 * Target Node is the XPATH location of the base node where we will add 
 * the text data.<BR><BR>
 * 
 * &lt;createCData&gt;<BR>
 * If this is not defined or set to true then the data from the source XML
 * is added as a CDATA section.  Otherwise it is added as element text.
 *  
 * <B><PRE>
&lt;DEConfig&gt;
&lt;name&gt;XMLToText&lt;/name&gt;
&lt;config&gt;
&lt;sourceNode&gt;*EXIT_IMAGE&lt;/sourceNode&gt;
&lt;targetNode&gt;*EXIT_TEXT&lt;/targetNode&gt;
&lt;/config&gt;
&lt;/DEConfig&gt;
</PRE></B>
 **/

public class XMLToText extends ComponentBase
{
    private String  m_strSource = null;
    private String  m_strTarget = null;
    /**
     * Defaults to true, so a missing createCData setting adds CDATA.
     */
    private boolean m_fCreateCData = true;

    private static final long serialVersionUID = 1L;
    
    /** 
     **************************************************************************
     * Default constructor for an XMLToText Object.  This initializes the name 
     * to "XMLToText".
     **************************************************************************
     **/
    
    public XMLToText()
    {
        m_strName = "XMLToText";
    }

    //******************************************************************
    // execute
    //******************************************************************
    public final ReturnCode execute(Element eConfig)
    {
        ReturnCode      rc = new ReturnCode("XMLToText");
        Element         eSource = null;
        Element         eTarget = null;
        
        try
        {
            eSource = (Element)eConfig.selectSingleNode(m_strSource);
            eTarget = (Element)eConfig.selectSingleNode(m_strTarget);
            
            // The target is created only when the source exists; a missing source is reported
            // instead.
            if ( (eSource != null) && (eTarget == null) )
            {
                    if (DELoader2.getLogger().isOn(2))
                        DELoader2.getLogger().log(2, 
                            "com.milavik.de.contact.tasks.ComponentBase", "execute()",
                            "Creating Target Node: " + m_strTarget);
                    eTarget = XMLHelpers.createTargetPath(eConfig, m_strTarget, 
                        false, true);
            }
            if ( (eSource != null) && (eTarget != null) )
            {
                // asXML includes the source element's own tags, so <a><b>1</b></a> is stored as
                // that exact string.
                String  strXML = eSource.asXML();
                
                if (DELoader2.getLogger().isOn(2))
                    DELoader2.getLogger().log(2, 
                        "com.milavik.de.contact.tasks.ComponentBase", "execute()",
                        "XML: " + strXML);
                
                if ( m_fCreateCData )
                {
                    if (DELoader2.getLogger().isOn(2))
                        DELoader2.getLogger().log(2, 
                            "com.milavik.de.contact.tasks.ComponentBase", "execute()",
                            "Creating CData");
                    // addCDATA appends a new section, so running twice on the same target leaves
                    // two copies.
                    eTarget.addCDATA(strXML);
                }
                else
                {
                    if (DELoader2.getLogger().isOn(2))
                        DELoader2.getLogger().log(2, 
                            "com.milavik.de.contact.tasks.ComponentBase", "execute()",
                            "Adding as text");
                    eTarget.setText(strXML);
                }
                rc.setCode(0);
                rc.setDescription("XMLToText Successful");
            }
            else
            {
                // Code 1 means the source is missing and 2 means the target could not be created.
                // Any exception gives 999.
                if ( eSource == null )
                {
                    rc.setCode(1);
                    rc.setDescription("Source Node Not Found");
                }
                else if ( eTarget == null )
                {
                    rc.setCode(2);
                    rc.setDescription("Create Target Node Failed");
                }
            }
        }
        catch ( Exception e )
        {
            rc.setCode(999);
            rc.setDescription("Unknown error: " + e.toString());
        }
        return rc;
    }

    /************************************************************************
    *   XMLToText DeLoaderInterface Method
    *   <pre>
    *     public void restore(String strConfig)
    *   </pre>
    *
    *   Returns:
    *   Nothing
    *
    *   Description:
    *   Restore the contents of this component to a pristine state based 
    *   on the configuration data provided.
    ************************************************************************/
    
    public final void restore(String strConfig)
    {
        int             iLen;
        char            cEOL;
        Element         eConfig = null;
        
        iLen = strConfig.length();
        // An empty string throws StringIndexOutOfBoundsException here, which the catch below does
        // not handle. A trailing NUL character is dropped before parsing.
        cEOL = strConfig.charAt(iLen-1);

        // A parse failure is reported by the catch below as an IllegalArgumentException.
        try 
        {
            if ( cEOL == 0 )
                m_domDoc = DocHelper.parseText(strConfig.substring(0, iLen-1));
            else
                m_domDoc = DocHelper.parseText(strConfig);
            eConfig = (Element) m_domDoc.selectSingleNode("config");
            
            // Without a config element the previous settings are kept.
            if ( eConfig != null )
            {
                m_strSource = XMLHelpers.getNodeValue(eConfig, "sourceNode"); 
                m_strTarget = XMLHelpers.getNodeValue(eConfig, "targetNode");
                m_fCreateCData = XMLHelpers.getNodeBooleanValue(eConfig, 
                    "createCData", true);                
            }

            if (DELoader2.getLogger().isOn(2))
            {
                DELoader2.getLogger().log(2, 
                    "com.milavik.de.contact.tasks.ComponentBase", "restore()",
                    "SourceNode: " + m_strSource);
                DELoader2.getLogger().log(2, 
                    "com.milavik.de.contact.tasks.ComponentBase", "restore()",
                    "TargetNode: " + m_strTarget);
                DELoader2.getLogger().log(2, 
                    "com.milavik.de.contact.tasks.ComponentBase", "restore()",
                    "Create CData: " + String.valueOf(m_fCreateCData));
            }
        }
        catch (DocumentException de)
        {
            throw new IllegalArgumentException("XMLToText configuration could not be parsed: "
                + de.getMessage(), de);
        }
        return;
    }
}
