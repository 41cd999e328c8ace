/*
 * Web application servlet that takes all of its behaviour from ContactServlet.
 */
package com.milavik.websrv;

import com.milavik.contactservlet.ContactServlet;

public class WebSrv extends ContactServlet {
}
