package com.milavik.de.contact.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dstawd.ecomm.util.StorageUtils;
import com.milavik.de.JobCache;
import com.milavik.test.WebApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The cache, orchestration and file tasks as steps of the jobs C_* in WEB-INF/de/jobs, each run by a
 * SOAP performJob posted to the running web app (/contact); the reply carries the whiteboard and the job's return code.
 */
public class CacheFileTasksTest
{
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	/** Runs strJob on the whiteboard strRequest (a request element), as client strClient (tx, null: the default client). */
	static WebApp.Response post(String strJob, String strRequest, String strClient, String strCookie) throws Exception
	{
		WebApp.Response r = WebApp.post("/contact" + ((strClient != null) ? "?tx=" + strClient : ""), "text/xml",
			(strCookie != null) ? Collections.singletonMap("Cookie", strCookie) : null,
			WebApp.soap(WebApp.performJob(strJob, "request", strRequest)));
		assertEquals(r.body, 200, r.status);
		return r;
	}

	static String run(String strJob, String strRequest) throws Exception
	{
		return post(strJob, strRequest, null, null).body;
	}

	/** The end of the reply's jobReturn. */
	static String rc(int iCode, String strDesc)
	{
		return "<description>" + strDesc + "</description><value>" + iCode + "</value></jobReturn>";
	}

	static void assertHas(String strReply, String... astrParts)
	{
		for (String str : astrParts)
			assertTrue(strReply, strReply.contains(str));
	}

	static String putCache(String strKey, String strType, String strMore)
	{
		return "<putCache><sourceNode>//data</sourceNode><keyName>" + strKey + "</keyName><type>" + strType + "</type>" + strMore + "</putCache>";
	}

	static String getCache(String strKey, String strMore)
	{
		return "<getCache><targetNode>//out</targetNode><keyName>" + strKey + "</keyName>" + strMore + "</getCache>";
	}

	/**
	 * PutCache and GetCache: one request caches a node in the global cache, the next reads it back; a missing key or
	 * source node says so.
	 */
	@Test
	public void putCacheThenGetCacheGlobal() throws Exception
	{
		assertHas(run("C_PutCache", "<request><data><v>42</v></data>" + putCache("i6.global", "XML", "") + "</request>"), rc(0, "Item Put in Cache"));
		assertHas(run("C_GetCache", "<request><out/>" + getCache("i6.global", "") + "</request>"),
			"<out><data><v>42</v></data></out>", rc(0, "Item Retrieved from Cache"));

		assertHas(run("C_GetCache", "<request><out/>" + getCache("i6.none", "") + "</request>"), rc(1, "Item Not Found in Cache"));
		assertHas(run("C_PutCache", "<request>" + putCache("i6.none", "XML", "") + "</request>"), rc(1, "Source Node Not Found"));
	}

	/** Keys named after the client (useClientName) are that client's. */
	@Test
	public void putCacheThenGetCachePerClient() throws Exception
	{
		assertHas(post("C_PutCache", "<request><data>text of acme</data>" + putCache("i6.client", "TEXT", "<useClientName>Y</useClientName>") + "</request>", "acme", null).body,
			rc(0, "Item Put in Cache"));
		String strGetClient = "<request><out/>" + getCache("i6.client", "<useClientName>Y</useClientName>") + "</request>";
		assertHas(post("C_GetCache", strGetClient, "acme", null).body, "<out>text of acme</out>", rc(0, "Item Retrieved from Cache"));
		assertHas(post("C_GetCache", strGetClient, "other", null).body, rc(1, "Item Not Found in Cache"));
	}

	/** RemoveCache removes a key (a second time: not found), or deletes the client's whole session. */
	@Test
	public void removeCacheKeyOrSession() throws Exception
	{
		run("C_PutCache", "<request><data>x</data>" + putCache("i6.remove", "TEXT", "") + "</request>");
		String strRemove = "<request><removeCache><keyName>i6.remove</keyName></removeCache></request>";
		assertHas(run("C_RemoveCache", strRemove), rc(0, "Item(s) Removed from Cache"));
		assertHas(run("C_RemoveCache", strRemove), rc(1, "Item(s) Not Found in Cache"));
		assertHas(run("C_GetCache", "<request><out/>" + getCache("i6.remove", "") + "</request>"), rc(1, "Item Not Found in Cache"));

		WebApp.Response r = post("C_PutCacheSession", "<request><sessionID/><data>s</data>"
			+ putCache("i6.gone", "TEXT", "<useGlobalCache>N</useGlobalCache>") + "</request>", null, null);
		String strCookie = r.headers.get("Set-Cookie").get(0).split(";")[0];
		assertHas(post("C_RemoveCache", "<request><removeCache><deleteSession>Y</deleteSession></removeCache></request>", null, strCookie).body,
			rc(0, "Item(s) Removed from Cache"));
		assertHas(post("C_GetCache", "<request><out/>" + getCache("i6.gone", "<useGlobalCache>N</useGlobalCache>") + "</request>", null, strCookie).body,
			"session is null!</description><value>999</value>");
	}

	/** DEClearCache empties the job cache and drops the FILECACHE: and XSLCACHE: entries (LoadersTest: the LOADER: lists). */
	@Test
	public void deClearCache() throws Exception
	{
		for (String strKey : new String[] { "FILECACHE:i6.xml", "XSLCACHE:i6.xsl", "i6.kept" })
			run("C_PutCache", "<request><data>x</data>" + putCache(strKey, "TEXT", "") + "</request>");
		assertTrue(JobCache.getSingleton().contains("de", "C_PutCache"));

		assertHas(run("C_DEClearCache", "<request/>"), rc(0, "Cache successfully cleared"));
		assertFalse(JobCache.getSingleton().contains("de", "C_PutCache"));
		String strKeys = run("C_GetCache", "<request><out/>" + getCache("*", "") + "</request>");
		assertHas(strKeys, "<key>i6.kept</key>", rc(0, "Keys Retrieved from Cache"));
		assertFalse(strKeys, strKeys.contains("FILECACHE:") || strKeys.contains("XSLCACHE:"));
	}

	/** DumpWhiteboard writes the node each dumpWhiteboard node names to its file, or else the plan's source node or the whole whiteboard. */
	@Test
	public void dumpWhiteboard() throws Exception
	{
		File fNode = new File(m_tmp.getRoot(), "node.xml");
		File fAll = new File(m_tmp.getRoot(), "all.xml");
		assertHas(run("C_DumpWhiteboard", "<request><order><id>5</id></order><dumpWhiteboard><fileName>" + fNode + "</fileName>"
			+ "<sourceNode>//order</sourceNode></dumpWhiteboard></request>"), rc(0, "Whiteboard was saved successfully"));
		assertHas(Files.readString(fNode.toPath()), "<order><id>5</id></order>");

		assertHas(run("C_DumpWhiteboard", "<request><dumpFile>" + fAll + "</dumpFile><order/></request>"), rc(0, "Whiteboard was saved successfully"));
		assertHas(Files.readString(fAll.toPath()), "<request><dumpFile>" + fAll + "</dumpFile><order/></request>");

		// the plan's sourceNode names the one node to write
		assertHas(run("C_DumpWhiteboard", "<request><dumpFile>" + fNode + "</dumpFile><dumpNode>//item</dumpNode><item>7</item></request>"), rc(0, "Whiteboard was saved successfully"));
		assertFalse(Files.readString(fNode.toPath()), Files.readString(fNode.toPath()).contains("dumpFile"));
		assertHas(Files.readString(fNode.toPath()), "<item>7</item>");
	}

	/** InvokeJob runs the named job on the named node and reports its return; a missing job or job name says so. */
	@Test
	public void invokeJobSynchronously() throws Exception
	{
		String strReply = run("C_InvokeJob", "<request><time/><invokeJob><jobName>GetTime</jobName><whiteboardNode>//time</whiteboardNode></invokeJob></request>");
		assertTrue(strReply, strReply.matches("(?s).*<time><!\\[CDATA\\[\\d{13}.*"));
		assertHas(strReply, "<description>The GetTime task was executed.</description><value>0</value></jobReturn></invokeJob>",
			rc(0, "The GetTime task was executed."));

		assertHas(run("C_InvokeJob", "<request><invokeJob><jobName>i6.NoSuchJob</jobName></invokeJob></request>"), rc(2, "Job Not Found: i6.NoSuchJob"));
		assertHas(run("C_InvokeJob", "<request><invokeJob><jobName/></invokeJob></request>"), rc(1, "Invalid request format: Job name not defined"));
	}

	/**
	 * InvokeJob async (InvokeJobParser's async) and MultiObjectWait: the job runs on its own thread and MultiObjectWait
	 * waits for its result.
	 */
	@Test
	public void invokeJobAsyncAndMultiObjectWait() throws Exception
	{
		String strReply = run("C_MultiObjectWait", "<request><time/><invokeJob><jobName>GetTime</jobName><whiteboardNode>//time</whiteboardNode>"
			+ "<async>Y</async></invokeJob></request>");
		assertTrue(strReply, strReply.matches("(?s).*<time><!\\[CDATA\\[\\d{13}.*"));
		assertHas(strReply, "<description>The GetTime task was executed.</description><value>0</value></jobReturn></invokeJob>",
			rc(0, "MultiObjectWait successful"));
		// the waited-for job is no longer kept in the global store
		String strObject = strReply.replaceAll("(?s).*<objectName>(\\d+)</objectName>.*", "$1");
		assertEquals(null, StorageUtils.getStoredData(null, strObject));
	}

	/**
	 * SmartFormTask renders the form with its viewer (code -999: run again); posted with ReturnCode, it takes the
	 * posted parameters into its target node. The viewer is the shipped Basic one (c:/www/..., fixed in the code, relative
	 * to the working directory here).
	 */
	@Test
	public void smartFormTask() throws Exception
	{
		assertHas(run("C_SmartForm", "<request><customer><name>Bob</name></customer></request>"),
			"<customer><name>Bob</name></customer><view><field name=\"Name\">Bob</field></view>", rc(-999, "Success"));
		// without its source node the form can't be rendered
		assertHas(run("C_SmartForm", "<request><other/></request>"), rc(999, "Failed to transform the form"));

		WebApp.Response r = WebApp.post("/fileconfig?jobname=C_SmartForm&ReturnCode=0&Name=Ann", "text/xml", null, "<customer><name>Bob</name></customer>");
		assertHas(r.body, "<customer><name>Bob</name><form><Name>Ann</Name></form></customer>");
	}

	static String file(String strAction, String strAttrs, String strContent)
	{
		return "<file action=\"" + strAction + "\" " + strAttrs + ">" + strContent + "</file>";
	}

	/**
	 * FileObject createDir, createFile, writeFile: the folder and file appear; createFile replaces the content,
	 * writeFile appends.
	 */
	@Test
	public void fileCreateDirCreateFileWriteFile() throws Exception
	{
		File fDir = new File(m_tmp.getRoot(), "dir");
		File f = new File(fDir, "a.txt");
		assertHas(run("C_FileObject", "<request>" + file("createDir", "directory=\"" + fDir + "\"", "")
			+ file("createFile", "name=\"" + f + "\"", "<text>hello</text>") + file("writeFile", "name=\"" + f + "\"", "<text postPend=\"LF\"> world</text>")
			+ "</request>"), rc(0, "File object action successful"));
		assertEquals("hello world\n", Files.readString(f.toPath()));

		run("C_FileObject", "<request>" + file("createFile", "name=\"" + f + "\"", "<text encoded=\"Y\">" + Base64.getEncoder().encodeToString("new".getBytes()) + "</text>") + "</request>");
		assertEquals("new", Files.readString(f.toPath()));
	}

	/**
	 * FileObject readFile: the content as text, base64 encoded, or stored in the cache under the file name (read back by
	 * GetCache).
	 */
	@Test
	public void fileReadFile() throws Exception
	{
		File f = m_tmp.newFile("r.txt");
		Files.writeString(f.toPath(), "read me");
		String strReply = run("C_FileObject", "<request>" + file("readFile", "name=\"" + f + "\"", "") + file("readFile", "name=\"" + f + "\" encode=\"Y\"", "")
			+ file("readFile", "name=\"" + f + "\" storeincache=\"Y\" type=\"text\"", "") + "</request>");
		assertHas(strReply, "<data>read me</data>", "<data><![CDATA[" + Base64.getEncoder().encodeToString("read me".getBytes()) + "]]></data>",
			"<keyName>" + f + "</keyName>", rc(0, "File object action successful"));
		assertHas(run("C_GetCache", "<request><out/>" + getCache(f.toString(), "") + "</request>"), "<out>read me</out>");
	}

	/** FileObject listFiles with a filter (FilterFileList): only the names ending as the filter says. */
	@Test
	public void fileListFiles() throws Exception
	{
		m_tmp.newFile("a.txt");
		m_tmp.newFile("b.XML");
		m_tmp.newFile("c.log");
		String strReply = run("C_FileObject", "<request>" + file("listFiles", "directory=\"" + m_tmp.getRoot() + "\" filter=\"*.txt;.xml\"", "") + "</request>");
		assertHas(strReply, "<name>a.txt</name>", "<name>b.XML</name>", "<size>0</size>");
		assertFalse(strReply, strReply.contains("c.log"));
	}

	/** FileObject copyFile, renameFile, deleteFile: the copy appears, the file moves, then goes. */
	@Test
	public void fileCopyRenameDelete() throws Exception
	{
		File f = m_tmp.newFile("src.txt");
		Files.writeString(f.toPath(), "data");
		File fCopy = new File(m_tmp.getRoot(), "copy.txt");
		File fMoved = new File(m_tmp.getRoot(), "moved.txt");
		assertHas(run("C_FileObject", "<request>" + file("copyFile", "", "<copy><from>" + f + "</from><to>" + fCopy + "</to></copy>")
			+ file("renameFile", "", "<rename><from>" + f + "</from><to>" + fMoved + "</to></rename>")
			+ file("deleteFile", "name=\"" + fCopy + "\"", "") + "</request>"), rc(0, "File object action successful"));
		assertFalse(f.exists());
		assertFalse(fCopy.exists());
		assertEquals("data", Files.readString(fMoved.toPath(), StandardCharsets.UTF_8));
	}

	/** FileObject on a missing file: copy, rename and delete report it in an error node; readFile adds no data. */
	@Test
	public void fileActionsOnMissingFile() throws Exception
	{
		File f = new File(m_tmp.getRoot(), "missing.txt");
		String strReply = run("C_FileObject", "<request>" + file("copyFile", "", "<copy><from>" + f + "</from><to>" + f + ".2</to></copy>")
			+ file("renameFile", "", "<rename><from>" + f + "</from><to>" + f + ".3</to></rename>") + file("deleteFile", "name=\"" + f + "\"", "")
			+ file("readFile", "name=\"" + f + "\"", "") + file("listFiles", "directory=\"" + f + "\"", "") + "</request>");
		assertHas(strReply, "<to>" + f + ".2</to><error>Source file does not exist</error></copy>",
			"<to>" + f + ".3</to><error>Source file does not exist</error></rename>", "<error>Failed deleting file: " + f + "</error>",
			"<file name=\"" + f + "\"/>", "<error>Directory does not exist: " + f + "</error>", rc(0, "File object action successful"));
	}
}
