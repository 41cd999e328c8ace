package com.milavik.de.contact.util;

import com.dstawd.ecomm.util.StorageUtils;
import com.milavik.deloader.DELoader2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.dom4j.Element;

/**
 *	Holds part of a multipart / mime request
 */
public class MultipartSource implements IMultipartSource
{
	//	STATIC DATA:    *************************************************************************************
	//	**************************************************************************************************

	static final String CLASS_NAME = "com.milavik.de.contact.util.MultipartSource";

	//	DATA:   *************************************************************************************
	//	**************************************************************************************************

	//	The XML dom object that this part of the multipart request represents
	private Element m_nodePart = null;

	//	CONSTRUCTORS:  **********************************************************************************
	//	**************************************************************************************************

	/**
	 * Constructor
	 * @param	part	A dom part of the whole request
	 */
	public MultipartSource(Element part)
	{
		// The element is stored as given. The getters and getByteArray read its child elements on
		// every call.
		m_nodePart = part;
	}

	//	GETTERS:    *********************************************************************************
	//	**************************************************************************************************
	
	/**
	 * Returns the content type of the part represented by m_nodePart
	 * @return	The content type for the part
	 */
	public String getContentType()
	{
		// dom4j elementText returns null when the named child is absent, so these getters can
		// return null.
		return m_nodePart.elementText("contentType");
	}
	
	/**
	 * Returns the content id of the part represented by m_nodePart
	 * @return	The content id of the part
	 */
	public String getContentID()
	{
		return m_nodePart.elementText("contentID");
	}

	/**
	 * Returns the content location of the part represented by m_nodePart
	 * @return	The content location of the part
	 */
	public String getContentLocation()
	{
		return m_nodePart.elementText("contentLocation");
	}

	//	METHODS:   ***********************************************************************************
	//	**************************************************************************************************

	/**
	 * Returns an InputStream constructed from the array returned from getByteArray
	 * @return	An InputStream constructed from the array returned from getByteArray
	 */
	public InputStream getInputStream()
		throws IOException
	{
		return new ByteArrayInputStream(getByteArray());
	}

	/**
	 * Returns a byte array representation of this part
	 * @return	This byte array representation of this part
	 */
	public byte[] getByteArray()
	{
		Element nodeData = null;
		byte[] baRet = null;

		if (DELoader2.getLogger().isOn(2))
			DELoader2.getLogger().log(2, CLASS_NAME, "getByteArray()", "MultipartSource.getByteArray()");

		// Checked in order body, image, attachment, and the first one present wins. If none is
		// present, null is returned.
		if ((nodeData = (Element)m_nodePart.selectSingleNode("body")) != null)
		{
			// The first child of body is serialized. When firstChild yields null, the body element
			// itself is serialized instead.
			Element nodeRoot = XMLHelpers.firstChild(nodeData);

			if (nodeRoot == null)
				nodeRoot = nodeData;

			// getBytes uses the platform default charset, so the output bytes depend on the JVM's
			// encoding.
			baRet = nodeRoot.asXML().getBytes();

			if (DELoader2.getLogger().isOn(2))
				DELoader2.getLogger().log(2, CLASS_NAME, "getInputStream()",
				                          new StringBuffer().append("body: ").append(new String(baRet)).toString());
	
		}
		else if ((nodeData = (Element)m_nodePart.selectSingleNode("image")) != null)
		{
			String strKey = nodeData.elementText("keyName");

			// When keyName is present the bytes come from the shared cache. Otherwise the element
			// text itself is Base64-decoded.
			if (strKey != null)
				baRet = getCacheData(strKey);
			else
				baRet = Base64_1.decode(nodeData.getText().getBytes());
		}
		else if ((nodeData = (Element)m_nodePart.selectSingleNode("attachment")) != null)
		{
			String strKey = nodeData.elementText("keyName");

			if (strKey != null)
				baRet = getCacheData(strKey);
			else
				baRet = Base64_1.decode(nodeData.getText().getBytes());
		}

		return baRet;
	}


	/****
	 * Get the Data from the shared cache
	 ****/
	private final byte[] getCacheData(String strKeyName)
	{
		Object objData = null;
		byte[] baData = null;
		boolean fBase64 = false;

		if (DELoader2.getLogger().isOn(2))
			DELoader2.getLogger().
			log(2, CLASS_NAME, "getCacheData()", new StringBuffer().append("Getting data from cache: Cache Key: ").append(strKeyName).toString());

		// A missing cache entry returns the bytes of a text message instead of null, so callers
		// always get data for this case.
		if ((objData = StorageUtils.getStoredData(DELoader2.getData(), strKeyName)) == null)
		{
			baData = "Object not found in cache".getBytes();
		}
		else
		{
			// A String entry is treated as Base64 and decoded below. A byte[] entry is returned as
			// stored, and a ByteArrayOutputStream is copied out. Any other type leaves the result
			// null.
			if (objData instanceof String)
			{
				String strData = (String)objData;

				if (DELoader2.getLogger().isOn(2))
					DELoader2.getLogger().
						log(2, CLASS_NAME, "getCacheData()", "Data in cache was a string");

				//	string data in the cache is base64 encoded
				fBase64 = true;

				baData = strData.getBytes();

			}
			else if (objData instanceof byte[])
			{
				if (DELoader2.getLogger().isOn(2))
					DELoader2.getLogger().
						log(2, CLASS_NAME, "getCacheData()", "Data in cache was a byte[]");

				baData = (byte[])objData;

			}
			else if (objData instanceof ByteArrayOutputStream)
			{
				if (DELoader2.getLogger().isOn(2))
					DELoader2.getLogger().
						log(2, CLASS_NAME, "getCacheData()", "Data in cache was a ByteArrayOutputStream");

				ByteArrayOutputStream baos = (ByteArrayOutputStream)objData;
				baData = baos.toByteArray();

			}
			else
			{
				if (DELoader2.getLogger().isOn(2))
					DELoader2.getLogger().
						log(2, CLASS_NAME, "getCacheData()", "Not sure what the data was");
			}
		}

		// Decoding happens after the branches, so it applies only to the String case.
		if (fBase64)
			baData = Base64_1.decode(baData);

		return baData;
	}
}
