package com.milavik.de;

import com.milavik.de.logging.Log;
import com.milavik.de.tracing.TraceFlag;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * The purpose of this base class is to hold data needed for the process thread as passed to the jobs and rules,
 * such as the unique id and the performance elements.
 *
 */
public class DEInternal extends TraceFlag 
{	
	/**
	 * Only the no-arg constructor sets this from the thread name. The trace constructors leave it
	 * null until getUniqueID fills it.
	 */
	private String m_UniqueID;
	
	private Element m_Performance = DocumentFactory.getInstance().createElement("performance");

	private Element m_PerfParent;
	
	/**
	 * Constructor
	 */
	public DEInternal()
	{
		super();
		
	    m_UniqueID = generateUniqueID();
	}

	/**
	 *
	 * constructor
	 */
	public DEInternal(long trace)
	{	
		super(trace);
	}

	/**
	 *
	 * constructor
	 */
	public DEInternal(String trace)
	{	
		super(trace);	
	}

	/**
	 * Generates an Unique identifier 
	 * @return a String representation of the unique id.
	 */
	private final String generateUniqueID()
	{
		//use the current thread name as the id
		return Thread.currentThread().getName();
	}
	
	/**
	 * Returns the performance element.
	 * @return Element - Performance element, used in tracing the process.
	 */
	public Element getPerformance()
	{
		return m_Performance;
	}

	/**
	 * Sets the performance element.
	 * 
	 * @param e - Element to make the Performance element.
	 */
	public void setPerformance(Element e)
	{
		// A null argument keeps the current element.
		if(e != null)
			m_Performance = e;
	}
	
	/**
	 * Clears the performance element.
	 * <p>
	 * Generates a new performance element using the <code>DocumentFactory</code> 
	 */
	public void clearPerformance()
	{
		try
		{
			m_Performance =  DocumentFactory.getInstance().createElement("performance");
			m_PerfParent = null;
		}
		catch(Exception ex)
		{
			Log.getSingleton().log(ex, "DEInternal::clearPerformance");
		}
	}
	
	public Element getCurrentPerformanceParent()
	{
		Element retval = m_Performance;
		
		// With no current parent set, new elements go directly under the performance root.
		if(m_PerfParent != null)
			retval = m_PerfParent;
		
		return retval;
	}
	
	public void setCurrentPerformanceParent(Element e)
	{
		m_PerfParent = e;
	}
	
	/**
	 * Returns the Unique ID for this internal object .
	 * 
	 * @return - a String representation of this object's unique ID.
	 */
	public String getUniqueID()
	{
		if(m_UniqueID == null)
			m_UniqueID = generateUniqueID();
		
		return m_UniqueID;
	}

	/**
	 * Setter for the Unique ID
	 * 
	 * @param id A String representation of the unique ID
	 */
	public void setUniqueID(String id)
	{
		m_UniqueID = id;
	}

	/**
	 * Setter for the Unique ID
	 * 
	 * @param id An int representation of the unique ID
	 */
	public void setUniqueID(int id)
	{
		m_UniqueID = String.valueOf(id);
	}	
	
	/**
	 * call generatePerfElement(elementName,name,null)
	 */
	public synchronized Element generatePerfElement(String elementName, String name)
	{
		// The cast selects the String overload.
		return generatePerfElement(elementName,name, (String)null);
	}

	public synchronized Element generatePerfElement(String elementName, String name, int id)
	{
		return generatePerfElement(elementName,name, String.valueOf(id));
	}
	
	public synchronized Element generatePerfElement(String elementName, String name, String id)
	{
		// The new element becomes the current parent, so the next call nests under it.
		Element e = getCurrentPerformanceParent().addElement(elementName);
			
		e.addAttribute("name",name);
		
		if(id != null)
			e.addAttribute("id",id);
		
		setCurrentPerformanceParent(e);
		
		return e;
	}
	
	public void closePerfElement(Element e, long start, long stop)
	{
		// Elapsed time as passed in: start 1000 and stop 1250 give "250".
		e.addAttribute("time",String.valueOf(stop-start));
		
		setCurrentPerformanceParent(e.getParent());
	}
}
