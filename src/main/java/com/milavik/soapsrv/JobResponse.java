/*
 * Appends a jobReturn child to the given response element, filled from the return code and the
 * current request, and returns 0 every time.
 */
package com.milavik.soapsrv;

import com.dstawd.ecomm.ECommUtilShell;
import com.milavik.de.ReturnCode;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class JobResponse implements IJobResponse {

    public int buildResponse(ECommUtilShell   ecomm,
    	                      Element        response,
    	                      ReturnCode     ret)
    {    	
    	Element element       = null;
    	Element clientElement = null;
    	
        HttpServletRequest req = ecomm.getHttpServletRequest();
        
        element = response.addElement("jobReturn");
        element.addElement("taskName").setText(ret.getObject());
        element.addElement("description").setText(ret.getDescription());
        // The numeric code is written as decimal text, so a code of 5 becomes "5".
        element.addElement("value").setText(String.valueOf(ret.getCode()));
        // The server name comes from the HTTP request held by the ecomm shell.
        element.addElement("server").setText(req.getServerName());
        return 0;
    }
}
