package com.milavik.ecomm.util;

/**
 * One exchange with the TA2000 host. The request is the FANH header, the common data area and
 * the request data, sent one after the other. The reply comes back in the same framing: a
 * 157-character FANH header whose PacketLength field (offset 7, 10 digits) gives the length of
 * the whole reply, whose CommonLength field (offset 20, 5 digits) gives the length of the common
 * data area that follows it, and whose ReturnCode field (offset 68, 4 digits) is the host's
 * return code. What follows the common data area is the response data.
 */
public class FanhSocketData
{
	public static final int	HEADER_LENGTH = 157;

	static final int		PACKET_LENGTH_OFFSET = 7;
	static final int		COMMON_LENGTH_OFFSET = 20;
	static final int		RETURN_CODE_OFFSET = 68;

	private StringBuffer	m_sbRequest = null;
	private int				m_iTimeoutLength = 0;
	private int				m_iReturnCode = 0;

	public FanhSocketData(StringBuffer sbHeader, StringBuffer sbCommon, StringBuffer sbData)
	{
		m_sbRequest = new StringBuffer(sbHeader.toString()).append(sbCommon).append(sbData);
	}

	/**
	 * Seconds to wait for the reply; 0 waits as long as it takes.
	 */
	public void setTimeoutLength(int iSeconds)
	{
		m_iTimeoutLength = iSeconds;
	}

	/**
	 * The ReturnCode of the reply's FANH header (0 is success).
	 */
	public int getReturnCode()
	{
		return m_iReturnCode;
	}

	final StringBuffer getRequest()
	{
		return m_sbRequest;
	}

	final int getTimeoutLength()
	{
		return m_iTimeoutLength;
	}

	/**
	 * Length of the whole packet, read from a FANH header.
	 */
	static int getPacketLength(String strHeader)
	{
		return Integer.parseInt(strHeader.substring(PACKET_LENGTH_OFFSET, PACKET_LENGTH_OFFSET + 10).trim());
	}

	/**
	 * Takes the reply (header and the rest of the packet), keeps its return code and gives back
	 * the response data after the common data area.
	 */
	final StringBuffer setReply(String strHeader, String strRest)
	{
		int iCommonLength = Integer.parseInt(strHeader.substring(COMMON_LENGTH_OFFSET, COMMON_LENGTH_OFFSET + 5).trim());

		m_iReturnCode = Integer.parseInt(strHeader.substring(RETURN_CODE_OFFSET, RETURN_CODE_OFFSET + 4).trim());
		return new StringBuffer(strRest.substring(iCommonLength));
	}
}
