/*
 * Starts up a process from a configuration dataset: init takes the dataset's element and works
 * through it in a fixed order. It first creates the DELoader2 logger from a logger element when no
 * DELoader2 instance exists yet, then sets Java system properties from property elements, then
 * loads each preloadJob through SoapHandler.retrieveJob without running it, and last retrieves and
 * executes each job element against its whiteboard data. Both job paths can first write jobDB
 * credentials into the shared DBInfo, which is never reset here, so a later job without jobDB sees
 * the last values written.
 */
package com.milavik.nsload;

import com.milavik.awd.util.iLoadable;
import com.milavik.awd.util.whiteboard.wbDataset;
import com.milavik.de.Job;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.soap.SoapHandler;
import com.milavik.de.contact.util.DBInfo;
import com.milavik.de.contact.util.StrUtils;
import com.milavik.deloader.DELoader2;

import java.util.List;

import org.dom4j.Element;

public class NSStartup implements iLoadable
{
    static final String CLASS_NAME = "com.milavik.nsload.NSStartup";

    public NSStartup() { }

    public String getName() {
        return("NSStartup");
    }

    /**
     * Initializes the logger, sets system properties, preloads jobs and
     * runs the initialization jobs described by the dataset.
     */
    public void init(wbDataset ds) {
        final String methodName = "init()" ;

        // The logger element is looked up only as a direct child of this root, while property,
        // preloadJob and job elements are found at any depth.
        Element doc = ds.getElement();
        List list = null;
        Element node = null;

        // Initialize the logger
        node = (Element)doc.selectSingleNode("logger");
        if ( node != null ) {
            // An existing DELoader2 instance wins, so a second startup leaves the running logger
            // settings untouched; the new DELoader2 is not stored here and is reached later only
            // through DELoader2's static methods.
            if ( DELoader2.getInstance() == null ) {
                // Any of these child elements may be missing, in which case elementText yields
                // null and that null is passed on to the constructor.
                String logFileName     = node.elementText("logfile");
                String traceString     = node.elementText("traceLevel");                              
                String logDelayTime    = node.elementText("logDelay");
                String maintTimeout    = node.elementText("maintTimeout");
                new DELoader2(logFileName, traceString, logDelayTime, maintTimeout);
            }
        }
        
        /*
         * Load the properties
         */
        list = doc.selectNodes(".//property");
        // Properties are set before any job is preloaded or run, so job code reading system
        // properties sees these values.
        if ( list != null && list.size() > 0 ) {

            int listSize = list.size();
            if ( DELoader2.getLogger().isOn(64) ) {
                DELoader2.getLogger().log(
                		64,
                		CLASS_NAME,
                		methodName, "Adding System properties...");
            }
            
            for (int cnt=0;cnt<listSize;cnt++) {
                // The boolean result is ignored; a property that fails to set is only logged and
                // the remaining ones are still set.
                setSystemProperty( (Element)list.get(cnt) );
            }
        }

        /*
         * Preload the jobs
         */
        list = doc.selectNodes(".//preloadJob");
        // Every preloadJob is handled before any job element, and each call catches its own
        // failures, so one failing preload stops neither the others nor the run pass.
        if ( list != null && list.size() > 0 ) {

            int listSize = list.size();
            if ( DELoader2.getLogger().isOn(64) ) {
                DELoader2.getLogger().log(
                		64,
                		CLASS_NAME,
                		methodName, "Preloading Jobs...");
            }
            
            for (int cnt=0;cnt<listSize;cnt++) {
                preloadJob( (Element)list.get(cnt) );
            }
        }

        // Invoke the Job runner
        list = doc.selectNodes(".//job");
        if ( list != null && list.size() > 0 ) {

            int listSize = list.size();
            if ( DELoader2.getLogger().isOn(64) ) {
                DELoader2.getLogger().log(
                		64,
                		CLASS_NAME,
                		methodName, "Invoking Initialization Jobs...");
            }
            
            for (int cnt=0;cnt<listSize;cnt++) {
                // runJob catches Error and Exception thrown by job execution, so a failing job
                // lets the loop continue to the next one.
                runJob( (Element)list.get(cnt) );
            }
        }
    }

    public final boolean setSystemProperty(Element node) {
    	boolean retCode = false;
        final String methodName = "setSystemProperty()";

        String name = null;
        String value = null;

        try {
            // elementTextTrim gives the trimmed text, or null when the child element is missing.
            name  = node.elementTextTrim("name");
            value = node.elementTextTrim("value");

            if ( DELoader2.getLogger().isOn(64) ) {
                DELoader2.getLogger().log(
                		64,
                		CLASS_NAME,
                		methodName, 
                		"Name: " + name + " Value: " + value );
            }
            
            // System.setProperty throws NullPointerException for a null name or value and
            // IllegalArgumentException for an empty name; both land in the catch below and the
            // method returns false. Example: name "a" with no value element fails, while name "a"
            // with an empty value element sets the property to an empty string.
            System.setProperty(name, value);
            
            retCode = true;
        }
        catch(Exception ex) {
	        if ( DELoader2.getLogger().isOn(8) ) {
	            DELoader2.getLogger().log(
	            		8,
	            		CLASS_NAME,
	            		methodName, "Exception caught setting system property: " + ex.toString());
	        }
        }

        return( retCode );
    }
    
    
    
    /**
     * Retrieves the job named by appName and jobName and executes it once on the whiteboard data;
     * when no job is returned, nothing runs and nothing is logged.
     */
    public final void runJob(Element node) {
        final String methodName = "runJob()";

        String appName = null;
        String jobName = null;
        Job job = null;
        Element dbe = null;
        ReturnCode rc = null;
        Element whiteboardData = null;
        StringBuffer sb = null;

        appName = node.elementTextTrim("appName");
        jobName = node.elementTextTrim("jobName");

        dbe = (Element) node.selectSingleNode(".//jobDB");
        // The model is the first element child of a whiteboard element anywhere under the node;
        // with whiteboard/a and whiteboard/b only a is passed to the job.
        whiteboardData = (Element)node.selectSingleNode(".//whiteboard/*");
        if ( whiteboardData == null ) {
            // Without whiteboard data an empty nsRoot element is appended to the job element
            // itself and used as the model, so the configuration tree gains that element.
            whiteboardData = node.addElement("nsRoot");
        }

        if ( dbe != null ) {
            // Database settings are applied before retrieveJob and outside the try block, so an
            // exception here or during retrieval propagates out of runJob and also ends the init
            // loop.
            setJobDatabaseInfo(dbe);
        }

        if ( (job = SoapHandler.retrieveJob(appName,jobName,false)) != null ) {
            sb = new StringBuffer(128);
            
            try {
                if ( DELoader2.getLogger().isOn(64) ) {
                    sb.append("Running Job: ");
                    sb.append(jobName);
                    DELoader2.getLogger().log(
                    		64,
                    		CLASS_NAME,
                    		methodName, sb.toString());

                    StrUtils.clearBuffer(sb);
                }
                
                // A null return code is only logged; it is not treated as an error.
                if ( (rc = job.execute(whiteboardData)) != null ) {

                    if ( DELoader2.getLogger().isOn(64) ) {
                        sb.append("Job Return: ");
                        sb.append(String.valueOf(rc.getCode()));
                        sb.append(" - ");
                        sb.append(rc.getDescription());
                        DELoader2.getLogger().log(
                        		64,
                        		CLASS_NAME,
                        		methodName, sb.toString());

                        StrUtils.clearBuffer(sb);
                    }
                }
                else {
    		        if ( DELoader2.getLogger().isOn(4) ) {
    		            DELoader2.getLogger().log(
    		            		4,
    		            		CLASS_NAME,
    		            		methodName,
    		            		"Job did not provide return code");
    		        }
                }
            }
            catch(Error err) {
    	        if ( DELoader2.getLogger().isOn(8) ) {
    	            DELoader2.getLogger().log(
    	            		8,
    	            		CLASS_NAME,
    	            		methodName,
    	            		"Error caught executing job: " + err.toString());
    	        }
	        }
            catch(Exception ex) {
    	        if ( DELoader2.getLogger().isOn(8) ) {
                	DELoader2.getLogger().log(
                			8,
                			CLASS_NAME,
                			methodName,
                			"Exception caught executing job: " + ex.toString());
                	DELoader2.getLogger().log(
                			8,
                			CLASS_NAME,
                			methodName,
                			ex);
    	        }
	        }
        }
    }
    
    /**
     * Loads a job through SoapHandler.retrieveJob without executing it, after applying any jobDB
     * settings and recording appName under the "AppName" key of DELoader2. Unlike runJob, database
     * setup and retrieval sit inside the try, so their failures are logged and never propagate.
     */
    public final void preloadJob(Element node) {
        final String methodName = "preloadJob()";

        String appName = null;
        String jobName = null;
        Element dbe = null;
        StringBuffer sb = null;

        appName = node.elementTextTrim("appName");
        jobName = node.elementTextTrim("jobName");

        sb = new StringBuffer(128);
        dbe = (Element) node.selectSingleNode(".//jobDB");
        
        try {
            if ( DELoader2.getLogger().isOn(64) ) {
                sb.append("Preloading Job: ");
                sb.append(jobName);
                DELoader2.getLogger().log(
                		64,
                		CLASS_NAME,
                		methodName, sb.toString());

                StrUtils.clearBuffer(sb);
            }
            
            if ( dbe != null ) {
                setJobDatabaseInfo(dbe);
            }
            
            // Set before retrieval, so the value is in place while the job loads; runJob does not
            // set it.
            DELoader2.setData("AppName",appName);
            
            // A null result is the only failure reported when no exception is thrown; no
            // whiteboard is needed since nothing runs.
            if ( SoapHandler.retrieveJob(appName,jobName,false) == null ) {
                if ( DELoader2.getLogger().isOn(8) ) {
                    sb.append("Preload Job: ");
                    sb.append(jobName);
                    sb.append(" failed to load.");
                    DELoader2.getLogger().log(
                    		8,
                    		CLASS_NAME,
                    		methodName, sb.toString());

                    StrUtils.clearBuffer(sb);
                }
            }
        }
        catch(Error err) {
	        if ( DELoader2.getLogger().isOn(8) ) {
	            DELoader2.getLogger().log(
	            		8,
	            		CLASS_NAME,
	            		methodName,
	            		"Error caught preloading job: " + err.toString());
	        }
        }
        catch(Exception ex) {
	        if ( DELoader2.getLogger().isOn(8) ) {
            	DELoader2.getLogger().log(
            			8,
            			CLASS_NAME,
            			methodName,
            			"Exception caught preloading job: " + ex.toString());
            	DELoader2.getLogger().log(
            			8,
            			CLASS_NAME,
            			methodName,
            			ex);
	        }
        }
    }
    
    /**
     * Copies jobDB credentials into the shared DBInfo only when the name, userID and password
     * elements are all present; if any one is missing nothing changes.
     */
    private final void setJobDatabaseInfo(Element dbe) {

        if ( dbe != null ) {

            String Database = dbe.elementTextTrim("name");
            String UserID = dbe.elementTextTrim("userID");
            String Password = dbe.elementTextTrim("password");
            DBInfo sharedInfo = DBInfo.getSharedDBInfo();

            if ( Database != null && UserID != null && Password != null ) {

                // The password value is never logged, only a masked placeholder.
                if ( DELoader2.getLogger().isOn(2) ) {
                    DELoader2.getLogger().log(
                    		2,
                    		CLASS_NAME,
                    		"runJob()", "JobDB:       " + Database);
                    DELoader2.getLogger().log(
                    		2,
                    		CLASS_NAME,
                    		"runJob()", "JobUserID:   " + UserID);
                    DELoader2.getLogger().log(
                    		2,
                    		CLASS_NAME,
                    		"runJob()", "JobPassword: ********");
                }

                // Each value that is present but empty leaves the current shared setting as it is.
                // Example: name "DS1", empty userID and password "pw" replace the database and
                // password and keep the earlier user ID.
                if (Database.length() > 0) {
                    sharedInfo.setDatabase(Database);
                    if ( DELoader2.getLogger().isOn(2) ) {
                        DELoader2.getLogger().log(
                        		2,
                        		CLASS_NAME,
                        		"runJob()", "Using DSN: " + Database);
                    }
                }

                if (UserID.length() > 0) {
                    sharedInfo.setUserID(UserID);
                }

                if (Password.length() > 0) {
                    sharedInfo.setPassword(Password);
                }
            }
        }
    }

}
