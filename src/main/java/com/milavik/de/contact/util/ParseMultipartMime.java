package com.milavik.de.contact.util;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 *	Parses a multipart/form-data request into an XML document of its parts
 */
public class ParseMultipartMime
{
	//	CLASS DATA:	*************************************************************************************
	//	**************************************************************************************************
	private static final String LINE_END = "\r\n";
	/**
	 * Null until parse runs. Each parse replaces it.
	 */
	private StringBuffer m_sbXML			= null;

	//	PUBLIC METHODS:  **********************************************************************
	//	**************************************************************************************************
	public int parse(String strRequest, String strContentType)
	{
		int iRes = 0;
		int iCurrIndex = 0;
		String strMimeType = "";
		String strBoundary = "";
		String strParmLine = "";
		int iStart = 0;
		int iNumParms = 0;

		System.out.println("START:");
		System.out.println(strRequest);
		System.out.println("END:");

		m_sbXML = new StringBuffer(2048);
		m_sbXML.append("<MultipartMime><parts>");

		try
		{
			// Without a ';' the mime type stays empty, so the request is treated as not form-data
			// and the boundary stays empty.
			if( (iCurrIndex = strContentType.indexOf(';')) >= 0 )
				strMimeType = strContentType.substring(0, iCurrIndex);

			if( ! strMimeType.equalsIgnoreCase("multipart/form-data") )
			{
				//not mime, or not supported mime type
				System.out.println("Not multipart form data");
			}
			else
			{
				//get boundary
				strParmLine = strContentType.substring(iCurrIndex + 1, strContentType.length());
				// The boundary is the value after "boundary=", without quotes or following
				// parameters. For example, "multipart/form-data; boundary=abc" gives "abc".
				iStart = strParmLine.indexOf("boundary=") + 9;
				strBoundary = strParmLine.substring(iStart, strParmLine.length());
				if( strBoundary.indexOf(';') >= 0 )
					strBoundary = strBoundary.substring(0, strBoundary.indexOf(';'));
				strBoundary = strBoundary.trim();
				if( strBoundary.length() > 1 && strBoundary.startsWith("\"") && strBoundary.endsWith("\"") )
					strBoundary = strBoundary.substring(1, strBoundary.length() - 1);
			}

			System.out.println("Boundary: " + strBoundary);
			System.out.println("Number of Parts: " + getPartCount(strRequest, strBoundary) );

			for (int i = 1; strBoundary.length() > 0 && i <= getPartCount(strRequest, strBoundary); i++)
			{
				int iStartXML = 0;
				int iEndXML = 0;
				String strPart = "";

				//get the part between the boundaries
				strPart = getPart(strRequest, strBoundary, i);

				//remove DOCTYPE tag if it is in this part
				if( (iStartXML = strPart.indexOf("<!DOCTYPE")) != -1)
				{
					iEndXML = strPart.indexOf(">", iStartXML);
					strPart = strPart.substring(0, iStartXML) + strPart.substring(iEndXML + 1);
				}

				//take out Content Disposition part
				if( (iStartXML = strPart.indexOf("Content-Disposition:")) != -1)
				{
					iEndXML = strPart.indexOf(LINE_END, iStartXML);
					strPart = strPart.substring(0, iStartXML) + strPart.substring(iEndXML);
				}

				//remove XML tag if it is in this part
				if( (iStartXML = strPart.indexOf("<?xml") ) != -1)
				{
					iEndXML = strPart.indexOf(">", iStartXML);
					strPart = strPart.substring(0, iStartXML) + strPart.substring(iEndXML + 1);
				}

				m_sbXML.append("<part>").append( strPart ).append("</part>");
			}

			m_sbXML.append("</parts></MultipartMime>");


		}
		catch (Exception e)
		{
			System.out.println("Error #" + e.getMessage() + "#");
			m_sbXML.append("</parts></MultipartMime>");
			iRes = -1;
		}

		// Returns 0, or -1 if parsing failed; errors are printed.
		return iRes;
	}

	/**
	 * Counts occurrences of "--" plus the boundary, minus one. The closing "--abc--" also matches,
	 * so two parts give 3 matches and a count of 2.
	 */
	private int getPartCount(String strRequest, String strBoundary)
	{
		int iStart = 0;
		int iCount = 0;
		String strSearch = new StringBuffer().append("--").append(strBoundary).toString();

		while( (iStart = strRequest.indexOf(strSearch, iStart)) != -1)
		{
			iStart += strSearch.length();
			iCount += 1;
		}

		//if it is in multipart form, then there is at least 1 part, so boundary will be in there twice inclusive
		//so subtract by 1
		iCount--;

		return iCount;		
	}

	private String getPart(String strRequest, String strBoundary, int iCount)
	{
		String strPart = "";
		int iCurrCount = 0;
		int iStart = 0;
		int i = 0;
		String strSearch = null;

		strSearch = new StringBuffer().append("--").append(strBoundary).toString();

		// Moves past the iCount-th delimiter. The part ends before the CRLF that precedes the next
		// delimiter. With fewer delimiters an empty string is returned.
		while (iCurrCount < iCount && (iStart = strRequest.indexOf(strSearch, iStart)) != -1)
		{
			iStart += strSearch.length();
			iCurrCount += 1;
		}

		if (iCurrCount == iCount)
			strPart = strRequest.substring(iStart, strRequest.indexOf(strSearch, iStart) - LINE_END.length());

		return strPart;
	}

	public String getXML()
	{
		return m_sbXML.toString().trim();
	}

	/**
	 *	The main drive for the class
	 */
	public static void main(String [] astrArgs)
	{
		try 
		{ 
			FileReader frConfFile = new FileReader(astrArgs[0]); 
				
			BufferedReader brReader = new BufferedReader(frConfFile, 32768); 
					
			String strLine = brReader.readLine();
			ParseMultipartMime pmmParse = new ParseMultipartMime();
			String strRequest = "";
					
			// readLine drops line terminators, so each line gets CRLF back: parse finds the end of the
			// Content-Disposition line by it.
			while(strLine != null) 
			{ 
				strRequest = new StringBuffer().append(strRequest).append(strLine).append(LINE_END).toString();
				strLine = brReader.readLine(); 
			}

			// Uses a fixed content type, so the file must use this boundary.
			pmmParse.parse(strRequest, "multipart/form-data; boundary=this-is-my-test-boundary-sadfrt4");
			System.out.println(pmmParse.getXML());
		}
		catch(Exception e) 
		{ 
			System.out.println(
					new StringBuffer().append("Exception caught parsing log file: ").append(e.toString()).toString());
		}
	}
}
