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
 * Represents a single "step" or node in a process, job, or process/job nets.
 * <p>
 * A ProcessStep represents a single object within a Job Tree.<br>
 * <b>Valid Elements for ProcessSteps state are:</b><br>
 * <b>Node:</b> ProcessStep <code>(required)<code>
 * <br>
 * <br><b>Attributes:</b>
 * <ul>
 *      <li> <code>Name</code> ( req ) -- The instance name for the ProcessStep
 *      <li> <code>JobName</code> ( opt ) -- The job name.
 *      <li> <code>ProcessstepType</code> ( req ) -- Either "J" (Job) or "T" (TaskDef)
 *      <li> <code>ConfigData</code> ( req ) -- the config data for the task or process
 * </ul>
 * <b>Elements:</b>
 * <ul>
 *      <li> <code>Process</code> ( req ) -- The process name for the ProcessStep
 * </ul>
 * <p>
 * Elements that are required,but do not exist, cause an Exception.<br>
 * <b>Example XML:</b>
 * <pre>
 * &lt;processstepgroup&gt;
 *      &lt;processstep name=""
 *                  processsteptype=""
 *                  configdata=""&gt;
 *          &lt;process name=""&gt;
 *      &lt;/processstep&gt;
 * &lt;/processstepgroup&gt;
 * </pre>
 *
 * @see com.milavik.de.Job
 * @see com.milavik.de.TaskDef
 */
public class ProcessStep extends DEBase implements IExecutable
{
    /**
     * TAG_THISOBJECT is the Tag used by ProcessSteps to identify itself within XML data.
     */
    public static final String TAG_THISOBJECT = "processstep";
    /**
     * TAG_CONFIGDATA is the node name of the ConfigData element within a DEBase XML Element.
     */
    public static final String TAG_CONFIGDATA = "configdata";
    /**
     * TAG_JOBNAME is the node name of the JobName element within a DEBase XML Element.
     */
    public static final String TAG_JOBNAME = "jobname";
    /**
     * TAG_NAME is the node name of the Name element within a DEBase XML Element.
     */
    public static final String TAG_NAME = "name";
    /**
     * TAG_PROCESSSTEPTYPE is the node name of the ProcessStepType element within a DEBase XML Element.
     */
    public static final String TAG_PROCESSSTEP_TYPE = "processsteptype";
    /**
     * TAG_PROCESS is the node name of the ProcessName element within a DEBase XML Element.
     */
    public static final String TAG_PROCESS = "process";

    /**
     * For internal API use only. <br>
     * OBJECTKEY is the key used by the class factory, and serialization classes to identify this class type.
     */
    public static final String OBJECTKEY = "P";
    /**
     * Null until setState finds a linkgroup or getLinks() is first called.
     */
    private Links m_Links;
    /**
     * Passed by every overload that takes no DEInternal argument.
     */
    private DEInternal m_DEI_Empty = new DEInternal();

    /**
     * Getters map null to ""; the name, job name and type getters also trim, while config data and
     * process name are returned untrimmed.
     */
    private String m_Name, m_ProcessStepType, m_JobName, m_ConfigData, m_ProcessName;
    /**
     * Cached clone of the TaskDef for this step, filled on the first getTaskDef call and cleared
     * when the process name is set.
     */
    private IExecutable m_TaskDef;

    /**
     * Returns a boolean value indicating whether all of the elements that make
     * up this object are valid.
     * @return True if all are non-null and have values, false otherwise.
     */
    public boolean isValid()
    {
        boolean lv_Success = true;

        // The getters return "" for null fields, so each check sees a string, never null.
        lv_Success = lv_Success
                && Validator.stringIsValid(getName())
                && Validator.stringIsValid(getProcessName())
                && Validator.stringIsValid(getProcessStepType());

        if (lv_Success)
        {
            // Only TaskDef steps are checked against the job's TaskDefs; job references are not
            // resolved during validation.
            if (getProcessStepType().equals("T"))
            {
                // validate that that taskdef exists
                Job lv_Job = (Job) TreeTool.climbUpTree(this, 3);

                if (lv_Job != null)
                {
                    lv_Success = lv_Success && lv_Job.getTaskDefs().get(getProcessName()) != null;
                } // if lv_Job
            } //if
        } // if

        // getLinks() creates an empty link group if none exists, so validity also depends on that
        // group's isValid().
        return lv_Success && (getLinks().isValid());
    }

    /**
     * @return A deep copy of this object.
     */
    @Override
    public Object clone()
    {
        // "P" tells the superclass clone which factory type to build.
        return super.clone(ProcessStep.OBJECTKEY);
    }

    /**
     * Gets the links for this ProcessStep.
     * @return A valid Links object for this ProcessStep.
     */
    public Links getLinks()
    {
        return getLinks(m_DEI_Empty);
    }

    /**
     * @param pv_DEInternal Debug flags
     * @return The link group for this ProcessStep.
     */
    public Links getLinks(DEInternal pv_DEInternal)
    {
        if (pv_DEInternal.isOn(1024L))
        {
            m_Logger.log(DEMessageFormat.getFormat("ENTR"), new Object[] {"ProcessStep", "getLinks()"});
        }

        // Lazy creation: once getLinks has run, m_Links is never null.
        if (m_Links == null)
        {
            createLinksObject();
        }

        if (pv_DEInternal.isOn(1024L))
        {
            m_Logger.log(DEMessageFormat.getFormat("EXIT"), new Object[] {"ProcessStep", "getLinks()"});
        }

        return m_Links;
    }

    /**
     * Executes the ProcessStep.
     * Includes performance instrumentation.
     * @param pv_UserObject Any Class, or object that the calling method finds useful.
     * @see com.milavik.de.Job
     * @see com.milavik.de.TaskDef
     * @return a returncode object containing the results of the execution.
     */
    public ReturnCode execute(Object pv_UserObject)
    {
        return execute(pv_UserObject, m_DEI_Empty);
    }

    /**
     * @param pv_UserObject Any class, object or null value passed on to the executed process.
     * @param pv_DEInternal Debug flags
     * @return The result of the execution.
     */
    public ReturnCode execute(Object pv_UserObject, DEInternal pv_DEInternal)
    {
        //Get start time
        long start = System.currentTimeMillis();

        //Performance instrumentation element, used to diagnose execution time.
        Element lv_PerfElement = null;

        if (pv_DEInternal.isOn(TraceFlag.Performance))
        {
            lv_PerfElement = pv_DEInternal.generatePerfElement(ProcessStep.TAG_THISOBJECT, this.getName());
        }

        if (pv_DEInternal.isOn(2L))
        {
            m_Logger.log(DEMessageFormat.getFormat("ENTR"), new Object[] {"ProcessStep", "execute(Object), DEInterinal: " + getName()});
        }

        // -2147483647 is Integer.MIN_VALUE + 1. This object is returned as is only if the process
        // returns nothing better, and it is the object updated by the catch block.
        ReturnCode lv_ReturnCode = new ReturnCode(ErrorCodes.DID_NOT_EXECUTE, this.getName(), "", "The task did not execute");

        // getProcess runs inside the try, so a failure to find the TaskDef or job is reported
        // through the ReturnCode like a failure during execution.
        try
        {
            lv_ReturnCode = getProcess(pv_DEInternal).execute(pv_UserObject, pv_DEInternal);
        } // try

        catch (Exception e)
        {
            e.toString();
            // -2147483646 is Integer.MIN_VALUE + 2 and marks an exception while resolving or
            // running the process; the exception is stored in the result rather than rethrown.
            lv_ReturnCode.setResult(ErrorCodes.THROWN_FATALEXCEPTION, "Execution of this process step threw an exception.", e);

            if (pv_DEInternal.isOn(2L) || pv_DEInternal.isOn(64L))
            {
                m_Logger.log(DEMessageFormat.getFormat("DBUG"), new Object[] {"ProcessStep '" + m_Name, "execute(Object)", e});
            }
        } //catch

        if (pv_DEInternal.isOn(2L))
        {
            m_Logger.log(DEMessageFormat.getFormat("EXIT"), new Object[] {"ProcessStep", "execute(Object)"});
        }

        // Get stop time
        long stop = System.currentTimeMillis();

        //End performance analysis element, if active.
        if (pv_DEInternal.isOn(TraceFlag.Performance) && lv_PerfElement != null)
        {
            // Timing is closed even after an exception, because the catch block does not return
            // early.
            pv_DEInternal.closePerfElement(lv_PerfElement, start, stop);
        }

        return lv_ReturnCode;
    }

    /**
     * The name of the Process that this step will execute. Any string is valid.
     * @return The process name.
     */
    public String getProcessName()
    {
        return (m_ProcessName == null ? "" : m_ProcessName);
    }

    /**
     * @param pv_Name Name of the process.
     * @see com.milavik.de.ProcessStep#setProcessName(String)
     */
    public void setProcessName(String pv_Name)
    {
        setProcessName(pv_Name, m_DEI_Empty);
    }

    /**
     * Sets the name of the process that this object will run to pv_ProcessName.
     * @param pv_ProcessName Name of the process to execute during execution of this object.
     * @param pv_DEInternal Debug flags
     * @see com.milavik.de.ProcessStep#getProcessName()
     */
    public void setProcessName(String pv_ProcessName, DEInternal pv_DEInternal)
    {
        try
        {
            if (pv_DEInternal.isOn(1024L))
            {
                m_Logger.log(DEMessageFormat.getFormat("DBUG"), new Object[] {"ProcessStep", "setProcessName(String)", "setting ProcessName to " + pv_ProcessName});
            }

            // Stored as given, not trimmed; null is allowed and reads back as "".
            m_ProcessName = pv_ProcessName;
            m_TaskDef = null;

            if (pv_DEInternal.isOn(1024L))
            {
                m_Logger.log(DEMessageFormat.getFormat("DBUG"), new Object[] {"ProcessStep", "setProcessName(String)", "=ProcessName has been set to " + pv_ProcessName});
            }
        } // try

        //Catch an exception and log it.
        catch (Exception pv_Exception)
        {
            if (pv_DEInternal.isOn(64L))
            {
                m_Logger.log(DEMessageFormat.getFormat("ERRR"),
                        new Object[] {"ProcessStep", "setProcessName(String)", pv_Exception});
            }
        }
    }

    /**
     * Reveals the configuration data of the ProcessStep.
     * @return A string containing the configuration data, or an empty string if none is set.
     */
    public String getConfigData()
    {
        return m_ConfigData == null ? "" : m_ConfigData;
    }

    /**
     * Returns the job name of this object.
     * @return The trimmed job name, or an empty string if none is set.
     */
    public String getJobName()
    {
        return m_JobName == null ? "" : m_JobName.trim();
    }

    /**
     * @return Returns the name of the ProcessStep.
     */
    public String getName()
    {
        return m_Name == null ? "" : m_Name.trim();
    }

    /**
     * It's possible that the "next" step in a job process may not always be
     * the next position within the hashtable of job steps. Branches are
     * supported.
     *
     * @param pv_ReturnCode The ReturnCode of the job that contains this job step.
     * @return Name of the next job step to execute, or null if this step has no links.
     */
    public String getNextProcessStepName(int pv_ReturnCode)
    {
        String lv_Return = null;
        return getNextProcessStepName(pv_ReturnCode, m_DEI_Empty);
    }

    /**
     * It's possible that the "next" step in a job process may not always be the next position within the hashtable of job steps. Branches are supported.
     * @param pv_ReturnCode The ReturnCode of the job that contains this job step.
     * @param pv_DEInternal Debug flags
     * @return Name of the next job step to execute, or null if this step has no links.
     */
    public String getNextProcessStepName(int pv_ReturnCode, DEInternal pv_DEInternal)
    {
        String lv_Return = null;

        if (pv_DEInternal.isOn(1024L))
        {
            m_Logger.log(DEMessageFormat.getFormat("ENTR"), new Object[] {"ProcessStep", "getNextProcessStepName(int)"});
        }

        // m_Links is read directly rather than through getLinks(), so no link group is created
        // here and null is returned when none exists.
        if (m_Links != null)
        {
            lv_Return = m_Links.getNextStep(pv_ReturnCode);

            if (pv_DEInternal.isOn(1024L))
            {
                m_Logger.log(DEMessageFormat.getFormat("ENTR"), new Object[] {"ProcessStep", "NextProcessStepName - " + lv_Return});
            }
        }

        else
        {
            if (pv_DEInternal.isOn(1024L))
            {
                m_Logger.log(DEMessageFormat.getFormat("ERRR"), new Object[] {"ProcessStep", "getNextProcessStepName(int)", "m_Links == null"});
            }
        }

        if (pv_DEInternal.isOn(1024L))
        {
            m_Logger.log(DEMessageFormat.getFormat("EXIT"), new Object[] {"ProcessStep", "getNextProcessStepName(int)"});
        }

        return lv_Return;
    }

    /**
     * Returns the Job or Task definition this ProcessStep points to.
     *
     * @return taskdef compatible class based on the ProcessStepType.
     * @throws Exception if the process cannot be obtained.
     */
    public IExecutable getProcess() throws Exception
    {
        return getProcess(m_DEI_Empty);
    }

    /**
     * Returns the Job or Task definition this ProcessStep points to.
     * @param pv_DEInternal Debug flags
     * @return IExecutable object compatible class based on the ProcessStepType.
     * @throws Exception if the process cannot be obtained.
     */
    public IExecutable getProcess(DEInternal pv_DEInternal) throws Exception
    {
        if (pv_DEInternal.isOn(1024L))
        {
            m_Logger.log(DEMessageFormat.getFormat("ENTR"), new Object[] {"ProcessStep", "getProcess()"});
        }

        IExecutable lv_ReturnValue = null;

        if (pv_DEInternal.isOn(1024L))
        {
            m_Logger.log(DEMessageFormat.getFormat("DBUG"), new Object[] {"ProcessStep", "getProcess()", "Retrieving external Process reference."});
        }

        // The parent job is looked up and cast for every step type, although its app name is only
        // used for job references.
        Job lv_ParentJob = (Job) TreeTool.getJobObject(getParent());
        String lv_App = lv_ParentJob == null ? null : lv_ParentJob.getApp();

        //Obtain the reference to the for the TaskDef or Job marked by this ProcessStep
        if (m_ProcessStepType.equals("T"))
        {
            if (pv_DEInternal.isOn(1024L))
            {
                m_Logger.log(DEMessageFormat.getFormat("ENTR"), new Object[] {"ProcessStep", "getProcess()", "Getting TaskDef - " + m_ProcessName});
            }

            lv_ReturnValue = getTaskDef(m_ProcessName, pv_DEInternal);

        } //if taskdef
        else
        {
            // Get the job that this process points to.
            if (lv_App == null)
            {
                // A null app name is replaced with an empty string before the LoadManager lookup.
                lv_App = "";
            }

            lv_ReturnValue = getJob(m_ProcessName, lv_App, pv_DEInternal);
        } // else job

        if (pv_DEInternal.isOn(1024L))
        {
            m_Logger.log(DEMessageFormat.getFormat("EXIT"), new Object[] {"ProcessStep", "getProcess()"});
        }

        //Sets the parent objects
        ((ITree) lv_ReturnValue).setParent(this);

        return lv_ReturnValue;
    }

    /**
     * Returns a reference to the object "pointed" to by this process step.
     *
     * @param pv_TaskDefName The name of the taskdef.
     * @param pv_DEInternal internal debug settings
     * @return A clone of the taskDef scoped to this node.
     */
    private final TaskDef getTaskDef(String pv_TaskDefName, DEInternal pv_DEInternal)
    {
        if (pv_DEInternal.isOn(1024L))
        {
            m_Logger.log(DEMessageFormat.getFormat("ENTR"), new Object[] {"ProcessStep", "getTaskDef(String)"});
        }

        TaskDef lv_TaskDef = null;
        boolean lv_TaskDefLoadNeeded = false;

        // Only the null test is held under the lock; the lookup, the clone and the assignment to
        // m_TaskDef below run outside it.
        synchronized (this)
        {
            lv_TaskDefLoadNeeded = (m_TaskDef == null);
        }

        // The name argument only matters on the first load; once m_TaskDef is cached, later calls
        // return that copy whatever name they pass.
        if (lv_TaskDefLoadNeeded)
        {
            //Get the job object for this step, and from that the TaskDefs object
            //contained within.
            Job lv_Job = (Job) TreeTool.getJobObject(getParent());

            if (lv_Job != null)
            {
                if (pv_DEInternal.isOn(1024L))
                {
                    m_Logger.log(DEMessageFormat.getFormat("ENTR"), new Object[] {"ProcessStep", "getTaskDef(String)", "Job != null"});
                }

                TaskDefs lv_TaskDefs = lv_Job.getTaskDefs();

                if (lv_TaskDefs != null)
                {
                    if (pv_DEInternal.isOn(1024L))
                    {
                        m_Logger.log(DEMessageFormat.getFormat("ENTR"), new Object[] {"ProcessStep", "getTaskDef(String)", "TaskDefs Object != null"});
                    }

                    // A clone is taken so that setting its parent to this step changes the copy
                    // and leaves the entry in the job's TaskDefs alone.
                    lv_TaskDef = (TaskDef) ((TaskDef) lv_TaskDefs.get(pv_TaskDefName)).clone();
                    lv_TaskDef.setParent(this);
                } //if task defs object != null
            } //if lv_Job != null

            // When no job or no TaskDefs object was found, null is cached here, so the next call
            // tries the load again instead of reusing a result.
            m_TaskDef = lv_TaskDef;
        } // if on demand load

        else
        {
            lv_TaskDef = (TaskDef) m_TaskDef; // reuse the cached taskdef
        } // else

        if (lv_TaskDef != null)
        {
            if (pv_DEInternal.isOn(1024L))
            {
                m_Logger.log(DEMessageFormat.getFormat("ENTR"), new Object[] {"ProcessStep", "getTaskDef(String)", "TaskDef != null"});
            }

            // The parent is set again on every call, including when the cached copy is reused.
            lv_TaskDef.setParent(this);
        }

        if (pv_DEInternal.isOn(1024L))
        {
            m_Logger.log(DEMessageFormat.getFormat("EXIT"), new Object[] {"ProcessStep", "getTaskDef(String)"});
        }

        return lv_TaskDef;
    }

    /**
     * Returns a reference to the job object pointed to by the process steps job name property.
     *
     * @param pv_ProcessName Job name to obtain.
     * @param pv_App Application name to obtain the job from.
     * @param pv_DEInternal Debug flags
     * @return A reference to the job object as retrieved by the LoadManager.
     */
    private final IExecutable getJob(String pv_ProcessName, String pv_App, DEInternal pv_DEInternal)
    {
        if (pv_DEInternal.isOn(1024L))
        {
            m_Logger.log(DEMessageFormat.getFormat("ENTR"), new Object[] {"ProcessStep", "getJob(String, String)"});
        }

        IExecutable lv_Return = null;
        Job lv_Job = (Job) TreeTool.getJobObject(getParent());

        boolean lv_ForceLoadFlag = false;

        if (lv_Job != null)
        {
            lv_ForceLoadFlag = lv_Job.getForceLoad();
        }

        // Jobs are fetched from the LoadManager on every call; unlike TaskDefs, nothing is cached
        // on this step.
        lv_Return = LoadManager.getSingleton().retrieve(pv_App, pv_ProcessName, false);
        ((ITree) lv_Return).setParent(this);

        if (lv_Return != null)
        {
            if (pv_DEInternal.isOn(2L))
            {
                m_Logger.log(DEMessageFormat.getFormat("ENTR"), new Object[] {"ProcessStep", "getJob(String,String)", "Job != Null setting trace..."});
            }
        } // if lv_Return != null

        if (pv_DEInternal.isOn(1024L))
        {
            m_Logger.log(DEMessageFormat.getFormat("EXIT"), new Object[] {"ProcessStep", "getJob(String,String)"});
        }

        return lv_Return;
    }

    /**
     * Gets the type of the Process Step, where J = Job, or T = TaskDef.
     * @return The process step type as a string.
     */
    public String getProcessStepType()
    {
        return m_ProcessStepType == null ? "" : m_ProcessStepType.trim();
    }

    /**
     * Get the state of the object represented as an XML string.
     * @return An XML string that describes the state of this object and any child objects it has.
     * @see com.milavik.de.ProcessStep#getState()
     */
    public String getState()
    {
        return getState(m_DEI_Empty);
    }
    
    public String getState(DEInternal pv_DeInternal)
    {
        return getState(null, pv_DeInternal).asXML();
    }

    /**
     * @param pv_DocumentFactory The DocumentFactory to use in the construction of the XML Element.
     * @return An XML Element that describes the state of this object and any child objects it has.
     * @see com.milavik.de.ProcessStep#getState(DocumentFactory)
     */
    public Element getState(DocumentFactory pv_DocumentFactory)
    {
        return getState(pv_DocumentFactory, m_DEI_Empty);
    }

    public Element getState(DocumentFactory xmlFactory, DEInternal pv_DEInternal)
    {
        if (pv_DEInternal.isOn(1024L))
        {
            m_Logger.log(DEMessageFormat.getFormat("ENTR"), new Object[] {"ProcessStep", "getState(DocumentFactory)"});
        }

        Element rv_Return = null;

        // Defaults to the DOM factory, while ProcessSteps.getState(DocumentFactory) defaults to
        // DocumentFactory.getInstance().
        if (xmlFactory == null)
        {
            xmlFactory = DOMDocumentFactory.getInstance();
        }

        rv_Return = xmlFactory.createElement(ProcessStep.TAG_THISOBJECT);

        if (pv_DEInternal.isOn(128L))
        {
            m_Logger.log(DEMessageFormat.getFormat("ENTR"), new Object[] {"ProcessStep", "getState(DocumentFactory)", "Getting individual properties"});
        }

        // The name is written both as an attribute and as a name child element.
        XML.addNameAttr(xmlFactory, m_Name, rv_Return);
        XML.element_CreateAndSet(xmlFactory, ProcessStep.TAG_NAME, m_Name, rv_Return);
        XML.element_CreateAndSet(xmlFactory, ProcessStep.TAG_CONFIGDATA, m_ConfigData, rv_Return);
        XML.element_CreateAndSet(xmlFactory, ProcessStep.TAG_JOBNAME, m_JobName, rv_Return);
        // The raw fields are written here, untrimmed and possibly null; only the sub-element
        // choice below uses the trimmed type.
        XML.element_CreateAndSet(xmlFactory, ProcessStep.TAG_PROCESSSTEP_TYPE, m_ProcessStepType, rv_Return);

        // A failure while building the taskdef or job child is only logged under flag 64, and the
        // links are still added below, so the returned element can lack the process name.
        try
        {
            String lv_SubElement = "";
            String lv_ProcessStepType = getProcessStepType();

            // "T" is written as a "taskdef" child and "J" as a "job" child; any other type becomes
            // "UNKNOWN", which getProcessName(Element, DEInternal) never selects on reload.
            if (lv_ProcessStepType.equals("T"))
            {
                lv_SubElement = "taskdef";
            } // if taskdef
            else
            {
                if (lv_ProcessStepType.equals("J"))
                {
                    lv_SubElement = "job";
                } //ElseIf job reference

                else
                {
                    lv_SubElement = "UNKNOWN";
                } // else unknown
            } // else

            Element lv_TempNode = xmlFactory.createElement(ProcessStep.TAG_NAME);
            lv_TempNode.setText(m_ProcessName);
            XML.element_CreateAndSet(xmlFactory, lv_SubElement, lv_TempNode, rv_Return);

            // The process name goes both into a name child and into a name attribute on the same
            // sub-element; getProcessName(Element, DEInternal) reads the attribute when the state
            // is loaded again.
            XML.addNameAttr(xmlFactory, m_ProcessName, (Element) rv_Return.selectSingleNode(lv_SubElement));
        } // try

        catch (Exception pv_Exception)
        {
            if (pv_DEInternal.isOn(64L))
            {
                m_Logger.log(DEMessageFormat.getFormat("ENTR"), new Object[] {"ProcessStep", "getState(DocumentFactory)", pv_Exception.toString()});
            }
        } // catch

        if (pv_DEInternal.isOn(128L))
        {
            m_Logger.log(DEMessageFormat.getFormat("ENTR"), new Object[] {"ProcessStep", "getState(DocumentFactory)", "Getting Links State"});
        }

        if (m_Links != null)
        {
            rv_Return.add(m_Links.getState(xmlFactory));
        }

        else
        {
            // An empty linkgroup child is always written when no links exist, so setState on this
            // output finds a linkgroup and builds an empty Links object.
            XML.element_CreateAndSet(xmlFactory, "linkgroup", "", rv_Return);
        }

        if (pv_DEInternal.isOn(1024L))
        {
            m_Logger.log(DEMessageFormat.getFormat("EXIT"), new Object[] {"ProcessStep", "getState(DocumentFactory)"});
        }

        return rv_Return;
    }

    /**
     * Creates a new link group owned by this ProcessStep.
     */
    private final void createLinksObject()
    {
        // "LS" is the class factory key for the link group; its parent is set so the links can
        // climb back to this step.
        m_Links = (Links) ClassFactory.getSingleton().getObject("LS");

        m_Links.setParent(this);
    }

    /**
     * Loads the link group from the state node passed.
     *
     * @param pv_Node The links node describing the link group for this process step.
     * @param pv_DEInternal The DEInternal instance that describes the DatamodelEngine's operating conditions.
     * @throws Exception thrown exception by calling XML parsing methods.
     */
    private final void loadLinks(Element pv_Node, DEInternal pv_DEInternal) throws Exception
    {
        if (pv_DEInternal.isOn(128L))
        {
            m_Logger.log(DEMessageFormat.getFormat("ENTR"), new Object[] {"ProcessStep", "loadLinks(Element)"});
        }

        // Each load builds a fresh link group, replacing any earlier one; a null node leaves the
        // new group empty.
        createLinksObject();

        if (pv_Node != null)
        {
            m_Links.setState(pv_Node);
        } // if

        else
        {
            if (pv_DEInternal.isOn(128L))
            {
                m_Logger.log(DEMessageFormat.getFormat("NULL"), new Object[] {"ProcessStep", "loadLinks(Element)", "state"});
            }
        } // else

        if (pv_DEInternal.isOn(128L))
        {
            m_Logger.log(DEMessageFormat.getFormat("EXIT"), new Object[] {"ProcessStep", "loadLinks(Element)"});
        }
    }

    /**
     * Gets the process name based on the process step type for this object from node
     * the passed node.
     * @param pv_Node Node to traverse to extract the process name.
     * @param pv_DEInternal deinternal data.
     * @return The process name if found, or an empty string if the process name was not found.
     */
    private final String getProcessName(final Element pv_Node, DEInternal pv_DEInternal)
    {
        if (pv_DEInternal.isOn(1024L))
        {
            m_Logger.log(DEMessageFormat.getFormat("ENTR"), new Object[] {"ProcessStep", "getProcessName(Element)"});
        }

        String lv_ProcessName = null;
        String lv_Selector = "";
        Element lv_Temp = null;

        // Any type other than "T", including an empty one, is read as a job reference.
        if (m_ProcessStepType.equals("T"))
        {
            lv_Selector = "taskdef";

            if (pv_DEInternal.isOn(1024L))
            {
                m_Logger.log(DEMessageFormat.getFormat("DBUG"), new Object[] {"ProcessStep", "getProcessName(Element)", "ProcessStepType is TaskDef"});
            }
        }

        else
        {
            lv_Selector = "job";

            if (pv_DEInternal.isOn(1024L))
            {
                m_Logger.log(DEMessageFormat.getFormat("DBUG"), new Object[] {"ProcessStep", "getProcessName(Element)", "ProcessStepType is Job"});
            }
        }

        lv_Temp = (Element) pv_Node.selectSingleNode(lv_Selector);

        if (lv_Temp != null)
        {
            // Returns null rather than "" when the selected child has no name attribute.
            lv_ProcessName = lv_Temp.attributeValue("name");
        } //if node

        else
        {
            // Fallback for the older form, a process element whose name child holds the process
            // name; the text is trimmed.
            lv_Temp = pv_Node.element(ProcessStep.TAG_PROCESS); // <name> element beneath the <process> element

            if (lv_Temp != null && lv_Temp.element(ProcessStep.TAG_NAME) != null)
            {
                lv_ProcessName = lv_Temp.element(ProcessStep.TAG_NAME).getText().trim();
            } //if lv_Temp != null
            else
            {
                // Neither form is present, so the name becomes an empty string, which isValid()
                // then rejects.
                lv_ProcessName = "";

                if (pv_DEInternal.isOn(2L) || pv_DEInternal.isOn(64L))
                {
                    m_Logger.log(DEMessageFormat.getFormat("NULL"), new Object[] {"ProcessStep", "getProcessName(Element, DEInternal)", "ProcessElement/ProcessElement.Name"});
                }
            }
        }

        if (pv_DEInternal.isOn(1024L))
        {
            m_Logger.log(DEMessageFormat.getFormat("EXIT"), new Object[] {"ProcessStep", "getProcessName(Element)"});
        }

        return lv_ProcessName;
    }

    /**
     * @param pv_ConfigData The value to set the ProcessStep's ConfigData property to.
     * @see com.milavik.de.ProcessStep#getConfigData()
     */
    public void setConfigData(String pv_ConfigData)
    {
        // Stored as given, not trimmed, unlike the name, job name and type.
        m_ConfigData = pv_ConfigData;
    }

    /**
     * @param pv_JobName The value to set the ProcessStep's Job Name to.
     * @see com.milavik.de.ProcessStep#getJobName()
     */
    public void setJobName(String pv_JobName)
    {
        // Values are trimmed on the way in, so a null argument throws NullPointerException.
        m_JobName = pv_JobName.trim();
    }

    /**
     * @param pv_Name The value to set the ProcessStep's Name to.
     * @see com.milavik.de.ProcessStep#getName()
     */
    public void setName(String pv_Name)
    {
        // Trimmed on the way in; a null argument throws NullPointerException.
        m_Name = pv_Name.trim();
    }

    /**
     * @param pv_ProcessStepType The value to set ProcessStep's Type to.
     * @see com.milavik.de.ProcessStep#getProcessStepType()
     */
    public void setProcessStepType(String pv_ProcessStepType)
    {
        // Trimmed on the way in; a null argument throws NullPointerException.
        m_ProcessStepType = pv_ProcessStepType.trim();
    }

    /**
     * Sets the state for this object the the XML state description passed.
     * @param pv_State Represents the state of the ProcessStep object.
     * @throws Exception Thrown if the node passed makes the object invalid, or the parser fails.
     * @see com.milavik.de.ProcessStep#setState(String)
     */
    public void setState(String pv_State) throws Exception
    {
        setState(ParseEngine.getSingleton().parseXML(pv_State));
    }

    /**
     * Sets the DataModel object from the xml (element xmlnode) passed as the only parameter.
     * @param pv_Node Represents this ProcessStep object's XML inside a ProcessStepGroup.
     * @throws Exception Thrown if the node passed makes the object invalid, or the parser fails.
     */
    public void setState(Element pv_Node) throws Exception
    {
        setState(pv_Node, m_DEI_Empty);
    }

    /**
     * @param pv_Node Element representing this object. 
     * @param pv_DEInternal Debug flags
     * @throws Exception The parser failed to parse the XML document to a usable object.
     * @see com.milavik.de.ProcessStep#setState(Element)
     */
    public void setState(Element pv_Node, DEInternal pv_DEInternal) throws Exception
    {
        if (pv_DEInternal.isOn(1024L))
        {
            m_Logger.log(DEMessageFormat.getFormat("ENTR"), new Object[] {"ProcessStep", "setState(Element)"});
        }

        // A null node is ignored and leaves every field as it was.
        if (pv_Node != null)
        {
            // An element with no child content is rejected, including one that only carries
            // attributes.
            if (pv_Node.nodeCount() <= 0)
            {
                throw new Exception("State Node passed is null.");
            }

            // The name check is exact and case-sensitive against "processstep".
            if (!pv_Node.getName().equals(ProcessStep.TAG_THISOBJECT))
            {
                if (pv_DEInternal.isOn(64L))
                {
                    m_Logger.log(new DEMessageFormat("BADL", "The node passed did not represent a ProcessStep object."));
                }

                throw new Exception("The node passed did not represent a ProcessStep object.");
            }

            // The process step type must be assigned before the process name is resolved at the
            // end of this block, because getProcessName(Element, DEInternal) picks the "taskdef"
            // or "job" child from m_ProcessStepType.
            m_Name = XML.getPropString(pv_Node, ProcessStep.TAG_NAME, pv_DEInternal, true);
            m_ProcessStepType = XML.getPropString(pv_Node, ProcessStep.TAG_PROCESSSTEP_TYPE, pv_DEInternal, true);
            m_ConfigData = XML.getPropString(pv_Node, ProcessStep.TAG_CONFIGDATA, pv_DEInternal, true);
            m_JobName = XML.getPropString(pv_Node, ProcessStep.TAG_JOBNAME, pv_DEInternal, false);

            // This is for loading links.
            Element lv_LinkedNode = (Element) pv_Node.selectSingleNode("linkgroup");

            // With no linkgroup child, any Links object this step already holds is kept.
            if (lv_LinkedNode != null)
            {
                loadLinks(lv_LinkedNode, pv_DEInternal);
            } // if
            else
            {
                if (pv_DEInternal.isOn(128L))
                {
                    m_Logger.log(DEMessageFormat.getFormat("NULL"), new Object[] {"ProcessStep", ProcessStep.TAG_JOBNAME, "links node"});
                }
            } // else

            // Get the Process name from the attribute for process.
            m_ProcessName = getProcessName(pv_Node, pv_DEInternal);
            m_TaskDef = null;
        } // if pv_Node

        if (pv_DEInternal.isOn(1024L))
        {
            m_Logger.log(DEMessageFormat.getFormat("EXIT"), new Object[] {"ProcessStep", "setState(Element)"});
        }
    }

    /**
     * Gets the inner job names, and process names as an XML string.
     * @return An XML string declaring the set of concentric job within processstep objects.
     */
    public String getInnerJobStack()
    {
        StringBuffer rv_Return = new StringBuffer("");
        ITree lv_Temp = getParent();

        if (lv_Temp != null)
        {
            rv_Return.append(lv_Temp.getInnerJobStack());
        }

        //Inserts in front of the closing </job> tag of the parent's stack.
        rv_Return.insert(rv_Return.length() - "</job>".length(), "<job>");
        // The parent stack must end with "</job>" and be at least six characters long, since each
        // insert goes just before that closing tag; for example "<a></job>" becomes
        // "<a><job><name></job>" after the first two inserts.
        rv_Return.insert(rv_Return.length() - "</job>".length(), "<name>");

        lv_Temp = TreeTool.getJobObject(getParent());

        if (lv_Temp != null)
        {
            rv_Return.insert(rv_Return.length() - "</job>".length(), lv_Temp.getName());
        }

        rv_Return.insert(rv_Return.length() - "</job>".length(), "</name>");
        rv_Return.insert(rv_Return.length() - "</job>".length(), "<processstepname>");
        rv_Return.insert(rv_Return.length() - "</job>".length(), getName());
        rv_Return.insert(rv_Return.length() - "</job>".length(), "</processstepname>");
        rv_Return.insert(rv_Return.length() - "</job>".length(), "</job>");

        return rv_Return.toString();
    }
}
