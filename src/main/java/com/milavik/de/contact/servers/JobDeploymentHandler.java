/*
 * Saves each uploaded file from a multipart request into the job directory configured for the
 * request's client, then answers with a small XML status document. The directory comes from the
 * XMLFileLoader loader entry for that client. Each file name is taken from its part's
 * content-disposition header, with any client-side path removed. The status is set to success by
 * the first good write and replaced by an error on any failed write or exception. It falls back to
 * "no job file" when nothing was written.
 */
package com.milavik.de.contact.servers;

import com.dstawd.ecomm.IECommUtilShell;
import com.milavik.de.contact.util.FileHelpers;
import com.milavik.de.contact.util.StrUtils;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;
import com.milavik.websrvxml.IMimeTypeHandler2;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;

public class JobDeploymentHandler implements IMimeTypeHandler2 {
    final static String SYSTEM     = "WEBSRVXML";
    final static String CLASS_NAME = "com.milavik.de.contact.servers.JobDeploymentHandler";

    public JobDeploymentHandler() {
        super();
    }
    
    /**
    * Process the request: write the uploaded job files to the job path
    * and write an XML status response.
    *
    * @param shell           IECommUtilShell instance representing the request.
    * @param request         HttpServletRequest instance representing the request.
    * @param response        HttpServletResponse instance representing the
    *                        response.
    * @param xc              Document instance with input XML.
    * @return                always null.
    */
    public String processRequest(HttpServletRequest request, HttpServletResponse response, IECommUtilShell shell, Document xc) {
        String       remAddr       = request.getRemoteAddr();
        int          contentLen    = 0;
        StringBuffer sb            = new StringBuffer(256);
        String       client        = null;
        String       jobPath       = null;
        String       outputXML     = null;
        
        if(DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME, "processRequest()", "processRequest()" );
        
        // read the request and write the uploaded job files
        try {          
            try {
                // Content-Length is only logged; a missing or non-numeric header makes parseInt
                // throw, and the length is then logged as 0.
                contentLen = Integer.parseInt(request.getHeader("Content-Length"));
            }
            catch(Exception inf) {
                contentLen = 0;
            }
            if( DELoader2.getLogger().isOn(2) )
                DELoader2.getLogger().log(2, CLASS_NAME, "service()", "ContentLength: " + String.valueOf(contentLen));
            
            // get the client name and look up the job path
            client  = shell.getClient();
            // Selects the configinfo of the loader whose app equals the client name and whose
            // class is XMLFileLoader; it is joined directly to each file name, e.g. /jobs/ and
            // job.xml give /jobs/job.xml, so no separator is added here.
            jobPath = XMLHelpers.getNSConfigValueOf(shell, xc.getRootElement(), 
                    "//loaders/loader[app='" + client + "'][class='com.milavik.de.contact.loaders.XMLFileLoader']/configinfo");
            if( DELoader2.getLogger().isOn(2) )
                DELoader2.getLogger().log(2, CLASS_NAME, "service()", "jobpath=" + jobPath);
            
            // check to see if the request contains multipart form data
            HashMap mfd = (HashMap)shell.getMultipartFormData("multipart/form-data");
            // Each entry is one form part, a map from which this loop reads the
            // content-disposition header text and the part's bytes under data.
            if( mfd != null ) {
                Set keys = mfd.keySet();
                for(Iterator ite = keys.iterator(); ite.hasNext(); ) {
                    Object key = ite.next();
                    HashMap attr = (HashMap)mfd.get(key);
                    if( attr != null ) {
                        String p = (String)attr.get("content-disposition");
                        String fname = null;

                        // look for the filename parm
                        String[] parms = p.split(";");
                        for(int idx=0; idx < parms.length; idx++) {
                            String a = parms[idx];
                            String[] b = a.split(";");
                            // For form-data; name="file"; filename="dir\job.xml" the third piece
                            // is " filename="dir\job.xml""; its leading space puts the match at
                            // index 1, which passes the > 0 test, and splitting on = leaves the
                            // quoted name in c[1].
                            if( b[0].indexOf("filename=") > 0 ) {
                                String[] c = null;
                                c = b[0].split("=");
                                fname = c[1];
                            }
                        }
                        // A part without a filename parameter is ignored; otherwise the first and
                        // last characters are removed as the surrounding quotes, and a name that
                        // is then empty is skipped.
                        if( fname != null ) {
                            // strip quotes
                            fname = fname.substring(1, (fname.length() - 1));
                            if( fname.length() > 0 ) {
                                // extract just the filename
                                // for now support both path seperator types
                                int lidx = fname.lastIndexOf("\\");
                                // Cuts at whichever separator comes last, backslash or slash:
                                // dir\job.xml has its last backslash at index 3, so substring(4)
                                // gives job.xml; with no separator lidx is -1 and the whole name
                                // is kept.
                                if(fname.lastIndexOf("/") > lidx)
                                    lidx = fname.lastIndexOf("/");
                                fname = fname.substring(lidx + 1);
                                if( DELoader2.getLogger().isOn(2) )
                                    DELoader2.getLogger().log(2, CLASS_NAME, "service()", "filename=" + fname);
                                // get the data and write it out
                                ByteArrayOutputStream baos = null;
                                baos = (ByteArrayOutputStream)attr.get("data");
                                // A return of 0 counts as success, which only fills an empty
                                // status; a failure overwrites whatever is there, so one bad file
                                // makes the whole response an error even if later files succeed.
                                if(FileHelpers.writeFile(jobPath + fname, baos.toByteArray(), true) == 0) {
                                    if(outputXML == null)
                                        outputXML = "<response><error><code>0</code><description>Success</description></error></response>";
                                }
                                else {
                                    outputXML = "<response><error><code>999</code><description>error writing job</description></error></response>";
                                }
                            }
                        }
                    }
                }
            }
        }
        catch(Exception inf) {
            // Any exception while reading parts or writing files replaces the status with the
            // exception message; files written before it remain on disk.
            DELoader2.getLogger().log(8, CLASS_NAME, "service()", "5Exception caught: " + inf.toString());
            outputXML = "<response><error><code>999</code><description>" + 
                 inf.getMessage() + "</description></error></response>";
        }
        if( DELoader2.getLogger().isOn(2) ){
            sb.append(remAddr);
            sb.append(" JobDeploymentHandler.processRequest() - DONE: ");
            DELoader2.getLogger().log(2, CLASS_NAME, "service()", sb.toString());
            StrUtils.clearBuffer(sb);
        }

        // write the response
        try {
            BufferedOutputStream bos = new BufferedOutputStream(response.getOutputStream());
            response.setContentType("text/xml");


            // Reached when there was no multipart data or no part carried a usable file name.
            if(outputXML == null)
                outputXML = "<response><error><code>999</code><description>no job file</description></error></response>";
            // Content-Length is the byte count of the text encoded by getBytes with the platform
            // default charset, not its character count.
            byte[] b = outputXML.getBytes();
            response.setHeader("Content-Length", String.valueOf(b.length));
            bos.write(b, 0, b.length);

            bos.flush();
            bos.close();
        }
        catch( Exception inf ) {
            DELoader2.getLogger().log(8, CLASS_NAME, "service()", "5Exception caught: " + inf.toString());
        }
	return(null);
    }
}
