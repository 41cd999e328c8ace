package com.milavik.de.contact.tasks;

import com.dstawd.ecomm.util.StorageUtils;
import com.milavik.awd.nsaft.AFTClient;
import com.milavik.awd.nsaft.AFTException;
import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.Base64_1;
import com.milavik.de.contact.util.ImageHelper;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 *
 * <P>Interface with an Imaging repository through an AFT client.</P>
 * Executes a storeDocument command based on settings within the configuration
 * XML document. If more than one source node matches, each source node
 * will be processed and separately stored.
 * 
 * <pre>
 * <sourceNode>this is an xpath designating the source node(s)</sourceNode>
 * <root>
 * 	<loans>
 * 		<loan>
 * 			<imageData>
 * 				<hostAddress>hostAddress</hostAddress>
 * 				<port>serverPort</port>
 * 				<userID>userId</userID>
 * 				<password>password</password>
 * 				<sourceName>sourceName</sourceName>
 * 				<convertTo>convertTo</convertTo>
 * 				<encode>Y</encode>
 * 				<getPageCount></getPageCount>
 * 				<keyName>cacheKey</keyName>
 * 				<data>data</data>			
 * 			</imageData>
 * 		</loan>
 * 	</loans>
 * </root>
 * </pre>
 * 
 * <BR/>
 * Parameter Meanings:
 * <pre>
 *   hostAddress - AFT Server name or ip address
 *   port - Port open for AFT communication
 *   userID - User used to access the server
 *   password - clear text password for user
 *   sourceName - Name of Image to store in imaging repository
 *   convertTo - Target image format for the conversion, NONE for no conversion (defaults to 10)
 *   		attributes xdpi, ydpi, quality, width and height are passed to the conversion
 *   encode - Value to specify how the source data is encoded
 *   	Y = Decode Base64 data
 *   	XML = XML data, stored as is
 *   	N = Source not encoded
 *   getPageCount - Value to specify if the page count should be returned
 *   	Y = Set the page count value to the number of pages in the source image
 *   	N = Don't get the page count
 *   keyName - Value used to reference image stored in cache
 *   data - source data used when storing in image repository (see parameter encode)
 *   trace - "true" to turn on tracing
 *   collection - Used when no sourceName is given. Multiple document entries, each with a pageNumber
 *             and a sourceName that represents the unique image name in the image repository
 *   		<collection>
 *   			<document>
 *   				<sourceName>imagename</sourceName>
 *   				<pageNumber>1</pageNumber>
 *   			</document>
 *   			<document>
 *   				<sourceName>imagename</sourceName>
 *   				<pageNumber>2</pageNumber>
 *   			</document>
 *   		</collection>
 * </pre>
 */
public class AftPut extends ComponentBase {

	private static final long serialVersionUID = 1L;
	static final String CLASS_NAME = "com.milavik.de.contact.tasks.AftPut";	
	private static final String LINE_END = "\r\n";
	/* Source node values */
	private String m_strSource;
	
	
	/**
	 * Standard Constructor, built via reflection
	 */
	public AftPut() {
		super();
		m_strName = "AftPut";
	}
	
	/**
	 * Perform the work of storing the image to the image repository.  This method handles multiple
	 * source nodes within the config xml file.<BR>
	 * Note, if the image data is encoded, it is the responsibility of the caller
	 * to ensure the data is in Base64.
	 * 
	 * @see com.milavik.de.ReturnCode
	 * @param eleSource The element from which the source nodes are selected<BR>
	 * This element is passed in via reflection
	 * @return ReturnCode describing the result of the last processed node
	 */   
	
	public final ReturnCode execute(Element eleSource)
	{
		ReturnCode returnCode = new ReturnCode("AftPut");			
		Element nodeImageData = null;
		Element nodeDoc = null;
		Element errorNode = null;
		Element subNode = null;
		Element collectionNode = null;
		List nodeDocuments = null;
		List sourceNodeList = null;
		String strErrorMessage = "";
		String strHostAddress = "";
		String strUserId = "";
		String strPassword = "";
		String strBackupHostAddress = "";
		String strSourceName = "";
		String strBackupPassword = "";
		String strDecode = "N";
		String strGetPageCount = "N";
		String strCacheKey = "";
		String strPageNumber = "";
		String strConvertTo = "";
		byte[] caData = null;
		byte[] caByte = null;
		byte[] caTemp = null;
		int nBackupPort = 0;
		int nPort = 0;
		int nPageCount = 0;
		boolean boolTrace = false;
		/* Set once plain text or XML data was read, such data is neither converted nor paged */
		boolean boolTextData = false;
		int nError = 0;
		AFTClient aftClient = null;
		
		/* Default to an invalid request until a source node has been processed */
		returnCode.setCode (998);
		returnCode.setDescription ("Invalid request format");
		
		try
		{
		sourceNodeList = eleSource.selectNodes (m_strSource);
		
		if (sourceNodeList != null && sourceNodeList.size() > 0 )
		{
			for (int nIndex=0; nIndex< sourceNodeList.size(); nIndex++)
			{
			
				nodeDoc = (Element)sourceNodeList.get(nIndex);
				strHostAddress = XMLHelpers.getNodeValue(nodeDoc,"hostAddress");
				nPort = XMLHelpers.getNodeIntegerValue(nodeDoc,"port", 0);
				strUserId = XMLHelpers.getNodeValue(nodeDoc,"userID");
				strPassword = XMLHelpers.getNodeValue(nodeDoc,"password");
				strSourceName = XMLHelpers.getNodeValue(nodeDoc,"sourceName");
				strDecode = XMLHelpers.getNodeValue(nodeDoc,"encode");
				strGetPageCount = XMLHelpers.getNodeValue(nodeDoc,"getPageCount");
				strCacheKey = XMLHelpers.getNodeValue(nodeDoc,"keyName");
				strConvertTo = XMLHelpers.getNodeValue(nodeDoc, "convertTo");
				boolTrace = XMLHelpers.getNodeBooleanValue(nodeDoc, "trace",false);
				
				if (strConvertTo.length() == 0)
				{
					strConvertTo = "10";
				}
					
				/* If we have something in the cache key, grab the data from the cache */
				if (strCacheKey != null && strCacheKey.length() > 0)
				{
					Object data = null;
					if (DELoader2.getLogger().isOn(2))
					{
						/* Log a message */
						DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Getting Source from cache: Cache Key: " + strCacheKey);						
					}
					data = StorageUtils.getStoredData(m_eus, strCacheKey);
			
					if (data == null )
					{
						returnCode.setCode(2);
						returnCode.setDescription("Image not found in the cache");
						return(returnCode);
					}
					
					if (data instanceof String)
					{
						String strData =  (String)data;
						if (DELoader2.getLogger().isOn(2))
						{
							/* Log a message */
							DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Data in cache was a string");
						}
						/* String data in the cache is always Base64 encoded */
						strDecode = "Y";
						caTemp = strData.getBytes();
					}
					else if (data instanceof byte[])
					{
						caTemp = (byte[])data;
						if (DELoader2.getLogger().isOn(2))
						{
							/* Log a message */
							DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Data in cache was a byte[]");
						}
					}
					else if (data instanceof ByteArrayOutputStream)
					{
						ByteArrayOutputStream baosData =  (ByteArrayOutputStream)data;
						caTemp = baosData.toByteArray();
						if (DELoader2.getLogger().isOn(2))
						{
							/* Log a message */
							DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Data in cache was a ByteArrayOutputStream");
						}
						baosData = null;
					}
					else
					{
						if (DELoader2.getLogger().isOn(2))
						{
							/* Log a message */
							DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Not sure what the data was");
						}
						returnCode.setCode(4);
						returnCode.setDescription("Invalid image found in the cache");
						return(returnCode);
					}
	
					data = null;
					
					if (caTemp != null && strDecode.equalsIgnoreCase("Y") == true)
					{
						if (DELoader2.getLogger().isOn(2))
						{
							/* Log a message */
							DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Decoding cached data");
						}
						caData = Base64_1.decode(caTemp);	
					}
					else
					{
						if (DELoader2.getLogger().isOn(2))
						{
							/* Log a message */
							DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Cached data was not decoded");
						}
						caData = caTemp;
					}
					caTemp = null;
	
				}
				else
				{
					if ((nodeImageData = (Element)nodeDoc.selectSingleNode("data") ) != null) 
					{ 
						if (strDecode.equalsIgnoreCase("Y") == true)
						{
							caData = Base64_1.decode(nodeImageData.getText().getBytes());
							
						}
						else if  (strDecode.equalsIgnoreCase("XML") == true)
						{
							String strData = nodeImageData.asXML();
							if (strData.endsWith(LINE_END) == false )
							{
								if (DELoader2.getLogger().isOn(2))
								{
									/* Log a message */
									DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Adding ending LINE_END");
								}
								strData = strData.concat(LINE_END);
							}
							caData = strData.getBytes();
							boolTextData = true;
						}
						else
						{
							String strData = nodeImageData.getText();
							if (strData.endsWith(LINE_END) == false )
							{
								if (DELoader2.getLogger().isOn(2))
								{
									/* Log a message */
									DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Adding ending LINE_END");
								}
								strData = nodeImageData.getText().concat(LINE_END);
							}
							caData = strData.getBytes();
							boolTextData = true;
						}
					}
				}
			
		
				
				/* user has request to get the page count */
				if ( strGetPageCount.equalsIgnoreCase("Y") == true)
				{
					Element nodePageCount = nodeDoc.addElement("pageCount");
					if (boolTextData == true)
					{
						nodePageCount.setText(Integer.toString(1));
						returnCode.setCode(0);
						returnCode.setDescription("Page count retrieved");
					}
					else
					{
	
						ImageHelper imgHelper = new ImageHelper();
	
						nPageCount = imgHelper.getPageCount(new DataInputStream(new ByteArrayInputStream(caData)));
						if (DELoader2.getLogger().isOn(2))
						{
							/* Log a message */
							DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Image.getNumPages returned: " + String.valueOf(nPageCount));						
						}
						if (nPageCount > -1)
						{
							nodePageCount.setText(Integer.toString(nPageCount));
							returnCode.setCode(0);
							returnCode.setDescription("Page count retrieved");
						}
						else
						{
							returnCode.setCode(nPageCount);
							returnCode.setDescription("ImageHelper error");
						}
					}
				}	
				/* file name given for doc source  */
				else if (strSourceName.length() > 0)
				{
					if (DELoader2.getLogger().isOn(2))
					{
						DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "strDocSource: " + strSourceName);						
					}
					aftClient = new AFTClient(strHostAddress, nPort);
					
					/* If the client was created, log in and store the document */
					if ( aftClient != null )
					{
					    if ( boolTrace == true )
                        {
					        if (DELoader2.getLogger().isOn(2))
                            {
					            DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "AftTracing turned on");                              
                            }
                            aftClient.setTracing( boolTrace );
                        }
					    else
					    {
					        if (DELoader2.getLogger().isOn(2))
                            {
					            DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "AftTracing turned off");                              
                            }
					        aftClient.setTracing( false );
					    }
						aftClient.login(strUserId, strPassword);			
					
						/* Convert the image unless the data is plain text or XML */
						if (boolTextData == false)
						{
							caData = convertImage(nodeDoc, strConvertTo,"0", caData);
						}
				    
					    /*  Do the actual store here. */
						nError = aftClient.storeDocument(new ByteArrayInputStream(caData), strSourceName);	
		
					    if (nError == 0)
					    {
							returnCode.setCode(0);
							returnCode.setDescription("Document was stored");
					    }
					    else
					    {
					    	errorNode = nodeDoc.addElement("error");
					    	errorNode.addElement("description").setText("Failed to store the document");
							errorNode.addElement("code").setText(String.valueOf(nError));
							returnCode.setCode(nError);
							returnCode.setDescription("Failed to store the document");
					    }
				    
					    aftClient.logout();
					    aftClient.closeConnection();
					    aftClient = null;
					}
					
					/* Otherwise, create a node and indicate that an error occurred */
					else
					{
						errorNode = nodeDoc.addElement("error");
						errorNode.addElement("description").setText("Failed to create AFTClient");
						errorNode.addElement("code").setText("2");
						returnCode.setCode(2);
						returnCode.setDescription("Failed to create AFTClient");
					}
				}
				/* strDocSource.length() == 0 */
				else
				{

					if (DELoader2.getLogger().isOn(2))
					{
						DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "strDocSource.length() == 0");						
					}
					

					
					collectionNode = (Element)nodeDoc.selectSingleNode("collection");
					
					if (collectionNode != null)
					{

						if (DELoader2.getLogger().isOn(2))
						{
							DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Found collection - working on it");						
						}
						
						aftClient = new AFTClient(strHostAddress, nPort);
						
						/* If the client was created, log in and store each page */
						if ( aftClient != null )
						{
						    if ( boolTrace == true )
	                        {
						        if (DELoader2.getLogger().isOn(2))
	                            {
						            DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "AftTracing turned on");                              
	                            }
	                            aftClient.setTracing( boolTrace );
	                        }

							aftClient.login(strUserId, strPassword);			
						
							if ( (nodeDocuments = collectionNode.selectNodes("document")) != null)
							{

								String strImagePageNum = "";
								caByte = null;
								if (DELoader2.getLogger().isOn(2))
								{
									DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Found " + String.valueOf(nodeDocuments.size()) + " items in collection");						
								}
								for (int nDoc = 0; nDoc < nodeDocuments.size(); nDoc ++)
								{

									Element nodeImage = (Element)nodeDocuments.get(nDoc);
									
									strSourceName = XMLHelpers.getNodeValue(nodeImage,"sourceName");
									strPageNumber = XMLHelpers.getNodeValue(nodeImage,"pageNumber");						
								
									/* Keep the source image so every page is converted from it */
									caByte = caData;
									caData = convertImage(nodeDoc, strConvertTo, strPageNumber, caData);
						
								    /*  Do the actual store here. */
									nError = aftClient.storeDocument(new ByteArrayInputStream(caData), strSourceName);	
						
								    if (nError == 0)
								    {
										returnCode.setCode(0);
										returnCode.setDescription("Document was stored");
										if (DELoader2.getLogger().isOn(2))
										{
											DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Page " + strPageNumber + " was stored");						
										}
								    }
								    else
								    {
								    	errorNode = nodeDoc.addElement("error");
								    	errorNode.addElement("description").setText("Failed to store the document");
										errorNode.addElement("code").setText(String.valueOf(nError));
										returnCode.setCode(nError);
										returnCode.setDescription("Failed to store the document");
								    	
								    }
								
								    caData = null;
								    caData = caByte;
								}

						    }
						    aftClient.logout();
						    aftClient.closeConnection();
						    aftClient = null;
						}
						
						/* Otherwise, create a node and indicate that an error occurred */
						else
						{
							errorNode = nodeDoc.addElement("error");
							errorNode.addElement("description").setText("Failed to create AFTClient");
							errorNode.addElement("code").setText("2");
							returnCode.setCode(2);
							returnCode.setDescription("Failed to create AFTClient");
						}
					
					}
					
				}
				
	
			    nodeDoc = null;
			    nodeImageData = null;
			}
			
		}  /* sourceNodeList != null && sourceNodeList.size() > 0 */
		else
		{
			returnCode.setCode(1);
			returnCode.setDescription("Source Node not found");
		}
		
		}
		catch(AFTException a)
		{
			if (DELoader2.getLogger().isOn(8))
			{
				/* Log a message */
				DELoader2.getLogger().log(8, CLASS_NAME, "execute()", a);						
			}
			returnCode.setCode(998);
			returnCode.setDescription("Unknown error: " + a.toString());
	
		}
		catch(Exception a)
		{
			if (DELoader2.getLogger().isOn(8))
			{
				/* Log a message */
				DELoader2.getLogger().log(8, CLASS_NAME, "execute()", a);						
			}
			returnCode.setCode(998);
			returnCode.setDescription("Unknown error: " + a.toString());
	
		}
		
		if (aftClient != null)
		{
			try
			{
				aftClient.closeConnection();
			}
			catch (Exception e)
			{
			}
		}
		return(returnCode);
	}

	/**
	 * Parses the configuration and reads the XPath of the source nodes.<BR>
	 * A trailing null character is stripped before parsing.
	 * @param strXMLConfigFile
	 */
	
	public final void restore(String strXMLConfigFile)
	{
		int nLength = strXMLConfigFile.length ();
		char ch = strXMLConfigFile.charAt (nLength-1);
		Element nodeSource = null;
	    try 
	    {
			if (ch == 0)
			{
			    m_domDoc= DocHelper.parseText(strXMLConfigFile.substring(0,nLength-1));		
			}							
			else
			{
			    m_domDoc= DocHelper.parseText(strXMLConfigFile);
			}						    

			nodeSource =  (Element)m_domDoc.selectSingleNode("config");
			
			m_strSource = XMLHelpers.getNodeValue(nodeSource, "sourceNode");

		
		} catch (DocumentException edom) {
		        ;
		}
	}

	
    private final byte[] convertImage(Element domData, String strConvertTo, String strPageNumber, byte[] caImage)
    {
        Element nodeData = null;
        /* If conversion was requested, handle it*/
        if (strConvertTo != null) 
        {
        	if (!(strConvertTo.equalsIgnoreCase("NONE")))
        	{
	        	ImageHelper imagehelper = new ImageHelper();
	
	        	nodeData = null;
	        	int nIndex = 0;
	        	Element nodeImage = domData;
	        	int nPageNumber = 0;
	        	
	        	/* Shift page number to a zero based index */
	        	try
	        	{
	        		nPageNumber = Integer.parseInt(strPageNumber) - 1;
	        		if (nPageNumber < 0)
	        		{
	        			nPageNumber = 0;
	        		}
	        	}
	        	catch(Exception b)
	        	{
	        		nPageNumber =0;
	        	}
	        	
	
				if (DELoader2.getLogger().isOn(2))
				{
					/* Log a message */
					DELoader2.getLogger().log(2, CLASS_NAME, "convertImage()", "PageNumber: " + String.valueOf(nPageNumber));
	
				}
				
				byte[] caData = null;
				
				nodeData = (Element)domData.selectSingleNode("convertTo");
	            int nNumber = 0;
				int nXDPI = 0;
				int nYDPI = 0;
				int nQuality = 0;
				int nWidth = 0;
				int nHeight = 0;
				String strXDPI = "";
				String strYDPI = "";
				String strQuality = "";
				String strWidth = "";
				String strHeight = "";
				
				if (nodeData != null)
				{
					strXDPI = nodeData.attributeValue("xdpi");
					strYDPI = nodeData.attributeValue("ydpi");
					strQuality = nodeData.attributeValue("quality");
					strWidth = nodeData.attributeValue("width");
					strHeight = nodeData.attributeValue("height");
				}
				
				if ((strXDPI != null) && (strXDPI.length() > 0))
				{
					nXDPI = Integer.parseInt(strXDPI);
				}
				if ((strYDPI != null) && (strYDPI.length() > 0))
				{
					nYDPI = Integer.parseInt(strYDPI);
				}
				if ((strQuality != null) && (strQuality.length() > 0))
				{
					nQuality = Integer.parseInt(strQuality);
				}
				if ((strWidth != null) && (strWidth.length() > 0))
				{
					nWidth = Integer.parseInt(strWidth);
				}
				if ((strHeight != null) && (strHeight.length() > 0))
				{
					nHeight = Integer.parseInt(strHeight);
				}
	            	
				imagehelper.setXDpi(nXDPI);
				imagehelper.setYDpi(nYDPI);
				imagehelper.setQuality(nQuality);
				imagehelper.setWidth(nWidth);
				imagehelper.setHeight(nHeight);
	            
	        	try
	        	{
	        		nNumber = Integer.parseInt(strConvertTo);
	        		if (DELoader2.getLogger().isOn(2))
	        		{
	        			/* Log a message */
	        			DELoader2.getLogger().log(2, CLASS_NAME, "convertImage()", "convertTo value was an integer");
	            		
	        		}
					caData = imagehelper.convertImage(caImage, nPageNumber, nNumber);
					if ( caData == null )
					{
						nodeImage.addAttribute("warning", "Not a supported Image Type");
						if (DELoader2.getLogger().isOn(4))
						{
							/* Log a message */
							DELoader2.getLogger().log(4, CLASS_NAME, "convertImage()", "Error converting the image");
							
						}
					}
					else
					{
						caImage = caData;
					}
	        	}
	        	catch(NumberFormatException a)
	        	{
	        		if (DELoader2.getLogger().isOn(2))
	        		{
	            		/* Log a message */
	            		DELoader2.getLogger().log(2, CLASS_NAME, "convertImage()", "convertTo value was a string");
	            		
	        		}
					caData = imagehelper.convertImage(caImage, nPageNumber, strConvertTo);
					if ( caData == null )
					{
						nodeImage.addAttribute("warning", "Not a supported Image Type");
						if (DELoader2.getLogger().isOn(4))
						{
							/* Log a message */
							DELoader2.getLogger().log(4, CLASS_NAME, "convertImage()", "Error converting the image");
							
						}
					}
					else
					{
						caImage = caData;
					}
	        	}
	        	catch(Exception b)
	        	{
	        		if (DELoader2.getLogger().isOn(8))
	        		{
	            		/* Log a message */
	            		DELoader2.getLogger().log(8, CLASS_NAME, "convertImage()", b);
	            		
	        		}
	        		
	        	}
				caData = null;
				imagehelper = null;
        	}
        	else
        	{
        		if (DELoader2.getLogger().isOn(2))
        		{
        			/* Log a message */
        			DELoader2.getLogger().log(2, CLASS_NAME, "convertImage()", "Not doing image conversion");
            		
        		}
        	}
    
			
        }
       

        return(caImage);
    }


}
