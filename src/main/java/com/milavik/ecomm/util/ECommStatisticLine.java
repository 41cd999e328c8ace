package com.milavik.ecomm.util;

/**
 * The times of one hit's phases, in milliseconds from the start of the hit.
 */
public class ECommStatisticLine
{
	private long m_lStart = System.currentTimeMillis();
	private long m_lEndOfInit = -1;
	private long m_lStartOfFormData = -1;
	private long m_lStartOfData = -1;
	private long m_lStartOfResponse = -1;

	public void setEndOfECommInit()
	{
		m_lEndOfInit = System.currentTimeMillis();
	}

	public void setStartOfECommFormData()
	{
		m_lStartOfFormData = System.currentTimeMillis();
	}

	public void setStartOfECommData()
	{
		m_lStartOfData = System.currentTimeMillis();
	}

	public void setStartOfECommStartResponse()
	{
		m_lStartOfResponse = System.currentTimeMillis();
	}

	private String since(long lTime)
	{
		return (lTime < 0) ? "-" : String.valueOf(lTime - m_lStart);
	}

	/**
	 * "init|formData|data|response|total" in ms; "-" for a phase not reached.
	 */
	public String toString()
	{
		return since(m_lEndOfInit) + "|" + since(m_lStartOfFormData) + "|" + since(m_lStartOfData) + "|"
				+ since(m_lStartOfResponse) + "|" + since(System.currentTimeMillis());
	}
}
