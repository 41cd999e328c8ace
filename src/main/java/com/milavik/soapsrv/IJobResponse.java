/*
 * Contract for adding a job's result to an XML response element and returning an int status.
 */
package com.milavik.soapsrv;

import com.dstawd.ecomm.ECommUtilShell;
import com.milavik.de.ReturnCode;

import org.dom4j.Element;

public interface IJobResponse {

    public int buildResponse(ECommUtilShell ecomm,
                             Element        response,
                             ReturnCode     ret);
}
