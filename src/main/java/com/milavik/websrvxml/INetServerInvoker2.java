/*
 * Contract for an invoker that runs requests, fetches images as bytes and uploads media. Each of
 * these calls takes the ecomm shell, a tag string and a parsed XML document, and tracing is set
 * separately.
 */
package com.milavik.websrvxml;

import com.dstawd.ecomm.IECommUtilShell;
import com.milavik.de.tracing.TraceFlag;

import org.dom4j.Document;

public interface INetServerInvoker2 {

    public void setTrace(TraceFlag trace);
    
    public int executeRequest(IECommUtilShell ecomm,
            		           String          request,
                              String          tag,
                              Document        xmlDoc);
    
    /**
     * The image is returned as raw bytes.
     */
    public byte[] getImage(IECommUtilShell ecomm,
                           String          tag,
                           Document        xmlDoc);
    
    public void uploadSource(IECommUtilShell ecomm,
    		                   String          tag,
    		                   Document        xmlDoc,
                             byte[]          media);
}
