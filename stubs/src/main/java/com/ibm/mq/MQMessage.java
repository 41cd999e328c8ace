// Stand-in for the IBM MQ client's message, which can't be had here: the message's bytes (strings
// as UTF-8), read and written at a cursor, with its correlation id and format.
package com.ibm.mq;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class MQMessage
{
	public byte[]	correlationId = new byte[24];
	public String	format = "        ";

	private byte[]	m_data = new byte[0];
	private int		m_iCursor = 0;

	public void writeString(String str)
	{
		byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
		byte[] data = Arrays.copyOf(m_data, Math.max(m_data.length, m_iCursor + bytes.length));

		System.arraycopy(bytes, 0, data, m_iCursor, bytes.length);
		m_data = data;
		m_iCursor += bytes.length;
	}

	/**
	 * The message's length in bytes.
	 */
	public int getMessageLength()
	{
		return m_data.length;
	}

	/**
	 * Reads up to iLength characters from the cursor on, and moves the cursor past them.
	 */
	public String readString(int iLength)
	{
		String str = new String(m_data, m_iCursor, m_data.length - m_iCursor, StandardCharsets.UTF_8);

		str = str.substring(0, Math.min(iLength, str.length()));
		m_iCursor += str.getBytes(StandardCharsets.UTF_8).length;
		return str;
	}

	/**
	 * Gives target this message's content, correlation id and format, with its cursor at the start.
	 */
	void copyTo(MQMessage target)
	{
		target.m_data = m_data.clone();
		target.m_iCursor = 0;
		target.correlationId = correlationId.clone();
		target.format = format;
	}
}
