package com.milavik.de;

import com.milavik.de.stateful.IStateful;
import com.milavik.de.xml.ParseEngine;
import com.milavik.de.xml.XML;

import java.util.Iterator;
import java.util.Map;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/** Task Definitions - list of task definitions */

public class TaskDefs extends TypeCheckingHashMap {
	/**
	 * Child elements of this group are loaded as TaskDef objects, keyed by each TaskDef's name.
	 */
	public static final String TAG_THISOBJECT = "taskdefgroup";

	public static final String OBJECTKEY = "TS";
	
	//For internal purposes
	private DEInternal m_DEI_Empty; 
	
	
	public TaskDefs() {
		super();
		m_DEI_Empty = new DEInternal();
	}
	
	/**
	 * validate the values in this class.
	 * 
	 * @return 
	 *            true if the values are valid
	 *                         or
	 *            false if the values are not valid
	 */
	public boolean isValid() {
		boolean retval = true;

		Iterator iter = super.keySet().iterator();
		while (iter.hasNext()) {
			TaskDef td = (TaskDef)super.get(iter.next());
			// Stops at the first invalid definition; an empty group is valid.
			if (!td.isValid()) {
				retval = false;
				break;
			}
		}

		return retval;
	}	
	
	public Object clone() {
		return super.clone(OBJECTKEY);
	}

	public IStateful createNew(String type) {
		return null;
	}

	public String getName() {
		return "TaskDefs";
	}
	
	/** to the XML String */
	public String getState() {
		return XML.getXMLString(getState(null));
	}
	
	/** to the XML */
	public Element getState(DocumentFactory df) {

		// getState() passes null, so the default dom4j factory is used.
		if (df == null)
			df = DocumentFactory.getInstance();
			
		return super.getState(df, TAG_THISOBJECT);
	}	
	
	/** set the value of a task definition */
	public Object put(Object key, Object val) {
			// Keys must be Strings and values TaskDefs; anything else throws ClassCastException.
			put((String)key, (TaskDef)val);
			return val;
	}
	
	/** set the value of a task definition */
	public Object put(String name, TaskDef val) {
			return super.put(name, val);
	}

	/** set all the tasks */
	public void putAll(Map tasks) {
		super.putAll(tasks);
	}

	/** from the XML String */
	public void setState(String xml) throws Exception {
		setState(ParseEngine.getSingleton().parseXML(xml));
	}
	
	/** from the XML */
	public void setState(Element node, DEInternal deInternal) throws Exception {
		// Each matching child is created through ClassFactory with TaskDef's object key and tag.
		if (node.getName().equals(TAG_THISOBJECT)) 
			super.setState(node, TaskDef.OBJECTKEY, TaskDef.TAG_THISOBJECT, deInternal);	
		else
			throw new Exception("TaskDefs.setState() - the node passed is not a taskdefgroup node.");
	}

	/** from the XML */
	public void setState(Element node) throws Exception {
		if (node.getName().equals(TAG_THISOBJECT)) 
			super.setState(node, TaskDef.OBJECTKEY, TaskDef.TAG_THISOBJECT, m_DEI_Empty);	
		else
			throw new Exception("TaskDefs.setState() - the node passed is not a taskdefgroup node.");
	}
	
}
