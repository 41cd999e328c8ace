/*
 * Holds one task definition (name, object name, method name and code language) that it can read
 * from and write to a "taskdef" XML element, and that it runs as a step in a job. Running it looks
 * up a TaskBase through a cache key built from the parent job and step, initialises it with the
 * parent step's config data, runs it, then cleans it up. Every failure ends up in the returned
 * ReturnCode, not in a thrown exception. Overloads without a DEInternal use one held by the
 * instance.
 */
package com.milavik.de;

import com.milavik.de.logging.DEMessageFormat;
import com.milavik.de.tracing.TraceFlag;
import com.milavik.de.util.TreeTool;
import com.milavik.de.util.Validator;
import com.milavik.de.xml.ParseEngine;
import com.milavik.de.xml.XML;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.dom.DOMDocumentFactory;

/**
 * This class stores the XML definition of the
 * Tasks and TaskBases.
 *  
 */
public class TaskDef extends DEBase implements IExecutable {
	public static final String TAG_THISOBJECT = "taskdef";
	public static final String TAG_CODELANGUAGE = "codelanguage";
	public static final String TAG_METHODNAME = "methodname";
	public static final String TAG_NAME = "name";
	public static final String TAG_OBJECTNAME = "objectname";

	public static final String OBJECTKEY = "T";

	private String m_ObjectName;
	private String m_MethodName;
	private String m_CodeLanguage;
	private String m_Name;
	/**
	 * Built on first use by getTaskCacheKey and reused from then on, so moving this definition to
	 * another job or step later does not change the key.
	 */
	private String m_TaskCacheKey; //"APP_JOBNAME_STEPNAME" 
	
	//For internal purposes
	private DEInternal m_DEI_Empty;

	/**
	 * Holds the DEInternal handed down by the overloads that take none, such as execute(Object)
	 * and getState().
	 */
	public TaskDef() {
		m_DEI_Empty = new DEInternal();
	}

	/**
	 * validate the values in this class.
	 * 
	 * @return 
	 *            true if the values are valid
	 *                         or
	 *            false if the values are not valid
	 */
	public boolean isValid() {
		// The &= chain checks all three fields even after one fails, and the method name is never
		// checked, so an empty method name still passes.
		boolean retval = true;

		retval &= Validator.stringIsValid(getName());
		retval &= Validator.stringIsValid(getObjectName());
		retval &= Validator.stringIsValid(getCodeLanguage());

		return retval;
	}
	
	public Object clone() {
		return this.clone(OBJECTKEY);
	}
	
	/** Executes the task represented by this class */
	public ReturnCode execute(Object auxData, DEInternal deInternal) { 

		if (deInternal.isOn(1024L)) 
			m_Logger.log(DEMessageFormat.getFormat("ENTR"), new Object[] {"TaskDef", "execute(Object)"});
		
		long startTdef = System.currentTimeMillis();
		Element perfElement = null;
		if (deInternal.isOn(TraceFlag.Performance))
			perfElement = deInternal.generatePerfElement(TAG_THISOBJECT, getName());
		
		// Starts as DID_NOT_EXECUTE, so if no task is found the caller gets this code with the
		// description changed at 116.
		ReturnCode rc = new ReturnCode(
			ErrorCodes.DID_NOT_EXECUTE,
			getObjectName(),
			getMethodName(),
			"This Task did not execute.");

		// Returns null, with rc filled in, when the task cannot be got from the cache, which leads
		// to the else branch below.
		TaskBase tb = getTask(rc, deInternal);

		if (deInternal.isOn(1024L))
			m_Logger.log(
				DEMessageFormat.getFormat("DBUG"),
				new Object[] {"TaskDef", "execute(Object)", "Task'" +
				m_ObjectName + "' been Got"});
		
		if (tb != null) {

			String cData = "";
			// Without a parent the task is initialised with an empty config string; with one, the
			// parent must be a ProcessStep or the cast throws.
			if (getParent() != null)  //There should always be a parent
				cData = ((ProcessStep)getParent()).getConfigData();
			tb.init(cData, deInternal);
			
			Job job = (Job)TreeTool.getJobObject(getParent());
			if (job != null)
				tb.setJobName(job.getName());	
			else
				tb.setJobName("");	
			
			// The private execute catches any Exception from the task, so cleanup below still runs
			// after a failing task.
			rc = execute(rc, tb, auxData, deInternal);
			tb.cleanup(deInternal);
		}
		else {

			if ((deInternal.isOn(2L))
				|| (deInternal.isOn(64L)))
				m_Logger.log(
					DEMessageFormat.getFormat("DBUG"),
					new StringBuffer("TaskDef (")
						.append(m_Name)
						.append(") task retrieved is null")
						.toString());

			rc.setDescription("The task retrieved for execution is null");
		}

		if (deInternal.isOn(1024L))
			m_Logger.log(DEMessageFormat.getFormat("EXIT"), new Object[] {"TaskDef", "execute(Object)"});

		// The end time is taken after the exit log, so the performance element also counts that
		// logging.
		long endTdef = System.currentTimeMillis();
		if ((deInternal.isOn(TraceFlag.Performance)) && (perfElement != null))
			deInternal.closePerfElement(perfElement, startTdef, endTdef);
		
		return rc;
	}

	/** For convenience */
	public ReturnCode execute(Object auxData) {
		return execute(auxData,m_DEI_Empty);
	}		
	
	
	/** Executes the task represented by this class */
	private final ReturnCode execute(
		ReturnCode rc,
		TaskBase task,
		Object auxData,
		DEInternal deInternal) {

		// Only hit if a caller passes null; the public execute always passes a prepared rc.
		if (rc == null) rc = new ReturnCode(getObjectName());

		if (deInternal.isOn(2L))
			m_Logger.log(
				DEMessageFormat.getFormat("DBUG"),
				new Object[] {"TaskDef", "execute(ReturnCode, TaskBase, Element)", "Executing Task - " +
				getName()});

		try {
			// On success the task's own ReturnCode replaces the prepared one entirely.
			rc = task.execute(auxData, deInternal);
		} catch (Exception ex) {
			if ((deInternal.isOn(2L))
				|| (deInternal.isOn(64L)))
				m_Logger.log(
					DEMessageFormat.getFormat("ERRR"),
					new Object[] {"TaskDef",		
					"execute(ReturnCode, TaskBase, Element)",
					ex.toString()});
			// The assignment above did not happen, so this marks the prepared rc with
			// Integer.MIN_VALUE and keeps the exception.
			rc.setResult(
				Integer.MIN_VALUE,
				"The task execution threw and exception",
				ex);
		}

		if (deInternal.isOn(2L))
			m_Logger.log(
				DEMessageFormat.getFormat("DBUG"),
				new Object[] {"TaskDef", "execute(ReturnCode, TaskBase, Element)", "Task Executed ReturnCode=" +
				rc.getCode()});

		return rc;
	}

	private final TaskBase getTask(ReturnCode rc, DEInternal deInternal) {

		if (deInternal.isOn(1024L))
			m_Logger.log(DEMessageFormat.getFormat("ENTR"), "TaskDef", "getTask(ReturnCode)");

		TaskBase retVal = null;
		String tCacheKey = null;

		try {
			tCacheKey = getTaskCacheKey();
			if (deInternal.isOn(1024L))
				m_Logger.log(
					DEMessageFormat.getFormat("DBUG"),
					new Object[] {"TaskDef", "getTask(ReturnCode)", "Retrieving task '" +
					getObjectName(), 
					"' from TaskBase cache."});	
			// TaskBase.getObject resolves the task by its object name and the cache key; the cast
			// throws if the object is not a TaskBase.
			retVal =
				(TaskBase) TaskBase.getObject(
					getObjectName(), 
					tCacheKey,
					deInternal, m_Logger);
			// Makes this definition the task's parent; if getObject returned null this line
			// throws, and the catch below turns that into a null result.
			retVal.setParent(this);

		} catch (Exception ex) {

			retVal = null;

			if (rc != null) {
				rc.setObject(getObjectName());
				rc.setMethod(getMethodName());
				// Integer.MIN_VALUE is the same code used for a task that throws while running, so
				// callers can't tell the two cases apart from the code alone.
				rc.setResult(
					Integer.MIN_VALUE,
					"Could not instantiate task object", ex);

				if (deInternal.isOn(64L))
					m_Logger.log(
						DEMessageFormat.getFormat("ERRR"),
						new Object[] {"TaskDef", "getTask(ReturnCode)", 
						ex.toString()});
			}

			if (deInternal.isOn(1024L))
				m_Logger.log(
					DEMessageFormat.getFormat("ERRR"), 
					"TaskDef",
					"getTask(ReturnCode)" 
					+ ex.getMessage());
		}

		if (deInternal.isOn(1024L))
			m_Logger.log(DEMessageFormat.getFormat("EXIT"), "TaskDef", "getTask(ReturnCode)");

		return retVal;
	}

	
	private final String getTaskCacheKey() {
		
		// Rebuilds the key only while it is null or not valid; once built, it is returned
		// unchanged.
		if (!Validator.stringIsValid(m_TaskCacheKey)) {
			StringBuffer buff = new StringBuffer(30);
			ITree myStep = getParent();
			//Lookup Job Name
			if ((myStep != null)
				|| (myStep instanceof ProcessStep)) {

				// With app "PAY", job "NIGHTLY" and step "LOAD" the key becomes
				// "PAY_NIGHTLY_LOAD"; with no job found it is just "LOAD".
				Job jb = (Job)TreeTool.getJobObject(myStep);
				if (jb != null) {
					buff.append(jb.getApp());
					buff.append("_");
					buff.append(jb.getName());
					buff.append("_");
					buff.append(myStep.getName());
				}		
				else
					buff.append(myStep.getName());

				m_TaskCacheKey = buff.toString();
			}	
		}
				
		// With no parent the block above is skipped, and whatever is stored, null included, is
		// returned.
		return m_TaskCacheKey;
	}
	
	
	/** retrieve the code language member */
	public String getCodeLanguage() {
		// The getters never return null: a missing value reads as "", and a set value is trimmed
		// again.
		if (m_CodeLanguage == null) return "";
		return m_CodeLanguage.trim();
	}
	/**
	  * retrieve the method name to be called when
	  * executing the task (if applicable)
	  */
	public String getMethodName() {
		if (m_MethodName == null) return "";
		return m_MethodName.trim();
	}
	/** retrieve the name member */
	public String getName() {
		if (m_Name == null) return "";
		return m_Name.trim();
	}
	/** retrieve the object name the task represents */
	public String getObjectName() {
		if (m_ObjectName == null) return "";
		return m_ObjectName.trim();
	}

	/** To String */
	public String getState() {
		return getState(m_DEI_Empty);
	}

	public String getState(DEInternal deInternal) {
		return getState((DocumentFactory)null, deInternal).asXML();
	}	

	/** To XML */
	public Element getState(DocumentFactory df) {
		return getState(df, m_DEI_Empty);
	}
	
	
	/** To XML */
	public Element getState(DocumentFactory df, DEInternal deInternal) {

		// Logs entry and debug steps under one trace flag but exit under another, so the log can
		// show one without the other.
		if (deInternal.isOn(128L))
			m_Logger.log(DEMessageFormat.getFormat("ENTR"), "TaskDef", "getState(DocumentFactory)");

		Element retval = null;
		if (df == null) {
			if (deInternal.isOn(128L))
				m_Logger.log(DEMessageFormat.getFormat("DBUG"), "Creating factory");	
			// With no factory given, a DOM-backed dom4j factory is used, so the returned element
			// belongs to that factory.
			df = DOMDocumentFactory.getInstance();
		}

		retval = df.createElement(TAG_THISOBJECT);

		if (deInternal.isOn(128L))
			m_Logger.log(
				DEMessageFormat.getFormat("DBUG"),
				new Object[] {"TaskDef", "Name",m_Name});	
		// Writes the raw fields, not the trimmed getters, so a field never set is passed on as
		// null.
		XML.element_CreateAndSet(df, TAG_NAME, m_Name, retval);

		if (deInternal.isOn(128L))
			m_Logger.log(
				DEMessageFormat.getFormat("DBUG"),
				new Object[] {"TaskDef", "CodeLanguage",m_CodeLanguage});	
		XML.element_CreateAndSet(df, TAG_CODELANGUAGE, m_CodeLanguage, retval);

		if (deInternal.isOn(128L))
			m_Logger.log(
				DEMessageFormat.getFormat("DBUG"),
				new Object[] {"TaskDef", "MethodName",m_MethodName});	
		XML.element_CreateAndSet(df, TAG_METHODNAME, m_MethodName, retval);

		if (deInternal.isOn(128L))
			m_Logger.log(
				DEMessageFormat.getFormat("DBUG"),
				new Object[] {"TaskDef", "Object",m_ObjectName});	
		XML.element_CreateAndSet(df, TAG_OBJECTNAME, m_ObjectName, retval);

		if (deInternal.isOn(1024L))
			m_Logger.log(DEMessageFormat.getFormat("EXIT"), "TaskDef", "getState(DocumentFactory)");

		return retval;
	}

	/** set the code language value */
	public void setCodeLanguage(String val) {
		// Setters trim their input; a null value throws NullPointerException.
		m_CodeLanguage = val.trim();
	}
	/** set the name of the method to be called */
	public void setMethodName(String val) {
		m_MethodName = val.trim();
	}
	/** set the name of the task definition */
	public void setName(String val) {
		m_Name = val.trim();
	}
	/** set the name of the object the task represents */
	public void setObjectName(String val) {
		m_ObjectName = val.trim();
	}
	/** from a String */
	public void setState(String xml) throws Exception {
		// Parses the string and fills the fields through the DEInternal overload.
		setState(xml, m_DEI_Empty);
		setState(ParseEngine.getSingleton().parseXML(xml));
	}
	
	public void setState(String xml, DEInternal deInternal) throws Exception {
		setState(ParseEngine.getSingleton().parseXML(xml), deInternal);
	}
	
	
	/** From XML */
	public void setState(Element node) throws Exception {
		setState(node, m_DEI_Empty);
	}

	public void setState(Element node, DEInternal deInternal) throws Exception {

		if (deInternal.isOn(1024L))
			m_Logger.log(DEMessageFormat.getFormat("ENTR"), "TaskDef", "setState(Element)");

		// Only a "taskdef" element is accepted; any other element leaves every field as it was and
		// throws.
		if (node.getName().equals(TaskDef.TAG_THISOBJECT)) {
			// Each of the four child values is read with the same flag, and together they replace
			// the whole definition.
			m_MethodName = XML.getPropString(node, TAG_METHODNAME, deInternal, true);
			m_ObjectName = XML.getPropString(node, TAG_OBJECTNAME, deInternal, true);
			m_CodeLanguage = XML.getPropString(node, TAG_CODELANGUAGE, deInternal, true);
			m_Name = XML.getPropString(node, TAG_NAME, deInternal, true);

		} else {

			if (deInternal.isOn(1024L))
				m_Logger.log(
					DEMessageFormat.getFormat("NULL"),
					new Object[] {"TaskDef", "setState(Element)", "The node passed was not a taskdef node."});

			throw new Exception("The node passed was not a TaskDef node.");
		}

		if (deInternal.isOn(1024L))
			m_Logger.log(DEMessageFormat.getFormat("EXIT"), "TaskDef", "setState(Element)");

		return;
	}

}
