package com.milavik.de;

import com.milavik.de.logging.DEMessageFormat;
import com.milavik.de.logging.Log;
import com.milavik.de.tracing.TraceFlag;
import com.milavik.de.util.Validator;
import com.milavik.de.xml.ParseEngine;
import com.milavik.de.xml.XML;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * A job is a named flow of process steps run against a workflow document. Its own properties and
 * its process step and task definition lists convert to and from a "job" XML element.
 */
public class Job extends DEBase implements IExecutable {
	private String  m_App;
	private String  m_JobOrigin;
	private String  m_InitialProcessStep;
	private String  m_Name;
	private boolean m_forceLoad;
	private ProcessSteps m_ProcessSteps;
	private TaskDefs m_TaskDefs;
	/**
	 * These default trace levels are used by every overload that takes no DEInternal argument.
	 */
	private DEInternal m_DEInternal = generateDEInternal();
	
	public static final String TAG_NAME             = "name";
	public static final String TAG_INITIAL_PROCESSSTEP = "initprocessstep";
    public static final String TAG_APP              = "app";
	public static final String TAG_JOBORIGIN        = "joborigin";
	public  static final String OBJECTKEY = "J";
	
	public static final String TAG_THISOBJECT = "job";

	public DEInternal generateDEInternal() {
		return new DEInternal();
	}

	public DEInternal generateDEInternal(String traceString) {
		return new DEInternal(traceString);
	}

	public DEInternal generateDEInternal(long baseTraceLevel) {
		return new DEInternal(baseTraceLevel);
	}

	/**
	 * Every check must pass, including non-blank initial step, name and origin. getTaskDefs() and
	 * getProcessSteps() create empty lists when missing, so this never fails on a null list.
	 */
	public boolean isValid() {
	    return Validator.stringIsValid(m_InitialProcessStep) &&
			   Validator.stringIsValid(getName())			&&
			   Validator.stringIsValid(getJobOrigin() )     && 
			   Validator.stringIsValid(getJobOrigin() )     && 
			   getTaskDefs().isValid()                      && 
			   getProcessSteps().isValid() ;
	}

	public    Object      clone()                                                                     { return super.clone(OBJECTKEY); }
	/**
	 * Runs steps starting at psID, and each step's return code selects the next step. The loop
	 * ends when the next ID is null, when it names no step in m_ProcessSteps, or when a step
	 * returns -2147483646. Nothing here limits the number of iterations. The last return code is
	 * returned.
	 */
	protected ReturnCode  executeProcessSteps(String psID, Object wFDoc, DEInternal lvls, ReturnCode rc) {
        // Get the process step.
		ProcessStep PS = getProcessStep(psID, lvls);
		
		while (PS != null) {
			rc = executeProcessStep(rc, wFDoc, PS, lvls);

			// Get the next process step, but only if the last process step didn't throw a non-recoverable exception.
			if (rc.getCode() != ErrorCodes.THROWN_FATALEXCEPTION) {
				if (lvls.isOn(2048L)) { m_Logger.log(DEMessageFormat.getFormat("DBUG"), new Object[] {"Job", "execute(Node)", "ProcessStep == '" + psID + "\' returned a code of " + String.valueOf(rc.getCode()) } ); }

				psID   = getNextProcessStepID(PS, rc, lvls);	// Get the next PS's ID.

				if (lvls.isOn(2048L)) { m_Logger.log(DEMessageFormat.getFormat("DBUG"), new Object[] {"Job", "execute(Node)", "NextProcessStep: " + psID } ); }
				
				PS   = getProcessStep(psID, lvls);		// Get a reference to the next process step.
			}
			else {
				if (lvls.isOn(2048L) || lvls.isOn(64L) || lvls.isOn(2L)) { m_Logger.log(DEMessageFormat.getFormat("DBUG"), new Object[] {"Job", "execute(Node)", "ProcessStep '" + psID + "' threw a fatal exception - terminating job flow." } ); }
				break;		// Return unsuccessful r.c.	
			}
		}
		
		return rc;
	}
	
	/**
	 * Returns the field as stored, which may be null. A null here makes getProcessStep return
	 * null, so execute runs no step and returns the fresh return code.
	 */
	protected String getFirstProcessStepName(DEInternal lvls) {
		return m_InitialProcessStep;
	}

	/**
	 * Only acts when performance tracing (4096) is on, the same flag under which execute created
	 * perfElement. Any exception is logged and swallowed, so performance reporting never changes
	 * the job's return code.
	 */
	private final void processPerformance(final DEInternal lvls, final long startTime, final long stopTime, final Element perfElement) {
		if (lvls.isOn(TraceFlag.Performance)) {
			try {
				lvls.closePerfElement(perfElement, startTime, stopTime);
				
				// If our parent is performance that means
				// someone kicked off this job for performance
				// reporting purposes so we're going to
				// log the performance trace for the job.
				String parentName = "";

				// double-check to make sure we don't have a null parent.
				if (perfElement.getParent() != null) {
					parentName = perfElement.getParent().getName();
				}
				
				// The whole performance tree is logged only when this job's element sits under a
				// "performance" parent. A job nested in other work leaves logging to its caller.
				if (parentName.equals("performance")) {
					Log.getSingleton().log(DEMessageFormat.getFormat("PERF"), lvls.getPerformance().asXML());
				}
			}
			catch (Exception e) {
				m_Logger.log(e, "Job::processPerformance");
			}
		} // end if performance tracing is on
	} // end processPerformance() 


	/**
	 * Runs the job with the given trace levels. The start time is taken before any logging so the
	 * recorded duration covers the whole call.
	 */
	public ReturnCode execute(Object wFDoc, DEInternal lvls) {
		long startTime = System.currentTimeMillis();
		if (lvls.isOn(1024L)) { m_Logger.log(DEMessageFormat.getFormat("ENTR"), new Object[] {"Job", "execute(Node)" } ); }
		
		// Create the return code that tracks the run state.
		ReturnCode   rc     = new ReturnCode(this.getClass().getName());
		Element perfElement = null;
		
		if (lvls.isOn(TraceFlag.Performance)) {
			perfElement = lvls.generatePerfElement(TAG_THISOBJECT, getName(), Thread.currentThread().getName());
		}
		
		if (lvls.isOn(2048L)) { m_Logger.log(DEMessageFormat.getFormat("DBUG"), new Object[] {"Job", "execute(Node)", "InitialProcessStep == '" + m_InitialProcessStep + "'" } ); } 

		// Get the first process step name and then go and execute it.
		String psID = getFirstProcessStepName(lvls);		
		
		// Setting the job's element as the current performance parent before the steps run lets
		// their performance elements nest under the job.
		if (perfElement != null) {lvls.setCurrentPerformanceParent(perfElement);}
		rc = executeProcessSteps(psID, wFDoc, lvls, rc);

		if (lvls.isOn(1024L)) { m_Logger.log(DEMessageFormat.getFormat("EXIT"), new Object[] {"Job", "execute(Node)" } ); }
		
		// The stop time is taken after all steps and the exit trace have finished.
		processPerformance(lvls, startTime, System.currentTimeMillis(), perfElement);
		
		return rc;
	} // end execute(Node, DEInternal) 


	/**
	 * @param wFDoc The workflow document to which any action
	 *              the job carries out should be applied.
	 * 
	 * @return ReturnCode The returning object from the execute
	 *                    that states whether the job succeeded
	 *                    or not.
	 */
	public ReturnCode execute(Object wFDoc) {
		return execute(wFDoc, m_DEInternal);
	}

	/**
	 * The getters return an empty string for an unset field and trim otherwise, so callers such as
	 * JobCache keys never see null.
	 */
	public String getApp()                          { if (m_App == null) return ""; else return m_App.trim(); }
	public boolean getForceLoad()                   { return m_forceLoad; }
	public void    setForceLoad(boolean forceLoad)  { m_forceLoad = forceLoad; }

	public String getJobOrigin()                      { if (m_JobOrigin == null) return ""; else return m_JobOrigin.trim(); }
	public void setJobOrigin(String paramJobOrigin) { m_JobOrigin = paramJobOrigin; }
	
	public String getInitialProcessStep()             { if (m_InitialProcessStep == null) return ""; else return m_InitialProcessStep.trim(); }

	/**
	 * @return String The trimmed name of this job.
	 */
	public String getName()                         
	{ 
		if (m_Name == null) return ""; 
		else return m_Name.trim();
	}
	
	/**
	 * Sets the list of steps that this job describes.
	 * A null list is ignored.
	 * 
	 * @param PSLst
	 */
	protected void setProcessSteps(ProcessSteps PSLst) { 
		if (PSLst != null) {
			m_ProcessSteps = PSLst; 
		}
	}

	/**
	 * Builds a new job from this job's shallow state and
	 * shares this job's process steps and task definitions
	 * with it instead of reloading them.
	 * 
	 * @lvls Used for filtering debug statements as well as
	 *       internal tracing 
	 */
	public Job getFauxDeepClone(DEInternal lvls) {
		if (lvls.isOn(1024L)) { m_Logger.log(DEMessageFormat.getFormat("ENTR"), new Object[] {"Job", "getFauxDeepClone()" } ); }
		Job JobClone = null;
		
		try {
			JobClone = (Job) ClassFactory.getSingleton().getObject(Job.OBJECTKEY);
			// The shallow state has no processstepgroup or taskdefgroup. setState therefore leaves
			// the clone's lists unset until they are shared below.
			JobClone.setState(getShallowState(null, lvls));
		}
		catch (Exception e) {
			JobClone = null;
			
			if (lvls.isOn(1024L)) { m_Logger.log(DEMessageFormat.getFormat("ERRR"), new Object[] {"Job", "getFauxDeepClone()", e } ); }
			return null;
		}

		// getProcessSteps() creates an empty list on this job if it has none, so a non-null list
		// is always shared. getTaskDefs() also re-points the shared TaskDefs' parent to this job.
		JobClone.setProcessSteps(getProcessSteps());
		JobClone.setTaskDefs(getTaskDefs());
		
		if (lvls.isOn(1024L)) { m_Logger.log(DEMessageFormat.getFormat("EXIT"), new Object[] {"Job", "getFauxDeepClone()" } ); }
		
		return JobClone;
	} // end getFauxDeepClone()

	/**
	 * Same as getFauxDeepClone(DEInternal), using
	 * the m_DEInternal field.
	 */
	public Job getFauxDeepClone() { 
		return getFauxDeepClone(m_DEInternal); 
	}
	
	/**
	 * Returns this job's own properties without
	 * the process steps and task definitions.
	 */
	private final Element getShallowState(DocumentFactory factory, DEInternal lvls) {
		Element stateElement = null;
		
		if (factory == null) {
			if (lvls.isOn(1024L)) { m_Logger.log(DEMessageFormat.getFormat("NULL"), new Object[] {"Job", "getState(String)", "factory" } ); }
			factory = DocumentFactory.getInstance();
		}

		stateElement = factory.createElement(TAG_THISOBJECT);
		XML.addNameAttr (factory, TAG_THISOBJECT, stateElement);
		
		XML.element_CreateAndSet(factory, TAG_NAME,                   m_Name,                stateElement);
		XML.element_CreateAndSet(factory, TAG_INITIAL_PROCESSSTEP,    m_InitialProcessStep,  stateElement);
		XML.element_CreateAndSet(factory, TAG_APP,                    m_App,                 stateElement);
		XML.element_CreateAndSet(factory, TAG_JOBORIGIN,              m_JobOrigin,           stateElement);
		
		return stateElement;
	}

	/**
	 * Sets the task definitions that this job uses.
	 * A null list is ignored.
	 */
	protected void setTaskDefs(TaskDefs TDLst) { 
		if (TDLst != null) {
			m_TaskDefs = TDLst; 
		}
	}
	
	/**
	 * The list is created lazily here. getState and getProcessStep read the field directly and see
	 * null until this method or setState has run.
	 */
	public ProcessSteps getProcessSteps()           { if (m_ProcessSteps == null) loadProcessSteps(); return m_ProcessSteps;                    }

	/**
	 * The parent is reset on every call. With a list shared by getFauxDeepClone, the parent is
	 * whichever job called this last.
	 */
	public TaskDefs getTaskDefs() { 
		if (m_TaskDefs == null) {
			m_TaskDefs = new TaskDefs();
		}
		
		m_TaskDefs.setParent(this);
		
		return m_TaskDefs;
	}

	/**
	 * @return String                          
	 */
	public String  getState()                       { return getState(m_DEInternal);                        }

	/**
	 * @param lvls Input parameter for what debug 
	 *        levels should be traced at when
	 *        retrieving this state.
	 * 
	 * @return String
	 */
	public String getState(DEInternal lvls) {
		return getState(null, lvls).asXML();
	}
	
	/**
	 * A missing list is written as an empty group element, so the output always has both
	 * processstepgroup and taskdefgroup.
	 */
	public Element getState(DocumentFactory factory, DEInternal lvls) {
		if (lvls.isOn(1024L)) { m_Logger.log(DEMessageFormat.getFormat("ENTR"), new Object[] {"Job", "getState(String)" } ); }
		Element stateElement = getShallowState(factory, lvls);
 
		if (m_ProcessSteps != null) {
			stateElement.add(m_ProcessSteps.getState(factory));
		}
		else {
			XML.element_CreateAndSet(factory, "processstepgroup", "", stateElement);
		}
		
		if (m_TaskDefs != null) {
			stateElement.add(m_TaskDefs.getState(factory));
		}
		else {
			XML.element_CreateAndSet(factory, "taskdefgroup", "", stateElement);
		}
	
		if (lvls.isOn(1024L)) { m_Logger.log(DEMessageFormat.getFormat("EXIT"), new Object[] {"Job", "getState(String)" } ); }
		return stateElement;
	}
	
	public Element getState(DocumentFactory factory) {
		return getState(factory, m_DEInternal);
	}
	
	/**
	 * Replaces any existing list with a new empty one whose parent is this job.
	 */
	private final void loadProcessSteps() {
		m_ProcessSteps = new ProcessSteps();
		m_ProcessSteps.setParent(this);
	} 
	
	/**
	 * @param newApp      Sets the app string.
	 */
	public void setApp(String newApp)                   { m_App               = newApp.trim();               }
	
	/**
	 * @param newInitialPStep Sets the initial process step to 
	 *                        use to start the job.
	 */
	public void setInitialProcessStep(String newInitialPStep)     { m_InitialProcessStep     = newInitialPStep.trim();           }

	/**
	 * @param newName     Sets the name for this object.
	 */
	public void setName(String newName)                 { m_Name              = newName.trim();              }
	
	/**
	 * @param stateString The xml to be put into this obejct 
	 *        and used to populate it's properties.
	 * @param lvls The output level from which this object 
	 *        will be leveled in the nebula system.
	 */
	public void setState(String stateString, DEInternal lvls) throws Exception {
		// XML.getJobNode is applied to the parsed document here and again inside
		// setState(Element).
		setState(XML.getJobNode(ParseEngine.getSingleton().parseXML(stateString)), lvls);
	}
	
	public  void setState(String stateString) throws Exception { setState (stateString, m_DEInternal); }
	
	/**
	 * This method does not use this object's saved DE
	 * internal level to levels this job but instead
	 * allows caller to control what level it should
	 * be tacked at.
	 * 
	 * @param jobNode The dom4j Job object's node
	 * @param lvls  The output level from which this object 
	 *        will be leveled in the nebula system.
	 */
	public void setState(Element jobNode, DEInternal lvls) throws Exception {
		if (lvls.isOn(1024L)) { m_Logger.log(DEMessageFormat.getFormat("ENTR"), new Object[] {"Job", "setState(Element)" } ); }
		jobNode = XML.getJobNode(jobNode);
		
		// Check to make sure this node is a job.
		if ( jobNode.getName().toLowerCase().equals(TAG_THISOBJECT) ) {
			m_Name               = XML.getPropString(jobNode, TAG_NAME,               lvls, true );
			m_InitialProcessStep = XML.getPropString(jobNode, TAG_INITIAL_PROCESSSTEP,lvls, true );
		    m_App                = XML.getPropString(jobNode, TAG_APP,                lvls, false);
			m_JobOrigin          = XML.getPropString(jobNode, TAG_JOBORIGIN,          lvls, true );

			// The properties are set before the lists, so the lists are loaded into a job that
			// already has its name.
			setProcessStepsState(jobNode, lvls);
			setTaskDefsState    (jobNode, lvls);
			
			if (lvls.isOn(1024L)) { m_Logger.log(DEMessageFormat.getFormat("EXIT"), new Object[] {"Job", "setState(Element)" } ); }
		} // end if paramNode.getName() == TAGTHISOBJECT
	} // end setState(Element) 
	
	public  void setState(Element jobNode) throws Exception { setState (jobNode, m_DEInternal); }
	
	/**
	 * A fresh list replaces the old one only when processstepgroup exists, so repeated setState
	 * calls do not merge steps.
	 */
	private final void setProcessStepsState(Element jobNode, DEInternal lvls) throws Exception {
		if (lvls.isOn(1024L)) { m_Logger.log(DEMessageFormat.getFormat("ENTR"), new Object[] {"Job", "setProcessStepsState(Element)" } ); }

		Element lstState = (Element) jobNode.selectSingleNode("processstepgroup");
		
		if (lstState != null) {
			if (lvls.isOn(1024L)) { m_Logger.log(new DEMessageFormat("JOFO", "Job.setState(Node) - ProcessSteps node is NOT null") ); }

			loadProcessSteps();

			if (lvls.isOn(128L)) { m_Logger.log(DEMessageFormat.getFormat("SETS"), new Object[] {"Job", "ProcessSteps Object", lstState } ); }
			m_ProcessSteps.setState(lstState, lvls);
		}
		else {
			if (lvls.isOn(1024L)) { m_Logger.log(DEMessageFormat.getFormat("WNOD"), new Object[] {"Job", "processstepgroup"} ); }
		}

		if (lvls.isOn(1024L)) { m_Logger.log(DEMessageFormat.getFormat("EXIT"), new Object[] {"Job", "setProcessStepsState(Element)" } ); }
	} // end setProcessStepsState() 

	/**
	 * Mirrors setProcessStepsState, but TaskDefs.setState is called without the trace levels.
	 */
	private final void setTaskDefsState(Element jobNode, DEInternal lvls) throws Exception {
		if (lvls.isOn(128L)) { m_Logger.log(DEMessageFormat.getFormat("ENTR"), new Object[] {"Job", "setTaskDefsState(Element)"} ); }
		
		Element tskLstNode = (Element) jobNode.selectSingleNode("taskdefgroup");
		
		if (tskLstNode != null) {
			m_TaskDefs             = new TaskDefs();
			m_TaskDefs.setParent(this);
	
			if (lvls.isOn(128L)) { m_Logger.log(DEMessageFormat.getFormat("SETS"), new Object[] {"Job", "TaskDefs Object", tskLstNode} ); }
			
			m_TaskDefs.setState(tskLstNode);
		}
		else {
			if (lvls.isOn(1024L)) { m_Logger.log(DEMessageFormat.getFormat("NULL"), new Object[] {"Job", "setTaskDefsState(Element)", "TaskDefsNode" } ); }
		}
		
		if (lvls.isOn(1024L)) { m_Logger.log(DEMessageFormat.getFormat("EXIT"), new Object[] {"Job", "setTaskDefsState(Element)" } ); }
	} // end setTaskDefsState() 

	/**
	 * @return String The process step name to use the next 
	 *                time this job is passed a document.
	 */
	private final String getNextProcessStepID(ProcessStep PS, ReturnCode rc, DEInternal lvls) {
		String  nextPID = null;

		try {
			if (lvls.isOn(1024L)) { m_Logger.log(DEMessageFormat.getFormat("DBUG"), new Object[] {"Job", "getNextProcessStepID()", "Executed - now getting next ID" } ); }

			nextPID = PS.getNextProcessStepName(rc.getCode(), lvls);
			
			if (lvls.isOn(1024L)) { m_Logger.log(DEMessageFormat.getFormat("DBUG"), new Object[] {"Job", "getNextProcessStepID()", "Got next ID - now getting next P-Step" } ); }
		} // end try 
		catch (Exception e) {
			if (lvls.isOn(1024L)) { m_Logger.log(DEMessageFormat.getFormat("ERRR"), new Object[] {"Job", "getNextProcessStepID()", e } ); }
		}
		
		return nextPID;
	} 

	/**
	 * @return ProcessStep The process step to execute.
	 */
	protected ProcessStep getProcessStep(String PSID, DEInternal lvls) {
		ProcessStep PSNode;
		
		if (PSID != null) {
			if (lvls.isOn(1024L)) { m_Logger.log(DEMessageFormat.getFormat("DBUG"), new Object[] {"Job", "getProcessStep(String)", "PS ID is NOT null" } ); }
			
			if (m_ProcessSteps != null) {
				PSNode     = (ProcessStep) m_ProcessSteps.get(PSID);
			}
			else {
				PSNode = null;

				if ( lvls.isOn(2048L) || lvls.isOn(1024L) ) { m_Logger.log(DEMessageFormat.getFormat("DBUG"), new Object[] { ("Job - " + getName()), "getProcessStep(String)", "m_ProcessSteps == null" } ); }
			}
		}
		else {
			if (lvls.isOn(1024L)) { m_Logger.log(DEMessageFormat.getFormat("DBUG"), new Object[] {"Job", "getProcessStep(String)", "PS ID IS null" } ); }
			
			PSNode        = null;
		}
		
		return PSNode;
	} // end getProcessStep(String) 

	/**
	 * @param PS The process step to execute.
	 * 
	 * @return ReturnCode The return code of the executed process step,
	 *         or a fatal return code if it threw an exception.
	 */
	protected ReturnCode executeProcessStep(ReturnCode rc, Object wFDoc, IExecutable PS, DEInternal lvls) {
		// Execute the current P-Step and get it's return code.
		if (rc == null) rc = new ReturnCode(((ProcessStep)PS).getProcessName());
		
		try {
			rc = PS.execute(wFDoc, lvls);
		} // end try 
		catch (Exception e) {
			if (lvls.isOn(64L) || lvls.isOn(2L)) { m_Logger.log(DEMessageFormat.getFormat("ERRR"), new Object[] {"Job", "execute(ReturnCode, Element , ProcessStep)", e } ); }
			
			rc.setResult(ErrorCodes.THROWN_FATALEXCEPTION, "Executing the job threw an error.", e);
		} // end catch (exception e) 
		
		return rc;
	}

	public TraceFlag getTrace() {
		return m_DEInternal;
	}

	/**
	 * A null trace clears the existing levels instead of dropping the object, so getTrace() keeps
	 * returning the same instance.
	 */
	public void setTrace(TraceFlag trace) {
		if (trace != null) {
			if (m_DEInternal == null) {
				m_DEInternal = generateDEInternal(trace.base);
			}
			else {
				m_DEInternal.set(trace.base);
			}
		}
		else {
			m_DEInternal.clear();
		}
	}
}
