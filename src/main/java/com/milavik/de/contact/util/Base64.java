package com.milavik.de.contact.util;

//----------------------------------------------------------------------
// Base64 Decode Function.
//----------------------------------------------------------------------
public class Base64
{
	public static final char	SKIP								= (char)177;	// 1011 0001
	public static final char	BAD									= (char)277;
	public static final char	END									= (char)100;	// end of data marker
	


	public static final int DW_B64_STATE_0              = 0;
	public static final int DW_B64_STATE_1              = 1;
	public static final int DW_B64_STATE_2              = 2;
	public static final int DW_B64_STATE_3              = 3;
	public static final int DW_B64_STATE_OUTPUT_CRLF    = 4;
	public static final int DW_B64_STATE_OUTPUT_LF      = 5;
	public static final int DW_B64_STATE_OUTPUT_EQ_EQ   = 6;
	public static final int DW_B64_STATE_OUTPUT_EQ      = 7;
	public static final int DW_B64_STATE_DONE           = 8;

	private static char base64Map[] =
		{
		BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, SKIP, SKIP, BAD, BAD, SKIP, BAD, BAD,	// 0x00
		BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD,	// 0x10
		SKIP, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, 62, BAD, BAD, BAD, 63,	// 0x20
		52, 53, 54, 55, 56, 57, 58, 59, 60, 61, BAD, BAD, BAD, END, BAD, BAD,	// 0x30
		BAD, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14,	// 0x40
		15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, BAD, BAD, BAD, BAD, BAD,	// 0x50
		BAD, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40,	// 0x60
		41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, BAD, BAD, BAD, BAD, BAD,	// 0x70
		BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD,	// 0x80
		BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD,	// 0x90
		BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD,	// 0xA0
		BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD,	// 0xB0
		BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD,	// 0xC0
		BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD,	// 0xD0
		BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD,	// 0xE0
		BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD, BAD	// 0xF0
		 };

	// State information.
	private                     int		m_iState            = 0;
	private                     int		m_iLastByte         = 0;

//-----------------------------------------------------------------------
// Decode the passed in Base 64 data string.
//-----------------------------------------------------------------------
public String decode(String strInput, int iLen)
{
	StringBuffer											cvtBuffer = null;
	String												cvtString = null;
	int													iIdx = 0;
	int													iOut = 0;
	int													iMaxBytes = 0;

	int													tCode = 0;
	char													cChar;
	char													cCode;

	iMaxBytes = iLen * 2;
	cvtBuffer = new StringBuffer(iLen * 2);
	start();
	while (iIdx < iLen && iOut < iMaxBytes)
	{
		// Grab the next byte and convert it to Base 64.
		cChar = strInput.charAt(iIdx++);
		cCode = base64Map[(int)cChar];

		if ((cCode & 0xC0) == 0)
		{
			// Process the code.
			switch (m_iState)
			{
			case DW_B64_STATE_0:
				m_iState = DW_B64_STATE_1;
				break;

			case DW_B64_STATE_1:
				m_iState = DW_B64_STATE_2;
				tCode = (m_iLastByte << 2) + (cCode >> 4);
				if (tCode > 255)
					tCode = 0;
				cvtBuffer.append((char)tCode);
				iOut++;
				break;

			case DW_B64_STATE_2:
				m_iState = DW_B64_STATE_3;
				tCode = (m_iLastByte << 4) + (cCode >> 2);
				if (tCode > 255)
					tCode = 0;
				cvtBuffer.append((char)tCode);
				iOut++;
				break;

			case DW_B64_STATE_3:
				m_iState = DW_B64_STATE_0;
				tCode = (m_iLastByte << 6) + cCode;
				if (tCode > 255)
					tCode = 0;
				cvtBuffer.append((char)tCode);
				iOut++;
				break;

			default:
				break;
			}

			// Remember the last code.
			m_iLastByte = cCode;
		}

		// The byte we received was NOT convertable to Base64.
		else
		{
			switch (cCode)
			{
			case SKIP:
				break;

			case BAD:
				break;		// odd characters in string.

			case END:
				m_iState = DW_B64_STATE_DONE;
				cvtBuffer.append((char)0);
				cvtString = convertString(cvtBuffer.toString());

				return cvtString;
			}
		}
	}
	cvtBuffer.append((char)0);
	cvtString = convertString(cvtBuffer.toString());

	return cvtString;
}

//----------------------------------------------------------------------
// Initialize for a Base64 Decode function. There should be no partial
// string from another source. This method should be called before the
// start of any Base64 Decode session.
//----------------------------------------------------------------------
private void start()
{
	m_iState = DW_B64_STATE_0;
	m_iLastByte = 0;
}

//----------------------------------------------------------------------
// Convert the passed in string from Little Endian to Big Endian format.
//----------------------------------------------------------------------
private String convertString(String strToCvt)
{
	String											strForeign = null;
	byte[]											bBytes = null;

	bBytes = strToCvt.getBytes();

	try
	{
		strForeign = new String(bBytes, "UTF-16LE");
	}
	catch (Exception e)
	{
		System.out.println("Exception: " + e.getMessage());
		strForeign = "";
	}
	bBytes = null;

	return strForeign;
}

}	// End Base64 Function.
