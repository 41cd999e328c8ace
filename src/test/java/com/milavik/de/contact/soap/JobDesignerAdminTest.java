/*
 * The test posts SOAP envelopes to /fileconfig with the Handler header set to JobDesignerHandler,
 * either jobDesignerAdmin actions or performJob requests, and looks for exact jobReturn fragments
 * in the reply text. Tests that change shared server state, such as the trace level, files in the
 * job folder or the servlet config, undo it in finally blocks, because the web app, its job cache
 * and its session store outlive each test.
 */
package com.milavik.de.contact.soap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.milavik.deloader.DELoader2;
import com.milavik.test.WebApp;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The jobDesignerAdmin actions of SoapHandler, posted to /fileconfig for the
 * JobDesignerHandler; each action leaves a jobReturn (description, value) in its node.
 */
public class JobDesignerAdminTest
{
	/**
	 * This is the job folder the file loader reads; tests write job files here and delete them
	 * afterwards.
	 */
	static final String JOBS = "src/main/webapp/WEB-INF/de/jobs/";

	static String admin(String strBody) throws Exception
	{
		// Every request goes through JobDesignerHandler, with the body wrapped in a SOAP envelope.
		return WebApp.post("/fileconfig", "text/xml", Collections.singletonMap("Handler", "CLASS:com.milavik.de.contact.servers.JobDesignerHandler"),
			WebApp.soap(strBody)).body;
	}

	static String jobReturn(String strDescription, int iValue)
	{
		// The fragment is matched exactly, so both the description text and the value must agree.
		return "<jobReturn><description>" + strDescription + "</description><value>" + iValue + "</value></jobReturn>";
	}

	/** A job of the engine's format that sets the order's status. */
	static String job(String strName, String strStatus)
	{
		// The job has one task step, Run, which uses SetNodeValue to set /order/status to
		// strStatus; its config is sent entity-escaped as text.
		return "<job><name>" + strName + "</name><initprocessstep>Run</initprocessstep><joborigin>de</joborigin><processstepgroup><processstep>"
			+ "<name>Run</name><processsteptype>T</processsteptype><configdata>&lt;config&gt;&lt;initNode&gt;&lt;sourceNode&gt;/order/status&lt;/sourceNode&gt;"
			+ "&lt;valueNode&gt;" + strStatus + "&lt;/valueNode&gt;&lt;/initNode&gt;&lt;/config&gt;</configdata><taskdef name=\"SetNodeValue\"/></processstep>"
			+ "</processstepgroup><taskdefgroup><taskdef><name>SetNodeValue</name><codelanguage>JVA</codelanguage><methodname/>"
			+ "<objectname>com.milavik.de.contact.tasks.SetNodeValue</objectname></taskdef></taskdefgroup></job>";
	}

	@Test
	public void traceFlags() throws Exception
	{
		// The current level is saved so the finally block can restore it for other tests.
		String strOld = DELoader2.getLogger().getTraceLevel();
		try
		{
			// Both actions go in one envelope and run in order, so getTraceFlags sees the flags
			// just set; the retrieved string is pinned exactly, and it is not the one sent.
			String r = admin("<jobDesignerAdmin action=\"setTraceFlags\" traceFlags=\"EWP\"/><jobDesignerAdmin action=\"getTraceFlags\"/>");
			assertTrue(r, r.contains(jobReturn("Trace flags were set", 0)));
			assertTrue(r, r.contains("<jobReturn><whiteboard><traceFlags>SEWPS</traceFlags></whiteboard>" + "<description>Trace flags were retrieved</description>"));

			// Without a traceFlags attribute nothing is set and the value is 1.
			r = admin("<jobDesignerAdmin action=\"setTraceFlags\"/>");
			assertTrue(r, r.contains(jobReturn("Trace flags not set. No trace flags were provided.", 1)));
		}
		finally
		{
			DELoader2.getLogger().setTraceLevel(strOld);
		}
	}

	/** A job changed on disk runs anew only once the job cache is cleared. */
	@Test
	public void clearJobCache() throws Exception
	{
		File file = new File(JOBS + "H_Changing.xml");
		try
		{
			Files.writeString(file.toPath(), job("H_Changing", "one"));
			assertTrue(admin(WebApp.performJob("H_Changing", "order", "<order/>")).contains("<order><status>one</status></order>"));
			Files.writeString(file.toPath(), job("H_Changing", "two"));
			// The result is still "one" because the cached job is used and not the changed file.
			assertTrue(admin(WebApp.performJob("H_Changing", "order", "<order/>")).contains("<order><status>one</status></order>"));

			String r = admin("<jobDesignerAdmin action=\"clearJobCache\"/>");
			assertTrue(r, r.contains(jobReturn("The job cache was cleared.", 0)));
			// Once the cache is cleared, the file is read again and the new status appears.
			assertTrue(admin(WebApp.performJob("H_Changing", "order", "<order/>")).contains("<order><status>two</status></order>"));
		}
		finally
		{
			file.delete();
		}
	}

	/** setServletConfig turns session storing off for later requests; clearGlobalCache drops that (the config is read anew). */
	@Test
	public void setServletConfigAndClearGlobalCache() throws Exception
	{
		// The get request is built once and used both while storing is off and after the cache is
		// cleared.
		String strGet = WebApp.soap(WebApp.performJob("H_GetSession", "get", "<get><cached/></get>"));
		try
		{
			String r = admin("<jobDesignerAdmin action=\"setServletConfig\" storeSession=\"No\"/>");
			assertTrue(r, r.contains(jobReturn("The Store Session parameter was set to: false", 0)));
			r = admin(WebApp.performJob("H_PutSession", "put", "<put><sid/><secret>s4</secret></put>"));
			Matcher m = Pattern.compile("<sid>([^<]+)</sid>").matcher(r);
			assertTrue(r, m.find());
			r = WebApp.post("/fileconfig?JDSessionID=" + m.group(1), "text/xml",
				Collections.singletonMap("Handler", "CLASS:com.milavik.de.contact.servers.JobDesignerHandler"), strGet).body;
			// With storing off, the session written by H_PutSession is not found, so cached stays
			// empty.
			assertTrue(r, r.contains("<get><cached/></get>"));

			// An action with no attributes changes nothing and returns value 1.
			r = admin("<jobDesignerAdmin action=\"setServletConfig\"/>");
			assertTrue(r, r.contains(jobReturn("No servlet config paramaters were specified.", 1)));
		}
		finally
		{
			// Clearing in finally restores session storing even when an assert above fails.
			String r = admin("<jobDesignerAdmin action=\"clearGlobalCache\"/>");
			assertTrue(r, r.contains(jobReturn("Global cache was cleared.", 0)));
		}
		String r = admin(WebApp.performJob("H_PutSession", "put", "<put><sid/><secret>s5</secret></put>"));
		Matcher m = Pattern.compile("<sid>([^<]+)</sid>").matcher(r);
		assertTrue(r, m.find());
		r = WebApp.post("/fileconfig?JDSessionID=" + m.group(1), "text/xml",
			Collections.singletonMap("Handler", "CLASS:com.milavik.de.contact.servers.JobDesignerHandler"), strGet).body;
		// After the clear, the session is stored again and the next request finds s5.
		assertTrue(r, r.contains("<get><cached><secret>s5</secret></cached></get>"));
	}

	/** getNSCFG: the NetServer config (ns.xml) with its placeholders filled in: the engine config and the app config's loaders. */
	@Test
	public void getNSCFG() throws Exception
	{
		String r = admin("<jobDesignerAdmin action=\"getNSCFG\"/>");
		assertTrue(r, r.contains("<jobReturn><whiteboard><netserver>"));
		assertTrue(r, r.contains("<deconfig>src/main/webapp/WEB-INF/de/config.xml</deconfig>"));
		assertTrue(r, r.contains("<loader><app>de</app><class>com.milavik.de.contact.loaders.XMLFileLoader</class>"));
		// The reply must contain the configured paths and loaders, and success is value 0.
		assertTrue(r, r.contains("<description>NSCFG was retrieved</description><value>0</value>"));
	}

	/** evalInvokeJob: what an InvokeJob of that config would run on that whiteboard. */
	@Test
	public void evalInvokeJob() throws Exception
	{
		String r = admin("<jobDesignerAdmin action=\"evalInvokeJob\" whiteboardNode=\"order\"><config><sourceNode>invokeJob</sourceNode></config>"
			+ "<order><invokeJob><jobName>{$XPATH://target}</jobName><whiteboardNode>target</whiteboardNode><async>yes</async></invokeJob>"
			+ "<target>H_Designer</target></order></jobDesignerAdmin>");
		assertTrue(r, r.contains("<jobReturn><whiteboard><appName>de</appName><jobName>H_Designer</jobName><whiteboardNode>target</whiteboardNode>"
			+ "<async>true</async></whiteboard><description>Job Execution was evaluated</description><value>0</value></jobReturn>"));
	}

	/** deployJob writes the job into the client's job folder, and the next request runs it; no name may leave the folder. */
	@Test
	public void deployJob() throws Exception
	{
		File file = new File(JOBS + "H_AdminDeployed.xml");
		try
		{
			String r = admin("<jobDesignerAdmin action=\"deployJob\" jobName=\"H_AdminDeployed\">" + job("H_AdminDeployed", "deployed") + "</jobDesignerAdmin>");
			assertTrue(r, r.contains(jobReturn("Successfully deployed H_AdminDeployed", 0)));
			// The deployed job runs on the next request with no cache clear between.
			r = admin(WebApp.performJob("H_AdminDeployed", "order", "<order/>"));
			assertTrue(r, r.contains("<order><status>deployed</status></order>"));

			// A name with ../ is rejected with value 999, and no file may appear outside the
			// folder.
			r = admin("<jobDesignerAdmin action=\"deployJob\" jobName=\"../H_Outside\">" + job("H_Outside", "x") + "</jobDesignerAdmin>");
			assertTrue(r, r.contains(jobReturn("Invalid job name: ../H_Outside", 999)));
			assertFalse(new File(JOBS + "../H_Outside.xml").exists());
		}
		finally
		{
			// Delete in finally keeps the job folder unchanged for later runs.
			file.delete();
		}
	}
}
