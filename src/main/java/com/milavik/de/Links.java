package com.milavik.de;

import com.milavik.de.logging.DEMessageFormat;
import com.milavik.de.stateful.IStateful;
import com.milavik.de.xml.ParseEngine;
import com.milavik.de.xml.XML;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * This is the links container class for this DEEngine.
 */
public class Links extends TypeCheckingHashMap
{
	/**
	 * This is the tag name for an instance of this class. This string is used in
	 * the get and set state methods of this class.
	 */
	public static final String TAG_THISOBJECT = "linkgroup";

	/**
	 * This is the string used for the checking the cast of objects in the clone() method.
	 */
	public static final String	OBJECTKEY = "LS";

	/**
	 * This map holds return codes.
	 */
	private HashMap				m_ReturnCodes;

	/**
	 * This is an empty internal that is used when calling methods that require an internal variable
	 * that does not have one.
	 */
	private DEInternal			m_DEI_Empty;

	public Links()
	{
		m_ReturnCodes = new HashMap();
		m_DEI_Empty = new DEInternal();
	}

	/**
	 *
	 * @return true is valid, false if invalid.
	 */
	public boolean isValid()
	{
		boolean		wasValid = true;
		// An empty map is valid, and the loop stops at the first invalid link. Every value is cast
		// to Link, so a value of any other type throws ClassCastException.
		Iterator	it = super.keySet().iterator();
		Link		temp;


		while (it.hasNext())
		{
			temp = (Link) super.get(it.next());

			if (temp.isValid() == false)
			{
				wasValid = false;
				break;
			}
		}

		return wasValid;
	}

	/**
	 * This method performs a clone operation on the links and returns a clone of this instance.
	 * This method should be implemented in any DEBase-Derived class.
	 *
	 * @return Object a clone of this instance.
	 */
	public Object clone()
	{
		return super.clone(OBJECTKEY);
	}

	/**
	 * The name is fixed and does not depend on the links held.
	 */
	public String getName()
	{
		return "Links";
	}

	/**
	 * This method returns the next step name based on the return code passed.  It walks through
	 * the links and compares the code with each link's return code using the link's operator.
	 * The operator "*" matches any code.
	 *
	 * @param code the next in the sequence of return codes that need to be evaluated.
	 * @param internal the debugging variable used to determine which messages should be logged.
	 *
	 * @return the step name that should be acted upon.
	 */
	public String getNextStep(int code, DEInternal internal)
	{
		// The result stays null when the map is empty, when no link matches, or when an exception
		// is caught below.
		String		result = null;

		try
		{
			// Links are tested in the map's values() iteration order. When several links match,
			// the one met first wins, so a "*" link can hide any link met after it.
			Iterator	it = super.values().iterator();
			Link		temp;
			int			tempReturnCode;

			//this method always takes first match
			while (it.hasNext())
			{
				temp = (Link) it.next();
				tempReturnCode = temp.getReturnCode();

				// Each operator puts the passed code on the left and the link's code on the right.
				// With code 4, a ">" link holding 0 matches because 4 > 0, while a "<=" link
				// holding 3 does not. Operators are compared after trimming, so " >= " acts as
				// ">=".
				if (code == tempReturnCode && temp.getOperator().equals(Link.OPERATOR_EQUALS))
				{
					result = temp.getNextStep();
					break;
				}
				else if (code > tempReturnCode && temp.getOperator().equals(Link.OPERATOR_GREATER_THAN))
				{
					result = temp.getNextStep();
					break;
				}
				else if (code < tempReturnCode && temp.getOperator().equals(Link.OPERATOR_LESS_THAN))
				{
					result = temp.getNextStep();
					break;
				}
				else if (code != tempReturnCode && temp.getOperator().equals(Link.OPERATOR_NOT_EQUAL))
				{
					result = temp.getNextStep();
					break;
				}
				else if (code <= tempReturnCode && temp.getOperator().equals(Link.OPERATOR_LESS_THAN_EQUAL_TO))
				{
					result = temp.getNextStep();
					break;
				}
				else if (code >= tempReturnCode && temp.getOperator().equals(Link.OPERATOR_GREATER_THAN_EQUAL_TO))
				{
					result = temp.getNextStep();
					break;
				}
				else if (temp.getOperator().equals(Link.OPERATOR_ANY))
				{
					// "*" ignores the return code entirely.
					result = temp.getNextStep();
					break;
				}
			}
		}
		catch (Exception ex)
		{
			// Errors are logged only when internal reports 64L on. Otherwise they are dropped and
			// null is returned.
			if (internal.isOn(64L))
			{
				Object[]	args = {"Links", "getNextStep(int)", ex};
				m_Logger.log(DEMessageFormat.getFormat("ERRR"), args);
			}
		}

		return result;
	}

	/**
	 * This method returns the next step name based on the return code passed.  It walks through
	 * the links and compares the code with each link's return code using the link's operator.
	 * The operator "*" matches any code.
	 *
	 * @param code the next in the sequence of return codes that need to be evaluated.
	 *
	 * @return the step name that should be acted upon.
	 */
	public String getNextStep(int code)
	{
		return getNextStep(code, m_DEI_Empty);
	}

	/**
	 * This method returns the state of this process as an xml doc in the form of a string without
	 * wite spacing.
	 *
	 * @return the xml doc as a string without white spacing.
	 */
	public String getState()
	{
		return XML.getXMLString(getState((DocumentFactory) null));
	}

	/**
	 * This method gets the state of the links and returns them as an xml element.
	 *
	 * @param rootDoc the document that will be used to create the return doc/element.
	 */
	public Element getState(DocumentFactory rootDoc)
	{
		if (rootDoc == null)
		{
			// Unlike Link.getState, a null factory here falls back to the plain dom4j
			// DocumentFactory rather than the DOM one.
			rootDoc = DocumentFactory.getInstance();
		}
		return super.getState(rootDoc, TAG_THISOBJECT);
	}

	/**
	 * This method adds an identified object onto the map.
	 *
	 * @param key the key that identified this object.
	 * @param value the object.
	 * @return the value.
	 */
	public Object put(Object key, Object value)
	{
		// A key that is not a String, or a value that is not a Link, throws ClassCastException.
		put((String) key, (Link) value);

		return value;
	}

	/**
	 * This method adds an identified link onto the map.
	 *
	 * @param key the key that identified this link.
	 * @param value the link.
	 * @return the link
	 */
	public Object put(String key, Link value)
	{
		return super.put(key, value);
	}

	/**
	 * This method takes a map of links and merges them into the current one that this object manages.
	 *
	 * @param inMap is the incoming map of the links.
	 */
	public void putAll(Map inMap)
	{
		Link		temp;
		Iterator	it;

		temp = new Link();
		it = inMap.values().iterator();
		if (it.hasNext() && !temp.getClass().isInstance(it.next()))
		{
			return;
		}
		it = inMap.values().iterator();

		while (it.hasNext())
		{
			temp = (Link) it.next();
			this.put(temp.getName(), temp);
		}
	}

	/**
	 * This method sets the state of the links from an xml doc in the form of a string without
	 * wite spacing.
	 *
	 * @param xmlString the xml doc as a string without white spacing.
	 */
	public void setState(String xmlString)
		throws Exception
	{
		setState(ParseEngine.getSingleton().parseXML(xmlString));
	}

	/**
	 * This method set the state of the links that were saved in XML format.  It will
	 * correctly set the parentObject of all links in this set of links.
	 *
	 * @param linksElement the XML element that has all the information in it.
	 */
	public void setState(Element linksElement) throws Exception
	{
		// dom4j selects the child "link" elements and sorts them by their "returncode" value
		// before they are loaded. This overload passes the empty internal, while the two-argument
		// one passes the caller's.
		super.setState(linksElement.selectNodes(Link.TAG_THISOBJECT, Link.TAG_RETURNCODE),
			Link.OBJECTKEY, Link.TAG_THISOBJECT, m_DEI_Empty);
	}

	/**
	 * This method set the state of the links that were saved in XML format.  It will
	 * correctly set the parentObject of all links in this set of links.
	 *
	 * @param linksElement the XML element that has all the information in it.
	 * @param internal the debugging variable used to determine which messages should be logged.
	 */
	public void setState(Element linksElement, DEInternal internal)
		throws Exception
	{
		super.setState(linksElement.selectNodes(Link.TAG_THISOBJECT, Link.TAG_RETURNCODE),
			Link.OBJECTKEY, Link.TAG_THISOBJECT, internal);
	}

	/**
	 * Creates a new stateful object.
	 */
	public IStateful createNew(String key)
	{
		return null;
	}
}
