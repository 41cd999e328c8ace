package com.milavik.nsload;

import static com.milavik.test.WebApp.performJob;
import static com.milavik.test.WebApp.soap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dstawd.ecomm.util.StorageUtils;
import com.milavik.awd.ns2.Core;
import com.milavik.awd.ns2.nsLoader;
import com.milavik.de.JobCache;
import com.milavik.deloader.DELoader2;
import com.milavik.test.WebApp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * NetServer as the web app starts it from the shipped ns.xml: HttpServer on port 12944, NSStartup,
 * JDBCManager's NSPOOL connections, and the NetServer tasks as job steps (jobs N_* in WEB-INF/de/jobs). Tests that stop
 * NetServer start it again, so the JVM is left as found.
 */
public class NetServerTest
{
	static final String TIME = "(?s).*<GetTime><!\\[CDATA\\[\\d{13}.*";

	/** Runs a job through the web app (SOAP performJob on /contact); the reply has its whiteboard and jobReturn. */
	static String run(String strJob, String strRequest) throws Exception
	{
		WebApp.Response r = WebApp.post("/contact", "text/xml", null, soap(performJob(strJob, "request", strRequest)));
		assertEquals(r.body, 200, r.status);
		return r.body;
	}

	static String jobReturn(String strCode, String strDesc)
	{
		return "<description>" + strDesc + "</description><value>" + strCode + "</value></jobReturn>";
	}

	/** POSTs a SOAP performJob of GetTime to NetServer's HttpServer on port 12944; returns its reply. */
	static String postToHttpServer() throws Exception
	{
		byte[] ab = soap(performJob("GetTime", "GetTime", "<GetTime/>")).getBytes(StandardCharsets.UTF_8);
		try (Socket s = new Socket("localhost", 12944))
		{
			OutputStream os = s.getOutputStream();
			os.write(("POST / HTTP/1.0\r\nContent-Type: text/xml\r\nContent-Length: " + ab.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			os.write(ab);
			os.flush();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try (InputStream is = s.getInputStream())
			{
				is.transferTo(baos);
			}
			return baos.toString(StandardCharsets.UTF_8);
		}
	}

	static void assertHttpServerAnswers() throws Exception
	{
		String strReply = postToHttpServer();
		assertTrue(strReply, strReply.startsWith("HTTP/1.0 200 OK"));
		assertTrue(strReply, strReply.matches(TIME));
		assertTrue(strReply, strReply.contains(jobReturn("0", "The GetTime task was executed.")));
	}

	static void assertHttpServerDown() throws Exception
	{
		try (Socket s = new Socket("localhost", 12944))
		{
			fail("port 12944 still answers");
		}
		catch (ConnectException e)
		{
		}
	}

	/**
	 * The web app started NetServer: HttpServer answers SOAP on 12944, NSStartup set its property and ran its start-up job
	 * N_NSStartup (it put "NSStartup" in the global cache).
	 */
	@Test
	public void startsWithTheWebApp() throws Exception
	{
		WebApp.start();
		assertHttpServerAnswers();
		assertEquals("NetServer", System.getProperty("APPLICATION"));
		assertEquals("NSStartup", StorageUtils.getStoredData(null, "NSStartup"));
	}

	/** JDBCManager (loaded by NetServer) hands out NSPOOL:DEPOOL connections: a DatabaseObject step queries MariaDB on one. */
	@Test
	public void jdbcManagerHandsOutPoolConnections() throws Exception
	{
		String strReply = run("N_NSPool", "<request><databaseObject version=\"1.1\"><connectString>NSPOOL:DEPOOL</connectString>"
			+ "<sql><statement>SELECT 41 + 1 AS answer</statement></sql></databaseObject></request>");
		assertTrue(strReply, strReply.contains("<results><row answer=\"42\"><answer>42</answer></row></results>"));
		assertTrue(strReply, strReply.contains("<value>0</value>"));
	}

	/** NetServerStop: stops NetServer (HttpServer closes its port); a second stop finds it stopped. Started again at the end. */
	@Test
	public void netServerStop() throws Exception
	{
		WebApp.start();
		try
		{
			assertTrue(run("N_NetServerStop", "<request/>").contains(jobReturn("0", "NetServer was stopped")));
			assertFalse(nsLoader.nsIsRunning());
			assertHttpServerDown();
			assertTrue(run("N_NetServerStop", "<request/>").contains(jobReturn("1", "NetServer is not running")));
		}
		finally
		{
			run("N_NetServerStart", "<request/>");
		}
		assertTrue(nsLoader.nsIsRunning());
	}

	/** NetServerStart: starts a stopped NetServer from ns.xml with the config it had before (HttpServer answers again); a running one is left as is (999). */
	@Test
	public void netServerStart() throws Exception
	{
		run("N_NetServerStop", "<request/>");
		try
		{
			assertTrue(run("N_NetServerStart", "<request/>").contains(jobReturn("0", "NetServer was started")));
		}
		finally
		{
			if (!nsLoader.nsIsRunning())
				run("N_NetServerStart", "<request/>");
		}
		assertHttpServerAnswers();
		// the config it was started with (the loaders of /fileconfig), not that of the last front started
		assertTrue(Core.configDoc.getElement().asXML().contains("<loader><app>de</app><class>com.milavik.de.contact.loaders.XMLFileLoader</class>"));
		assertTrue(run("N_NetServerStart", "<request/>").contains(jobReturn("999", "Error")));
	}

	/** NetServerRequest: the request dataset GetTime runs NetServer's job GetTime; the result goes under the target. */
	@Test
	public void netServerRequest() throws Exception
	{
		String strReply = run("N_NetServerRequest", "<request><GetTime/></request>");
		assertTrue(strReply, strReply.matches("(?s).*<request><response><GetTime><!\\[CDATA\\[\\d{13}.*"));
		assertTrue(strReply, strReply.contains(jobReturn("0", "NetServer job executed successfully")));

		strReply = run("N_NetServerRequest", "<request/>");
		assertTrue(strReply, strReply.contains(jobReturn("1", "Source Node not found")));
	}

	/** RetrieveNSJobNames: lists the jobs of ns.xml under //DST. */
	@Test
	public void retrieveNSJobNames() throws Exception
	{
		String strReply = run("N_RetrieveNSJobNames", "<request/>");
		assertTrue(strReply, strReply.contains("<request><DST><jobs><job name=\"GetTime\"><name>GetTime</name></job></jobs></DST></request>"));
		assertTrue(strReply, strReply.contains(jobReturn("0", "NetServer JobNames Retrieved")));
	}

	/**
	 * DELoader2.restartNetServer() without NSCONFIG restarts from the ns.xml resource; NSStartup sets its property, preloads
	 * GetTime (into the job cache, not run) and runs its start-up job again.
	 */
	@Test
	public void restartNetServerWithoutNSConfig() throws Exception
	{
		WebApp.start();
		System.clearProperty("APPLICATION");
		StorageUtils.removeStoredData(null, "NSStartup");
		JobCache.getSingleton().clear();
		assertTrue(DELoader2.restartNetServer());
		assertTrue(nsLoader.nsIsRunning());
		assertEquals("NetServer", System.getProperty("APPLICATION"));
		assertTrue(JobCache.getSingleton().contains("de", "GetTime"));
		assertEquals("NSStartup", StorageUtils.getStoredData(null, "NSStartup"));
		assertHttpServerAnswers();
	}
}
