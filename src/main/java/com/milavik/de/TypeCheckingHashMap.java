package com.milavik.de;

import com.milavik.de.logging.DEMessageFormat;
import com.milavik.de.stateful.IStateful;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * This abstract class is extended by classes that maintain an
 * immediately processable list of children that can be added and
 * removed from.
 * 
 */
public abstract class TypeCheckingHashMap
	extends DEBase
	implements Map {

	/**
	 * Items are held in a HashMap, so iteration and XML output order are not the insertion order.
	 */
	private HashMap m_Items;
	private ITree m_Parent;
	private boolean m_IsLoaded;

	/** The constructor.  Inits the member variables */
	public TypeCheckingHashMap() {
		super();
		m_IsLoaded = false;
		m_Items = new HashMap();
	}

	/** This is implemented by child classes to create an object to be processed */
	public abstract IStateful createNew(String type);

	/** remove an item from the cache */
	public Object remove(Object key) {
		return m_Items.remove(key);
	}

	/**
	 * set an item in the cache
	 * 
	 * @param key -> 
	 *            The key of the item.
	 * @param value -> 
	 *            The item to be set in the cache.
	 */
	public Object put(Object key, Object value) {

		Object retval = null;

		// A null key or null value is silently ignored and returns null.
		if ((key != null) && (value != null)) {
			((ITree) value).setParent(this);
			retval = m_Items.put(key, value);
			// Set by the first successful put and never cleared in this class.
			m_IsLoaded = true;
		}

		return retval;
	}

	/** Load from the XML */
	protected void setState(
		Element node,
		Character contents,
		String expectedTag,
		DEInternal deInternal)
		throws Exception {
		setState(node, contents.toString(),expectedTag, deInternal);
	}

	/** Generate the XML */
	protected Element getState(DocumentFactory df, String sXMLTag) {

		Object io = null;
		Element retval = null;

		if (df == null)
			df = DocumentFactory.getInstance();

		retval = df.createElement(sXMLTag);

		// Every value must be IStateful; output order follows HashMap iteration.
		Collection coll = values();
		IStateful obj;
		Iterator iter = coll.iterator();

		while (iter.hasNext()) {
			obj = (IStateful) iter.next();
			retval.add(obj.getState(df));
		}
		return retval;
	}
	
	/** Load from the XML */
	protected void setState(
		Element node,
		String contents,
	    String expectedTag,
		DEInternal deInternal)
		throws Exception {

		// An element with no children loads nothing and leaves existing items in place.
		if (node.nodeCount() > 0) {
			// Only direct children with the expected tag name are selected.
			List nl = node.selectNodes(expectedTag);
			setState(nl, contents, expectedTag, deInternal);
		}	
	}


	/** Load from the list of XML nodes */
	protected void setState(
		List nl,
		String contents,
	    String expectedTag,
		DEInternal deInternal)
		throws Exception {

		Element node;
		IStateful obj;
		int i = 0, len = nl.size();

		for (i = 0; i < len; i++) {
			node = ((Element) nl.get(i));

			if ( (node != null)
				& (node.getNodeType() == Node.ELEMENT_NODE)) {
				try {
					if (node.getName().equals(expectedTag)) {
						obj = ClassFactory.getSingleton().getObject(contents.toString());
						if (obj != null) {
							obj.setState(node);
							// The key is the name read from the XML, so a later element with the
							// same name replaces an earlier one.
							put(((ITree) obj).getName(), obj);
							((ITree) obj).setParent(this);
						}	
					} else {
						if (deInternal.isOn(64L))
							m_Logger.log(
								new DEMessageFormat(
									"DBUG",
									"A node did not represent the neccessary object type."));
					}
				} catch (Exception ex) {

					if (deInternal.isOn(64L))
						m_Logger.log(
							DEMessageFormat.getFormat("ERRR"),
							new Object[] {"TypeCheckingHashMap", "setState(List, String, String)", ex.toString()});
					// The exception is rethrown after logging; items added before the failure stay
					// in the map.
					throw ex;
				}
			}
		}
	}

	public int size() {
		return m_Items.size();
	}

	public boolean isEmpty() {
		return m_Items.isEmpty();
	}

	public boolean containsKey(Object key) {
		return m_Items.containsKey(key);
	}

	public boolean containsKey(String key) {
		return containsKey((Object) key);
	}

	public boolean containsValue(Object value) {
		return m_Items.containsValue(value);
	}

	public boolean containsValue(String value) {
		return containsValue((Object) value);
	}

	public Object get(Object key) {
		return m_Items.get(key);
	}

	public Object get(String key) {
		return get((Object) key);
	}

	public void putAll(Map other) {
		// Goes straight to the inner map, so values added here are not re-parented and do not set
		// the loaded flag.
		m_Items.putAll(other);
	}

	public void clear() {
		m_Items.clear();
	}

	public Set keySet() {
		return m_Items.keySet();
	}

	public Collection values() {
		return m_Items.values();
	}

	public Set entrySet() {
		return m_Items.entrySet();
	}

	public boolean equals(Object o) {
		return m_Items.equals(o);
	}

	public int hashCode() {
		return m_Items.hashCode();
	}

}
