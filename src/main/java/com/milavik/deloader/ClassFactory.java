package com.milavik.deloader;

public class ClassFactory
{
	private ClassCache	m_ClassCache;

	public ClassFactory()
    {
        // Each factory owns its own cache, so purging one factory's cache does not affect another.
        m_ClassCache	= new ClassCache();
	}

    //-------------------------------------------------------------------------
    /**
     * Create a Java object given the class name and interface it should implement.
     * @param strClassName Name of the class to create an instance
     * @param strInterface Name of the interface the class must implement
     * @return Java Object representing the class specified.
     */
	public final Object createObject(String strClassName, String strInterface)	
	{
		// Returns null when the class cannot be loaded, does not directly implement strInterface,
		// or cannot be instantiated.
		return m_ClassCache.newClass(strClassName, strInterface);
	}
}
