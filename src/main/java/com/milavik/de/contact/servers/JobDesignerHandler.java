/*
 * Serves one SOAP request for the job designer. A stored or fresh session is attached to the shell
 * and a client name is chosen. The request body is then parsed as XML with external entities and
 * external DTD loading turned off, and run through SoapHandler. The same document is written back,
 * gzip-compressed when the client accepts gzip. Parse failures and a missing document become SOAP
 * fault documents, which are written instead. Both documents are disposed after writing. An
 * exception during execution or writing is recorded on the shell as an ECommError rather than
 * thrown.
 */
package com.milavik.de.contact.servers;

import com.dstawd.ecomm.IECommUtilShell;
import com.dstawd.ecomm.ISessionShell;
import com.dstawd.websrvxml.HttpSessionShell;
import com.milavik.awddom.tree.DefaultDocument;
import com.milavik.de.contact.soap.SoapHandler;
import com.milavik.de.contact.util.StrUtils;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;
import com.milavik.ecomm.ECommError;
import com.milavik.websrvxml.IMimeTypeHandler2;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class JobDesignerHandler implements IMimeTypeHandler2 {
    final static String CLASS_NAME              = "com.milavik.de.contact.servers.JobDesignerHandler";
    /**
     * Name of the request parameter carrying the session id used to look up a stored session.
     */
    public final static String JDSESSIONID_PARAMETER = "JDSessionID";

    public JobDesignerHandler() {
        super();
        if(DELoader2.getLogger().isOn(2)) {
            DELoader2.getLogger().log(2, CLASS_NAME, "JobDesignerHandler()", "JobDesignerHandler()" );

        }
    }
    
    /**
    * Process the request: execute the SOAP request XML and write the
    * resulting document (or a SOAP fault) to the response.
    *
    * @param shell           IECommUtilShell instance representing the request.
    * @param request         HttpServletRequest instance representing the request.
    * @param response        HttpServletResponse instance representing the
    *                        response.
    * @param xc              Document instance with input XML.
    * @return                always null.
    */
    public String processRequest(HttpServletRequest request, HttpServletResponse response, IECommUtilShell shell, Document xc) {
        Document      domDoc                = null;
        Document      responseDocument      = null;
        String        queryString           = request.getQueryString();
        PrintWriter   out                   = null;
        String        encodings             = null;
        String        sessionID             = null;
        String        remAddr               = request.getRemoteAddr();
        ISessionShell sessionShell          = null;
        String        client                = shell.getClient();
        double        startTime             = 0;
        double        encStartTime          = 0;
        double        encEndTime            = 0;
        int           compressOutput        = 0;
        StringBuffer  sb                    = new StringBuffer(256);
        
        if(DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME, "processRequest()", "processRequest()" );
        
        // get the session id
        if(!shell.isEComm() || StrUtils.checkStringForBoolean(shell.getAppCfgParameter("STORESESSIONS", true))) {
            // Sessions are attached only when the shell is not an eComm shell or the STORESESSIONS
            // setting is true; an unknown or absent id yields a new HttpSessionShell, so the shell
            // always gets a session in this branch.
            sessionID       = request.getParameter(JDSESSIONID_PARAMETER);
            sessionShell    = (ISessionShell)DELoader2.findSession(sessionID);
            if( sessionShell == null )
                sessionShell = new HttpSessionShell(null, DELoader2.getLogger());
                
            if(DELoader2.getLogger().isOn(2)) {
                DELoader2.getLogger().log(2, CLASS_NAME, "processRequest()", "setting Job Designer Session :" + 
                        (sessionShell == null? " empty session ":sessionID));
            }            
            shell.setSession(sessionShell);
        }
        // get the client ID
        client = DELoader2.getDefaultClient();
        // The default client, when set, overrides the shell's client read at declaration; the
        // shell's client is used only when no default exists.
        if(client == null )
            client = shell.getClient();

        if(DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME, "processRequest()", "Client Name: " + client );
            
       // This record and the closing one share the layout address|start|elapsed|query; here the
       // elapsed field is a literal 0, while the closing record fills it with encEndTime minus
       // startTime.
       if(DELoader2.getLogger().isOn(64)) {
            sb.append(remAddr);
            sb.append("|");
            sb.append(XMLHelpers.timer.getFormattedTime(startTime));
            sb.append("|0|");
            sb.append(queryString);
            DELoader2.getLogger().log(64, CLASS_NAME, "processRequest()", sb.toString());
            clearBuffer(sb);
        }
        
        // startTime is the baseline for both Execution Time and Total Time below, so reading the
        // request body counts in both.
        startTime = XMLHelpers.timer.getCalcTime();        
        if(DELoader2.getLogger().isOn(32)) {
            sb.append(remAddr);
            sb.append(" Begin: ");
            sb.append(XMLHelpers.timer.getFormattedTime(startTime));
            DELoader2.getLogger().log(32, CLASS_NAME, "processRequest()", "Client: " + client );
            DELoader2.getLogger().log(32, CLASS_NAME, "processRequest()", sb.toString());
            clearBuffer(sb);
        }
        try {     
            // read the input request XML
            SAXReader reader = new SAXReader();
            // do not resolve external entities or DTDs
            try {
                // These features stop the parser from fetching external general entities, external
                // parameter entities and external DTDs; if the parser rejects one, the remaining
                // settings in this block are skipped and reading goes ahead with the parser's own
                // defaults.
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            }
            catch(Exception inf) {
                // parser does not support these features
            }
            double inputStartTime = 0.0;
            double inputEndTime   = 0.0;
            if(DELoader2.getLogger().isOn(32)) {
                inputStartTime = XMLHelpers.timer.getCalcTime();
                sb.append(remAddr);
                sb.append(" Tick Count Before Input Stream: ");
                sb.append(XMLHelpers.timer.getFormattedTime(inputStartTime));
                sb.append(" Milliseconds");
                DELoader2.getLogger().log(32, CLASS_NAME, "processRequest()", sb.toString());
                clearBuffer(sb);
            }
            // Reads the whole request body; on failure domDoc stays null and one of the catch
            // blocks below builds a fault instead.
            domDoc = reader.read(request.getInputStream());
            if(DELoader2.getLogger().isOn(32)) {
                inputEndTime = XMLHelpers.timer.getCalcTime();
                sb.append(remAddr);
                sb.append(" Tick Count After Input Stream: ");
                sb.append(XMLHelpers.timer.getFormattedTime(inputEndTime));
                sb.append(" Milliseconds");
                DELoader2.getLogger().log(32, CLASS_NAME, "processRequest()", sb.toString());
                clearBuffer(sb);
            }
             if( DELoader2.getLogger().isOn(2) )
                DELoader2.getLogger().log(2, CLASS_NAME, "processRequest()", domDoc.asXML());
        }
        catch(DocumentException inf) {
            // DocumentException is caught before the general Exception so malformed XML and other
            // read failures get distinct detail text; both build a fault with code 999 that is
            // written later.
            DELoader2.getLogger().log(8, CLASS_NAME, "processRequest()", "DocumentException caught: " + inf.toString());
            responseDocument = SoapHandler.createSoapFault("Invalid XML Request",
                                                    "JobDesignerHandler",
                                                    "DocumentException caught: " + inf.toString(), 999);
        }
        catch(Exception inf) {
            DELoader2.getLogger().log(8, CLASS_NAME, "processRequest()", "Exception caught: " + inf.toString());
            responseDocument = SoapHandler.createSoapFault("Invalid XML Request",
                                                    "JobDesignerHandler",
                                                    "Exception caught: " + inf.toString(), 999);
        }
        
        // check for compression and transfer encoding request
        encodings = request.getHeader("Accept-Encoding");
        // A plain substring test: any Accept-Encoding value containing gzip, e.g. "gzip, deflate",
        // turns compression on.
        if(encodings != null && encodings.indexOf("gzip") != -1) {
            if(DELoader2.getLogger().isOn(2)) {
                sb.append(remAddr);
                sb.append(" Encodings: ");
                sb.append(encodings);
                DELoader2.getLogger().log(2, CLASS_NAME, "processRequest()", sb.toString());
                clearBuffer(sb);
            }
            // compressOutput is only ever 0 or 1 and selects the writer branch below.
            compressOutput = 1;
        }
        else
            compressOutput = 0;

        try {            
            double execEndTime  = 0;
            double execTickTime = 0;
            
            // Execution runs only on a parsed document; without one, a fault from parsing is kept
            // and a generic fault is created only when none exists.
            if( domDoc != null ) {
                // get the screen name            
                Element ne = (Element)domDoc.selectSingleNode("//jobName");
                // The first jobName element anywhere in the request, trimmed, becomes the shell's
                // screen name; a failure here is ignored so the request still executes.
                if(ne != null) {
                    try {
                        shell.setScreenName(ne.getTextTrim());
                        if(DELoader2.getLogger().isOn(2)) {
                            DELoader2.getLogger().log(2, CLASS_NAME, "processRequest()", "Screen Name: " + ne.getTextTrim());
                        }
                    }
                    catch(Exception inf) {
                        // do nothing
                    }
                }
                
                // execute the request
                if(DELoader2.getLogger().isOn(32)) {
                    // The before and after ticks bracket only the executeSoapRequest call.
                    execTickTime = XMLHelpers.timer.getCalcTime();
                    sb.append(remAddr);
                    sb.append(" Tick Count Before Job Execution: ");
                    sb.append(XMLHelpers.timer.getFormattedTime(execTickTime));
                    sb.append(" Milliseconds");
                    DELoader2.getLogger().log(32, CLASS_NAME, "processRequest()", sb.toString());
                    clearBuffer(sb);
                }
                
                // Nothing is returned; the response written afterwards is domDoc itself, so the
                // result is whatever this call leaves in that document.
                SoapHandler.executeSoapRequest(shell, client, domDoc);
                
                if(DELoader2.getLogger().isOn(32)) {
                    execTickTime = XMLHelpers.timer.getCalcTime();
                    sb.append(remAddr);
                    sb.append(" Tick Count After Job Execution: ");
                    sb.append(XMLHelpers.timer.getFormattedTime(execTickTime));
                    sb.append(" Milliseconds");
                    DELoader2.getLogger().log(32, CLASS_NAME, "processRequest()", sb.toString());
                    clearBuffer(sb);
                }
            }
            else {
                // Logged whenever nothing was parsed, whether or not a parse fault already exists.
                DELoader2.getLogger().log(8, CLASS_NAME, "processRequest()", "domDoc == null");
                if(responseDocument == null) {                    
                    responseDocument = SoapHandler.createSoapFault("Invalid Request",
                                                    "JobDesignerHandler",
                                                    "Unkown error processing the request", 999);
                }
            }
            
            // Check the elapsed time
            execEndTime = XMLHelpers.timer.getCalcTime();
            // Execution Time runs from startTime, so it includes reading the request, not just the
            // SOAP execution.
            if(DELoader2.getLogger().isOn(32)) {
                sb.append(remAddr);
                sb.append(" Execution Time: ");
                sb.append(XMLHelpers.timer.getFormattedTime(execEndTime - startTime));
                sb.append(" Milliseconds");
                DELoader2.getLogger().log(32, CLASS_NAME, "processRequest()", sb.toString());
                clearBuffer(sb);
            }

            encStartTime = 0;
            encEndTime   = 0;
            double writeTime = 0;
            
            // write the response
            if( compressOutput == 1 ) {
                if(DELoader2.getLogger().isOn(2)) {
                    sb.append(remAddr);
                    sb.append(" Compressing response");
                    DELoader2.getLogger().log(2, CLASS_NAME, "processRequest()", sb.toString());
                    clearBuffer(sb);
                }
                // Content-Encoding and the content type are set before the output stream is
                // obtained and written, since headers can't change once the body is committed.
                response.setHeader("Content-Encoding", "gzip");
                response.setContentType("text/xml; charset=utf-8");

                encStartTime = XMLHelpers.timer.getCalcTime();
                // The chain is PrintWriter over a UTF-8 OutputStreamWriter over a
                // GZIPOutputStream; closing it closes the gzip stream, which writes the gzip
                // trailer, so the close below is needed for a complete body.
                out = new PrintWriter(new OutputStreamWriter(new GZIPOutputStream(response.getOutputStream()), "UTF-8"));

                if(domDoc != null) {
                    // A parsed document takes precedence over a fault; this branch serializes it
                    // with docAsExpandedXML, while the uncompressed branch uses asXML.
                    out.println(DefaultDocument.docAsExpandedXML(domDoc));
                }
                else if( responseDocument != null ) {
                    out.println(responseDocument.asXML());
                }

                out.flush();
                out.close();

                writeTime = XMLHelpers.timer.getCalcTime();
                if(DELoader2.getLogger().isOn(32)) {
                    sb.append(remAddr);
                    sb.append(" Time to Write Compressed Response: ");
                    sb.append(XMLHelpers.timer.getFormattedTime(writeTime - encStartTime));
                    sb.append(" Milliseconds");
                    DELoader2.getLogger().log(32, CLASS_NAME, "processRequest()", sb.toString());
                    clearBuffer(sb);
                }
                if(DELoader2.getLogger().isOn(2)) {
                    sb.append(remAddr);
                    sb.append(" Response written ");
                    DELoader2.getLogger().log(2, CLASS_NAME, "processRequest()", sb.toString());
                    // With this level on, the documents are logged here and again after the
                    // branch, so in the compressed case they appear twice.
                    if( domDoc != null )
                        DELoader2.getLogger().log(2, CLASS_NAME, "processRequest()", domDoc.asXML());
                        
                    if( responseDocument != null )
                        DELoader2.getLogger().log(2, CLASS_NAME, "processRequest()", responseDocument.asXML());
                    clearBuffer(sb);
                }
            }
            else {
                if(DELoader2.getLogger().isOn(2)) {
                    sb.append(remAddr);
                    sb.append(" Not Compressing response ");
                    DELoader2.getLogger().log(2, CLASS_NAME, "processRequest()", sb.toString());
                    clearBuffer(sb);
                }
                response.setContentType("text/xml; charset=utf-8");
                // The container's writer is used, so its encoding follows the charset in the
                // content type set just above.
                out = response.getWriter();
                
                encStartTime = XMLHelpers.timer.getCalcTime();
                if(domDoc != null) {
                    out.println(domDoc.asXML());
                }
                else if( responseDocument != null ) {
                    out.println(responseDocument.asXML());
                }
                out.flush();
                out.close();

                writeTime = XMLHelpers.timer.getCalcTime();
                if(DELoader2.getLogger().isOn(32)) {
                    sb.append(remAddr);
                    sb.append(" Time to Write Non-Compressed Response: ");
                    sb.append(XMLHelpers.timer.getFormattedTime(writeTime - encStartTime));
                    sb.append(" Milliseconds");
                    DELoader2.getLogger().log(32, CLASS_NAME, "processRequest()", sb.toString());
                    clearBuffer(sb);
                }
            }
            
            // encEndTime marks the end of writing and feeds both Total Time and the closing
            // record.
            encEndTime = XMLHelpers.timer.getCalcTime();
            if(DELoader2.getLogger().isOn(2)) {
                sb.append(remAddr);
                sb.append(" Response Written: ");
                sb.append(XMLHelpers.timer.getFormattedTime(encEndTime));
                if( domDoc != null )
                    DELoader2.getLogger().log(2, CLASS_NAME, "processRequest()", domDoc.asXML());
                   
                if( responseDocument != null )
                    DELoader2.getLogger().log(2, CLASS_NAME, "processRequest()", responseDocument.asXML());
                
                DELoader2.getLogger().log(2, CLASS_NAME, "processRequest()", sb.toString());
                clearBuffer(sb);
            }
            if(DELoader2.getLogger().isOn(32)) {
                sb.append(remAddr);
                sb.append(" Total Time: ");
                sb.append(XMLHelpers.timer.getFormattedTime(encEndTime - startTime));
                sb.append(" Milliseconds");
                DELoader2.getLogger().log(32, CLASS_NAME, "processRequest()", sb.toString());
                clearBuffer(sb);
            }
            
            // Both documents are handed to SoapHandler.dispose only after the last log that
            // serializes them, since nothing reads them afterwards.
            if( domDoc != null ) {
                SoapHandler.dispose(domDoc);
            }
            if( responseDocument != null ) {
                SoapHandler.dispose(responseDocument);
            }
            domDoc              = null;
            responseDocument    = null;
            
            // Closing record in the same layout as the opening one, with the elapsed time now
            // filled in.
            if(DELoader2.getLogger().isOn(64)) {
                sb.append(remAddr);
                sb.append("|");
                sb.append(XMLHelpers.timer.getFormattedTime(startTime));
                sb.append("|");
                sb.append(XMLHelpers.timer.getFormattedTime(encEndTime - startTime));
                sb.append("|");
                sb.append(queryString);
                DELoader2.getLogger().log(64, CLASS_NAME, "processRequest()", sb.toString());
                clearBuffer(sb);
            }
        }
        catch(Exception inf) {
            // A failure during execution or writing is stored on the shell as an ECommError with
            // the exception message as both error and user text; the response may already be
            // partly written by then.
            inf.printStackTrace();
            ECommError error = new ECommError(3, "5555");
            error.setErrorText(inf.getMessage());
            error.setUserText(inf.getMessage());
            error.setSystem("ERROR");
            shell.setECommError(error);
            
            sb.append(remAddr);
            sb.append(" Exception caught: ");
            sb.append(inf.toString());
            DELoader2.getLogger().log(8, CLASS_NAME, "processRequest()", sb.toString());
            clearBuffer(sb);
        }
        if(DELoader2.getLogger().isOn(2)) {
            sb.append(remAddr);
            sb.append(" ContactServlet - DONE: ");
            DELoader2.getLogger().log(2, CLASS_NAME, "processRequest()", sb.toString());
            clearBuffer(sb);
        }
        out = null;
        return(null);
    }
        
    /**
     * Empties the shared log buffer so the next message starts from nothing; every block in
     * processRequest that appends to sb ends with this call.
     */
    private final void clearBuffer(StringBuffer sb) {
        sb.delete(0, sb.length());
    }    
}
