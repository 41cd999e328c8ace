/*
 * Retrieves documents from hosts over AFT connections, one for each request element selected from
 * a manifest, and returns each one either inside its request element or in keyed storage. restore
 * parses the configuration and sets m_strSource, the XPath used by execute; the field has no
 * initializer, so execute relies on restore having run first. For each request, execute reads the
 * host, credentials and options from child elements, logs in, and retrieves the named document
 * into memory. It then records the document's size, optionally converts it as an image with
 * ImageHelper, stores or embeds the bytes, and logs out.
 */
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

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/*
 * Gets a specified document through an AFT connection.
 */
public class AftGet extends ComponentBase {

	private static final long serialVersionUID = 1L;
	/**
	 * Passed as the class argument to every DELoader2 log call in this class.
	 */
	static final String CLASS_NAME = "com.milavik.de.contact.tasks.AftGet";

	private String m_strSource;

	/**
	 * The constructor for "AftGet"
	 */
	public AftGet() {
		this.m_strName = "AftGet";

	}

	/**
	 * The execute implementation for "AftGet"
	 */
	public final ReturnCode execute(Element aeMD) {
		ReturnCode rc = new ReturnCode("AftGet");
		AFTClient client = null;
		Element eRequest = null;
		Element eData = null;
		Element eError = null;
		Element eDocCode = null;
		List lSources = null;
		String strHostName = "";
		String strUserID = "";
		String strPassword = "";
		String strSourceName = "";
		String strConvertTo = "";
		String strKeyName = "";
		
		byte[] abData = null;

		int iPort = 0;
		int iDocSize = 0;
		boolean bTrace = true;
		boolean bEncodeData = true;

		

		try {
			lSources = aeMD.selectNodes(this.m_strSource);

			if (lSources != null && lSources.size() > 0) {
				// Start looking through the request node list

				for (int i = 0; i < lSources.size(); i++) {
					eRequest = (Element) lSources.get(i);
					// Get the Host Information

					strHostName = XMLHelpers.getNodeValue(eRequest, "hostAddress");
					iPort = XMLHelpers.getNodeIntegerValue(eRequest, "port", 0);
					strUserID = XMLHelpers.getNodeValue(eRequest, "userID");
					strPassword = XMLHelpers.getNodeValue(eRequest, "password");
					strSourceName = XMLHelpers.getNodeValue(eRequest, "sourceName");
					strConvertTo = XMLHelpers.getNodeValue(eRequest, "convertTo");
					strKeyName = XMLHelpers.getNodeValue(eRequest, "keyName");
					
					bTrace = XMLHelpers.getNodeBooleanValue(eRequest, "trace", false);
					// bEncodeData controls both outputs: true means Base64 in storage or in the
					// data element; false means raw bytes in storage or plain text in the data
					// element.
					bEncodeData = XMLHelpers.getNodeBooleanValue(eRequest, "encode", false);
					client = null;
					client = new AFTClient(strHostName, iPort);
					if (client != null) {
						eError = null;
						eDocCode = null;
						if (DELoader2.getLogger().isOn(2)) {
							System.out.println(new StringBuffer()
								.append("Setting AftTracing level to: ")
								.append(String.valueOf(bTrace))
								.toString());	
						}
						client.setTracing(bTrace);
						// An exception from login or retrieval aborts all remaining requests.
						// client still references the open client in that case, so its connection
						// is closed after the catch blocks, though logout is not called.
						client.login(strUserID, strPassword);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						client.retrieveDocument(strSourceName, baos);
						// The whole document is buffered in memory, and documentSize records the
						// byte count before any conversion; for example, it stays 2048 for a
						// 2048-byte file even if conversion changes the size.
						abData = baos.toByteArray();
						baos = null;
						if (abData != null) {
							// Add the size of the document to the return document

							eDocCode = eRequest.addElement("documentSize");
							if (eDocCode != null)
								eDocCode.setText(String.valueOf(abData.length));

							rc.setCode(0);
							rc.setDescription("Document was retrieved");

							// Conversion is attempted only when convertTo is non-empty and is not
							// "NONE" in any letter case.
							if (strConvertTo != null && strConvertTo.length() > 0 && !strConvertTo.equalsIgnoreCase("NONE")) {
								// Convert the image when convertTo names a supported
								// type; otherwise add a warning and set code 4

                                ImageHelper i2Helper = new ImageHelper();
								int iConvertID = 0;
								byte[] abNewData = null;
								int xdpi = 0;
								int ydpi = 0;
								int quality = 0;
								int width = 0;
								int height = 0;

								
								String strxdpi = null;
								String strydpi = null;
								String strquality = null;
								String strwidth = null;
								String strheight = null;
								
								

								// Each of the xdpi, ydpi, quality, width and height attributes is
								// parsed as an integer, and an absent or empty attribute leaves 0.
								// A non-numeric attribute throws NumberFormatException outside the
								// inner try, so the outer handler returns 998.
								Element eConvertTo = (Element) eRequest.selectSingleNode("convertTo");
								if (eConvertTo != null) {
									strxdpi = eConvertTo.attributeValue( "xdpi");
									strydpi = eConvertTo.attributeValue( "ydpi");
									strquality = eConvertTo.attributeValue( "quality");
									strwidth = eConvertTo.attributeValue( "width");
									strheight = eConvertTo.attributeValue( "height");	

									if (strxdpi != null && strxdpi.length()>0)
										xdpi = Integer.parseInt(strxdpi);

									if (strydpi != null && strydpi.length()>0)
										ydpi = Integer.parseInt(strydpi);

									if (strquality != null && strquality.length()>0)
										quality = Integer.parseInt(strquality);

									if (strwidth != null && strwidth.length()>0)
										width = Integer.parseInt(strwidth);

									if (strheight != null && strheight.length()>0)
										height = Integer.parseInt(strheight);

									i2Helper.setXDpi(xdpi);
									i2Helper.setYDpi(ydpi);
									i2Helper.setQuality(quality);
									i2Helper.setWidth(width);
									i2Helper.setHeight(height);

									// convertTo is first tried as an integer type ID; for example,
									// "5" calls convertImage(abData, 5). A non-numeric value makes
									// parseInt throw, and the catch retries with the String
									// overload; any exception thrown by the integer conversion
									// also lands in that catch.
									try {
										iConvertID = Integer.parseInt(strConvertTo);
										System.out.println("convertTo value was an integer");
										abNewData = i2Helper.convertImage(abData, iConvertID);
										// A null result keeps the original bytes, adds a warning
										// attribute to the request and sets code 4, but processing
										// continues, so the unconverted document is still stored
										// or embedded.
										if (abNewData == null) {
											eRequest.addAttribute("warning", "Not a supported Image Type");
											System.out.println("Error converting the image");
											rc.setDescription("Error converting the image");
											rc.setCode(4); // not a supported
															// image
														
										} else {
											// use the converted data
											abData = abNewData;
                                        }
                                        abNewData = null;
										eConvertTo = null;
									} catch (Exception e1) {
										System.out.println("convertTo value was a string");
										abNewData = i2Helper.convertImage(abData, strConvertTo);
										if (abNewData == null) {
											eRequest.addAttribute("warning", "Not a supported Image Type");
											System.out.println("Error converting the image: ");
											rc.setDescription("Error converting the image");
											rc.setCode(4); // not a supported
															// image
										} else {
											// use the converted data
											abData = abNewData;
										}
										abNewData = null;
										eConvertTo = null;
									}
								}
							} 
							// With a keyName, the bytes go to StorageUtils under that key for
							// m_eus and no data element is added. The encoded form is stored as a
							// Base64 String and the unencoded form as a ByteArrayOutputStream
							// holding a copy of the bytes.
							if (strKeyName != null && strKeyName.length()>0) {
                                if (DELoader2.getLogger().isOn(2)) {
                                    DELoader2.getLogger().log(2, CLASS_NAME, "execute()", new StringBuffer()
                                            .append("Putting Source in cache: Cache Key: ")
                                            .append(strKeyName)
                                            .toString());
                                }
								if (bEncodeData) {
									if (DELoader2.getLogger().isOn(2)) {
                                        DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Encoding the data");
                                    }
									StorageUtils.setStoredData(this.m_eus, strKeyName, 
											Base64_1.encodeBytes(abData));
								}
								else {
									ByteArrayOutputStream bais = new ByteArrayOutputStream(abData.length);
									if (DELoader2.getLogger().isOn(2)) {
                                        DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Not encoding the data");
                                    }
									bais.write(abData,0, abData.length);
									StorageUtils.setStoredData(this.m_eus, strKeyName, bais);
								}
							}
							else {
								// Normal (Non-storage) approach
								eData = eRequest.addElement("data");
								if (bEncodeData) {
									eData.addCDATA(Base64_1.encodeBytes(abData));
								} else {
									// new String(byte[]) decodes the bytes with the platform
									// default charset.
									eData.setText(new String(abData));
								}
							}
						} else {
							// The failure is recorded both in an error child of the request, with
							// a description and code 3, and in rc.
							eError = eRequest.addElement("error");
							eError.addElement("description").setText("Failed to retrieve the document");
							eError.addElement("code").setText("3");
							rc.setCode(3);
							rc.setDescription("Failed to retrieve the document");

						}
						// Each request opens and closes its own connection here. client is then
						// set to null, so the cleanup after the catch blocks acts only when an
						// exception interrupted a request.
						client.logout();
						client.closeConnection();
					} else {
						eError = eRequest.addElement("error");
						eError.addElement("description").setText("Failed to create AFTClient");
						eError.addElement("code").setText("2");
						rc.setCode(2);
						rc.setDescription("Failed to create AFTClient");
					}
					client = null;
					eRequest = null;
				}
			} else {
				rc.setCode(1);
				rc.setDescription("Source Node(s) not found");
			}

		}catch (AFTException aftException) {
            if (DELoader2.getLogger().isOn(8)) {
                DELoader2.getLogger().log(8, CLASS_NAME,  "execute()", aftException);
            }
			rc.setCode(998);
			rc.setDescription("AFTException caught: " + aftException.toString());

		} catch (Exception e) {
            if (DELoader2.getLogger().isOn(8)) {
                DELoader2.getLogger().log(8, CLASS_NAME, "execute()", e);
            }
			rc.setCode(998);
			rc.setDescription("Exception caught: " + e.toString());
		}

		// Failures from closeConnection here are logged at level 8 and otherwise ignored, so they
		// never change rc.
		if (client != null) {
			try {
				client.closeConnection();
			} catch (Exception eClose) {
				if (DELoader2.getLogger().isOn(8)) {
					DELoader2.getLogger().log(8, CLASS_NAME, "execute()", eClose);
				}
			}
		}
		lSources = null;
		strHostName = null;
		strUserID = null;
		strPassword = null;
		strSourceName = null;
		strConvertTo = null;
		client = null;
        if (abData != null) {
            abData = null;
        }
		eData = null;
		eError = null;
		eRequest = null;
		eDocCode = null;
		return rc;
	}

	/*
	 * The restore implementation for "AftGet"
	 */
	public final void restore(String strContext) {
		int iLen = strContext.length();
		char c;

		c = strContext.charAt(iLen - 1);
		Element eSource = null;
		try {
			if (c == 0) {
				// Remove the Null character from the end of the string
				strContext = strContext.substring(0, iLen - 1);
				m_domDoc = DocHelper.parseText(strContext);
			} else {
				m_domDoc = DocHelper.parseText(strContext);
            }
			
			eSource = (Element) m_domDoc.selectSingleNode("config");
			// sourceNode is read without a fallback argument, so whatever the helper returns for a
			// missing config or sourceNode becomes the XPath that execute uses.
			m_strSource = XMLHelpers.getNodeValue(eSource, "sourceNode");

		} catch (DocumentException e) {
			if (DELoader2.getLogger().isOn(8)) {
				DELoader2.getLogger().log(8, CLASS_NAME, "restore()", e);
			}
		}

		c = 0;
		iLen = 0;
		eSource = null;
	}
}
