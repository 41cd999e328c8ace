/*
 * Handles one HTTP request whose body is an XML (SOAP) document: it parses the body, passes it to
 * SoapHandler.executeSoapRequest, and writes a document back as UTF-8 XML, gzipped when the client
 * accepts gzip. service wraps the platform utility in an ECommUtilShell and delegates to
 * serviceInternal, which does all the work in local variables. Before parsing, the util and
 * request are stored in DELoader2's data layer, and removeAllData clears that layer at the end, so
 * code called during the job can reach them. Logger flag 2 gates verbose traces, 32 gates timing
 * lines, 64 gates pipe-separated access lines, and errors are logged at 8 without a flag check.
 */
package com.milavik.contactservlet;

import com.dstawd.ecomm.ECommUtilShell;
import com.milavik.de.contact.soap.SoapHandler;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;
import com.milavik.ecomm.EComm3Object;
import com.milavik.ecomm.ECommError;
import com.milavik.ecomm.ECommUtil;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Keeps no per-request state in fields, so one instance can serve requests one after another
 * without carrying data over between them.
 */
public class ContactServlet implements EComm3Object {

    /**
     * Passed as the source name on every log call in this class.
     */
    final static String CLASS_NAME = "com.milavik.contactservlet.ContactServlet";
    final static String SYSTEM = "WEBSERVICE";

    /**
     * Wraps the given ECommUtil, together with the request and the shared logger, in an
     * ECommUtilShell, so that serviceInternal works against the shell.
     */
    public void service( HttpServletRequest request, HttpServletResponse response, ECommUtil util ) throws Exception {
       serviceInternal(request, response, new ECommUtilShell(request, DELoader2.getLogger(), util));
    }

    public void serviceInternal(HttpServletRequest request, HttpServletResponse response, ECommUtilShell util) throws Exception {

        Document domDoc = null;
        Document returnDoc = null;
        // The query string is only written into access log lines. The Accept-Encoding header alone
        // decides whether the response is gzipped.
        String queryString  = request.getQueryString();
        String encodings    = request.getHeader("Accept-Encoding");
        String sourceIP     = request.getRemoteAddr();
        String client       = util.getClient();
        // d is a scratch timestamp reused for each timing line, and start is the baseline that
        // every elapsed time below is measured from.
        double d            = 0.0;
        double start        = 0.0;
        boolean compression = false;
        boolean loggingOn   = false;
        ECommError err      = null;



        // One buffer is reused for every log message and emptied with clearBuffer after each use,
        // so no message carries text over from the one before.
        StringBuffer errBuff = new StringBuffer(256);


        if( DELoader2.getLogger().isOn(2) )
            DELoader2.getLogger().log( 2, CLASS_NAME, "service()", "ContactServlet.service()");

        /*
        * Grab the client name.  If no default client is set, use the one from the utility
        */
        if(( client = DELoader2.getDefaultClient() )== null )
            client = util.getClient();

        if( DELoader2.getLogger().isOn(2) )
            DELoader2.getLogger().log(2, CLASS_NAME, "service()", "Client Name: " + client);


        // Flag 64 is read once here for the first access line, and the later access line checks
        // the logger again.
        loggingOn = DELoader2.getLogger().isOn(64);
        // first access check
        if( loggingOn )
        {

            errBuff.append(sourceIP).append("|").append(XMLHelpers.timer.getFormattedTime(d)).append("|0|").append(queryString);
            DELoader2.getLogger().log( 64, CLASS_NAME, "service()",  errBuff.toString() );

            clearBuffer(errBuff);

        }

        //put the utility into the data layer.
        //   The invoked classes can recover it for use
        //   You should always remove the utility before exiting
        DELoader2.setData( util, request );

        // Taken after the util is placed in the data layer, and later subtracted from d and d2 to
        // give Execution Time and Total Time.
        start = XMLHelpers.timer.getCalcTime();

        if( DELoader2.getLogger().isOn(32))
        {
            errBuff.append(sourceIP).append(" Begin: ");
            errBuff.append(XMLHelpers.timer.getFormattedTime(start));


            DELoader2.getLogger().log( 2, CLASS_NAME, "service()", "Client: " + client );
            DELoader2.getLogger().log( 2, CLASS_NAME, "service()", errBuff.toString() );

            clearBuffer(errBuff);
        }


        try
        {
            SAXReader reader = new SAXReader();
            // These three features turn off external general entities, external parameter entities
            // and external DTD loading, so parsing the request body neither fetches nor expands
            // anything outside it.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);


            if( DELoader2.getLogger().isOn( 32 ) )
            {
                d = XMLHelpers.timer.getCalcTime();

                errBuff.append(sourceIP).append(" Tick Count Before Input Stream: ");
                errBuff.append(XMLHelpers.timer.getFormattedTime(d)).append(" Milliseconds");

                DELoader2.getLogger().log( 32, CLASS_NAME, "service()", errBuff.toString() );

                clearBuffer(errBuff);
            }

            // Reads the whole request body. If this throws, domDoc stays null and one of the
            // catches below stores a SOAP fault with code 999 in returnDoc.
            domDoc = reader.read(request.getInputStream());


            if( DELoader2.getLogger().isOn( 32 ) )
            {
                d = XMLHelpers.timer.getCalcTime();

                errBuff.append(sourceIP).append(" Tick Count After Input Stream: ");
                errBuff.append(XMLHelpers.timer.getFormattedTime(d)).append(" Milliseconds");

                DELoader2.getLogger().log( 32, CLASS_NAME, "service()", errBuff.toString() );

                clearBuffer(errBuff);
            }


            if( DELoader2.getLogger().isOn(2) )
            {
                DELoader2.getLogger().log( 32, CLASS_NAME, "service()", domDoc.asXML());
            }
        }

        //need to add a fault message to the returned document
        catch( DocumentException dex )
        {
            // A malformed body ends up here. The fault document is sent back later only because
            // domDoc is still null.
            DELoader2.getLogger().log( 8, CLASS_NAME, "service()", "DocumentException caught: " + dex.toString() );

            returnDoc = SoapHandler.createSoapFault("Invalid XML Request", "ContactServlet", "DocumentException caught: " + dex.toString(), 999);
        }
        catch( Exception ex )
        {
            // Any other failure in the parse block also yields a fault. If it happens after the
            // read succeeds, domDoc is already set and is still written back in place of the
            // fault.
            DELoader2.getLogger().log( 8, CLASS_NAME, "service()", "Exception caught: " + ex.toString());
            DELoader2.getLogger().log( 8, CLASS_NAME, "service()", ex );


            returnDoc = SoapHandler.createSoapFault("Invalid XML Request", "ContactServlet", "Exception caught: " + ex.toString(), 999);
        }




        /*
            before we form the response, see if we can compress it
            this will only be done if the client accepts gzip encoding.
         */

            if( encodings != null && encodings.indexOf( "gzip" ) != -1)
            {
                if( DELoader2.getLogger().isOn(2) )
                {
                    errBuff.append(sourceIP).append(" Encodings: ").append(encodings);
                    DELoader2.getLogger().log( 2, CLASS_NAME, "service()", errBuff.toString() );
                    clearBuffer(errBuff);
                }

                // The match is a plain substring search, so both "deflate, gzip" and "gzip;q=0"
                // turn compression on.
                compression = true;
            }




        try
        {

            if( domDoc != null ) {

                // Takes the first jobName element found anywhere in the document and uses its
                // trimmed text as the screen name. The catch around the call swallows any failure,
                // so a bad job name does not stop the request.
                Element nodeJobName = (Element)domDoc.selectSingleNode("//jobName");

                if( nodeJobName != null )
                {
                    try{
                        util.setScreenName(nodeJobName.getTextTrim());


                        if( DELoader2.getLogger().isOn(2) )
                            DELoader2.getLogger().log( 2, CLASS_NAME, "service()", "Screen Name: " + nodeJobName.getTextTrim() );

                    }
                    catch( Exception ex ) {}
                }

                if( DELoader2.getLogger().isOn(32) )
                {

                    d = XMLHelpers.timer.getCalcTime();

                    errBuff.append(sourceIP).append(" Tick Count Before Job Execution: ");
                    errBuff.append(XMLHelpers.timer.getFormattedTime(d)).append(" Milliseconds");

                    DELoader2.getLogger().log( 32, CLASS_NAME, "service()", errBuff.toString() );

                    clearBuffer(errBuff);
                }

                // Runs the job with the client name and the parsed document. An exception thrown
                // here skips the response writing and goes to the outer catch.
                SoapHandler.executeSoapRequest( util, client, domDoc );


                if( DELoader2.getLogger().isOn(32) )
                {

                    d = XMLHelpers.timer.getCalcTime();

                    errBuff.append(sourceIP).append(" Tick Count After Job Execution: ");
                    errBuff.append(XMLHelpers.timer.getFormattedTime(d)).append(" Milliseconds");

                    DELoader2.getLogger().log( 32, CLASS_NAME, "service()", errBuff.toString() );

                    clearBuffer(errBuff);
                }
            }
            else {

                DELoader2.getLogger().log(8, CLASS_NAME, "service()", "domDoc == null" );

                // Normally returnDoc already holds the parse fault. This fallback only fills it
                // when domDoc is null and no fault was created.
                if ( returnDoc == null )
                    returnDoc = SoapHandler.createSoapFault("Invalid Request", "ContactServlet", "Unkown error processing the request", 999);
            }


            // Measured after the job, so Execution Time covers the time from setData through
            // executeSoapRequest.
            d = XMLHelpers.timer.getCalcTime();

            if( DELoader2.getLogger().isOn(32) )
            {
                errBuff.append(sourceIP).append(" Execution Time: ");
                errBuff.append(XMLHelpers.timer.getFormattedTime(d - start)).append(" Milliseconds");

                DELoader2.getLogger().log( 32, CLASS_NAME, "service()", errBuff.toString() );

                clearBuffer(errBuff);
            }

            // Called before any body bytes are written, because headers set after the response is
            // committed have no effect.
            SoapHandler.addDSTHeaders( request, response );
            double d2 = 0.0;
            double d3 = 0.0;

            if(compression) {
                if( DELoader2.getLogger().isOn(2) )
                {
                    errBuff.append(sourceIP).append(" Compressing response");
                    DELoader2.getLogger().log( 2, CLASS_NAME, "service()", errBuff.toString() );
                    clearBuffer(errBuff);
                }



                // Set before the stream is wrapped, for the same reason: the header has to go out
                // before the compressed bytes.
                response.setHeader("Content-Encoding", "gzip");

                response.setContentType("text/xml; charset=utf-8");

                d2 = XMLHelpers.timer.getCalcTime();

                // The chain runs from PrintWriter through a UTF-8 encoder and GZIP into the
                // servlet stream, so the text encoding matches the charset declared in the content
                // type.
                PrintWriter out = new PrintWriter(new OutputStreamWriter(new GZIPOutputStream( response.getOutputStream() ), "UTF-8"));

                if( domDoc != null )
                {

                    if( DELoader2.getLogger().isOn(2) )
                        DELoader2.getLogger().log( 2, CLASS_NAME, "service()", domDoc.asXML() );

                    // The body written is the request document as it stands after
                    // executeSoapRequest. returnDoc is written only when parsing left domDoc null.
                    out.println( domDoc.asXML() );
                }
                else
                {
                    if( returnDoc != null )
                        out.println( returnDoc.asXML() );
                }

                out.flush();
                // Closing finishes the GZIP stream and writes its trailer. A flush alone would
                // leave the compressed body incomplete.
                out.close();

                d3 = XMLHelpers.timer.getCalcTime();

                if( DELoader2.getLogger().isOn(32))
                {
                    errBuff.append(sourceIP).append(" Time to Write Compressed Response: ");
                    errBuff.append(XMLHelpers.timer.getFormattedTime(d3 - d2)).append(" Milliseconds");

                    DELoader2.getLogger().log( 32, CLASS_NAME, "service()", errBuff.toString() );

                    clearBuffer(errBuff);
                }

                if( DELoader2.getLogger().isOn(2) )
                {
                    errBuff.append(sourceIP).append(" Response written ");
                    DELoader2.getLogger().log( 2, CLASS_NAME, "service()", errBuff.toString() );

                    if( domDoc != null )
                        DELoader2.getLogger().log( 2, CLASS_NAME, "service()", domDoc.asXML() );

                    if( returnDoc != null )
                        DELoader2.getLogger().log( 2, CLASS_NAME, "service()", returnDoc.asXML() );

                    clearBuffer(errBuff);
                }
            }
            else {
                if( DELoader2.getLogger().isOn(2) )
                {
                    errBuff.append(sourceIP).append(" Not Compressing response ");
                    DELoader2.getLogger().log( 2, CLASS_NAME, "service()", errBuff.toString() );

                    clearBuffer(errBuff);
                }

                response.setContentType("text/xml; charset=utf-8");

                // getWriter picks up the charset from the content type, so it has to come after
                // setContentType.
                PrintWriter out = response.getWriter();

                d2 = XMLHelpers.timer.getCalcTime();

                if( domDoc != null )
                    out.println( domDoc.asXML() );
                else
                {
                    if( returnDoc != null )
                        out.println( returnDoc.asXML() );
                }

                out.flush();
                out.close();

                d3 = XMLHelpers.timer.getCalcTime();

                if( DELoader2.getLogger().isOn(32))
                {
                    errBuff.append(sourceIP).append(" Time to Write Non-Compressed Response: ");
                    errBuff.append(XMLHelpers.timer.getFormattedTime(d3 - d2)).append(" Milliseconds");

                    DELoader2.getLogger().log( 32, CLASS_NAME, "service()", errBuff.toString() );

                    clearBuffer(errBuff);
                }
            }

            // d2 is reused here as the end-of-response timestamp for the Total Time line and the
            // final access line.
            d2 = XMLHelpers.timer.getCalcTime();

            if( DELoader2.getLogger().isOn(2))
            {
                errBuff.append(sourceIP).append(" Response Written: ").append(XMLHelpers.timer.getFormattedTime(d2));

                // Always check for null before logging...If an exception occurred, domDoc can be null
                if( domDoc != null )
                    DELoader2.getLogger().log( 2, CLASS_NAME, "service()", domDoc.asXML() );

                if( returnDoc != null )
                    DELoader2.getLogger().log( 2, CLASS_NAME, "service()", returnDoc.asXML() );

                DELoader2.getLogger().log( 2, CLASS_NAME, "service()", errBuff.toString() );

                clearBuffer(errBuff);
            }

            if( DELoader2.getLogger().isOn(32))
            {
                errBuff.append(sourceIP).append(" Total Time: ");
                errBuff.append(XMLHelpers.timer.getFormattedTime(d2 - start)).append(" Milliseconds");

                DELoader2.getLogger().log( 32, CLASS_NAME, "service()", errBuff.toString() );

                clearBuffer(errBuff);
            }

            // Both documents are handed to SoapHandler.dispose, each only when it is non-null, and
            // then dropped.
            if( domDoc != null )    SoapHandler.dispose(domDoc);
            if( returnDoc != null ) SoapHandler.dispose(returnDoc);

            domDoc = null;
            returnDoc = null;


            if( DELoader2.getLogger().isOn(64) )
            {
                errBuff.append(sourceIP).append("|");
                errBuff.append(XMLHelpers.timer.getFormattedTime(start)).append("|");
                // The access line reads IP|start|elapsed|query. For example, a start of 1000 ms
                // and a d2 of 1250 ms give an elapsed field of 250 ms, each value formatted by
                // timer.getFormattedTime.
                errBuff.append(XMLHelpers.timer.getFormattedTime(d2 - start)).append("|").append(queryString);

                DELoader2.getLogger().log( 64, CLASS_NAME, "service()",  errBuff.toString() );

                clearBuffer(errBuff);
            }
        }
        catch( Exception ex )
        {

            ex.printStackTrace();

            err = new ECommError(3, "5555");
            err.setErrorText(ex.getMessage());
            err.setUserText(ex.getMessage());
            err.setSystem("ERROR");


            util.setECommError( err );

            errBuff.append(sourceIP).append(" Exception caught: ").append(ex.toString());

            DELoader2.getLogger().log( 8, CLASS_NAME, "service()",  errBuff.toString() );
            DELoader2.getLogger().log( 8, CLASS_NAME, "service()",  ex );

            clearBuffer(errBuff);
        }

        //Remove anything else that seems to need to be cleaned up
        DELoader2.removeAllData();

        // This point is reached after any Exception thrown in the second try, because the catch
        // above handles it, and it comes after removeAllData has cleared the per-request data.
        if( DELoader2.getLogger().isOn(2))
        {
            errBuff.append(sourceIP).append(" ContactServlet - DONE: ");
            DELoader2.getLogger().log( 2, CLASS_NAME, "service()", errBuff.toString() );

            clearBuffer(errBuff);
        }

        err = null;
        errBuff = null;
    }

    /**
     * Empty because the class holds no resources in fields.
     */
    public void cleanUp() {

    }

    /**
     * Use this to clean the buffer instead of
     * allocating a new one...minimizing the impact on the VM's
     * GC
     * @param buff buffer to clear
     */

    private final void clearBuffer(StringBuffer buff) {
        // Deleting the contents keeps the buffer's capacity, which starts at 256 characters, so
        // later appends reuse the same storage.
        buff.delete(0, buff.length());
    }
}
