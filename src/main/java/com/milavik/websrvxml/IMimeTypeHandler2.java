package com.milavik.websrvxml;

import com.dstawd.ecomm.IECommUtilShell;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;

/**
 * A handler returning null must write the full reply through resp itself. Any non-null String is
 * handed to the standard output handlers instead.
 */
public interface IMimeTypeHandler2 {

    // mime-type methods will have one of two return values.  If they want to
    //   send the results of their operation directly back to the client, they
    //   should return null and deliver the results by any means necessary.  If
    //   they want to use our standard output handlers, they should construct a
    //   standard result object and return it.
    public String processRequest(HttpServletRequest  req,
                                 HttpServletResponse resp,
                                 IECommUtilShell     ecomm,
                                 Document            doc);
}
