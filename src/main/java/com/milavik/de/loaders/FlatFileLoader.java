/*
 * Loads a job from an XML file whose path is the configured prefix followed by the job name and
 * ".xml". The file is handed to LoaderBase.instantiateJob for parsing and building. Every failure
 * is caught and, when trace level 1024 or 64 is on, logged; the method then returns null instead
 * of throwing.
 */
package com.milavik.de.loaders;

import com.milavik.de.IExecutable;
import com.milavik.de.logging.DEMessageFormat;

import java.io.File;
import java.net.MalformedURLException;

import org.dom4j.DocumentException;

public class FlatFileLoader extends LoaderBase
{
	public IExecutable getJob(String jobName)
	{
		if(isOn(1024))
		     {
		     m_Logger.log(DEMessageFormat.getFormat("ENTR"), 
		     new Object[]
		     {
		     "FlatFileLoader",
		     "getJob(String)"
		     });
		     }
		 
		IExecutable myJob=null;
		String jobFileName="";
		File jobFile=null;
		boolean status=false;
		try
			{
			// The config text is concatenated directly, so it must end with a path separator: for
			// config "/jobs/" and name "RestartDE" the file is /jobs/RestartDE.xml. A null config
			// yields the text "null" as the prefix.
			jobFileName = super.getConfigInfo() + jobName + ".xml";
				
			jobFile = new File(jobFileName);     
			if(isOn(1024)) 
				{               
					m_Logger.log(DEMessageFormat.getFormat("DBUG"), 
		    
					new Object[]
					{
					"FlatFileLoader",
					"getJob(String)",
					jobFile.getName() + " instantiated."
					});               
				}           
			// Any exception from parsing or building the job jumps to the catch blocks below with
			// status still false.
			myJob = instantiateJob(jobFile);          
			if(isOn(1024)) 
				{               
					m_Logger.log(DEMessageFormat.getFormat("DBUG"), 
		    
					new Object[]
					{
					"FlatFileLoader",
					"getJob(String)",
					"got the Job"
					});               
				}           
			status=true;   
			}
		catch(MalformedURLException mue)
			{
			// Errors are logged when either flag 1024 or 64 is on, which is a wider condition than
			// the debug messages above, since those need 1024.
			if(isOn(1024)||isOn(64))
				{
				m_Logger.log(DEMessageFormat.getFormat("ERRR"), 
				new Object[]
				{
				"FlatFileLoader", 
				"getJob(String)",
				"MalformedURLException: " + mue.toString()
				});
				}
			}
		catch(DocumentException de)
			{
			if(isOn(1024)||isOn(64))
				{
				m_Logger.log(DEMessageFormat.getFormat("ERRR"), 
				new Object[]
				{
				"FlatFileLoader", 
				"getJob(String)",
				"DocumentException: " + de.toString()
				});
				}
			}
		catch(NullPointerException npe)
			{
			if(isOn(1024)||isOn(64))
				{
				m_Logger.log(DEMessageFormat.getFormat("ERRR"), 
				new Object[]
				{
				"FlatFileLoader", 
				"getJob(String)", 
				"NullPointerException: " + npe.toString()
				});
				}
			}
		catch(ClassCastException cce)
			{
			if(isOn(1024)||isOn(64))
				{
				m_Logger.log(DEMessageFormat.getFormat("ERRR"), 
				new Object[]
				{
				"FlatFileLoader", 
				"getJob(String)",
				"FlatFileLoader: " + cce.toString()
				});
				}
			}
		catch(Exception e)
			{
			if(isOn(1024)||isOn(64))
				{
				m_Logger.log(DEMessageFormat.getFormat("ERRR"), 
				new Object[]
				{
				"FlatFileLoader", 
				"getJob(String)",
				"FlatFileLoader: " + e.toString()
				});
				}
			}
			if(isOn(1024))
			     {
			     m_Logger.log(DEMessageFormat.getFormat("EXIT"), 
			     new Object[]
			     {
			     "FlatFileLoader",
			     "getJob(String)"
			     });
			     }
		// status is set only after instantiateJob returns, so any caught exception leads to null
		// here. A successful load may still return null if the factory produced no job.
		if(status)
		  	return myJob;
		else
		   	return null;	
	}

}
