package com.milavik.de;

import com.milavik.de.config.ConfigStore;
import com.milavik.de.logging.DEMessageFormat;
import com.milavik.de.stateful.IStateful;

import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Element;

/**
 * The creation point for all of the DecsionEngine object creation.  The regeristration for the 
 * DE objects is in the "objecttable" node of the configuration, structured as follows<br>
 * 
 * <objecttable>
 *   <com.milavik.de.DEObjectTable>objecttype</com.milavik.de.DEObjectTable> <-- The element name is the object class path, the text is the key that will be used to call the object.
 * </objecttable>
 * <br>
 * 
 * The registration is automatic, but is only done through editing the XML configuration file, no code change is needed.
 *
 */
public class ClassFactory extends FrameworkBase implements  ISingleton
{	
	/**
	* The key that is used to retrieve the Object List info from the config file
    */
	public static final String CONFIGKEY = "objecttable";

	/**
	 * Maps each registered key (element text) to a class name (element name). It stays null until
	 * init finds the "objecttable" node, and it is only added to, so keys dropped from the
	 * configuration stay registered after a reload.
	 */
	private HashMap m_Objects;

	/**
	 * Private Constructor
	 */
	private ClassFactory()
	{
		//Constructor actually called from static method
		//getSingleton()
	}

	/**
	 * Return a DE object that is valid with the passed in key.
	 * 
	 * @param objecttype - The key from the configuration file that is correlated to the name of the object to be 
	 * created.
	 * 
	 * @return Returns a DE object.
	 */
	public IStateful getObject(String objecttype)
	{
		if(isOn(256))
			getLogger().log(DEMessageFormat.getFormat("ENTR"), new Object[]{"ClassFactory","getObject(String)"});

		IStateful retval = null;
		
		try
		{
			if(isOn(1024))
				getLogger().log(DEMessageFormat.getFormat("DBUG"), new Object[]{"ClassFactory","getObject(String)","objecttype == " + objecttype});

			// Every failure ends in the catch below with a null return. An unknown key gives a
			// null class name, and a missing class, a class with no accessible no-arg constructor,
			// or a class that is not IStateful all throw. Each call makes a new instance.
			retval = (IStateful)(Class.forName((String)m_Objects.get(objecttype)).newInstance());
			
			
			if(isOn(256))
				getLogger().log(DEMessageFormat.getFormat("DBUG"), new Object[]{"ClassFactory","getObject(String)", " get Object from key'" + objecttype + " '"});

		}
		catch(Exception ex)
		{
			if(isOn(512) || isOn(64))
				getLogger().log(DEMessageFormat.getFormat("ERRR"), new Object[]{"ClassFactory","init()",ex.getMessage()});
		}
		
		if(isOn(1024))
			getLogger().log(DEMessageFormat.getFormat("EXIT"), new Object[]{"ClassFactory","getObject(String)"});

		return retval;
	}
	
	public IStateful getObject(Element node)
	{
		if(isOn(256))
			getLogger().log(DEMessageFormat.getFormat("ENTR"), new Object[]{"ClassFactory","getObject(Element)"});
		
		IStateful object = null;
		
		// A null node returns null without a lookup.
		if(node != null) 
		{
			// The key is trimmed, so whitespace around the text in the XML does not matter.
			object = getObject(node.getText().trim());
			
			if(isOn(256))
				getLogger().log(DEMessageFormat.getFormat("DBUG"), new Object[]{"ClassFactory","getObject(Element)","got Object by the the Key of '" + node.getText() + "'"});
			
		}
		else
		{
			if(isOn(256))
				getLogger().log(DEMessageFormat.getFormat("NULL"), new Object[]{"ClassFactory","getObject(Element)","node"});
		}

		if(isOn(1024))
			getLogger().log(DEMessageFormat.getFormat("EXIT"), new Object[]{"ClassFactory","getObject(Element)"});
		
		return object;
	}	
	
	/**
	 * Initialization for Class
	 * @return true if every child of the object table was registered
	 */
	private final boolean init()
	{
		if(isOn(512))
			getLogger().log(DEMessageFormat.getFormat("ENTR"), new Object[]{"ClassFactory","init()"});
		
		boolean retval = false;
		Element infoNode = null;
		ConfigStore cfg = null;
	
		try
		{
			cfg = ConfigStore.getSingleton();
		}
		catch(Exception io)
		{
			if(isOn(512) || isOn(64))
				getLogger().log(DEMessageFormat.getFormat("ERRR"), new Object[]{"ClassFactory","init()",io});
		}
		
		if(cfg != null)
		{
			infoNode = cfg.getConfigInfo(CONFIGKEY);
				
			if(infoNode != null)
			{
				if(m_Objects == null)
					m_Objects = new HashMap();
		
				Iterator items = infoNode.elementIterator();
				int nodeCount = 0;
			
				while(items.hasNext())
				{
					Element e = (Element)items.next();
					
					// Only elements with child nodes are registered. An empty element such as
					// <a.B/> is skipped and makes init return false.
					if(e != null && e.nodeCount() > 0)
					{
						// A key that appears twice keeps the class of the later element.
						m_Objects.put(e.getText().trim(), e.getName().trim());
						nodeCount++;
					}
				}
			
				// True only if every child was registered. For example, 3 children with 1 empty
				// gives 2 != 3 and false, and an empty objecttable gives 0 == 0 and true.
				if(infoNode.elements().size() == nodeCount)
					retval = true;
			}
			else
			{
				if(isOn(512))
					getLogger().log(DEMessageFormat.getFormat("NULL"), new Object[]{"ClassFactory","init()","Info Node"});
			}
		
			if(isOn(512))
				getLogger().log(DEMessageFormat.getFormat("DBUG"), new Object[]{"ClassFactory","init()","Init'ed with result " + String.valueOf(retval)});
		}
		else
		{
			if(isOn(512))
				getLogger().log(DEMessageFormat.getFormat("NULL"), new Object[]{"ClassFactory","init()","ConfigStore"});
		}
			
		if(isOn(1024))
			getLogger().log(DEMessageFormat.getFormat("EXIT"), new Object[]{"ClassFactory","init()"});

		return retval;
	}

	/**
	 * Static method to return a singleton of class. 
	 * @return ClassFactory of com.milavik.de.ClassFactory class  
	 */
	public static synchronized ClassFactory getSingleton()
	{
		DEMaster master = DEMaster.getSingleton();
		
		// The instance lives in DEMaster's registry under the class name, not in a static field.
		// After DEMaster.flushSingletons or clearSingleton below, the next call builds and inits a
		// new one.
		ClassFactory retval = (ClassFactory)master.getSingletonObject("com.milavik.de.ClassFactory");
			
		if(retval == null)
		{
			retval = new ClassFactory();
			// The result of init is not checked, so a partly loaded or empty table is still
			// registered.
			retval.init();
			
			// addSingleton also gives this instance the master's current trace flag.
			master.addSingleton(retval, retval.getClass().getName());
		}
	
		return retval;
	}
	
	/**
	 * Reloads the Object Table from the passed in Key and Value - and 
	 * passes to init. 
	 * 
	 * @param tableKey - The template key
	 * 
	 * @return true/false on the reload
	 * 
	 */
	public boolean reloadObjectTable(String tableKey)
	{
		if(isOn(512))
			getLogger().log(DEMessageFormat.getFormat("ENTR"), new Object[]{"ClassFactory","reloadObjectTable(String)"});
		
		// The returned store is discarded, and init then reads the table through
		// ConfigStore.getSingleton().
		ConfigStore.getSingleton(tableKey);
		
		boolean retval = init();

		if(isOn(512))
			getLogger().log(DEMessageFormat.getFormat("EXIT"), new Object[]{"ClassFactory","reloadObjectTable(String)"});
		
		return retval;
	}
	
	/**
	 * Reloads the Object Table from the ObjectTable - and passes to init
	 * 
	 * @return true/false on the reload
	 * 
	 */
	public boolean reloadObjectTable()
	{
		if(isOn(512))
			getLogger().log(DEMessageFormat.getFormat("ENTR"), new Object[]{"ClassFactory","reloadObjectTable()"});
		
		boolean retval = init();

		if(isOn(512))
			getLogger().log(DEMessageFormat.getFormat("EXIT"), new Object[]{"ClassFactory","reloadObjectTable()"});

		return retval;
	}
	
	/**
	 * Clears the singleton from the DecisionEngine
	 */
	public synchronized void clearSingleton()
	{
		DEMaster.getSingleton().clear(getClass().getName());
	}
}//End ClassFactory Class
