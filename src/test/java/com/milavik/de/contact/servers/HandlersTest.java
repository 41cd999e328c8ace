package com.milavik.de.contact.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milavik.test.WebApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

/**
 * The request handlers that WebSrvXML picks by the Handler header or app config, and the output
 * formatters that ?output= picks, through /fileconfig; jobs H_* in WEB-INF/de/jobs.
 */
public class HandlersTest
{
	static final String B = "H12b";
	static final String JOBS = "src/main/webapp/WEB-INF/de/jobs/";

	static Map<String, String> handler(String strValue)
	{
		return Collections.singletonMap("Handler", strValue.startsWith("JOB:") ? strValue : "CLASS:com.milavik.de.contact.servers." + strValue);
	}

	/** A multipart body of parts given as header lines and content, in turn. */
	static String multipart(String... astr)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < astr.length; i += 2)
			sb.append("--" + B + "\r\n").append(astr[i]).append("\r\n\r\n").append(astr[i + 1]).append("\r\n");
		return sb.append("--" + B + "--\r\n").toString();
	}

	static String field(String strName)
	{
		return "Content-Disposition: form-data; name=\"" + strName + "\"";
	}

	/** A SOAP performJob of the job on the whiteboard; strNode is its request and response node. */
	static String performJob(String strJob, String strNode, String strWhiteboard)
	{
		return WebApp.soap(WebApp.performJob(strJob, strNode, strWhiteboard));
	}

	/** TextXMLHandler: the XML body goes under request; JOB: runs a job as the handler. */
	@Test
	public void textXmlHandler() throws Exception
	{
		WebApp.Response r = WebApp.post("/fileconfig?jobname=H_TextXML", "text/xml", handler("TextXMLHandler"), "<order><id>7</id></order>");
		assertTrue(r.body, r.body.contains("<request><order><id>7</id><status>seen-7</status></order></request>"));

		r = WebApp.post("/fileconfig", "text/xml", handler("JOB:H_TextXML"), "<order><id>3</id></order>");
		assertTrue(r.body, r.body.contains("<request><order><id>3</id><status>seen-3</status></order></request>"));
	}

	/** MultipartMimeTypeHandler: each part of the upload, its headers and the cache key of its data, under parts. */
	@Test
	public void multipartHandler() throws Exception
	{
		WebApp.Response r = WebApp.post("/fileconfig?jobname=H_Multipart", "multipart/form-data; boundary=" + B, handler("MultipartMimeTypeHandler"),
			multipart(field("note"), "hi", field("doc") + "; filename=\"a.txt\"\r\nContent-Type: text/plain", "abc"));
		assertTrue(r.body, r.body.contains("<part><name>note</name>"));
		assertTrue(r.body, r.body.contains("<content-disposition>form-data; name=\"doc\"; filename=\"a.txt\"</content-disposition>"));
		assertTrue(r.body, r.body.matches("(?s).*<data></data><keyName>[^<]+</keyName>.*"));
		assertTrue(r.body, r.body.contains("<docType>text/plain</docType>"));
	}

	/** NestedFormHandler: field names as paths build the FormInformation tree. */
	@Test
	public void nestedFormHandler() throws Exception
	{
		WebApp.Response r = WebApp.post("/fileconfig?jobname=H_NestedForm", "multipart/form-data; boundary=" + B, handler("NestedFormHandler"),
			multipart(field("customer/name"), "Ann", field("customer/address[type=home]/city"), "Oslo"));
		assertTrue(r.body, r.body.contains("<currentJobName>H_NestedForm</currentJobName>"));
		assertTrue(r.body, r.body.contains("<address type=\"home\"><city>Oslo</city></address>"));
		assertTrue(r.body, r.body.contains("<name>Ann</name>"));
		assertTrue(r.body, r.body.contains("<greeting>Hello Ann</greeting>"));
	}

	/** SOAPFormDataHandler: the text/xml part is the SOAP request of client tx; a part its href names goes in base64. */
	@Test
	public void soapFormDataHandler() throws Exception
	{
		WebApp.Response r = WebApp.post("/fileconfig", "multipart/form-data; boundary=" + B, handler("SOAPFormDataHandler"),
			multipart(field("tx"), "de", field("soap") + "\r\nContent-Type: text/xml", performJob("H_SoapForm", "order", "<order><doc href=\"att1\"/></order>"),
				field("att1") + "\r\nContent-Type: application/octet-stream", "hello"));
		assertTrue(r.body, r.body.contains("<order><doc href=\"att1\">aGVsbG8=</doc><copy>aGVsbG8=</copy></order>"));
		assertTrue(r.body, r.body.contains("<value>0</value>"));
	}

	/**
	 * SoapAttachmentHandler (chosen by the app config for multipart/related): the start part is the SOAP request; each
	 * cid: href part is cached under its key.
	 */
	@Test
	public void soapAttachmentHandler() throws Exception
	{
		WebApp.Response r = WebApp.post("/fileconfig?tx=de", "multipart/related; boundary=" + B + "; start=\"<soap>\"; type=\"text/xml\"",
			null, multipart("Content-Type: text/xml\r\nContent-ID: <soap>",
				performJob("H_SoapAttach", "order", "<order><doc href=\"cid:img1\"/></order>"), "Content-Type: image/png\r\nContent-ID: <img1>", "PNG"));
		assertTrue(r.body, r.body.contains("<order><doc href=\"cid:img1\"><keyName>img1</keyName></doc><key>img1</key></order>"));
		assertTrue(r.body, r.body.contains("<value>0</value>"));
	}

	/** JobDesignerHandler: a session opened by one job designer request is found by the next through JDSessionID. */
	@Test
	public void jobDesignerSessions() throws Exception
	{
		WebApp.Response r = WebApp.post("/fileconfig", "text/xml", handler("JobDesignerHandler"),
			performJob("H_PutSession", "put", "<put><sid/><secret>s3</secret></put>"));
		Matcher m = Pattern.compile("<sid>([^<]+)</sid>").matcher(r.body);
		assertTrue(r.body, m.find());

		String strGet = performJob("H_GetSession", "get", "<get><cached/></get>");
		r = WebApp.post("/fileconfig?JDSessionID=" + m.group(1), "text/xml", handler("JobDesignerHandler"), strGet);
		assertTrue(r.body, r.body.contains("<get><cached><secret>s3</secret></cached></get>"));
		// without the id the request has a session of its own
		r = WebApp.post("/fileconfig", "text/xml", handler("JobDesignerHandler"), strGet);
		assertTrue(r.body, r.body.contains("<get><cached/></get>"));
	}

	/** JobDesignerHandler: the reply is gzip compressed when the client accepts it. */
	@Test
	public void jobDesignerGzip() throws Exception
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(WebApp.start() + "/fileconfig").openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "text/xml");
		conn.setRequestProperty("Handler", "CLASS:com.milavik.de.contact.servers.JobDesignerHandler");
		conn.setRequestProperty("Accept-Encoding", "gzip");
		try (OutputStream os = conn.getOutputStream())
		{
			os.write(performJob("H_Designer", "order", "<order/>").getBytes(StandardCharsets.UTF_8));
		}
		assertEquals("gzip", conn.getHeaderField("Content-Encoding"));
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (InputStream is = new GZIPInputStream(conn.getInputStream()))
		{
			is.transferTo(baos);
		}
		String strBody = baos.toString(StandardCharsets.UTF_8);
		assertTrue(strBody, strBody.contains("<order><status>designed</status></order>"));
	}

	/** JobDeploymentHandler: an uploaded job file goes to the job folder of the client, and the next request runs it. */
	@Test
	public void jobDeploymentHandler() throws Exception
	{
		String strJob = "<job><name>H_Deployed</name><initprocessstep>Run</initprocessstep><joborigin>de</joborigin><processstepgroup><processstep>"
			+ "<name>Run</name><processsteptype>T</processsteptype><configdata><![CDATA[<config><initNode><sourceNode>//request/order/status</sourceNode>"
			+ "<valueNode>deployed</valueNode></initNode></config>]]></configdata><taskdef name=\"SetNodeValue\"/></processstep></processstepgroup>"
			+ "<taskdefgroup><taskdef><name>SetNodeValue</name><codelanguage>JVA</codelanguage><methodname/><objectname>com.milavik.de.contact.tasks.SetNodeValue</objectname></taskdef></taskdefgroup></job>";
		File file = new File(JOBS + "H_Deployed.xml");
		try
		{
			WebApp.Response r = WebApp.post("/fileconfig", "multipart/form-data; boundary=" + B, handler("JobDeploymentHandler"),
				multipart(field("job") + "; filename=\"C:\\jobs\\H_Deployed.xml\"\r\nContent-Type: text/xml", strJob));
			assertEquals("<response><error><code>0</code><description>Success</description></error></response>", r.body);
			assertTrue(file.exists());

			r = WebApp.post("/fileconfig?jobname=H_Deployed", "text/xml", null, "<order/>");
			assertTrue(r.body, r.body.contains("<order><status>deployed</status></order>"));
		}
		finally
		{
			file.delete();
		}
	}

	/** ERSoapFormatter: a SOAP request's reply envelope, its body node named ...Response. */
	@Test
	public void erSoapFormatter() throws Exception
	{
		WebApp.Response r = WebApp.post("/fileconfig?output=ersoap", "text/xml", Collections.singletonMap("SOAPAction", "\"H_Soap\""),
			WebApp.soap("<order><id>1</id></order>"));
		assertTrue(r.body, r.body.startsWith("<SOAP:Envelope"));
		assertTrue(r.body, r.body.contains("<SOAP:Body><websrvXMLResponse>"));
		assertTrue(r.body, r.body.contains("<order><id>1</id><status>soap</status></order>"));
	}

	/** TextFormatter, JSONFormatter: the text of the response node; JSON is not supported; an unknown format gives the XML. */
	@Test
	public void textAndJsonFormatters() throws Exception
	{
		assertEquals("hello text", WebApp.post("/fileconfig?jobname=H_Text&output=text", "text/xml", null, "<msg> hello text </msg>").body);
		assertEquals("Currently not supported", WebApp.post("/fileconfig?jobname=H_Text&output=json", "text/xml", null, "<msg>x</msg>").body);
		assertEquals("<msg>x</msg>", WebApp.post("/fileconfig?jobname=H_Text&output=none", "text/xml", null, "<msg>x</msg>").body);
	}
}
