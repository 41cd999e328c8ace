package com.milavik.de.contact.util;

import java.util.Vector;

/**
 * Holds the request information given to a multipart / mime request
 */
public class MultipartRequest
{
	//	DATA:   *************************************************************************************
	//	**************************************************************************************************
	
	//	The initial capacity of the parts vector
	private int m_iNumParts = 5;
	
	//	A vector of IMultipartSource's that make up the request
	private Vector m_vParts = new Vector(m_iNumParts);
	
	//	The mime boundary that is used for the request ( ----Part_<Hashcode> )
	private String m_strBoundary = new StringBuffer().append("----Part_").append(String.valueOf(this.hashCode())).toString();
	
	//	The start parameter of the content type
	private String m_strStart = "";
	
	//	PUBLIC METHODS:  **********************************************************************
	//	**************************************************************************************************
	/**
	 * Adds a given IMultipartSource to the vector of multipart requests (it's added to the end of the vector)
	 * @param	impsSource	The request that will be added to the vector
	 */
	public final void addPart(IMultipartSource impsSource)
	{
		// Parts are kept in the order added, and partAt indexes follow that order. Vector accepts
		// null, so a null part is stored and later returned by partAt.
		m_vParts.add(impsSource);
	}
	
	/**
	 * Returns the number of elements in the request vector
	 * @return	The number of elements in the request vector
	 */
	public final int partSize()
	{
		return m_vParts.size();
	}
	
	/**
	 * Retrieves an IMultipartSource from the vector at a given index
	 * @param	iIndex	The index of the IMultipartSource to retrieve
	 */
	public IMultipartSource partAt(int iIndex)
	{
		return (IMultipartSource)m_vParts.elementAt(iIndex);
	}
	
	/**
	 * returns the mime boundary of the request
	 * @return	The mime boundary of the request
	 */
	public final String getBoundary()
	{
		// Fixed when the object is built from its hashCode, so it never changes for this request.
		// For example, hashCode 12345 gives "----Part_12345".
		return m_strBoundary;
	}

	/**
	 * Sets the start parameter used in the content type
	 */
	public final void setStart(String strStart)
	{
		m_strStart = strStart;
	}

	/**
	 * Returns the start parameter used in the content type
	 * @return The start parameter of the request
	 */
	public final String getStart()
	{
		return m_strStart;
	}
	
	/**
	 * Returns the content type of the multipart request
	 * @return	The content type of the multipart request
	 */
	public final String getContentType()
	{
		StringBuffer sbReq = new StringBuffer(128);
		
		// Start is inserted as given, and an empty start yields start="". Example:
		// multipart/related; type="text/xml"; start="x"; boundary="----Part_12345".
		sbReq.append("multipart/related; type=\"text/xml\"; ").append("start=\"")
			.append(m_strStart).append("\"; boundary=\"").append(m_strBoundary).append("\"");
		
		return sbReq.toString();
	}
	
}
