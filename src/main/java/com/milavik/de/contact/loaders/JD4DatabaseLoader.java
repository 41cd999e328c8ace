package com.milavik.de.contact.loaders;

import com.milavik.de.ClassFactory;
import com.milavik.de.IExecutable;
import com.milavik.de.Job;
import com.milavik.de.Link;
import com.milavik.de.ProcessStep;
import com.milavik.de.ProcessSteps;
import com.milavik.de.TaskDefEx;
import com.milavik.de.TaskDefs;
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

import org.dom4j.Element;

/**
 * JD4DatabaseLoader - Loads functional (executable) versions of
 * 	Job Definitions based on information derived by calls to
 * 	the following stored procedures of a Jobdirector database:
 * 
 * 			a) jd_getJobByID( ? )
 * 			b) jd_getJobByName( ? )
 * 			c) jd_getProcessStepsForJob( ? )
 * 			d) jd_getProcessStepLinks( ? )
 * 			e) jd_getTaskByID( ? )
 */
public class JD4DatabaseLoader extends LoaderBaseEx implements ILoader, ILoaderEx
{
	private final static String CLASS_NAME = "com.milavik.de.contact.loaders.JD4DatabaseLoader";

    private DBInfo m_DBInfo = null;

    public JD4DatabaseLoader()
    {
		if (DELoader2.getLogger().isOn(2))
		{DELoader2.getLogger().log(2, CLASS_NAME, "JD4DatabaseLoader()", "Class constructor");}

        m_DBInfo = DBInfo.cloneSharedDBInfo();
    }
    
    /**
     * Loads a Job based on the parameter provided.
     * 
     * 	This particular method differs from the other in that it
     * 	does not have SPECIFIC knowledge about the calling
     * 	application.
     *
     * @param jobName the name of the job to load
     * @return IExecutable the appropriate Job or null if it cannot be loaded.
     */
    @Override
	public IExecutable getJob(String jobName)
    {
        Job rv = null;
        Element e = null;
        
        jobName = parseJobName(jobName, true);

    	if (DELoader2.getLogger().isOn(2))
    	{DELoader2.getLogger().log(2, CLASS_NAME, "getJob()", "JobName: "+jobName);}

        if (super.checkNullJobMap(jobName)) // if job has already been processed but came back null, return null to save resources
        {
        	return null;
        }

	        m_strAppName = super.getAppName();

	        // configuration is read only once
	        if (m_domDoc == null)
	        {
				if (DELoader2.getLogger().isOn(2))
				{DELoader2.getLogger().log(2, CLASS_NAME, "JD4DatabaseLoader.JD4DatabaseLoader()", "Reading Config Data: "+getConfigInfo());}

	            if ((m_domDoc = parseConfig(super.getConfigInfo())) != null)
	            {
	                if ((e = (Element)m_domDoc.selectSingleNode("//driver")) != null)
	                {
	                    m_DBInfo.setDriverName(e.getText());
	                }
	                if ((e = (Element)m_domDoc.selectSingleNode("//source")) != null)
	                {
	                    m_DBInfo.setSource(e.getText());
	                }
	                if ((e = (Element)m_domDoc.selectSingleNode("//jobDatabase")) != null)
	                {
	                    m_DBInfo.setDatabase(e.getText());
	                }
	                if ((e = (Element)m_domDoc.selectSingleNode("//jobUserID")) != null)
	                {
	                    m_DBInfo.setUserID(e.getText());
	                }
	                if ((e = (Element)m_domDoc.selectSingleNode("//jobPassword")) != null)
	                {
	                    m_DBInfo.setPassword(e.getText());
	                }
	            }
				if (DELoader2.getLogger().isOn(2))
				{
					DELoader2.getLogger().log(2, CLASS_NAME, "getJob()", "Using DriverName: "+m_DBInfo.getDriverName());
					DELoader2.getLogger().log(2, CLASS_NAME, "getJob()", "Using Source: "+m_DBInfo.getSource());
					DELoader2.getLogger().log(2, CLASS_NAME, "getJob()", "Using DSN: "+m_DBInfo.getDatabase());

					DELoader2.getLogger().log(2, CLASS_NAME, "getJob()", "Using UserID: "+m_DBInfo.getUserID());
					DELoader2.getLogger().log(2, CLASS_NAME, "getJob()", "Using Password: ********");
				}
	        }
	        
	        if (jobName.length()>0)
	        {
	            if ((rv=loadJob(jobName)) == null)
	            	
	            {
	            	super.addToNullJobMap(jobName); // keep track of null job so we don't waste resources processing it again
	            }
	        }
	        else 
	        {
	        	m_strErrorMsg = "Invalid Job Name: "+jobName;
	    		if (DELoader2.getLogger().isOn(m_iErrorLevel))
	    		{DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "getJob()", m_strErrorMsg);}
	        }
        
        return rv;
    }

    /**
     * @param sAppName the name of the application requesting the Job.
     * @param sJobName the name of the Job to get.
     * @return The Job object
     */
	public IExecutable getJob(String sAppName, String sJobName)
    {
        Job rv = null;
        sJobName = parseJobName(sJobName, true);

        if (DELoader2.getLogger().isOn(2))
        {DELoader2.getLogger().log(2, CLASS_NAME, "getJob()", "AppName: "+sAppName+" JobName: "+sJobName);}

        m_strAppName = sAppName;

        if (super.checkNullJobMap(sJobName)) // if job has already been processed but came back null, return null to save resources
        {
        	return null;
        }

	        if (sJobName.length()>0)
	        {
	            if ((rv=loadJob(sJobName)) == null)
	            {
	            	super.addToNullJobMap(sJobName); // keep track of null job so we don't waste resources processing it again
	            }
	        }
	        else
	        {
	            m_strErrorMsg = "Invalid JobName: "+sJobName;
	            if (DELoader2.getLogger().isOn(m_iErrorLevel))
	            {DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "getJob()", m_strErrorMsg);}
	        }

        return rv;
    }

	private Job loadJob(String jobName)
	{
		Database db = new Database();
		ResultSet rsResults = null;
		Job job = null;
		
		if (DELoader2.getLogger().isOn(2))
		{DELoader2.getLogger().log(2, CLASS_NAME, "loadJob()", "JobName: "+jobName);}

		if (db != null)
		{
			if (db.open(m_DBInfo) == 0)
			{
				Vector vParms = new Vector(1);
				Parm p = new Parm(Types.VARCHAR, jobName);
				String sSQL = "jd_getJobByName( ? )";

				vParms.addElement(p);
				p = null;
				
				try
				{
					if ((rsResults = db.query(sSQL, vParms, 1L)) != null)
					{
						if (rsResults.next())
						{
							job = processJobResults(rsResults);
						}
						rsResults.close();
						rsResults = null;
					}
                    else
                    {
                        m_strErrorMsg = "Job did not load: rsResults == null";
                        if (DELoader2.getLogger().isOn(m_iErrorLevel))
                        {DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "loadJob()", m_strErrorMsg);}
                    }
					vParms = null;
				}
				catch(SQLException se)
				{
					m_strErrorMsg = "SQLException caught loading job: "+se.toString();
					if (DELoader2.getLogger().isOn(m_iErrorLevel))
					{DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "loadJob()", m_strErrorMsg);}
				}
				db.close();
				db = null;
			}
			rsResults = null;
		}
		
		return job;
	}
	
	public String getJobName(String jobID)
	{
        Database db = new Database();
        ResultSet rs = null;
        String rv = "";
        
		if (DELoader2.getLogger().isOn(2))
		{DELoader2.getLogger().log(2, CLASS_NAME, "getJobName()", "JobID: "+jobID);}
		
        if (db != null)
        {
            if (db.open(m_DBInfo) == 0)
            {
                Vector v = new Vector(1);
                Parm p = new Parm(Types.VARCHAR, jobID);
                String sSQL = "jd_getJobByID( ? )";
                
                v.addElement(p);
                p = null;
                
                try
                {
                    if ((rs = db.query(sSQL, v, 1L)) != null)
                    {
                        if (rs.next())
                        {
                            rv = rs.getString("Name");
                        }
                        rs.close();
                        rs = null;
                    }
                }
                catch(SQLException se)
                {
                    m_strErrorMsg = "SQLException caught: "+se.toString();
                    if (DELoader2.getLogger().isOn(m_iErrorLevel))
                    {DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "getJobName()", m_strErrorMsg);}
                }
                rs = null;
                v = null;
            }
            db.close();
            db = null;
        }
        
        return rv;
    }

    private Job processJobResults(ResultSet rs)
    {
        Job rv = null;
        String sJobID = "";
        String sJobName = "";
        
		if (DELoader2.getLogger().isOn(2))
		{DELoader2.getLogger().log(2, CLASS_NAME, "processJobResults()", "processJobResults()");}

        try
        {
            sJobID = rs.getString("ID");
            sJobName = rs.getString("Name");
            if ((rv = (Job)m_cf.getObject("J")) != null)
            {
                rv.setName(sJobName);
                rv.setApp(m_strAppName);
            
                loadJobSteps(rv, sJobID);
            }
        }
        catch(SQLException se)
        {
            m_strErrorMsg = "SQLException caught: "+se.toString();
            if (DELoader2.getLogger().isOn(m_iErrorLevel))
            {DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "processJobResults()", m_strErrorMsg);}
        }
        catch(Exception e)
        {
            m_strErrorMsg = "Exception caught: "+e.toString();
            if (DELoader2.getLogger().isOn(m_iErrorLevel))
            {DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "processJobResults()", m_strErrorMsg);}
        }
        
        return rv;
    }

    private int loadJobSteps(Job job, String sJobID) throws Exception
    {
        int rv = 1;
        Database db = new Database();
        
		if (DELoader2.getLogger().isOn(2))
		{DELoader2.getLogger().log(2, CLASS_NAME, "loadJobSteps()", "JobID: "+sJobID);}
		
        if (db != null)
        {
            if ((rv=db.open(m_DBInfo)) == 0)
            {
                Vector v = new Vector(1);
                Parm p = new Parm(Types.VARCHAR, sJobID);
                String sSQL = "jd_getProcessStepsForJob( ? )";
                ResultSet rs = null;
                ProcessStep step = null;
                ProcessSteps steps = job.getProcessSteps();
                
                v.addElement(p);
                p = null;
                
                try
                {
                    if ((rs = db.query(sSQL, v, 1L)) != null)
                    {
                        String sStepID = "";
                        int iStepType = 0;
                        int iInitialStep = 0;
                        String sStepName = "";
                        String sJobSet = "";
                        
                        while (rs.next())
                        {
                            sStepID = rs.getString("ID");
                            step = null;
                            if ((step = (ProcessStep)ClassFactory.getSingleton().getObject("P")) != null)
                            {
	                        	step.setParent(steps);
    
	                        	try
	                            {
	                                iStepType = rs.getInt("StepType");
	                                iInitialStep = rs.getInt("InitialStep");
	                                sStepName = rs.getString("Name").trim();
	                                sJobSet = rs.getString("JobSet").trim();

	                            	step.setName(sStepID);
	                            	step.setJobName(job.getName());

	                                if (iStepType == STEPTYPE_TASK)
	                                {
	                                    TaskDefs taskdefs = job.getTaskDefs();
	                                    TaskDefEx task = new TaskDefEx();
	                                    byte bConfigInfo[] = null;
	                                    String sProgramID = "";
	                                    String sClassName = "";
	                                    String sConfigInfo = null;
	                                    int iConfigInfo = 0;
	                                    

	                                    step.setProcessStepType("T");
	                                    
	                                    bConfigInfo = rs.getBytes("ConfigInfo");
	                                    sProgramID = rs.getString("ProgramID");
	                                    sClassName = rs.getString("ClassName");
	                                    task.setName(sStepName);
	                                    if (sClassName != null && sClassName.length()>0)
	                                    {
				            				if (DELoader2.getLogger().isOn(2))
				            				{DELoader2.getLogger().log(2, CLASS_NAME, "loadJobSteps()", "ClassName: "+sClassName);}
	                                    	task.setObjectName(sClassName);
	                                    }
	                                    else
	                                    {
	                                    	throw new Exception("Class for "+sStepName+" is not properly set.");
	                                    }
	                                    
	                                    if (bConfigInfo != null)
	                                    {
	                                        try
	                                        {
	                                            sConfigInfo = new String(bConfigInfo, "UTF-16LE");
		                                        iConfigInfo = sConfigInfo.length();
		                                        if (iConfigInfo > 1)
		                                        {
		                                            char cLastChar = sConfigInfo.charAt(iConfigInfo-1);
		                                            if (cLastChar == '\u0000' || cLastChar == '\ufffd') // 0 or Unknown
		                                            {
		                                                sConfigInfo = sConfigInfo.substring(0, iConfigInfo-1);
		                                            }
		                                        }
		                                        if (sClassName.compareTo("com.milavik.de.contact.tasks.JavaToCom") == 0)
		                                        {
		                                            String sNewConfigInfo = sProgramID+"\u00c7"+sConfigInfo;
					                				if (DELoader2.getLogger().isOn(2))
					                				{DELoader2.getLogger().log(2, CLASS_NAME, "loadJobSteps()", "Config: "+sNewConfigInfo);}
		                                            sConfigInfo = sNewConfigInfo;
		                                        }
		                                        step.setConfigData(sConfigInfo);
	                                        }
	                                        catch(UnsupportedEncodingException uee)
	                                        {
	                                            m_strErrorMsg = "UnsupportedEncodingException caught: "+uee.toString();
	                                            if (DELoader2.getLogger().isOn(m_iErrorLevel))
	                                            {DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "loadJobSteps()", m_strErrorMsg);}
	                                        }
	                                    }
	                                    
                                        taskdefs.put(sStepName, task);
                                        
                                        task.setParent(step);
                                        if (checkForPreload(sClassName)) 
                                        {
                                            preloadTask(task, sClassName, sConfigInfo);
                                        }
	                                }
	                                else
	                                {
	                                    step.setProcessStepType("J");

	                                    sStepName = sJobSet+"::"+sStepName;
	                                }

	                                step.setProcessStepType(step.getProcessStepType());
    
	                                try { step.setProcessName(sStepName); }
                                    catch(Exception e)
                                    {
                                         m_strErrorMsg = "setProcessName() Exception caught: "+e.toString();
                                         if (DELoader2.getLogger().isOn(m_iErrorLevel))
                                         {DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "loadJobSteps()", m_strErrorMsg);}
                                    }
    
	                            	if (iInitialStep != 0)
	                                {
	                                    job.setInitialProcessStep(sStepID);
	                                }
	                            }
	                            catch(SQLException e)
	                            {
	                                 m_strErrorMsg = "SQLException caught: "+e.toString();
	                                 if (DELoader2.getLogger().isOn(m_iErrorLevel))
	                                 {DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "loadJobSteps()", m_strErrorMsg);}
	                            }
	                            catch(Exception e)
	                            {
	                                 m_strErrorMsg = "Exception caught: "+e.toString();
	                                 if (DELoader2.getLogger().isOn(m_iErrorLevel))
	                                 {
                                         DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "loadJobSteps()", m_strErrorMsg);
                                         DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "loadJobSteps()", e);
	                                 }
	                            }
	                            loadStepLinks(step, sStepID);	                            
	                            steps.put(step.getName(), step);
                                
	                            // cleanup
                                step = null;
                                sJobSet = null;
                            }
                        }
                        rs.close();
                        rs = null;
                        rv = 0;
                    }
                }
                catch(SQLException e)
                {
                     m_strErrorMsg = "SQLException caught: "+e.toString();
                     if (DELoader2.getLogger().isOn(m_iErrorLevel))
                     {DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "loadJobSteps()", m_strErrorMsg);}
                }
                steps = null;
                v = null;
            }
            db.close();
            db = null;
        }
        return rv;
    }
    
    private int loadStepLinks(ProcessStep step, String sStepID)
    {
        Database db = new Database();
        int rv = 1;
        
        if (db != null)
        {
            if ((rv=db.open(m_DBInfo)) == 0)
            {
                Vector v = new Vector(1);
                Parm p = new Parm(Types.VARCHAR, sStepID);
                String sSQL = "jd_getProcessStepLinks( ? )";
                ResultSet rs = null;
                Link link = null;               
                
                v.addElement(p);
                p = null;
                
                try
                {
                    if ((rs = db.query(sSQL, v, 1L)) != null)
                    {
                        while (rs.next())
                        {
                            if ((link = new Link()) != null)
                            {
                                link.setParent(step);
                                
                            	link.setName(rs.getString("LinkKey").trim());
                                link.setOperator(rs.getString("Operator").trim());
                                link.setReturnCode(rs.getInt("ReturnCode"));
                                try { link.setNextStep(String.valueOf(rs.getString("NextStepID"))); } 
                                catch(Exception e) { }
                                step.getLinks().put(link.getName(), link);
                            }
                        }
                        rs.close();
                        rs = null;
                        rv = 0;
                    }
                    else
                    {
	    		        if (DELoader2.getLogger().isOn(4))
	    		        {DELoader2.getLogger().log(4, CLASS_NAME, "loadStepLinks()", "rs == null");}
                    }
                }
                catch(SQLException e)
                {
                     m_strErrorMsg = "SQLException caught: "+e.toString();
                     if (DELoader2.getLogger().isOn(m_iErrorLevel))
                     {DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "loadStepLinks()", m_strErrorMsg);}
                }
                catch(Exception e)
                {
                     m_strErrorMsg = "Exception caught: "+e.toString();
                     if (DELoader2.getLogger().isOn(m_iErrorLevel))
                     {DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "loadStepLinks()", m_strErrorMsg);}
                }
                db.close();
                db = null;
                v = null;
            }
        }
        return rv;
    }

    /**
     * Provides a convenience method to resolve the Task ID into the
     *  human-readable Task Name.
     * 
     * @param taskID the internal ID referencing the Task.
     * @return the name associated with the Task or an empty string.
     */
    public String getTaskName(String taskID)
    {
        String rv = "";
        Database db = new Database();

        if (db != null)
        {
            if (db.open(m_DBInfo) == 0)
            {
                Vector v = new Vector(1);
                Parm p = new Parm(Types.VARCHAR, taskID);
                String sSQL = "jd_getTaskByID( ? )";
                ResultSet rs = null;
                
                v.addElement(p);
                p = null;
                
                try
                {
                    if ((rs = db.query(sSQL, v, 1L)) != null)
                    {
                        if (rs.next())
                        {
                            rv = rs.getString("Name");
                        }
                        rs.close();
                        rs = null;
                    }
                }
                catch(SQLException se)
                {
                    m_strErrorMsg = "SQLException caught: "+se.toString();
                    if (DELoader2.getLogger().isOn(m_iErrorLevel))
                    {DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "getTaskName()", m_strErrorMsg);}
                }
                rs = null;
                v = null;
            }
            db.close();
            db = null;
        }
        
        return rv;
    }

}
