/*
 * Shared base for loaders: it holds the application name and configuration text set by the caller,
 * a logging gate, and the steps that turn a job definition into an executable job. Each
 * instantiateJob overload reduces its input to a dom4j element. The File, String, InputStream and
 * Reader forms do this through ParseEngine.parseXML, and the Node form does it by casting. Each
 * form then passes that element through XML.getJobNode and hands the result to NodeToJob.
 * NodeToJob asks ClassFactory for an object under the code "J" and loads the job element into it
 * through IStateful.setState. Exceptions are not caught here; subclasses decide how to report
 * them.
 */
package com.milavik.de.loaders;

import com.milavik.de.ClassFactory;
import com.milavik.de.DEMaster;
import com.milavik.de.IExecutable;
import com.milavik.de.logging.DEMessageFormat;
import com.milavik.de.logging.Log;
import com.milavik.de.stateful.IStateful;
import com.milavik.de.tracing.TraceFlag;
import com.milavik.de.xml.ParseEngine;
import com.milavik.de.xml.XML;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.net.MalformedURLException;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;

public abstract class LoaderBase implements ILoader
{
	/**
	 * Code under which ClassFactory supplies the job object. NodeToJob casts the result to both
	 * IExecutable and IStateful, so whatever the factory returns for it must implement both.
	 */
	private static final String JOB_OBJECT_CODE = "J";
	/** used to log information */
	protected Log m_Logger = Log.getSingleton();
	/**
	 * Set by setAppName; JavaLoader passes it to each job's init.
	 */
	protected String m_strAppName;	
	/**
	 * Set by setConfigInfo; FlatFileLoader uses it as the path prefix of job files.
	 */
	protected String m_strConfigInfo;	
	
	/**
	 * Returns true when DEMaster supplies no trace flag, so every gated message is then logged;
	 * otherwise the flag decides. For example, with no trace configured, isOn(1024) and isOn(64)
	 * are both true.
	 */
	protected boolean isOn(int pintLevel)
			{        
				boolean status = true;            
				TraceFlag tfStatus = DEMaster.getSingleton().getTrace();            
				if(tfStatus != null)                       
					{                
						status = tfStatus.isOn(pintLevel);            
					}            
				return status;    
		
			}

	/* (non-Javadoc)
	 * @see com.milavik.de.loaders.ILoader#getJob(java.lang.String)
	 */
	public abstract IExecutable getJob(String pstrJobName);

	public void setAppName(String pstrAppName)
	{
		m_strAppName = pstrAppName;
	}
	public String getAppName()
	{
		return m_strAppName;
	}
	public void setConfigInfo(String pstrConfigInfo)
	{
		m_strConfigInfo = pstrConfigInfo;
		
	}
	public String getConfigInfo()
	{
		return m_strConfigInfo;
	}
	
	 /**
     * Given an object of some type, get the job element which should be
     * enclosed by that object, and turn this job element into a job object.
     * @param aJob
     * @return IExecutable
     * @throws DocumentException
     * @throws MalformedURLException
     * @throws NullPointerException
     * @throws Exception
     */
		protected IExecutable instantiateJob(File aJob)
		    throws DocumentException, MalformedURLException, 
		    NullPointerException, Exception
		{
		    // File form: ParseEngine parses the file into its root element before the job element
		    // is taken from it. Unlike the other overloads, this form also logs each stage when
		    // flag 256 is on.
		    if(isOn(1024))
		                {
		                 m_Logger.log(DEMessageFormat.getFormat("ENTR"), 
		                 new Object[]
		                 {"LoaderBase",
		                  "instantiateJob(File)"
		                 });
		                }
		    IExecutable job = null;
		    ParseEngine parseEngine = null;
		    Element job_element = null;
		    
		    parseEngine = ParseEngine.getSingleton();
		    if(isOn(1024)||isOn(256))
		        {
		        m_Logger.log(DEMessageFormat.getFormat("DBUG"), 
		        new Object[]
		        {"LoaderBase",
		        	"NodeToJob(Node)",
		         "got a Parse Engine singleton"
		        });
		        }
		    
		    // Parse errors propagate as DocumentException to the caller, which in FlatFileLoader
		    // turns them into a null result.
		    Element doc = parseEngine.parseXML(aJob); 
		    if(isOn(1024)||isOn(256))
		        {
		        m_Logger.log(DEMessageFormat.getFormat("DBUG"), 
		        new Object[]
		        {"LoaderBase",
		         "NodeToJob(Node)",
		         "got a document node"
		        });
		        }
		    
		    
		    // The parsed root goes through XML.getJobNode, and only its result, not the root,
		    // reaches NodeToJob.
		    job_element = XML.getJobNode(doc);                
		    if(isOn(1024)||isOn(256))
		        {
		        m_Logger.log(DEMessageFormat.getFormat("DBUG"), 
		        new Object[]
		        {"LoaderBase", 
		         "NodeToJob(Node)",
		         "got a job node"});
		        }
		    
		    
		   
		     // A null return here means the factory produced no job; it is passed back unchanged.
		     job = NodeToJob(job_element);
	            
		    if(isOn(1024)||isOn(256))
		        {
		        m_Logger.log(DEMessageFormat.getFormat("DBUG"), 
		        new Object[]
		        {"LoaderBase",
		        "NodeToJob(Node)",
		        "get the job"
		        });
		        }
		    
		    if(isOn(1024))
		        {
		        m_Logger.log(DEMessageFormat.getFormat("EXIT"), 
		        new Object[]
		        {"LoaderBase", 
		        "instantiateJob(File)"
		        });
		        }
		    return job;
		}
		
		    /**
		     * Given an object of some type, get the job element which should be
		     * enclosed by that object, and turn this job element into a job object.
		     * @param aJob
		     * @return IExecutable
		     * @throws DocumentException
		     * @throws MalformedURLException
		     * @throws NullPointerException
		     * @throws Exception
		     */
		    protected IExecutable instantiateJob(String aJob)
		        throws DocumentException, MalformedURLException, 
		        NullPointerException, Exception
		    {
		    	// String form: the string is handed to ParseEngine.parseXML, followed by the same
		    	// root, job element and NodeToJob steps as the File form, with only entry and exit
		    	// logging.
		    	if(isOn(1024))
		                    {
		                     m_Logger.log(DEMessageFormat.getFormat("ENTR"), 
		                     new Object[]
		                     {"LoaderBase",
		                      "instantiateJob(String)"
		                     });
		                    }
		        IExecutable job = null;
		        ParseEngine parseEngine = null;
		        Element doc = null;
		        Element job_element = null;
		        parseEngine = ParseEngine.getSingleton();
		        doc = parseEngine.parseXML(aJob);        
		       
		        job_element = XML.getJobNode(doc);
		        
		        // The exit message is written before NodeToJob runs, so NodeToJob's own entry and
		        // exit messages appear after it in the log.
		        if(isOn(1024))
		            {
		            m_Logger.log(DEMessageFormat.getFormat("EXIT"), 
		            new Object[]
		            {"LoaderBase",
		             "instantiateJob(String)"
		            });
		            }
		        
		        job = NodeToJob(job_element);
		        return job;
		    }
		
		     /**
		     * Given an object of some type, in this case some sort of reader,
		     * get the job element which should be enclosed by the reader object, and 
		     * turn this job element into a job object.
		     * @param aJob
		     * @return IExecutable
		     * @throws DocumentException
		     * @throws MalformedURLException
		     * @throws NullPointerException
		     * @throws Exception
		     */
		    protected IExecutable instantiateJob(InputStream aJob)
		            throws DocumentException, MalformedURLException, 
		            NullPointerException, Exception
		        {
		        // InputStream form; its steps match the String form, and only the parseXML
		        // overload differs.
		        if(isOn(1024))
		                    {
		                     m_Logger.log(DEMessageFormat.getFormat("ENTR"), 
		                     new Object[]
		                     {"LoaderBase",
		                      "instantiateJob(InputStream)"
		                     });
		                    }
		        IExecutable job = null;
		        ParseEngine parseEngine = null;
		        Element doc = null;
		        Element job_element = null;
		        parseEngine = ParseEngine.getSingleton();
		        doc = parseEngine.parseXML(aJob); 
		       
		        job_element = XML.getJobNode(doc);
		        if(isOn(1024))
		                    {
		                     m_Logger.log(DEMessageFormat.getFormat("EXIT"), 
		                     new Object[]
		                     {"LoaderBase",
		                      "instantiateJob(InputStream)"
		                     });
		                    }
		        
		        job = NodeToJob(job_element);
		        
		        return job;
		        }
		    /**
		     * Given an object of some type, in this case some sort of reader,
		     * get the job element which should be enclosed by the reader object, and 
		     * turn this job element into a job object.
		     * @param aJob
		     * @return IExecutable
		     * @throws DocumentException
		     * @throws MalformedURLException
		     * @throws NullPointerException
		     * @throws Exception
		     */
		    protected IExecutable instantiateJob(Reader aJob)
		            throws DocumentException, MalformedURLException, 
		            NullPointerException, Exception
		        {
		        // Reader form, following the same steps as the InputStream form.
		        if(isOn(1024))
		                    {
		                     m_Logger.log(DEMessageFormat.getFormat("ENTR"), 
		                     new Object[]
		                     {"LoaderBase",
		                      "instantiateJob(Reader)"
		                     });
		                    }
		        IExecutable job = null;
		        ParseEngine parseEngine = null;
		        Element doc = null;
		        Element job_element = null;
		        parseEngine = ParseEngine.getSingleton();
		        doc = parseEngine.parseXML(aJob); 
		        
		        job_element = XML.getJobNode(doc);
		        if(isOn(1024))
		                    {
		                     m_Logger.log(DEMessageFormat.getFormat("EXIT"), 
		                     new Object[]
		                     {"LoaderBase",
		                      "instantiateJob(Reader)"
		                     });
		                    }
		        
		        job = NodeToJob(job_element);
		        
		        return job;
		        }
		  
		    /**
		     * Node form, used by JavaLoader for an element built in memory. Nothing is parsed, but
		     * the node must be a dom4j Element because it is cast before XML.getJobNode is called,
		     * and any other node type throws ClassCastException.
		     */
		    protected IExecutable instantiateJob(Node aJob)
		        throws DocumentException, MalformedURLException, 
		        NullPointerException, Exception
		    {
		        IExecutable job = null;
		    
		        Element job_element = null;
		       
		        
		        if(isOn(1024))
		                        {
		                        // asXML is called on aJob before any check, so with flag 1024 on,
		                        // a null node fails here rather than at the cast.
		                        m_Logger.debug(aJob.asXML());
		                         m_Logger.log(DEMessageFormat.getFormat("ENTR"), 
		                         new Object[]
		                         {"LoaderBase",
		                          "instantiateJob(Node)"
		                         });
		                        }
		       
		        
		        
		        
		        // XML.getJobNode is applied even to an in-memory Element; RestartDE, for instance,
		        // passes the document root two levels above its job element.
		        job_element = XML.getJobNode((Element)aJob);
		        if(isOn(1024))
		                    {
		                     m_Logger.log(DEMessageFormat.getFormat("EXIT"), 
		                     new Object[]
		                     {"LoaderBase",
		                      "instantiateJob(Node)"
		                     });
		                    }
		        
		        job = NodeToJob(job_element);
		        return job;
		    }
		    
	 /**
	  * Gets the job object from ClassFactory under JOB_OBJECT_CODE and, when it is not null, loads
	  * the job definition into it with setState, returning it either way. Being private and final
	  * keeps every instantiateJob overload on this one path.
	  */
	 private final IExecutable NodeToJob(Node theJob)
	         throws NullPointerException, Exception
	     {
		 	if(isOn(1024))
	                    {
	                     m_Logger.log(DEMessageFormat.getFormat("ENTR"), 
	                     new Object[]
	                     {"LoaderBase",
	                      "NodeToJob(Node)"
	                     });
	                    }
	     	
	         ClassFactory classFactory = null;
	         IExecutable jobObject = null;
	                 
	         if(isOn(1024))
	             {
	             // The node is cast to Element here only when 1024 is on; setState below casts it
	             // too, so a non-Element node fails at one of these casts.
	             m_Logger.log(DEMessageFormat.getFormat("DBUG"), 
	             new Object[]
	             {"LoaderBase",
	              "NodeToJob(Node)",
	              "xml DATA:\n"+((Element)theJob).asXML()
	             });
	             }
	     
	    
	     classFactory = ClassFactory.getSingleton();
	         if(isOn(1024)||isOn(256))
	         {
	             m_Logger.log(DEMessageFormat.getFormat("DBUG"), 
	             new Object[]
	             {"LoaderBase",
	             "NodeToJob(Node)",
	              "Instantiating Class Factory"
	             });
	         }
	         
	         // The cast to IExecutable happens before the null check: a null result passes the
	         // cast and yields null, while an object of the wrong type throws ClassCastException.
	         jobObject = (IExecutable) classFactory.getObject(JOB_OBJECT_CODE);
	         
	         if(isOn(1024)||isOn(256))
	         {
	             m_Logger.log(DEMessageFormat.getFormat("DBUG"), 
	             new Object[]
	             {"LoaderBase",
	             "NodeToJob(Node)",
	             "returned ClassFactory.getObjected"
	                 });
	             }
	             
	             if((isOn(256)||isOn(1024))&&jobObject == null)
	             {
	                 m_Logger.log(DEMessageFormat.getFormat("DBUG"), 
	                 new Object[]
	                 {"LoaderBase",
	                  "NodeToJob(Node)",
	                  "Job returned is null"
	                 });
	             }
	             
	             // setState is skipped for a null object, which the caller then receives as null;
	             // otherwise the job takes its state from the element, so it is configured before
	             // any caller sees it.
	             if(jobObject != null)
	             	((IStateful)jobObject).setState((Element)theJob);
	             
	             if(isOn(256)||isOn(1024))
	             {
	                 m_Logger.log(DEMessageFormat.getFormat("DBUG"), 
	                 new Object[]
	                     {"LoaderBase",
	                      "NodeToJob(Node)",
	                      "called setState() method of Job."
	                 });
	             }
	             if(isOn(1024))
	             {
	                 m_Logger.log(DEMessageFormat.getFormat("EXIT"), 
	                 new Object[]
	                 {"LoaderBase",
	                  "NodeToJob(Node)"
	                 });
	             }
	     
	     return jobObject;
	     }

}
