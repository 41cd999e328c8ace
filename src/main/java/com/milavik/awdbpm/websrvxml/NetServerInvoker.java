/*
 * Runs an AWD job for one incoming XML request. executeRequest works out the job name, points the
 * shared DBInfo at job-specific database settings from the application config, loads the job
 * through the LoadManager singleton and runs it on the request's root element. A job that cannot
 * be loaded under the requested name is retried once under the configured JOBNAME. Results,
 * missing jobs and caught exceptions are only logged, and the method ends by returning 0 whatever
 * the job outcome. The other interface methods return null or do nothing.
 */
package com.milavik.awdbpm.websrvxml;

import com.dstawd.ecomm.IECommUtilShell;
import com.milavik.de.tracing.TraceFlag;
import com.milavik.de.Job;
import com.milavik.de.LoadManager;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.DBInfo;
import com.milavik.deloader.DELoader2;
import com.milavik.websrvxml.INetServerInvoker2;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * This class implements the WebSrvXML INetServerInvoker2 interface. It
 * supports the request of an AWD job from an incoming HttpsServletRequest.
 */

public class NetServerInvoker implements INetServerInvoker2
{
    /**
     * Passed as the source tag on every log call in this class, so log lines can be traced back
     * here.
     */
    static final String CLASS_NAME = "com.milavik.awdbpm.websrvxml.NetServerInvoker";

    /**
     * Steps run in a fixed order: read config, resolve the name, apply DB settings, then retrieve
     * and execute. The DB settings must be applied before retrieve so the job runs against them.
     */
    public int executeRequest(
                              IECommUtilShell shell,
                              String appName,
                              String jobName,
                              Document xmlRequest)
    {
        LoadManager loader = LoadManager.getSingleton();
        Job job = null;
        // The setters below act on the object this call returns; no per-request copy is made here.
        DBInfo dbInfo = DBInfo.getSharedDBInfo();

        // These three values are applied further down only when all three are non-null.
        String strJobDB = shell.getAppCfgParameter("JOBDB");
        String strJobUserID = shell.getAppCfgParameter("JOBUSERID");
        String strJobPassword = shell.getAppCfgParameter("JOBPASSWORD");

        // Read outside the try block, so a failure here reaches the caller instead of being logged
        // and swallowed.
        Element rootElement = xmlRequest.getRootElement();

        // A null or empty name falls back to the JOBNAME config value, which is used as is,
        // without the ';' trimming and '/' replacement of the else branch.
        if (jobName == null || jobName.length() == 0)
        {
            jobName = shell.getAppCfgParameter("JOBNAME");

            if (DELoader2.getLogger().isOn(2))
            {
                DELoader2.getLogger().log(2,
                                          CLASS_NAME,
                                          "executeRequest()",
                                          "Found the job name in the config file");
            }
        }
        else
        {
            int index;
            // Drops everything from the first ';' onward and then maps '/' to '_'. For example,
            // "orders/new;v2" becomes "orders/new" and then "orders_new".
            if ((index = jobName.indexOf(';')) >= 0)
            {
                jobName = jobName.substring(0, index);
            }

            jobName = jobName.replace('/', '_');
        }

        if (DELoader2.getLogger().isOn(2))
        {
            DELoader2.getLogger().log(
                                      2,
                                      CLASS_NAME,
                                      "executeRequest()",
                                      "NetServerInvoker() " + "JobName: "
                                      + jobName);
        }

        if (DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2,
                                      CLASS_NAME,
                                      "executeRequest()",
                                      "JobName: " + jobName);

        // Each value is applied only if it is non-empty, so an empty entry leaves the existing
        // DBInfo setting in place. For example, JOBDB="" with JOBUSERID="svc" changes only the
        // user ID.
        if (strJobDB != null && strJobUserID != null && strJobPassword != null)
        {
            if (DELoader2.getLogger().isOn(2))
            {
                DELoader2
                    .getLogger()
                    .log(2,
                         CLASS_NAME,
                         "ExecuteRequest()",
                         "JobDB:       " + strJobDB);
                DELoader2
                    .getLogger()
                    .log(2,
                         CLASS_NAME,
                         "ExecuteRequest()",
                         "JobUserID:   " + strJobUserID);
                // Only a mask is logged for the password, so the secret never reaches the trace
                // output.
                DELoader2.getLogger().log(
                                          2,
                                          CLASS_NAME,
                                          "ExecuteRequest()",
                                          "JobPassword: ********");
            }

            if (strJobDB.length() > 0)
            {
                dbInfo.setDatabase(strJobDB);
                if (DELoader2.getLogger().isOn(2))
                    DELoader2.getLogger().log(2,
                                              CLASS_NAME,
                                              "ExecuteRequest()",
                                              "Using DSN: " + strJobDB);
            }

            if (strJobUserID.length() > 0)
            {
                dbInfo.setUserID(strJobUserID);
            }

            if (strJobPassword.length() > 0)
            {
                dbInfo.setPassword(strJobPassword);
            }
        }

        try
        {
            if (DELoader2.getLogger().isOn(2))
            {
                DELoader2.getLogger().log(
                                          2,
                                          CLASS_NAME,
                                          "ExecuteRequest()",
                                          "App name:       [" + appName + "]");
                DELoader2.getLogger().log(
                                          2,
                                          CLASS_NAME,
                                          "ExecuteRequest()",
                                          "Retrieving Job: [" + jobName + "]");
            }

            // The cast assumes the loader returns a Job. A ClassCastException would be caught by
            // the handler below, like any other exception.
            job = (Job) loader.retrieve(appName, jobName, false);

            // When nothing is loaded, a second attempt is made with the configured JOBNAME. That
            // name replaces jobName, so the later log messages report it.
            if (job == null)
            {
                if (DELoader2.getLogger().isOn(2))
                {
                    DELoader2.getLogger().log(
                                              2,
                                              CLASS_NAME,
                                              "ExecuteRequest()",
                                              "Did not load job: [" + jobName + "]");
                }

                //            Look for a default job name
                jobName = shell.getAppCfgParameter("JOBNAME");

                if (DELoader2.getLogger().isOn(2))
                {
                    DELoader2.getLogger().log(
                                              2,
                                              CLASS_NAME,
                                              "ExecuteRequest()",
                                              "Attempting to load job: ["
                                              + jobName + "]");
                }

                job = (Job) loader.retrieve(appName, jobName, false);
            }

            if (job != null)
            {
                ReturnCode code = null;
                StringBuffer sbMsg = null;
                // The buffer is only filled when level-2 logging is on. Otherwise the return
                // code's fields are never read.
                sbMsg = new StringBuffer(256);

                if (DELoader2.getLogger().isOn(2))
                {
                    DELoader2.getLogger().log(
                                              2,
                                              CLASS_NAME,
                                              "ExecuteRequest()",
                                              "Loaded Job: [" + job.getName()
                                              + "]");
                    DELoader2.getLogger().log(
                                              2,
                                              CLASS_NAME,
                                              "ExecuteRequest()",
                                              "Executing Job: " + jobName);
                }

                // The ReturnCode is used only to build a log message; it never changes what this
                // method returns.
                if ((code = job.execute(rootElement)) != null)
                {
                    if (DELoader2.getLogger().isOn(2))
                    {
                        sbMsg.append(jobName);
                        sbMsg.append(" executed with a return code: ");
                        sbMsg.append(String.valueOf(code.getCode()));
                        sbMsg.append(" - ");
                        sbMsg.append(code.getDescription());
                        sbMsg.append(" Last task to execute: ");
                        sbMsg.append(code.getObject());

                        DELoader2.getLogger().log(
                                                  2,
                                                  CLASS_NAME,
                                                  "ExecuteRequest()",
                                                  sbMsg.toString());
                        DELoader2.clearBuffer(sbMsg);
                    }
                }
                else
                {
                    if (DELoader2.getLogger().isOn(2))
                    {
                        DELoader2.getLogger().log(
                                                  2,
                                                  CLASS_NAME,
                                                  "ExecuteRequest()",
                                                  "Job did not provide return code.");
                    }
                }
                code = null;
            }
            else
            {
                // Failures are logged at level 8, while progress messages use level 2, so a
                // missing job still shows up when only the higher level is enabled.
                if (DELoader2.getLogger().isOn(8))
                {
                    DELoader2.getLogger().log(
                                              8,
                                              CLASS_NAME,
                                              "ExecuteRequest()",
                                              "Job not loaded: " + jobName);
                }
            }
        }
        catch (Exception e)
        {
            // Exceptions from retrieve or execute end here and are not rethrown, so the caller
            // gets 0 just as it would after a successful run.
            if (DELoader2.getLogger().isOn(8))
            {
                DELoader2.getLogger().log(
                                          8,
                                          CLASS_NAME,
                                          "ExecuteRequest()",
                                          "Exception caught executing job: "
                                          + jobName);
                DELoader2.getLogger().log(
                                          8,
                                          CLASS_NAME,
                                          "ExecuteRequest()",
                                          "Exception: " + e.getMessage());
            }
        }

        // The status is always 0 at this point, so callers cannot tell a run from a failure by
        // this value.
        return 0;
    }

    /**
     * Returns no image in every case, so callers must handle a null result.
     */
    public byte[] getImage(IECommUtilShell shell,
                           String appName,
                           Document xmlRequest)
    {
        return null;
    }

    /**
     * The flag is ignored. Tracing in this class depends only on DELoader2's logger level checks.
     */
    public void setTrace(TraceFlag trace)
    {
    }

    /**
     * The uploaded bytes are not stored or read.
     */
    public void uploadSource(IECommUtilShell shell,
                             String appName,
                             Document xmlRequest,
                             byte[] netview)
    {
    }
}// end NetServerInvoker
