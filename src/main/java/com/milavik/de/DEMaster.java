package com.milavik.de;

import com.milavik.de.config.ConfigStore;
import com.milavik.de.logging.DEMessageFormat;
import com.milavik.de.logging.InitLogger;
import com.milavik.de.logging.Log;
import com.milavik.de.tracing.TraceFlag;
import com.milavik.de.util.Tracing;

import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Element;

/**
 * The main entry point for the decision engine.
 * <p>
 * Thread safe singleton used by all of the decission engine. It bootstraps the loggers, 
 * message formats, the decision engine and the traces, and keeps the list of the other 
 * <b>singleton</b> objects of the engine.
 *          
 * @see com.milavik.de.DecisionEngine
 *
 */
public class DEMaster extends FrameworkBase 
{	
	/**
	 * Flag used to identify if it passed through the static get instance.  If it did
	 * it's already initialized.
	 */
	private static boolean m_Done = false;
	
	/**
	 * Flag used to prevent endless loops for the singleton
	 */
	private static boolean m_Configuring = false;
	
	/**
	 * The default key for the demaster config info
	 */
	public static final String getConfigKey = "demaster";
	
	/**
	 * static variable used to store the singleton.
	 */
	private static DEMaster m_Singleton;
	
	/**
	 * Hashtable containing the other singeltons for the engine
	 */
	private HashMap m_Singletons;
	
	/**
	 * Name of the parser
	 */
	private String	m_Parser ="";

	/**
	 * Array of Singleton objects.
	 */
	protected ISingleton[] singletons;

	/**
	 * The trace flag for the singleton master.
	 */
	protected TraceFlag trace;

	/**
	 * Private constructor.
	 */
	private DEMaster()
	{
		//Constructor called in getSingleton method
	}
	
	/**
	 * Loads the loggers by initializing the Log singleton.
	 */
	private static final synchronized void loadLoggers()
	{
		//This will init the logger singleton
		Log.getSingleton();
	}

	/**
	 * Loads all of the message formats defined in the configuration file, in the node 
	 * named "messageformats".
	 */
	private static final synchronized void loadFormats()
	{
		Element entry;
		Element tempNode;

		//This will get the Config Store Singleton
		Element node = null;
		
		try
		{
			// A failure to get the store is logged and treated like a missing node.
			node  = ConfigStore.getSingleton().getConfigInfo("messageformats");
		}
		catch(Exception io)
		{
			InitLogger.log("DE: ConfigStore.loadFormats ------------ERROR------------ Could get create store: " + io);
		}
		
		if(node != null)
		{
			//For each child element
			for(int ii = 0; ii<node.elements().size(); ii++)
			{
				entry = ((Element)node.elements().get(ii));
				
				if(entry != null)
				{
					tempNode = entry.element("key");

					// Each child needs non-empty "key" and "format" texts. Text is not trimmed, so
					// whitespace-only text passes. Invalid entries are logged and skipped, and the
					// rest still load.
					if(tempNode != null && tempNode.getText() != null && tempNode.getText().length() > 0)
					{
						String key = tempNode.getText();

						tempNode = entry.element("format");
														
						if(tempNode != null && tempNode.getText() != null && tempNode.getText().length() > 0)
						{
							// The new format object is not kept here; later lookups go through
							// DEMessageFormat.getFormat by key.
							new DEMessageFormat(key, tempNode.getText());  
						}
						else
						{
							InitLogger.log("Format for " + key + " is invalid");
						}
					}
					else
					{
						InitLogger.log("Key is invalid");
					}
				}
			}
		}
		else
		{
			InitLogger.log("DEMaster.loadLoggers()- no Loggers Config Info - Element is null");
		}
	}

	/**
	 * Reloads the trace flag from the config file, clearing out the current
	 * trace flag and resetting it to the value of the file. 
	 * 
	 *
	 */
	protected synchronized void loadTraces()
	{
		// Because the flag is cleared first, a missing or unreadable "traces" node leaves every
		// trace off.
		this.getTrace().clear();

		//Get the traces config info
		Element info = null;
		
		try
		{
			info = ConfigStore.getSingleton().getConfigInfo("traces");
		}
		catch(Exception io)
		{
			InitLogger.log("DE: ConfigStore.loadTraces() ------------ERROR------------ Could get create Config Store: " + io);
		}
		
		String temp = "";
		
		if(info != null)
		{
			for(int ii = 0; ii<info.elements().size(); ii++)
			{
				temp = ((Element)info.elements().get(ii)).getText().trim();

				try
				{
					InitLogger.log("DEMaster.loadTraces()- Adding Trace '" + temp + "'");
					
					// Each child's trimmed text is a trace name. An unknown name is logged and the
					// loop continues.
					this.getTrace().set(Tracing.getTrace_FromStaticName(temp));
				}
				catch(Exception ex)
				{
					//keep going on bad data
					InitLogger.log("DEMaster.loadTraces()- DID NOT add trace '" + temp + "':" + ex);
				}
			}
		}
		else
		{
			InitLogger.log("DEMaster.loadTraces()- Config Store is null");
		}
	}
		
	/**
	 * Return the singleton for this object, using a named configuration file.
	 * <p>
	 * This is the initial method that is called to initialize the whole engine.
	 * 
	 * @param configName String value of a ConfigStore alias to get the configuration 
	 * file for the engine.
	 * 
	 * @see com.milavik.de.config.ConfigStore
	 * 
	 * @return The singleton.
	 * 
	 */
	public static synchronized DEMaster getSingleton(String configName)
	{
		//If the singleton has not been created yet
		if(m_Singleton == null)
		{
			// m_Singleton is assigned before init because init calls m_Singleton.loadTraces(). Any
			// getSingleton() call made on this thread during init returns this instance instead of
			// building another.
			InitLogger.log("DE: DEMaster.getSingleton() - creating new Singleton");

			//Create new one
			m_Singleton = new DEMaster();
			
			//If a config store singleton has not been created yet
			if(!m_Configuring)
			{
				//Indicate configuring
				m_Configuring = true;
				
				// Without a store, init is skipped but m_Done is still set below, so an
				// unconfigured instance is returned and kept.
				if(ConfigStore.getSingleton(configName) != null)
				{
					//If Master has not been init'ed
					if(!m_Done)
					{
						//Call init
						init();
					}
				}
				else
				{
					InitLogger.log("DE: DEMaster.getSingleton() - could not get ConfigStore with '" + configName + "'");
				}
				
				// Both flags stay true after the first attempt. Only clearSingleton resets them,
				// so later calls never reconfigure on their own.
				m_Configuring = true;
				m_Done = true;
			}
		}
			
		return m_Singleton;
	}

	/**
	 * Return the singleton for this object, using a configuration element.
	 * <p>
	 * A non-null configuration clears the current singleton and re-configures the engine.
	 * 
	 * @param config Element holding the configuration for the engine.
	 * 
	 * @see com.milavik.de.config.ConfigStore
	 * 
	 * @return The singleton.
	 * 
	 */
	public static synchronized DEMaster getSingleton(Element config)
	{
		//If there is a new config file, clear out the old singletons...
		//we are re-configuring...
		if(config != null)
			clearSingleton();
		
		//If the singleton has not been created yet
		if(m_Singleton == null)
		{
			// A non-null config cleared the singleton above, so this branch always runs for it.
			// With a null config, an existing instance is returned unchanged.
			InitLogger.log("DE: DEMaster.getSingleton() - creating new Singleton");

			//Create new one
			m_Singleton = new DEMaster();
			
			//If a config store singleton has not been created yet
			if(!m_Configuring)
			{
				//Indicate configuring
				m_Configuring = true;
				
				if(ConfigStore.getSingleton(config) != null)
				{
					//If Master has not been init'ed
					if(!m_Done)
					{
						//Call init
						init();
					}
				}
				else
				{
					InitLogger.log("DE: DEMaster.getSingleton() - could not get ConfigStore with '" + (config == null ? "null" : config.asXML()) + "'");
				}
				
				m_Configuring = true;
				m_Done = true;
			}
		}
			
		return m_Singleton;
	}

	/**
	 * Inits the Loggers, Formats and decision engine.  Basically bootstraps all of the loosely coupled
	 * objects that make up the decision engine. 
	 * 
	 * 
	 */
	private static void init()
	{
		//This will init the Loggers singleton
		InitLogger.log("DE: DEMaster.getSingleton() - calling loadLoggers()");

		// loadTraces runs last on m_Singleton, and is skipped if it is not assigned. Until loadFormats
		// has run, the messages here go only through InitLogger.
		loadLoggers();
		
		InitLogger.log("DE: DEMaster.getSingleton() - calling loadFormats()");
			
		//This will init the Formats singleton
		loadFormats();

		InitLogger.log("DE: DEMaster.getSingleton() - calling DecisionEngine.init()");
		
		//This will init the DecisionEngine
		DecisionEngine.init();

		InitLogger.log("DE: DEMaster.getSingleton() - calling loadTraces()");
		
		//This will load the traces...
		DEMaster master = m_Singleton;
		if(master != null)
			master.loadTraces();
		
		InitLogger.log("DE: DEMaster.getSingleton() - FINISHED creating new Singleton");
		
	}
	
	
	/**
	 * Returns the singleton, creating it from the config file of the 
	 * <code>ConfigStore</code> if it does not exist yet.
	 * 
	 * 
	 * @return Returns the singleton
	 */
	public static synchronized DEMaster getSingleton()
	{
		// Once built, even unconfigured, the same instance is returned. Only clearSingleton or
		// getSingleton(Element) with a non-null element forces a rebuild.
		if(m_Singleton == null)
			m_Singleton = DEMaster.getSingleton(ConfigStore.getConfigFile());

		return m_Singleton;
	}	
	
	/**
	 * Returns the hash table of singletons objects
	 */
	private final HashMap getSingletonsMap()
	{
		// Created on first use; it holds every registered singleton by name.
		if(m_Singletons == null)
		{
			//New hash table
			m_Singletons = new HashMap();
		}
		
		return m_Singletons;
	}

	/**
	 * Returns a Singleton Object using a string name.
	 */
	public synchronized ISingleton getSingletonObject(String name)
	{
		ISingleton retval = null;

		try
		{
			// Null for a name never registered or already cleared.
			retval = (ISingleton)getSingletonsMap().get(name);
		}
		catch(Exception ex)
		{
			InitLogger.log(ex.toString());
		}
		
		return retval;
	}
	
	/**
	 * Adds a Singleton to the singleton table and passes it the current trace.
	 */
	public synchronized void addSingleton(ISingleton singleton, String name)
	{
		// A second singleton under the same name replaces the first. The new one receives the
		// master's current trace.
		getSingletonsMap().put(name,singleton);

		singleton.setTrace(this.getTrace());
	}

	/**
	 * Clears a singleton of the passed in type.
	 * 
	 * @param objectName - The key to the singleton reference
	 */
	public synchronized void clear(String objectName)
	{
		//Remove the mapping
		getSingletonsMap().remove(objectName);
	}

	/**
	 * Clears the running singletons list and re-inits.
	 */
	public void flushSingletons()
	{
		// Every registered singleton is dropped, so each is rebuilt on its next getSingleton call.
		// init then reruns all loaders on the current instance, outside the lock, because the
		// singletons' getSingleton methods take their class lock before this one.
		synchronized(this)
		{
			this.getSingletonsMap().clear();
		}
		
		init();
	}

	/**
	 * Clears the singleton associated with this class
	 */
	public static synchronized void clearSingleton()
	{
		// Resetting both flags lets the next getSingleton call create and configure a fresh
		// master. The old instance and its registry are no longer reachable from here.
		m_Singleton = null;

		//Configuration can be changed...
		m_Configuring = false;
		m_Done = false;
	}

	public String getParser()
	{
		return m_Parser;
	}

	public void setTrace(int trace)
	{
		// Each trace change is pushed at once to every registered singleton.
		this.getTrace().set(trace);
		this.propagateTrace();
	}

	/**
	 * Override the setTrace method from the base class to propagate any changes right now.
	 */
	public void setTrace(TraceFlag trace)
	{
		super.setTrace(trace);
		this.propagateTrace();
	}

	
	/**
	 * Override the clearTrace method from the base class to propagate any changes right now.
	 */
	public void clearTrace(int trace)
	{
		super.getTrace().clear(trace);
		this.propagateTrace();
	}

	/**
	 * Override the clearTrace method from the base class to propagate any changes right now.
	 */	
	public void clearTrace()
	{
		super.getTrace().clear();
		this.propagateTrace();
	}

	/**
	 * Used to clean up all the traces in the cached singletons. This occurs 
	 * when the trace changes.
	 */
	private final void propagateTrace()
	{
		Iterator I = getSingletonsMap().values().iterator();
	
		//Snapshot the current trace state
		TraceFlag flag = this.getTrace();
		
		Object item = null;
		
		while(I.hasNext())
		{
			item = I.next();
	
			// Only FrameworkBase singletons are updated. Each is cleared first, then given the
			// master's flag.
			if(item instanceof FrameworkBase)
			{
				//Clear the trace flag and set it to the new value.
				((FrameworkBase)item).getTrace().clear();
				((FrameworkBase)item).setTrace(flag);
			}
		}
	}
}
