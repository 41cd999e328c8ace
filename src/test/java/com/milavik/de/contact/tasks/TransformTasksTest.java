package com.milavik.de.contact.tasks;

import static com.milavik.test.WebApp.runJob;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.dom4j.Document;
import org.junit.Test;

/**
 * The transform and load tasks, and the XSLT extensions and com.milavik.api called from the XSL
 * files (WEB-INF/de/xsl) that TransformNodeEx runs; each posted to its T_ job in the web app.
 */
public class TransformTasksTest
{
	static final String XSL = "src/main/webapp/WEB-INF/de/xsl/";
	static final String ORDER = "<order><name>Smith</name><fee>250</fee><discount>100.5</discount><line price=\"2\"/><line price=\"3\"/></order>";

	/** Runs T_TransformNodeEx on the order with the transform configured by the xform children; the result is in //request/t/result. */
	static Document transform(String xform, String more) throws Exception
	{
		return runJob("T_TransformNodeEx", "<t>" + ORDER + more + "<xform><sourceNode>//request/t/order</sourceNode>" + xform
			+ "<targetNode>//request/t/result</targetNode></xform></t>");
	}

	@Test
	public void transformNode() throws Exception
	{
		assertEquals("5", runJob("T_TransformNode", ORDER).valueOf("//request/summary/total"));
	}

	/** T_Order.xsl sums up the order and calls the XSLT extensions AWDExtension, Math and Rot13Enc and com.milavik.api. */
	@Test
	public void transformNodeExFromFile() throws Exception
	{
		Document wb = transform("<xsltFileName>" + XSL + "T_Order.xsl</xsltFileName>", "");
		assertEquals("2", wb.valueOf("//result/summary/lines"));
		assertEquals("5", wb.valueOf("//result/summary/total"));
		assertEquals("2024-01-02", wb.valueOf("//result/summary/awd/date"));
		assertEquals("Smith", wb.valueOf("//result/summary/awd/name"));
		assertEquals("de", wb.valueOf("//result/summary/awd/client"));
		assertEquals("1,149.50", wb.valueOf("//result/summary/amount"));
		assertEquals("FZVGU", wb.valueOf("//result/summary/rot13"));
		assertEquals("2024-01-02", wb.valueOf("//result/summary/api/date"));
		assertEquals("Smith", wb.valueOf("//result/summary/api/name"));
		assertEquals("2 lines", wb.valueOf("//result/summary/api/lines"));
	}

	@Test
	public void transformNodeExFromWhiteboardNode() throws Exception
	{
		Document wb = transform("<xsltSourceNode>//request/t/xsl</xsltSourceNode>", "<xsl><![CDATA[<xsl:stylesheet version=\"1.0\" "
			+ "xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:template match=\"/\"><hello><xsl:value-of select=\"//order/name\"/>"
			+ "</hello></xsl:template></xsl:stylesheet>]]></xsl>");
		assertEquals("Smith", wb.valueOf("//result/hello"));
	}

	@Test
	public void transformNodeExFromCache() throws Exception
	{
		// the first run keeps the factory of the file under an alias; the second names only the alias
		transform("<xsltFileName alias=\"T_ORDER_CUSTOMER\">" + XSL + "T_OrderCached.xsl</xsltFileName>", "");
		assertEquals("Smith", transform("<xsltFileName>T_ORDER_CUSTOMER</xsltFileName>", "").valueOf("//result/customer"));
	}

	@Test
	public void flatFileToXML() throws Exception
	{
		File rip = File.createTempFile("T_rip", ".rip");
		rip.deleteOnExit();
		File img = new File(rip.getPath() + ".img");
		img.deleteOnExit();
		Files.writeString(rip.toPath(), "@@BEGIN\n@@KEY ACTION=F,UNIT=SALES,FOLD=F100\n@@LOB NAME=\"Smith, J\",AGE=42\n@@BEGIN\n@@KEY ACTION=S\n@@FILE=" + img.getPath()
			+ "\nscan 1\n@@END\n@@KEY ACTION=C,CASETYPE=LOAN\n@@END\n@@END\n");
		Document wb = runJob("T_FlatFileToXML", "<rip><file>" + rip.getPath() + "</file></rip>");
		assertEquals("SALES", wb.valueOf("//rip/folder/businessArea"));
		assertEquals("F100", wb.valueOf("//rip/folder/folder"));
		assertEquals("Smith, J", wb.valueOf("//rip/folder/fieldGroup/field[name='NAME']/value"));
		// the image lines after @@FILE go to that file, and the case after it is parsed
		assertEquals("scan 1\n", Files.readString(img.toPath()));
		assertEquals("LOAN", wb.valueOf("//rip/folder/case/workType"));

		// an image file that can't be written fails the parse, so no part of the folder is added
		Files.writeString(rip.toPath(), "@@BEGIN\n@@KEY ACTION=F,UNIT=SALES,FOLD=F100\n@@BEGIN\n@@KEY ACTION=S\n@@FILE=" + new File(img.getPath(), "x.img")
			+ "\nscan 1\n@@END\n@@END\n");
		wb = runJob("T_FlatFileToXML", "<rip><file>" + rip.getPath() + "</file></rip>");
		assertEquals(0, wb.selectNodes("//rip/folder").size());
	}

	@Test
	public void loadWhiteboard() throws Exception
	{
		File xml = File.createTempFile("T_load", ".xml");
		xml.deleteOnExit();
		Files.writeString(xml.toPath(), "<items><item id=\"1\">{$XPATH://request/load/who}</item><item id=\"2\">b</item><other/></items>");
		Document wb = runJob("T_LoadWhiteboard", "<load><file>" + xml.getPath() + "</file><who>Jones</who></load>");
		assertEquals(2, wb.selectNodes("//load/loaded/item").size());
		assertEquals("Jones", wb.valueOf("//load/loaded/item[@id='1']"));
	}
}
