/*
 * Handles one SOAP-over-HTTP request per call. The service entry wraps the supplied ECommUtil in
 * an ECommUtilShell and hands off to serviceInternal. serviceInternal takes the job name from the
 * SOAPAction header, parses the request body into a dom4j Document and passes that document to
 * SoapServe.executeSoapRequest. The same Document object is then written back as the response
 * body, gzip-compressed when the client's Accept-Encoding mentions gzip; when parsing failed, a
 * SOAP fault document is written instead. DELoader2.setData before the work and removeAllData
 * after it bracket the request-scoped data, while timing and trace lines go to the DELoader2
 * logger at levels 2, 8, 32 and 64.
 */
package com.milavik.soapservlet;

import com.dstawd.ecomm.ECommUtilShell;
import com.milavik.de.contact.soap.SoapHandler;
import com.milavik.de.contact.soap.SoapServe;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;
import com.milavik.ecomm.EComm3Object;
import com.milavik.ecomm.ECommError;
import com.milavik.ecomm.ECommLoader;
import com.milavik.ecomm.ECommUtil;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.security.Principal;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Holds only constants and no instance state, so everything a request needs lives in
 * serviceInternal's locals and one instance can serve calls in turn.
 */
public class SoapServlet implements EComm3Object {

    /**
     * Passed as the class argument of every logger call in this class.
     */
    static final String CLASS_NAME = "com.milavik.soapservlet.SoapServlet";
    static final String SYSTEM = "WEBSERVICE";

    public void service(HttpServletRequest request, HttpServletResponse response, ECommUtil eCommUtil) throws Exception
    {
        // The shell combines the request, the shared DELoader2 logger and the caller's ECommUtil;
        // serviceInternal takes the shell type, so this wrapping has to happen before delegating.
        ECommUtilShell eCommUtilShell = new ECommUtilShell(
                request,
                DELoader2.getLogger(),
                eCommUtil
        );
        serviceInternal(request,response,eCommUtilShell);
    }

    /**
     * Accepts an already built shell. Processing and writing errors are caught and recorded on the
     * shell rather than thrown; only failures outside the try blocks, such as from setData, leave
     * this method as exceptions.
     */
    public void serviceInternal(HttpServletRequest request, HttpServletResponse response, ECommUtilShell eCommUtil)
            throws Exception {

        Document domDoc=null;
        Document soapFault=null;

        String query_string = request.getQueryString();
        String encoding = request.getHeader("Accept-Encoding");
        String remoteAddr = request.getRemoteAddr();

        // allow null
        String clientString = eCommUtil.getClient();
        ECommError err=null;

        Principal principal=null;

        // Read from application config on each request; when false, the remote user and principal
        // are never taken from the request, so executeSoapRequest receives null for both.
        boolean useCredentials = ECommLoader.getAppConfigBooleanValue("UseCredentials");
        boolean isCompressed = false;

        String jobName = null;
        String clientName=null;
        String authenticatedName=null;
        String remoteUser=null;


        // All times come from XMLHelpers.timer; calcTimeDiff is only assigned inside the level-32
        // log expressions below.
        double calcStartTime = 0, calcPostReadTime=0,calcTimeDiff=0;

        // One buffer is reused for every log line, so each logging block must call clearBuffer
        // after logging or the next line would start with the previous text.
        StringBuffer buff = new StringBuffer(256);

        String sysMethod = "service()";

        if (DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME, sysMethod, sysMethod);

        // A default client configured in DELoader2 takes precedence; the client reported by the
        // shell is used only when that default is null.
        clientName = DELoader2.getDefaultClient();
        if (clientName == null) clientName=clientString;

        // Falls back to the lowercase header name when the first lookup returns null; the
        // resulting value serves as both job name and screen name.
        jobName = request.getHeader("SOAPAction");
        if (jobName==null)
            jobName =  request.getHeader("soapaction");
        // When the value starts with a quote and is longer than one character, the first and last
        // characters are dropped, so a quoted "GetOrder" becomes GetOrder; the last character is
        // removed whatever it is.
        if (jobName != null && jobName.length() > 1 && jobName.charAt(0)=='\"')
            jobName = jobName.substring(1,jobName.length()-1);

        if (DELoader2.getLogger().isOn(2)) {
            DELoader2.getLogger().log(2, CLASS_NAME, sysMethod, "JobName: "+jobName);
            DELoader2.getLogger().log(2, CLASS_NAME, sysMethod, "Client Name: "+clientName);

            buff.append(remoteAddr);
            buff.append("|");
            buff.append(XMLHelpers.timer.getFormattedTime(calcStartTime));
            buff.append("|0|");
            buff.append(query_string);
            DELoader2.getLogger().log(2, CLASS_NAME, sysMethod, buff.toString());
            clearBuffer(buff);

        }

        // Registers the shell and request with DELoader2 for this request; removeAllData near the
        // end of the method undoes it on both the normal and the caught-exception paths.
        DELoader2.setData(eCommUtil,request);

        // get the start time for the timing stuff
        calcStartTime = XMLHelpers.timer.getCalcTime();

        if (DELoader2.getLogger().isOn(2)) {
            buff.append(remoteAddr);
            buff.append(" Begin: ");
            buff.append(XMLHelpers.timer.getFormattedTime(calcStartTime));
            DELoader2.getLogger().log(2, CLASS_NAME, sysMethod, buff.toString());
            clearBuffer(buff);
        }
        //  Read an XML DOM document representing the request
        try {
            SAXReader reader = new SAXReader();
            // external entities are never resolved
            reader.setEntityResolver(new EntityResolver() {
                // Any public or system id gets an empty InputSource, so a DOCTYPE that references
                // a DTD or entity adds no content to the parsed document.
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            // Consumes the whole request body; on failure domDoc stays null and one of the catch
            // blocks records a fault document with code 999.
            domDoc = reader.read(request.getInputStream());

            if (DELoader2.getLogger().isOn(2)) {
                DELoader2.getLogger().log(2, CLASS_NAME, sysMethod, domDoc.asXML());
            }
        }
        catch (DocumentException de) {
            DELoader2.getLogger().log(8, CLASS_NAME, sysMethod, 
                "DocumentException caught: " + de.getMessage());
            // Parse errors and other exceptions produce the same fault string and code, differing
            // only in the detail text.
            soapFault = SoapServe.createSoapFault("Invalid XML Request", "SoapServlet",
                                                   "DocumentException caught: " + de.toString(), 999);
        }
        catch (Exception ioe) {
            DELoader2.getLogger().log(8, CLASS_NAME, sysMethod, 
                "Exception caught: " + ioe.toString());
            soapFault = SoapServe.createSoapFault("Invalid XML Request", "SoapServlet",
                                                   "Exception caught: " + ioe.toString(), 999);
        }
        // check if compression requested
        if (encoding != null && encoding.indexOf("gzip") != -1){
            if (DELoader2.getLogger().isOn(2)){
                buff.append(remoteAddr);
                buff.append(" Encodings: ");
                buff.append(encoding);
                DELoader2.getLogger().log(2, CLASS_NAME, sysMethod, buff.toString());
                clearBuffer(buff);
            }
            // The match is a plain substring test, so a header such as "gzip, deflate" selects the
            // compressed branch; quality values are not examined.
            isCompressed = true;
        }

        // if we built it and it is valid then process it
        try {
            // Only a parsed document reaches executeSoapRequest; a null document falls through to
            // the fault branch.
            if (domDoc != null)
            {
                // if there is a user, then it has been authenticated
                remoteUser = useCredentials ? request.getRemoteUser() : null;

                principal = (useCredentials ? request.getUserPrincipal() : null);

                if (DELoader2.getLogger().isOn(2))
                    DELoader2.getLogger().log(2, CLASS_NAME, sysMethod, "Screen Name: "+jobName);

                // Set from the SOAPAction job name even when that header was absent and the name
                // is null.
                eCommUtil.setScreenName(jobName);

                if (principal != null) {
                    authenticatedName = principal.getName();
                    if (DELoader2.getLogger().isOn(2)) {
                        DELoader2.getLogger().log(2, CLASS_NAME, sysMethod, 
                            "Found the principal");

                        DELoader2.getLogger().log(2, CLASS_NAME, sysMethod, 
                            "Authenticated name: " + authenticatedName);
                    }
                }

                else if (DELoader2.getLogger().isOn(2))
                    DELoader2.getLogger().log(2, CLASS_NAME, sysMethod,
                        "Request was not authenticated");

                // This same domDoc is what the response branches serialize below, so the client
                // receives whatever the document holds after this call returns.
                SoapServe.executeSoapRequest(eCommUtil, clientName, jobName, domDoc, authenticatedName, remoteUser);
            }
            else {
                DELoader2.getLogger().log(8, CLASS_NAME, sysMethod,
                    "domDoc == null");
                // Both parse catch blocks already set soapFault, so this fallback only applies if
                // the reader returned null without throwing.
                if (soapFault == null) // should never be in this state
                    soapFault =
                        SoapHandler.createSoapFault("Invalid Request", "SoapServlet",
                                                    "Unkown error processing the request", 999);
            }

            // Marks the end of parsing and execution; the level-32 line below reports it minus
            // calcStartTime as execution time.
            calcPostReadTime = XMLHelpers.timer.getCalcTime();

            if (DELoader2.getLogger().isOn(2)){
                buff.append(remoteAddr);
                buff.append(" End: ");
                buff.append(XMLHelpers.timer.getFormattedTime(calcPostReadTime));
                DELoader2.getLogger().log(2, CLASS_NAME, sysMethod, buff.toString());
                clearBuffer(buff);

            }

            if (DELoader2.getLogger().isOn(32)){
                buff.append(remoteAddr);
                buff.append(" Execution Time: ");
                buff.append(XMLHelpers.timer.getFormattedTime(calcTimeDiff = calcPostReadTime - calcStartTime));
                buff.append(" Milliseconds");
                DELoader2.getLogger().log(32, CLASS_NAME, sysMethod, buff.toString());
                clearBuffer(buff);
            }
            // Headers must be added before any body is written, since writing can commit the
            // response.
            SoapHandler.addDSTHeaders(request, response);
            // now it is in the DOM structure, so setup the response
            double calcStartWriteTime,calcFinishWriteTime;

            if (isCompressed) {
                double compressed_time = 0;
                double total_finished_time = 0;
                if (DELoader2.getLogger().isOn(2)){
                    buff.append(remoteAddr);
                    buff.append(" Compressing response");
                    DELoader2.getLogger().log(2, CLASS_NAME, sysMethod, buff.toString());
                    clearBuffer(buff);
                }
                // Content-Encoding and content type are set before getOutputStream is used so they
                // go out with the headers.
                response.setHeader("Content-Encoding", "gzip");
                response.setContentType("text/xml; charset=utf-8");

                calcStartWriteTime = XMLHelpers.timer.getCalcTime();

                // This branch uses getOutputStream while the other uses getWriter; the servlet API
                // allows only one of the two per response.
                PrintWriter out = new PrintWriter(new OutputStreamWriter(new GZIPOutputStream(response.getOutputStream()), "UTF-8"));

                // One document is written: the processed request document if parsing succeeded,
                // otherwise the fault.
                if (domDoc != null)
                    out.println(domDoc.asXML());

                else if (soapFault != null)
                    out.println(soapFault.asXML());

                out.flush();
                // Closing finishes the GZIP stream and writes its trailer; without it the client
                // would receive an incomplete gzip body.
                out.close();

                calcFinishWriteTime = XMLHelpers.timer.getCalcTime();

                if (DELoader2.getLogger().isOn(32)){
                    buff.append(remoteAddr);
                    buff.append(" Time to Write Compressed Response: ");
                    buff.append(XMLHelpers.timer.getFormattedTime(calcTimeDiff = calcFinishWriteTime - calcStartWriteTime));
                    buff.append(" Milliseconds");
                    DELoader2.getLogger().log(32, CLASS_NAME, sysMethod, buff.toString());
                    clearBuffer(buff);
                }

                if (DELoader2.getLogger().isOn(2)){
                    buff.append(remoteAddr);
                    buff.append(" Response written ");
                    DELoader2.getLogger().log(2, CLASS_NAME, sysMethod, buff.toString());
                    clearBuffer(buff);
                }

            } else {
                // write the DOM document to output
                double noncompressed_time = 0;
                double total_finished_time = 0;

                if (DELoader2.getLogger().isOn(2)){
                    buff.append(remoteAddr);
                    buff.append(" Not Compressing response ");
                    DELoader2.getLogger().log(2, CLASS_NAME, sysMethod, buff.toString());
                    clearBuffer(buff);
                }

                response.setContentType("text/xml; charset=utf-8");

                // Obtained after the content type is set so the writer uses the UTF-8 charset
                // declared there.
                PrintWriter out = response.getWriter();

                calcStartWriteTime = XMLHelpers.timer.getCalcTime();

                if (domDoc != null)
                    out.println(domDoc.asXML());

                else if (soapFault != null)
                    out.println(soapFault.asXML());

                out.flush();
                out.close();

                calcFinishWriteTime = XMLHelpers.timer.getCalcTime();

                if (DELoader2.getLogger().isOn(32)){
                    buff.append(remoteAddr);
                    buff.append(" Time to Write Non-Compressed Response: ");
                    buff.append(XMLHelpers.timer.getFormattedTime(calcTimeDiff = calcFinishWriteTime - calcStartWriteTime));
                    buff.append(" Milliseconds");
                    DELoader2.getLogger().log(32, CLASS_NAME, sysMethod, 
                        buff.toString());
                    clearBuffer(buff);
                }
            }

            // Common end time for both branches, used by the total-time and level-64 lines.
            double final_finished_writing_time = XMLHelpers.timer.getCalcTime();

            if (DELoader2.getLogger().isOn(2)){
                buff.append(remoteAddr);
                buff.append(" Response Written: ");
                buff.append(XMLHelpers.timer.getFormattedTime(final_finished_writing_time));
                DELoader2.getLogger().log(2, CLASS_NAME, sysMethod, buff.toString());
                clearBuffer(buff);

                // At level 2 the full response XML is logged again, after the buffer was emptied
                // just above.
                if (domDoc != null)
                    buff.append(domDoc.asXML());

                else if (soapFault != null)
                    buff.append(soapFault.asXML());

                DELoader2.getLogger().log(2, CLASS_NAME, sysMethod, buff.toString());
                clearBuffer(buff);
            }

            if (DELoader2.getLogger().isOn(32)){

                buff.append(remoteAddr);
                buff.append(" Total Time: ");
                buff.append(XMLHelpers.timer.getFormattedTime(calcTimeDiff = final_finished_writing_time - calcStartTime));
                buff.append(" Milliseconds");
                DELoader2.getLogger().log(32, CLASS_NAME, sysMethod, buff.toString());
                clearBuffer(buff);
            }

            // clear the doc objects
            if (domDoc != null)
                SoapServe.dispose(domDoc);
            if (soapFault != null)
                SoapServe.dispose(soapFault);
            // The dispose calls above run only when this try block gets that far; an exception
            // during execution or writing skips them.
            domDoc = null;
            soapFault = null;

            // Level 64 emits one pipe-separated line per request: remote address, formatted start
            // time, elapsed time until writing finished, and the raw query string, which prints as
            // null when there is none.
            if (DELoader2.getLogger().isOn(64)) {
                buff.append(remoteAddr);
                buff.append("|");
                buff.append(XMLHelpers.timer.getFormattedTime(calcStartTime));
                buff.append("|");
                buff.append(XMLHelpers.timer.getFormattedTime(final_finished_writing_time - calcStartTime));
                buff.append("|");
                buff.append(query_string);
                DELoader2.getLogger().log(64, CLASS_NAME, sysMethod, buff.toString());
                clearBuffer(buff);
            }
        }
        catch (Exception e){

            // Exceptions are not rethrown. They become an ECommError built with 3 and "5555" whose
            // error and user text are both the message and whose system is ERROR; it is stored on
            // the shell and logged at level 8. Nothing further is written to the response here.
            e.printStackTrace();

            err = new ECommError(3, "5555");

            err.setErrorText(e.getMessage());
            err.setUserText(e.getMessage());
            err.setSystem("ERROR");

            eCommUtil.setECommError(err);

            buff.append(remoteAddr);
            buff.append(" Exception caught: ");
            buff.append(e.toString());
            DELoader2.getLogger().log(8, CLASS_NAME, sysMethod, buff.toString());
            clearBuffer(buff);
        }

        // Runs after both the normal path and the caught-exception path, pairing with setData
        // above.
        DELoader2.removeAllData();

        if (DELoader2.getLogger().isOn(2)){
            buff.append(remoteAddr);
            buff.append(" SoapServlet - DONE: ");
            DELoader2.getLogger().log(2, CLASS_NAME, sysMethod, buff.toString());
            clearBuffer(buff);
        }
        principal = null;
    }

    /**
     * Nothing to release, since the class keeps no per-instance resources.
     */
    public void cleanUp() {
    }

    /**
     * Empties the buffer in place so the same StringBuffer and its grown capacity are reused for
     * the next log line.
     */
    private final void clearBuffer(StringBuffer sb) { sb.delete(0,sb.length()); }
}
