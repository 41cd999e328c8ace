package com.milavik.de.contact.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milavik.test.WebApp;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The network tasks as steps of jobs posted to the running web app, each talking to a
 * local peer: an HTTP server, length-framed TCP peers and the TA2000 host stand-in that starts with
 * the app (operator OPER1, password secret). Each job's Rc step records the task's return code
 * (rc) and description (desc) in the whiteboard.
 */
public class NetworkTasksTest
{
	/** What one TCP peer does with one connection. */
	interface Answer
	{
		void answer(DataInputStream in, DataOutputStream out) throws Exception;
	}

	static HttpServer m_http = null;
	static String m_strMethod, m_strContentType, m_strBody, m_strAccount, m_strSender;
	static byte[] m_abReceived = null;

	@BeforeClass
	public static void startPeers() throws Exception
	{
		// /echo answers with the body and content type it got, /soap with a SOAP reply
		m_http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		m_http.createContext("/echo", ex -> reply(ex, ex.getRequestHeaders().getFirst("Content-Type"), null));
		m_http.createContext("/soap", ex -> reply(ex, "text/xml", "<Envelope><Body><statementResponse/></Body></Envelope>"));
		m_http.start();
	}

	@AfterClass
	public static void stopPeers() throws Exception
	{
		m_http.stop(0);
	}

	/** Records the request and answers with strReply, or with the request body when null. */
	static void reply(HttpExchange ex, String strContentType, String strReply) throws java.io.IOException
	{
		m_strMethod = ex.getRequestMethod();
		m_strContentType = ex.getRequestHeaders().getFirst("Content-Type");
		m_strAccount = ex.getRequestHeaders().getFirst("X-Account");
		m_strSender = ex.getRequestHeaders().getFirst("X-Sender");
		m_strBody = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		if (strReply == null)
			strReply = m_strBody;
		byte[] ab = strReply.getBytes(StandardCharsets.ISO_8859_1);
		ex.getResponseHeaders().set("Content-Type", strContentType);
		ex.sendResponseHeaders(200, ab.length);
		ex.getResponseBody().write(ab);
		ex.close();
	}

	/** Posts the request to the job through WebSrvXMLFileConfig and returns the whiteboard. */
	static Element run(String strJob, String strRequest) throws Exception
	{
		return WebApp.runJob(strJob, strRequest).getRootElement();
	}

	/** A TCP peer on a free local port that answers each connection with answer. */
	static int peer(Answer answer) throws Exception
	{
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			while (true)
				try (Socket socket = server.accept())
				{
					answer.answer(new DataInputStream(socket.getInputStream()), new DataOutputStream(socket.getOutputStream()));
				}
				catch (Exception e)
				{
				}
		});
		thread.setDaemon(true);
		thread.start();
		return server.getLocalPort();
	}

	/** A peer that takes the request and never answers. */
	static int silentPeer() throws Exception
	{
		return peer((in, out) -> { while (in.read() >= 0); });
	}

	/** A local port that nothing listens on. */
	static int closedPort() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			return socket.getLocalPort();
		}
	}

	static String url(String strPath)
	{
		return "http://localhost:" + m_http.getAddress().getPort() + strPath;
	}

	@Test
	public void xmlHttpRequest() throws Exception
	{
		Element wb = run("M_XMLHTTPRequest", "<request><http><url>" + url("/echo") + "</url><method>POST</method>"
			+ "<request><order id=\"1\"/></request><headers><header><name>X-Account</name><value>42</value></header></headers></http></request>");

		assertEquals("0", wb.valueOf("//rc"));
		assertEquals("1", wb.valueOf("//httpReply/order/@id"));
		assertEquals("POST", m_strMethod);
		assertEquals("<order id=\"1\"/>", m_strBody);
		// the header of the whiteboard and the headerInfo of the config
		assertEquals("42", m_strAccount);
		assertEquals("de", m_strSender);

		// an indented request sends its child, not the white space around it
		run("M_XMLHTTPRequest", "<request><http><url>" + url("/echo") + "</url><method>POST</method><request>\n  <order id=\"2\"/>\n</request></http></request>");
		assertEquals("<order id=\"2\"/>", m_strBody);
	}

	@Test
	public void multiPartHttpRequest() throws Exception
	{
		Element wb = run("M_MultiPartHTTPRequest", "<request><httpRequest><url>" + url("/echo") + "</url><boundary>XyZ</boundary>"
			+ "<targetNode>mpReply</targetNode><headers><header><name>Content-Type</name><value>multipart/form-data; boundary=XyZ</value></header></headers>"
			+ "<parts><part><contentDisposition>form-data; name=\"order\"</contentDisposition><contentType>text/xml</contentType>"
			+ "<sourceNode>//order</sourceNode></part></parts></httpRequest><order id=\"7\"/></request>");

		assertEquals("0", wb.valueOf("//rc"));
		assertTrue(m_strBody, m_strBody.startsWith("--XyZ\r\nContent-Disposition: form-data; name=\"order\"\r\nContent-Type: text/xml\r\n\r\n"));
		// the multipart echo comes back as the parts of a MultipartMime document
		assertEquals("7", wb.valueOf("//mpReply/MultipartMime/parts/part/order/@id"));
	}

	@Test
	public void soapWithAttachments() throws Exception
	{
		Element wb = run("M_SoapWithAttachments", "<request><soapRequest><URL>" + url("/soap") + "</URL><targetNode>soapReply</targetNode>"
			+ "<startPart>&lt;envelope&gt;</startPart><parts>"
			+ "<part><contentType>text/xml</contentType><contentID>&lt;envelope&gt;</contentID><contentLocation>envelope</contentLocation>"
			+ "<body><Envelope><Body><getStatement account=\"42\"/></Body></Envelope></body></part>"
			+ "<part><contentType>text/plain</contentType><contentID>&lt;note&gt;</contentID><contentLocation>note</contentLocation>"
			+ "<attachment>SGVsbG8=</attachment></part></parts></soapRequest></request>");

		assertEquals("0", wb.valueOf("//rc"));
		assertEquals(1, wb.selectNodes("//soapReply/Envelope/Body/statementResponse").size());
		assertTrue(m_strContentType, m_strContentType.startsWith("multipart/related; type=\"text/xml\"; start=\"<envelope>\""));
		assertTrue(m_strBody, m_strBody.contains("Content-ID: <envelope>\r\nContent-Type: text/xml\r\n\r\n<Envelope><Body><getStatement account=\"42\"/></Body></Envelope>"));
		// the attachment goes out Base64-decoded
		assertTrue(m_strBody, m_strBody.contains("Content-ID: <note>\r\nContent-Type: text/plain\r\n\r\nHello\r\n"));
	}

	@Test
	public void httpConnectionRefused() throws Exception
	{
		String strURL = "http://localhost:" + closedPort() + "/echo";

		Element wb = run("M_XMLHTTPRequest", "<request><http><url>" + strURL + "</url><request>x</request></http></request>");
		assertEquals("999", wb.valueOf("//rc"));
		assertTrue(wb.valueOf("//desc"), wb.valueOf("//desc").startsWith("java.net.ConnectException"));

		wb = run("M_MultiPartHTTPRequest", "<request><httpRequest><url>" + strURL + "</url><boundary>XyZ</boundary>"
			+ "<targetNode>mpReply</targetNode></httpRequest></request>");
		assertEquals("998", wb.valueOf("//rc"));
		assertTrue(wb.valueOf("//desc"), wb.valueOf("//desc").startsWith("java.net.ConnectException"));

		// SoapWithAttachments checks no HTTP return code: the exception text comes back as a text response, with 0
		wb = run("M_SoapWithAttachments", "<request><soapRequest><URL>" + strURL + "</URL><targetNode>soapReply</targetNode><startPart>p</startPart>"
			+ "<parts><part><contentType>text/xml</contentType><contentID>p</contentID><contentLocation>p</contentLocation><body><x/></body></part></parts>"
			+ "</soapRequest></request>");
		assertEquals("0", wb.valueOf("//rc"));
		assertTrue(wb.valueOf("//soapReply/textResponse"), wb.valueOf("//soapReply/textResponse").startsWith("java.net.ConnectException"));
	}

	@Test
	public void ipRequestWithEncoding() throws Exception
	{
		// a 4-byte length, then EBCDIC both ways
		int iPort = peer((in, out) -> {
			m_abReceived = new byte[in.readInt()];
			in.readFully(m_abReceived);
			byte[] ab = ("<reply>" + new String(m_abReceived, Cp037Encoding.EBCDIC) + "</reply>").getBytes(Cp037Encoding.EBCDIC);
			out.writeInt(ab.length);
			out.write(ab);
		});

		Element wb = run("M_IPRequest", "<request><ipRequest><port>" + iPort + "</port><encoder>com.milavik.de.contact.tasks.Cp037Encoding</encoder>"
			+ "<request><balance account=\"42\"/></request></ipRequest></request>");

		assertEquals("0", wb.valueOf("//rc"));
		assertArrayEquals("<balance account=\"42\"/>".getBytes(Cp037Encoding.EBCDIC), m_abReceived);
		assertEquals("42", wb.valueOf("//ipRequest/response/reply/balance/@account"));
		assertEquals("38", wb.valueOf("//ipRequest/responseLength"));
	}

	@Test
	public void awdIpRequest() throws Exception
	{
		// request type, task length, data length, task; the reply in the same framing
		int iPort = peer((in, out) -> {
			int iType = in.readInt();
			byte[] abTask = new byte[in.readInt()];
			in.readInt();
			in.readFully(abTask);
			String strTask = new String(abTask, StandardCharsets.ISO_8859_1);
			byte[] ab = (strTask.contains("Locked") ? "<reply><error><code>22</code><text>Account locked</text><task>GETBAL</task></error></reply>"
				: strTask.contains("Down") ? "<reply><error><code>22</code><text>SYS 0053 Host down</text></error></reply>"
				: "<reply type=\"" + iType + "\">" + strTask + "</reply>").getBytes(StandardCharsets.ISO_8859_1);
			out.writeInt(0);
			out.writeInt(ab.length);
			out.writeInt(0);
			out.write(ab);
		});

		Element wb = run("M_AWDIPRequest", "<request><nsRequest><port>" + iPort + "</port><requestType>2</requestType>"
			+ "<request><job><jobName>GetBalance</jobName></job></request></nsRequest></request>");
		assertEquals("0", wb.valueOf("//rc"));
		assertEquals("Request Successful", wb.valueOf("//desc"));
		assertEquals("2", wb.valueOf("//nsRequest/response/reply/@type"));
		assertEquals("GetBalance", wb.valueOf("//nsRequest/response/reply/job/jobName"));

		// an error element of the reply gives its code
		wb = run("M_AWDIPRequest", "<request><nsRequest><port>" + iPort + "</port><request><job><jobName>Locked</jobName></job></request></nsRequest></request>");
		assertEquals("22", wb.valueOf("//rc"));
		assertEquals("GETBAL 22 'Account locked'", wb.valueOf("//desc"));

		// a system error gives the code that its text carries after SYS
		wb = run("M_AWDIPRequest", "<request><nsRequest><port>" + iPort + "</port><request><job><jobName>Down</jobName></job></request></nsRequest></request>");
		assertEquals("53", wb.valueOf("//rc"));
	}

	static String fanRequest(String strRoute, String strOperator)
	{
		return "<request><routingID>" + strRoute + "</routingID><transactionID>TX1</transactionID><operatorID>" + strOperator
			+ "</operatorID><password>secret</password><hmView viewName=\"ACCTVIEW\"><requestLength>10</requestLength>"
			+ "<request><![CDATA[ACCT000042]]></request></hmView></request>";
	}

	@Test
	public void fanViewRequest() throws Exception
	{
		Element wb = run("M_FANViewRequest", fanRequest("R9", "OPER1"));
		assertEquals("0", wb.valueOf("//rc"));
		assertEquals("Successful view request", wb.valueOf("//desc"));
		assertEquals("ACCT000042", wb.valueOf("//hmView/response"));
		assertEquals("10", wb.valueOf("//hmView/responseLength"));

		// the host turns down an unknown operator with the view return 900
		wb = run("M_FANViewRequest", fanRequest("R9", "OPER2"));
		assertEquals("900", wb.valueOf("//rc"));
		assertEquals("Invalid OperatorID", wb.valueOf("//desc"));
	}

	@Test
	public void tcpConnectionRefused() throws Exception
	{
		int iPort = closedPort();

		Element wb = run("M_IPRequest", "<request><ipRequest><port>" + iPort + "</port><request><balance/></request></ipRequest></request>");
		assertEquals("999", wb.valueOf("//rc"));
		assertTrue(wb.valueOf("//ipRequest/error"), wb.valueOf("//ipRequest/error").contains("java.net.ConnectException"));

		wb = run("M_AWDIPRequest", "<request><nsRequest><port>" + iPort + "</port><request><job/></request></nsRequest></request>");
		assertEquals("999", wb.valueOf("//rc"));
		assertTrue(wb.valueOf("//desc"), wb.valueOf("//desc").contains("java.net.ConnectException"));

		System.setProperty("TA2000PORT.R9R", String.valueOf(iPort));
		wb = run("M_FANViewRequest", fanRequest("R9R", "OPER1"));
		assertEquals("999", wb.valueOf("//rc"));
		assertTrue(wb.valueOf("//desc"), wb.valueOf("//desc").contains("java.net.ConnectException"));
	}

	@Test
	public void tcpTimeOuts() throws Exception
	{
		int iPort = silentPeer();

		// a viewTimeout of 100 or more is milliseconds; each request is tried twice
		Element wb = run("M_IPRequest", "<request><ipRequest><port>" + iPort + "</port><viewTimeout>200</viewTimeout>"
			+ "<request><balance/></request></ipRequest></request>");
		assertEquals("999", wb.valueOf("//rc"));
		assertTrue(wb.valueOf("//ipRequest/error"), wb.valueOf("//ipRequest/error").startsWith("Retry attempts exceeded"));

		wb = run("M_AWDIPRequest", "<request><nsRequest><port>" + iPort + "</port><viewTimeout>200</viewTimeout><request><job/></request></nsRequest></request>");
		assertEquals("999", wb.valueOf("//rc"));
		assertTrue(wb.valueOf("//desc"), wb.valueOf("//desc").contains("SocketTimeoutException"));

		// the job's timeout of 2 seconds
		System.setProperty("TA2000PORT.R9T", String.valueOf(iPort));
		wb = run("M_FANViewRequest", fanRequest("R9T", "OPER1"));
		assertEquals("999", wb.valueOf("//rc"));
		assertTrue(wb.valueOf("//desc"), wb.valueOf("//desc").contains("SocketTimeoutException"));
	}
}
