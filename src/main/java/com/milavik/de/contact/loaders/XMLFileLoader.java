package com.milavik.de.contact.loaders;

import com.milavik.de.IExecutable;
import com.milavik.de.Job;
import com.milavik.de.Link;
import com.milavik.de.ProcessStep;
import com.milavik.de.ProcessSteps;
import com.milavik.de.TaskDefEx;
import com.milavik.de.TaskDefs;
import com.milavik.de.contact.util.Base64;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.de.loaders.ILoader;
import com.milavik.deloader.DELoader2;

import java.io.File;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class XMLFileLoader
        extends LoaderBaseEx
        implements ILoader, ILoaderEx {

    // Member Data
    private String m_strJobDir = null;

    // Class Identifiers
    private static final String CLASS_NAME = "com.milavik.de.contact.loaders.XMLFileLoader";

    /**
        Constructor
     */
    public XMLFileLoader() {
        if (DELoader2.getLogger().isOn(2)) {
            DELoader2.getLogger().log(2, CLASS_NAME, "XMLFileLoader()", "Class Constructor");
        }

    } // end:XMLFileLoader constructor

    /**
        Non-JMS version of getting a job.  NOTE: this one is called when we want to load the default AppName.

        @param  strJobName  String
        @return IExecutable
     */
    public IExecutable getJob(String strJobName) {

        Job objJob = null;
        String strJobNm = "";

        // Standardize the JobName
        strJobNm = parseJobName(strJobName, true);

        // Save the default AppName
        m_strAppName = super.getAppName();

        if (DELoader2.getLogger().isOn(2)) {
            DELoader2.getLogger().log(2, CLASS_NAME, "getJob()", "XMLFile Loading Job: " + strJobNm);
        }

        // See if we tried to load this job before and failed.
        // Only the JobName should be used in the nullJobMap, not
        // the AppName.
        if (checkNullJobMap(strJobNm)) {
            if (DELoader2.getLogger().isOn(2)) {
                DELoader2.getLogger().log(2, CLASS_NAME, "getJob()", "Job found in NullJobMap: " + strJobNm);
            }
            return objJob;
        }

        readConfig();

        objJob = loadJob(super.getAppName(), strJobNm);

        // If Null is returned it means that the job failed
        // to load.
        if (objJob == null) {
            if (DELoader2.getLogger().isOn(2)) {
                DELoader2.getLogger().log(2, CLASS_NAME, "getJob()", "Job failed to load so adding to NullJobMap: " + strJobNm);
            }
            addToNullJobMap(strJobNm);
        }

        return objJob;
    }

    /**
        Non-JMS version of getting a job.

        @param  strAppName  String
        @param  strJobName  String
        @return IExecutable
     */
    public IExecutable getJob(String strAppName, String strJobName) {

        Job objJob = null;
        String strJobNm = "";

        // Standardize the JobName
        strJobNm = parseJobName(strJobName, true);

        if (DELoader2.getLogger().isOn(2)) {
            DELoader2.getLogger().log(2, CLASS_NAME, "getJob()", "XMLFile Loading Job: " + strJobNm + " AppName: " + strAppName);
        }

        // See if we tried to load this job before and failed.
        // Only the JobName should be used in the nullJobMap, not
        // the AppName.
        if (checkNullJobMap(strJobNm)) {
            if (DELoader2.getLogger().isOn(2)) {
                DELoader2.getLogger().log(2, CLASS_NAME, "getJob()", "Job found in NullJobMap: " + strJobNm);
            }
            return objJob;
        }

        readConfig();

        // Save the requested AppName
        m_strAppName = strAppName;

        objJob = loadJob(strAppName, strJobNm);

        // If Null is returned it means that the job failed
        // to load.
        if (objJob == null) {
            if (DELoader2.getLogger().isOn(2)) {
                DELoader2.getLogger().log(2, CLASS_NAME, "getJob()", "Job failed to load so adding to NullJobMap: " + strJobNm);
            }
            addToNullJobMap(strJobNm);
        }

        return objJob;
    }

    /**
        Parses the configuration data once, for the directory where the jobs are located.
     */
    private void readConfig() {
        // If the DOM document has not been set then parse
        // the configuration data
        if (m_domDoc == null) {
            if (DELoader2.getLogger().isOn(2)) {
                DELoader2.getLogger().log(2, CLASS_NAME, "XMLFileLoader.XMLFileLoader()", "Reading Config Data: " + super.getConfigInfo());
            }

            m_domDoc = parseConfig(super.getConfigInfo());

            // If the configuration data is valid load the directory
            // path where the processes are located.
            if (m_domDoc != null) {

                Element elmTemp = null;
                elmTemp = (Element)m_domDoc.selectSingleNode("//jobPath");
                if (elmTemp != null) {
                    m_strJobDir = checkLastChar(elmTemp.getText());
                }

                elmTemp = null;
            } else {
                // The configuration info is not valid xml so
                // assume the configuration info is the path to where
                // the jobs are located.
                m_strJobDir = checkLastChar(super.getConfigInfo());
            }
        }
    }

    /**
        Load a job definition and if successfully populate the
        Job object with the definitions.

        @param  strAppName  String
        @param  strJobName  String
        @return Job
     */
    protected Job loadJob(String strAppName, String strJobName) {

        Job objJob = null;
        String strJobFile = "";

        strJobFile = m_strJobDir + strJobName + ".xml";
        Document objDoc = null;

        if (DELoader2.getLogger().isOn(2)) {
            DELoader2.getLogger().log(2, CLASS_NAME, "loadJob()", "JobName: " + strJobName + " AppName: " + strAppName);
            DELoader2.getLogger().log(2, CLASS_NAME, "loadJob()", "Loading XMLFile: " + strJobFile);
        }

        try {
            // Create a DOM document
            // for the specified job
            objDoc = parseWithSAX(strJobFile);

            if (objDoc != null) {

                objJob = loadJob (objDoc, strJobName);

            } else {
                m_strErrorMsg = "Failed to load JobFile: " + strJobFile;
                if (DELoader2.getLogger().isOn(m_iErrorLevel)) {
                    DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "loadJob()", m_strErrorMsg);
                }
                objJob = null;
            }

        } catch (DocumentException dexc) {
            m_strErrorMsg = "DocumentException caught: " + dexc.toString();
            if (DELoader2.getLogger().isOn(m_iErrorLevel)) {
                DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "loadJob()", m_strErrorMsg);
            }
            objJob = null;
        } catch (Exception exc) {
            m_strErrorMsg = "Exception caught: " + exc.toString();
            if (DELoader2.getLogger().isOn(m_iErrorLevel)) {
                DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "loadJob()", m_strErrorMsg);
            }
            objJob = null;
        }

        return objJob;
    }

    /**
        Load a job definition from the given document and if successful
        populate the Job object with the definitions.

        @param  objDoc      Document
        @param  strJobName  String
        @return Job
     */
    protected Job loadJob(Document objDoc, String strJobName) {

        Job objJob = null;
        String strXPath = null;

        try {
            strXPath = ".//job[@name='" + strJobName + "']";
            Element elmJob = (Element)objDoc.selectSingleNode(strXPath);

            if (elmJob != null) {

                objJob = extractJobInfo(elmJob);

                if (objJob != null) {

                    // Get the processSteps and load that object
                    ProcessStep psTemp = null;
                    List lstProcessSteps = null;
                    lstProcessSteps = elmJob.selectNodes("jobFlow/processStep");

                    if (lstProcessSteps != null) {
                        if (lstProcessSteps.size() > 0) {
                            ProcessSteps objProcessSteps = objJob.getProcessSteps();
                            Element elmTemp = null;

                            for (int n = 0; n < lstProcessSteps.size(); n++) {

                                elmTemp = (Element)lstProcessSteps.get(n);
                                psTemp = extractStepInfo(objJob, elmTemp);
                                if (psTemp != null) {
                                    objProcessSteps.put(psTemp.getName(), psTemp);
                                }
                            }
                        }
                    }

                }

            } else {
                if (DELoader2.getLogger().isOn(4)) {
                    DELoader2.getLogger().log(4, CLASS_NAME, "loadJob()", "job node not found");
                }
            }

        } catch (Exception exc) {
            m_strErrorMsg = "Exception caught: " + exc.toString();
            if (DELoader2.getLogger().isOn(m_iErrorLevel)) {
                DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "loadJob()", m_strErrorMsg);
                DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "loadJob()", exc);
            }
        }

        return objJob;

    } // end:loadJob

    /**
        Extract the job information from the document
        and return the job object as a convenience.
        @param elmJob
        @return the populated Job, or null if none could be created
     */
    private Job extractJobInfo(Element elmJob) {

        String strJobName = XMLHelpers.getNodeValue( elmJob, "name" );

        Job objJob = null;

        // Populate the job information
        objJob = (Job) m_cf.getObject("J");
        if (objJob != null) {
            objJob.setName(strJobName);
            objJob.setApp(m_strAppName);
        }

        return objJob;

    } // end:extractJobInfo()

    private ProcessStep extractStepInfo( Job objJob, Element elmStep ) {

        ProcessStep objProcessStep = null;

        String strName = "";
        String strTaskName = "";
        String strStepType = "";
        String strJobSet = "";
        String strInitialStep = "";
        String strProgramID = "";
        String strConfig = "";
        Element elmTemp = null;

        strTaskName = XMLHelpers.getNodeValue( elmStep, "taskName" );
        strStepType = XMLHelpers.getNodeValue( elmStep, "stepType" );
        strJobSet = XMLHelpers.getNodeValue( elmStep, "jobSet" );
        strInitialStep = XMLHelpers.getNodeValue( elmStep, "initialStep" );
        elmTemp = (Element)elmStep.selectSingleNode( "configInfo" );
        strName = elmStep.attributeValue( "oldID" );

        Base64 b64 = new Base64();
        ProcessSteps objProcessSteps = objJob.getProcessSteps();

        try {
            // If it is a task step then decode the base64 configuration information
            if ( strStepType.compareTo(STEPTYPE_TASK_STRING) == 0 ) {
                strConfig = elmTemp.getText();
                strConfig = b64.decode(strConfig, strConfig.length());

                // Drop a trailing NUL or replacement character from the decoded text
                int iEnd = strConfig.length();

                if (iEnd > 1) {
                    char cLast = strConfig.charAt(iEnd-1);
                    if (cLast == '\u0000' || cLast == '\uFFFD') {
                        if (DELoader2.getLogger().isOn(2)) {
                            DELoader2.getLogger().log(2, CLASS_NAME, "extractStepInfo()", "Removing last char: " + String.valueOf(cLast));
                            DELoader2.getLogger().log(2, CLASS_NAME, "extractStepInfo()", "Config Before: " + strConfig);
                        }
                        strConfig = strConfig.substring(0, iEnd-1);
                        if (DELoader2.getLogger().isOn(2)) {
                            DELoader2.getLogger().log(2, CLASS_NAME, "extractStepInfo()", "Config After: " + strConfig);
                        }
                    }
                }
            }
        } catch (Error err) {
            m_strErrorMsg = "Error caught: " + err.toString();
            if (DELoader2.getLogger().isOn(m_iErrorLevel)) {
                DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "extractStepInfo()", m_strErrorMsg);
            }
        } catch (Exception exc) {
            m_strErrorMsg = "Exception caught: " + exc.toString();
            if (DELoader2.getLogger().isOn(m_iErrorLevel)) {
                DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "extractStepInfo()", m_strErrorMsg);
            }
        }

        // Now populate the process step information
        objProcessStep = new ProcessStep();
        if (objProcessStep != null) {

            try {
                objProcessStep.setParent(objProcessSteps);
                objProcessStep.setName(strName);
                objProcessStep.setConfigData(strConfig);
                // Build up what the taskName will be for the process step
                // based on if there was a job set or not
                if ( strJobSet.length() > 0 ) {
                    objProcessStep.setProcessName(strJobSet + "::" + strTaskName);
                } else {
                    objProcessStep.setProcessName(strTaskName);
                }
                // If this is the initial step for the job then save that information
                if ( Integer.parseInt(strInitialStep) == -1 ) {
                    objJob.setInitialProcessStep(strName);
                }
            } catch (Exception exc) {
                m_strErrorMsg = "Exception caught: " + exc.toString();
                if (DELoader2.getLogger().isOn(m_iErrorLevel)) {
                    DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "extractStepInfo()", m_strErrorMsg);
                }
            }

//           If the step type is a task then retrieve the task definition information
//           and add it to the job
            if ( strStepType.compareTo(STEPTYPE_TASK_STRING) == 0 ) {
                Document objDoc = elmStep.getDocument();
                String strXPath = null;
                Element elmTask = null;

                strXPath = ".//task[@name='" + strTaskName + "']";

                try {
                    objProcessStep.setProcessStepType("T");

                    elmTask = (Element)objDoc.selectSingleNode(strXPath);
                    if (elmTask != null) {

                        TaskDefs objTaskDefs = objJob.getTaskDefs();
                        TaskDefEx objTaskDef = new TaskDefEx();

                        String strTaskClass = "";
                        strTaskClass = XMLHelpers.getNodeValue( elmTask, "className" );
                        strProgramID = XMLHelpers.getNodeValue( elmTask, "programID" );
                    
                        objTaskDef.setObjectName(strTaskClass);

                        if (strJobSet.length() > 0) {
                            objTaskDef.setName(strJobSet + "::" + strTaskName);
                        } else {
                            objTaskDef.setName(strTaskName);
                        }

                        // For the JavaToCom tasks we need to set the programID
                        // as part of the configuration info.
                        if ( strTaskClass.compareTo("com.milavik.de.contact.tasks.JavaToCom") == 0 ) {
                            String strComConfig = strProgramID + (char)199 + strConfig;
                            if (DELoader2.getLogger().isOn(2)) {
                                DELoader2.getLogger().log(2, CLASS_NAME, "extractStepInfo()", "Config: " + strComConfig);
                            }
                            objProcessStep.setConfigData(strComConfig);
                        }

                        // Populate the Job with the TaskDef info
                        objTaskDefs.put(strTaskName, objTaskDef);
                        objTaskDef.setParent(objProcessStep);

                        // Preload the task class if required
                        if (checkForPreload(strTaskClass)) {
                            preloadTask(objTaskDef, strTaskClass, strConfig);
                        }
                    }

                } catch (Exception exc) {
                    m_strErrorMsg = "Exception caught: " + exc.toString();
                    if (DELoader2.getLogger().isOn(m_iErrorLevel)) {
                        DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "extractStepInfo()", m_strErrorMsg);
                    }
                }
            }

//           If the step type is jobList then we need to set the step type
//           to J which equates to a job list
            if ( strStepType.compareTo(STEPTYPE_JOB_STRING) == 0 ) {
                try {
                    objProcessStep.setProcessStepType("J");
                } catch (Exception exc) {
                    m_strErrorMsg = "Exception caught: " + exc.toString();
                    if (DELoader2.getLogger().isOn(m_iErrorLevel)) {
                        DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "extractStepInfo()", m_strErrorMsg);
                    }
                }
            }

            // Get the links and inject them into the processStep
            Link objLink = null;
            List lstLinks = null;
            lstLinks = elmStep.selectNodes("processStepLinks/link");

            if (lstLinks != null) {

                if (lstLinks.size() > 0) {
                    Element elmLink = null;

                    for (int n = 0; n < lstLinks.size(); n++) {

                        elmLink = (Element)lstLinks.get(n);
                        objLink = extractLinkInfo(objProcessStep, elmLink, n);

                        if (objLink != null) {
                            objProcessStep.getLinks().put(objLink.getName(), objLink);
                        }
                    }
                }
            }

        }

        return objProcessStep;

    }

    private Link extractLinkInfo( ProcessStep objProcessStep, Element elmLink, int iLinkId) {

        Link objLink = null;

        String strName = "LNK";
        String strOperator = "";
        String strReturnCode = "";
        String strNextProcessID = "";

        strOperator = XMLHelpers.getNodeValue( elmLink, "operator" );
        strReturnCode = XMLHelpers.getNodeValue( elmLink, "returnCode" );
        strNextProcessID = XMLHelpers.getNodeValue( elmLink, "nextProcessID" );
        strName = strName + objProcessStep.getName() + String.valueOf(iLinkId);

        try {
            objLink = new Link();
            if (objLink != null) {
                objLink.setParent(objProcessStep);
                objLink.setName(strName);
                objLink.setOperator(strOperator);
                objLink.setReturnCode(Integer.parseInt(strReturnCode));
                objLink.setNextStep(strNextProcessID);
            }
        } catch (Exception exc) {
            m_strErrorMsg = "Exception caught: " + exc.toString();
            if (DELoader2.getLogger().isOn(m_iErrorLevel)) {
                DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "extractLinkInfo()", m_strErrorMsg);
            }
            objLink = null;
        }

        return objLink;
    }

    /**
        Create a DOM document for the job specified
        in the strFileName parameter.

        @param  strFileName String
        @return Document
     */
    private Document parseWithSAX(String strFileName) throws DocumentException {

        Document objDoc = null;
        File fleXML = new File(strFileName);

        try {

            SAXReader rdr = new SAXReader();
            // Do not resolve external entities
            rdr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            rdr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            objDoc = rdr.read(fleXML);

        } catch (DocumentException dexc) {
            m_strErrorMsg = "DocumentException caught: " + dexc.toString();
            if (DELoader2.getLogger().isOn(m_iErrorLevel)) {
                DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "parseWithSax()", m_strErrorMsg);
            }
        } catch (Exception exc) {
            m_strErrorMsg = "Exception caught: " + exc.toString();
            if (DELoader2.getLogger().isOn(m_iErrorLevel)) {
                DELoader2.getLogger().log(m_iErrorLevel, CLASS_NAME, "parseWithSax()", m_strErrorMsg);
            }
        } // end:try/catch

        return objDoc;

    } // end:parseWithSAX

    /**
        Insure that the directory ends in an '/' or
        '\' based on what type of system OS is running.

        @param  strDir  String  The directory path
        @return String
     */
    protected String checkLastChar(String strDir) {

        String strSysProp = System.getProperty("file.separator");

        // See if the last char for a linux path
        // or a windows path
        if (!strDir.endsWith("\\") && !strDir.endsWith("/")) {
            strDir = strDir.concat(strSysProp);
        }

        return strDir;
    }


} // end:XMLFileLoader
