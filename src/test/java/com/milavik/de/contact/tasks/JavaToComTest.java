package com.milavik.de.contact.tasks;

import static com.milavik.test.WebApp.runJob;
import static org.junit.Assert.assertEquals;

import org.dom4j.Document;
import org.junit.Test;

/**
 * JavaToCom as a step of the X_ jobs posted to the web app, over the DEToCom stand-in
 * (built into the build dir's native folder, found through java.library.path). The Rc step records
 * the code in //request/rc and //request/desc.
 */
public class JavaToComTest
{
	/** JavaToCom empties the whiteboard and refills it from what the bridge's GetWhiteboard hands back. */
	@Test
	public void whiteboardComesBackThroughTheBridge() throws Exception
	{
		Document wb = runJob("X_JavaToCom", "<account id=\"42\"><name>Smith</name></account>");
		assertEquals("0", wb.valueOf("//request/rc"));
		assertEquals("", wb.valueOf("//request/desc"));
		assertEquals("<account id=\"42\"><name>Smith</name></account>", wb.selectSingleNode("//request/account").asXML());
	}

	@Test
	public void noProgIDCreatesNoObject() throws Exception
	{
		Document wb = runJob("X_JavaToComNoProgID", "<account/>");
		assertEquals("999", wb.valueOf("//request/rc"));
		assertEquals("Unable to create the COM Object: null", wb.valueOf("//request/desc"));
		assertEquals(1, wb.selectNodes("//request/account").size());
	}
}
