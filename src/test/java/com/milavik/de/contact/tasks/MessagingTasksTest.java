/*
 * Runs each messaging job through NetworkTasksTest.run, which posts the request XML to the web app
 * and hands back the whiteboard's root element. Mail and SNMP tests start their own local peer
 * first and stop it in a finally block. The MQ test relies on queue state that persists between
 * jobs, so its three jobs must run in order. Assertions read both the whiteboard and what the peer
 * received.
 */
package com.milavik.de.contact.tasks;

import static com.milavik.de.contact.tasks.NetworkTasksTest.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dstawd.ecomm.util.StorageUtils;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.dom4j.Element;
import org.junit.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * The messaging tasks as steps of jobs posted to the running web app: mail through
 * GreenMail, MQ through the stand-in queue manager, an SNMP trap to a local listener and the eComm alert
 * lines. Each job's Rc step records the task's return code (rc) and description (desc).
 */
public class MessagingTasksTest
{
	@Test
	public void sendMailIsReadBackByReceiveMail() throws Exception
	{
		// GreenMail picks the ports here, so the test reads them back from getSmtp() and getPop3()
		// instead of fixing them.
		GreenMail mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3));
		mail.start();
		try
		{
			// The job logs in as clerk with password secret, so this account must exist before
			// either job runs.
			mail.setUser("clerk@localhost", "clerk", "secret");
			// ReceiveMail's POP3 session takes its port from the system properties
			System.setProperty("mail.pop3.port", String.valueOf(mail.getPop3().getPort()));

			// The request names no sender, so the from address checked later must come from the
			// job itself.
			Element wb = run("M_SendMail", "<request><mail><serverPort>" + mail.getSmtp().getPort() + "</serverPort><message>"
				+ "<to>clerk@localhost</to><subject>Statement 42</subject><contentType>multipart/mixed</contentType><messageParts>"
				+ "<part><contentType>text/plain</contentType><body>Your statement\nis ready.</body></part>"
				+ "<part><contentType>application/octet-stream; name=statement.bin</contentType><attachment>AQIDBA==</attachment></part>"
				+ "</messageParts></message></mail></request>");
			assertEquals("0", wb.valueOf("//rc"));

			// storeincache="Y" makes ReceiveMail put the attachment in the cache as an image
			// element with a keyName instead of inline.
			wb = run("M_ReceiveMail", "<request><mail storeincache=\"Y\"><userID>clerk</userID><password>secret</password></mail></request>");
			assertEquals("0", wb.valueOf("//rc"));
			Element msg = (Element) wb.selectSingleNode("//mail/message");
			assertEquals("de@localhost", msg.valueOf("from"));
			assertEquals("Statement 42", msg.valueOf("subject"));
			assertEquals("Your statement\nis ready.", msg.valueOf("messageParts/part[1]/body"));
			// the attachment went to the cache under its name
			assertEquals("statement.bin", msg.valueOf("messageParts/part[2]/image/@name"));
			// The key read from the whiteboard is the only link between the mail and the cached
			// bytes.
			Object data = StorageUtils.getStoredData(null, msg.valueOf("messageParts/part[2]/image/keyName"));
			assertArrayEquals(new byte[] { 1, 2, 3, 4 }, ((ByteArrayOutputStream) data).toByteArray());

			// the mail read was deleted
			wb = run("M_ReceiveMail", "<request><mail><userID>clerk</userID><password>secret</password></mail></request>");
			// An empty mailbox gives rc 1 rather than 0.
			assertEquals("1", wb.valueOf("//rc"));
			assertEquals("No Mail was found", wb.valueOf("//desc"));

			// an empty attachment is read as empty
			GreenMailUtil.sendAttachmentEmail("clerk@localhost", "bank@localhost", "Empty", "See attached", new byte[0],
				"application/octet-stream", "empty.bin", "empty", mail.getSmtp().getServerSetup());
			wb = run("M_ReceiveMail", "<request><mail><userID>clerk</userID><password>secret</password></mail></request>");
			// Without storeincache, part 2 stays an attachment element rather than an image.
			assertEquals("empty.bin", wb.valueOf("//mail/message/messageParts/part[2]/attachment/@name"));
			assertEquals("", wb.valueOf("//mail/message/messageParts/part[2]/attachment"));
		}
		finally
		{
			// Clearing the property keeps later tests from reusing this run's dynamic POP3 port.
			System.clearProperty("mail.pop3.port");
			mail.stop();
		}
	}

	@Test
	public void mqMessagePutByOneJobIsReadByTheNext() throws Exception
	{
		// Both jobs share this config, so they address the same queue and wait up to 500 for a
		// message.
		String strConfig = "<mqConfig><queueName>ORDERS</queueName><wait>500</wait></mqConfig>";

		Element wb = run("M_WriteMQMessage", "<request>" + strConfig + "<mqMessage><order id=\"5\"><qty>3</qty></order></mqMessage></request>");
		assertEquals("Message sent successfully", wb.valueOf("//desc"));

		wb = run("M_ReadMQMessage", "<request>" + strConfig + "</request>");
		assertEquals("Message read successfully", wb.valueOf("//desc"));
		// The path is relative to the root, so mqReply lands directly under the whiteboard's root.
		assertEquals("3", wb.valueOf("mqReply/mqMessage/order[@id='5']/qty"));

		// the queue is empty now: the wait runs out
		wb = run("M_ReadMQMessage", "<request>" + strConfig + "</request>");
		// An empty queue counts as success, with rc 0.
		assertEquals("0", wb.valueOf("//rc"));
		assertEquals("No Messages to retrieve", wb.valueOf("//desc"));
	}

	@Test
	public void snmpClientSendsTheTrap() throws Exception
	{
		// the listener at the host and port of the job's config
		BlockingQueue<CommandResponderEvent<?>> traps = new LinkedBlockingQueue<CommandResponderEvent<?>>();
		// Port 16162 must match the job's SNMP config, or the trap never reaches this listener.
		Snmp snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getByName("localhost"), 16162)));
		snmp.addCommandResponder(new CommandResponder()
		{
			public <A extends Address> void processPdu(CommandResponderEvent<A> event)
			{
				// processPdu runs on the SNMP4J listener thread, so the blocking queue hands each
				// event to the test thread.
				traps.add(event);
			}
		});
		// Listening must start before the job runs, or the UDP trap is dropped.
		snmp.listen();
		try
		{
			Element wb = run("M_SNMPClient", "<request><snmpTrap><trapNumber>7</trapNumber>"
				+ "<variable><OID>1.3.6.1.4.1.9999.1.2</OID><type>2</type><value>42</value></variable></snmpTrap></request>");
			assertEquals("0", wb.valueOf("//rc"));

			// poll returns null after 10 seconds without a trap, which fails at assertNotNull.
			CommandResponderEvent<?> event = traps.poll(10, TimeUnit.SECONDS);
			assertNotNull(event);
			// For a v1 trap the security name is the community string.
			assertEquals("de-traps", new String(event.getSecurityName()));
			PDUv1 pdu = (PDUv1) event.getPDU();
			assertEquals("1.3.6.1.4.1.9999.1", pdu.getEnterprise().toDottedString());
			// Generic trap 6 is enterpriseSpecific, so the specific trap carries trapNumber 7 from
			// the request.
			assertEquals(6, pdu.getGenericTrap());
			assertEquals(7, pdu.getSpecificTrap());
			// the config's variable first, then the whiteboard's
			assertEquals("[1.3.6.1.4.1.9999.1.1 = decision engine, 1.3.6.1.4.1.9999.1.2 = 42]", pdu.getVariableBindings().toString());
		}
		finally
		{
			// Closing releases UDP port 16162 for later runs.
			snmp.close();
		}
	}

	@Test
	public void ecSnmpWritesTheAlertLines() throws Exception
	{
		// Only the trap number comes from the request; the error text comes from the job.
		Element wb = run("M_ecSNMP", "<request><alert><snmpTrapNum>3</snmpTrapNum></alert></request>");

		assertEquals("0", wb.valueOf("//rc"));
		assertEquals("ERROR 100: Host not available", wb.valueOf("//alert/errorLine"));
		// The pager line prefixes the error line with TRAP and the snmpTrapNum.
		assertEquals("TRAP 3 ERROR 100: Host not available", wb.valueOf("//alert/pagerLine"));
		assertEquals("true", wb.valueOf("//alert/sendSNMPTrap"));
	}
}
