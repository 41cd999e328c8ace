package com.milavik.de.contact.tasks;

import static org.junit.Assert.assertEquals;

import com.milavik.test.WebApp;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.Test;

/**
 * JavaToCom (JOBS.md X5) as a step of the X_ jobs posted to the web app, over the DEToCom stand-in
 * (built into the build dir's native folder, found through java.library.path). The Rc step records
 * the code in //request/rc and //request/desc.
 */
public class JavaToComTest
{
	static Document run(String job, String xml) throws Exception
	{
		WebApp.Response resp = WebApp.post("/fileconfig?jobname=" + job, "text/xml", null, xml);
		assertEquals(resp.body, 200, resp.status);
		return DocumentHelper.parseText(resp.body);
	}

	/** JavaToCom empties the whiteboard and refills it from what the bridge's GetWhiteboard hands back. */
	@Test
	public void whiteboardComesBackThroughTheBridge() throws Exception
	{
		Document wb = run("X_JavaToCom", "<account id=\"42\"><name>Smith</name></account>");
		assertEquals("0", wb.valueOf("//request/rc"));
		assertEquals("", wb.valueOf("//request/desc"));
		assertEquals("<account id=\"42\"><name>Smith</name></account>", wb.selectSingleNode("//request/account").asXML());
	}

	@Test
	public void noProgIDCreatesNoObject() throws Exception
	{
		Document wb = run("X_JavaToComNoProgID", "<account/>");
		assertEquals("999", wb.valueOf("//request/rc"));
		assertEquals("Unable to create the COM Object: null", wb.valueOf("//request/desc"));
		assertEquals(1, wb.selectNodes("//request/account").size());
	}
}
