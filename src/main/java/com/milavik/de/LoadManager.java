/*
 * Resolves an application name and a job name to a Job, serving it from JobCache when it is there
 * and otherwise asking the loader registered for that application, then caching what the loader
 * returns. The one instance lives in the DEMaster registry: getSingleton builds it on first use,
 * and init fills loaderMap (app name to LoaderBase, plus one default app) from the "loaders"
 * config and reads the trace propagation flag from the "loadmanager" config. retrieve(Element)
 * takes app, jobname and force-reload from a request element and passes them to retrieve(String,
 * String, boolean). That method maps an empty or unknown app to the default loader, validates the
 * request, and then reads the cache or calls loadFromLoader. Both paths go through prepJob, which
 * stamps the app name and, when propagation is on, the current DEMaster trace onto the job.
 */
package com.milavik.de;

import com.milavik.de.config.ConfigStore;
import com.milavik.de.loaders.LoaderBase;
import com.milavik.de.logging.DEMessageFormat;
import com.milavik.de.logging.InitLogger;
import com.milavik.de.logging.Log;
import com.milavik.de.util.Validator;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
* Loads the Jobs from the Loaders
* Jobs are added to the Cache if applicable
* The cache is then checked for existence upon 
* IRetrieve.retrieve() method calls
*/			   
public class LoadManager 
	extends RequestParser
	implements IRetrieve, ISingleton
{
	
	/**
	 * Child element names read from each <loader> entry by the extract methods below.
	 */
	private static final String 	TAG_LOADER_CONFIGINFO = "configinfo";
	private static final String 	TAG_LOADER_APP 		 = "app";
	private static final String 	TAG_LOADER_CLASS 		 = "class";
	/**
	 * Only the presence of this child marks a loader as default; its text is never read.
	 */
	private static final String	TAG_DEFAULT		 = "default";
	/**
	 * Upper bound that increment clamps m_Threads to.
	 */
	private static int 			m_MaxThreads = 30;
	/**
	 * Static counter shared by every instance; increment and decrement keep it within
	 * 0..m_MaxThreads.
	 */
	private static  int 			m_Threads = 0;
	/**
	 * Config key whose element holds the <loader> entries read by loadLoaders.
	 */
	public  static final String 	getConfigKey = "loaders";
	/**
	 * Config key whose element holds the <tracepropagation> flag read by loadPropagation.
	 */
	private static final String	CONFIGKEY = "loadmanager";
	
	/**
	 * App name to LoaderBase instance. It is created by loadLoaders, and processAppName,
	 * requestIsValid and loadFromLoader all read it.
	 */
	private      HashMap  			loaderMap;
	/**
	 * App name of the first loader marked default. It stays null until getDefaultLoader turns it
	 * into "" or setDefaultLoader stores a name.
	 */
	private		 String			m_DefaultLoader = null;
	/**
	 * When true, prepJob copies the DEMaster trace onto each job handed out. It starts false until
	 * loadPropagation reads the config.
	 */
	private 	 boolean		m_Propagate;
		
	
			
	/**
	 * Private, so instances come only from getSingleton.
	 */
	private LoadManager(){}
	
	/**
	 * Floors at zero, so extra calls leave the count at 0 rather than negative.
	 */
	public synchronized void decrement() { 
		m_Threads--; 
		if (m_Threads < 0) 
			m_Threads = 0; 
	}
	
	/**
	 * Caps at m_MaxThreads: with the count at 30, a further call still leaves 30.
	 */
	public synchronized void increment() { 
		m_Threads++; 
		if (m_Threads > m_MaxThreads) 
			m_Threads = m_MaxThreads; 
	}
	
	public void setPropagation(boolean p)
	{
		m_Propagate = p;
		return;
	}
	
	public boolean getPropagation()
	{
		return m_Propagate;
	}
	
	
	/**
	 * The instance is looked up in DEMaster by class name each time, not kept in a static field,
	 * so clearing the registry entry lets the next call build a fresh instance.
	 */
	public static synchronized LoadManager getSingleton() 
	{
		LoadManager m_Singleton = null;
		DEMaster m = DEMaster.getSingleton();
		m_Singleton = (LoadManager)m.getSingletonObject("com.milavik.de.LoadManager");
		if (m_Singleton == null)
		{
			InitLogger.log("LoadManager.getSingleton() - creating m_Singleton()");
			m_Singleton = new LoadManager();
			// The instance is registered before init runs, so a getSingleton call made while init
			// is running returns this same object rather than building a second one.
			m.addSingleton(m_Singleton,m_Singleton.getClass().getName());
			m_Singleton.init();
			InitLogger.log("LoadManager.getSingleton() - created m_Singleton()");
		}
		return m_Singleton;		
	}
	
	public void init()
	{
		InitLogger.log("LoadManager.init() - Entering");
		try
		{
			// A missing "loaders" config element surfaces here as a NullPointerException from
			// loadLoaders. Any other runtime exception leaves init and getSingleton.
			loadLoaders();
			loadPropagation();
			InitLogger.log("LoadManager.init() - Loader Map:\n\t"+loaderMap);
		}
		catch (NoClassDefFoundError ncdfe)
		{
			InitLogger.log("LoadManager.init() - NoClassDefFound:\n"+ncdfe);
		}
		catch (NullPointerException npe)
		{
			InitLogger.log("LoadManager.init() - NullPointerException:"+npe);
		}
		InitLogger.log("LoadManager.init() - Exiting");
	}
	
	/**
	 * Reads loadmanager/tracepropagation and sets m_Propagate from it. new Boolean(text) yields
	 * true only for "true" in any letter case, so "TRUE" gives true while "yes" or "" give false.
	 * When the element, the config entry or the ConfigStore is missing, or anything throws, it
	 * only logs and the flag keeps its current value.
	 */
	public void loadPropagation()
	{
		try
		{
			ConfigStore cs = ConfigStore.getSingleton();
			if (cs != null)
			{
				Element e = cs.getConfigInfo(CONFIGKEY);
				if (e != null)
				{
					e = e.element("tracepropagation");
					if (e != null)
					{
						try
						{
							boolean b = (new Boolean(e.getText())).booleanValue();
							InitLogger.log("LoadManager.loadPropagation() - Setting Trace Propagation to "+b);
							setPropagation(b);
						}
						catch (Exception ex)
						{
							InitLogger.log("LoadManager.loadPropagation() - Error Thrown"+ex);
							if (isOn(512) || isOn(64))
								Log.getSingleton().log(DEMessageFormat.getFormat("ERRR"), new Object[]{"LoadManager","loadPropagation"});
						}
					}
					else
					{
						InitLogger.log("LoadManager.loadPropagation() - Value Element is null");
						if (isOn(512) || isOn(64))
							Log.getSingleton().log(DEMessageFormat.getFormat("NULL"), new Object[]{"LoadManager","loadPropagation","Element"});
					}
				}
				else
				{
					InitLogger.log("LoadManager.loadPropagation() - Config Info is null");
					if (isOn(512) || isOn(64))
						Log.getSingleton().log(DEMessageFormat.getFormat("NULL"), new Object[]{"LoadManager","loadPropagation","ConfigInfo Element"});
				}
			}
			else
			{
				InitLogger.log("LoadManager.loadPropagation() - ConfigStore Singleton is null");
				if (isOn(512) || isOn(64))
					Log.getSingleton().log(DEMessageFormat.getFormat("NULL"), new Object[]{"LoadManager", "loadPropagation", "ConfigStore"});
			}
		}
		catch (Exception e)
		{
			InitLogger.log("LoadManager.loadPropagation() - ConfigStore Singleton is null");
			if (isOn(512) || isOn(64))
				Log.getSingleton().log(DEMessageFormat.getFormat("ERRR"), new Object[]{"LoadManager", "loadPropagation", e});
		}
		return;
	}	
	
	/**
	 * Returns 0 before loadLoaders has created the map.
	 */
	public int getLoaderMapSize()
	{
		int i = 0;
		if (loaderMap != null)
		{
			i = loaderMap.size();
		}
		return i;
	}
	
	/**
	 * Returns null when the app or job name fails validation, when the loader finds no job, or
	 * when the loader throws IOException or ClassNotFoundException; those two are logged and not
	 * rethrown.
	 */
	public IExecutable retrieve(String strAppName, String strJobName, boolean bRefresh)
	{
		if (isOn(256)) {
			getLogger().log(DEMessageFormat.getFormat("ENTR"), new Object[]{"LoadManager","retrieve(String, String, boolean)\n\tstrAppName = "+strAppName+"\n"+"\tstrJobName = "+strJobName+"\n"+"\tbRefresh   = "+bRefresh});
		}
		
		Job job = null;
				
		// determine which loader needs to apply
		// if value is "" or is not a known loader
		// set value to the default
		strAppName = processAppName(strAppName);
		
		//	proceed only when the app and job name are valid
		if (requestIsValid(strAppName, strJobName)) 
		{
			try 
			{
				JobCache cache = JobCache.getSingleton();
				boolean jobIsCached;
				// Only the contains check runs under the instance lock; the cache read that
				// follows does not.
				synchronized (this) {
					jobIsCached = cache.contains(strAppName, strJobName);
				}
				if (isOn(256)) {
					getLogger().log(DEMessageFormat.getFormat("DBUG"), new Object[]{"LoadManager","retrieve(String, String, boolean)","job is cached == "+jobIsCached});
				}
				
				// bRefresh forces a trip to the loader even when the job is cached, and
				// loadFromLoader then puts the fresh job into the cache.
				if (jobIsCached && !bRefresh) {
					job = cache.get(strAppName, strJobName);
					// A cached entry that comes back null is returned as null; the loader is not
					// asked in that case.
					if (job != null) {
						prepJob(job, strAppName);
						if (isOn(256)) {
							getLogger().log(DEMessageFormat.getFormat("DBUG"), new Object[]{"LoadManager","retrieve(String, String, boolean)","job retrieved from cache"});
						}
					}
					else {
						if (isOn(256)) {
							getLogger().log(DEMessageFormat.getFormat("DBUG"), new Object[]{"LoadManager","retrieve(String, String, boolean)","job is null after attempt to retrieve from cache."});
						}
					} 
				} else 
					job = loadFromLoader(strAppName, strJobName);
				
			} catch (ClassNotFoundException cnfe) {
				if (isOn(256) || isOn(64)) {
					getLogger().log(DEMessageFormat.getFormat("ERRR"), new Object[]{"LoadManager","ClassNotFoundException:"+cnfe});
				}
			} catch (IOException ioe) {
				if (isOn(256) || isOn(64)) {
					getLogger().log(DEMessageFormat.getFormat("ERRR"), new Object[]{"LoadManager","IOException:"+ioe});
				}
			} 
		}
	
		if (isOn(1024)) {
			getLogger().log(DEMessageFormat.getFormat("EXIT"), new Object[]{"LoadManager","retrieve(String, String, boolean)"});
		}
		return job;
	}
	
	/**
	 * Example with loaders "alpha" (default) and "beta": "beta" gives "beta", "gamma" and "" both
	 * give "alpha", and null gives null. With no default configured, getDefaultLoader yields "",
	 * which passes on only if a loader is registered under that name.
	 */
	private String processAppName(String appname)
	{
		String tmp = null;
		if (appname != null)
		{
			// determine which loader needs to apply
			// if value is "" or is not a known loader
			// set value to the default
			if (appname.length() == 0)
			{
				if (isOn(256))
					getLogger().log(DEMessageFormat.getFormat("DBUG"), new Object[]{"LoadManager","processAppName(String)","The app name was of 0 length and so the default loader was applied"});
				tmp = getDefaultLoader();
			}
			else
			{
				// if app name is not in the current loaders,
				// use the default loader
				if (!loaderMap.keySet().contains(appname))
				{			
					if (isOn(256))
						getLogger().log(DEMessageFormat.getFormat("DBUG"), new Object[]{"LoadManager", "processAppName(String)", "The app name specified is not in the loader list. Using the default loder."});
					return getDefaultLoader();
				}
				else
				{
					if (isOn(256))
						getLogger().log(DEMessageFormat.getFormat("DBUG"), new Object[]{"LoadManager","processAppName(String)","The value of the app name did not require the default loader"});
					tmp = appname;
				}
			}
		}
		else
		{
			if (isOn(256)) 
				getLogger().log(DEMessageFormat.getFormat("ERRR"), new Object[]{"LoadManager","processAppName(String)","The app name was null and so the default loader was not applied."});
		}
		return tmp;
	}
	
	/**
	 * The checks run in order and each later one runs only while b is still true. A null app or an
	 * app missing from loaderMap fails, then a null job name, and Validator.stringIsValid only
	 * sees a job name once all earlier checks have passed.
	 */
	private final boolean requestIsValid(String strAppName, String strJobName)
	{
		boolean b = true;
		if (strAppName == null)
		{
			b = false;
			if (isOn(64)) {
				getLogger().log(DEMessageFormat.getFormat("DBUG"), new Object[]{"DecisionEngine","execute(String, String, boolean, Element)","No app element in request XML."});
			}
		}
		
		// check that app is valid
		if (b && !loaderMap.keySet().contains(strAppName))
		{
			b = false;
			if (isOn(64)) {
				getLogger().log(DEMessageFormat.getFormat("DBUG"), new Object[]{"DecisionEngine","execute(String, String, boolean, Element)","No loader exists for the given app."});
			}			
		}
		
		if (strJobName == null)
		{
			b = false;
			if (isOn(64)) {
				getLogger().log(DEMessageFormat.getFormat("DBUG"), new Object[]{"DecisionEngine","execute(String, String, boolean, Element)","No jobname element in request XML."});
			}
		}
		
		
		if (b && !Validator.stringIsValid(strJobName)) 
		{
			b = false;
			if (isOn(64)) {
				getLogger().log(DEMessageFormat.getFormat("DBUG"), new Object[]{"DecisionEngine","execute(String, String, boolean, Element)","The value passed for the Job Name is invalid."});
			}
		}
		return b;
	}
	
	/**
	 * Looks up the loader for an app name already validated against loaderMap and asks it for the
	 * job. A non-null job is prepared before it goes into JobCache, so the cached copy already
	 * carries its app name. IOException and ClassNotFoundException from getJob pass up to
	 * retrieve.
	 */
	protected Job loadFromLoader(String strAppName, String strJobName) throws IOException, ClassNotFoundException
	{
		Job job = null;
		if (isOn(256)) {
			getLogger().log(DEMessageFormat.getFormat("DBUG"), new Object[]{"LoadManager","retrieve(String, String, boolean)","getting loader for app = "+strAppName+"."});
		}
		com.milavik.de.loaders.LoaderBase loader = (com.milavik.de.loaders.LoaderBase) loaderMap.get(strAppName);
		if (loader != null)
		{														
			if (isOn(256)) {
				getLogger().log(DEMessageFormat.getFormat("DBUG"), new Object[]{"LoadManager","retrieve(String, String, boolean)","getting job named "+strJobName+"."});
			}
			job = (Job)loader.getJob(strJobName);
			if (isOn(256)) {
				getLogger().log(DEMessageFormat.getFormat("DBUG"), new Object[]{"LoadManager","retrieve(String, String, boolean)","got job\\ == null: "+(job == null)});
			}
			if (job != null)
			{
				prepJob(job,strAppName);
					
				JobCache.getSingleton().put(job);
			}
			else
			{								
				if (isOn(256)) {
					getLogger().log(DEMessageFormat.getFormat("NULL"), new Object[]{"LoadManager","retrieve(String, String, boolean)","Job retrieved from cache"});
				}
			}
		}
		else 
		{
			if (isOn(256)) {
				getLogger().log(DEMessageFormat.getFormat("ERRR"), new Object[]{"LoadManager", "retrieve(String, String, boolean)", "loader is null."});
			}
		}
		return job;
	}
	
	/**
	 * Runs on both cache hits and fresh loads, so a cached job gets the DEMaster trace current at
	 * each retrieve rather than the one from when it was cached. A failure while reading or
	 * setting the trace is only logged, and the job is still returned with its app set.
	 */
	protected void prepJob(Job job, String appname)
	{
		job.setApp(appname);
		if (isOn(256)) 
		{										
			getLogger().log(DEMessageFormat.getFormat("DBUG"), new Object[]{"LoadManager","retrieve(String, String, boolean)","putting job in cahce"});
		}
		    
		// propagate trace here
		try
		{
			if (getPropagation())
			{
				job.setTrace(DEMaster.getSingleton().getTrace());
			}
		}   
		catch (Exception e)
		{
			if (isOn(1024))
			{
				getLogger().log(DEMessageFormat.getFormat("ERRR"), new Object[]{"DecisionEngine", "execute(String, String, boolean, Element) - checking & setting propagating trace", e});
			}
		}
		return;
	}
		
	/**
	 * Returns null without calling the other retrieve when getRequestElement finds no request
	 * element. Otherwise the "app" and "jobname" child texts and the force-reload flag become the
	 * app name, job name and bRefresh.
	 */
	public IExecutable retrieve(Element element)
	{
		 if (isOn(1024)) {
			getLogger().log(DEMessageFormat.getFormat("ENTR"), new Object[]{"LoadManager","retrieve(Element)"});
		}
        
		Job job = null;
		Element requestElement = getRequestElement(element, getTrace());
							
		if (requestElement != null)
        {
        	job = (Job)retrieve(getChildElementText(requestElement, "app", getTrace()),
  							  	  getChildElementText(requestElement, "jobname", getTrace()),
  							  	  getForceReload(requestElement, getTrace()));
        }
       
        if(isOn(1024)) {
        	getLogger().log(DEMessageFormat.getFormat("EXIT"), new Object[]{"LoadManager","retrieve(Element)"});
        }
	    return job;
	}
	
	/**
	 * Rebuilds loaderMap from the <loader> children of the "loaders" config. Each entry is
	 * instantiated by class name and registered under its trimmed app name, and a failure in one
	 * entry is logged and only that loader is skipped. It returns true whenever a ConfigStore was
	 * found, even if no loader was added, and false only when the ConfigStore is missing.
	 */
	public boolean loadLoaders() 
		throws NoClassDefFoundError, NullPointerException
	{
		if(isOn(1024)) {
			getLogger().log(DEMessageFormat.getFormat("ENTR"), new Object[]{"LoadManager","loadLoaders()"});
		}

		if (loaderMap == null) {
			loaderMap = new HashMap();
		}
		// Cleared first so a reload drops loaders no longer configured, and their default.
		loaderMap.clear();
		// Reset so a reload can choose its default from the current config rather than keep one
		// from a loader that may have been dropped.
		m_DefaultLoader = null;
					
		boolean isLoaded = false;
		ConfigStore configStore = null;
		try {
			configStore = ConfigStore.getSingleton();
		} catch (Exception e) {
			if (isOn(64)) {
				getLogger().log(DEMessageFormat.getFormat("ERRR"), new Object[]{"LoadManager","loadLoaders()",e});
			}
		}
			
		if (configStore != null) 
		{													
			Element configInfoNode = configStore.getConfigInfo(getConfigKey);
			List loaders = configInfoNode.elements("loader");												
			int length = loaders.size();
			Element loaderElement;
			LoaderBase loader;
			String strLoaderClass;
			String strLoaderAppName;
			String strConfigInfo;
			boolean bDefault = false;
			
	 
			for (int i = 0; i < length; i++) 
	        {
	            loaderElement    = (Element)loaders.get(i);
	          	strLoaderClass	 = extractLoaderClass(loaderElement);
	           	strLoaderAppName = extractAppName(loaderElement);
	           	strConfigInfo    = extractConfigInfo(loaderElement);
	           	
	           	// Both <default/> and <default>false</default> mark the entry as default, since
	           	// only the element's presence is tested.
	           	if (loaderElement.element(TAG_DEFAULT) == null)
	           		bDefault = false;
	           	else
	           		bDefault = true;
	           			
				try 
	            {
	               	// A class that is not a LoaderBase fails this cast with a ClassCastException,
	               	// which is logged below and that loader is skipped.
	               	loader = (LoaderBase) getClassInstance(strLoaderClass);
	               	// An empty class name makes getClassInstance return null without loading
	               	// anything, which lands in the "instance is null" branch below.
	               	if (loader != null && Validator.stringIsValid(strLoaderAppName))
	               	{
	               		if (Validator.stringIsValid(strLoaderAppName))
	               		{
	               			loader.setAppName(strLoaderAppName);
	               			loader.setConfigInfo(strConfigInfo);
	               			loaderMap.put(strLoaderAppName, loader);
	               			// load default if applicable
	               			if (bDefault && !Validator.stringIsValid(getDefaultLoader()))
	               				setDefaultLoader(strLoaderAppName);
	               			InitLogger.log("Adding Loader: "+(Validator.stringIsValid(strLoaderAppName) ? "["+strLoaderAppName+"] " : "")+strLoaderClass);
	               		}
	               		else
	               		{
	               			if (isOn(512) || isOn(64)) {
	               				getLogger().log(DEMessageFormat.getFormat("DBUG"), new Object[]{"LoadManager", "loadLoader()", "AppName of '"+strLoaderAppName+"' is invalid."});
	               			}
	               		}
	            	}
	               	else 
	               	{
	               		if (isOn(512) || isOn(64)) {
	               			getLogger().log(DEMessageFormat.getFormat("DBUG"), new Object[]{"LoadManager", "loadLoader()", "instance of "+strLoaderClass+" is null - not added to loaderMap."});
	               		}
	               	}
	            } 
	            catch (ClassNotFoundException cnfe) 
	            {
	            	if (isOn(512) || isOn(64)) {
	            		getLogger().log(DEMessageFormat.getFormat("ERRR"), new Object[]{"LoadManager","loadLoader()","ClassNotFoundException:"+cnfe});
	            	}
	            } 
	            catch (InstantiationException ie) 
	            {
	            	if (isOn(512) || isOn(64)) {
	            		getLogger().log(DEMessageFormat.getFormat("ERRR"), new Object[]{"LoadManager","loadLoader()","InstantiationException:"+ie});
	            	}
	            } 
	            catch (IllegalAccessException iae) 
	            {
	            	if (isOn(512) || isOn(64)) {
	            		getLogger().log(DEMessageFormat.getFormat("ERRR"), new Object[]{"LoadManager","loadLoader()","IllegalAccessException:"+iae});
	            	}
	            } 
	            catch (ClassCastException cce) 
	            {
	            	if (isOn(512) || isOn(64)) {
	            		getLogger().log(DEMessageFormat.getFormat("ERRR"), new Object[]{"LoadManager","loadLoader()","ClassCastException:"+cce});
	            	}
	            } 
	        }
			isLoaded = true;
		} 
		else 
		{
			if (isOn(512) || isOn(64)) {
				getLogger().log(DEMessageFormat.getFormat("DBUG"), new Object[]{"LoadManager","loadLoaders()","ConfigStore is null"});
			}
		}
				
		if(isOn(1024)) {
			getLogger().log(DEMessageFormat.getFormat("EXIT"), new Object[]{"LoadManager","loadLoaders()"});
		}
		return isLoaded;
	}
	
	/**
	 * Never returns null: the first call on an unset value stores "" so callers can pass the
	 * result straight to map lookups.
	 */
	private String getDefaultLoader()
	{
		if (m_DefaultLoader == null)
			m_DefaultLoader = "";
		return m_DefaultLoader;
	}
	
	/**
	 * Keeps the first valid name; later calls change nothing until loadLoaders resets the field to
	 * null.
	 */
	private void setDefaultLoader(String appName)
	{
		if (!Validator.stringIsValid(m_DefaultLoader) && Validator.stringIsValid(appName))
		{
			m_DefaultLoader = appName;
		}
	}
	
	/**
	 * A missing <app> child yields ""; otherwise the text is trimmed, so "  beta\n" becomes
	 * "beta".
	 */
	protected String extractAppName(Element loaderElement)
	{
		String strAppName = "";
		Node appNameNode = loaderElement.selectSingleNode(TAG_LOADER_APP);
		if (appNameNode != null)
        {
        	strAppName = appNameNode.getText();
        }                       
        else 
        {
        	if (isOn(512) || isOn(64)) {
        		getLogger().log(DEMessageFormat.getFormat("NULL"), new Object[]{"LoadManager","Name Element"});
        	}
		}
		strAppName = strAppName.trim();              	
		if (isOn(512)) {
			getLogger().log(DEMessageFormat.getFormat("DBUG"), new Object[]{"LoadManager","loadLoader()","app name = "+strAppName+"."});
		}
		return strAppName;
	}
	
	/**
	 * A missing <configinfo> child yields ""; the trimmed text is passed to the loader through
	 * setConfigInfo.
	 */
	protected String extractConfigInfo(Element loaderElement)
	{
		String strConfigInfo = "";
		 Node configInfoElement = loaderElement.selectSingleNode(TAG_LOADER_CONFIGINFO);
         if (configInfoElement != null)
         {
         	String tmpStr = configInfoElement.getText();  
          	strConfigInfo = tmpStr.trim();
          	if (isOn(512)) {
          		getLogger().log(DEMessageFormat.getFormat("DBUG"), new Object[]{"LoadManager", "loadLoader()", "config info = "+strConfigInfo+"."});
          	}
          }                    	
         else 
         {
         	if (isOn(512) || isOn(64)) {
				getLogger().log(DEMessageFormat.getFormat("NULL"), new Object[]{"configInfoNode"});
			}
		}
		return strConfigInfo;
	}
	
	/**
	 * A missing <class> child yields "", which loadLoaders treats as "no instance" and skips.
	 */
	protected String extractLoaderClass(Element loaderElement) 
	{
		String strLoaderClass = "";
		Node loaderClassElement = loaderElement.selectSingleNode(TAG_LOADER_CLASS);
         if (loaderClassElement != null)
         {
         	String tmpStr = loaderClassElement.getText();  
          	strLoaderClass = tmpStr.trim();
          	if (isOn(512)) {
          		getLogger().log(DEMessageFormat.getFormat("DBUG"), new Object[]{"LoadManager","loadLoader()","loader class = "+strLoaderClass+"."});
          	}
          }                    	
         else 
         {
         	if (isOn(512) || isOn(64)) {
         		getLogger().log(DEMessageFormat.getFormat("NULL"), new Object[]{"LoadManager","loadLoader()","loader class element"});
         	}
		 }
		return strLoaderClass;
	}
	
	/**
	 * Loads the class with Class.forName and creates it through its no-argument constructor. It
	 * returns null without loading anything when the name fails Validator.stringIsValid. Loading
	 * and access failures are thrown as the declared checked exceptions for loadLoaders to log.
	 */
	private final Object getClassInstance(String strClassName)
		throws ClassNotFoundException,
				InstantiationException,
				IllegalAccessException
	{
		if (isOn(1024)) {
			getLogger().log(DEMessageFormat.getFormat("DBUG"), new Object[]{"LoadManager","getClassInstance()"});
		}
		
		Object obj = null;
		if (isOn(512)) {
			getLogger().log(DEMessageFormat.getFormat("DBUG"), new Object[]{"LoadManager","getClassInstance()","strClassName = "+strClassName+"."});
		}
		if ((Validator.stringIsValid(strClassName)))
		{
			Class c = Class.forName(strClassName);
			obj = c.newInstance();
			if (obj != null) 
			{
				if (isOn(512)) {
					getLogger().log(DEMessageFormat.getFormat("DBUG"), new Object[]{"LoadManager","getClassInstance()","loaderInstance is NOT null."});
				}
			} 
			else if (isOn(512) || isOn(64)) {
				getLogger().log(DEMessageFormat.getFormat("DBUG"), new Object[]{"LoadManager","getClassInstance()","loaderInstance is null."});
			}
		} else if (isOn(512) || isOn(64)) {
			getLogger().log(DEMessageFormat.getFormat("DBUG"), new Object[]{"LoadManager","getClassInstance()","strClassName is not a valid string."});
		}
		
		if(isOn(1024)) {
			getLogger().log(DEMessageFormat.getFormat("EXIT"), new Object[]{"LoadManager","getClassInstance()"});
		}
		return obj;
	}
	
	/**
	 * Empties loaderMap and asks DEMaster to clear the entry under this class name, the same key
	 * getSingleton looks up, so a later getSingleton can build and initialise a new instance.
	 * JobCache entries are not touched here.
	 */
	public synchronized void clearSingleton()
	{
		if(isOn(1024)) {
			getLogger().log(DEMessageFormat.getFormat("ENTR"), new Object[]{"LoadManager","getClassInstance()"});
		}
		
		if(isOn(1024)) {
			getLogger().log(DEMessageFormat.getFormat("DBUG"), new Object[]{"LoadManager","getClassInstance()","Clearing Jobs from JobManager"});
		}
		loaderMap.clear();
		DEMaster.getSingleton().clear(getClass().getName());
		
		if(isOn(1024)) {
			getLogger().log(DEMessageFormat.getFormat("EXIT"), new Object[]{"LoadManager","getClassInstance()"});
		}
	}
}
