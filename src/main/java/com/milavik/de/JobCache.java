package com.milavik.de;

import com.milavik.de.logging.DEMessageFormat;
import com.milavik.de.logging.InitLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

/**
 * This class when used as a m_Singleton provides a predictable,
 * and singular unit of access to the job cache.
 */

public class JobCache extends FrameworkBase implements ISingleton {
  public  static final String getConfigKey                                     = "jobcache";
  private              HashMap jobCacheMap;

	/**
	 * Private so that instances are only created
	 * through getSingleton().
	 */
	private JobCache() {
		super();
	}

	/**
	 * The method is static synchronized, so two threads cannot both create an instance. The map is
	 * assigned while the lock is still held, before any caller receives the new instance.
	 */
	public static synchronized JobCache getSingleton() throws IOException, ClassNotFoundException { 
		JobCache  m_Singleton = null;
		DEMaster deRoot       = DEMaster.getSingleton();
		
		// Cast as JobCache because could be of any other class
		// since this is just a singleton store repository.
		m_Singleton = (JobCache) deRoot.getSingletonObject("com.milavik.de.JobCache");

		if(m_Singleton == null) {
			InitLogger.log("JobCache.getSingleton() - creating m_Singleton.");

			m_Singleton = new JobCache();
			deRoot.addSingleton(m_Singleton, m_Singleton.getClass().getName());
			
			// Create a new, empty job map.
			m_Singleton.jobCacheMap = new HashMap();

			InitLogger.log("JobCache.getSingleton() - m_Singleton  created.");
		}
		
		return m_Singleton;
	} // end getSingleton()

	
	/**
	 * This method places the given Job in the cache,
	 * replacing any other identically named job that
	 * is already stored in the cache.
	 */
	public void put(Job cj) throws IOException {
		if (isOn(1024)) { getLogger().log(DEMessageFormat.getFormat("ENTR"), new Object[] {"JobCache", "put(Job)" } ); }

		String jobKey = (cj != null) ? getJobKey(cj) : null;

		if (isOn(1024)) { getLogger().log(DEMessageFormat.getFormat("DBUG"), new Object[] {"JobCache", "getSingleton()", "Job Key = " + jobKey + "." } ); }
		
		synchronized(this) {
			if (cj != null) {
				jobCacheMap.put(jobKey, cj);
			}
			else {
				if (isOn(64) || isOn(1024)) { getLogger().log(DEMessageFormat.getFormat("DBUG"), new Object[] {"JobCache", "put(Job)", "job was null and was not placed in cache."} ); }
			}
		} // end synchronized(this)
		
		if (isOn(1024)) { getLogger().log(DEMessageFormat.getFormat("EXIT"), new Object[] {"JobCache", "put(Job)" } ); }
	} // end put(Job) 

	
	/**
	 * Returns a faux deep clone of the cached job.
	 */
	public Job get(String app, String jobName) {
		if (isOn(1024)) { getLogger().log(DEMessageFormat.getFormat("ENTR"), new Object[] {"JobCache", "get(String, String)"} ); }
		Job clonedJob;
		Job cachedJob;
		String jobKey = getJobKey(app, jobName);

		synchronized (this) {
			cachedJob = (Job) jobCacheMap.get(jobKey);
		}
		clonedJob = (cachedJob != null) ? cachedJob.getFauxDeepClone() : null;

		if (isOn(1024)) { getLogger().log(DEMessageFormat.getFormat("EXIT"), new Object[] {"JobCache", "get(String, String)" } ); }
		return clonedJob;
	}


	/**
	 * @return The boolean that indicates whether or not the
	 *         given Job already exists in this cache.
	 */
	public boolean contains(Job cj) { 
		if (isOn(1024)) { getLogger().log(DEMessageFormat.getFormat("ENTR"), new Object[] {"JobCache", "contains(Job)" } ); }
		String app     = cj.getApp();
		String jobName = cj.getName();
		
		if (isOn(1024)) { getLogger().log(DEMessageFormat.getFormat("EXIT"), new Object[] {"JobCache", "contains(Job)" } ); }
		return contains(app, jobName);
	}
	
	public boolean contains(String app, String jobName) {
		if (isOn(1024)) { getLogger().log(DEMessageFormat.getFormat("ENTR"), new Object[] {"JobCache", "contains(String, String)" } ); }
		boolean retBool = false;
		String  jobKey  = getJobKey(app, jobName);
		
		synchronized (this) {
			retBool = jobCacheMap.containsKey(jobKey);			
		}

		if (isOn(1024)) { getLogger().log(DEMessageFormat.getFormat("EXIT"), new Object[] {"JobCache", "contains(String, String)" } ); }
		return retBool;
	}


	/**
	 * Removes the entry for the given app and job name.
	 * 
	 * @return Job The removed job,
	 *         or null if there was no entry.
	 */
	public Job remove(String app, String jobName) throws IOException { 
		String  jobKey  = getJobKey(app, jobName);
		Job     remJob;
		Element cacheRef = null;
		
		synchronized (this) {
			remJob = (Job) jobCacheMap.remove(jobKey);
		}
		

		return remJob;
	}

	/**
	 * Helper method to create a new Job
	 * and use the DOM tree represented by
	 * the parameter node added to the new job.
	 * If the parameter node is null, then
	 * no job is created.
	 * 
	 * @param stateElement The node used to set the 
	 *        the state for the new job.
	 * 
	 * @return Job The new job instantiated and
	 *         initialized from the parameter, or null.
	 */
	private final Job conditionalSetState(Element stateElement) {
		Job newJob = null;
		
		try {
			// Build new instance of the Job from this xml.
			if (stateElement != null) {
				newJob = (Job) ClassFactory.getSingleton().getObject(Job.OBJECTKEY);
				newJob.setState( stateElement );
			}
		}
		catch (Exception e) {
			newJob = null;
			
			if ( isOn(1024) || 
					 isOn(64) ||
					 isOn(256) ) { 
				getLogger().log(DEMessageFormat.getFormat("ERRR"), new Object[] {"JobCache", "get(String, String)", "Setting state of clone - "} ); 
			}
		} // end catch (Exception e) 

		return newJob;
	}

	
	/**
	 * Forces the complete removal of all jobs from this cache.
	 */
	public void clear() throws IOException {
		synchronized (this) {
			while (jobCacheMap.size() != 0) {
				jobCacheMap.values().remove(jobCacheMap.values().toArray()[0]);
			} // end while... 
			
			// Also clear the data object cache
			// which we maintain here as well.
			DataObjectCache.clear();
		} // end synchronized (this) 
	} // end clear() 


	
	/**
	 * @return int The total number of objects in this cache.
	 */
	public int size() {
		int retSize = 0;
		
		synchronized (this) {
			retSize = jobCacheMap.size(); 
		}
		
		return retSize;
	}
	

	/**
	 * @return boolean True if the job cache has no members,
	 *         otherwise returns false.
	 */
	public boolean isEmpty() {
		boolean empty;
		
		synchronized (this) {
			empty = jobCacheMap.isEmpty();
		}
		
		return empty;
	}
	
	
	/**
	 * @return String When passed some object that 
	 *         has an associated App and Job name, 
	 *         then builds a string that represents
	 *         the name that will be used for this
	 *         workflow in the cache map.
	 */
	private final String getJobKey(Job cj) {
		return getJobKey(cj.getApp(), cj.getName());
	}
	
	/**
	 * For example, app "A" and job "B" give "{A},{B}". The braces keep ("A,B", "C") and ("A",
	 * "B,C") distinct.
	 */
	private final String getJobKey(String app, String job) {
		return "{" + app + "},{" + job + "}";
	}
	
	/**
	 * @return Simply prints the objects in the local cache for
	 *         debugging purposes.
	 */
	public String toString() { 
		String strCache   = "";
		Map    mappings;
		synchronized (this) {
			mappings = new HashMap(jobCacheMap);
		}
		Set    entries    = mappings.entrySet();
		
		if (isOn(1024)) { getLogger().log(DEMessageFormat.getFormat("DBUG"), new Object[] {"JobCache", "toString()", "mappings.size() yields " + entries.size() + "." } ); }
		
		if (entries.size() > 0) {
			Iterator jobIter = entries.iterator();
			Map.Entry thisMap;
			
			while (jobIter.hasNext()) {
				thisMap = (Map.Entry) jobIter.next();
				
				String    thisKey   = (String)  thisMap.getKey();

				if (isOn(1024)) { getLogger().log(DEMessageFormat.getFormat("DBUG"), new Object[] {"JobCache", "toString()", "mappings.size() yields " + entries.size() + "." } ); }
				strCache = strCache + thisKey + '\n';
				if (isOn(1024)) { getLogger().log(DEMessageFormat.getFormat("DBUG"), new Object[] {"JobCache", "toString()", "strCache = " + strCache } ); }
			}
		}
		
		if (isOn(1024)) { getLogger().log(DEMessageFormat.getFormat("DBUG"), new Object[] {"JobCache", "returning "+strCache } ); }
		return strCache;
	}
	
	/**
	 * Clears this singleton of all mappings and data.
	 */
	public synchronized void clearSingleton() {
		jobCacheMap.clear();
		// Remove myself 
		DEMaster.getSingleton().clear(getClass().getName());
	}
}
