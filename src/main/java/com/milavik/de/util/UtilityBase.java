package com.milavik.de.util;

import com.milavik.de.logging.Log;

/**
* For each type of utility, we create a base class that will hold a cache of the singleton logger instance.
*/
public abstract class UtilityBase 
{

	/**
	 * A small cache of the logger allows us to use it easily for logging purposes.	
	 */
	
	private static Log m_Logger;

	/**
	 * @return the cached instance of the logger
	 */
	
	protected static Log getLogger() 
	{
		// Fetched on first use and reused afterwards; this check is not synchronized.
		if(m_Logger == null)
		{
			m_Logger = Log.getSingleton();
		}
		return m_Logger;
	}

}
