package com.milavik.de.contact.util;

import java.math.BigDecimal;
import java.sql.Date;

/**
 * Parm
 * Holds a typed parameter value
 */
public class Parm
{
	//	Variables
	private int m_iType = 0;
	/**
	 * Only the field matching the constructor used is set, and the rest keep their defaults (null,
	 * 0 or false). The getters never check m_iType, so reading the wrong one gives the default.
	 */
	private String m_strValue = null;
	private int m_iValue = 0;
	private byte [] m_bArray = null;
	private boolean m_fOutParam = false;
	private float m_fltValue = 0;
	private Date m_dtValue = null;
	private long m_lValue = 0;
	private BigDecimal m_bdValue = null;


	/**
	 * Effects: Constructor,
	 * Modifies: none
	 */
	public Parm(int iType,String strValue)
	{
		m_iType = iType;
		m_strValue = strValue;
	}

	/**
	 * Effects: Constructor,
	 * Modifies: none
	 */
	public Parm(int iType,int iValue)
	{
		m_iType = iType;
		m_iValue = iValue;
	}

	/**
	 * Effects: Constructor,
	 * Modifies: none
	 */
	public Parm(int iType,byte [] bArray)
	{
		m_iType = iType;
		m_bArray = bArray;
	}

	/**
	 * Effects: Constructor,
	 * Modifies: none
	 */
	public Parm(int iType,Date dValue)
	{
		m_iType = iType;
		m_dtValue = dValue;
	}

	/**
	 * Effects: Constructor,
	 * Modifies: none
	 */
	public Parm(int iType,float flValue)
	{
		m_iType = iType;
		m_fltValue = flValue;
	}

	/**
	 * Effects: Constructor,
	 * Modifies: none
	 */
	public Parm(int iType,long lValue)
	{
		// Overloads are chosen at compile time: Parm(t, 5) picks the int constructor and Parm(t,
		// 5L) this one. A double argument matches no constructor.
		m_iType = iType;
		m_lValue = lValue;
	}


	/**
	 * Effects: Constructor,
	 * Modifies: none
	 */
	public Parm(int iType,BigDecimal bdValue)
	{
		m_iType = iType;
		m_bdValue = bdValue;
	}

	/**
	 * Effects: returns the type of the parameter
	 * Modifies: nothing
	 */
	public int getType()
	{
		return m_iType;
	}

	/**
	 * Effects: returns the int value of the parameter
	 * Modifies: nothing
	 */
	public int getInt()
	{
		return m_iValue;
	}

	/**
	 * Effects: returns the long value of the parameter
	 * Modifies: nothing
	 */
	public long getBigInt()
	{
		return m_lValue;
	}

	/**
	 * Effects: returns a string value of the parameter
	 * Modifies: nothing
	 */
	public String getString()
	{
		return m_strValue;
	}

	/**
	 * Effects: returns the binary value of the parameter
	 * Modifies: nothing
	 */
	public byte [] getBinary()
	{
		return m_bArray;
	}

	/**
	 * Effects: returns whether input or output parameter
	 * Modifies: nothing
	 */
	public boolean getOutParameter()
	{
		return m_fOutParam;
	}

	/**
	 * Effects: sets whether input or output parameter
	 * Modifies: the output parameter flag
	 */
	public void setOutParameter(boolean fOutParam)
	{
		// The flag is independent of the constructor used and defaults to false.
		m_fOutParam = fOutParam;
	}

	/**
	 * Effects: returns the float value of the parameter
	 * Modifies: nothing
	 */
	public float getFloat()
	{
		return m_fltValue;
	}

	/**
	 * Effects: returns the date value of the parameter
	 * Modifies: nothing
	 */
	public Date getDate()
	{
		return m_dtValue;
	}

	/**
	 * Effects: returns the big decimal value of the parameter
	 * Modifies: nothing
	 */
	public BigDecimal getBigDecimal()
	{
		return m_bdValue;
	}

	/**
	 * Effects: returns the CLOB text value of the parameter
	 * Modifies: nothing
	 */
	public String getClob()
	{
		// Returns the same field as getString, so Parm(int, String) serves both string and CLOB
		// values.
		return m_strValue;
	}

}
