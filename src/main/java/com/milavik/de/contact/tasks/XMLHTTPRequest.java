/*
 * Sends an HTTP request whose URL, body, method and headers come from a whiteboard XML element,
 * and stores the reply under a target element. restore must run first: it parses a config string
 * into XPath expressions for the source, target, URL and header nodes, plus trace, file name and
 * proxy settings, and collects every headerInfo element. execute resolves those paths against the
 * element it is given, creating the target path when it is missing, and stops with a code if a
 * node is absent. makeRequest then builds and sends the request through HTTPRequest. It appends
 * either the parsed reply root or a textResponse CDATA element to the target, and records the
 * outcome in the shared ReturnCode.
 */
package com.milavik.de.contact.tasks;

import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.HTTPRequest;
import com.milavik.de.contact.util.StrUtils;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

public class XMLHTTPRequest extends ComponentBase
{
    static final String CLASS_NAME = "com.milavik.de.contact.tasks.XMLHTTPRequest";
    
    /**
     * XPath expressions read by restore and resolved against the whiteboard in execute; the header
     * expression is resolved relative to the source element instead.
     */
    private String   m_strSource;
    private String   m_strTarget;
    private String   m_strURL;
    private String   m_strHeader;
    private String   m_strFileName;
    /**
     * Every headerInfo element found in the config document; each supplies a name and value child
     * that makeRequest sends as a header before any whiteboard headers.
     */
    private List     m_nodeList = null;
    /**
     * When true, the request and the reply are hex-dumped to the file named by the resolved
     * fileName expression.
     */
    private boolean  m_fTrace = false;
    private boolean  m_fUseProxy = false;
    
    private String   m_strProxyAddress;
    private String   m_strProxyPort;
    private String   m_strUserID;
    private String   m_strPassword;
    
    private static final long serialVersionUID = 1L;
    

    public XMLHTTPRequest()
    {
        m_strName = "XMLHTTPRequest";
    }

    public final ReturnCode execute(Element eConfig)
    {
        ReturnCode      rc = new ReturnCode("XMLHTTPRequest");
        Element         eWb = null;
        Element         eTarget = null;
        Element         eURL = null;
        // Placeholders only: the check below is entered just when one of the three nodes is null,
        // and each of its branches replaces both values.
        String          strReturnMsg = "Invalid Request Format";
        int             iReturnCode = 999;
        
        if ( DELoader2.getLogger().isOn(2) )
        {
            DELoader2.getLogger().log(2, CLASS_NAME, "execute()",
                "Source Node: " + m_strSource);
            DELoader2.getLogger().log(2, CLASS_NAME, "execute()",
                "Target Node: " + m_strTarget);
            DELoader2.getLogger().log(2, CLASS_NAME, "execute()",
                "URL Node: " + m_strURL);
        }
        
        // With an empty source expression eWb stays null, so the request is rejected below as
        // "Source Node not found" with code 1.
        if ( m_strSource.length() > 0 )
            eWb = (Element)eConfig.selectSingleNode(m_strSource);
        try
        {
            // A failing target or URL lookup, such as a malformed XPath, returns code 999 at once,
            // before any target path is created.
            eTarget = (Element)eConfig.selectSingleNode(m_strTarget);
            eURL = (Element)eConfig.selectSingleNode(m_strURL);
        }
        catch ( Exception e )
        {
            if ( DELoader2.getLogger().isOn(8) )
                DELoader2.getLogger().log(8, CLASS_NAME, "execute()",
                    "An exception was caught getting the Target/URL: " +
                    e.toString());
            rc.setCode(999);
            rc.setDescription("An exception was caught getting the Target/URL: " +
                e.toString());
            return rc;
        }
        if ( eTarget == null )
        {
            if ( DELoader2.getLogger().isOn(2) )
                DELoader2.getLogger().log(2, CLASS_NAME, "execute()",
                    "Creating the target path");
            // Builds the missing target path inside the whiteboard, so a reply can still be stored
            // when the target did not exist yet.
            eTarget = XMLHelpers.createTargetPath(eConfig, m_strTarget,
                true, false);
        }

        // Checks run in the order source, target, URL, so only the first missing node is reported;
        // a missing source or target gives code 1 and a missing URL gives code 2.
        if ( eWb == null || eTarget == null || eURL == null )
        {
            if ( eWb == null )
            {   
                strReturnMsg = "Source Node not found";
                iReturnCode = 1;
                if ( DELoader2.getLogger().isOn(2) )
                    DELoader2.getLogger().log(2, CLASS_NAME,
                        "execute()", "Source Node not found");
            }
            else if ( eTarget == null )
            {
                strReturnMsg = "Target Node not found";
                iReturnCode = 1;
                if ( DELoader2.getLogger().isOn(2) )
                    DELoader2.getLogger().log(2, CLASS_NAME,
                        "execute()", "Target Node not found");
            }
            else if ( eURL == null )
            {
                strReturnMsg = "URL Node not found";
                iReturnCode = 2;
                if ( DELoader2.getLogger().isOn(2) )
                    DELoader2.getLogger().log(2, CLASS_NAME,
                        "execute()", "URL Node not found");
            }
            rc.setCode(iReturnCode);
            rc.setDescription(strReturnMsg);
            return rc;
        }
        
        try
        {
            // Exceptions are handled inside makeRequest; this catch only turns an Error into code
            // 999.
            makeRequest(eWb, eTarget, eURL, eConfig, m_nodeList, rc);
        }
        catch ( Error e )
        {
            e.printStackTrace();
            if ( DELoader2.getLogger().isOn(2) )
                DELoader2.getLogger().log(2, CLASS_NAME,
                    "execute()", "Error caught: " + e.toString());
            rc.setCode(999);
            rc.setDescription(e.toString());
        }
        return rc;
    }
    
    public final void restore(String strConfig)
    {
        int             iLen = strConfig.length();
        
        // A trailing NUL character is stripped before parsing, so "<config>..</config>\0" parses
        // like the text without it.
        if ( strConfig.charAt(iLen-1) == 0 )
            strConfig = strConfig.substring(0, iLen-1);
        
        try 
        {
            // If parsing throws, none of the fields below is assigned and they keep their earlier
            // values.
            m_domDoc = DocHelper.parseText(strConfig);
            Element eConfig = (Element)m_domDoc.selectSingleNode("config");
            
            m_strSource = XMLHelpers.getNodeValue(eConfig, "sourceNode");
            m_strTarget = XMLHelpers.getNodeValue(eConfig, "targetNode");
            m_strURL    = XMLHelpers.getNodeValue(eConfig, "URLNode");
            m_strHeader = XMLHelpers.getNodeValue(eConfig, "headerNode");
            m_strFileName = XMLHelpers.getNodeValue(eConfig, "fileName");
            m_fTrace = XMLHelpers.getNodeBooleanValue(eConfig, "trace", false);
            m_fUseProxy = XMLHelpers.getNodeBooleanValue(eConfig, "useProxy",
                false);
            m_strProxyAddress = XMLHelpers.getNodeValue(eConfig,"proxyAddress");
            m_strProxyPort = XMLHelpers.getNodeValue(eConfig, "proxyPort");
            m_strUserID = XMLHelpers.getNodeValue(eConfig, "userID");
            m_strPassword = XMLHelpers.getNodeValue(eConfig, "password");
            // The leading // searches the whole config document, so headerInfo elements anywhere
            // in it are used, not only those directly under config.
            m_nodeList = m_domDoc.selectNodes("//headerInfo");
        }
        catch ( DocumentException de )
        {
        }
    }
    
    /**
     * eWb supplies the body, method and whiteboard headers, eURL the address, and eWbTarget
     * receives the reply; eWhiteboard is only used to resolve the dump file name. The outcome is
     * written into rc rather than returned.
     */
    public final void makeRequest(Element eWb, Element eWbTarget, Element eURL,
        Element eWhiteboard, List nodeList, ReturnCode rc)
    {
    	
        HTTPRequest         xmlHR = null;
        Element             eRequest = null;
        Element             eHeader = null;
        String              strRequest = "";
        String              strMethod = "POST";
        String              strDumpFile = null;
        List                nl = null;
        String              strRequestResult = null;
        int                 iReturnCode = 0;
        
        xmlHR = new HTTPRequest(eURL.getTextTrim());
        
        if ( DELoader2.getLogger().isOn(2) )
            DELoader2.getLogger().log(2, CLASS_NAME, "makeRequest()",
                "makeRequest()");
        
        // Code 998 stays as the result when the server returns code 0 but the parsed reply has no
        // root element to copy.
        rc.setCode(998);

        try
        {
            if ( eWb != null )
            {
                //  Look to see if we have a request node.  If so, get its
                //  value and send that as the request
                eRequest = (Element)eWb.selectSingleNode("request");
                if ( eRequest != null )
                {
                    // getText returns only the element's own text, so a request element that holds
                    // just child elements gives an empty or whitespace string and falls into the
                    // serialization below.
                    strRequest = eRequest.getText();
                    if ( strRequest != null )
                    {
                        // Child nodes are serialized only when the request element holds no text
                        // other than whitespace. The first child whose trimmed XML is non-empty is
                        // sent, so <request><Order id="1"/></request> sends <Order id="1"/>.
                        // Whitespace-only text counts as empty, so the children are serialized.
                        if ( strRequest.trim().length() == 0 )
                        {
                            int iNodeCount = eRequest.nodeCount();
                            
                            for ( int i=0; i<iNodeCount; i++ )
                            {
                                //  We need to trim this as there may be
                                //  spaces and new lines
                                strRequest = eRequest.node(i).asXML().trim();
                                if ( strRequest.length() > 0 )
                                    break;
                            }
                        }
                    }
                }
                // The method child of the source element overrides the POST default; when eWb is
                // null the body stays empty and POST is used.
                strMethod = XMLHelpers.getNodeValue(eWb, "method", "POST");
            }
            xmlHR.setRequestMethod(strMethod);
            
            // Config-level headers are applied first, then the headers matched under the source
            // element, each read from name and value children.
            if ( nodeList != null )
            {
                for ( int i=0; i<nodeList.size(); i++ )
                {
                    eHeader = (Element)nodeList.get(i);
                    
                    String strName = XMLHelpers.getNodeValue(eHeader, "name");
                    String strValue = XMLHelpers.getNodeValue(eHeader, "value");
                    xmlHR.setRequestHeader(strName, strValue);
                }
            }
            if ( DELoader2.getLogger().isOn(2) )
                DELoader2.getLogger().log(2, CLASS_NAME, "execute()",
                    "Setting headers from whiteboard");
            if ( m_strHeader.length() > 0 )
            {
                // The header expression is resolved relative to the source element, not the whole
                // whiteboard, so a relative path such as "header" matches children of the source.
                nl = eWb.selectNodes(m_strHeader);
                if ( nl != null )
                {
                    for ( int i=0; i<nl.size(); i++ )
                    {
                        eHeader = (Element)nl.get(i);
                        String strName = XMLHelpers.getNodeValue(eHeader, "name");
                        String strValue = XMLHelpers.getNodeValue(eHeader,
                            "value");
                        xmlHR.setRequestHeader(strName, strValue);
                    }
                }
            }
            // Proxy address, port and credentials are passed to HTTPRequest only when useProxy was
            // true in the config.
            if ( m_fUseProxy )
            {
                if ( DELoader2.getLogger().isOn(2) )
                    DELoader2.getLogger().log(2, CLASS_NAME,
                        "execute()", "Using Proxy: " + m_strProxyAddress );
                xmlHR.setUseProxy(m_fUseProxy);
                xmlHR.setProxyAddress(m_strProxyAddress);
                xmlHR.setProxyPort(m_strProxyPort);
                xmlHR.setUserID(m_strUserID);
                xmlHR.setPassword(m_strPassword);
            }

            // The dump file name is an expression resolved against the whole whiteboard, and it is
            // resolved even when tracing is off.
            strDumpFile = XMLHelpers.parseExpression(m_eus, eWhiteboard, 
                m_strFileName);

            if ( m_fTrace )
                StrUtils.hexDump(strRequest, strDumpFile, "Request XML Sent:");
            
            // sendRequest returns the reply body as a string, and getReturnCode then reports the
            // transport outcome, where 0 selects the parse-and-store path below.
            strRequestResult = xmlHR.sendRequest(strRequest);
            
            iReturnCode = xmlHR.getReturnCode();
            
            if ( DELoader2.getLogger().isOn(2) )
                DELoader2.getLogger().log(2, CLASS_NAME, "execute()",
                    "getReturnCode(): " + String.valueOf(iReturnCode));
            
            if ( m_fTrace )
                StrUtils.hexDump(strRequestResult, strDumpFile, 
                    "Response XML Received:");
            
            if ( iReturnCode == 0 )
            {
                try
                {
                    // A reply that parses as XML has a copy of its root appended under the target,
                    // so the stored subtree is detached from the parsed document.
                    Document dXML = DocHelper.parseText(strRequestResult);
                    Element eRoot = dXML.getRootElement();
                    if ( eRoot != null )
                    {
                    	eWbTarget.add(eRoot.createCopy());
                        if ( DELoader2.getLogger().isOn(2) )
                            DELoader2.getLogger().log(2, CLASS_NAME,
                                "makeRequest()", eWbTarget.asXML());
                        rc.setDescription("HTTPRequest sent sucessfully");
                        rc.setCode(0);
                    }
                }
                catch ( DocumentException de )
                {
                    //  The response is not XML, so keep it as text
                    if ( DELoader2.getLogger().isOn(4) )
                        DELoader2.getLogger().log(4, CLASS_NAME,
                            "makeRequest()", "DocumentException: " + de.toString());
                    try
                    {
                        // A reply that is not XML is kept as CDATA inside a new textResponse child
                        // of the target, and it still counts as success with code 0.
                        Element eResponse = eWbTarget.addElement("textResponse");
                        eResponse.addCDATA(strRequestResult);
                        rc.setDescription("HTTPRequest sent sucessfully");
                        rc.setCode(0);
                    }
                    catch ( Exception e )
                    {
                        if ( DELoader2.getLogger().isOn(8) )
                            DELoader2.getLogger().log(8, CLASS_NAME,
                                "makeRequest()", "Exception: " + e.toString());
                    }
                }
                catch ( Exception e )
                {
                    if ( DELoader2.getLogger().isOn(8) )
                        DELoader2.getLogger().log(8, CLASS_NAME,
                            "makeRequest()", "Exception: " + e.toString());
                    // Any other failure while storing the reply gives code 999, and the raw reply
                    // text becomes the description.
                    rc.setDescription(strRequestResult);
                    rc.setCode(999);
                }
            }
            else
            {
                // A nonzero transport code is passed through unchanged, with the reply text as the
                // description.
                rc.setDescription(strRequestResult);
                rc.setCode(iReturnCode);
            }
        }
        catch ( Exception e )
        {
            if ( DELoader2.getLogger().isOn(8) )
                DELoader2.getLogger().log(8, CLASS_NAME, "makeRequest()",
                    "Exception: " + e.toString());
            // Exceptions anywhere in building or sending the request become code 999.
            rc.setDescription("Exception caught: " + e.toString());
            rc.setCode(999);
        }
    }
}
