package com.milavik.de.contact.tasks;

/**
* This Class is basically a data structure class that is used to hold a single element of a view template.
*/
public class ViewElement
{
	// ------- Data Items	
	public String					m_strName;							// element name
	public int						m_iLength;							// length
	/**
	 * For repeat-area elements this is relative to the start of one repeat, since ViewHelper
	 * restarts offsets at 0 there.
	 */
	public int						m_iOffset;							// offset in view
	public boolean					m_fRepeat;							// TRUE if part of repeat area
	/**
	 * ViewHelper sets this to 0 unless an index is given.
	 */
	public int						m_iIndex;							// index of where to place value on input

  /**
   * Constructor that initializes all data members to initial values.
   *
   */
	public ViewElement()
	{
		m_iLength	= 0;
		m_iOffset	= 0;
		m_iIndex	= 0;
		m_fRepeat	= false;
	}
  /**
   * Constructor that initializes all data members to the values of the ViewElement passed in.
   * This acts like a copy constructor.
   *
   * @param p_elemSrc The ViewElement to copy.
   *
   */
	public ViewElement(ViewElement	p_elemSrc)					// pointer to data to read
	{
		// Field-by-field copy; a null source throws NullPointerException.
		m_strName	= p_elemSrc.m_strName;
		m_iLength	= p_elemSrc.m_iLength;
		m_iOffset	= p_elemSrc.m_iOffset;
		m_iIndex	= p_elemSrc.m_iIndex;
		m_fRepeat	= p_elemSrc.m_fRepeat;
	}

}
