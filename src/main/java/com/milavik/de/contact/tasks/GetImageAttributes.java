package com.milavik.de.contact.tasks;

import com.dstawd.ecomm.util.StorageUtils;
import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.Base64_1;
import com.milavik.de.contact.util.ImageHelper;
import com.milavik.de.contact.util.XMLHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
* Retrieves attributes of an image
* 
* Settings:
* 
* &lt;config&gt;
* 	&lt;sourceNode&gt;&lt;/sourceNode&gt;
* &lt;/config&gt;
* 
* &lt;sourceNode&gt; is the source node location where the image data exists,
* such as &lt;DST&gt;&lt;images&gt;&lt;image&gt;. The image data itself exists
* in the &lt;data&gt; node, such as 
* &lt;DST&gt;&lt;images&gt;&lt;image&gt;&lt;data&gt;
* 
* In addition, the source node must contain an encode value indicating
* whether the image data is raw binary data or encoded (base 64) data.
* An example of the &lt;image&gt; node:
* 
* <pre>
* &lt;image encode="Y"&gt;
* 	&lt;data&gt;VGhlIHF1aWNrIGJyb3duIGZveCBqdW1wZWQgb3 ...&lt;/data&gt;
* &lt;/image&gt;
* </pre>
* 
* The encode attribute can be Y or N.
* 
* The code will extract the values and add a child node named &lt;imageAttributes&gt;.
* &lt;imageAttributes&gt; contains elements for pageCount, size, and fileType.
* fileType is a container for typeValue and typeText, where
* typeValue is the raw value of the image type as extracted by the Image
* instance. This value is then mapped back to a string value such as PDF,
* TIF, etc.
*/
public class GetImageAttributes extends ComponentBase
{
	private static final long serialVersionUID = 1L;

	/**
	* Contains the source node to be used
	*/
	private String		m_strSource;
	
	/**
	* Constant line end characters
	*/
	private final static String LINE_END = "\r\n";

	/**
	* Default constructor
	*/
	public GetImageAttributes()
	{
		m_strName = "GetImageAttributes";
	}	// constructor		

	/**
	* Overridding method
	* 
	* @param  root	contains the ECM node information
	* @return ReturnCode	if non-zero then we have in error processing
	* 						0 is OK
	* 
	*   Return codes:
	* 0		= OK
	* 1		= Source Node not found
	* 2		= Image not found in the cache
	* 3		= File Type not found
	* 4		= Invalid image found in the cache
	* 998	= Unknown error
	*/
	public final ReturnCode execute(Element root)
	{		
		ReturnCode		rc			= new ReturnCode("GetImageAttributes");
		Element			eSource		= null;
		Element			ePages		= null;
		Element			eData		= null;
		DataInputStream dis			= null;
		byte[]			baData		= null;
		Element 		eAttribute	= null;
		int				nType		= 0;
		int				nPages		= 0;
		String			strEncode	= "N";
		String			strKeyName 	= "";
		boolean			fTrace	= false;
		Element 		eTemp	= null;
		String			strType	= null;
		ByteArrayOutputStream bos = null;
		Object			objCacheData = null;
		
		try
		{
			if ( (eSource = (Element)root.selectSingleNode(m_strSource)) != null )
			{			
				// Get the encode Flag, base 64 encoded?
				strEncode = XMLHelpers.getNodeValue(eSource, "encode");
				
				// get the trace flag 
				fTrace = XMLHelpers.getNodeBooleanValue(eSource, "trace", false);
				
				// attempt to get the key name
				strKeyName = XMLHelpers.getNodeValue(eSource, "keyName");
				if ((strKeyName == null) || (strKeyName.length() <= 0))
				{
					// look for data l,ocated in data node
					if ( (eData = (Element)eSource.selectSingleNode("data")) != null )
					{
						if (strEncode.equalsIgnoreCase("Y"))
						{
							baData = eData.getText().getBytes();
						}
						else
						{
							String tempStr = eData.getText();
							if (!tempStr.endsWith(LINE_END))
							{
								System.out.println("Adding ending LINE_END");
								tempStr = eData.getText().concat(LINE_END);
							}	
							
							// Set the byte array
							baData = tempStr.getBytes();
						} 
					}
				}
				else	// use getstoredData to retrieve the data
				{
					// retrieve cached data
					if ((objCacheData = StorageUtils.getStoredData(m_eus, strKeyName)) != null)
					{
						if (objCacheData instanceof String)
						{
							System.out.println("Data in cache was a string");
							baData = ((String) objCacheData).getBytes();
							strEncode = "Y";
						}
						else if (objCacheData instanceof byte[])
						{
							baData = (byte[]) objCacheData;
							System.out.println("Data in cache was a byte[]");
						}
						else if (objCacheData instanceof ByteArrayOutputStream)
						{	
							bos = (ByteArrayOutputStream) objCacheData;
							// convert our image based on type
							baData = bos.toByteArray();
							System.out.println("Data in cache was a ByteArrayOutputStream");
							bos = null;	// release memory
							objCacheData = null;
						}
						else
						{
							System.out.println("Not sure what the data was");
							rc.setCode(4);
							rc.setDescription("Invalid image found in the cache");
							return rc;							
						}	
					}
					else
					{
						rc.setCode(2);
						rc.setDescription("Image not found in the cache");
						return rc;
					}
				}
				// Check if data is base 64 encoded. If so it needs to be decoded
				// otherwise the data is left as is.
				if (strEncode.equalsIgnoreCase("Y"))
					baData = Base64_1.decode(baData);
				
	            ImageHelper imgHelper = new ImageHelper();
				dis = new DataInputStream(new ByteArrayInputStream(baData));	
				
				nPages = imgHelper.getPageCount(dis);
				
				eAttribute = eSource.addElement("imageAttributes");
				
				// add size 
				eTemp = eAttribute.addElement("size");
				if (eTemp != null)
					eTemp.setText(String.valueOf(baData.length));
											
				if (fTrace)
					System.out.println("Image.getNumPages returned: " + nPages);

				if (nPages > -1)
				{
					ePages = eAttribute.addElement("pageCount");
					ePages.setText(String.valueOf(nPages));			
				}
				// try to determine file type
				nType = imgHelper.getFileType(dis);
				
				if (fTrace)
					System.out.println("Image.getFileType returned: " + nType);

				rc.setCode(0);
				rc.setDescription("Image attributes retrieved");			

				if (nType > -1)
				{
					ePages = eAttribute.addElement("fileType");
					eTemp = ePages.addElement("typeValue");
					if (eTemp != null)
						eTemp.setText(String.valueOf(nType));
					// map the file type value reported by ImageHelper to its text
					switch (nType)
					{
					case 0:
					case 7:
					case 8:
					case 9:
					case 10:
					case 16:
					case 17:
					case 40:
					case 46:
					case 47:
					case 51:
						strType = "TIF";
						break;
		
					case 1:
					case 12:
						strType = "BMP";
						break;
		
					case 43:
						strType = "PNG";
						break;
		
					case 13:
						strType = "JPG";
						break;
		
					case 49:
						strType = "MODCA";
						break;
		
					case 59:
						strType = "PDF";
						break;
		
					default:
						strType = "OTHER";
						break;
					}
					eTemp = ePages.addElement("typeText");
					if (eTemp != null)
						eTemp.setText(strType);
				}
				else
				{
					rc.setCode(3);
					rc.setDescription("File Type not found");
								
				}
			}
			else
			{
				rc.setCode(1);
				rc.setDescription("Source Node not found");				
			}
		}
		catch (Exception e)
		{
			rc.setCode(998);
			rc.setDescription("Unknown error: " + e.toString());
		}
		
		return rc;
	}
	
	/** 
	 * Restore method. Extracts the needed values from the configuration
	 * that is being used to execute the component
	 * 	
	 * @param xmlConfig contains the XMLconfiguration used to run the component
	 * @return void
	 */
	public final void	restore(String xmlConfig)
	{
		int		nLen	 = xmlConfig.length();
		char	cTest	 = xmlConfig.charAt(nLen - 1);
		
		try
		{
			if (cTest == 0)
				m_domDoc = DocHelper.parseText(xmlConfig.substring(0, (nLen - 1)));	// ignore the NULL char
			else
				m_domDoc = DocHelper.parseText(xmlConfig);
			
			m_strSource = XMLHelpers.getNodeValue((Element)m_domDoc.selectSingleNode("config"), "sourceNode");
		}
		catch(DocumentException	deDoc)
		{
			System.out.println("GetImageAttributes: unable to parse configuration: " + deDoc.toString());
		}
		
	}	// restore()

}	// GetImageAttributes
