/*
 * Loads a job defined in Java. The name passed in is a class name, which is loaded and
 * instantiated by reflection, given the application name through init, and then asked for its job
 * element. That element goes to LoaderBase.instantiateJob(Node), which builds the executable job.
 * Errors are logged only when flag 256 of LoadManager's trace is on, and any failure yields null.
 */
package com.milavik.de.loaders;

import com.milavik.de.IExecutable;
import com.milavik.de.LoadManager;
import com.milavik.de.javajob.IJavaJob;
import com.milavik.de.logging.DEMessageFormat;
import com.milavik.de.tracing.TraceFlag;

import java.net.MalformedURLException;

import org.dom4j.DocumentException;

public class JavaLoader extends LoaderBase 
{
	/***************************************************************************
	 * public IExecutable getJob(String pstrJobClass) -- This method takes 
	 * 			a Domain Engine job program and turns it into something which 
	 * 			this system can execute.
	 * 
	 **************************************************************************/  
 	public IExecutable getJob(String pstrJobClass)
	{
		// This trace comes from LoadManager, not from the DEMaster trace that LoaderBase.isOn
		// consults.
		TraceFlag tfStatus = LoadManager.getSingleton().getTrace();    
		IJavaJob myJob=null;    
		IExecutable myXMLJob=null;    
		Class lclClass=null;    
		
		try    
		{        
			// Load the class        
			lclClass = Class.forName(pstrJobClass);        
			// instantiate a new instance of this class        
			myJob = (IJavaJob)lclClass.newInstance(); 
			// init runs before getJobElement and receives the name stored by setAppName, which is
			// null if that was never called.
			myJob.init(getAppName());       
			// getJobElement returns an Element, so overload resolution picks instantiateJob(Node).
			// The class must implement IJavaJob; otherwise the cast above throws
			// ClassCastException, which the last handler catches.
			myXMLJob=instantiateJob(myJob.getJobElement());            
		}    
		catch(InstantiationException e)    
		{        if(tfStatus.isOn(256L))            
			{                
			m_Logger.log(DEMessageFormat.getFormat("ERRR"), 
				new Object[] {"JavaLoader", "getJob(String)", e});        
			}    
		} 
		catch(MalformedURLException e)    
		{        if(tfStatus.isOn(256L))            
			{                
				m_Logger.log(DEMessageFormat.getFormat("ERRR"), 
					new Object[] {"JavaLoader", "getJob(String)", e});        
			}    
		} 
		catch(IllegalAccessException e)    
		{        if(tfStatus.isOn(256L))            
			{                
				m_Logger.log(DEMessageFormat.getFormat("ERRR"), 
					new Object[] {"JavaLoader", "getJob(String)", e});        
			}    
		} 
		catch(ClassNotFoundException e)    
		{        
			if(tfStatus.isOn(256L))            
			{                
				m_Logger.log(DEMessageFormat.getFormat("ERRR"), 
					new Object[] {"JavaLoader", "getJob(String)", e});        
			}    
		} 
		catch(DocumentException e)    
		{        
			if(tfStatus.isOn(256L))            
			{                
				m_Logger.log(DEMessageFormat.getFormat("ERRR"), 
					new Object[] {"JavaLoader", "getJob(String)", e});        
			}    
		} 
		catch(Exception e)    
		{        
			if(tfStatus.isOn(256L))            
			{                
				// The generic handler logs only the message text, while the specific handlers log
				// the exception object.
				m_Logger.log(DEMessageFormat.getFormat("ERRR"), 
					new Object[] {"JavaLoader", "getJob(String)", e.getMessage()});        
					}    
		}       
		
		return myXMLJob;
	}
}
