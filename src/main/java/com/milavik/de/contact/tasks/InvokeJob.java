package com.milavik.de.contact.tasks;

import com.dstawd.ecomm.util.StorageUtils;
import com.milavik.de.Job;
import com.milavik.de.LoadManager;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.loaders.LoaderBaseEx;
import com.milavik.de.contact.util.IAsyncTask;
import com.milavik.de.contact.util.InvokeJobParser;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 *  This class allows another job to be invoked,
 *  either synchronously or asynchronously.
 */
public class InvokeJob extends ComponentBase implements IAsyncTask, Runnable
{
	private static final long serialVersionUID = 1L;
	static final String CLASS_NAME = "com.milavik.de.contact.tasks.InvokeJob";
	private boolean m_fBusy = false;

	private Job	    m_Job = null;
	private Element m_nodeSource = null;    // Node to receive the Job Return Code Details
	private Element m_nodeWhiteboard = null;	// Pointer to the Whiteboard Nodeset

	private InvokeJobParser m_ijp = null;
	private Thread m_thread = null;

	/**
	 * InvokeJob
	 *
	 * Constructor for the InvokeJob class.
	 *
	 */
	public InvokeJob()
	{
		m_ijp = new InvokeJobParser();
		m_strName = "InvokeJob";
	}

	/**
	 * 	execute
	 *  Executes the job as described in the configuration node
	 *  @param nodeW    Pointer to the Whiteboard Dom object
	 *  @return ReturnCode Return Code Details Object
	 */
	public final ReturnCode execute(Element nodeW)
	{
		LoadManager lmgr = LoadManager.getSingleton();
		ReturnCode rc = new ReturnCode("InvokeJob");
		String strCurJobSet;
		String strCurJobName;
		String strTgtJobSet;
		String strTgtJobName;

		try
		{
			// Parse & Query the XML to get the Job Name and Whiteboard Node
			Element nodeParms = m_ijp.evalInvokeJob(m_eus, nodeW);

			if (m_ijp.m_strJobName.length() == 0)
			{
				rc.setCode(1);
				rc.setDescription("Invalid request format: Job name not defined");
				// Log it if necessary
				if (DELoader2.getLogger().isOn(8))
				{
					DELoader2.getLogger().log(8,
							CLASS_NAME, "execute()", "Invalid request format: Job name not defined");
				}
				return rc;
			}

			// We don't want to allow InvokeJob to call itself.  For this to
			//  work right, we need to handle names with no job set vs. names
			//  with a job set.
			strCurJobSet = LoaderBaseEx.parseJobSet(getJobName());
			strCurJobName = LoaderBaseEx.parseJobName(getJobName());
			strTgtJobSet = LoaderBaseEx.parseJobSet(m_ijp.m_strJobName);
			strTgtJobName = LoaderBaseEx.parseJobName(m_ijp.m_strJobName);

			// --------------------------------------------------------------
			// Handle special macro expressions if necessary.  If we see a job
			//  set name of: $NEXTAPP(), we are going to make it
			//  $NEXTAPP("<curjobset>") and then reconstruct the actual fully
			//  qualified job name.
			// --------------------------------------------------------------
			if (strTgtJobSet != null)
			{
				int iIdx = strTgtJobSet.indexOf("$NEXTAPP()");

				if ((iIdx >= 0) && (strCurJobSet != null))
				{
					strTgtJobSet = strTgtJobSet.substring(0, iIdx) +
							"$NEXTAPP(\"" + strCurJobSet + "\")" +
							strTgtJobSet.substring(iIdx + 10);
					// Re-construct the full name
					StringBuffer buffer = new StringBuffer(256);
					buffer.append(strTgtJobSet);
					buffer.append("::");
					buffer.append(strTgtJobName);
					m_ijp.m_strJobName = buffer.toString();
				}
			}

			boolean fDetectSelfCall = false;

			if (strTgtJobName.compareTo(strCurJobName) == 0)
			{
				if (strTgtJobSet == null)
				{
					if (strCurJobSet == null) { fDetectSelfCall = true; }  
				}
				else
				{
					if (strCurJobSet != null)
					{
						if (strTgtJobSet.compareTo(strCurJobSet) == 0) 
						{
							fDetectSelfCall = true;
						}
					}
				}
			}
			
			// If we are going to call ourself, return an invalid request error
			if (fDetectSelfCall)
			{
				rc.setCode(1);
				rc.setDescription("Invalid request format: Job cannot call itself");
				// Log it if necessary
				if (DELoader2.getLogger().isOn(8))
				{
					DELoader2.getLogger().log(8,
							CLASS_NAME, "execute()", "Invalid request format: Job cannot call itself");
				}
				return rc;
			}			
			
			// Log it if necessary
			if (DELoader2.getLogger().isOn(128))
			{
				StringBuffer buffer = new StringBuffer(256);
				buffer.append(getJobName());
				buffer.append(": ");
				buffer.append("InvokeJob Executing Job: ");
				buffer.append(m_ijp.m_strJobName);
				DELoader2.getLogger().log(128, CLASS_NAME, "execute()", buffer.toString());
				buffer = null;
			}

			// Retrieve the Job
			m_Job = (Job) lmgr.retrieve(m_ijp.m_strAppName, m_ijp.m_strJobName, false);

			// If the Job Exists
			if (m_Job != null)
			{
				Element nodeWhiteboard1 = null;
				
				if (m_ijp.m_strWhiteboard.length() > 0)
				{
					// Just use the full whiteboard if necessary
					if (m_ijp.m_strWhiteboard.equals("."))
					{
						nodeWhiteboard1 = nodeW;
					}
					// Otherwise an XPath is defined
					else
					{
						m_nodeWhiteboard = (Element) nodeW.selectSingleNode(m_ijp.m_strWhiteboard);
						if ((m_nodeWhiteboard) != null)
					{
						nodeWhiteboard1 = m_nodeWhiteboard;
					}
					else
						nodeWhiteboard1 = nodeW;			
					}   
				}
				else 
				{
					// If the whiteboard is not given, use the passed reference
					if (DELoader2.getLogger().isOn(2))
					{
						DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Using passed whiteboard");
					}	
					nodeWhiteboard1= nodeW;
				}

				// Log it if necessary
				if (DELoader2.getLogger().isOn(2))
				{
					DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Async: " + String.valueOf(m_ijp.m_fAsync));
				}

				// IF we are going to execute this component asynchronously
				if (m_ijp.m_fAsync)
				{
					// Generate an "objectName" for this component
					String strObjName = String.valueOf(this.hashCode());

					// Get a copy of the node reference to our whiteboard
					m_nodeWhiteboard = nodeWhiteboard1;

					// Save a reference to the parameters node and then
					//  create our job thread
					m_nodeSource = nodeParms;
					m_thread = new Thread(this);
					m_thread.setPriority(Thread.NORM_PRIORITY);
					m_thread.setDaemon(true);

					// Add a "multiObjectWait/objectName" node to the current parameters
					//  node, then store a reference to this component under that name

    				XMLHelpers.createNode(null,XMLHelpers.getCreateNode(null,nodeParms,"multiObjectWait"),"objectName").setText(strObjName);
					m_fBusy = true;
					StorageUtils.setStoredData(m_eus, strObjName, this);

					// Start our thread executing in the background
					m_thread.start();

					// Set our return code...
					rc.setCode(0);
					rc.setDescription("Job Started Asynchronously: " + m_ijp.m_strJobName);
				}
				// OTHERWISE execute the job synchronously
				else
				{
					// Execute the Job
					ReturnCode rc1 =  executeJob(m_ijp.m_strJobName, nodeWhiteboard1, nodeParms);
					if(rc1 != null)
					{
						rc.setCode(rc1.getCode());
						rc.setDescription(rc1.getDescription());
					}
				}
			}
			// OTHERWISE, the ReturnCode will simply indicate an error
			else
			{
				rc.setCode(2);
				rc.setDescription("Job Not Found: " + m_ijp.m_strJobName);
				// Log it
				if (DELoader2.getLogger().isOn(4))
				{
					DELoader2.getLogger().log(4, CLASS_NAME, "execute()", "Job Not Found: " + m_ijp.m_strJobName);
				}
			}
			
			// Log it if necessary
			if (DELoader2.getLogger().isOn(128))
			{
				StringBuffer buffer = new StringBuffer(256);
				buffer.append(getJobName());
				buffer.append(": ");
				buffer.append("InvokeJob Job Returned: ");
				buffer.append(m_ijp.m_strJobName);
				DELoader2.getLogger().log(128, CLASS_NAME, "execute()", buffer.toString());
				buffer = null;
			}
		}
		catch (Exception xcpt)
		{
			rc.setCode(999);
			rc.setDescription("Exception caught executing job: " + xcpt.toString());
			// Log it
			if (DELoader2.getLogger().isOn(8))
			{
				DELoader2.getLogger().log(8, CLASS_NAME, "execute()", xcpt);
			}
		}

		return rc;
	}

	/**
	 * 	restore
	 *  Configures the component according to the configuration data.
	 *  @param strConfigData String containing the configuration data
	 */
	public final void restore(String strConfigData)
	{
		// Log it if necessary
		if (DELoader2.getLogger().isOn(128))
		{
			DELoader2.getLogger().log(128, CLASS_NAME, "restore()", "Configuration Data: " + strConfigData);
		}

		try
		{
			// Use the InvokeJob Parser to configure our new configuration node
			m_domDoc=m_ijp.init(strConfigData);
		}
		catch (DocumentException xcpt)
		{
			// Log it
			if (DELoader2.getLogger().isOn(8))
			{
				DELoader2.getLogger().log(8, CLASS_NAME, "restore()", xcpt);
			}
		}
	}


	/** This method returns the busy status of this component */
	public boolean isBusy()
	{
		return(m_fBusy);
	}


    /**
     * run
     *
     */
  public final void run()
	{
		String strJobName = m_Job.getName();

		try
		{
			// Execute the Job
			executeJob(strJobName, m_nodeWhiteboard, m_nodeSource);
		}
		catch (Exception xcpt)
		{
			// Log it
			if (DELoader2.getLogger().isOn(8))
			{
				DELoader2.getLogger().log(8, CLASS_NAME, "run()", xcpt);
			}
		}

		// Finish up in the run thread
		// Log it
		if (DELoader2.getLogger().isOn(2))
		{
			DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "InvokeJob Thread Completed: " + strJobName);
		}
		// Mark us no longer busy so that the parent object
		//  knows we are done
		m_fBusy = false;
	}


	/**
	 *  executeJob
	 *  @param strJobName	Name of the Job to execute
	 *  @param nodeWhiteboard  the whiteboard object
	 *  @param nodeSource	Object to store the Job Return Details
	 */
	private final ReturnCode executeJob(String strJobName, Element nodeWhiteboard,
		Element nodeSource)
	{
		ReturnCode rc = null;

		try
		{
			// Execute the job...
			m_dBegInvoke = XMLHelpers.timer.getCalcTime();
			if (DELoader2.getLogger().isOn(1))
			{
				m_dD4JBegInvoke =
					(Double) DELoader2.getData("dom4jtime");
			}
			rc = m_Job.execute(nodeWhiteboard);
			m_dEndInvoke = XMLHelpers.timer.getCalcTime();
			if (DELoader2.getLogger().isOn(1))
			{
				m_dD4JEndInvoke =
					(Double) DELoader2.getData("dom4jtime");
			}
		}
		catch (Error err)
		{
			rc = new ReturnCode("InvokeJob");
			rc.setCode(999);
			rc.setDescription(err.toString());
		}
		catch (Exception xcpt)
		{
			// configure RC with error information
			rc = new ReturnCode("InvokeJob");
			rc.setCode(999);
			rc.setDescription(xcpt.toString());
		}

		// If the Job has returned a valid ReturnCode Object
		if (rc != null)
		{
			// If we want to retrieve the Return Details
			if (nodeSource != null)
			{
				// Create the job return node under the source node
        Element node = XMLHelpers.createNode(null,nodeSource,"jobReturn");
					// Add a "name" attribute
					node.addAttribute("jobName", strJobName);
					// Save the job name and return code
					XMLHelpers.createNode(null,node,"taskName").setText(rc.getObject());
			    XMLHelpers.createNode(null,node,"description").setText(rc.getDescription());
					XMLHelpers.createNode(null,node,"value").setText(String.valueOf(rc.getCode()));
 					node = null;
			}
		}
		return(rc);
	}
}
