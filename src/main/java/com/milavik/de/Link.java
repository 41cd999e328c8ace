package com.milavik.de;

import com.milavik.de.logging.DEMessageFormat;
import com.milavik.de.util.TreeTool;
import com.milavik.de.util.Validator;
import com.milavik.de.xml.ParseEngine;
import com.milavik.de.xml.XML;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.dom.DOMDocumentFactory;

/**
 * This class holds the information about a link.
 */
public class Link extends DEBase
{
	/**
	 * The operator must be an equal string.
	 */
	public static final String	OPERATOR_EQUALS = "=";

	/**
	 * The operator must be a greater than string.
	 */
	public static final String	OPERATOR_GREATER_THAN = ">";

	/**
	 * The operator must be a less than string.
	 */
	public static final String	OPERATOR_LESS_THAN = "<";

	/**
	 * The operator must be a not equal string.
	 */
	public static final String	OPERATOR_NOT_EQUAL = "<>";

	/**
	 * The operator must be a less than or equal string.
	 */
	public static final String	OPERATOR_LESS_THAN_EQUAL_TO = "<=";

	/**
	 * The operator must be a greater than or equal string.
	 */
	public static final String	OPERATOR_GREATER_THAN_EQUAL_TO = ">=";

	/**
	 * The operator matches any return code.
	 */
	public static final String	OPERATOR_ANY = "*";

	/**
	 * This is the outer tag for this whole class
	 */
	public static final String	TAG_THISOBJECT = "link";

	/**
	 * This is the tag for the name.
	 */
	public static final String	TAG_NAME = "name";

	/**
	 * This is the tag for the next step name.
	 */
	public static final String	TAG_NEXTSTEP = "nextstep";

	/**
	 * This is the tag for the operator.
	 */
	public static final String	TAG_OPERATOR = "operator";

	/**
	 * This is the tag for the process step name.
	 */
	private static final String	TAG_PROCESSSTEPNAME = "processstepname";

	/**
	 * This is the tag for the return code.
	 */
	public static final String	TAG_RETURNCODE = "returncode";

	/**
	 * This is the string used for the checking the cast of objects in the clone() method.
	 */
	public static final String	OBJECTKEY = "L";

	/**
	 * This is an empty internal that is used when calling methods that require an internal variable
	 * that does not have one.
	 */
	private DEInternal			m_DEI_Empty = new DEInternal();

	/**
	 * The operator for this link.
	 */
	private String					m_Operator;

	/**
	 * The return code for this link.
	 */
	private int						m_ReturnCode;

	/**
	 * The process steps name for this process step.
	 */
	private String					m_ProcessStepName;

	/**
	 * The name of this link.
	 */
	private String					m_Name;

	/**
	 * The next step name for this link.
	 */
	private String					m_NextStep;

	/**
	 * This method evaluates to see if the link object is valid.
	 *
	 * @return true - if the object is valid.
	 */
	public boolean isValid()
	{
		boolean		wasValid = true;

		try
		{
			// The link is valid only when operator, name, process step name and next step all pass
			// the string check. The getters hand over trimmed text or an empty string, never null.
			wasValid = Validator.stringIsValid(getOperator()) &&
				 Validator.stringIsValid(getName()) &&
				 Validator.stringIsValid(getProcessStepName()) &&
				 Validator.stringIsValid(getNextStep());

			if (wasValid)
			{
				// the next step must exist among the owning process steps
				DEBase	process = ((DEBase) TreeTool.climbUpTree(this, 3));
				// When there is no ancestor three levels up, the next-step lookup is skipped and
				// only the string checks decide.
				if (process != null)
				{
					wasValid = wasValid && (((ProcessSteps) process).get(getNextStep()) != null);
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure here is logged and reported as invalid instead of being thrown. This
			// includes the cast to ProcessSteps when the ancestor is of another type.
			m_Logger.log(ex, "Link::isValid");
			wasValid = false;
		}

		return wasValid;
	}

	/**
	 * This is the clone method for this class.
	 *
	 * @return the clone.
	 */
	public Object clone()
	{
		return super.clone(OBJECTKEY);
	}

	/**
	 * This method returns the name of this link.
	 *
	 * @return the name of this link.
	 */
	public String getName()
	{
		// Getters never return null. An unset field reads as an empty string, and a set one is
		// trimmed again.
		if (m_Name == null)
		{
			return "";
		}
		return m_Name.trim();
	}

	/**
	 * This method returns the next step for this link.
	 *
	 * @return the next step name for this link.
	 */
	public String getNextStep()
	{
		if (m_NextStep == null)
		{
			return "";
		}
		return m_NextStep.trim();
	}

	/**
	 * This method returns the operator for this link.
	 *
	 * @return the operator for this link.
	 */
	public String getOperator()
	{
		if (m_Operator == null)
		{
			return "";
		}
		return m_Operator.trim();
	}

	/**
	 * This method returns the process step name for this link.
	 *
	 * @return the process step name for this link.
	 */
	public String getProcessStepName()
	{
		if (m_ProcessStepName == null)
		{
			return "";
		}
		return m_ProcessStepName.trim();
	}

	/**
	 * This method returns the return code for this link.
	 *
	 * @return the return code for this link.
	 */
	public int getReturnCode()
	{
		return m_ReturnCode;
	}

	/**
	 * This method sets the name for this link.
	 *
	 * @param new_name The name for this link.
	 */
	public void setName(String new_name)
	{
		// Values are trimmed before they are stored. A null argument throws NullPointerException
		// rather than clearing the field.
		m_Name = new_name.trim();
	}

	/**
	 * This method sets the next step for this link.
	 *
	 * @param new_nextStep The next step for this link.
	 */
	public void setNextStep(String new_nextStep)
	{
		m_NextStep = new_nextStep.trim();
	}

	/**
	 * This method sets the operator for this link.
	 *
	 * @param new_operator The operator for this link.
	 */
	public void setOperator(String new_operator)
	{
		m_Operator = new_operator.trim();
	}

	/**
	 * This method sets the process step for this link.
	 *
	 * @param new_processStepName The process step name for this link.
	 */
	public void setProcessStepName(String new_processStepName)
	{
		m_ProcessStepName = new_processStepName.trim();
	}

	/**
	 * This method sets the return code for this link.
	 *
	 * @param new_returnCode The return code for this link.
	 */
	public void setReturnCode(int new_returnCode)
	{
		m_ReturnCode = new_returnCode;
	}

	/**
	 * This method returns the state of this link as an xml doc in the form of a string
	 * without any white spacing.
	 *
	 * @return the xml doc as a string without white spacing.
	 */
	public String getState()
	{
		// Passing a null factory makes the overload below build the element with the DOM document
		// factory.
		return XML.getXMLString(getState((DocumentFactory) null));
	}

	/**
	 * This method returns the state of this link as an xml element.  If the docFactory is null,
	 * then the DOM document factory will be used.
	 *
	 * @return the link as an element.
	 */
	public Element getState(DocumentFactory docFactory)
	{
		DocumentFactory		dFactory;
		Element				root;

		if (docFactory == null)
		{
			dFactory = DOMDocumentFactory.getInstance();
		}
		else
		{
			dFactory = docFactory;
		}

		root = dFactory.createElement(TAG_THISOBJECT);
		XML.addNameAttr(dFactory,TAG_THISOBJECT,root);

		// The raw fields are written here, not the getters. An unset field therefore goes to the
		// XML call as null rather than as an empty string.
		XML.element_CreateAndSet(dFactory, TAG_NAME, m_Name, root);
		XML.element_CreateAndSet(dFactory, TAG_NEXTSTEP, m_NextStep, root);
		XML.element_CreateAndSet(dFactory, TAG_OPERATOR, m_Operator, root);
		XML.element_CreateAndSet(dFactory, TAG_PROCESSSTEPNAME, m_ProcessStepName, root);
		// The return code is stored as decimal text, so -1 becomes "-1". setState reads it back
		// with Integer.parseInt.
		XML.element_CreateAndSet(dFactory, TAG_RETURNCODE, String.valueOf(m_ReturnCode), root);

		return root;
	}

	/**
	 * This method sets the state of the link from an xml string without white spacing.
	 *
	 * @param link_string The xml string without white spacing.
	 */
	public void setState(String link_string)
		throws Exception
	{
		setState(ParseEngine.getSingleton().parseXML(link_string));
	}

	/**
	 * This method sets the state of the link from an xml element.
	 *
	 * @param link_element the xml element.
	 * @param dei the debugging variable used to determine which messages should be logged.
	 */
	public void setState(Element link_element, DEInternal dei)
		throws Exception
	{
		// Entry, exit and bad-node messages are logged only when dei reports 1024L on.
		if (dei.isOn(1024L))
		{
			m_Logger.log(new DEMessageFormat("ENTR", "Link.setState(Node) - ENTER") );
		}

		// Only an element named exactly "link" is accepted. Any other name throws before a field
		// is touched, leaving the link unchanged.
		if (link_element.getName().equals(TAG_THISOBJECT))
		{
			m_Name = XML.getPropString(link_element, TAG_NAME, dei, true);
			m_Operator = XML.getPropString(link_element, TAG_OPERATOR, dei, true);
			m_ProcessStepName = XML.getPropString(link_element, TAG_PROCESSSTEPNAME, dei, false);	//optional property
			m_NextStep = XML.getPropString(link_element, TAG_NEXTSTEP, dei, true);
			// Integer.parseInt throws NumberFormatException for text that is not a whole number
			// within int range. The four string fields above are already assigned by that point.
			m_ReturnCode = Integer.parseInt(XML.getPropString(link_element, TAG_RETURNCODE, dei,  true));
		}
		else
		{
			if (dei.isOn(1024L))
			{
				m_Logger.log(new DEMessageFormat("BADL", "The node passed did not represent a link object."));
			}

			throw new Exception("The node passed did not represent a link object.");
		}

		if (dei.isOn(1024L))
		{
			m_Logger.log(new DEMessageFormat("EXIT", "Link.setState(Node) - EXITING"));
		}
	}

	/**
	 * This method sets the state of the link from an xml element.
	 *
	 * @param link_element the xml element.
	 */
	public void setState(Element link_element)
		throws Exception
	{
		setState(link_element, m_DEI_Empty);
	}
}
