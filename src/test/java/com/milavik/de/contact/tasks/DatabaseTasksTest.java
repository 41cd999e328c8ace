package com.milavik.de.contact.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.milavik.test.WebApp;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DatabaseObject, GetInit, GetObject and JdbcAdmin as steps of jobs posted to the web app, against
 * database de (the GetInit and GetObject rows are the seed rows of src/main/sql).
 * Each job reports its task's return code in //request/returnCode.
 */
public class DatabaseTasksTest
{
	static final String DRIVER = "<driverName>org.mariadb.jdbc.Driver</driverName><dataSource>jdbc:mariadb://localhost:3306/</dataSource>"
		+ "<connectString>de</connectString><userID>de</userID><password>de</password>";

	/** Table d_item with the rows 1 bolt and 2 nut. */
	@BeforeClass
	public static void items() throws Exception
	{
		try (Connection con = DriverManager.getConnection("jdbc:mariadb://localhost:3306/de", "de", "de");
			Statement st = con.createStatement())
		{
			st.executeUpdate("CREATE TABLE IF NOT EXISTS d_item (ID INT PRIMARY KEY, NAME VARCHAR(20))");
			st.executeUpdate("DELETE FROM d_item");
			st.executeUpdate("INSERT INTO d_item VALUES (1, 'bolt'), (2, 'nut')");
		}
	}

	/**
	 * Posts the request to the job; returns the whiteboard's request element, which holds the
	 * posted request and the returnCode and description of the job.
	 */
	static Element run(String strJob, String strRequest) throws Exception
	{
		return (Element)WebApp.runJob(strJob, strRequest).selectSingleNode("//requestInfo/request");
	}

	static String text(Element el, String strXPath)
	{
		return el.valueOf(strXPath);
	}

	/** A statement and a stored procedure with a parameter by DriverManager, then a JNDI DataSource. */
	@Test
	public void databaseObject() throws Exception
	{
		Element req = run("D_DatabaseObject", "<request>"
			+ "<databaseObject version=\"1.1\">" + DRIVER
			+ "<sql><statement>select ID, NAME from d_item order by ID</statement></sql>"
			+ "<storedProcedure><name>sp_getJobByName</name><parm><type>VarChar</type><value>D_DbJob</value></parm></storedProcedure>"
			+ "<sql><statement>select CAST(NULL AS DECIMAL(5,2)) AS D, CAST(1.5 AS DOUBLE) AS F</statement></sql>"
			+ "</databaseObject>"
			+ "<databaseObject version=\"1.1\"><connectString>java:comp/env/jdbc/DEDB</connectString>"
			+ "<sql><statement>select NAME from d_item where ID = 2</statement></sql></databaseObject>"
			+ "</request>");
		assertEquals(req.asXML(), "0", text(req, "returnCode"));
		assertEquals("bolt,nut", text(req, "request/databaseObject[1]/sql/results/row[1]/NAME") + "," + text(req, "request/databaseObject[1]/sql/results/row[2]/@NAME"));
		assertEquals("9001", text(req, "request/databaseObject[1]/storedProcedure/results/row/ID"));
		// a NULL decimal is empty, a double is read
		assertEquals("|1.5", text(req, "request/databaseObject[1]/sql[2]/results/row/D") + "|" + text(req, "request/databaseObject[1]/sql[2]/results/row/F"));
		assertEquals("nut", text(req, "request/databaseObject[2]/sql/results/row/NAME"));
	}

	/** A rolled back insert is gone, a committed one stays. */
	@Test
	public void databaseObjectTransactions() throws Exception
	{
		Element req = run("D_DatabaseObject", "<request>"
			+ "<databaseObject version=\"1.1\" beginTransaction=\"Y\" rollback=\"Y\">" + DRIVER
			+ "<sql><statement>insert into d_item values (3, 'washer')</statement></sql></databaseObject>"
			+ "<databaseObject version=\"1.1\" beginTransaction=\"Y\" commit=\"Y\">" + DRIVER
			+ "<sql><statement>insert into d_item values (4, 'screw')</statement></sql></databaseObject>"
			+ "<databaseObject version=\"1.1\">" + DRIVER
			+ "<sql><statement>select ID from d_item where ID > 2</statement></sql>"
			+ "<sql><statement>delete from d_item where ID > 2</statement></sql></databaseObject>"
			+ "<databaseObject version=\"1.1\" beginTransaction=\"Y\" commit=\"Y\"><connectString>NSPOOL:DEPOOL</connectString>"
			+ "<sql><statement>select ID from d_item</statement></sql></databaseObject>"
			+ "</request>");
		assertEquals(req.asXML(), "0", text(req, "returnCode"));
		assertTrue(text(req, "description"), text(req, "description").contains("Transaction Rolledback | Beginning Transaction Query Successful Transaction Committed"));
		assertEquals(1, req.selectNodes("request/databaseObject[3]/sql[1]/results/row").size());
		assertEquals("4", text(req, "request/databaseObject[3]/sql[1]/results/row/ID"));
		Element pool = (Element)run("D_JdbcAdmin", "<request><jdbcManager action=\"getStatus\"/></request>").selectSingleNode("request/jdbcManager/status/dataSet[@name='DEPOOL']");
		assertEquals("1|1", text(pool, "poolSize") + "|" + text(pool, "connections/available/@size"));
	}

	@Test
	public void databaseObjectFailingStatement() throws Exception
	{
		Element req = run("D_DatabaseObject", "<request><databaseObject version=\"1.1\">" + DRIVER
			+ "<storedProcedure><name>d_no_such_procedure</name></storedProcedure></databaseObject></request>");
		assertEquals("998", text(req, "returnCode"));
		assertTrue(text(req, "description"), text(req, "description").contains("d_no_such_procedure does not exist"));
	}

	@Test
	public void getInit() throws Exception
	{
		Element req = run("D_GetInit", "<request><getInit><sourceNode>//request/AWD</sourceNode><database>" + DRIVER + "</database></getInit>"
			+ "<AWD><userID>DE</userID><config all=\"Y\"/></AWD></request>");
		assertEquals(req.asXML(), "0", text(req, "returnCode"));
		Element awd = (Element)req.selectSingleNode("request/AWD");
		assertEquals("Missouri", text(awd, "dictionary/field[@name='STATE']/valueDomain/dataElement[value='MO']/description"));
		assertEquals("Claims processing", text(awd, "businessAreas/businessArea[@name='CLAIMS']/description"));
		assertEquals("Update", text(awd, "businessAreas/businessArea/types/type[@name='NEWCLAIM']/permission"));
		assertEquals("Jane", text(awd, "users/user[@userID='JCLERK']/firstName"));
		assertEquals("quality", text(awd, "queues/queue[@name='CLMQUAL']/@type"));
		assertNotNull(awd.selectSingleNode("suspendReasons/suspendReason[@name='WAITDOCS']"));
		assertEquals("Y|N|50", text(awd, "userPrivileges/changePriority") + "|" + text(awd, "userPrivileges/clone") + "|" + text(awd, "userPrivileges/securityLevel"));
		assertEquals("/awd/screens", text(awd, "options/customScreenPath"));
	}

	@Test
	public void getObject() throws Exception
	{
		Element req = run("D_GetObject", "<request><getObject><sourceNode>//request/DST</sourceNode><database>" + DRIVER + "</database></getObject>"
			+ "<DST><AWD><userID>DE</userID><password>secret</password>"
			+ "<source id=\"2024-01-15-09.31.00.000000O01\"/><transaction id=\"2024-01-15-09.30.00.000000T01\" history=\"Y\"/></AWD></DST></request>");
		assertEquals(req.asXML(), "0", text(req, "returnCode"));
		Element tx = (Element)req.selectSingleNode("request/DST/AWD/transaction");
		assertNull(req.selectSingleNode("request/DST/AWD/password"));
		assertEquals("TIFF|claimform-1001.tif|2", text(req, "request/DST/AWD/source/format") + "|" + text(req, "request/DST/AWD/source/name") + "|" + text(req, "request/DST/AWD/source/pageCount"));
		assertEquals("CLAIMS|NEWCLAIM|DE|P-1001|C-77", text(tx, "businessArea") + "|" + text(tx, "type") + "|" + text(tx, "lockedBy")
			+ "|" + text(tx, "POLICYNUM") + "|" + text(tx, "CLAIMNUM"));
		assertEquals("Y", text(tx, "workFlow/workStep[@status='REVIEW']/@next"));
		assertEquals("Pat Doe|555-0199", text(tx, "CLAIMANT") + "|" + text(tx, "PHONE_002"));
		assertEquals("Created", text(tx, "history/systemEvent/workStep"));
		assertEquals("Waiting for the police report", text(tx, "history/comment/text"));
	}

	@Test
	public void jdbcAdmin() throws Exception
	{
		Element req = run("D_JdbcAdmin", "<request>"
			+ "<jdbcManager action=\"addDataset\"><dataset name=\"D_POOL\"><name>D_POOL</name><class>com.milavik.jdbc.Dataset</class>" + DRIVER
			+ "<initPoolSize>2</initPoolSize><maxPoolSize>4</maxPoolSize></dataset></jdbcManager>"
			+ "<jdbcManager action=\"setMaxPoolSize\"><dataset name=\"D_POOL\"><maxPoolSize>6</maxPoolSize></dataset></jdbcManager>"
			+ "<jdbcManager action=\"getStatus\"/></request>");
		assertEquals(req.asXML(), "0", text(req, "returnCode"));
		assertEquals("4", text(req, "request/jdbcManager[1]/status/dataSet[@name='D_POOL']/maxPoolSize"));
		Element pool = (Element)req.selectSingleNode("request/jdbcManager[3]/status/dataSet[@name='D_POOL']");
		assertEquals("2|6|2", text(pool, "poolSize") + "|" + text(pool, "maxPoolSize") + "|" + text(pool, "connections/available/@size"));
		assertNotNull(req.selectSingleNode("request/jdbcManager[3]/status/dataSet[@name='DEPOOL']"));
	}
}
