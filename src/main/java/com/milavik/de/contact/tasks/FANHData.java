/*
 * Builds the fixed-width FANH header that goes in front of the common data area and the request
 * data in a packet. The constructor registers eighteen named fields with a ViewHelper, sizes a
 * space-filled char array from it, wraps that array in a ViewHelperBuffer and writes constant
 * defaults. The setters then assign single fields by name. getStringBuffer fills in the packet
 * length from the stored common and data lengths and returns a copy of the array, so callers set
 * those lengths before asking for it.
 */
package com.milavik.de.contact.tasks;

import com.milavik.de.contact.util.StrUtils;

public class FANHData
{
	// SYMBOLIC CONSTANTS
	public static final int FANH_HEADER_LENGTH = 	4 + 	// Project ID
													3 + 	// Header Version
													10 + 	// Packet Length
													3 + 	// Common Data Version
													5 + 	// Common Data Length
													3 + 	// Request / Response Data Version
													10 + 	// Request / Response Length
													13 + 	// Routing ID
													17 + 	// Transaction ID
													4 + 	// Return Code
													2 + 	// Reserved
													2 + 	// Reserved
													10 + 	// Source System
													50 + 	// Source Account ID
													10 + 	// Source Tag
													1 + 	// Duplicate/Link Transaction
													5 + 	// Host Time
													5; 		// Security Check Time

	// ATTRIBUTES
	private char[] m_caBuffer = null;
	private ViewHelper	m_ViewHelper = new ViewHelper ();
	private ViewHelperBuffer	m_ViewBuffer = null;
	private int m_iBufferSize = 0;
	/**
	 * Both lengths hold the last values passed to setDataLength and setCommonLength and stay 0
	 * until then, so an untouched header reports a packet length of just 157.
	 */
	private int m_iDataLength = 0;
	private int m_iCommonLength = 0;
	// CONSTRUCTORS
	public FANHData ()
	{
		m_ViewHelper.addParseElement("ProjectID", 4);
		m_ViewHelper.addParseElement("HeaderVersion", 3);
		m_ViewHelper.addParseElement("PacketLength", 10);
		m_ViewHelper.addParseElement("CommonVersion", 3);
		m_ViewHelper.addParseElement("CommonLength", 5);
		m_ViewHelper.addParseElement("DataVersion", 3);
		m_ViewHelper.addParseElement("DataLength", 10);
		m_ViewHelper.addParseElement("RoutingID", 13);
		m_ViewHelper.addParseElement("TransactionID", 17);
		m_ViewHelper.addParseElement("ReturnCode", 4);
		m_ViewHelper.addParseElement("Reserved1", 2);
		m_ViewHelper.addParseElement("Reserved2", 2);
		m_ViewHelper.addParseElement("SourceSystem", 10);
		m_ViewHelper.addParseElement("SourceAccount", 50);
		m_ViewHelper.addParseElement("SourceTag", 10);
		m_ViewHelper.addParseElement("LinkTxn", 1);
		m_ViewHelper.addParseElement("HostTime", 5);
		m_ViewHelper.addParseElement("SecurityChkTime", 5);

		// The size is read only after every field is registered, so any new field must be added
		// above this call or it will not fit in the array.
		m_iBufferSize = m_ViewHelper.getBufferSize(0);
		m_caBuffer = new char[m_iBufferSize];

		// Any field never assigned stays as spaces in the output.
		for (int i=0; i<m_iBufferSize; i++)
		{
			m_caBuffer[i] = ' ';
		}

		m_ViewBuffer = new ViewHelperBuffer(m_caBuffer, m_iBufferSize, m_ViewHelper);
		initFields();
	}

	// PRIVATE HELPER FUNCTIONS
	private final void initFields()
	{
		m_ViewBuffer.addAssignment("ProjectID", "FANH", 0);
		m_ViewBuffer.addAssignment("HeaderVersion", "002", 0);
		m_ViewBuffer.addAssignment("CommonVersion", "001", 0);
		// setCommonLength overwrites this default, while RoutingID, TransactionID, the source
		// fields and the other lengths stay blank until their setters run.
		m_ViewBuffer.addAssignment("CommonLength", "002", 0);
		m_ViewBuffer.addAssignment("DataVersion", "001", 0);
		m_ViewBuffer.addAssignment("ReturnCode", "0000", 0);
		m_ViewBuffer.addAssignment("Reserved1", "00", 0);
		m_ViewBuffer.addAssignment("Reserved2", "00", 0);
		m_ViewBuffer.addAssignment("LinkTxn", "N", 0);
	}

	// ACCESS FUNCTIONS
	public final void setRoutingID(String strValue)
	{
		m_ViewBuffer.addAssignment("RoutingID", strValue, 0);
	}

	public final void setTransactionID(String strValue)
	{
		m_ViewBuffer.addAssignment("TransactionID", strValue, 0);
	}

	public final void setSourceSystemID(String strValue)
	{
		m_ViewBuffer.addAssignment("SourceSystem", strValue, 0);
	}

	public final void setSourceAccountID(String strValue)
	{
		m_ViewBuffer.addAssignment("SourceAccount", strValue, 0);
	}

	public final void setPacketLength(int length)
	{
		String strValue = StrUtils.padLeading(String.valueOf(length), '0', 10);
		m_ViewBuffer.addAssignment("PacketLength", strValue, 0);
	}

	public final void setCommonLength(int length)
	{
		String strValue = StrUtils.padLeading(String.valueOf(length), '0', 5);
		m_ViewBuffer.addAssignment("CommonLength", strValue, 0);
		m_iCommonLength = length;
	}

	public final void setDataLength(int length)
	{
		String strValue = StrUtils.padLeading(String.valueOf(length), '0', 10);
		m_ViewBuffer.addAssignment("DataLength", strValue, 0);
		m_iDataLength = length;
	}

	public final StringBuffer getStringBuffer()
	{
		// Example: a common length of 40 and a data length of 200 give 40 + 200 + 157 = 397, which
		// is written into PacketLength first, so each call also changes the header.
		int length = m_iCommonLength + m_iDataLength + FANH_HEADER_LENGTH;
		setPacketLength(length);
		// new String copies the array, so later setter calls leave a buffer that was already
		// returned unchanged.
		String strValue = new String(m_caBuffer);
		return new StringBuffer(strValue);
	}

}
