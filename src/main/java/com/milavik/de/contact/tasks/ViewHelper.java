package com.milavik.de.contact.tasks;

import java.util.Vector;

/**
* This Class is used to hold information about a view template so that the actual parsing logic is independent
* of the data structures being used.
*/
public class ViewHelper
{
	/**
	 * Fixed-area offsets count from the start of the data. Repeat-area offsets restart at 0 and
	 * count from the start of one repeat.
	 */
	private int								m_iOffset;						// next offset to use for parsing
	private int								m_iFixedLength;					// length of fixed area
	private int								m_iRepeatLength;				// length of repeat area
	private int								m_iPos;							// current position in Elements
	private boolean							m_fRepeat;						// repeat area defined
	private Vector					        m_vElements;					// list of elements 

  /**
   * Default constructor that sets all data members to 0 except the vector
   *
   */
	public ViewHelper()
	{
		m_iOffset		= 0;
		m_iFixedLength	= 0;
		m_iRepeatLength	= 0;
		m_iPos			= 0;
		m_fRepeat		= false;
		// Initial capacity is 200, growing by 5.
		m_vElements	= new Vector(200, 5);
	}

  /**
   * Adds an element to the vector of elements.  The element is given index 0.
   *
   * @param p_str The name of the data field.
   * @param p_iLen The length of the fixed length string to use.
   * @return TRUE if element added, FALSE otherwise.
   */
	public final boolean addParseElement(String p_str, int p_iLen)
	{ 
		// A zero or negative length is still recorded but adds nothing to the lengths or the
		// offset, so the element shares its offset with the next one. Example: A(10) and B(5) get
		// offsets 0 and 10, giving a fixed length of 15. After setRepeatArea, C(4) gets offset 0
		// and a repeat length of 4.
		ViewElement elem = new ViewElement();
		// Track length
		if (p_iLen > 0)
		{
			if (m_fRepeat == true)
				m_iRepeatLength	+= p_iLen;
			else
				m_iFixedLength	+= p_iLen;
		}
		//
		elem.m_strName	= p_str;
		elem.m_iLength	= p_iLen;
		elem.m_iIndex	= 0;
		elem.m_iOffset	= m_iOffset;
		elem.m_fRepeat	= m_fRepeat;
		//
		m_vElements.addElement(elem);
		//	Add up running total offset
		if (p_iLen > 0)
			m_iOffset		+= p_iLen;
		//
		return(true);
	}

  /**
   * Adds an element to the vector of elements.  The element takes the given index.
   *
   * @param p_str The name of the data field.
   * @param p_iLen The length of the fixed length string to use.
   * @param p_iIndex The index into the data that this element takes.
   * @return TRUE if element added, FALSE otherwise.
   */
	public final boolean addParseElement(String p_str, int p_iLen, int p_iIndex)
	{ 
		// Same bookkeeping as the two-argument form; only the stored index differs.
		ViewElement elem = new ViewElement();
		// Track length
		if (p_iLen > 0)
		{
			if (m_fRepeat == true)
				m_iRepeatLength	+= p_iLen;
			else
				m_iFixedLength	+= p_iLen;
		}
		//
		elem.m_strName	= p_str;
		elem.m_iLength	= p_iLen;
		elem.m_iIndex	= p_iIndex;
		elem.m_iOffset	= m_iOffset;
		elem.m_fRepeat	= m_fRepeat;
		//
		m_vElements.addElement(elem);
		//	Add up running total offset
		if (p_iLen > 0)
			m_iOffset	+= p_iLen;
		//
		return(true);
	}

  
  /**
   * Marks the start of the repeat area of the view.  It sets the flag m_fRepeat to TRUE
   * and resets the offset and the repeat length.
   *
   * @return TRUE if repeat area set
   */
	public final boolean setRepeatArea()
	{
		// Only the first call starts the repeat area; later calls return false and reset nothing.
		// The area is never ended, so every element added afterwards belongs to the repeat.
		boolean fRetVal = false;
		//	If all conditions are right define the repeat area
		if (m_fRepeat == false)
		{
			m_fRepeat		= true;
			fRetVal			= true;
			m_iOffset		= 0;
			m_iRepeatLength	= 0;
		}
		//
		return(fRetVal);
	}

  /**
   * This method allows you to retrieve info about the current element pointed
   * to by the data member m_iPos.  If the position is invalid, this returns
   * null.
   *
   * @return the current ViewElement if the index is valid, null otherwise
   */
	public final ViewElement getElementAtCurrPos()
	{
		ViewElement elem = null;
		if (isPositionValid())
		{
			elem = (ViewElement) m_vElements.get(m_iPos);
		}
		return(elem);
	}

  /**
   * This returns the parse element with the field name passed in as a parameter
   * 
   * @param p_str The field name of the ViewElement object to return
   * @return The ViewElement whose name is p_str if found, null otherwise
   */
	public final ViewElement getElement(String p_str)
	{
		ViewElement elem = null;
		for (int i = 0; i < m_vElements.size(); i++)
		{
			elem = (ViewElement) m_vElements.get(i);
			// The first element with a matching name wins; an element with a null name throws
			// NullPointerException here.
			if (elem.m_strName.equals(p_str))
				break;
			else
				elem = null;
		}
		return(elem);
	}
	
  /**
   * This method returns the length of the fixed part of the string
   * 
   * @return the length of the fixed part of the string
   */
	public final int getFixedLength()
	{
		return(m_iFixedLength);
	}

  /**
   * This method returns the length of the repeat part of the string
   * 
   * @return the length of the repeat part of the string
   */
	public final int getRepeatLength()
	{
		return(m_iRepeatLength);
	}
	/**
     * Returns the amount to allocate to a buffer for a repeat.
     * 
     * @param p_iRepeats Number of times you want to repeat the repeat area
     * @return The length of the fixed length of the string plus the length of p_iRepeats trips through the repeat part
     */
	public final int getBufferSize(int p_iRepeats)
	{
		// Example: fixed 15, repeat 4 and 3 repeats give 15 + 12 = 27.
		return(m_iFixedLength + (p_iRepeats * m_iRepeatLength));
	}
	
  /**
   * The number of repeats for a given size data
   * 
   * @param p_iSize The size of the data being parsed in bytes
   * @return The number of repeats, or -1 if the data is not longer than the fixed part or the repeat length is 0
   */
	public final int numOfRepeats(int p_iSize)
	{
		int iRepeats = 0;
		// Integer division drops a partial repeat: size 25, fixed 15, repeat 4 gives 10 / 4 = 2.
		// Data of exactly the fixed length gives -1, not 0.
		int iRepeatSize = p_iSize - m_iFixedLength;
		if (iRepeatSize <= 0)
		{
			iRepeats = -1;
		}
		else
		{
			if (m_iRepeatLength == 0)
				iRepeats = -1;	// divide by zero protection
			else
			{
				iRepeats = iRepeatSize / m_iRepeatLength;
			}
		}
		return(iRepeats);	// return the number of repeat fields that there are
	}

  /**
   * Sets the current index to the first element in the list
   * 
   * @return always TRUE
   */
	public final boolean setToFirst()
	{
		m_iPos	= 0;
		return(true);
	}

  /**
   * Increments the m_iPos member variable to the next position.
   * 
   * @return true is returned
   */
	public final boolean moveToNextElement()
	{
		// There is no bounds check; the position may move past the end, which isPositionValid then
		// reports.
		m_iPos++;	// goto next element 
		return(true);
	}
	
  /**
   * This is a convenience method that gets the current element and moves the 
   * position chain to the next element in one shot
   * 
   * @return the current element's name field
   */
	public final String getNextElement()
	{
		ViewElement viewElemThis = null;
		// There is no bounds check: past the end, Vector.get throws
		// ArrayIndexOutOfBoundsException, so check isPositionValid first.
		viewElemThis = (ViewElement) m_vElements.get(m_iPos);
		m_iPos++;	// goto next element 
		return(viewElemThis.m_strName);	// return the element's name
	}

  /**
   * This method sets the class for parsing to the first element who has the property
   * that m_fRepeat == true.
   * 
   * @return TRUE if the first element in the repeat area found, FALSE otherwise
   */
	public final boolean setToFirstRepeat()
	{
		ViewElement viewElem = null;
		boolean fRetVal = setToFirst();	// set to first fixed element
		//	If that was good, continue on....
		if (fRetVal == true)
		{
			// When no repeat element exists, the loop leaves m_iPos at the element count, which is
			// an invalid position.
			fRetVal = false;
			// go through the list of elements until we find the first repeat element
			while (isPositionValid())
			{
				// get the current element
				viewElem = (ViewElement) m_vElements.get(m_iPos);
				//
				if (viewElem.m_fRepeat == true)
				{
					fRetVal = true;	// indicate success
					break;		// escape from loop
				}
				else
				{
					moveToNextElement();	// try another
				}
			}
		}
		// return status
		return(fRetVal);
	}

  /**
   * Checks to see if the data member m_iPos is valid.
   * 
   * @return TRUE if the m_iPos member variable is a valid position, FALSE otherwise
   */
	public final boolean isPositionValid()
	{
		boolean fRetVal = false;
		if ((m_iPos >= 0) && (m_iPos < m_vElements.size()))
			fRetVal = true;
		else
			fRetVal = false;
		return(fRetVal);
	}
}
