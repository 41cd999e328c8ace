package com.milavik.de.contact.tasks;

import com.milavik.de.ReturnCode;

/**
 * Contains user information about a task in a workflow job.
 */
public class TaskInfo
{
    /**
     * Initializes a new instance of the TaskInfo class.
     */
    public TaskInfo()
    {
        // The no-argument constructor does not assign the step ID, so it stays at its default of
        // null.
        this.m_strJobName = null;
        this.m_strTaskName = null;
        this.m_nNodesFound = 0;
        this.m_dDuration = 0;
        this.m_dD4JDuration = 0;
        this.m_bInit = false;
        this.m_rc = null;
    }

    /**
     * Initializes a new instance of the TaskInfo class.
     *
     * @param   strJobName The name of the job.
     * @param   strTaskName The name of the task.
     * @param   strStepID Identifier of the step in the de4j job
     */
    public TaskInfo(String strJobName, String strTaskName, String strStepID)
    {
        this.m_strJobName = strJobName;
        this.m_strTaskName = strTaskName;
        this.m_strStepID = strStepID;

        // Counters and timings start at zero and the init flag at false. The return code stays
        // null until setReturnCode is called.
        this.m_nNodesFound = 0;
        this.m_dDuration = 0;
        this.m_dD4JDuration = 0;
        this.m_bInit = false;
        this.m_rc = null;
    }

    /**
     * Gets the name of the job.
     *
     * @return   The name of the job.
     */
    public String getJobName()
    {
        return m_strJobName;
    }
    /**
     * Sets the job name to the specified value.
     *
     * @param   strJobName The name of the job.
     */
    public void setJobName(String strJobName)
    {
        // None of the setters validate their input; null names and IDs are stored as given.
        m_strJobName = strJobName;
    }
    /**
     * Gets the name of the task.
     *
     * @return   The name of the task.
     */
    public String getTaskName()
    {
        return m_strTaskName;
    }
    /**
     * Sets the task name to the specified value.
     *
     * @param   strTaskName The name of the task.
     */
    public void setTaskName(String strTaskName)
    {
        m_strTaskName = strTaskName;
    }
    /**
     * Gets the ReturnCode of the task.
     *
     * @return   The ReturnCode of the task.
     */
    public ReturnCode getReturnCode()
    {
        // Returns null until a return code is set, so callers must check before reading the code
        // or description.
        return m_rc;
    }
    /**
     * Sets the ReturnCode to the specified value.
     *
     * @param   rc The ReturnCode of the task.
     */
    public void setReturnCode(ReturnCode rc)
    {
        // The same ReturnCode object is held, not a copy, so later changes the caller makes to it
        // show here.
        m_rc = rc;
    }
    /**
     * Gets the number of nodes found.
     *
     * @return   The number of nodes found.
     */
    public int getNodesFound()
    {
        return m_nNodesFound;
    }
    /**
     * Sets the number of nodes found to the specified value.
     *
     * @param   nNodesFound Total nodes found.
     */
    public void setNodesFound(int nNodesFound)
    {
        // No range check is made; a negative count is stored unchanged.
        m_nNodesFound = nNodesFound;
    }
    /**
     * Gets the duration of the task execution (in seconds).
     *
     * @return   Duration of the task execution (in seconds).
     */
    public double getDuration()
    {
        // The value is returned exactly as set; this class does no timing or unit conversion
        // itself.
        return m_dDuration;
    }
    /**
     * Sets the duration of the task execution (in seconds) to the
     * specified value.
     *
     * @param   dDuration Duration of the task execution (in
     *          seconds).
     */
    public void setDuration(double dDuration)
    {
        // Negative or NaN durations are stored unchanged.
        m_dDuration = dDuration;
    }
    /**
     * Gets the duration of the task init (in seconds).
     *
     * @return   Duration of the task init (in seconds).
     */
    public double getD4JDuration()
    {
        // This is kept separately from the execution duration; neither value includes the other in
        // this class.
        return m_dD4JDuration;
    }
    /**
     * Sets the duration of the task init (in seconds) to the specified
     * value.
     *
     * @param   dD4JDuration Duration of the task init (in
     *          seconds).
     */
    public void setD4JDuration(double dD4JDuration)
    {
        m_dD4JDuration = dD4JDuration;
    }
    /**
     * Gets the flag indicating whether or not the task was
     * initialized during execution.
     *
     * @return   Flag indicating whether or not the task was
     *           initialized during execution.
     */
    public boolean getInit()
    {
        // Reads false until setInit(true) is called.
        return this.m_bInit;
    }
    /**
     * Sets the flag indicating whether or not the task was
     * initialized during execution.
     *
     * @param   bInit Flag indicating whether or not the task was
     *          initialized during execution.
     */
    public void setInit(boolean bInit)
    {
        this.m_bInit = bInit;
    }
    /**
     * Gets the StepID (de4j step identifier).
     *
     * @return   de4j step ID
     */
    public String getStepID()
    {
        return m_strStepID;
    }
    /**
     * Sets the de4j step ID to the specified value.
     *
     * @param   strStepID The ID of the step.
     */
    public void setStepID(String strStepID)
    {
        m_strStepID = strStepID;
    }

    //Variables
    /**
     * Developer-supplied name of the job.
     */
    protected String m_strJobName;
    /**
     * Developer-supplied name of the task.
     */
    protected String m_strTaskName;
    /**
     * Identifier of the step in the composite station.
     */
    protected String m_strStepID;
    /**
     * Total nodes found by the task.
     */
    protected int m_nNodesFound;
    /**
     * De4j flag indicating whether or not the task initialized
     * when it was executed in the job.
     */
    protected boolean m_bInit;
    /**
     * Ellapsed time of task execution.
     */
    protected double m_dDuration;
    /**
     * Ellapsed time of task init (in seconds)
     */
    protected double m_dD4JDuration;
    /**
     * A ReturnCode returned by the task.
     */
    protected ReturnCode m_rc;

}
