package com.milavik.soapsrv;

import com.milavik.soapservlet.SoapServlet;

// Define this web application.
public class SoapSrv extends SoapServlet {
}
