package com.milavik.de.contact.loaders;

import static org.junit.Assert.assertTrue;

import com.milavik.test.WebApp;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Test;

/**
 * Each loader of the engine config (app = request parameter tx) serves a job that sets
 * //request/loadedBy and then, over a link, //request/step2.
 */
public class LoadersTest
{
	static String run(String strApp, String strJob) throws Exception
	{
		return WebApp.post("/fileconfig?tx=" + strApp + "&jobname=" + strJob, "text/xml", null, "<request/>").body;
	}

	static void assertRan(String strApp, String strJob, String strLoadedBy) throws Exception
	{
		String strBody = run(strApp, strJob);
		assertTrue(strBody, strBody.contains("<loadedBy>" + strLoadedBy + "</loadedBy><step2>done</step2>"));
	}

	@Test
	public void xmlFileLoader() throws Exception
	{
		assertRan("xml", "D_XmlJob", "xmlfile");
	}

	@Test
	public void httpLoader() throws Exception
	{
		assertRan("http", "D_HttpJob", "http");
	}

	/** Its url serves no jobs: they come from the URL of the connection factory that jcaJNDIName names. */
	@Test
	public void httpLoaderThroughResourceAdapter() throws Exception
	{
		assertRan("jca", "D_JcaJob", "jca");
	}

	@Test
	public void sqlDatabaseLoader() throws Exception
	{
		assertRan("sql", "D_DbJob", "database");
	}

	@Test
	public void contactDatabaseLoader() throws Exception
	{
		assertRan("contact", "D_DbJob", "database");
	}

	@Test
	public void jd4DatabaseLoader() throws Exception
	{
		assertRan("jd4", "D_Jd4Job", "jd4");
	}

	/** Its XML file loader comes first and has no D_DbJob; its SQL loader has. */
	@Test
	public void multiLoader() throws Exception
	{
		assertRan("multi", "D_DbJob", "database");
	}

	/** A job the app's loader does not find: the SOAP front (/contact) answers with a fault naming it. */
	static void assertNotFound(String strApp, String strJob) throws Exception
	{
		String strBody = WebApp.post("/contact?tx=" + strApp, "text/xml", null, WebApp.soap(WebApp.performJob(strJob, "request", "<request/>"))).body;
		assertTrue(strApp + ": " + strBody, strBody.contains("<Fault><faultstring>Job not found: " + strJob
			+ "</faultstring><faultactor>DecisionEngine</faultactor><detail>Job Execution Failed</detail><faultcode>999</faultcode></Fault>"));
	}

	@Test
	public void notFound() throws Exception
	{
		for (String strApp : new String[] { "xml", "http", "jca", "sql", "contact", "jd4", "multi" })
			assertNotFound(strApp, "D_NoSuchJob");
	}

	/** A job not found is not looked up again until DEClearCache empties the loaders' lists. */
	@Test
	public void missingJobIsRememberedUntilCacheCleared() throws Exception
	{
		try (Connection con = DriverManager.getConnection("jdbc:mariadb://localhost:3306/de", "de", "de");
			Statement st = con.createStatement())
		{
			st.executeUpdate("DELETE FROM de_job WHERE ID = 9101");
			st.executeUpdate("DELETE FROM de_processstep WHERE ID = 9101");
			try
			{
				assertNotFound("sql", "D_LateJob");
				st.executeUpdate("INSERT INTO de_job VALUES (9101, 'D_LateJob', NULL)");
				st.executeUpdate("INSERT INTO de_processstep SELECT 9101, 9101, StepType, TaskOrJobID, 1, ConfigInfo FROM de_processstep WHERE ID = 9001");
				assertNotFound("sql", "D_LateJob");
				run("de", "D_DEClearCache");
				assertTrue(run("sql", "D_LateJob").contains("<loadedBy>database</loadedBy>"));
			}
			finally
			{
				st.executeUpdate("DELETE FROM de_job WHERE ID = 9101");
				st.executeUpdate("DELETE FROM de_processstep WHERE ID = 9101");
			}
		}
	}
}
