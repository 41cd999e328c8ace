package com.milavik.de;

import com.milavik.de.logging.DEMessageFormat;
import com.milavik.de.logging.Log;
import com.milavik.de.util.Validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * The base class for object cache'ing.  When implementing an object 
 * store if you wish to have a list of objects that are recycled use
 * this as your parent.
 */
public abstract class DataObjectCache extends DEBase implements IExecutable
{
	/**
	 * Used to actually keep a list of objects available for caching.  If 
	 * there is more than one "object type", it can be recycled by a lookup 
	 * string.
	 */
	private static HashMap m_ObjectCaches;

	/**
	 * Boolean that indicated if the object is in use.
	 */
	private boolean m_Busy = true;

	/**
	 * The name of the job, for logging purposes.
	 */
	private String jobName = null;
	
	/**
	 * Static constructor to initialize the cache.
	 */
	static
	{
		// One map for the whole class, keyed by cache name, each value a synchronized list of
		// instances shared by all subclasses. Entries are added by createNewCache and removed only
		// by clear().
		m_ObjectCaches = new HashMap();
	}

	/**
	 * Busy setter.
	 * 
	 * @param busy
	 */
	protected synchronized void setBusy(boolean busy)
	{
		// getObject skips busy objects, and new instances start busy.
		m_Busy = busy;
	}
	/**
	 * Static getter for the object caches.
	 */
	protected static synchronized HashMap getObjectCaches()
	{
		return m_ObjectCaches;
	}
	
	/**
	 * Returns the number of cache'ed items, based on the "key".
	 * 
	 * @param type A name used to signify different types of objects that
	 * are cached.
	 */
	public static int getCacheCount(String type)
	{
		int retval = 0;
		
		List objectList = getObjectCache(type);

		if(objectList != null)
			retval = objectList.size();
		
		return retval;
	}

	/**
	 * Returns the cache size, summing up the number of cache'ed
	 * items regardless of key type.
	 */
	public static int getCacheCount()
	{
		// The walk holds no lock. An exception, such as a ConcurrentModificationException when a
		// cache is added meanwhile, is logged depending on the trace, and the sum so far is
		// returned.
		int retval = 0;
		
		HashMap mp = getObjectCaches();
		
		try
		{
			Iterator I = mp.keySet().iterator();
			
			Object key = null;
			Object resp = null;
			
			while(I.hasNext())
			{
				key = I.next();
				
				resp = mp.get(key);
				
				if(resp != null)
					retval += ((List)resp).size();
			}
		}
		catch(Exception ex)
		{
			DEMaster master = DEMaster.getSingleton();
			
			if(master != null)
			{
				if(master.getTrace().isOn(64L))
				{
					Log.getSingleton().log(DEMessageFormat.getFormat("ERRR"),new Object[]{DataObjectCache.class.getName(),"getCacheCount()",ex});
				}
			}
		}
		
		return retval;
	}
	

	/**
	 * Removes all of the cached items.
	 */
	public synchronized static void clear()
	{
		// Each list is emptied before the map is cleared. Instances already handed out stay usable
		// but are never found for reuse.
		HashMap mp = getObjectCaches();

		Iterator I = mp.keySet().iterator();
		Object key = null;
		
		while(I.hasNext())
		{
			key = I.next();
			
			((List)mp.get(key)).clear();
			key = null;
		}

		mp.clear();

		key = null;
		
		mp = null;
	}
	
	/**
	 * Attempts to get a cache'ed object based on the key.  If one does not exist
	 * a new one is created from the name.  It's created using the <code>className</code>, and 
	 * is related to the <code>key</code>.
	 * 
	 * @param className String named of the class object that this cache 
	 * instance should use.  If one does not exist, this is used to name
	 * the object to create.
	 * 
	 * @param key String use to lookup the actual cache.  In the case of a cache
	 * miss, this is used as a key to identify the actual cache.  Technically 
	 * <code>className</code> and this parameter <code>key</code>
	 * can be the same.
	 * 
	 * @param internal internal object used for tracing
	 * 
	 * @param logger Logger used for tracing on the fly
	 * 
	 * @exception ClassNotFoundException
	 * @exception IllegalAccessException
	 * @exception InstantiationException
	 * 
	 */
	public static DataObjectCache getObject(String className, String key, DEInternal internal, Log logger) 
		throws ClassNotFoundException,IllegalAccessException,InstantiationException
	{
		if(internal.isOn(1024L))
			logger.log(DEMessageFormat.getFormat("ENTR"), new Object[]{"DataObjectCache","getObject($, $, DEInternal, Log)"});
	
		DataObjectCache retval = null;

		//If the identifier is invalid, 
		//use the class name.
		if(!Validator.stringIsValid(key))
		{
			if(internal.isOn(2L))
				logger.log(DEMessageFormat.getFormat("DBUG"), new Object[]{"DataObjectCache","getObject($, $, DEInternal, Log)","'key' is invalid, using value of 'object'"});
			
			key = className;
		}

		//Get the cache
		List objectList = getObjectCache(key);

		if(objectList != null)
		{
			//For each cache'ed item
			for(int ii = 0;ii < objectList.size(); ii++)
			{
				// Objects are reused in list order, and the first one that is not busy is claimed.
				DataObjectCache obj = (DataObjectCache)objectList.get(ii);
		
				//Sync
				synchronized(obj)
				{
					//If not busy
					if(!obj.busy())
					{
						//Set busy
						obj.setBusy(true);

						//Set the return
						retval = obj;
					
						//Break
						break;
					}
		
					//Null
					obj = null;
				}
			}
	
			//If none available
			if(retval == null)
			{
				if(internal.isOn(2L))
					logger.log(DEMessageFormat.getFormat("DBUG"), new Object[]{"DataObjectCache","getObject($, $, DEInternal, Log)","No cached object available - creating new"});
				
				// A fresh instance starts busy, so it is already claimed when appended and
				// returned.
				retval = getNewObject(className, objectList);
			}
		}
		else
		{
			if(internal.isOn(2L))
				logger.log(DEMessageFormat.getFormat("DBUG"), new Object[]{"DataObjectCache","getObject($, $, DEInternal, Log)","No cache for '" + key + " previously exists - creating."});
			
			//Create new
			createNewCache(key);

			// The recursive call finds the new empty list and creates the first object, so it
			// recurses only once.
			if(internal.isOn(1024L))
				logger.log(DEMessageFormat.getFormat("DBUG"), new Object[]{"DataObjectCache","getObject($, $, DEInternal, Log)","Recursively calling getObject"});
			
			//Recursive
			retval = getObject(className,key,internal,logger);
		}

		if(internal.isOn(1024L))
			logger.log(DEMessageFormat.getFormat("EXIT"), new Object[]{"DataObjectCache","getObject($, $, DEInternal, Log)"});
	
		return retval;
	}
	
	/**
	 * Creates a new cached object, using the <code>className</code>, and adds 
	 * to the passed in <code>objectList</code>
	 * 
	 * @param className The name of the object to create.
	 * 
	 * @param objectList The list of cache'ed objects to add the new object to
	 * 
	 * @exception ClassNotFoundException
	 * @exception IllegalAccessException
	 * @exception InstantiationException
	 * 
	 */
	private static final synchronized DataObjectCache getNewObject(String className, List objectList)
		throws ClassNotFoundException, IllegalAccessException, InstantiationException
	{
		// className must name a DataObjectCache subclass with an accessible no-arg constructor.
		// Otherwise the declared exceptions, or a ClassCastException, reach the caller.
		DataObjectCache retval = (DataObjectCache)Class.forName(className).newInstance();
		
		objectList.add(retval);
		
		return retval;
	}

	/**
	 * Generates a new cache, using the key `key`
	 * 
	 * @param key The string identifier to the cache
	 */
	private static synchronized List createNewCache(String key)
	{
		// Only called when no list exists for key. Calling it again for the same key would replace
		// the list and lose its objects.
		List retval = Collections.synchronizedList(new ArrayList());
		
		getObjectCaches().put(key,retval);
		
		return retval;
	}
	
	/**
	 * Returns the cache for the name `key`
	 * 
	 * @param key
	 */
	private static List getObjectCache(String key)
	{
		List retval = (List)getObjectCaches().get(key);
		
		return retval;
	}
	
	/**
	 * Interface method to init this object.
	 */
	public void init(DEInternal internal)
	{
		// Marks this object busy. cleanup releases it for reuse, and an object that is never
		// cleaned up is never handed out again.
		m_Busy = true;
	}

	/**
	 * Interface method to clean this object
	 */
	public void cleanup(DEInternal internal)
	{
		cleanup();
	}

	/**
	 * Marks this object as no longer busy.
	 */
	public void cleanup()
	{
		m_Busy = false;
	}	

	/**
	 * Synch'ed method to return the state of this object,
	 * and to be called...
	 */
	public synchronized boolean busy()
	{
		return m_Busy;
	}

	public String getState()
	{
		return "";
	}

	/**
	 * Returning null makes DEBase.clone(String) return null for cache objects.
	 */
	public org.dom4j.Element getState(org.dom4j.DocumentFactory factory)
	{
		return null;
	}
	
	public boolean isValid()
	{
		return false;
	}

	public void setState(String state) throws Exception
	{
		//empty stub
	}

	public void setState(Element state) throws Exception
	{
		//empty stub
	}	

	public Object clone()
	{
		return null;
	}

	/**
	 * @return Returns the jobName.
	 */
	protected String getJobName()
	{
		return jobName;
	}
	/**
	 * @param jobName The jobName to set.
	 */
	void setJobName(String jobName)
	{
		this.jobName = jobName;
	}
	
	/**
	 * Turns a missing class into an unchecked NoClassDefFoundError that carries the message.
	 */
	static Class class$(String className)
	{
		Class retval = null;
		try
		{
			retval =  Class.forName(className);
			
		}
		catch(ClassNotFoundException ex)
		{
			throw new NoClassDefFoundError(ex.getMessage());
		}
		
		return retval;
	}
}
