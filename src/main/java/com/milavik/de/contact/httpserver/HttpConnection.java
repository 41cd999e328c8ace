package com.milavik.de.contact.httpserver;

import com.milavik.de.contact.soap.SoapHandler;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.Socket;
import java.util.StringTokenizer;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

/**
 * The HttpConnection class implements Runnable and handles a single HTTP request on a socket.
 * It reads the request line and headers, reads the posted body, passes it to handleGet
 * for SOAP processing and writes the response back to the socket's output stream.
 */
public class HttpConnection implements Runnable {
	
	static final String CLASS_NAME = "com.milavik.de.contact.httpserver.HttpConnection";
	static final String CRLF = "\r\n";

	private Socket m_socket = null;

	/**
	 * Constructor for HTTPConnection
	 * @param sSocket socket to be connected to the outputstream
	 */
	public HttpConnection(Socket sSocket) {
		DELoader2.getLogger().log(
						2,
						CLASS_NAME,
						"HttpConnection()",
						"HttpConnection");
		m_socket = sSocket;
	}
	
	/********************************************************************************************************* 
	 * Thread run method.
	 * make sure a Socket is configured before trying to process the request.
	 *********************************************************************************************************/
	public void run() {
		DELoader2.getLogger().log(
						2,
						CLASS_NAME,
						"run()",
						"HttpConnection Thread started");
		try {
			if (m_socket != null) {
				processRequest();
			}
		} catch (Exception e) {
			DELoader2.getLogger().log(
							8,
							CLASS_NAME,
							"run()",
							"Exception: " + e.toString());
		}
	}

	/********************************************************************************************************* 
	 * Process the HTTP Request. This is the method that starts everything when a new request is received.
	 * Here we read the request line and headers; a POST URL may carry the encoded application name
	 * after "cz=". The body of length content-length is then read and processed.
	 *********************************************************************************************************/
	private void processRequest() {
		
		String sApp = "websrv";
		int gzipped = 0;
		int content_length = 0;
		double start_time = 0;
		double finish_time = 0;
		OutputStream os = null;
		DELoader2.getLogger().log(
						2,
						CLASS_NAME,
						"processRequest()",
						"processRequest()");
		
		// Start Timer
		start_time = XMLHelpers.timer.getCalcTime();
		DELoader2.getLogger().log(
						32,
						CLASS_NAME,
						"processRequest()",
						"Begin: " + XMLHelpers.timer.getFormattedTime(start_time));
		
		try {
			InputStream is = m_socket.getInputStream();
			os = m_socket.getOutputStream();
			String sCurLine = null;
			BufferedReader br = new BufferedReader(
			new InputStreamReader(is, "ISO-8859-1"));
			
			// Read in the request line and headers.
			while (true) {
				sCurLine = br.readLine();
				DELoader2.getLogger().log(2, CLASS_NAME,	"processRequest()", sCurLine);
				if (sCurLine.equals("\r\n") || sCurLine.equals("")) {
					break;
				}
				
				StringTokenizer st = new StringTokenizer(sCurLine, " \t\r\n\f");
				String cmd = st.nextToken();
				if (cmd.equals("GET")) {
					cmd = st.nextToken();
				} else if (cmd.equals("POST")) {
					cmd = st.nextToken();
					int index = cmd.indexOf("cz=");
					if (index >= 0) {
						sApp = decrypt(cmd.substring(index+3));
					}
					System.out.println("Application: " + sApp);
					DELoader2.getLogger().log(2, CLASS_NAME,	"processRequest()", sApp);
				}
				else if (cmd.equals("HEAD")) {
				}
				else if (cmd.equalsIgnoreCase("content-length:")) {
					content_length = Integer.parseInt(st.nextToken());
				}
				else if (cmd.equalsIgnoreCase("accept-encoding:")) {
					String accept_encoding = st.nextToken();
					if (accept_encoding != null && accept_encoding.indexOf("gzip") != -1) {
						gzipped = 1;
					}
				}
			}
			
			if (content_length > 0) {
				
				//Post
				String sInputString = "";
				StringBuffer sbPostString = new StringBuffer();
				int down_size = 0;
				char[] cb = new char[Math.min(content_length, 8192)];
				
				// Read in the entire post string, looping until content_length bytes or end of stream.
				while ( down_size < content_length ) { 
					int count = br.read( cb, 0, Math.min( cb.length, content_length - down_size ) );
					if ( count == -1 ) break; 
					sbPostString.append( cb, 0, count );
					down_size += count; 
				 
				}
				
				sbPostString = new StringBuffer(new String(sbPostString.toString().getBytes("ISO-8859-1")));
				sInputString = this.handleGet(sApp, sbPostString);
				
				// Get the Stop Time
				finish_time = XMLHelpers.timer.getCalcTime();
				
				// Write the Time Difference to the Console
				System.out.println("Execution Time: " + XMLHelpers.timer.getFormattedTime(finish_time - start_time));
				DELoader2.getLogger().log(
						32,
						CLASS_NAME,
						"processRequest()",
						"Execution Time: " + XMLHelpers.timer.getFormattedTime(finish_time - start_time) + " Milliseconds");
				
				StringBuffer sb = new StringBuffer(sInputString.length() + 1024);
		
				if (!sInputString.startsWith("HTTP/")) {
				sb.append("HTTP/1.0 200 OK");
				sb.append(CRLF);
		
				sb.append("Content-type: text/xml");
				sb.append(CRLF);
				sb.append(CRLF);
				}
				sb.append(sInputString);
		
				if (gzipped != 0) {
					os.write(sb.toString().getBytes());
					os.close();
					
				} else {
					
					os.write(sb.toString().getBytes());
					os.close();
				}
				
				// Get the Stop Time Second Time After Actual Processing Time
				finish_time = XMLHelpers.timer.getCalcTime();
				
				DELoader2.getLogger().log(
						32,
						CLASS_NAME,
						"processRequest()",
						"Total Time: " + XMLHelpers.timer.getFormattedTime(finish_time - start_time) + " Milliseconds");
				System.out.println("Total Time: " + XMLHelpers.timer.getFormattedTime(finish_time - start_time) + " Milliseconds");
			}
		}
		catch (Exception e) {
	        System.out.println("Exception caught: " + e.toString());
	        StringBuffer sb = new StringBuffer(1024);
	
	        sb.append("HTTP/1.0 404 Not Found");
	        sb.append(CRLF);
	
	        sb.append("Content-type: text/html");
	        sb.append(CRLF);
	        sb.append(CRLF);
	
	        sb.append("<HTML><HEAD><TITLE>404 Not Found</TITLE></HEAD><BODY>404 Not Found</BODY></HTML>");
	        sb.append(CRLF);
	        sb.append(CRLF);
	        
	        try
	        {
	            os.write(sb.toString().getBytes());
	            os.close();
	        }
	        catch (Exception e1)
	        {
	            DELoader2.getLogger().log(
						8,
						CLASS_NAME,
						"processRequest()",
						"Exception caught: " + e1.toString());
	            System.out.println("Exception caught: " + e1.toString());
	        }
		}
		
		try {
			m_socket.close();
			m_socket = null;
		}
		catch (Exception e1) {}
		
		DELoader2.getLogger().log(
						2,
						CLASS_NAME,
						"processRequest()",
						"Completed");
	}

	/********************************************************************************************************* 
	 * Parses the posted body as XML and executes it as a SOAP request for the given application.
	 * @param sDE application name
	 * @param sb posted body
	 * @return the resulting document as XML, or an error response
	 *********************************************************************************************************/
	private String handleGet(String sDE, StringBuffer sb) {
		String sResp = "";

		DELoader2.getLogger().log(
						2,
						CLASS_NAME,
						"handleGet()",
						"handleGet()");
                
		try {
			
			// Parse without DOCTYPE declarations so that no external entities are resolved
			SAXReader reader = new SAXReader();
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document document = reader.read(new StringReader(sb.toString()));
			try {

				SoapHandler.executeSoapRequest(DELoader2.getData(), sDE, document);
				
				return document.asXML();

			} catch (Exception exception) {
				
				exception.printStackTrace();
				sResp = exception.toString();
				System.out.println("Exception caught: " + exception.toString());

				DELoader2.getLogger().log(
						8,
						CLASS_NAME,
						"service()",
						"Exception caught: " + exception.toString());
			}
		} 
		catch (DocumentException e) {

			DELoader2.getLogger().log(
								8,
								CLASS_NAME,
								"handleGet()",
								"DocumentException caught: " + e.getMessage());	
			sResp = e.toString();
		}
		catch (Exception e) {
			
			DELoader2.getLogger().log(
							8,
							CLASS_NAME,
							"handleGet()",
							"Exception caught: " + e.toString());
			sResp = e.toString();
		}

		StringBuffer sbResp = new StringBuffer(1024);
		sbResp.append("HTTP/1.0 404 Not Found");
		sbResp.append(CRLF);
		sbResp.append("Content-type: text/html");
		sbResp.append(CRLF);
		sbResp.append(CRLF);
		sbResp.append("<HTML><HEAD><TITLE>Exception Caught</TITLE></HEAD><BODY>");
		sbResp.append(sResp);
		sbResp.append("</BODY></HTML>");
		sbResp.append(CRLF);
		sbResp.append(CRLF);
		
		return sbResp.toString();
	}
	
	private final String decrypt( String encoded ) {
		StringBuffer sb = new StringBuffer();
		int offset = 0;

		//First hex digit gives the number of two-digit codes that follow.
		int number = Character.digit( encoded.charAt( offset ), 16 );
		offset++;

		System.out.println("String: " + encoded);

		int index = 0;
		while( index < number ) {
			int temp = new Integer(encoded.substring( offset, offset + 2));
			char c;

			// Code 27 stands for '-', other codes are offsets from 'a'
			if( temp == 27 ) {
				c = '-';
				sb.append(c);
			} else {
				temp = temp + 97;
				c = (char)temp;
				sb.append(c);
			}

			index++;
			offset = offset + 2;
		}

		return sb.toString();
	}
}
