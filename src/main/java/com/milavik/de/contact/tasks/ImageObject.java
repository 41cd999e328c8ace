/*
 * Applies image actions to nodes of a configuration document. For each node matched by an XPath,
 * it removes the action attribute and loads the image bytes from a cache entry or an inline data
 * child. It then dispatches to convert, createThumbnails or getAttributes, and each of these
 * writes its results back into the same node as new child elements. Converted pages are stored as
 * Base64 text in CDATA. One ImageHelper per instance holds the quality, DPI and size settings,
 * which convert and createThumbnails set before their page-count and conversion calls. restore can
 * replace the XPath before execute runs, and execute reports 0 on success, 1 or 2 for cache
 * problems and 998 for any exception.
 */
package com.milavik.de.contact.tasks;

import com.dstawd.ecomm.util.StorageUtils;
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

import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Holds one helper and one XPath per instance, and neither is reset between execute calls.
 */
public class ImageObject extends ComponentBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Passed as the source name on every logger call in this class.
	 */
	static final String CLASS_NAME = "com.milavik.de.contact.tasks.ImageObject";

	/**
	 * Appended to plain-text data that does not already end with it; see the worked example in
	 * execute.
	 */
	private static final String LINE_END = "\r\n";

	/**
	 * Shared by all actions of this instance: its settings persist from one setter call to the
	 * next, and it stays null if construction fails.
	 */
	private ImageHelper m_helper = null;

	// Defaults to any image node that carries an action attribute
	// The action attribute must be on the image node so it can be removed after processing
	// reach into image node to get the data
	private String m_strSource = "//image[@action]";

	/**
	 * A failure to create the helper is only logged at level 8, leaving m_helper null for every
	 * later action.
	 */
	public ImageObject() {
		// XXX need to get this to be more generic...
		m_strName = "ImageObject";

		try {
			m_helper = new ImageHelper();
		} catch (Exception e) {
			if (DELoader2.getLogger().isOn(8)) {
				DELoader2.getLogger().log(8,
								CLASS_NAME, "ImageObject.ImageObject()",
								"Exception Caught creating ImageHelper: " + e.toString());
			}
		}
	}

	/**
	 *  Runs the requested action on every selected image node.
	 *
	 *@return the result code of the processing
	 */
	public final ReturnCode execute(Element imageConfig) {

		byte[] data = null;

		ReturnCode rc = new ReturnCode("ImageObject");

		Element elData = null;
		Element elImage = null;

		// Actions: convert, createThumbnails, getAttributes

		String strValue = null;
		String strEncode = "N";
		String strAction = null;

		if (DELoader2.getLogger().isOn(2)) {
			DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "execute()");
		}

		try {
			// Nodes are selected once up front, and the actions then add children to and remove
			// attributes from these same nodes while the loop runs.
			List l = imageConfig.selectNodes(m_strSource);

			for (int i = 0; i < l.size(); i++) {
				elImage = (Element) l.get(i);
				// Reset for each node, so a node with neither keyName nor a data child passes null
				// to its action.
				data = null;

				// Read before the attribute is removed so the value survives; a name matching none
				// of the three actions still gets the attribute stripped and its data loaded, but
				// nothing else happens.
				strAction = elImage.attributeValue("action");

				// remove this attribute...
				Attribute attrValue = elImage.attribute("action");

				// If an attribute was found, remove it from the image node
				if (attrValue != null) {
					// With the default XPath, removing it means a later execute over the same
					// document no longer selects this node.
					elImage.remove(attrValue);
				}

				// Read once per node; a String found in the cache overrides it to Y below.
				strEncode = XMLHelpers.getNodeValue(elImage, "encode");

				if (DELoader2.getLogger().isOn(2)) {
					DELoader2.getLogger().log(2,
							CLASS_NAME,
							"execute()",
							"ImageAction: "
									+ strAction);
				}

				// First check the cache, if the keyName element exists...
				String strCacheKey = XMLHelpers.getNodeValue(elImage, "keyName");
				// A non-empty keyName takes precedence, and the inline data child is not read in
				// this branch.
				if (strCacheKey != null && strCacheKey.length() > 0) {
					Object obj = null;

					if (DELoader2.getLogger().isOn(2)) {
						DELoader2.getLogger().log(2,
								CLASS_NAME,
								"execute()",
								"Getting Source from cache: "
										+ "Cache Key: "
										+ strCacheKey);
					}

					obj = StorageUtils.getStoredData(m_eus, strCacheKey);

					if (obj != null) {
						// See if we have a String
						if (obj instanceof java.lang.String) {
							String strData = null;
							strData = (String) obj;
							if (DELoader2.getLogger().isOn(2)) {
								DELoader2.getLogger().log(2,
										CLASS_NAME,
										"execute()",
										"Data in cache was a Sting");
							}

							// Cached Strings are always treated as Base64 text regardless of the
							// node's encode value, so they are decoded at the next step.
							data = strData.getBytes();
							// mark it as encoded...
							strEncode = "Y";
							// see if we have a byte array
						} else if (obj instanceof byte[]) {
							data = (byte[]) obj;
							if (DELoader2.getLogger().isOn(2)) {
								DELoader2.getLogger().log(
										2,
										CLASS_NAME,
										"execute()",
										"Data in cache was a byte[]");
							}
							// see if we have a ByteArrayOutputStream
						} else if (obj instanceof ByteArrayOutputStream) {
							ByteArrayOutputStream bao = null;
							bao = (ByteArrayOutputStream) obj;
							data = bao.toByteArray();
							bao = null;
							if (DELoader2.getLogger().isOn(2)) {
								DELoader2.getLogger().log(
										2,
										CLASS_NAME,
										"execute()",
										"Data in cache was a ByteArrayOutputStream");
							}
							// not sure what we have...
						} else {
							if (DELoader2.getLogger().isOn(2)) {
								DELoader2.getLogger().log(
										2,
										CLASS_NAME,
										"execute()",
										"Not sure what the data is");
							}
							// Returns at once, so later nodes are not processed, while earlier
							// nodes keep the changes already made.
							rc.setCode(2);
							rc.setDescription("Invalid image found in the cache");
							return rc;
						}
					} else {
						// A missing entry also ends the whole run early, with code 1 instead of 2.
						rc.setCode(1);
						rc.setDescription("Image not found in the cache");
						return rc;
					}

					// Decode the data if the encode element is set to Y.
					if (data != null && strEncode.equalsIgnoreCase("Y")) {
						if (DELoader2.getLogger().isOn(2)) {
							DELoader2.getLogger().log(
									2,
									CLASS_NAME,
									"execute()",
									"Decoding cached data");
						}

						data = Base64_1.decode(data);
					} else {
						if (DELoader2.getLogger().isOn(2)) {
							DELoader2.getLogger().log(
									2,
									CLASS_NAME,
									"execute()",
									"Cached data was not decoded");
						}
					}

				} else {
					// check for data
					elData = (Element) elImage.selectSingleNode("data");
					// Without a data child, data stays null and the action still runs with it.
					if (elData != null) {
						if (strEncode.equalsIgnoreCase("Y")) {
							// Y means the text is Base64 and is decoded to raw bytes.
							data = Base64_1.decode(elData.getText().getBytes());
						} else if (strEncode.equalsIgnoreCase("XML")) {
							// XML means the first child element of data is serialised, and those
							// characters become the bytes.
							data = XMLHelpers.firstChild(elData).asXML().getBytes();
						} else {
							// Any other encode value takes the text as is with a forced CRLF:
							// "abc" becomes "abc\r\n", "abc\r\n" is kept, and "abc\n" becomes
							// "abc\n\r\n" because only the full two-character ending counts.
							strValue = elData.getText();

							// Force a trailing line end.
							if (!strValue.endsWith(LINE_END)) {
								if (DELoader2.getLogger().isOn(2)) {
									DELoader2.getLogger().log(
											2,
											CLASS_NAME,
											"execute()",
											"Adding ending LINE_END");
								}
								strValue = elData.getText().concat(LINE_END);
							}
							// Uses the platform default charset, so the bytes depend on the JVM's
							// encoding.
							data = strValue.getBytes();
						}
					}
				}

				// Action names compare case-insensitively, and an unrecognised name is skipped
				// silently.
				if (strAction != null) {
					if (strAction.equalsIgnoreCase("createThumbnails")) {
						createThumbnails(elImage, data);
					} else if (strAction.equalsIgnoreCase("convert")) {
						convert(elImage, data);
					} else if (strAction.equalsIgnoreCase("getAttributes")) {
						getAttributes(elImage, data);
					}
				}
			}

			// Reached only when every selected node finished without an early return or exception;
			// zero matching nodes also gives 0.
			rc.setCode(0);
			rc.setDescription("Image object action successful");

		} catch (Exception e) {
			// An exception from any node, such as a number parse in createThumbnails or null data
			// in getAttributes, ends the loop with this code.
			rc.setCode(998);
			rc.setDescription("Unknown error: " + e.toString());
		}
		return rc;
	}

	/**
	 * Converts to the target named by convertTo and appends page children, each with a 1-based
	 * pageNumber and the result as Base64 CDATA. It removes the conversion attributes from the
	 * node, but page is read and left in place.
	 */
	private final void convert(Element currentImageNode, byte[] data) {
		String strMeth = "NONE";
		String strQual = null;
		String strHt = null;
		String strWd = null;
		String strXDpi = null;
		String strYDpi = null;
		String strPage = null;

		Element elPage = null;

		int quality = 0;
		int xDpi = 0;
		int yDpi = 0;
		int width = 0;
		int height = 0;
		int page = 0;
		int i = 0;
		int impliedNumPages = 0;

		// Null when absent; convertImage then returns the input unchanged, so each page element
		// carries the original bytes.
		strMeth = currentImageNode.attributeValue("convertTo");

		// OK to get these, they could be null...
		strQual = currentImageNode.attributeValue("quality");
		strXDpi = currentImageNode.attributeValue("xdpi");
		strYDpi = currentImageNode.attributeValue("ydpi");

		strWd = currentImageNode.attributeValue("width");
		strHt = currentImageNode.attributeValue("height");

		strPage = currentImageNode.attributeValue("page");

		// remove these attributes if they exist
		Attribute attrValue = currentImageNode.attribute("convertTo");
		if (attrValue != null) {
			currentImageNode.remove(attrValue);
		}

		attrValue = currentImageNode.attribute("quality");
		if (attrValue != null) {
			currentImageNode.remove(attrValue);
		}

		attrValue = currentImageNode.attribute("xdpi");
		if (attrValue != null) {
			currentImageNode.remove(attrValue);
		}

		attrValue = currentImageNode.attribute("ydpi");
		if (attrValue != null) {
			currentImageNode.remove(attrValue);
		}

		attrValue = currentImageNode.attribute("width");
		if (attrValue != null) {
			currentImageNode.remove(attrValue);
		}

		attrValue = currentImageNode.attribute("height");
		if (attrValue != null) {
			currentImageNode.remove(attrValue);
		}

		// page is 1-based in the XML and 0-based for the helper: "3" gives 2, and a non-numeric
		// value gives 0, the first page.
		if (strPage != null && strPage.length() > 0) {
			try {
				page = Integer.parseInt(strPage);
				page--;
			} catch (Exception e) {
				page = 0;
			}
		}

			// All five values share one try, so a parse failure on any of them skips every setter,
			// and m_helper keeps the settings the previous action left.
			try {
				if (strQual != null && strQual.length() > 0) {
					quality = Integer.parseInt(strQual);
				}

				if (strXDpi != null && strXDpi.length() > 0) {
					xDpi = Integer.parseInt(strXDpi);
				}

				if (strYDpi != null && strYDpi.length() > 0) {
					yDpi = Integer.parseInt(strYDpi);
				}

				if (strWd != null && strWd.length() > 0) {
					width = Integer.parseInt(strWd);
				}

				if (strHt != null && strHt.length() > 0) {
					height = Integer.parseInt(strHt);
				}

				m_helper.setXDpi(xDpi);
				m_helper.setYDpi(yDpi);
				m_helper.setQuality(quality);
				m_helper.setWidth(width);
				m_helper.setHeight(height);
			} catch (Exception e) {
				DELoader2.getLogger().log(8,
						CLASS_NAME,
						"convert()",
						"Exception caught setting DPI Values: " + e.toString());
			}

		// Uses the same test as above, so an unparsable page still takes this branch and converts
		// index 0.
		if (strPage != null && strPage.length() > 0) {
			if (DELoader2.getLogger().isOn(2)) {
				DELoader2.getLogger().log(2,
						CLASS_NAME,
						"convert()",
						"PageNumber: " + String.valueOf(page));
			}

			byte[] newData = convertImage(currentImageNode, strMeth, page, data);

			elPage = currentImageNode.addElement("page");
			if (elPage != null) {
				// page + 1 restores the number the node gave, so page "3" is written as pageNumber
				// 3.
				elPage.addAttribute("pageNumber", String.valueOf(page + 1));
				elPage.addCDATA(Base64_1.encodeBytes(newData));
			}
		} else {
			// This branch uses the quality, dpi and size settings applied above.
			impliedNumPages = m_helper.getPageCount(data);

			// A page count of 0 or less adds no page elements.
			for (i = 0; i < impliedNumPages; i++) {

				byte[] newData = convertImage(currentImageNode, strMeth, i, data);

				elPage = currentImageNode.addElement("page");
				if (elPage != null) {
					elPage.addAttribute("pageNumber", String.valueOf(i + 1));
					elPage.addCDATA(Base64_1.encodeBytes(newData));
				}
				newData = null;
			}
		}
	}

	/**
	 * Returns the converted bytes for one page. The input comes back unchanged when convertTo is
	 * null, NONE in any case or unsupported, or when the conversion throws. A failed conversion
	 * also sets a warning attribute on the node.
	 */
	private final byte[] convertImage(Element currentImageNode,
			String strMeth,
			int pageNumber,
			byte[] data) {
		int conVal = 0;

		Object resp = null;
		byte[] temp = null;

		if (strMeth != null) {
			if (!strMeth.equalsIgnoreCase("NONE")) {
				conVal = 0;
				resp = null;
				temp = null;

				if (DELoader2.getLogger().isOn(2)) {
					DELoader2.getLogger().log(2,
							CLASS_NAME,
							"convertImage()",
							"PageNumber: " + String.valueOf(pageNumber));
				}

				try {
					// Numeric text goes to the helper's int overload; any other text throws
					// NumberFormatException and falls through to the String overload.
					conVal = Integer.parseInt(strMeth);
					if (DELoader2.getLogger().isOn(2)) {
						DELoader2.getLogger().log(2,
								CLASS_NAME,
								"convertImage()",
								"convertTo value was an integer");
					}

					resp = m_helper.convertImage(data, pageNumber, conVal);
					if (resp == null) {
						currentImageNode.addAttribute("warning",
								"Not a supported Image Type");
						if (DELoader2.getLogger().isOn(4)) {
							DELoader2.getLogger().log(4,
									CLASS_NAME,
									"convertImage()",
									"Error converting the image");
						}
					} else {
						// The helper returns Object; a result that is not a byte[] throws
						// ClassCastException, which the last catch turns into a warning.
						temp = (byte[]) resp;
						data = temp;
						temp = null;
						resp = null;
					}
				} catch (NumberFormatException nfe) {
					if (DELoader2.getLogger().isOn(2)) {
						DELoader2.getLogger().log(2,
								CLASS_NAME,
								"convertImage()",
								"convertTo value was an String");
					}

					// This call runs inside a catch clause, so an exception it throws skips the
					// sibling catch below and propagates to execute, which returns 998.
					resp = m_helper.convertImage(data, pageNumber, strMeth);
					if (resp == null) {
						currentImageNode.addAttribute("warning",
								"Not a supported Image Type");
						if (DELoader2.getLogger().isOn(4)) {
							DELoader2.getLogger().log(4,
									CLASS_NAME,
									"convertImage()",
									"Error converting the image");
						}
					} else {
						temp = (byte[]) resp;
						data = temp;
						temp = null;
						resp = null;
					}
				} catch (Exception e) {
					currentImageNode.addAttribute("warning",
							"Error converting the image");
					if (DELoader2.getLogger().isOn(8)) {
						DELoader2.getLogger().log(8,
								CLASS_NAME,
								"convertImage()",
								"Exception caught: " + e.toString());
					}
				}
			} else {
				if (DELoader2.getLogger().isOn(2)) {
					DELoader2.getLogger().log(2,
							CLASS_NAME,
							"convertImage()",
							"Not doing image conversion");
				}
			}
		}

		return data;
	}

	/**
	 * Parses the sizing attributes, removes them, applies them to m_helper, then appends one
	 * Base64 thumbnail page per page. Unlike convert, parse errors are not caught here: a
	 * non-numeric value reaches execute as 998 before any attribute is removed.
	 */
	private final void createThumbnails(Element currentImageNode, byte[] data) {
		int quality = 0;
		int xDpi = 0;
		int yDpi = 0;
		int width = 0;
		int height = 0;
		int numPages = 0;
		int i = 0;

		byte[] newData = null;

		Element elPage = null;

		String strQual = null;
		String strHt = null;
		String strWd = null;
		String strXDpi = null;
		String strYDpi = null;

		strQual = currentImageNode.attributeValue("quality");
		strXDpi = currentImageNode.attributeValue("xdpi");
		strYDpi = currentImageNode.attributeValue("ydpi");
		strWd = currentImageNode.attributeValue("width");
		strHt = currentImageNode.attributeValue("height");

		if (strQual != null && strQual.length() > 0) {
			quality = Integer.parseInt(strQual);
		}
		if (strXDpi != null && strXDpi.length() > 0) {
			xDpi = Integer.parseInt(strXDpi);
		}
		if (strYDpi != null && strYDpi.length() > 0) {
			yDpi = Integer.parseInt(strYDpi);
		}
		if (strWd != null && strWd.length() > 0) {
			width = Integer.parseInt(strWd);
		}
		if (strHt != null && strHt.length() > 0) {
			height = Integer.parseInt(strHt);
		}

		Attribute attrValue = currentImageNode.attribute("quality");
		if (attrValue != null) {
			currentImageNode.remove(attrValue);
		}

		attrValue = currentImageNode.attribute("xdpi");
		if (attrValue != null) {
			currentImageNode.remove(attrValue);
		}

		attrValue = currentImageNode.attribute("ydpi");
		if (attrValue != null) {
			currentImageNode.remove(attrValue);
		}

		attrValue = currentImageNode.attribute("width");
		if (attrValue != null) {
			currentImageNode.remove(attrValue);
		}

		attrValue = currentImageNode.attribute("height");
		if (attrValue != null) {
			currentImageNode.remove(attrValue);
		}

		// now set our image helper values
		m_helper.setXDpi(xDpi);
		m_helper.setYDpi(yDpi);
		m_helper.setQuality(quality);
		m_helper.setWidth(width);
		m_helper.setHeight(height);

		// The setters above run before any thumbnail call, so every page of this node uses this
		// node's settings.
		numPages = m_helper.getPageCount(data);

		for (i = 0; i < numPages; i++) {
			newData = makeThumbnail(currentImageNode, i, data);

			elPage = currentImageNode.addElement("page");
			if (elPage != null) {
				elPage.addAttribute("pageNumber", String.valueOf(i + 1));
				elPage.addCDATA(Base64_1.encodeBytes(newData));
			}

			newData = null;
		}
	}

	/**
	 * Returns the helper's bytes for pageNum, or the input unchanged when the helper returns null
	 * or throws.
	 */
	private final byte[] makeThumbnail(Element currentImageNode,
			int pageNum,
			byte[] data) {

		try {
			Object resp = null;
			byte[] temp = null;

			// Conversion type 13 produces the thumbnail bytes
			resp = m_helper.convertImage(data, pageNum, 13);
			if (resp == null) {
				currentImageNode.addAttribute("warning",
						"Not a supported Image Type");
				if (DELoader2.getLogger().isOn(4)) {
					DELoader2.getLogger().log(4,
							CLASS_NAME,
							"makeThumbnail()",
							"Error converting the image");
				}
			} else {
				temp = (byte[]) resp;
				data = temp;
				temp = null;
				resp = null;
			}
		} catch (Exception e) {
			currentImageNode.addAttribute("warning",
					"Error converting the image");
			if (DELoader2.getLogger().isOn(8)) {
				DELoader2.getLogger().log(8,
						CLASS_NAME,
						"makeThumbnail()",
						"Exception caught: " + e.toString());
			}
		}

		// On failure this returns the full input data, so the page element then holds the original
		// bytes rather than a thumbnail, and the node gets a warning attribute.
		return data;
	}

	/**
	 * Appends an imageAttributes child with pageCount, the byte size and a fileType holding the
	 * numeric code and a text label. The same stream object goes to getPageCount and then to
	 * getFileType, in that order.
	 */
	private final void getAttributes(Element currentImageNode, byte[] data) {
		int numPages = 0;
		int fileType = 0;

		Element elImgAtt = null;
		Element elTemp = null;
		String fileTypeStr = null;

		DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(data));
		numPages = m_helper.getPageCount(dataStream);

		elImgAtt = currentImageNode.addElement("imageAttributes");

		if (DELoader2.getLogger().isOn(2)) {
			// Goes to standard output rather than the logger, gated on level 2.
			System.out.println("Image.getNumPages returned: " + numPages);
		}

		// A negative count omits pageCount, but zero is still written.
		if (numPages > -1) {
			elTemp = elImgAtt.addElement("pageCount");
			if (elTemp != null) {
				elTemp.setText(String.valueOf(numPages));
			}
		}

		elTemp = elImgAtt.addElement("size");
		if (elTemp != null) {
			// The size of the loaded input bytes, after any Base64 decoding in execute.
			elTemp.setText(String.valueOf(data.length));
		}

		fileType = m_helper.getFileType(dataStream);

		if (DELoader2.getLogger().isOn(2)) {
			DELoader2.getLogger().log(2,
					CLASS_NAME,
					"getAttributes()",
					"FileType: " + String.valueOf(fileType));
		}

		// A negative type omits the whole fileType element.
		if (fileType > -1) {
			Element elTypeVal = null;
			elTemp = elImgAtt.addElement("fileType");
			elTypeVal = elTemp.addElement("typeValue");
			if (elTypeVal != null) {
				elTypeVal.setText(String.valueOf(fileType));
			}

			// Several codes share the TIF and BMP labels, and any code not listed becomes OTHER.
			switch (fileType) {
				case 13:
					fileTypeStr = "JPG";
					break;
				case 16:
				case 7:
				case 9:
				case 10:
				case 8:
				case 17:
				case 0:
				case 51:
				case 47:
				case 40:
				case 46:
					fileTypeStr = "TIF";
					break;
				case 1:
				case 12:
					fileTypeStr = "BMP";
					break;
				case 49:
					fileTypeStr = "MODCA";
					break;
				case 43:
					fileTypeStr = "PNG";
					break;
				case 59:
					fileTypeStr = "PDF";
					break;
				default:
					fileTypeStr = "OTHER";
			}
			elTypeVal = elTemp.addElement("typeText");
			if (elTypeVal != null) {
				elTypeVal.setText(fileTypeStr);
			}
		}
	}

	/**
	 * Parses a config string into m_domDoc and takes the XPath for execute from config/sourceNode.
	 * strConfig must be non-empty, since an empty string makes charAt(-1) throw before the try.
	 */
	public final void restore(String strConfig) {
		int len = strConfig.length();

		// Strip a trailing null character before parsing
		char lastChar = strConfig.charAt(len - 1);
		String strDoc = null;

		Element elNode = null;

		try {
			if (lastChar == 0) {
				strDoc = strConfig.substring(0, len - 1);
				m_domDoc = DocHelper.parseText(strDoc);
			} else {
				m_domDoc = DocHelper.parseText(strConfig);
			}

			elNode = (Element) m_domDoc.selectSingleNode("config");
			// Replaces the default XPath; if parsing fails, the swallowed exception leaves
			// m_domDoc and m_strSource unchanged.
			m_strSource = XMLHelpers.getNodeValue(elNode, "sourceNode");
		} catch (DocumentException de) {
		}

	}
}
