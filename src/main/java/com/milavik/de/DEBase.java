package com.milavik.de;

import com.milavik.de.logging.DEMessageFormat;
import com.milavik.de.logging.Log;
import com.milavik.de.stateful.IStateful;

import java.io.Serializable;

import org.dom4j.Element;

/**
 * 
 * Base class for the tree and stateful objects in the framework.
 * <p>
 * It also holds the pointer to the Log object used by the framework.
 * 
 */
public abstract class DEBase implements ITree, IStateful, Serializable
{	
	private ITree		m_Parent = null;

	//Make sure that the logger is accessable to all classes extending
	//DEBase
	protected Log m_Logger = Log.getSingleton();

	public abstract Object clone();
	
	/**
	 * Copies this object into a new objectType instance through its state element. Returns null if
	 * getState gives null or setState throws, which includes ClassFactory returning null.
	 */
	protected IStateful clone(String objectType)
	{
		IStateful retval = null;
		
		Element state = getState(null);
		
		if(state != null)
		{
			
			retval = ClassFactory.getSingleton().getObject(objectType);
	
			try
			{
				retval.setState(state);
			}
			catch(Exception ex)
			{
				if(DEMaster.getSingleton().getTrace().isOn(64L))
					m_Logger.log(DEMessageFormat.getFormat("ERRR"), new Object[]{this.getClass().getName(), "clone(String)",ex.getMessage()});
	
				retval = null;
			}
		}

		return retval;
	}	
	
	/**
	 * Returns the parent object to this object.	
	 */
	public ITree getParent()
	{
		return m_Parent;
	}

	/**
 	 * Sets the parent object of this object.	
 	 */
	public void setParent(ITree p)
	{
		m_Parent = p;
	}

	/**
	 *	Returns a string representation of all the parent objects to this object.	
	 */
	public String getInnerJobStack()
	{
		// Parents contribute first and this base adds nothing, so a chain without overrides gives
		// "". The chain must not loop.
		String retval = "";

		//Get parent
		ITree  next = getParent();

		if(next != null)
		{
			//Get parent's Stack
			retval = next.getInnerJobStack();
			
		}

		return retval;
	}	
}
