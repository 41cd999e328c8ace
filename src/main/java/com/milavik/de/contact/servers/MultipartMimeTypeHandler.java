/*
 * Copies the parts of a multipart/form-data request from the shell proxy into a "parts" element on
 * the whiteboard XML document. processRequest reads the jobname parameter and calls
 * initializeWhiteboard to add "parts" under the websrvXML node. Unless Content-Length is exactly
 * zero, it then runs processParts. For each part, a content-type prefix that maps in app config to
 * a "CLASS:" value goes to a dynamically created IMultipartHandler. Otherwise each entry of the
 * part is stored through StorageUtils under a generated key when it is a ByteArrayOutputStream, or
 * added as parsed XML or plain text. The returned job name is null when no jobname parameter was
 * sent.
 */
package com.milavik.de.contact.servers;

import com.dstawd.ecomm.IECommUtilShell;
import com.dstawd.ecomm.util.StorageUtils;
import com.milavik.de.contact.util.StrUtils;
import com.milavik.deloader.DELoader2;
import com.milavik.websrvxml.IMimeTypeHandler2;
import com.milavik.websrvxml.IMultipartHandler;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class MultipartMimeTypeHandler implements IMimeTypeHandler2 {

    /**
     * Source name passed to every log call in this class.
     */
    static final String CLASS_NAME = "com.milavik.mime.MultipartMimeTypeHandler";
    static final String SYSTEM = "WEBSRVXML";


//-----------------------------------------------------------------------------
public MultipartMimeTypeHandler() {
    super();
} //constructor


//-----------------------------------------------------------------------------
public String processRequest(HttpServletRequest req, HttpServletResponse rsp, IECommUtilShell proxy, Document whiteBoard) {

    Object obj = null;
    int contentLength = 0;

    String remoteIP = req.getRemoteAddr();
    String jobName = null;
    StringBuffer sBuf = new StringBuffer(256);
    StringBuffer msgBuf = null;

    //---- announce entry ----
    if (DELoader2.getLogger().isOn(2)) {
        DELoader2.getLogger().log(2, CLASS_NAME, "processRequest()", "processRequest()");
    }

    //---- resolve application-metadata ----
    Enumeration<String> parmKeySet = req.getParameterNames();
    // Stops at the first parameter whose name equals "jobname" ignoring case, so "JobName=run1"
    // yields "run1" and any later match is ignored.
    while (parmKeySet.hasMoreElements()) {
        String key = parmKeySet.nextElement();
        //---- get the jobName if specified ----
        if (key.equalsIgnoreCase("jobname")) {
            jobName = req.getParameter(key);
            break;
        }
    }

    //---- prepare whiteboard ----
    initializeWhiteboard(whiteBoard);

    try {

        //---- Get inbound content-length ----
        try {
            // A missing or non-numeric header makes parseInt throw, which sets -1; since only 0
            // skips processing, requests without the header are still processed.
            String contentLengthStr = req.getHeader("Content-Length");
            contentLength = Integer.parseInt(contentLengthStr);
        }
        catch(Exception e) {
            contentLength = -1;
        }

        if (DELoader2.getLogger().isOn(2)) {
            DELoader2.getLogger().log(2, CLASS_NAME, "service()", "ContentLength: "+String.valueOf(contentLength));
        }


        if (contentLength != 0) {

            //---- process attachments ----
            processParts(whiteBoard, proxy);

            if (DELoader2.getLogger().isOn(2)) {
                msgBuf = new StringBuffer(256);
                msgBuf.append("Whiteboard In: ");
                msgBuf.append(whiteBoard.asXML());
                DELoader2.getLogger().log(2, CLASS_NAME, "service()", msgBuf.toString());
            }
        }

    }
    catch(Exception e) {
        // Any exception from processParts, such as a failed cast of proxy data, is logged at level
        // 8 and swallowed, and the job name is still returned.
        DELoader2.getLogger().log(8, CLASS_NAME, "service()",
                    "Exception caught: "+e.toString());
    }


    //---- announce exit ----
    if (DELoader2.getLogger().isOn(2)) {
        sBuf.append(remoteIP);
        sBuf.append(" MutlipartMimeTypeHandler.processRequest() - DONE: ");
        DELoader2.getLogger().log(2, CLASS_NAME, "service()", sBuf.toString());
        StrUtils.clearBuffer(sBuf);
    }

    parmKeySet = null;
    sBuf = null;
    obj = null;

    return(jobName);

} //processRequest

//-----------------------------------------------------------------------------
private final void initializeWhiteboard(Document whiteBoard) {

    Element root = null; Object obj = null;

    //---- prepare whiteboard to receive parts ----
    obj = whiteBoard.selectSingleNode("//websrvXML");
    // Precondition: the whiteboard must contain a websrvXML element, otherwise root is null and
    // the next call throws.
    root = (Element)obj;

    //---- add parts element ----
    root.addElement("parts");

    obj = null;
} //initializeWhiteboard

//-----------------------------------------------------------------------------
private final void processParts(Document whiteBoard, IECommUtilShell proxy) {

    Object obj = null; Set<String> keySet = null; HashMap<String,Object> parmMap = null;

    ByteArrayOutputStream baos = null; String keyName = ""; Element partElem = null; HashMap<String,Object> partMap = null;
    Element root = null; Element parm = null; Set<String> parmKeySet = null;
    Element parts = null; String contentType = null; String prefix = null;



    //---- locate parts element ----
    obj = whiteBoard.selectSingleNode(".//parts");
    // Finds the element added by initializeWhiteboard; if it is absent, nothing is processed.
    if ( !(obj == null) ) {
        parts = (Element)obj;

        //---- get attachments from the proxy for this mimeType ----
        obj = proxy.getMultipartFormData("multipart/form-data");
        if (obj != null) {
            // The proxy's map is keyed by part name, and each value is expected to be a HashMap of
            // that part's entries, for example "content-type" and the data.
            parmMap = (HashMap<String,Object>)obj;

            keySet = parmMap.keySet();
            for (String key : keySet) {
                // Each part gets its part and name elements before any handling, so even parts
                // consumed by a custom handler remain listed on the whiteboard.
                partElem = parts.addElement("part");
                parm = partElem.addElement("name");
                parm.setText(key);

                if (DELoader2.getLogger().isOn(2)) {
                    DELoader2.getLogger().log(2, CLASS_NAME, "processAttachments()", "Part Key: ["+key+"]");
                }

                //---- is this a complex parsed object? ----
                partMap = (HashMap<String,Object>)parmMap.get(key);
                if (partMap != null) {

                    boolean handled = false;
                    contentType = (String)partMap.get("content-type");
                    if (contentType != null) {
                        prefix = null;

                        // Drops parameters from the content type, e.g. "image/png; name=x" gives
                        // "image/png", which is used as the app-config key.
                        int pos = contentType.indexOf(';');
                        if (pos >= 0)
                            prefix = contentType.substring(0,pos).trim();
                        else
                            prefix = contentType;

                        String className = proxy.getAppCfgParameter(prefix);
                        // handleContent returns true only for a "CLASS:" config value whose
                        // handler was created and reported success; any other case falls through
                        // to generic processing below.
                        if ( !(className == null) )
                            handled = handleContent(className, contentType, partMap);
                    }

                    if ( !(handled) ) {
                        //---- invoked handler not found or requested; dynamically process parts ----

                        parmKeySet = partMap.keySet();
                        // Every entry of the part becomes a child element named after its key,
                        // including the content-type entry itself.
                        for (String parmKey : parmKeySet) {
                            parm = partElem.addElement(parmKey);

                            if (DELoader2.getLogger().isOn(2)) {
                                DELoader2.getLogger().log(2, CLASS_NAME, "processAttachments()", "Parm Key: ["+parmKey+"]");
                            }

                            //---- store as a byte-array if the data is one ----
                            try {
                                // The cast doubles as a type test: binary data is stored, and any
                                // non-stream value throws and is handled in the catch as a String.
                                baos = (ByteArrayOutputStream)partMap.get(parmKey);
                                keyName = StrUtils.createUniqueID();

                                if (DELoader2.getLogger().isOn(2)) {
                                    DELoader2.getLogger().log(2, CLASS_NAME, "processAttachments()", "Data Packet: "+baos.toString());
                                    DELoader2.getLogger().log(2, CLASS_NAME, "processParts()", "Adding image to cache: "+keyName);
                                }

                                //---- set the data ----
                                StorageUtils.setStoredData(proxy, keyName, baos);

                                // The keyName element is added to the part element, not to the
                                // entry element, so a binary entry leaves an empty element
                                // followed by a keyName sibling that refers to the stored data.
                                parm = partElem.addElement("keyName");
                                parm.setText(keyName);
                            }
                            catch (Exception e) {
                                keyName = ""; baos = null;

                                // Here keyName holds the entry's text value, not a storage key.
                                keyName = ((String)partMap.get(parmKey));
                                //---- attempt to process XML detected content ----
                                addPartData(parm, keyName);

                                if (DELoader2.getLogger().isOn(2)) {
                                    DELoader2.getLogger().log(2, CLASS_NAME, "processAttachments()", "Data Packet: "+keyName);
                                }
                            }
                        }//foreach parmKey
                    } //(!handled)
                }
                else {

                    if (DELoader2.getLogger().isOn(2)) {
                        DELoader2.getLogger().log(2, CLASS_NAME, "processAttachments()", "No parms for part");
                    }
                }
            }//foreach part
        }
    }


    baos = null; if (contentType != null) contentType = null; keyName = null; prefix = null;
    parmKeySet = null; keySet = null;
    parmMap = null;
    partMap = null;
    root = null;
    partElem = null; parm = null; parts = null; obj = null;

} //processParts

//-----------------------------------------------------------------------------
private final void addPartData(Element parent, String data) {

    Element el = null; Document doc = null;

    try {
        // The DOCTYPE is removed first because the reader below is set to reject any document that
        // has one.
        data = stripDTD(data);
        SAXReader reader = new SAXReader();
        reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        doc = reader.read(new StringReader(data));
        el = doc.getRootElement();
        // The parsed root must be detached from its temporary document before it can be added
        // under another parent.
        el.detach();
        parent.content().add(el);
    }
    catch(DocumentException de) {
        if (DELoader2.getLogger().isOn(2)) {
            DELoader2.getLogger().log(2, CLASS_NAME, "addPartData()", "Exception caught: "+de.toString());
        }
        // Text that is not well-formed XML, e.g. "hello", is kept as the element's text instead.
        parent.setText(data);
    }
    catch(Exception e) {
        if (DELoader2.getLogger().isOn(2)) {
            DELoader2.getLogger().log(2, CLASS_NAME, "addPartData()", "Exception caught: "+e.toString());
        }
        parent.setText(data);
    }

    if (DELoader2.getLogger().isOn(2)) {
        DELoader2.getLogger().log(2, CLASS_NAME, "addPartData()", "Content Added: "+data);
    }

    el = null; doc = null;

} //addPartData

//-----------------------------------------------------------------------------
private final String stripDTD(String data) {

    int pos = 0; int pos2 = 0;

    // Only the first DOCTYPE is removed, up to the next '>', e.g. "<!DOCTYPE a><a/>" becomes
    // "<a/>".
    pos = data.indexOf("<!DOCTYPE");
    if ( !(pos == -1) ) {
        pos2 = data.indexOf(">", pos);
        data = data.substring(0, pos)+data.substring(pos2+1);
    }

    return(data);

} //stripDTD

//-----------------------------------------------------------------------------
private final boolean handleContent(String className, String contentType, HashMap<String,Object> partMap) {

    int pos = 0;


    //---- locate the prefix separator ----
    pos = className.indexOf(":");


    // A config value such as "CLASS:com.x.PartHandler" gives the target "com.x.PartHandler",
    // because pos is the colon after "CLASS".
    if (className.startsWith("CLASS:")) {

        //---- assign target implementation ----
        String target = className.substring(pos+1);

        //---- process the part using the designated IMultipartHandler ----

        if (DELoader2.getLogger().isOn(2)) {
            DELoader2.getLogger().log(2, CLASS_NAME, "handleContent()", "Invoking ClassName: "+target);
        }

        IMultipartHandler obj = null;

        // Instantiates the named class by reflection through the loader, checked against the
        // IMultipartHandler interface; a null result means it could not be created.
        obj = (IMultipartHandler)DELoader2.createObject(target, "com.milavik.websrvxml.IMultipartHandler");
        if (obj != null) {
            return(obj.processPart(partMap));
        }
        else {
            if (DELoader2.getLogger().isOn(8)) {
                DELoader2.getLogger().log(8, CLASS_NAME, "handleContent()", "Failed to create handler class");
            }
            return(false);
        }

    }

    // Config values without the "CLASS:" prefix are not handled here, so the part is processed
    // generically.
    return(false);
} //handleContent

} //MultipartMimeTypeHandler
