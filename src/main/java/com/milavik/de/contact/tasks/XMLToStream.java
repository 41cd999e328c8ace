/*
 * Builds a fixed-width character stream from values in a whiteboard XML element and stores it as
 * CDATA in a new hmView element. restore parses the config once and keeps its element children,
 * each naming a field with a length and an optional default. execute needs that config:
 * buildStream first has populateViewHelper register every field with a ViewHelper, then sizes a
 * space-filled buffer and writes each value through ViewHelperBuffer. execute then adds viewName,
 * an optional privateConnection, requestLength and the buffer to hmView under the output node.
 * Fields between the Begin_Repeat_Record marker and the end of the list are written once per row
 * matched by repeatNode.
 */
package com.milavik.de.contact.tasks;

import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.DateHelpers;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;

import java.util.Date;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.Element;

public class XMLToStream extends ComponentBase
{
    static final String CLASS_NAME = "com.milavik.de.contact.tasks.XMLToStream";
    
    /**
     * Filled by buildStream and read by execute right after; each execute call replaces it with a
     * new array.
     */
    private char []     m_caBuffer = null;
    /**
     * The config's element children in document order, markers included; populateViewHelper and
     * buildStream must walk it in the same order.
     */
    private List        m_elementList = null;
    
    private static final long serialVersionUID = 1L; 
 
    public XMLToStream()
    {
        m_strName = "XMLToStream";
    }

    public final ReturnCode execute(Element eConfig)
    {
        Element         eWb = null;
        Element         eOutputNode = null;
        String          strTemp = null;
        String          strInputNode = null;
        String          strOutputNode = null;
        String          strViewName = null;
        String          strRequestLength = "";
        String          strPrivateConnection;
        boolean         fPrivateConnection;
        Element         eHMView;
        Element         ePrivate;
        Element         eConfigLength;
        Element         eRequestLength;
        Element         eRequest;
        ReturnCode      rc = new ReturnCode("XMLToStream");
        
        if ( DELoader2.getLogger().isOn(2) )
            DELoader2.getLogger().log(2, CLASS_NAME, "execute()",
                "execute()");
        // A null config means restore did not produce one, so the component answers with code 1
        // without reading the whiteboard.
        if ( m_nodeConfig == null )
        {
            String strProblem = "m_nodeConfig == null (Invalid request format)";
            rc.setCode(1);
            rc.setDescription(strProblem);            
            return rc;
        }
        
        strInputNode = XMLHelpers.getNodeValue(m_nodeConfig, "inputNode");
        
        // inputNode is an XPath into the whiteboard; when it matches nothing, the whole config
        // element is printed and code 1 returned.
        eWb = (Element)eConfig.selectSingleNode(strInputNode);
        if ( eWb != null )
        {
            try
            {
                //  Build the data stream buffer
                buildStream(eWb);
                //  Figure out were to put our output.  Usually this is the
                //  input node, but it could be some other place if so
                //  configured.
                strOutputNode = XMLHelpers.getNodeValue(m_nodeConfig, 
                    "outputNode");
                // An empty outputNode writes hmView under the input element itself; a configured
                // one that matches nothing gives code 1 with "Invalid request format".
                if ( strOutputNode.length() > 0 )
                    eOutputNode = (Element)eConfig.selectSingleNode(
                        strOutputNode);
                else
                    eOutputNode = eWb;
                if ( eOutputNode != null )
                {
                    //  When configured, copy the privateConnection value
                    //  that was passed in the input XML.
                    strPrivateConnection = XMLHelpers.getNodeValue(m_nodeConfig, 
                        "privateConnection");
                    // Only a value starting with y or Y turns this on. An empty value leaves it
                    // off.
                    if ( (strPrivateConnection.length() > 0) &&
                        ((strPrivateConnection.charAt(0) == 'y') ||
                        (strPrivateConnection.charAt(0) == 'Y')) )
                        fPrivateConnection = true;
                    else
                        fPrivateConnection = false;
                    
                    //  Create the hmView node
                    eHMView = eOutputNode.addElement("hmView");                    
                    strViewName = XMLHelpers.getNodeValue(m_nodeConfig,"viewName");
                    eHMView.addAttribute("viewName", strViewName);

                    //  Add the 'privateConnection' node only if requested.
                    if ( fPrivateConnection == true )
                    {
                        // The first privateConnection found anywhere below the whiteboard supplies
                        // the text, which is copied into a privateConnection child of hmView.
                        ePrivate = (Element)eConfig.selectSingleNode(".//privateConnection");
                        if ( ePrivate != null )
                        {
                            strTemp = ePrivate.getText();
                            ePrivate = XMLHelpers.getCreateNode(null, 
                                eHMView, "privateConnection");
                            ePrivate.setText(strTemp);
                        }
                    }
                                    
                    //  Copy the configured request length into the hmView
                    //  node.
                    eConfigLength = XMLHelpers.getCreateNode(null, 
                        m_nodeConfig, "requestLength");
                    if ( eConfigLength != null )
                        strRequestLength = eConfigLength.getText();
                    
                    eRequestLength = XMLHelpers.getCreateNode(null, eHMView, 
                        "requestLength");
                    if ( eRequestLength != null )
                        eRequestLength.setText(strRequestLength);

                    //  Now add the request element that will receive
                    //  the stream data
                    eRequest = XMLHelpers.getCreateNode(null, eHMView, "request");
                    if ( eRequest != null )
                    {
                        // Code 0 is set only here, so when the buffer or request element is
                        // missing this branch leaves rc as constructed.
                        if ( m_caBuffer != null )
                        {
                            eRequest.addCDATA(new String(m_caBuffer));
                            rc.setDescription("Data Stream was created");
                            rc.setCode(0);
                        }
                    }
                }
                else
                {
                    String strProblem = "nodeTarget == null";
                    rc.setDescription("Invalid request format");
                    rc.setCode(1);

                    System.out.println("XMLToStream.execute() " + strProblem);
                }
            }
            catch ( Exception e )
            {
            	// This also catches a NumberFormatException from a non-numeric field length in
            	// populateViewHelper, which gives code 999.
            	System.out.println("Exception caught: " + e.toString());
            	e.printStackTrace();
            	
            	rc.setDescription("Exception caught: " + e.toString());
                rc.setCode(999);
            }
        }
        else
        {
            String strProblem = "Invalid request format";
            rc.setDescription(strProblem);
            rc.setCode(1);
            System.out.println(eConfig.asXML());
        }
        return rc;
    }

    //  
    //  Restore
    //
    
    public final void restore(String strConfig)
    {
        int     iLen;
        char    cEOL;
        
        // Once a config has been parsed, later calls return at once, so a component keeps its
        // first configuration.
        if ( m_nodeConfig != null )
            return;

        iLen = strConfig.length();
        if( iLen > 0 )
        {
            if ( m_domDoc == null )
            {
                cEOL = strConfig.charAt(iLen-1);

                try 
                {
                    // A trailing NUL character is removed before parsing; an empty string is
                    // skipped entirely and leaves no config.
                    if ( cEOL == 0 )
                        m_domDoc = DocHelper.parseText(strConfig.substring(0,
                            iLen-1));
                    else
                        m_domDoc = DocHelper.parseText(strConfig);
                    
                    m_nodeConfig = (Element)m_domDoc.selectSingleNode("config");
                }
                catch (DocumentException de)
                {
                    System.out.println("Exception caught parsing configuration: " +
                        de.toString());
                }
                // The element list is read only when a config element was found, so a failed parse
                // leaves both fields null.
                if ( m_nodeConfig != null )
                    m_elementList = m_nodeConfig.selectNodes("element");
            }
        }
    }
    
    //
    // buildStream
    //
    
    private final int buildStream(Element elWb)
    {
        Element     eElement = null;
        Element     eValue = null;
        List        nodeList = null;
        ViewHelper  vhHelper = new ViewHelper();;
        int         iRepeatCount = 0;
        String      strName = null;
        String      strRepeatNode;
        
        // Field lengths must be registered before the buffer size can be asked for below.
        populateViewHelper(vhHelper);
        
        //  See if we have a repeatable area in the buffer
        strRepeatNode = XMLHelpers.getNodeValue(m_nodeConfig, "repeatNode");
        if ( strRepeatNode.length() > 0 )
        {
            // Rows are matched relative to the input element; without a repeatNode, or with no
            // match, the row count stays 0.
            nodeList = elWb.selectNodes(strRepeatNode);
            if ( nodeList != null )
                iRepeatCount = nodeList.size();
        }
        
        // The ViewHelper turns the row count into the total buffer length, and that length then
        // sizes the array.
        iRepeatCount = vhHelper.getBufferSize(iRepeatCount);
        m_caBuffer = new char[iRepeatCount];

        // Filling with character 32, the space, keeps every position that no assignment reaches
        // blank.
        for ( int i=0; i<iRepeatCount; i++ )
            m_caBuffer[i] = 32;
        
        ViewHelperBuffer ve = new ViewHelperBuffer(m_caBuffer, iRepeatCount,
            vhHelper);

        if ( m_elementList.size() > 0 )
        {
            Element     eCoordinate = null;
            
            for ( int i=0; i<m_elementList.size(); i++ )
            {
                    eElement = (Element)m_elementList.get(i);
                    strName = XMLHelpers.getNodeValue(eElement, "name");
                    // Example with fields a, Begin_Repeat_Record, b, End_Repeat_Record, c and
                    // three rows: a is written once for row 0, then b and c are written for rows
                    // 0, 1 and 2. With no rows, b and c stay blank.
                    if ( strName.equals("Begin_Repeat_Record") )
                    {
                            i++;
                            if ( nodeList != null )
                            {
                                for ( int iRow=0; iRow<nodeList.size(); iRow++ )
                                {
                                    eValue = (Element)nodeList.get(iRow);
                                    // ViewHelper puts every field after Begin_Repeat_Record,
                                    // also one listed after End_Repeat_Record, in the repeat
                                    // record, so each is looked up once per row.
                                    for ( int iCurNode=i; iCurNode<m_elementList.size(); iCurNode++ )
                                    {
                                        eElement = (Element)m_elementList.get(iCurNode);
                                        strName = XMLHelpers.getNodeValue(eElement,
                                            "name");
                                        if ( strName.equals("End_Repeat_Record") )
                                            continue;
                                        String strValue;
                                        // Row values are looked up below each row element and use
                                        // untrimmed text, so an empty row value is kept rather
                                        // than replaced by the default.
                                        eCoordinate = (Element)eValue.selectSingleNode(
                                            ".//" + strName);
                                        if ( eCoordinate == null )
                                            strValue = getDefaultValue(eElement);
                                        else
                                            strValue = eCoordinate.getText();
                                            
                                        ve.addAssignment(strName, strValue, iRow);
                                    }
                                }
                            }
                            // Every element from the begin marker on was handled per row.
                            return 0;
                    } else if ( !strName.equals("End_Repeat_Record") )
                    {
                        String      strValue;
                        
                        //  Placing a period dot at the front of the element name
                        //  is the way we tell the xpath engine that we want to 
                        //  only look in the local node.
                        String strXPath = ".//" + strName;
                        // The first match anywhere below the input element is used, trimmed; blank
                        // text falls back to the default, and the value is written for row 0.
                        eValue = (Element)elWb.selectSingleNode(strXPath);
                        if ( eValue == null )
                        {
                            strValue = getDefaultValue(eElement);
                        }
                        else
                        {
                            strValue = eValue.getTextTrim();
                            if ( strValue.length() == 0 )
                            {
                                strValue = getDefaultValue(eElement);
                            }
                        }
                        
                        ve.addAssignment(strName, strValue, 0);
                    }
            }
            return 0;
        }
        else
            return 0;        
    }
    
    /**
     * Returns the element's default child: a literal value is returned as is, for example "N"
     * gives "N". "$AWDDATE" and "$DATE" give the current time in the shown patterns, and any other
     * $ token or an empty default gives "".
     */
    private final String getDefaultValue(Element eParse)
    {
        String      strDefault = null;
        String      strValue = "";
        
        //  This could be a defined value, or it could be a string token
        //  that represents a 'known' string or value.  If the default
        //  string starts with a '$' then we will treat this as a token
        //  and match against known tokens.  
        strDefault = XMLHelpers.getNodeValue(eParse, "default");
        if ( strDefault.length() > 0 )
        {
            if ( strDefault.charAt(0) == '$' )
            {
                if ( strDefault.equals("$AWDDATE") )
                {
                    Date dDate = new Date();
                    strValue = DateHelpers.formatDate(dDate, 
                        "yyyy-MM-dd-HH.mm.ss.000000");
                }
                else if ( strDefault.equals("$DATE") )
                {
                    Date dDate = new Date();
                    strValue = DateHelpers.formatDate(dDate, "%0m-%0d-%Y");
                }
            }
            else
                strValue = strDefault;
        }
        return strValue;
    }

    /**
     * Every element's length is parsed, markers included, so each element needs a numeric length.
     * The index passed is the position in the full list, counting markers, and fields after
     * Begin_Repeat_Record are registered after setRepeatArea.
     */
    private final void populateViewHelper(ViewHelper vhHelper)
    {
        //********************************************************************/
        //  The purpose of this method is to build a ViewHelper object 
        //  that will be used to add the individual fields of the
        //  stream to it so that we can put them in the correct
        //  position in the data stream.
        //********************************************************************/
        Element     eElement = null;
        
        if ( m_elementList.size() > 0 )
        {
            for ( int i=0; i<m_elementList.size(); i++ )
            {
                eElement = (Element)m_elementList.get(i);
                String strName = XMLHelpers.getNodeValue(eElement, "name");
                int iLength = Integer.parseInt(XMLHelpers.getNodeValue(eElement,
                    "length"));
                
                if ( strName.equals("Begin_Repeat_Record") )
                {
                    vhHelper.setRepeatArea();
                }
                else if ( !strName.equals("End_Repeat_Record") )
                    vhHelper.addParseElement(strName, iLength, i);
            }
        }
    }
}
