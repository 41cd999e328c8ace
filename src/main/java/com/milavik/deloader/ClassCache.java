package com.milavik.deloader;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Caches loaded Class objects by name. Each map call is synchronized, but get-then-put is not
 * atomic, so two threads may both load a name. The second put stores the same Class again.
 */
public class ClassCache
{
	static final String CLASS_NAME = "com.milavik.deloader.ClassCache";
	
	// map of class name (string) to their Class objects
    private Map classList = Collections.synchronizedMap(new HashMap());

    //-----------------------------------------------------------------------------
    // create a class from a name, the class needs to have a default constructor
    public Object newClass(String strClassName)
	{
        Class c;
        Object object = null;
		
        // Any Exception, such as an unknown class, an abstract class or no accessible no-arg
        // constructor, is swallowed and null is returned.
        try
        {
			{
				c = (Class)classList.get(strClassName);			
				if (c==null)
				{
					c = Class.forName(strClassName);
					// Only names that load are cached. A failing name is retried with
					// Class.forName on every call.
					classList.put(strClassName, c);
				}
			}
			
            object = c.newInstance();
        }
        catch (Exception e)
        {
        }
		
        return object;
    }

    //-----------------------------------------------------------------------------
    // create a class from a name, only if it implements the interface passed in
    public Object newClass(String strClassName, String strInterfaceName)
	{
        boolean fInterface = false;
        Class c, ci[];
        Object object = null;
		
		c = (Class)classList.get(strClassName);
		
        try
        {
			if (c==null)
			{
				c = Class.forName(strClassName);
				classList.put(strClassName, c);
			}
			
			// return a list of the interfaces supported by the class, loop through
			// the array and compare the name of the interface
			ci = c.getInterfaces();
			// getInterfaces lists only interfaces declared directly on this class. One inherited
			// from a superclass or superinterface does not match, and the class is rejected.
			// Matching is by exact fully qualified name.
			for (int i=0; i<ci.length; i++)
			{
				if (ci[i].getName().compareTo(strInterfaceName) == 0)
				{
					fInterface = true;
					break;
				}		
			}
			if (fInterface == true)
			{
				object = c.newInstance();
			}
			else
			{
				// A rejected class still stays cached, and null is returned.
				if (DELoader2.getLogger().isOn (8))
				{
					DELoader2.getLogger().log(8, CLASS_NAME, "newClass()", "Class: " + strClassName + " does not implement interface: " + strInterfaceName);
				}
			}	
        }
        catch (Exception e)
        {
			if (DELoader2.getLogger().isOn (8))
			{
				DELoader2.getLogger().log(8, CLASS_NAME, "newClass()", "Exception caught creating the class: " + e.toString());
			}
        }
		
        return object;
    }

    //-----------------------------------------------------------------------------
    /**
     * Tell the cache to remove this class from its list of known classes.
     * @param strClassName The class name we want purged
     */
    public void purgeClass(String strClassName)
	{
        classList.remove(strClassName);
	}
    
    
    //-----------------------------------------------------------------------------
    /**
     * Tell the cache to purge all known loaded classes
     *  
     */
    public void purgeAllClasses()
	{        
	    classList.clear();
	}
}
