package com.milavik.test;

import static com.milavik.test.WebApp.performJob;
import static com.milavik.test.WebApp.soap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.milavik.awd.ns2.nsLoader;
import com.milavik.deloader.DELoader2;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/**
 * The front ends of the web app, through the servlets as Jetty calls them, and the session cache
 * across requests; the jobs WebHello, WebPutCache, WebGetCache and AWDForms ship in WEB-INF/de/jobs.
 */
public class WebFrontTest
{
	static final String HELLO = "<hello><name>Ann</name><greeting/></hello>";

	/** The servlets started the engine and NetServer (once). */
	@Test
	public void appStarts() throws Exception
	{
		WebApp.start();
		assertNotNull(DELoader2.getInstance());
		assertNotNull(DELoader2.getDecisionEngine());
		assertTrue(nsLoader.nsIsRunning());
		// a second start finds NetServer running and leaves it so
		assertTrue(DELoader2.startNetServer(null, DELoader2.class));
		// /websrvxml's start found NetServer running and injected its NSCFG_DE_LOADERS_XML loader (app inj)
		String strBody = WebApp.post("/fileconfig?tx=inj&jobname=D_XmlJob", "text/xml", null, "<request/>").body;
		assertTrue(strBody, strBody.contains("<loadedBy>xmlfile</loadedBy>"));
	}

	/** Each config servlet runs ?jobname= on the app config of its own source and returns the whiteboard. */
	@Test
	public void configServletsRunJob() throws Exception
	{
		String[][] aPaths = { { "/fileconfig", "file" }, { "/dbconfig", "db" }, { "/jndiconfig", "jndi" }, { "/mbeanconfig", "mbean" }, { "/websrvxml", "ecomm" } };
		for (String[] aPath : aPaths)
		{
			WebApp.Response r = WebApp.post(aPath[0] + "?jobname=WebConfigSource", "text/xml", null, "<request><source/></request>");
			assertEquals(aPath[0] + ": " + r.body, 200, r.status);
			assertTrue(aPath[0] + ": " + r.body, r.body.contains("<websrvXML>"));
			assertTrue(aPath[0] + ": " + r.body, r.body.contains("<source>" + aPath[1] + "</source>"));
		}
	}

	/** SOAP performJob and performProcessStep through ctServlet to ContactServlet and WebSrv. */
	@Test
	public void contactServletPerformJobAndStep() throws Exception
	{
		for (String strPath : new String[] { "/contact", "/websrv" })
		{
			WebApp.Response r = WebApp.post(strPath, "text/xml", null, soap(performJob("WebHello", "hello", HELLO)));
			assertTrue(strPath + ": " + r.body, r.body.contains("<performJobResponse><whiteboard><hello><name>Ann</name><greeting>Hello Ann</greeting></hello></whiteboard>"));
			assertTrue(strPath + ": " + r.body, r.body.contains("<value>0</value>"));

			r = WebApp.post(strPath, "text/xml", null, performJob("WebHello", "hello", HELLO));
			assertTrue(strPath + ": " + r.body, r.body.contains("<SOAP:Body><Fault><faultstring>SOAP:Envelope node not found</faultstring><faultactor>DecisionEngine</faultactor>"
				+ "<detail>Invalid SOAP request format.</detail><faultcode>999</faultcode></Fault></SOAP:Body>"));

			r = WebApp.post(strPath, "text/xml", null, soap("<performProcessStep><jobName>WebHello</jobName><processStepID>Run</processStepID>"
				+ "<requestNodeName>hello</requestNodeName><responseNodeName>hello</responseNodeName><whiteboard>" + HELLO + "</whiteboard></performProcessStep>"));
			assertTrue(strPath + ": " + r.body, r.body.contains("<performProcessStepResponse><whiteboard><hello><name>Ann</name><greeting>Hello Ann</greeting></hello></whiteboard>"));
		}
	}

	/** ClearAndReInitDE through /contact: the engine keeps its own copy of the config on the whiteboard, so jobs load after the re-init (here: only FlatFileLoader). */
	@Test
	public void clearAndReInitDEThroughContact() throws Exception
	{
		String strCfg = Files.readString(Path.of("src/main/webapp/WEB-INF/de/config.xml")).replaceFirst("(?s)^.*?(?=<config>)", "");
		try
		{
			String r = WebApp.post("/contact", "text/xml", null, soap(performJob("ClearAndReInitDE", "config", strCfg.replaceFirst("(?s)</loader>.*</loaders>", "</loader></loaders>")))).body;
			assertTrue(r, r.contains("<description></description><value>0</value>"));
			r = WebApp.post("/contact", "text/xml", null, soap(performJob("WebHello", "hello", HELLO))).body;
			assertTrue(r, r.contains("<greeting>Hello Ann</greeting>"));
		}
		finally
		{
			WebApp.post("/contact", "text/xml", null, soap(performJob("ClearAndReInitDE", "config", strCfg)));
		}
	}

	/** The SOAPAction names the job; SoapSrv's app config adds JOBRESPONSECLASS (jobReturn). */
	@Test
	public void soapServletJobBySoapAction() throws Exception
	{
		String strReq = soap("<hello xmlns=\"urn:test\"><name>Ann</name><greeting/></hello>");
		WebApp.Response r = WebApp.post("/soapservlet", "text/xml", Collections.singletonMap("SOAPAction", "\"WebHello\""), strReq);
		assertTrue(r.body, r.body.contains("<greeting>Hello Ann</greeting>"));
		assertTrue(r.body, r.body.contains("<helloResponse"));

		r = WebApp.post("/soapsrv", "text/xml", Collections.singletonMap("SOAPAction", "\"WebHello\""), strReq);
		assertTrue(r.body, r.body.contains("<greeting>Hello Ann</greeting>"));
		assertTrue(r.body, r.body.contains("<jobReturn><taskName>"));
		assertTrue(r.body, r.body.contains("<value>0</value><server>localhost</server></jobReturn>"));
	}

	/** A form post runs the AWDForms job; the reply is its whiteboard. */
	@Test
	public void awdFormSubmissionRunsAWDForms() throws Exception
	{
		WebApp.Response r = WebApp.post("/awdforms", "text/xml", null, "<form><name>Ann</name><received/></form>");
		assertEquals(r.body, 200, r.status);
		assertTrue(r.body, r.body.contains("<received>form of Ann</received>"));

		// a chunked form comes without Content-Length
		r = WebApp.post("/awdforms", "text/xml", Map.of("Transfer-Encoding", "chunked"), "<form><name>Bob</name><received/></form>");
		assertTrue(r.body, r.body.contains("<received>form of Bob</received>"));
	}

	/** DebugServlet echoes the query string, content type and body to the console and answers with a fixed page. */
	@Test
	public void debugServletEchoes() throws Exception
	{
		PrintStream psOld = System.out;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		WebApp.Response r;
		System.setOut(new PrintStream(baos, true));
		try
		{
			r = WebApp.post("/debug?x=1", "text/plain", null, "ping\npong");
		}
		finally
		{
			System.setOut(psOld);
		}
		assertEquals("<html><body>DebugServlet Response</body></html>", r.body);
		String strOut = baos.toString().replace("\r", "");
		for (String strLine : new String[] { "Query String: x=1\n", "Content-Type: text/plain\n", "Request: pingpong\n" })
			assertTrue(strOut, strOut.contains(strLine));
	}

	/** A value that one request puts in the session cache is read by the next request of that client. */
	@Test
	public void cacheLastsAcrossRequests() throws Exception
	{
		WebApp.Response r = WebApp.post("/fileconfig?jobname=WebPutCache", "text/xml", null, "<put><sessionID/><cacheValue>42</cacheValue></put>");
		assertTrue(r.body, r.body.contains("<cacheValue>42</cacheValue>"));
		String strCookie = r.headers.get("Set-Cookie").get(0).split(";")[0];

		r = WebApp.post("/fileconfig?jobname=WebGetCache", "text/xml", Collections.singletonMap("Cookie", strCookie), "<get><cached/></get>");
		assertTrue(r.body, r.body.contains("<cached><cacheValue>42</cacheValue></cached>"));
	}
}
