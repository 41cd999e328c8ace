/*
 * Fetches a stored document and an annotation file over an AFT connection for each request node
 * matched in the callee XML. Each result goes either into shared storage under a key or inline
 * into that request node. When a merge name is given, the code decodes one page of the document
 * with the Snowbound library, draws the annotations over it and saves the combined image instead
 * of returning the two parts separately. execute drives the whole flow and restore sets the XPath
 * it uses to find request nodes. Along the merge path, the bitmap fields hold the drawing surface
 * from the moment it is painted until the result is stored.
 */
package com.milavik.de.contact.tasks;

import Snow.ANN_GRAPHIC_STRUCT;
import Snow.SANN_POINT;
import Snow.SANN_RECT;
import Snow.SnowAnn;
import Snow.Snowbnd;

import com.dstawd.ecomm.util.StorageUtils;
import com.milavik.awd.nsaft.AFTClient;
import com.milavik.awd.nsaft.AFTException;
import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.AWDAnnotation;
import com.milavik.de.contact.util.Base64_1;
import com.milavik.de.contact.util.ImageHelper;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;

import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Vector;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Processing component run through execute with the callee XML element; its results are written
 * back into that element and into storage under the keys it names.
 */
public class AftGetEx extends ComponentBase
{
	private static final long serialVersionUID = 1L;

	static final String CLASS_NAME = "com.milavik.de.contact.tasks.AftGetEx";

	/**
	 * Terminator between serialized annotations in an annotation file; loadAnnotations splits on
	 * it, and any text after the last terminator is ignored.
	 */
	private static final String ANNOTATION_END = "||";

	/**
	 * Drawing surface and its graphics context for one merge; created in mergeAnnotations and
	 * cleared after the merged bytes are stored or after a failed save.
	 */
	private BufferedImage m_hbitmap = null;
	private Graphics2D m_hdc = null;

	/**
	 * Gray foreground and background used to paint annotations that are masked for the caller's
	 * security level in addAnnotationsToSnowAnn.
	 */
	private int m_iMaskFrgdColor1 = 180;
	private int m_iMaskFrgdColor2 = 180;
	private int m_iMaskFrgdColor3 = 180;
	private int m_iMaskBkgdColor1 = 180;
	private int m_iMaskBkgdColor2 = 180;
	private int m_iMaskBkgdColor3 = 180;
	/**
	 * XPath, relative to the callee element, that selects the request nodes; restore replaces this
	 * default with the configured sourceNode value.
	 */
	private String m_strSource = ".//AFTSourceRequest/getDocument";

	/**
	 * Constructor AftGetEx.
	 */
	public AftGetEx()
	{
		super();

		// m_strName is inherited from ComponentBase and identifies this component.
		m_strName = "AftGetEx";
	}

	@Override
	public final ReturnCode execute(Element calleeNode)
	{
		// The same ReturnCode is updated by every step for every node, so the value returned
		// reflects the last step that set it; for example a conversion failure (4) followed by a
		// successful annotation fetch ends as 0.
		ReturnCode rc = new ReturnCode("AftGetEx");
		AFTClient aftClient = null;

		DataInputStream sourceInput = null;
		DataInputStream annotationInput = null;
		byte[] source = null;
		byte[] annotations = null;
		byte[] mergeImage = null;

		String hostAddress = "";
		String userID = "";
		String password = "";
		String sourceName = "";
		String annotationName = "";
		String mergeName = "";
		int securityLevel = 0;
		int port = 0;
		int page = 0;
		boolean encode = false;
		boolean trace = false;
		String sourceKeyName = "";
		String annotationKeyName = "";
		String mergeKeyName = "";
		String convertTo="";
		int returnPages = 1;

		String dataField = "";
		String type = "";

		String errorDescription = "";
		String errorCode = "";

		try
		{
			if (DELoader2.getLogger().isOn(2))
			{
				DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "SourceNode: " + m_strSource);
			}

			// Each selected element is one independent request with its own connection settings
			// and file names.
			List list = calleeNode.selectNodes(m_strSource);

			// With no matching request node the method returns code 1 before any connection is
			// opened.
			if (list == null || list.size() <= 0)
			{
				rc.setCode(1);
				rc.setDescription("Source Node(s) not found");

				return rc;
			}

			for (int z = 0; z < list.size(); z++)
			{
				Element xspNode = (Element) list.get(z);

				// Integer fields default to 0 and boolean fields to false when the child element
				// is absent; text fields are passed on as XMLHelpers returns them.
				hostAddress = XMLHelpers.getNodeValue(xspNode, "hostAddress");
				port = XMLHelpers.getNodeIntegerValue(xspNode, "port", 0);
				userID = XMLHelpers.getNodeValue(xspNode, "userID");
				password = XMLHelpers.getNodeValue(xspNode, "password");
				securityLevel = XMLHelpers.getNodeIntegerValue(xspNode, "securityLevel", 0);
				page = XMLHelpers.getNodeIntegerValue(xspNode, "page", 0);
				trace = XMLHelpers.getNodeBooleanValue(xspNode, "trace", false);
				encode = XMLHelpers.getNodeBooleanValue(xspNode, "encode", false);
				sourceName = XMLHelpers.getNodeValue(xspNode, "sourceName");
				convertTo = XMLHelpers.getNodeValue (xspNode,"convertTo");
				sourceKeyName = XMLHelpers.getNodeValue(xspNode, "sourceKeyName");
				annotationName = XMLHelpers.getNodeValue(xspNode, "annotationName");
				mergeName = XMLHelpers.getNodeValue(xspNode, "mergeName");
				annotationKeyName = XMLHelpers.getNodeValue(xspNode, "annotationKeyName");
				mergeKeyName = XMLHelpers.getNodeValue(xspNode, "mergeKeyName");

				// A new client and login is used per request node and released at the end of that
				// node's processing.
				aftClient = new AFTClient(hostAddress, port);
				if (aftClient == null)
				{
					Element errorNode = xspNode.addElement("error");
					errorNode.addElement("description").setText("Failed to create AFTClient");
					errorNode.addElement("code").setText("2");

					rc.setCode(2);
					rc.setDescription("Failed to create AFTClient");
				}
				else
				{
					OutputStream os = null;

					// Cleared so that bytes fetched for an earlier node can never be merged or
					// stored for this one.
					source = null;
					annotations = null;

					aftClient.setTracing(trace);
					// Login must precede every retrieveDocument call below; logout and
					// closeConnection follow once the node is done.
					aftClient.login(userID, password);

					// A merge needs both sourceName and annotationName. After the merge branch the
					// next matched node is processed.
					if (mergeName != null && mergeName.length() > 0)
					{
						// Merging is only attempted when both file names are present; otherwise
						// error code 3 is recorded on the node and nothing is fetched.
						if (sourceName == null || sourceName.length() <= 0 || annotationName == null || annotationName.length() <= 0)
						{
							Element errorNode = xspNode.addElement("error");
							errorNode.addElement("description").setText("Failed to merge the document and the annotation");
							errorNode.addElement("code").setText("3");

							rc.setCode(3);
							rc.setDescription("Failed to merge the document and the annotation");
						}
						else
						{
							// Always true here because the check above already required a source
							// name.
							if (sourceName != null && sourceName.length() > 0)
							{
								os = new ByteArrayOutputStream();

								aftClient.retrieveDocument(sourceName, os);
								// The whole document is buffered in memory; its length is reported
								// in a documentSize child element.
								source = ((ByteArrayOutputStream) os).toByteArray();

								if (source == null)
								{
									Element errorNode = xspNode.addElement("error");
									errorNode.addElement("description").setText("Failed to retrieve the document");
									errorNode.addElement("code").setText("3");

									rc.setCode(3);
									rc.setDescription("Failed to retrieve the document");
								}
								else
								{
									Element docSizeElement = xspNode.addElement("documentSize");
									if (docSizeElement != null)
										docSizeElement.setText(String.valueOf(source.length));

									if (DELoader2.getLogger().isOn(2))
									{
										DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "SourceSize: " + String.valueOf(source.length));
									}

									rc.setCode(0);
									rc.setDescription("Document was retrieved");
									
									// Conversion is skipped when convertTo is empty or equals NONE
									// in any letter case.
									if (convertTo != null && convertTo.length() > 0 && !convertTo.equalsIgnoreCase("NONE"))
									{
										ImageHelper ih = new ImageHelper();
										boolean converted = false;
										byte[] returnVal=null;
										
										// Conversion options come from attributes on the convertTo
										// element; a missing attribute leaves its value at 0, and
										// a non-numeric one throws NumberFormatException, which
										// the outer handler turns into code 998.
										Element CT = (Element) xspNode.selectSingleNode("convertTo");
										if (CT!=null)
										{
											int xDPI = 0;
											int yDPI = 0;
											int quality = 0;
											int img_width = 0;
											int img_height = 0;
											String xdpitemp=CT.attributeValue("xdpi");
											String ydpitemp=CT.attributeValue("ydpi");
											String qualitytemp=CT.attributeValue("quality");
											String imgwidthtemp=CT.attributeValue("width");
											String imgheighttemp=CT.attributeValue("height");
											if (xdpitemp!=null && xdpitemp.length()>0)
												xDPI=Integer.parseInt(xdpitemp);
											
											if (ydpitemp!=null && ydpitemp.length()>0)
												yDPI=Integer.parseInt(ydpitemp);
											
											if (qualitytemp!=null && qualitytemp.length()>0)
												quality=Integer.parseInt(qualitytemp);
											
											if (imgwidthtemp!=null && imgwidthtemp.length()>0)
												img_width=Integer.parseInt(imgwidthtemp);
	
											if (imgheighttemp!=null && imgheighttemp.length()>0)
												img_height=Integer.parseInt(imgheighttemp);
	
											ih.setXDpi(xDPI);
											ih.setYDpi(yDPI);
											ih.setQuality(quality);
											ih.setWidth(img_width);
											ih.setHeight(img_height);

											try
											{
												// convertTo is first read as a numeric type code; a
												// non-numeric value such as a type name makes
												// parseInt throw, and the catch block retries with
												// the string overload. A null result keeps the
												// unconverted bytes and sets code 4.
												returnVal = ih.convertImage(source, Integer.parseInt(convertTo));
												if (returnVal == null)
												{
													xspNode.addAttribute("warning", "Not a supported Image Type");
													rc.setDescription("Error converting the image");
													rc.setCode(4);
												} else {
													source=returnVal;
												}
											}
											catch (Exception exc)
											{
												// Fall back to converting by the type name
												byte[] returnValNeg = ih.convertImage(source, convertTo);
												if (returnValNeg == null)
												{
													xspNode.addAttribute("warning", "Not a supported Image Type");
													if (DELoader2.getLogger().isOn(8))
													{
														DELoader2.getLogger().log(8, CLASS_NAME, "execute()", "Error converting the image");
													}
													rc.setDescription("Error converting the image");
													rc.setCode(4);
												} else {
													source=returnValNeg;
												}
											}
										}
										ih=null;
									}
								}
							}

							// The annotation file is fetched the same way as the document and its
							// length is reported in annotationSize.
							if (annotationName != null && annotationName.length() > 0)
							{
								// retrieve the annotation
								os = new ByteArrayOutputStream();

								aftClient.retrieveDocument(annotationName, os);
								annotations = ((ByteArrayOutputStream) os).toByteArray();

								if (annotations == null)
								{
									Element errorNode = xspNode.addElement("error");
									errorNode.addElement("description").setText("Failed to retrieve the annotation");
									errorNode.addElement("code").setText("3");

									rc.setCode(3);
									rc.setDescription("Failed to retrieve the annotation");
								}
								else
								{
									Element annotationSize = xspNode.addElement("annotationSize");
									if (annotationSize != null)
										annotationSize.setText(String.valueOf(annotations.length));

									rc.setCode(0);
									rc.setDescription("Annotation was retrieved");
								}
							}

							sourceInput = null;
							annotationInput = null;

							// Wrapping the arrays in streams gives the Snowbound decoder and
							// loadAnnotations sequential readers over the in-memory bytes.
							if (source != null)
								sourceInput = new DataInputStream(new ByteArrayInputStream(source));

							if (annotations != null)
								annotationInput = new DataInputStream(new ByteArrayInputStream(annotations));

							if (sourceInput != null && annotationInput != null)
							{
								// page is the 1-based page requested in the node and securityLevel
								// decides which annotations are masked; a null result means
								// decoding, annotation loading or saving failed.
								mergeImage = mergeImageAndAnnotations(sourceInput, annotationInput, page, securityLevel);

								if (mergeImage == null)
								{
									Element errorNode = xspNode.addElement("error");
									errorNode.addElement("description").setText("Failed to merge the document and the annotation");
									errorNode.addElement("code").setText("3");

									rc.setCode(3);
									rc.setDescription("Failed to merge the document and the annotation");
								}
								else
								{
									Element mergeSize = xspNode.addElement("mergeSize");
									if (mergeSize != null)
										mergeSize.setText(String.valueOf(mergeImage.length));

									rc.setCode(0);
									rc.setDescription("Document and Annotation was merged");

									// With a merge key the image goes to storage; encoded data is
									// stored as a Base64 string and raw data as a
									// ByteArrayOutputStream holding a copy of the bytes.
									if (mergeKeyName != null && mergeKeyName.length() > 0)
									{
										// Store it in the cache
										if (DELoader2.getLogger().isOn(2))
										{
											DELoader2.getLogger().log(2, CLASS_NAME, "execute()",
													"Putting Merge image in cache: Cache Key: " + mergeKeyName);
										}

										if (encode)
										{
											if (DELoader2.getLogger().isOn(2))
											{
												DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Encoding the data");
											}

											StorageUtils.setStoredData(m_eus, mergeKeyName, Base64_1.encodeBytes(mergeImage));
										}
										else
										{
											ByteArrayOutputStream bos = new ByteArrayOutputStream(mergeImage.length);

											if (DELoader2.getLogger().isOn(2))
											{
												DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Not encoding the data");
											}

											bos.write(mergeImage, 0, mergeImage.length);

											StorageUtils.setStoredData(m_eus, mergeKeyName, bos);
										}
									}
									else
									{
										// No Key, Store it in the XML Document
										Element mergeData = xspNode.addElement("mergeData");
										// Encoded output goes into CDATA as Base64. Otherwise each
										// byte of the image becomes one character (ISO-8859-1).
										if (encode)
											mergeData.addCDATA(Base64_1.encodeBytes(mergeImage));
										else
											mergeData.setText(new String(mergeImage, StandardCharsets.ISO_8859_1));
									}

									// Releases the merged bytes and the drawing surface before the
									// next node is processed.
									mergeImage = null;
									sourceInput = null;
									annotationInput = null;

									m_hbitmap = null;
									m_hdc = null;
								}
							}
							else
							{
								Element errorNode = xspNode.addElement("error");
								errorNode.addElement("description").setText("Failed to merge the document and the annotation");
								errorNode.addElement("code").setText("3");

								rc.setCode(3);
								rc.setDescription("Failed to merge the document and the annotation");
							}
						}

						// The connection is released here because continue skips the shared
						// cleanup below; with a merge name the document and annotation are
						// therefore never stored separately.
						aftClient.logout();
						aftClient.closeConnection();
						aftClient = null;

						continue;
					}

					// Non-merge path: the document and the annotation are each optional and
					// handled independently, and each can be stored under its own key or inline.
					if (sourceName != null && sourceName.length() > 0)
					{
						os = new ByteArrayOutputStream();

						aftClient.retrieveDocument(sourceName, os);
						source = ((ByteArrayOutputStream) os).toByteArray();

						if (source == null)
						{
							Element errorNode = xspNode.addElement("error");
							errorNode.addElement("description").setText("Failed to retrieve the document");
							errorNode.addElement("code").setText("3");

							rc.setCode(3);
							rc.setDescription("Failed to retrieve the document");
						}
						else
						{
							Element docSizeElement = xspNode.addElement("documentSize");
							if (docSizeElement != null)
								docSizeElement.setText(String.valueOf(source.length));

							// Success is set before conversion, so a later conversion failure
							// replaces it with code 4 but the bytes are still stored.
							rc.setCode(0);
							rc.setDescription("Document was retrieved");
							
							if (convertTo != null && convertTo.length() > 0 && !convertTo.equalsIgnoreCase("NONE"))
							{
								ImageHelper ih = new ImageHelper();
								boolean converted = false;
								byte[] returnVal=null;
								
								Element CT = (Element) xspNode.selectSingleNode("convertTo");
								if (CT!=null)
								{
									int xDPI = 0;
									int yDPI = 0;
									int quality = 0;
									int img_width = 0;
									int img_height = 0;
									String xdpitemp=CT.attributeValue("xdpi");
									String ydpitemp=CT.attributeValue("ydpi");
									String qualitytemp=CT.attributeValue("quality");
									String imgwidthtemp=CT.attributeValue("width");
									String imgheighttemp=CT.attributeValue("height");
									if (xdpitemp!=null && xdpitemp.length()>0)
										xDPI=Integer.parseInt(xdpitemp);
									
									if (ydpitemp!=null && ydpitemp.length()>0)
										yDPI=Integer.parseInt(ydpitemp);
									
									if (qualitytemp!=null && qualitytemp.length()>0)
										quality=Integer.parseInt(qualitytemp);
									
									if (imgwidthtemp!=null && imgwidthtemp.length()>0)
										img_width=Integer.parseInt(imgwidthtemp);

									if (imgheighttemp!=null && imgheighttemp.length()>0)
										img_height=Integer.parseInt(imgheighttemp);

									ih.setXDpi(xDPI);
									ih.setYDpi(yDPI);
									ih.setQuality(quality);
									ih.setWidth(img_width);
									ih.setHeight(img_height);

									try
									{
										returnVal = ih.convertImage(source, Integer.parseInt(convertTo));
										if (returnVal == null)
										{
											xspNode.addAttribute("warning", "Not a supported Image Type");
											rc.setDescription("Error converting the image");
											rc.setCode(4);
										} else {
											source=returnVal;
										}
									}
									catch (Exception exc)
									{
										// Fall back to converting by the type name
										byte[] returnValNeg = ih.convertImage(source, convertTo);
										if (returnValNeg == null)
										{
											xspNode.addAttribute("warning", "Not a supported Image Type");
											rc.setDescription("Error converting the image");
											rc.setCode(4);
										} else {
											source=returnValNeg;
										}
									}
								}
							}
							
							// A key sends the bytes to storage, Base64-encoded as text when encode
							// is set, otherwise as a stream copy of the raw bytes.
							if (sourceKeyName != null && sourceKeyName.length() > 0)
							{
								// Store it in the cache
								if (DELoader2.getLogger().isOn(2))
								{
									DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Putting Source in cache: Cache Key: " + sourceKeyName);
								}

								if (encode)
								{
									if (DELoader2.getLogger().isOn(2))
									{
										DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Encoding the data");
									}

									StorageUtils.setStoredData(m_eus, sourceKeyName, Base64_1.encodeBytes(source));
								}
								else
								{
									ByteArrayOutputStream bos = new ByteArrayOutputStream(source.length);

									if (DELoader2.getLogger().isOn(2))
									{
										DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Not encoding the data");
									}

									bos.write(source, 0, source.length);

									StorageUtils.setStoredData(m_eus, sourceKeyName, bos);
								}
							}
							else
							{
								// No Key, Store it in the XML Document
								Element sourceData = xspNode.addElement("sourceData");
								// Unencoded inline data is built with the platform default
								// charset, unlike the merge branch, which maps each byte to one
								// ISO-8859-1 character.
								if (encode)
									sourceData.addCDATA(Base64_1.encodeBytes(source));
								else
									sourceData.setText(new String(source));
							}
						}
					}

					if (annotationName != null && annotationName.length() > 0)
					{
						// retrieve the annotation
						os = new ByteArrayOutputStream();

						aftClient.retrieveDocument(annotationName, os);
						annotations = ((ByteArrayOutputStream) os).toByteArray();

						if (annotations == null)
						{
							Element errorNode = xspNode.addElement("error");
							errorNode.addElement("description").setText("Failed to retrieve the annotation");
							errorNode.addElement("code").setText("3");

							rc.setCode(3);
							rc.setDescription("Failed to retrieve the annotation");
						}
						else
						{
							Element annotationSize = xspNode.addElement("annotationSize");
							if (annotationSize != null)
								annotationSize.setText(String.valueOf(annotations.length));

							rc.setCode(0);
							rc.setDescription("Annotation was retrieved");

							// Same key-or-inline storage rule as for the document, applied to the
							// annotation bytes.
							if (annotationKeyName != null && annotationKeyName.length() > 0)
							{
								// Store it in the cache
								if (DELoader2.getLogger().isOn(2))
								{
									DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Putting annotation in cache: Cache Key: " + annotationKeyName);
								}

								if (encode)
								{
									if (DELoader2.getLogger().isOn(2))
									{
										DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Encoding the data");
									}

									StorageUtils.setStoredData(m_eus, annotationKeyName, Base64_1.encodeBytes(annotations));
								}
								else
								{
									ByteArrayOutputStream bos = new ByteArrayOutputStream(annotations.length);

									if (DELoader2.getLogger().isOn(2))
									{
										DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Not encoding the data");
									}

									bos.write(annotations, 0, annotations.length);

									StorageUtils.setStoredData(m_eus, annotationKeyName, bos);
								}
							}
							else
							{
								// No Key, Store it in the XML Document
								Element annotationData = xspNode.addElement("annotationData");
								if (encode)
									annotationData.addCDATA(Base64_1.encodeBytes(annotations));
								else
									annotationData.setText(new String(annotations));
							}
						}
					}

					// Normal release of the connection; clearing the reference keeps the finally
					// block from logging out a second time.
					aftClient.logout();
					aftClient.closeConnection();
					aftClient = null;
				}
			}
		}
		catch (AFTException afte)
		{
			if (DELoader2.getLogger().isOn(8))
			{
				DELoader2.getLogger().log(8, CLASS_NAME, "execute()", afte);
			}

			// Any exception stops processing of all remaining request nodes and is reported as
			// code 998 with the exception text.
			rc.setCode(998);
			rc.setDescription("AFTException caught: " + afte.toString());
		}
		catch (Exception ex)
		{
			if (DELoader2.getLogger().isOn(8))
			{
				DELoader2.getLogger().log(8, CLASS_NAME, "execute()", ex);
			}

			rc.setCode(998);
			rc.setDescription("Exception caught: " + ex.toString());
		}
		finally
		{
			// The reference is only still set when an exception left a node mid-way; failures
			// during this cleanup are swallowed so they cannot replace the original return code.
			if (aftClient != null)
			{
				try
				{
					aftClient.logout();
				}
				catch (Exception e)
				{
				}
				try
				{
					aftClient.closeConnection();
				}
				catch (Exception e)
				{
				}
			}
		}

		return rc;
	}

	/**
	 * Restores the configuration from its XML text, ignoring a trailing NUL character.
	 *
	 * @param  text  the configuration XML
	 */
	public final void restore(String text)
	{
		// A trailing NUL character is stripped before parsing; an empty string makes charAt throw
		// StringIndexOutOfBoundsException, which is not caught here.
		int len = text.length();
		char ch = text.charAt(len - 1);

		org.w3c.dom.Document domDoc = null;

		try
		{
			if (ch == '\0')
			{
				m_domDoc = DocHelper.parseText(text.substring(0, len - 1));
			}
			else
			{
				m_domDoc = DocHelper.parseText(text);
			}

			// Only the sourceNode child of config is used; if parsing fails the exception is
			// logged and the previous source XPath stays in effect.
			Element eXml = (Element) m_domDoc.selectSingleNode("config");
			m_strSource = XMLHelpers.getNodeValue(eXml, "sourceNode");
		}
		catch (DocumentException e)
		{
			if (DELoader2.getLogger().isOn(8))
			{
				DELoader2.getLogger().log(8, CLASS_NAME, "restore()", e);
			}
		}
	}

	/**
	 * Decodes the requested page, lays the annotations over it and returns the saved image bytes.
	 * Returns null if decoding, annotation loading, adding an annotation (a bad id) or saving
	 * fails.
	 */
	public byte[] mergeImageAndAnnotations(DataInputStream imageStream, DataInputStream annotationStream, int page, int securityLevel)
	{
		Snowbnd snow = null;
		Vector vecAnnotations = null;
		int rc = 0;
		byte[] byteImage = null;

		// A null image means the page could not be decoded, and the method then returns null
		// without reading the annotation stream.
		snow = createSnowboundImageFromFile(imageStream, page);
		if (rc != 0)
		{
			return byteImage;
		}
		// The image could not be decompressed
		if (snow == null)
		{
			return byteImage;
		}

		// The annotation layer uses the decoded image's dimensions, after any DPI resize, so
		// annotation coordinates line up with the drawn page.
		SnowAnn snowAnn = new SnowAnn(snow.getWidth(), snow.getHeight());

		String fontname = null;
		Panel panel = null;
		Font font = null;

		try
		{
			// loadAnnotations throws when the annotation stream is empty; that failure and any
			// parse failure both yield null.
			vecAnnotations = loadAnnotations(annotationStream);
		}
		catch (Exception ex)
		{
			return byteImage;
		}

		// A negative result comes either from a non-positive graphic id or from the last
		// SANN_add_object call.
		rc = addAnnotationsToSnowAnn(vecAnnotations, snowAnn, securityLevel);
		if (rc < 0)
		{
			return byteImage;
		}

		// The font is taken from the annotation layer's current font state; a null font makes
		// mergeAnnotations use its own default.
		font = getFont(snowAnn);

		// A plain AWT Panel is passed to the Snowbound display calls as the parent component for
		// font metrics.
		panel = new Panel();

		byteImage = mergeAnnotations(snow, snowAnn, panel, font);

		return byteImage;

	}


	/**
	 * Renders the page and its annotations into an RGB bitmap, copies the bitmap rows back into
	 * the Snowbound image in batches, and saves that image to a byte array. Returns the saved
	 * bytes, or null when a raster copy or the save fails.
	 */
	private byte[] mergeAnnotations(Snowbnd snow, SnowAnn snowAnn, Container fontParent, Font font)
	{
		byte[] byteArray = null;

		// Promote images that are not color to Color
		if (snow.getBitsPerPixel() != 24)
		{
			// Promoting to 24 bits per pixel makes each raster row three bytes per pixel, which is
			// the layout getDIBitsColor writes.
			snow.IMG_promote_24();
		}

		// Create a bitmap for the specified image
		m_hbitmap = new BufferedImage(snow.getWidth(), snow.getHeight(), BufferedImage.TYPE_INT_RGB);
		// Graphics context for the page bitmap; the image and then the annotations are painted
		// into it.
		m_hdc = m_hbitmap.createGraphics();

		if (font != null)
		{
			m_hdc.setFont(font);
		}
		else
		{
			// Fallback font when the annotation layer supplies none: default family, bold italic,
			// 72 points.
			m_hdc.setFont(new Font(null, Font.BOLD | Font.ITALIC, 72));
		}
		snow.IMG_display_bitmap_aspect(m_hdc, fontParent, 0, 0, snow.getWidth(), snow.getHeight(), 0);

		// If the annotations structure is not NULL,
		// then display the annotations
		if (snowAnn != null)
		{
			// The annotation layer uses the same crop rectangle as the image display so annotation
			// positions match the drawn pixels.
			snowAnn.SANN_set_croprect(snow.dis_crop_xs, snow.dis_crop_ys, snow.dis_crop_xe, snow.dis_crop_ye);
			snowAnn.SANN_display_annotations(m_hdc, fontParent, 0, 0, snow.getWidth(), snow.getHeight());
		}

		// Copy the drawn bitmap back into the image, then save it
		int b = size_for_long(snow.getWidth(), snow.getBitsPerPixel());
		// b is the padded byte length of one row; for example width 1001 at 24 bits gives 3003,
		// padded to 3004. The buffer adds 100 spare bytes, and 100 is also the number of rows
		// copied per batch.
		int bitmapinfoheadersize = 100;
		byte bitmapinfobyte[] = new byte[b + bitmapinfoheadersize];
		int rows = bitmapinfoheadersize;
		// Rows are copied in batches of 100, with the last batch shortened; a height of 250 gives
		// batches starting at rows 0, 100 and 200, the last covering 50 rows.
		for (int srow = 0; srow < snow.getHeight(); srow += rows)
		{
			if (srow + rows > snow.getHeight())
			{
				rows = snow.getHeight() - srow;
			}
			if (rows > 0)
			{
				int rasterRc = getDIBitsColor(m_hbitmap, srow, bitmapinfobyte, snow.getWidth(), b, rows, snow);
				if (rasterRc < 0)
				{
					return byteArray;
				}
			}
		}

		// Compression quality 0 is used both for the Snowbound setting and for the save call.
		int quality = 0;

		snow.IMGLOW_set_comp_quality(quality);

		// Output buffer of the padded row size times the height plus 1000 bytes; for example
		// 3000-byte rows and 250 rows give 751000 bytes.
		byte[] barray = new byte[size_for_long(snow.getWidth(), snow.getBitsPerPixel()) * snow.getHeight() + 1000];

		int rc = snow.IMG_save_bitmap(barray, quality);

		if (DELoader2.getLogger().isOn(2))
		{
			DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "SnowBound RC: " + String.valueOf(rc));
		}

		// A positive save result is taken as the number of bytes written, and the array is trimmed
		// to that length; the bitmap fields are left for execute to clear.
		if (rc > 0)
		{
			return java.util.Arrays.copyOf(barray, rc);
		}

		barray = null;
		m_hbitmap = null;
		m_hdc = null;

		return byteArray;
	}

	/**
	 * Returns the byte length of one row for the given width and depth, rounded up to a multiple
	 * of 4. For 1 bit per pixel, width 10 gives (10+7)/8 = 2, padded to 4; for 24 bits, width 5
	 * gives 15, padded to 16. Other depths keep the width as the byte count before padding.
	 */
	private int size_for_long(int x, int BitsPerPixel)
	{
		if (BitsPerPixel == 1)
		{
			x = (x + 7) / 8;
		}
		else if (BitsPerPixel == 24)
		{
			x = x * 3;
		}
		else if (BitsPerPixel == 32)
		{
			x = x * 4;
		}
		while ((x & 3) != 0)
			x++;
		return x;
	}

	private int getDIBitsColor(BufferedImage hbitmap, int y, byte[] buf, int x, int b, int rows, Snowbnd snow)
	{
		int i = 0;
		int x_pos = 0;
		int y_pos = 0;
		int arry_pos = 0;
		int h = 0;
		int esc = 0;
		int rc = 0;

		// getData copies only the requested region, so the copy's buffer starts at that region's
		// first pixel and is read row by row through arry_pos.
		DataBufferInt dibBuffer = (DataBufferInt) hbitmap.getData(new Rectangle(0, y, x, rows)).getDataBuffer();

		try
		{

			for (y_pos = 0; y_pos < rows; y_pos++)
			{
				rc = 0;

				// The row buffer is refilled with 0xff for b+10 bytes before each row, which fits
				// the b+100 bytes allocated by the caller.
				for (i = 0; i < b + 10; i++)
				{
					buf[i] = (byte) 0xff;
				}

				i = 0;
				// Each TYPE_INT_RGB pixel holds 0xRRGGBB and is written low byte first; for
				// example 0x112233 becomes the bytes 0x33, 0x22, 0x11, that is blue, green, red.
				for (x_pos = 0; x_pos < x; x_pos++)
				{
					h = dibBuffer.getElem(arry_pos++);
					int t = h;
					buf[i++] = (byte) t;
					t = t >> 8;
					buf[i++] = (byte) t;
					t = t >> 8;
					buf[i++] = (byte) t;

				}
				// The row goes to image row y, and y advances so that the next row lands directly
				// below it.
				rc = snow.IMGLOW_put_raster(y++, buf);
			}

		}
		catch (java.lang.Error ex)
		{
			ex.printStackTrace();
			if (DELoader2.getLogger().isOn(8))
			{
				DELoader2.getLogger().log(8, CLASS_NAME, "getDIBitsColor()", "Error caught: " + ex.toString());
			}
			// An Error while copying makes the method return -1, which stops mergeAnnotations; an
			// index error is only logged and the last put_raster result is returned.
			rc = -1;
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			if (DELoader2.getLogger().isOn(8))
			{
				DELoader2.getLogger().log(8, CLASS_NAME, "getDIBitsColor()", ex);
				DELoader2.getLogger().log(8, CLASS_NAME, "getDIBitsColor()", "x_pos: " + String.valueOf(x_pos));
				DELoader2.getLogger().log(8, CLASS_NAME, "getDIBitsColor()", "y_pos: " + String.valueOf(y_pos));
			}
		}

		return rc;
	}

	/**
	 * Reads the whole annotation stream as text in the default charset and parses each section
	 * ended by the terminator into an AWDAnnotation. For example, A||B||C yields annotations for A
	 * and B, and C is dropped. An empty stream throws an Exception with the message "Annotation
	 * file not found".
	 */
	public Vector loadAnnotations(DataInputStream byteStream) throws Exception
	{
		int nextPos = 0;
		int currentPos = 0;
		AWDAnnotation myAnnotation = null;
		Vector annotationVector = null;

		if (byteStream.available() > 0)
		{
			// available() reports every remaining byte because the caller passes a stream over an
			// in-memory array, so one read takes the whole file.
			byte[] bits = new byte[byteStream.available()];
			byteStream.read(bits);
			String loadedData = new String(bits);
			bits = null;
			nextPos = 0;
			currentPos = 0;
			myAnnotation = null;
			annotationVector = new Vector();

			while (nextPos > -1)
			{
				nextPos = loadedData.indexOf(ANNOTATION_END, currentPos);
				if (nextPos != -1)
				{
					myAnnotation = AWDAnnotation.fromString(loadedData.substring(currentPos, nextPos));
					currentPos = nextPos + ANNOTATION_END.length();

					annotationVector.add(myAnnotation);
					myAnnotation = null;
				}
			}

			loadedData = null;
			byteStream = null;
		}
		else
		{
			throw new Exception("Annotation file not found");
		}

		return annotationVector;
	}

	/**
	 * Adds each parsed annotation to the Snowbound layer in list order and returns the result of
	 * the last SANN_add_object call, or 0 for an empty list. The first annotation with a graphic
	 * id of 0 or less stops processing with -1, and the annotations added before it stay in the
	 * layer.
	 */
	private int addAnnotationsToSnowAnn(Vector annotationVector, SnowAnn snowAnn, int securityLevel)
	{
		int graphic_id = 0;
		AWDAnnotation myAnnotation = null;
		SANN_RECT rc = null;
		byte[] text = null;
		SANN_POINT[] freehnd = null;
		int data_size = 0;
		int j = 0;
		int rc_code = 0;
		myAnnotation = null;

		for (int i = 0; i < annotationVector.size(); i++)
		{
			j = 0;
			myAnnotation = (AWDAnnotation) annotationVector.get(i);
			graphic_id = myAnnotation.graphic_id;
			rc = myAnnotation.rc;
			text = myAnnotation.text;
			freehnd = myAnnotation.freehnd;
			data_size = myAnnotation.data_size;

			if (graphic_id <= 0)
				return -1;

			// Set the colors for the annotation
			if (myAnnotation.m_iOrig_graphic_id == 1 && securityLevel >= myAnnotation.m_iSecLevel)
			// Original graphic ID is one and the security level is equal to or greater than the annotation's security level: mask it
			{
				snowAnn.SANN_set_bcolor(m_iMaskBkgdColor1, m_iMaskBkgdColor2, m_iMaskBkgdColor3);
				snowAnn.SANN_set_fcolor(m_iMaskFrgdColor1, m_iMaskFrgdColor2, m_iMaskFrgdColor3);
				// Masked annotations are added as object type 2 in the mask colors, keeping the
				// geometry, text and data size; the font and line settings are not changed for
				// them.
				rc_code = snowAnn.SANN_add_object(2, myAnnotation.rc, myAnnotation.text, myAnnotation.freehnd, myAnnotation.data_size);
			}
			else
			// Display annotation as normal
			{
				snowAnn.SANN_set_bcolor(myAnnotation.bred, myAnnotation.bgreen, myAnnotation.bblue);
				snowAnn.SANN_set_fcolor(myAnnotation.fred, myAnnotation.fgreen, myAnnotation.fblue);
				snowAnn.SANN_set_font(myAnnotation.font_name, myAnnotation.italic, myAnnotation.bold, myAnnotation.font_height);
				snowAnn.SANN_set_line_style(myAnnotation.line_style);
				snowAnn.SANN_set_line_width(myAnnotation.line_width);
				rc_code = snowAnn.SANN_add_object(graphic_id, rc, text, freehnd, data_size);
			}
		}
		graphic_id = 0;
		rc = null;
		text = null;
		freehnd = null;
		data_size = 0;
		j = 0;

		return rc_code;
	}

	/**
	 * Decodes one page of the image stream into a Snowbound image, then squares its resolution and
	 * adjusts 16-bit images. Returns null when decoding fails.
	 */
	public Snowbnd createSnowboundImageFromFile(DataInputStream byteStream, int pageNo)
	{
		Snowbnd imgBnd = new Snowbnd();
		int number_pages = 0;
		int rc_code = 0;

		setAsciiAttributes(imgBnd);

		number_pages = imgBnd.IMGLOW_get_pages(byteStream);

		// A single-page file always uses page index 0; otherwise the 1-based page number is made
		// 0-based, so page 3 becomes index 2, and page 0 stays at index 0.
		if (number_pages == 1)
			pageNo = 0;
		else if (pageNo > 0)
			pageNo--;

		rc_code = imgBnd.IMG_decompress_bitmap(byteStream, pageNo);
		if (rc_code >= 0)
		{
			int xDpi = imgBnd.getXdpi();
			int yDpi = imgBnd.getYdpi();
			// If the image's X DPI is not the same as the Y DPI,
			// then it needs to be adjusted.
			if (xDpi > yDpi)
			{
				int newHeight = (int) ((float) imgBnd.getHeight() / (float) yDpi * (float) xDpi);
				imgBnd.IMG_resize_bitmap(imgBnd.getWidth(), newHeight);
				imgBnd.setYdpi(xDpi);
			}
			else if (yDpi > xDpi)
			{
				int newWidth = (int) ((float) imgBnd.getWidth() / (float) xDpi * (float) yDpi);
				imgBnd.IMG_resize_bitmap(newWidth, imgBnd.getHeight());
				imgBnd.setXdpi(yDpi);
			}

			if (imgBnd.getBitsPerPixel() == 16)
			{
				// 16-bit images are passed through IMG_window_level before returning, which is the
				// only depth handled this way here.
				imgBnd.IMG_window_level(0, 0, 1);
			}
		}
		else
		{
			imgBnd.finalize();
			imgBnd = null;
		}

		return imgBnd;
	}

	/**
	 * Applies fixed values through IMGLOW_set_ascii_attributes before the page count and decode;
	 * being protected, a subclass can override it to supply different values.
	 */
	protected void setAsciiAttributes(Snowbnd imgBnd)
	{
		imgBnd.IMGLOW_set_ascii_attributes(260, 200, 200, 780, 400, 200, 5, 6000, 9000, 34, 74, 70, true, false,
				"Courier New", 0, 0.0);
	}

	/**
	 * Method getFont.
	 *
	 * @return Font
	 */
	private Font getFont(SnowAnn snowAnn)
	{
		// Built from the annotation layer's ann_fcs font state; returns null when that state is
		// absent.
		ANN_GRAPHIC_STRUCT font = snowAnn.ann_fcs;
		Font myFont = null;
		int style = 0;

		if (font != null)
		{
			int height = font.font_height;
			String name = font.font_name;

			// style is 0 or BOLD before the italic check, so the XOR simply adds ITALIC; both
			// flags set give BOLD plus ITALIC.
			if (font.bold != 0) //  Bold
				style = Font.BOLD; //  Bold

			if (font.italic != 0) //  Italic
				style = style ^ Font.ITALIC; //  Italic
			myFont = new Font(name, style, height);
		}

		return myFont;
	}

}
