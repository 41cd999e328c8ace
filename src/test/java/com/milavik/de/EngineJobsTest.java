/*
 * The test drives the engine's built-in jobs along the program's own path. startEngine builds the
 * DEMaster singleton from the shipped config once for the class, and stopEngine drops it
 * afterwards. Each test builds a whiteboard element with wb, fetches a Job from LoadManager
 * through run, and checks the ReturnCode and what the job wrote into the whiteboard. DEMaster,
 * LoadManager, JobCache, DataObjectCache and Log are singletons shared by every test here, so a
 * test that changes propagation, traces or caches leaves that state for the tests that follow.
 */
package com.milavik.de;

import static org.junit.Assert.*;

import com.milavik.de.config.ConfigStore;
import com.milavik.de.jobs.admin.RestartDE;
import com.milavik.de.logging.ArrayLogger;
import com.milavik.de.logging.Log;
import com.milavik.de.logging.StringLogger;
import com.milavik.de.tracing.TraceFlag;
import com.milavik.de.xml.ParseEngine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the shipped engine config and job definitions the way the program does: LoadManager
 * retrieves the job, Job.execute runs it on a whiteboard element.
 */
public class EngineJobsTest {
	/**
	 * The path is relative to the working directory; clearAndReInitDE also parses this same file
	 * to use as its whiteboard.
	 */
	static final String CONFIG = "src/main/webapp/WEB-INF/de/config.xml";

	@BeforeClass
	public static void startEngine() {
		// Clearing first makes getSingleton(CONFIG) build a new engine from this config, even if
		// one is left over from earlier.
		DEMaster.clearSingleton();
		DEMaster.getSingleton(CONFIG);
	}

	@AfterClass
	public static void stopEngine() {
		DEMaster.clearSingleton();
	}

	/**
	 * With null the element has no child node; with "" it holds an empty CDATA node, and GetPath
	 * behaves differently on the two.
	 */
	private static Element wb(String cdata) {
		Element wb = DocumentHelper.createElement("wb");
		if (cdata != null)
			wb.addCDATA(cdata);
		return wb;
	}

	/**
	 * force is false, so the job may come from JobCache; the assert message is the job name, which
	 * shows which lookup returned null.
	 */
	private static ReturnCode run(String app, String jobName, Element wb) {
		Job job = (Job) LoadManager.getSingleton().retrieve(app, jobName, false);
		assertNotNull(jobName, job);
		return job.execute(wb);
	}

	@Test
	public void getTimeAndGetPath() {
		Element wb = wb(null);
		// Taking the time before the run gives a lower bound, so the timestamp written to the
		// whiteboard must fall inside the run.
		long before = System.currentTimeMillis();
		assertEquals(0, run("de", "GetTime", wb).getCode());
		long time = Long.parseLong(wb.getText());
		assertTrue(time >= before && time <= System.currentTimeMillis());

		wb = wb("");
		assertEquals(0, run("de", "GetPath", wb).getCode());
		// An empty File resolves to the working directory, which is the path GetPath is expected
		// to write.
		assertEquals(new File("").getAbsolutePath(), wb.getText());
		// GetPath writes only into a CDATA the whiteboard already holds
		assertEquals(Integer.MIN_VALUE, run("de", "GetPath", wb(null)).getCode());
	}

	@Test
	public void frameworkTraces() {
		TraceFlag trace = DEMaster.getSingleton().getTrace();
		// The same whiteboard is used for both set and remove, so the same trace name is switched
		// on and then off.
		Element wb = wb("WB_InOut");
		assertEquals(0, run("de", "SetFrameworkTrace", wb).getCode());
		assertTrue(trace.isAllOn(TraceFlag.WB_InOut));

		Element listed = wb(null);
		assertEquals(0, run("de", "GetFrameworkTraces", listed).getCode());
		assertEquals("WB_InOut", listed.valueOf("traces/trace"));
		// Exactly one entry shows that only the flag just set is listed.
		assertEquals(1, listed.selectNodes("traces/trace").size());

		assertEquals(0, run("de", "RemoveFrameworkTrace", wb).getCode());
		assertTrue(trace.isAllOff());

		// An unknown trace name makes the job fail with Integer.MIN_VALUE; a known one such as
		// ViewParse is then cleared by RemoveAllFrameworkTraces.
		assertEquals(Integer.MIN_VALUE, run("de", "SetFrameworkTrace", wb("NoSuchTrace")).getCode());
		assertEquals(0, run("de", "SetFrameworkTrace", wb("ViewParse")).getCode());
		assertEquals(0, run("de", "RemoveAllFrameworkTraces", wb(null)).getCode());
		assertTrue(trace.isAllOff());
	}

	@Test
	public void setPropagation() {
		LoadManager lm = LoadManager.getSingleton();
		// "TRUE" in upper case is accepted and switches propagation on.
		assertEquals(0, run("de", "SetPropagation", wb("TRUE")).getCode());
		assertTrue(lm.getPropagation());
		// a job LoadManager hands out now carries DEMaster's trace
		DEMaster.getSingleton().setTrace(TraceFlag.Performance);
		assertTrue(((Job) lm.retrieve("de", "GetTime", false)).getTrace().isAllOn(TraceFlag.Performance));
		// The trace is cleared again so that later jobs do not carry Performance.
		DEMaster.getSingleton().clearTrace();
		// A value other than true or false returns -1 and leaves propagation as it was, which is
		// still on.
		assertEquals(-1, run("de", "SetPropagation", wb("yes")).getCode());
		assertTrue(lm.getPropagation());
		assertEquals(0, run("de", "SetPropagation", wb("false")).getCode());
		assertFalse(lm.getPropagation());
	}

	@Test
	public void clearJobCache() throws Exception {
		// Running GetTime first puts it in the cache; ClearJobCache must then empty both JobCache
		// and DataObjectCache.
		run("de", "GetTime", wb(null));
		JobCache cache = JobCache.getSingleton();
		assertTrue(cache.contains("de", "GetTime"));
		assertTrue(DataObjectCache.getCacheCount() > 0);
		assertEquals(0, run("de", "ClearJobCache", wb(null)).getCode());
		assertEquals(0, cache.size());
		assertEquals(0, DataObjectCache.getCacheCount());
	}

	/**
	 * ClearAndReInitDE through FlatFileLoader and RestartDE through JavaLoader: both rebuild the engine from the
	 * whiteboard's config.
	 */
	@Test
	public void clearAndReInitDE() throws Exception {
		// Each pair is an app and a job name; the java app takes a class name as its job name.
		for (String[] job : new String[][] {{"de", "ClearAndReInitDE"}, {"java", RestartDE.class.getName()}}) {
			DEMaster old = DEMaster.getSingleton();
			// The whiteboard is the parsed config document, and the job rebuilds the engine from
			// it.
			ReturnCode rc = run(job[0], job[1], ParseEngine.getSingleton().parseXML(new File(CONFIG)));
			assertEquals(job[1], 0, rc.getCode());
			assertEquals(job[1], "", rc.getDescription());
			// A different instance shows the DEMaster singleton was replaced rather than reused.
			assertNotSame(old, DEMaster.getSingleton());
			// These counts are what the shipped config yields after a rebuild, and the job cache
			// starts out empty.
			assertEquals(6, ConfigStore.getSingleton().getCount());
			assertEquals(9, LoadManager.getSingleton().getLoaderMapSize());
			assertEquals(0, JobCache.getSingleton().size());
		}
	}

	@Test
	public void flatFileLoader() throws Exception {
		LoadManager lm = LoadManager.getSingleton();
		// force true loads the job anew and stores it in JobCache, which the next assert checks.
		Job job = (Job) lm.retrieve("de", "SetPropagation", true);
		assertEquals("SetPropagation", job.getName());
		assertEquals("SetPropagation", job.getInitialProcessStep());
		assertTrue(JobCache.getSingleton().contains("de", "SetPropagation"));
		// from the cache: a copy sharing the loaded steps
		Job cached = (Job) lm.retrieve("de", "SetPropagation", false);
		assertNotSame(job, cached);
		assertSame(job.getProcessSteps(), cached.getProcessSteps());
		// a blank or unknown app goes to the default loader
		assertEquals("de", ((Job) lm.retrieve("", "GetTime", false)).getApp());
		assertEquals("de", ((Job) lm.retrieve("nosuchapp", "GetTime", false)).getApp());
		// An unknown job, a null app and a Java class that is not a Job all give null rather than
		// an exception.
		assertNull(lm.retrieve("de", "NoSuchJob", false));
		assertNull(lm.retrieve(null, "GetTime", false));
		assertNull(lm.retrieve("java", "java.lang.String", false));
	}

	@Test
	public void linksPickNextStepByReturnCode() {
		// Each whiteboard value is handed to SetPropagation; its return code picks the link to the
		// next step.
		Element wb = wb("false");
		assertEquals(0, run("de", "BranchOnReturnCode", wb).getCode());
		assertTrue(wb.getText().matches("\\d+"));	// code 0 led to GetTime

		wb = wb("maybe");
		assertEquals(0, run("de", "BranchOnReturnCode", wb).getCode());
		assertEquals(new File("").getAbsolutePath(), wb.getText());	// code -1 led to GetPath
		// Neither run leaves propagation on: "false" turns it off and "maybe" is rejected.
		assertFalse(LoadManager.getSingleton().getPropagation());
	}

	@Test
	public void decisionEngineRequest() {
		// force true bypasses the cache; on success the empty wb element is filled with the job's
		// CDATA timestamp.
		StringBuffer request = new StringBuffer(
			"<dst><de><request><app>de</app><jobname>GetTime</jobname><force>true</force><wb/></request></de></dst>");
		assertEquals(0, new DecisionEngine().execute(request).getCode());
		assertTrue(request.toString().matches(".*<wb><!\\[CDATA\\[\\d+\\]\\]></wb>.*"));

		request = new StringBuffer("<dst><de><request><app>de</app><jobname>NoSuchJob</jobname><wb/></request></de></dst>");
		// An unknown job name gives DID_NOT_EXECUTE instead of a code from a job.
		assertEquals(ErrorCodes.DID_NOT_EXECUTE, new DecisionEngine().execute(request).getCode());
	}

	/** Console, File, XMLFile, Array and String loggers of config.xml; Log keeps its list private, so the in-memory ones are read from it. */
	@Test
	public void configuredLoggersWrite() throws Exception {
		// nanoTime makes the marker unique, so lines written by earlier runs to the same log files
		// cannot match.
		String marker = "EngineJobsTest-" + System.nanoTime();
		Log log = Log.getSingleton();
		assertEquals(5, log.size());
		// Reflection reaches the private logger list so that the in-memory loggers can be read or
		// redirected.
		Field list = Log.class.getDeclaredField("list");
		list.setAccessible(true);
		ArrayLogger array = null;
		StringBuffer strings = new StringBuffer();
		for (Object logger : (List<?>) list.get(log)) {
			if (logger instanceof ArrayLogger)
				array = (ArrayLogger) logger;
			else if (logger instanceof StringLogger)
				((StringLogger) logger).setStringWriter(strings);
		}
		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		// System.out is swapped so the console logger's output can be captured; the finally block
		// restores it even if debug throws.
		System.setOut(new PrintStream(console, true));
		try {
			log.debug(marker);
		} finally {
			System.setOut(out);
		}
		assertTrue(console.toString().contains(marker));
		// The " : " prefix checks that the marker is written as the message part of a formatted
		// line.
		assertTrue(array.toString().contains(" : " + marker));
		assertTrue(strings.toString().contains(" : " + marker));

		for (File file : new File[] {new File("target/de.log"), new File("target/de.xml.log")}) {
			// The file loggers may write after debug returns, so each file is polled up to 50
			// times 100 ms, five seconds in all.
			for (int i = 0; i < 50 && !(file.exists() && new String(Files.readAllBytes(file.toPath())).contains(marker)); i++)
				Thread.sleep(100);
			assertTrue(file.getPath(), new String(Files.readAllBytes(file.toPath())).contains(marker));
		}
	}
}
