/*
 * Builds an in-memory job from database rows. getJob applies connection overrides from the
 * loader's XML configuration to a per-instance DBInfo, then loadJob reads the job row by name and
 * assembles a DST/de/job XML tree that the inherited instantiateJob turns into an IExecutable.
 * processJobResults writes the job's name, description and origin, then hands off to loadJobSteps.
 * That method adds one processstep per step row, shared taskdef entries for task steps and
 * initprocessstep markers, calling getTaskName or getJobName and loadStepLinks for each step. Each
 * query method opens its own connection from m_DBInfo and closes it before returning, so up to
 * three connections are open at once during a load. Failures are logged and recorded in
 * m_strErrorMsg rather than thrown, and a name whose load yields null goes into the inherited
 * null-job map, which getJob checks first.
 */
package com.milavik.de.contact.loaders;

import com.milavik.de.IExecutable;
import com.milavik.de.contact.util.DBInfo;
import com.milavik.de.contact.util.Database;
import com.milavik.de.contact.util.Parm;
import com.milavik.de.loaders.ILoader;
import com.milavik.deloader.DELoader2;

import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Loads the job and job step objects into memory from the Contact server database.
 *
 * The DatabaseLoader loads the job object from the <B>Contact</B> database.
 * The DatabaseLoader loads job information from the server and creates XML data based on the contents of the
 * database.  It then instantiates the job and its process steps and passes back the loaded job to the calling object.
 *
 * @see com.milavik.de.IExecutable IExecutable
 * @see com.milavik.de.contact.util.DBInfo DBInfo
 * @see com.milavik.de.loaders.ILoader ILoader
 */

public class ContactDatabaseLoader extends LoaderBaseEx implements ILoader, ILoaderEx {
    /**
     *  The classname as a constant string.
     */
    static final String CLASS_NAME = "com.milavik.de.contact.loaders.ContactDatabaseLoader";

    /**
     * Connection settings used by every db.open call in this class. They are seeded in the
     * constructor and then overwritten field by field in getJob from the configuration XML, so
     * values set by one getJob call remain in place for later calls on the same instance.
     */
    private DBInfo m_DBInfo;

    /**
     * Default constructor.  Takes a copy of the shared database settings.
     *
     * @see com.milavik.de.contact.loaders.LoaderBaseEx
     * @see com.milavik.de.loaders.ILoader
     */
    public ContactDatabaseLoader()
    {
        // The field is assigned the result of DBInfo.cloneSharedDBInfo at the end of the
        // constructor, so by the time any other method runs, m_DBInfo holds whatever that call
        // returned.
        m_DBInfo = null;

        //trace-
        if (DELoader2.getLogger().isOn(2)) {
            // Level 2 is used for trace output throughout the class; each trace block checks isOn
            // first, so the message strings are only built when that level is enabled.
            DELoader2.getLogger().log(2, CLASS_NAME,
                    "ContactDatabaseLoader()", "Class constructor");
        }
        //-trace

        m_DBInfo = DBInfo.cloneSharedDBInfo();
    }

    /**
     * Loads a job by name from the Contact database.
     * <ol>
     * <li> Loads the job header information
     * <li> Loads the job step information
     * <li> Loads the step link information
     * <li> Creates an XML Document describing the job configuration
     * <li> Returns the job to the exectuion contact which then runs the job
     * </ol>
     *
     * @param jobName The name of the job to load.
     * @return an IExecutable job object.
     * @see com.milavik.de.IExecutable IExecutable
     * @see com.milavik.de.Job Job
     */
    public IExecutable getJob(String jobName)
    {
        String queryString = null;
        Vector params = null;
        IExecutable job = null;

        // parseJobName is called with true as its flag, and its result is the key for both the
        // null-job map check and the later addToNullJobMap, so both see the same string.
        jobName = super.parseJobName(jobName, true);

        // A name already recorded as loading to null returns null at once, before any
        // configuration parsing or database access, so it is not queried again while it stays in
        // the map.
        if (super.checkNullJobMap(jobName)) return null;

        m_strAppName = super.getAppName();

        //trace-
        if (DELoader2.getLogger().isOn(2)) {
            DELoader2.getLogger().log(2, CLASS_NAME,
                    "getJob()", "Loading Job: "+ jobName);
            DELoader2.getLogger().log(2, CLASS_NAME,
                    "getJob()", "Reading Config Data: " + super.getConfigInfo());
        }
        //-trace

        try
        {
            // The configuration string is parsed as XML; a parse failure lands in the
            // DocumentException handler below, and the load continues with whatever m_DBInfo
            // already held.
            Document lconfDoc = DocumentHelper.parseText(super.getConfigInfo());

            Element value = null;

            // Each "//name" XPath matches the first element of that name at any depth, and an
            // absent element leaves the matching DBInfo value untouched. For example, a config
            // holding only a jobDatabase element changes the database and keeps the existing
            // driver, source, user and password.
            value = (Element) lconfDoc.selectSingleNode("//driver");
            if (value != null) m_DBInfo.setDriverName(value.getText());

            value = (Element) lconfDoc.selectSingleNode("//source");
            if (value != null) m_DBInfo.setSource(value.getText());

            value = (Element) lconfDoc.selectSingleNode("//jobDatabase");
            if (value != null) m_DBInfo.setDatabase(value.getText());

            value = (Element) lconfDoc.selectSingleNode("//jobUserID");
            if (value != null) m_DBInfo.setUserID(value.getText());

            value = (Element) lconfDoc.selectSingleNode("//jobPassword");
            if (value != null) m_DBInfo.setPassword(value.getText());
        }
        catch (DocumentException e)
        {
            // Errors are recorded in m_strErrorMsg and logged at m_iErrorLevel rather than
            // rethrown, so getJob still goes on to attempt the load.
            m_strErrorMsg = "DocumentException caught: " + e.toString();
            if (DELoader2.getLogger().isOn(m_iErrorLevel))
            {
                DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME,
                        "getJob()", m_strErrorMsg);
            }
        }
        catch (Exception e)
        {
              // Any other failure while applying the overrides is handled the same way; overrides
              // already applied before the failure stay in m_DBInfo.
              m_strErrorMsg = "Exception caught: " + e.toString();
              if (DELoader2.getLogger().isOn(m_iErrorLevel))
              {
                  DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME,
                          "getJob()", m_strErrorMsg);
              }
        }

        //trace-
        if (DELoader2.getLogger().isOn(2))
        {
            // Traces the effective settings after the overrides, which are the ones every later
            // db.open in this class uses.
            DELoader2.getLogger().log(2, CLASS_NAME,
                    "getJob()", "Using DriverName: "+ m_DBInfo.getDriverName());
            DELoader2.getLogger().log(2, CLASS_NAME,
                    "getJob()", "Using Source: "+ m_DBInfo.getSource());
            DELoader2.getLogger().log(2, CLASS_NAME,
                    "getJob()", "Using DSN: "+ m_DBInfo.getDatabase());
            DELoader2.getLogger().log(2, CLASS_NAME,
                    "getJob()", "Using UserID: "+ m_DBInfo.getUserID());
            // A fixed mask is logged in place of the password value.
            DELoader2.getLogger().log(2, CLASS_NAME,
                    "getJob()", "Using Password: ********");
        }
        //-trace

        Document deDoc = DocumentHelper.createDocument();

        // A fresh document is created for each call and filled by loadJob. Only a non-empty name
        // is loaded, and a null result is cached in the null-job map, so the next getJob for that
        // name returns null without touching the database.
        if (jobName.length() > 0) {
            job = loadJob(jobName, deDoc);
            if (job == null) super.addToNullJobMap(jobName);
        } else {
            // An empty name is logged as invalid but not added to the null-job map, and null is
            // returned.
            m_strErrorMsg = "Invalid Job Name: " + jobName;
            if (DELoader2.getLogger().isOn(m_iErrorLevel))
            {
                DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME,
                        "getJob()", m_strErrorMsg);
            }
        }
        // Null here means the connection did not open, no job row matched, the step load reported
        // a nonzero code, or instantiateJob returned null.
        return job;
    }

    /**
     * Loads a job from the Contact server.
     * @param jobName The name of the job to run.
     * @param deDoc An XML object (Actual <I>DE JAR</I> format) of the job.
     * @return An IExecutable job object.
     * @see com.milavik.de.IExecutable#IExecutable IExecutable
     * @see com.milavik.de.Job Job
     */
    private IExecutable loadJob(String jobName, Document deDoc)
    {
        Vector params = null;
        String queryString = null;
        // Each call gets its own Database object. The connection opened here stays open while
        // processJobResults runs, and the nested step, task and link queries open further
        // connections of their own.
        Database db = new Database();
        IExecutable job = null;
        ResultSet rs = null;

        //trace-
        if (DELoader2.getLogger().isOn(2))
        {
            DELoader2.getLogger().log(2, CLASS_NAME,
                    "loadJob()", "Loading Job: "+ jobName);
        }
        //-trace

        if (db != null)
        {
            // open returns 0 on success; any other code skips the query, and the method returns
            // null without building a job element.
            int jobRc = db.open(m_DBInfo);

            if (jobRc == 0)
            {
                params = new Vector(1);
                // The job name is bound as a VARCHAR to the single placeholder of the
                // sp_getJobByName call text.
                Parm param = new Parm(Types.VARCHAR, jobName);
                queryString = "sp_getJobByName( ? )";
                params.addElement(param);
                try
                {
                    // Builds the fixed root path DST/de. The job element is attached under de, and
                    // the de element itself is what instantiateJob receives.
                    Element ixNode = deDoc.addElement("DST").addElement("de");

                    rs = db.query(queryString, params, 1L);

                    if (rs != null)
                    {
                        Element ixJob;
                        // Only the first row is read, so any further rows for the same name are
                        // ignored; with no row the document keeps an empty de element and job
                        // stays null.
                        if (rs.next())
                        {
                            ixJob = ixNode.addElement("job");
                            if (ixJob != null)
                            {
                                // Instantiation happens only when processJobResults returns 0,
                                // which requires the job row to read without error and
                                // loadJobSteps to report 0.
                                if (processJobResults(rs, ixJob) == 0)
                                {
                                    //trace-
                                    if (DELoader2.getLogger().isOn(2))
                                    {
                                        // The full assembled XML is traced here, showing exactly
                                        // what instantiateJob will be given.
                                        DELoader2.getLogger().log(2, CLASS_NAME,
                                                "loadJob()", "JobXML: " + deDoc.asXML());
                                        DELoader2.getLogger().log(2, CLASS_NAME,
                                                "loadJob()", "Before instantiateJob");
                                    }
                                    //-trace

                                    job = instantiateJob(ixNode);

                                    //trace-
                                    if (DELoader2.getLogger().isOn(2))
                                    {
                                        DELoader2.getLogger().log(2, CLASS_NAME,
                                                "loadJob()", "Before instantiateJob");
                                    }
                                    //-trace
                                }
                            }
                        }
                        // The result set is not closed explicitly here; the reference is cleared
                        // and db.close follows below.
                        rs = null;
                    }
                }
                catch (SQLException ex)
                {
                    // A SQLException while reading the row is logged, and the method returns
                    // whatever job holds, which is null unless instantiateJob already ran.
                    m_strErrorMsg = "SQLException caught: " + ex.toString();
                    if (DELoader2.getLogger().isOn(m_iErrorLevel))
                    {
                        DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME,
                                "loadJob()", m_strErrorMsg);
                    }
                }
                catch (Exception ex)
                {
                    m_strErrorMsg = "Exception caught: " + ex.toString();
                    if (DELoader2.getLogger().isOn(m_iErrorLevel))
                    {
                        DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME,
                                "loadJob()", m_strErrorMsg);
                    }
                }
                // Both catch blocks fall through to here, so the connection is closed on the
                // success and failure paths alike.
                db.close();
                db = null;
                queryString = null;
            }
            params = null;
        }
        return job;
    }

    /**
     * Processes the job results after it gets the job.
     * @param rs The query result set to process.
     * @param jNode Job XML document containing directives to process.
     * @return The result of loading the job steps, 0 on success.
     */
    private int processJobResults(ResultSet rs, Element jNode)
    {
        int iStepID = -1;
        int jobId = -1;
        // rc starts at -1, so an exception before loadJobSteps is reached returns a nonzero code
        // and loadJob skips instantiation.
        int rc = -1;
        Element jobName = null;
        Element jobDesc = null;
        Element jobOrigin = null;
        String JobName = "";
        String JobDesc = "";

        //trace-
        if (DELoader2.getLogger().isOn(2))
        {
            DELoader2.getLogger().log(2, CLASS_NAME,
                    "processJobResults()", "processJobResults()");
        }
        //-trace

        try
        {
            // Reads ID, Name and Description from the current row; the caller must already have
            // positioned rs with rs.next().
            jobId = rs.getInt("ID");
            JobName = rs.getString("Name");
            JobDesc = rs.getString("Description");

            // The name and the numeric row ID are stored as attributes on the job element; for
            // example, ID 42 and name Nightly give name="Nightly" and oldID="42".
            jNode.addAttribute("name", JobName);
            jNode.addAttribute("oldID", String.valueOf(jobId));

            // The name and description child elements are always added, but their text is set only
            // for a non-null column, so a NULL description yields an empty description element.
            jobName = jNode.addElement("name");
            if (jobName != null)
            {
                if (JobName != null) jobName.setText(JobName);
            }
            jobDesc = jNode.addElement("description");
            if (jobDesc != null)
            {
                if (JobDesc != null) jobDesc.setText(JobDesc);
            }
            // joborigin is a fixed literal, not read from the row.
            jobOrigin = jNode.addElement("joborigin");
            if (jobOrigin != null)
            {
                jobOrigin.setText("JobDesigner");
            }

            // Steps are loaded after the header children, so processstepgroup, taskdefgroup and
            // initprocessstep follow name, description and joborigin in document order; rc becomes
            // the step loader's code.
            rc = loadJobSteps(jNode, jobId);
        }
        catch (SQLException ex)
        {
            // The rc assignment is the last statement in the try, so any exception here, including
            // one escaping loadJobSteps, leaves rc at -1.
            m_strErrorMsg = "SQLException caught: " + ex.toString();
            if (DELoader2.getLogger().isOn(m_iErrorLevel))
            {
                DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME,
                        "processJobResults()", m_strErrorMsg);
            }
        }
        catch (Exception ex)
        {
                m_strErrorMsg = "Exception caught: " + ex.toString();
                if (DELoader2.getLogger().isOn(m_iErrorLevel))
                {
                    DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME,
                            "processJobResults()", m_strErrorMsg);
                }
        }
        return rc;
    }

    /**
     * Loads the job steps.
     * @param jNode XML document containing the job step directives to process.
     * @param jobID The ID of the job to process.
     * @return 0 on success, otherwise an error code.
     * @throws Exception if loading the steps fails.
     */
    private int loadJobSteps(Element jNode, int jobID) throws Exception
    {
        String iStepID = "";
        String queryString = null;
        // This is a separate connection from loadJob's. It remains open across the step loop while
        // getTaskName, getJobName and loadStepLinks each open and close their own.
        Database db = new Database();
        ResultSet rs = null;
        Vector params = null;
        int iStepType = 0;
        int iTaskOrJob = 0;
        int iInitialStep = -1;
        boolean isTask = false;
        // rc starts at 1 but is immediately replaced by the open result. After the step loop it
        // holds the code from the last loadStepLinks call, or 0 when the job has no step rows.
        int rc = 1;
        Element stepNode = null;
        Element processNode = null;
        Element configNode = null;
        String TaskName = "";
        String JobName = "";
        Element typeNode = null;
        Element initialNode = null;
        Element linkGroupNode = null;
        Element taskDefGroupNode = null;
        Element taskNode = null;

        //trace-
        if (DELoader2.getLogger().isOn(2))
        {
            DELoader2.getLogger().log(2, CLASS_NAME,
                    "loadJobSteps()", "loadJobSteps()");
        }
        //-trace

        if (db != null)
        {
            if ((rc = db.open(m_DBInfo)) == 0)
            {
                params = new Vector(1);
                // The job's integer ID is bound to the sp_getProcessStepsForJob placeholder.
                Parm param = new Parm(Types.INTEGER, jobID);
                queryString = "sp_getProcessStepsForJob( ? )";

                //trace-
                if (DELoader2.getLogger().isOn(2))
                {
                    DELoader2.getLogger().log(2, CLASS_NAME,
                            "loadJobSteps()", "Loading Steps for: " + String.valueOf(jobID));
                }
                //-trace

                stepNode = jNode.addElement("processstepgroup");

                // Both group elements are added before the query runs, so the job element carries
                // processstepgroup and taskdefgroup even when there are no steps or the query
                // fails.
                taskDefGroupNode = jNode.addElement("taskdefgroup");

                params.addElement(param);

                try
                {
                    rs = db.query(queryString, params, 1L);

                    if (rs != null)
                    {
                        // These per-step values are reset before the loop, and each iteration
                        // overwrites them from its own row.
                        iStepType = 0;
                        iTaskOrJob = 0;
                        iStepID = "";
                        iInitialStep = -1;

                        //trace-
                        if (DELoader2.getLogger().isOn(2))
                        {
                            DELoader2.getLogger().log(2, CLASS_NAME,
                                    "loadJobSteps()", "Query returned");
                        }
                        //-trace

                        while (rs.next())
                        {
                            // Get the step ID
                            int ID = rs.getInt("ID");
                            // The numeric step ID, as text, becomes the step's name and is also
                            // the value written to initprocessstep; for example, ID 17 becomes a
                            // name element holding 17.
                            iStepID = String.valueOf(ID);

                            //trace-
                            if (DELoader2.getLogger().isOn(2))
                            {
                                DELoader2.getLogger().log(2, CLASS_NAME,
                                        "loadJobSteps()", "StepName: " + iStepID);
                            }
                            //-trace

                            processNode = stepNode.addElement("processstep");
                            // processNode is the step's element in both branches and also receives
                            // the linkgroup from loadStepLinks at the end of the iteration.
                            if (processNode != null)
                            {
                                // This inner try isolates one step. A failure here is logged and
                                // the partly built processstep is kept, and the loop still loads
                                // that step's links and moves on to the next row.
                                try
                                {
                                    String tmpStr;
                                    byte[] bData;

                                    //trace-
                                    if (DELoader2.getLogger().isOn(2))
                                    {
                                        DELoader2.getLogger().log(2, CLASS_NAME,
                                                "loadJobSteps()", "Getting step type and ID");
                                    }
                                    //-trace

                                    iStepType = rs.getInt("StepType");
                                    // JDBC getInt returns 0 for SQL NULL, so a NULL InitialStep
                                    // counts as not initial and a NULL TaskOrJobID is looked up as
                                    // ID 0.
                                    iTaskOrJob = rs.getInt("TaskOrJobID");
                                    iInitialStep = rs.getInt("InitialStep");

                                    //trace-
                                    if (DELoader2.getLogger().isOn(2))
                                    {
                                        DELoader2.getLogger().log(2, CLASS_NAME,
                                                "loadJobSteps()", "Got step type and ID");
                                    }
                                    //-trace

                                    // Get the step name
                                    Element theNode = processNode.addElement("name");
                                    if (theNode != null)
                                        theNode.setText(iStepID);

                                    // STEPTYPE_TASK comes from the base class; every other step
                                    // type takes the else branch as a job link.
                                    if (iStepType == STEPTYPE_TASK)
                                    {
                                        // Task steps are marked with processsteptype T; the else
                                        // branch uses J.
                                        typeNode = processNode.addElement("processsteptype");
                                        if (typeNode != null)
                                        {
                                            typeNode.setText("T");
                                        }
                                        // Get some values, one of which is the blob
                                        bData = rs.getBytes("ConfigInfo");
                                        // ProgramID is used only for the JavaToCom prefix below.
                                        // ClassName is held in JobName and becomes the taskdef
                                        // objectname.
                                        String programID = rs.getString("ProgramID");
                                        JobName = rs.getString("ClassName");
                                        // getTaskName opens its own connection and returns an
                                        // empty string when no task row matches.
                                        TaskName = getTaskName(iTaskOrJob);

                                        // Get the task name
                                        Element taskName = processNode.addElement("process");
                                        // The task name goes into process/name, which ties the
                                        // step to the taskdef of the same name added further down.
                                        if (taskName != null)
                                            taskName.addElement("name").setText(TaskName);

                                        // A missing or empty ClassName aborts this step. The
                                        // exception thrown below is caught by this step's generic
                                        // handler, so the processstep keeps its name, type and
                                        // process but gets no configdata, taskdef or
                                        // initprocessstep.
                                        if ((JobName != null) &&
                                                (JobName.length() > 0))
                                        {
                                            //trace-
                                            if (DELoader2.getLogger().isOn(2))
                                            {
                                                DELoader2.getLogger().log(2, CLASS_NAME,
                                                        "loadJobSteps()", "ClassName: " + JobName);
                                                DELoader2.getLogger().log(2, CLASS_NAME,
                                                        "loadJobSteps()", "DELoader TaskDef: "+ JobName + " setting Object Name");
                                            }
                                            //-trace
                                        }
                                        else
                                        {
                                            throw new Exception(
                                                    new StringBuffer()
                                                    .append("Class for ")
                                                    .append(TaskName)
                                                    .append(" is not properly set.")
                                                    .toString()
                                            );
                                        }

                                        // A NULL ConfigInfo blob takes the else branch and
                                        // produces an empty CDATA section instead.
                                        if (bData != null)
                                        {
                                            //trace-
                                            if (DELoader2.getLogger().isOn(2))
                                            {
                                                DELoader2.getLogger().log(2, CLASS_NAME,
                                                        "loadJobSteps()", "ClassName: " + JobName);
                                            }
                                            //-trace

                                            try {
                                                configNode = processNode.addElement("configdata");
                                                // The blob is decoded as UTF-16LE, two bytes per
                                                // character. With an odd byte count, the lone last
                                                // byte is decoded as the replacement character,
                                                // which the check below removes.
                                                tmpStr = new String(bData, "UTF-16LE");
                                                // Drop a trailing NUL or replacement character left by the blob
                                                int iLen = tmpStr.length();
                                                // At most one trailing character is removed, and
                                                // only when the string has at least two. For
                                                // example, 8 bytes decoding to "abc" plus a NUL
                                                // leave "abc", while a one-character string is kept
                                                // as is.
                                                if (iLen > 1) {
                                                    char checkChar = tmpStr.charAt(iLen - 1);
                                                    if ((checkChar == 0) || (checkChar == 65533)) {
                                                        tmpStr = tmpStr.substring(0, iLen - 1);
                                                    }
                                                }
                                                // For the JavaToCom class, the config becomes
                                                // ProgramID, then the char 199 separator, then the
                                                // decoded text; a NULL ProgramID is concatenated as
                                                // the text "null".
                                                if (JobName.compareTo(
                                                        "com.milavik.de.contact.tasks.JavaToCom") == 0) {
                                                    // Prefix the program ID, separated by the 0xC7 delimiter
                                                    tmpStr = programID
                                                            + (char) 199 + tmpStr;

                                                    //trace-
                                                    if (DELoader2.getLogger().isOn(2))
                                                    {
                                                        DELoader2.getLogger().log(2, CLASS_NAME,
                                                                "loadJobSteps()", "Config: " + tmpStr);
                                                    }
                                                    //-trace
                                                }

                                                // For a task named TRANSFORMNODE in any letter case,
                                                // every char 199 in the config, including a
                                                // separator inserted just above, becomes '*'. Both
                                                // branches then store the text as a CDATA section
                                                // under configdata.
                                                if (TaskName.equalsIgnoreCase(
                                                        "TRANSFORMNODE")) {
                                                    tmpStr = tmpStr.replace((char) 199, '*');
                                                    configNode.addCDATA(tmpStr);
                                                } else {
                                                    configNode.addCDATA(tmpStr);
                                                }
                                            }
                                            catch (UnsupportedEncodingException efe)
                                            {
                                                // configdata was added before decoding, so a
                                                // decoding failure leaves it in place with no
                                                // content.
                                                if (DELoader2.getLogger().isOn(m_iErrorLevel))
                                                {
                                                    DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME,
                                                            "loadJobSteps()", "Exception Caught: " + efe.toString());
                                                    m_strErrorMsg = "Exception caught: " + efe.toString();
                                                }
                                            }
                                        }
                                        else
                                        {
                                            configNode = processNode.addElement("configdata");
                                            if (configNode != null)
                                                configNode.addCDATA("");
                                        }
                                        // Add the definition
                                        taskNode = null;
                                        // Task definitions are shared per job: taskdefgroup is
                                        // searched by its name attribute, and a new taskdef is
                                        // added only when none matches. For example, two steps
                                        // running task Copy produce one taskdef whose objectname
                                        // comes from the first of them.
                                        for (Object defNode : taskDefGroupNode.elements("taskdef"))
                                        {
                                            if (TaskName != null && TaskName.equals(((Element) defNode).attributeValue("name")))
                                            {
                                                taskNode = (Element) defNode;
                                                break;
                                            }
                                        }

                                        if (taskNode == null)
                                        {
                                            taskNode = taskDefGroupNode.addElement("taskdef");
                                            if (taskNode != null)
                                            {
                                                // The taskdef carries the name both as the attribute
                                                // used by the search above and as a child element.
                                                // It also holds language JVA, the ClassName as
                                                // objectname and an empty methodname.
                                                taskNode.addAttribute("name", TaskName);
                                                Element subNode = taskNode.addElement("name");
                                                subNode.setText(TaskName);
                                                subNode = taskNode.addElement("codelanguage");
                                                subNode.setText("JVA");
                                                subNode = taskNode.addElement("objectname");
                                                subNode.setText(JobName);
                                                subNode = taskNode.addElement("methodname");
                                                subNode.setText("");

                                                //trace-
                                                if (DELoader2.getLogger().isOn(2))
                                                {
                                                    DELoader2.getLogger().log(2, CLASS_NAME,
                                                            "loadJobSteps()", "Task Name: " + TaskName);
                                                    DELoader2.getLogger().log(2, CLASS_NAME,
                                                            "loadJobSteps()", "ClassName: " + JobName);
                                                }
                                                //-trace
                                            }
                                        }
                                    }
                                    // Otherwise, we have a job linkage
                                    else
                                    {
                                        // Job-link steps get type J and an empty configdata. Their
                                        // process/name holds the linked job's name from
                                        // getJobName, which is an empty string when no row
                                        // matches.
                                        typeNode = processNode.addElement("processsteptype");
                                        if (typeNode != null)
                                        {
                                            typeNode.setText("J");
                                        }
                                        configNode = processNode.addElement("configdata");
                                        if (configNode != null)
                                            configNode.addCDATA("");

                                        // Add the Job Class
                                        JobName = getJobName(iTaskOrJob);
                                        Element jobName = processNode.addElement("process");
                                        if (jobName != null)
                                           jobName.addElement("name").setText(JobName);
                                    }
                                    // Any nonzero InitialStep adds an initprocessstep element
                                    // holding this step's ID directly under the job, after the
                                    // group elements; several flagged steps add several elements.
                                    if ((iInitialStep != 0))
                                    {
                                        initialNode = jNode.addElement("initprocessstep");
                                        if (initialNode != null)
                                            initialNode.setText(iStepID);
                                    }
                                }
                                catch (SQLException exNode)
                                {
                                    m_strErrorMsg = "SQLException caught: " + exNode.toString();
                                    if (DELoader2.getLogger().isOn(m_iErrorLevel))
                                    {
                                        DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME,
                                                "loadJobSteps()", m_strErrorMsg);
                                    }
                                }
                                catch (Exception ex)
                                {
                                    // The exception thrown for a missing ClassName lands here,
                                    // with the task name in its message.
                                    m_strErrorMsg = "Exception caught: " + ex.toString();
                                    if (DELoader2.getLogger().isOn(m_iErrorLevel))
                                    {
                                        DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME,
                                                "loadJobsSteps()", m_strErrorMsg);
                                    }
                                }
                                // Links are loaded for every step row that got a processstep, even
                                // after a failure above. Each call replaces rc, so only the last
                                // step's link result reaches the caller.
                                rc =loadStepLinks(processNode, ID);
                                linkGroupNode = null;
                            }
                            processNode = null;
                            configNode = null;
                            initialNode = null;
                            typeNode = null;
                        }
                        rs = null;
                    }
                }
                catch (SQLException niE)
                {
                    // A SQLException from the step query or from rs.next() ends the loop; steps
                    // already added stay in the document, and rc keeps its last value.
                    m_strErrorMsg = "SQLException caught: " + niE.toString();
                    if (DELoader2.getLogger().isOn(m_iErrorLevel))
                    {
                        DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME,
                                "loadJobSteps()", m_strErrorMsg);
                    }
                }
                iStepID = null;
                params = null;
                queryString = null;
            }
            db.close();
            db = null;
        }
        return rc;
    }

    /**
     * Loads the step links from the Contact server database for a particular job step.
     * @param processNode The process step XML document containing directives to process.
     * @param stepID The process step directive ID.
     * @return 0 if the links were loaded, otherwise an error code.
     */
    private int loadStepLinks(Element processNode, int stepID)
    {
        ResultSet rs = null;
        Vector params = null;
        Element linkNode = null;
        Element linkGroupNode = null;
        Database db = new Database();
        // rc becomes the open result, and nothing below sets it to a nonzero value. The method
        // therefore returns 0 whenever the connection opened, including when the query gives null
        // or throws.
        int rc = 1;

        //trace-
        if (DELoader2.getLogger().isOn(2))
        {
            DELoader2.getLogger().log(2, CLASS_NAME,
                    "loadStepLinks()", "loadStepLinks()");
        }
        //-trace

        if (db != null)
        {
            if ((rc = db.open(m_DBInfo)) == 0)
            {
                params = new Vector(1);
                // The step's numeric ID, not its text name, is bound to the sp_getProcessStepLinks
                // placeholder.
                Parm param = new Parm(Types.INTEGER, stepID);
                String queryString = "sp_getProcessStepLinks( ? )";
                params.addElement(param);

                // The linkgroup is added before the query, so every step that gets a connection
                // here has one, left empty when the step has no links or the query fails.
                linkGroupNode = processNode.addElement("linkgroup");

                try
                {
                    rs = db.query(queryString, params, 1L);

                    if (rs != null)
                    {
                        while (rs.next())
                        {
                            // Each row becomes a link element with name, operator, returncode and
                            // nextstep children, in that order.
                            linkNode = linkGroupNode.addElement("link");
                            if (linkNode != null)
                            {
                                Element linkNodeChild = linkNode.addElement("name");
                                // LinkKey and Operator are trimmed, which drops padding such as
                                // that of fixed-width character columns; a NULL column leaves its
                                // child element empty.
                                String linkKey = rs.getString("LinkKey");
                                if (linkNodeChild != null && linkKey != null)
                                    linkNodeChild.setText(linkKey.trim());

                                linkNodeChild = linkNode.addElement("operator");
                                String linkOperator = rs.getString("Operator");
                                if (linkNodeChild != null && linkOperator != null)
                                        linkNodeChild.setText(linkOperator.trim());

                                // ReturnCode and NextStepID are read with getInt, so a NULL value
                                // is written as "0".
                                linkNodeChild = linkNode.addElement("returncode");
                                if (linkNodeChild != null)
                                    linkNodeChild.setText(String.valueOf(rs.getInt("ReturnCode")));

                                // Only a failure reading NextStepID is caught per link, leaving an
                                // empty nextstep element and continuing. A SQLException on the
                                // other columns goes to the outer handler and ends the loop,
                                // skipping the remaining links.
                                try
                                {
                                    linkNodeChild = linkNode.addElement("nextstep");

                                    if (linkNodeChild != null)
                                        linkNodeChild.setText(String.valueOf(rs.getInt("NextStepID")));
                                }
                                catch (Exception ex)
                                {
                                    m_strErrorMsg = "Exception caught Getting NextStepID: " + ex.toString();
                                    if (DELoader2.getLogger().isOn(m_iErrorLevel))
                                    {
                                        DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME,
                                                "loadStepLinks()", m_strErrorMsg);
                                    }
                                }
                            }
                        }
                        linkNode = null;
                        rc = 0;
                    }
                    else
                    {
                        // A null result set is only recorded and logged as an error message.
                        m_strErrorMsg = "rs == null";
                        if (DELoader2.getLogger().isOn(m_iErrorLevel))
                        {
                            DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME,
                                    "loadStepLinks()", m_strErrorMsg);
                        }
                    }
                }
                catch (SQLException niE)
                {
                    m_strErrorMsg = "SQLException caught: " + niE.toString();
                    if (DELoader2.getLogger().isOn(m_iErrorLevel))
                    {
                        DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME,
                                "loadStepLinks()", m_strErrorMsg);
                    }
                }
                rs = null;
                db.close();
                db = null;
                queryString = null;
            }
            params = null;
        }
        return rc;
    }

    /**
     * Get the task name.
     * @param taskID ID of the task.
     * @return The task name, or an empty string if it was not found.
     */
    private String getTaskName(int taskID)
    {
        ResultSet rs = null;
        Vector params = null;
        String queryString = null;
        // The empty string is returned when the connection fails, no row matches or a SQLException
        // occurs; a NULL Name column makes the method return null instead.
        String taskName = "";
        Database db = new Database();

        //trace-
        if (DELoader2.getLogger().isOn(2))
        {
            DELoader2.getLogger().log(2, CLASS_NAME,
                    "getTaskName()", "getTaskName()");
        }
        //-trace

        if (db != null)
        {
            if (db.open(m_DBInfo) == 0)
            {
                params = new Vector(1);
                Parm param = new Parm(Types.INTEGER, taskID);
                // Looks up the task by the TaskOrJobID taken from the step row; only the first
                // row's Name is read.
                queryString = "sp_getTaskByID( ? )";
                params.addElement(param);
                try
                {
                    rs = db.query(queryString, params, 1L);

                    if (rs != null)
                    {
                        if (rs.next())
                        {
                            taskName = rs.getString("Name");
                        }
                        rs = null;
                    }
                }
                catch (SQLException niE)
                {
                    m_strErrorMsg = "SQLException caught: " + niE.toString();
                    if (DELoader2.getLogger().isOn(m_iErrorLevel))
                    {
                        DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME,
                                "getTaskName()", m_strErrorMsg);
                    }
                }
                // The connection is closed before returning, so each call costs one open and one
                // close, and loadJobSteps makes one call per task step.
                db.close();
                db = null;
                queryString = null;
            }
            params = null;
        }
        return taskName;
    }

    /**
     * Get the job name.
     * @param jobID ID of the job.
     * @return The job name, or an empty string if it was not found.
     */
    private String getJobName(int jobID)
    {
        ResultSet rs = null;
        Vector params = null;
        String queryString = null;
        Database db = new Database();
        // Follows the same rules as getTaskName: an empty string on failure or when no row
        // matches, and null for a NULL Name column.
        String jobName = "";

        //trace-
        if (DELoader2.getLogger().isOn(2))
        {
            DELoader2.getLogger().log(2, CLASS_NAME,
                    "getJobName()", "getJobName()");
        }
        //-trace

        if (db != null)
        {
            if (db.open(m_DBInfo) == 0)
            {
                params = new Vector(1);
                Parm param = new Parm(Types.INTEGER, jobID);
                // Called for job-link steps; looks up the linked job by its ID with sp_getJobByID
                // and reads only the first row's Name.
                queryString = "sp_getJobByID( ? )";
                params.addElement(param);
                try
                {
                    rs = db.query(queryString, params, 1L);

                    if (rs != null)
                    {
                        if (rs.next())
                        {
                            jobName = rs.getString("Name");
                        }
                        rs = null;
                    }
                }
                catch (SQLException niE)
                {
                    m_strErrorMsg = "SQLException caught: " + niE.toString();
                    if (DELoader2.getLogger().isOn(m_iErrorLevel))
                    {
                        DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME,
                                "getJobName()", m_strErrorMsg);
                    }
                }
                db.close();
                db = null;
                queryString = null;
            }
            params = null;
        }
        return jobName;
    }
}
