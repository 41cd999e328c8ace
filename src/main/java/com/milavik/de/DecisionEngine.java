/*
 * Runs a loaded Job against a workbench and returns its ReturnCode. Callers can pass raw XML text,
 * a parsed request element, or a category and name. The XML paths parse the text, look up the job
 * from the element, pick out its "wb" child and read the trace flag; the by-name paths fetch the
 * job from LoadManager. Every path ends in the private execute(Job, ...), which rejects a null
 * job, applies any trace override and calls job.execute. Trace flag 1024 gates entry, exit and
 * debug logging, and flag 64 gates error logging.
 */
package com.milavik.de;

import com.milavik.de.config.ConfigStore;
import com.milavik.de.logging.DEMessageFormat;
import com.milavik.de.logging.Log;
import com.milavik.de.tracing.TraceFlag;
import com.milavik.de.xml.ParseEngine;

import java.net.MalformedURLException;
import java.util.ArrayList;

import org.dom4j.CDATA;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DecisionEngine extends RequestParser
{

	public static final String CONFIGKEY = "decisionengine";

	public static void init()
	{
		/*
		 * noop
		 */
	}

	public DecisionEngine()
	{
		super();
	}

	/**
	 * 
	 * @return the flag to indicate whether the execution was successful or not.
	 */
	public ReturnCode execute(StringBuffer xmltext)
	{
		// Entry and exit messages are written only when trace flag 1024 is set on this instance.
		if (isOn(1024)) getLogger().log(DEMessageFormat.getFormat("ENTR"),
				new Object[] { "DecisionEngine", "execute(StringBuffer)" });

		// If parsing throws, this default ReturnCode is returned as is and xmltext is left exactly
		// as the caller passed it.
		ReturnCode returnCode = new ReturnCode();

		try
		{
			Element root = ParseEngine.getSingleton().parseXML(xmltext.toString());
			
			// The job works on elements inside this tree, so serializing root afterwards picks up
			// whatever the job changed.
			returnCode = execute(root);

			final String xml = root.asXML();
			// Overwrites the caller's buffer in place so the caller sees the result. setLength
			// first makes the buffer exactly len long, so replace(0, len) covers it all: "abcdef"
			// with new xml "xy" becomes "ab" and then "xy".
			final int len = xml.length();
			xmltext.setLength(len);
			xmltext.replace(0, len, xml);
		} catch (DocumentException e)
		{
			// Parse and URL failures are swallowed after optional logging under flag 64, so the
			// caller only sees the default ReturnCode.
			if (isOn(64))
			{
				getLogger().log(DEMessageFormat.getFormat("ERRR"),
						new Object[] { "DecisionEngine", "execute(StringBuffer)", "DocumentException: " + e.getMessage() });
			}
		} catch (MalformedURLException e)
		{
			if (isOn(64))
			{
				getLogger().log(DEMessageFormat.getFormat("ERRR"),
						new Object[] { "DecisionEngine", "execute(StringBuffer)", "MalformedURL: " + e.getMessage() });
			}
		}

		if (isOn(1024)) getLogger().log(DEMessageFormat.getFormat("EXIT"),
				new Object[] { "DecisionEngine", "execute(StringBuffer)" });

		return returnCode;
	}
		/**
	 * 
	 * @param xml: An element that contains a wb element that contains the CDATA with the DecisionEngine Rule.  And possibly a rule that indicates where to restart the Decision Engine from.
	 * @return the flag to indicate whether the execution was successful or not.
	 */
	public ReturnCode execute(Element xml)
	{
		if (isOn(1024)) getLogger().log(DEMessageFormat.getFormat("ENTR"),
				new Object[] { "DecisionEngine", "execute(Element)" });

		ReturnCode returnCode = new ReturnCode();

		// A null job from the lookup is not checked here; the private execute turns it into
		// DID_NOT_EXECUTE.
		Job job = (Job) LoadManager.getSingleton().retrieve(xml);
		Element rootElement = getRequestElement(xml, getTrace());
		getForceReload(rootElement, getTrace());
		// The "wb" child of the request element is the workbench the job operates on.
		Element workbenchElement = getChildElement(rootElement, "wb",getTrace());

		TraceFlag traceFlag = getTraceFlag(rootElement,getTrace());

		//check for rule to specify restart
		getRestartStep(rootElement, getTrace());
		
		// No restart priority list is passed on this path.
		returnCode = execute(job, workbenchElement, traceFlag, null);

		if (isOn(1024)) getLogger().log(DEMessageFormat.getFormat("EXIT"),
				new Object[] { "DecisionEngine", "execute(Element)" });

		return returnCode;
	}
	/**
	 * 
	 * @param job: The job to be executed
	 * @param workbench: the workbench(element or stringbuffer or map) used during execution
	 * @return the flag to indicate whether the execution was successful or not.
	 */
	final private ReturnCode execute(Job job, Object workbench, TraceFlag trace, final ArrayList restartPriority)
	{
		if (isOn(1024)) getLogger().log(DEMessageFormat.getFormat("ENTR"),
				new Object[] { "DecisionEngine", "execute(Job, Element, TraceFlag)" });

		// Stays the default when the job is null; otherwise it is replaced by the job's own
		// result.
		ReturnCode returnCode = new ReturnCode();
		boolean isValid = true;

		// A null job sets DID_NOT_EXECUTE with "Decision Engine" as the object, and the job is
		// never executed. The debug message for this case is gated by flag 64, not 1024.
		if (job == null)
		{
			isValid = false;
			returnCode.setResult(ErrorCodes.DID_NOT_EXECUTE, "No valid job was passed.");
			returnCode.setObject("Decision Engine");

			if (isOn(64)) getLogger().log(DEMessageFormat.getFormat("DBUG"),
					new Object[] { "DecisionEngine", "execute(Job, Element, TraceFlag)", "job passed was null." });
		}

		if (isValid)
		{
			/* Set Trace */
			if (trace != null)
			{
				// Only a non-null trace overrides the job's flags; a null trace leaves whatever
				// trace the job already has.
				job.setTrace(trace);
			}

			if (isOn(1024)) getLogger().log(DEMessageFormat.getFormat("DBUG"),
					new Object[] { "DecisionEngine", "execute(Job, Element, TraceFlag)", "Executing Job" });

			//execute
			returnCode = job.execute(workbench);
		}

		if (isOn(1024)) getLogger().log(DEMessageFormat.getFormat("EXIT"),
				new Object[] { "DecisionEngine", "execute(Job, Element, TraceFlag)" });

		return returnCode;
	}
	
	/**
	 * Wraps the caller's text as CDATA inside a new "wb" element, so the job gets an element
	 * workbench, and then copies the resulting text back into xmltext.
	 */
	public ReturnCode execute(String category, String name, boolean forceReload, StringBuffer xmltext, TraceFlag trace)
	{
		if (isOn(1024)) getLogger().log(DEMessageFormat.getFormat("ENTR"),
				new Object[] { "DecisionEngine", "execute(String, String, boolean, StringBuffer)" });

		ReturnCode returnCode = new ReturnCode();

		CDATA wbCData   = DocumentHelper.createCDATA(xmltext.toString());
		Element workbench = DocumentHelper.createElement("wb");
		workbench.add(wbCData);

		returnCode = execute(category, name, forceReload, workbench, trace);
		
		// getText returns the element's text, which includes the CDATA content as left by the job.
		String newXml = workbench.getText();
		int length = newXml.length();
		// setLength(length) truncates or pads the buffer to the new size. The replace is skipped
		// when the result is empty, so an empty result leaves xmltext empty.
		xmltext.setLength(length);
		if(length>0) xmltext.replace(0, length, newXml);

		if (isOn(1024)) getLogger().log(DEMessageFormat.getFormat("EXIT"),
				new Object[] { "DecisionEngine", "execute(String, String, boolean, StringBuffer)" });

		return returnCode;
	}
	
	/**
	 * The job is found by category and name, and forceReload is handed to LoadManager. A failed
	 * lookup yields DID_NOT_EXECUTE rather than an exception.
	 */
	public ReturnCode execute(String category, String name, boolean forceReload, Object workbench, TraceFlag trace,ArrayList restartInfo)
	{
		if (isOn(1024)) getLogger().log(DEMessageFormat.getFormat("ENTR"),
				new Object[] { "DecisionEngine", "execute(String, String, boolean, Element)" });

		Job job = (Job) LoadManager.getSingleton().retrieve(category, name, forceReload);
		ReturnCode returnCode = execute(job, workbench, trace, restartInfo);

		if (isOn(1024)) getLogger().log(DEMessageFormat.getFormat("EXIT"),
				new Object[] { "DecisionEngine", "execute(String, String, boolean, Element)" });

		return returnCode;
	}
	public ReturnCode execute(String category, String name, boolean forceReload, Object workbench, TraceFlag trace)
	{
		if (isOn(1024)) getLogger().log(DEMessageFormat.getFormat("ENTR"),
				new Object[] { "DecisionEngine", "execute(String, String, boolean, Element)" });

		// Delegates with a null restart list.
		ReturnCode returnCode = execute(category, name, forceReload, workbench, trace, null);

		if (isOn(1024)) getLogger().log(DEMessageFormat.getFormat("EXIT"),
				new Object[] { "DecisionEngine", "execute(String, String, boolean, Element)" });

		return returnCode;
	}
	public ReturnCode execute(String category, String name, boolean forceReload, Object workbench)
	{
		// A null trace means the job runs with its own trace flags unchanged.
		return execute(category, name, forceReload, workbench, null);
	}

	private static final ConfigStore getConfigStore()
	{
		ConfigStore configStore = null;
		try
		{
			configStore = ConfigStore.getSingleton();
		} catch (Exception ex)
		{
			if (isOn_Static(1024) || isOn_Static(64) || isOn_Static(4))
			{
				Log.getSingleton().log(DEMessageFormat.getFormat("ERRR"),
						new Object[] { "DecisionEngine", "getConfigStore()", ex });
			}
		}

		return configStore;
	}

	/**
	 * Static code has no instance TraceFlag, so the flags are read from the DEMaster singleton
	 * instead.
	 */
	private static final boolean isOn_Static(int flag)
	{
		return DEMaster.getSingleton().isOn(flag);
	}
}
