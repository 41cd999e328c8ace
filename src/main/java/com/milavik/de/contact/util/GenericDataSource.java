package com.milavik.de.contact.util;

import com.dstawd.ecomm.util.StorageUtils;
import com.milavik.deloader.DELoader2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

import org.dom4j.Element;

/**
 * A read-only JavaBeans Activation Framework DataSource over a dom4j element. Only the first of
 * body, image or attachment found, in that order, supplies the data.
 */
public class GenericDataSource implements DataSource
{
/**
 * The node holding the body, image or attachment data and its content type.
 */
private Element m_nodeData = null;

public GenericDataSource( Element nodeData )
{
	System.out.println("GenericDataSource.GenericDataSource()");
	m_nodeData = nodeData;
}

/**
 * Returns the data of the body, image or attachment child of the node.
 * Image and attachment data is taken from the cache when a keyName is given,
 * otherwise it is Base64 decoded from the element text.
 * @return A stream over the data bytes.
 */
public final InputStream getInputStream()
	throws IOException
{
	System.out.println("GenericDataSource.getInputStream()");
	Element	nodeData;
	String keyName;
	byte[] bData = null;

	/* Look for body tag */
	if((nodeData = (Element)m_nodeData.selectSingleNode("body")) != null)
	{
		// The body's first child is serialized as XML text and encoded with the platform default
		// charset.
		bData = XMLHelpers.firstChild(nodeData).asXML().getBytes();
	}
	/* Look for image tag */
	else if ((nodeData = (Element)m_nodeData.selectSingleNode("image")) != null)
	{
		// elementText gives null only when there is no keyName child. An empty keyName still goes
		// to the cache.
		keyName = nodeData.elementText("keyName");
		if (keyName != null)
		{
			/* The data must be in cache */
			bData = getCacheData(keyName);
		}
		else
		{
			bData = Base64_1.decode(nodeData.getText().getBytes());
		}
	}
	/* Look for attachment tag */
	else if ((nodeData = (Element)m_nodeData.selectSingleNode("attachment")) != null)
	{
		keyName = nodeData.elementText("keyName");
		if (keyName != null)
		{
			/* The data must be in cache */
			bData = getCacheData(keyName);
		}
		else
		{
			bData = Base64_1.decode(nodeData.getText().getBytes());
		}
	}

	System.out.println("GenericDataSource.getInputStream() - DONE");

	// If none of the three children exists, or the cache yields nothing, bData is null and an
	// IOException is thrown.
	if (bData == null)
		throw new IOException("No data found for this data source");
	return(new ByteArrayInputStream(bData));
}

/**
 * A DataSource read-only handler will call this method. This means we throw an
 * exception as we are a read-only handler.
 * @return Nothing. We throw an exception.
 */
public final OutputStream getOutputStream()
	throws IOException
{
	throw new IOException("This handler cannot write the data");
}

/**
 * Returns the contentType text of the node, or "unknown" if there is no node.
 * @return The content type in MIME format.
 */
public final String getContentType()
{
	System.out.println("GenericDataSource.getContentType()");
	System.out.println("ContentType: "+(m_nodeData != null ? m_nodeData.elementText("contentType") : "unknown"));
   if(m_nodeData != null)
      return m_nodeData.elementText("contentType");
   else
      return "unknown";
}

/**
 * The name of this data source.
 * @return A fixed descriptive name.
 */
public final String getName()
{
   return "JAF GenericDataSource to send e-mail only";
}

/**
   Read the object out of the cache and return it's data
 * @param sKey Key data to search for
 * @return byte[] Data (null on error)
 */
private final byte[]  getCacheData(String sKey)
{
	byte[] data = null;
	Object obData = null;
	boolean	bBase64 = false;

	System.out.println("GenericDataSource.getCacheData()");
	System.out.println("Getting data from cache: Cache Key: "+sKey);

	// A cached String is taken as Base64 text and decoded below. byte[] and ByteArrayOutputStream
	// are used as they are, and any other type gives null.
	if ((obData = StorageUtils.getStoredData(DELoader2.getData(), sKey)) != null)
	{
		/* Handle different types of cached data */
		if(obData instanceof String)
		{
			String	temp = (String)obData;
			System.out.println("Data in cache was a string");
			bBase64 = true;
			data = temp.getBytes();
		}
		else if (obData instanceof byte[])
		{
			data = (byte[])obData;
			System.out.println("Data in cache was a byte[]");
		}
		else if (obData instanceof ByteArrayOutputStream)
		{
			ByteArrayOutputStream baosData = (ByteArrayOutputStream)obData;
			data = baosData.toByteArray();
			System.out.println("Data in cache was a ByteArrayOutputStream");
			baosData = null;
		}
		else
		{
			System.out.println("Not sure what the data was");
			data = null;
		}
	}

	/* If the source was base64 encoded, just decode it here */
	if (bBase64 == true)
	{
		data = Base64_1.decode(data);
	}
	return (data);
}}
