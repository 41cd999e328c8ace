/*
 * Posts each T_ job with a small whiteboard to the one web app that WebApp starts per JVM, then
 * checks nodes of the returned whiteboard. Most tests read the reply parsed by runJob;
 * multiPartFormatter keeps the raw text from postJob. The tests share that app and the DELoader2
 * logger. contactTraceLevel changes the logger and runs the job a second time, so the configured
 * level is back before it returns.
 */
package com.milavik.de.contact.tasks;

import static com.milavik.test.WebApp.postJob;
import static com.milavik.test.WebApp.runJob;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.milavik.deloader.DELoader2;

import org.dom4j.Document;
import org.junit.Test;

/**
 * The whiteboard, flow and text tasks and the expression macros, each run as a step of its
 * T_ job (WEB-INF/de/jobs) posted to the web app. Jobs whose result is a return code record it
 * with a following step in //request/rc and //request/desc ($LASTTASKRC, $LASTTASKDESCRIPTION).
 */
public class WhiteboardTasksTest
{
	@Test
	public void setNodeValue() throws Exception
	{
		// One job makes two edits: it replaces the status text and builds ref from the id, so 7
		// gives "7-A".
		Document wb = runJob("T_SetNodeValue", "<order><id>7</id><status>new</status></order>");
		assertEquals("shipped", wb.valueOf("//request/order/status"));
		assertEquals("7-A", wb.valueOf("//request/order/ref"));
	}

	@Test
	public void setAttribute() throws Exception
	{
		assertEquals("open", runJob("T_SetAttribute", "<order><id>7</id></order>").valueOf("//request/order/@state"));
	}

	@Test
	public void setNodeName() throws Exception
	{
		assertEquals("<order><state>new</state></order>",
			runJob("T_SetNodeName", "<order><status>new</status></order>").selectSingleNode("//request/order").asXML());
	}

	@Test
	public void moveNode() throws Exception
	{
		assertEquals("<order><basket/><items><item>a</item><item>b</item></items></order>",
			runJob("T_MoveNode", "<order><basket><item>a</item><item>b</item></basket></order>").selectSingleNode("//request/order").asXML());
	}

	@Test
	public void cleanupWhiteboard() throws Exception
	{
		// Both card elements go, the one before id and the one after it, while id keeps its place.
		assertEquals("<order><id>3</id></order>",
			runJob("T_CleanupWhiteboard", "<order><card>1</card><id>3</id><card>2</card></order>").selectSingleNode("//request/order").asXML());
	}

	@Test
	public void decisionObject() throws Exception
	{
		// An amount of 150 gives return code 0. The next test covers 50, which gives 1, and a
		// missing amount, which gives 2.
		assertEquals("0", runJob("T_DecisionObject", "<order><amount>150</amount></order>").valueOf("//request/rc"));
	}

	@Test
	public void decisionObjectNoMatchAndNoSource() throws Exception
	{
		assertEquals("1", runJob("T_DecisionObject", "<order><amount>50</amount></order>").valueOf("//request/rc"));
		assertEquals("2", runJob("T_DecisionObject", "<order/>").valueOf("//request/rc"));
	}

	@Test
	public void multDecision() throws Exception
	{
		assertEquals("20", runJob("T_MultDecision", "<order><region>US</region></order>").valueOf("//request/rc"));
	}

	@Test
	public void multDecisionNoMatchAndNoSource() throws Exception
	{
		// ASIA matches no branch and yields 996; a whiteboard without region yields 997, so the
		// two failure codes stay distinct.
		assertEquals("996", runJob("T_MultDecision", "<order><region>ASIA</region></order>").valueOf("//request/rc"));
		assertEquals("997", runJob("T_MultDecision", "<order/>").valueOf("//request/rc"));
	}

	@Test
	public void setReturnValue() throws Exception
	{
		Document wb = runJob("T_SetReturnValue", "<result><code>42</code><text>answer</text></result>");
		assertEquals("42", wb.valueOf("//request/rc"));
		assertEquals("answer", wb.valueOf("//request/desc"));
	}

	@Test
	public void setReturnValueEx() throws Exception
	{
		Document wb = runJob("T_SetReturnValueEx", "<order><line/><line/><line/></order>");
		assertEquals("3", wb.valueOf("//request/rc"));
		assertEquals("3 lines", wb.valueOf("//request/desc"));
	}

	@Test
	public void eventObject() throws Exception
	{
		// The clock is read around the whole request, so the 300 ms timeout from the whiteboard is
		// a lower bound on the elapsed time.
		long start = System.currentTimeMillis();
		Document wb = runJob("T_EventObject", "<eventObject><timeout>300</timeout></eventObject>");
		assertTrue(System.currentTimeMillis() - start >= 300);
		assertEquals("Wait Successful", wb.valueOf("//request/desc"));
	}

	@Test
	public void wsdlRequest() throws Exception
	{
		assertEquals("http://localhost:8080/de/service", runJob("T_WSDLRequest", "<x/>").valueOf("/websrvXML/httpRequest/url"));
	}

	@Test
	public void contactTraceLevel() throws Exception
	{
		// from the whiteboard: errors only; without it, the configured EW again
		runJob("T_ContactTraceLevel", "<contactTraceLevel><traceFlags>E</traceFlags></contactTraceLevel>");
		// After the E flags from the whiteboard, level 4 is off; running the job with no
		// contactTraceLevel node turns it on again.
		assertFalse(DELoader2.getLogger().isOn(4));
		runJob("T_ContactTraceLevel", "<x/>");
		assertTrue(DELoader2.getLogger().isOn(4));
	}

	@Test
	public void xmlFromText() throws Exception
	{
		assertEquals("1", runJob("T_XMLFromText", "<note><text>&lt;a&gt;&lt;b&gt;1&lt;/b&gt;&lt;/a&gt;</text></note>").valueOf("//request/note/parsed/a/b"));
	}

	@Test
	public void xmlToText() throws Exception
	{
		// valueOf returns text, so equality here shows the order element was serialised into
		// orderText as a string, not copied as child nodes.
		assertEquals("<order><id>1</id></order>", runJob("T_XMLToText", "<order><id>1</id></order>").valueOf("//request/orderText"));
	}

	@Test
	public void xmlToStream() throws Exception
	{
		Document wb = runJob("T_XMLToStream", "<acct><acctName>ACME</acctName><line><item>A1</item></line><line><item>B2</item></line></acct>");
		// The view is fixed width: ACME padded to 10 characters, then 00001 (5), A1 padded to 4
		// and B2 padded to 4. 10 + 5 + 4 + 4 = 23, the requestLength checked below.
		assertEquals("ACME      00001A1  B2  ", wb.valueOf("//request/acct/hmView[@viewName='ACCTVIEW']/request"));
		assertEquals("23", wb.valueOf("//request/acct/hmView/requestLength"));
	}

	@Test
	public void multiPartFormatter() throws Exception
	{
		// The raw reply is kept so the CDATA wrapper and the CRLF line ends can be compared
		// character for character.
		String body = postJob("T_MultiPartFormatter", "<form><httpRequest><targetNode>//request/mime</targetNode><boundary>XYZ</boundary>"
			+ "<parts><part><contentDisposition>form-data; name=\"doc\"</contentDisposition><contentType>text/xml</contentType>"
			+ "<sourceNode>//doc</sourceNode></part></parts></httpRequest><doc><a>1</a></doc></form>");
		assertTrue(body, body.contains("<mime><![CDATA[--XYZ \r\nContent-Disposition: form-data; name=\"doc\"\r\nContent-Type: text/xml\r\n\r\n"
			+ "<doc><a>1</a></doc>\r\n--XYZ--]]></mime>"));
	}

	@Test
	public void eCommConfigReader() throws Exception
	{
		Document wb = runJob("T_ECommConfigReader", "<x/>");
		assertEquals("de", wb.valueOf("//request/cfg/client"));
		assertEquals("de", wb.valueOf("//request/cfg/DEFAULT_CLIENT"));
	}

	@Test
	public void macros() throws Exception
	{
		Document wb = runJob("T_Macros", "<in><name>Smith</name><flag>Y</flag><text>hello</text><calendar><businessDays>"
			+ "<monday>Y</monday><tuesday>Y</tuesday><wednesday>Y</wednesday><thursday>Y</thursday><friday>Y</friday>"
			+ "</businessDays></calendar></in>");
		assertEquals("Smith", wb.valueOf("//out/xpath"));
		assertEquals("de", wb.valueOf("//out/appcfg"));
		assertEquals(System.getProperty("java.specification.version"), wb.valueOf("//out/infocfg"));
		assertEquals("hello", wb.valueOf("//out/cache"));
		assertEquals("2024-03-15", wb.valueOf("//out/date"));
		// Saturday 16 March 2024 moves on to the next business day
		assertEquals("3/18/2024", wb.valueOf("//out/workdate"));
		assertEquals("yes", wb.valueOf("//out/if"));
		// The key is only checked for its DES: prefix. The encrypt and awdencrypt values only have
		// to differ from the plain name, while their decrypted forms must match it again.
		assertTrue(wb.valueOf("//out/key").startsWith("DES:"));
		assertNotEquals("Smith", wb.valueOf("//out/encrypt"));
		assertEquals("Smith", wb.valueOf("//out/decrypt"));
		assertNotEquals("Smith", wb.valueOf("//out/awdencrypt"));
		assertEquals("Smith", wb.valueOf("//out/awddecrypt"));
		assertNotEquals("", wb.valueOf("//out/sid"));
		// sid and sessionid must be the same non-empty value.
		assertEquals(wb.valueOf("//out/sid"), wb.valueOf("//out/sessionid"));
		assertEquals("Y", wb.valueOf("//out/globalcachevalue"));
		assertEquals("T_Macros", wb.valueOf("//out/jobname"));
	}
}
