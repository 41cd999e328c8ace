/*
 * Debug servlet that logs each request's query string, Content-Type header and body to the
 * console, then replies with a fixed HTML page whatever the input.
 */
package com.milavik.awdbpm.awdforms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DebugServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	final static String CLASS_NAME = "com.milavik.awdbpm.awdforms.DebugServlet";
	final static String SYSTEM     = "DebugServlet";
	final static String m_strXML   = "<AWDForms>" +
										"<requestInfo>" +
											"<headers/>" +
											"<url/>" +
											"<contextPath/>" +
											"<method/>" +
											"<pathInfo/>" +
											"<postData/>" +
											"<parameters/>" +
											"<uri/>" +
											"<servletPath/>" + 
											"<request/>" +
										"</requestInfo>" +
									 "</AWDForms>";
	
	/**
	 * The only reply this servlet sends, and it is written only after the whole body has been
	 * read.
	 */
	final static String m_strResp = "<html><body>DebugServlet Response</body></html>";

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		System.out.println(CLASS_NAME + ".doGet()");
		
		doPost(request, response);
	}
	public void doPost(HttpServletRequest requestForm, HttpServletResponse responseForm) throws IOException {
		
		ServletOutputStream out           = responseForm.getOutputStream();
		StringBuffer	    buf           = null;
		InputStreamReader   isr           = null;
		BufferedReader	    bd            = null;
		String              strLine       = "";
		String              queryString   = null;
		String              contentType   = null;
				
		queryString = requestForm.getQueryString();
		
		contentType = requestForm.getHeader("Content-Type");
		
		System.out.println(CLASS_NAME + ".doPost()");
		System.out.println("Query String: " + queryString);
		System.out.println("Content-Type: " + contentType);

		try {
			//
			//  Read the request body and echo it to the console.
			//
			buf  = new StringBuffer(500);
			// Uses the platform default charset to decode the body.
			isr  = new InputStreamReader(requestForm.getInputStream());
			bd   = new BufferedReader(isr);
			
			// readLine removes line endings, so the lines are joined with no separator; a body of
			// "a\nb" is logged as "ab".
			strLine = bd.readLine();
			while (strLine != null) {
				buf.append(strLine);
				strLine = bd.readLine();
			}
			
			System.out.println("Request: " + buf);
			
			isr.close();
			out.write(m_strResp.getBytes());
		} catch (Exception e) {
			System.out.println("Exception caught: " + e.toString());

		}
	}
}
