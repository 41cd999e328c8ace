package com.milavik.test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.junit.Assert;

/**
 * The web app (src/main/webapp with its web.xml and jetty-env.xml) in Jetty, started
 * once per JVM on port 8080, as `mvn jetty:run` serves it; run from the project root.
 */
public class WebApp
{
	/** Base URL of the running app, http://localhost:8080 (no trailing slash); set by start. */
	public static String url = null;

	private static Server m_server = null;

	/** One reply: HTTP status, body (UTF-8) and headers (e.g. "Set-Cookie"). */
	public static class Response
	{
		public int status;
		public String body;
		public Map<String, List<String>> headers;
	}

	/** Starts the web app unless it runs already; returns the base URL. */
	public static synchronized String start() throws Exception
	{
		if (m_server == null)
		{
			Server server = new Server(8080);
			WebAppContext ctx = new WebAppContext("src/main/webapp", "/");
			ctx.setConfigurations(new Configuration[] { new WebInfConfiguration(), new WebXmlConfiguration(), new MetaInfConfiguration(),
				new FragmentConfiguration(), new EnvConfiguration(), new PlusConfiguration(), new JettyWebXmlConfiguration() });
			ctx.setThrowUnavailableOnStartupException(true);
			server.setHandler(ctx);
			server.start();
			m_server = server;
			url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		}
		return url;
	}

	/**
	 * POSTs body to url + path (path with its query, e.g. "/fileconfig?jobname=WebHello"); headers may be null, a
	 * "Transfer-Encoding: chunked" header sends the body chunked. Starts the app first.
	 */
	public static Response post(String path, String contentType, Map<String, String> headers, String body) throws Exception
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(start() + path).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		if (contentType != null)
			conn.setRequestProperty("Content-Type", contentType);
		if (headers != null)
			for (Map.Entry<String, String> e : headers.entrySet())
				conn.setRequestProperty(e.getKey(), e.getValue());
		byte[] abBody = (body != null) ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
		if (headers != null && "chunked".equals(headers.get("Transfer-Encoding")))
			conn.setChunkedStreamingMode(0);
		else
			conn.setFixedLengthStreamingMode(abBody.length);
		try (OutputStream os = conn.getOutputStream())
		{
			os.write(abBody);
		}
		Response resp = new Response();
		resp.status = conn.getResponseCode();
		resp.headers = conn.getHeaderFields();
		InputStream is = (resp.status < 400) ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (is != null)
			try (InputStream in = is)
			{
				in.transferTo(baos);
			}
		resp.body = baos.toString(StandardCharsets.UTF_8);
		return resp;
	}

	/** Posts the whiteboard xml to the job through /fileconfig; asserts status 200 and returns the reply, the whiteboard. */
	public static String postJob(String strJob, String strXml) throws Exception
	{
		Response r = post("/fileconfig?jobname=" + strJob, "text/xml", null, strXml);
		Assert.assertEquals(r.body, 200, r.status);
		return r.body;
	}

	/** postJob's reply, parsed. */
	public static Document runJob(String strJob, String strXml) throws Exception
	{
		return DocumentHelper.parseText(postJob(strJob, strXml));
	}

	/** A SOAP envelope around the body. */
	public static String soap(String strBody)
	{
		return "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body>" + strBody + "</SOAP:Body></SOAP:Envelope>";
	}

	/** The SOAP body that runs the job on the whiteboard; strNode is its request and response node. */
	public static String performJob(String strJob, String strNode, String strWhiteboard)
	{
		return "<performJob><jobName>" + strJob + "</jobName><requestNodeName>" + strNode + "</requestNodeName><responseNodeName>" + strNode
			+ "</responseNodeName><whiteboard>" + strWhiteboard + "</whiteboard></performJob>";
	}
}
