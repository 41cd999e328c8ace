package com.milavik.de.contact.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;

import org.dom4j.Element;
import org.junit.Test;

/**
 * JavaToCom over the DEToCom stand-in (target/native, found through java.library.path):
 * the whiteboard put through the bridge comes back, and with no ProgID no object is created.
 */
public class JavaToComTest
{
	@Test
	public void whiteboardComesBackThroughTheBridge()
	{
		Element nodeW = DocHelper.createElement("whiteboard");
		nodeW.addElement("name").setText("Smith");
		nodeW.addElement("account").addAttribute("id", "42");
		Object nodeBefore = nodeW.elements().get(0);

		JavaToCom task = new JavaToCom();
		task.restore("Test.Object" + (char)199 + "<config/>");
		ReturnCode rc = task.execute(nodeW);

		assertEquals(0, rc.getCode());
		assertEquals("<whiteboard><name>Smith</name><account id=\"42\"/></whiteboard>", nodeW.asXML());
		// The children were replaced by the copies of the XML GetWhiteboard handed back
		assertNotSame(nodeBefore, nodeW.elements().get(0));
	}

	@Test
	public void noProgIDCreatesNoObject()
	{
		ReturnCode rc = new JavaToCom().execute(DocHelper.createElement("whiteboard"));

		assertEquals(999, rc.getCode());
		assertEquals("Unable to create the COM Object: null", rc.getDescription());
	}
}
