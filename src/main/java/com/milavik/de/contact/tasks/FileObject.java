/*
 * Carries out the file actions named in a request XML tree: it finds each file element with an
 * action attribute, removes that attribute, and passes the element to a private handler that
 * lists, copies, renames, creates, writes, deletes or reads files. Handlers report problems by
 * appending an error child to the element they were given, so the request tree also serves as the
 * response. writeFile can take its bytes from data stored under keyName, and readFile can store
 * file contents under the file name, both through StorageUtils with m_eus. A read with
 * storeincache followed by a write whose keyName is that file name moves data between files.
 * execute returns code 0 unless an exception reaches it; errors recorded as elements leave the
 * code at 0.
 */
package com.milavik.de.contact.tasks;

import com.dstawd.ecomm.util.StorageUtils;
import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.Base64_1;
import com.milavik.de.contact.util.DateHelpers;
import com.milavik.de.contact.util.FileHelpers;
import com.milavik.de.contact.util.FilterFileList;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * This class performs file actions such as listing, copying, renaming, writing, deleting and reading
 *  
 */
public class FileObject extends ComponentBase
{
	private static final long serialVersionUID = 1L;

	/**
	 * Used as the class label in every log call made here.
	 */
	static final String CLASS_NAME = "com.milavik.de.contact.tasks.FileObject";

	/**
	 * Appended after a text chunk in writeFile when its postPend attribute is CRLF; LINE_FEED is
	 * used when it is LF.
	 */
	private static final String LINE_END = "\r\n";
	private static final String LINE_FEED = "\n";
 
	/**
	 * Constructor for the class that allows us to set the name for the object.  
	 * 
	 */
	public FileObject()
	{
		m_strName = "FileObject";
	}

	/**
	 * Performs every file action found in the request.
	 *
	 * @param request - request element
	 * 
	 * @return an object of ReturnCode to show the code (success or fail) and description.
	 * 
	 * @see ReturnCode
	 */
	public final ReturnCode execute(Element request)
	{
		ReturnCode ret = new ReturnCode("FileObject");
		int retCode = 999;
		String retDesc = "Error getting file";

		Node node = null;
		Element element = null;
		Attribute actionAttr = null;
		
		
		try
		{
			// Grab the file actions
			List  fileActions = request.selectNodes("//file[@action]");
			// The path starts with //, so it matches file elements anywhere in the document that
			// owns request, not only below request, and they are handled in document order.
			for (int i = 0; i < fileActions.size(); i++)
			{
				node = (Node) fileActions.get(i);
				element = (Element)node;
				String action = element.attributeValue("action");
				if (DELoader2.getLogger().isOn(2))
				{
					DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "File Action: " + action);
				}
				

				// remove the action so it is not passed in output
				actionAttr = element.attribute("action");
				// Removing the attribute before dispatch keeps it out of the output, and a second
				// execute on the same tree will not match these elements again, because the path
				// requires the attribute.
				if(actionAttr != null)
					element.remove(actionAttr);
				
				if (action != null)
				{
					// Actions are matched without regard to case; an unrecognised action does
					// nothing, although its attribute has already been removed.
					if (action.equalsIgnoreCase("listFiles"))
					{
						listFiles(element);
					}
					else if (action.equalsIgnoreCase("copyFile"))
					{
						copyFiles(element);
					}
					else if (action.equalsIgnoreCase("createDir"))
					{
						// createDir is handled inline; any nonzero return from
						// FileHelpers.createDir is treated as a failure.
						String dir = element.attributeValue("directory");
						if (dir == null)
						{
							Element e = element.addElement("error");
							e.setText("directory attribute was not specified");
						}
						else
						{
							if (FileHelpers.createDir(dir) != 0)
							{
								Element e = element.addElement("error");
								e.setText("Error Creating Directory");
						
							}
						}
					}
					else if (action.equalsIgnoreCase("createFile"))
					{
						// createFile and writeFile share one handler, and createFile always passes
						// true for create.
						writeFile(element,true);
					}
					else if (action.equalsIgnoreCase("writeFile"))
					{
						writeFile(element,false);
					}
					else if (action.equalsIgnoreCase("deleteFile"))
					{
						deleteFile(element);
					}
					else if (action.equalsIgnoreCase("readFile"))
					{
						readFile(element);
					}
					else if (action.equalsIgnoreCase("renameFile"))
					{
						renameFiles(element);
					}
				}
			}
			
			// Reached once every element has been handled; failures recorded as error children do
			// not change this code.
			retCode = 0;
			retDesc = "File object action successful";
		}
		catch (Exception ex)
		{
			// An exception here stops the loop, so later file elements are left unprocessed while
			// earlier ones keep their changes.
			ex.printStackTrace();
			retCode = 999;
			retDesc = "Exception reading file: " + ex.toString();
		}

		ret.setCode(retCode);
		ret.setDescription(retDesc);

		return ret;	
	}

	/**
	 * Not used by this task.
	 * 
	 * @param userInputs - user input element containing user input values
	 */
	public final void restore(String userInputs)
	{
	}

	/**
	 * This method is called to get a list of the files in the specified directory 
	 * 
	 * @param element
	 */
	private final void listFiles(Element element)
	{
		Element e = null;

		// The directory attribute is required; filter is optional.
		String dir = element.attributeValue("directory");
		String filter = element.attributeValue("filter");
		
		int index = 0;
		
		File file = null;
		
		if (dir == null)
		{
			e = element.addElement("error");
			e.setText("Directory attribute was not specified");
		}
		else
		{
			try
			{
				file = new File(dir); // initialize fields
				File[] fileList = null;
				
				if (DELoader2.getLogger().isOn(2))
				{
					DELoader2.getLogger().log(2, CLASS_NAME, "listFiles()", "Path: " + dir);
				}
				
				// An empty filter string is treated the same as no filter.
				if ((filter != null) && (filter.length() > 0))
				{
					// use the FileList filter to get the filtered list
					fileList = file.listFiles(new FilterFileList(filter));
				}
				else
				{
					fileList = file.listFiles();
				}
			
				// File.listFiles returns null when the path is not a directory or cannot be read;
				// both cases are reported as a missing directory.
				if (fileList != null)
				{
					// The fileList element is added before the length check, so an empty directory
					// gives an empty fileList and no error.
					Element files = XMLHelpers.createNode(null, element,"fileList");
					if (fileList.length > 0)
					{
						for (index = 0; index < fileList.length;index++)
						{
							Element f = XMLHelpers.createNode(null, files,"file");
							f.addAttribute("name",fileList[index].getName());
							
							// setting the dir and file attributes
							if (fileList[index].isDirectory())
							{
								f.addAttribute("directory","Y");
							}
							else if (fileList[index].isFile())
							{
								f.addAttribute("file","Y");
							}

							XMLHelpers.createNode(null, f,"name").setText(fileList[index].getName());
							XMLHelpers.createNode(null, f,"path").setText(fileList[index].getPath());
							XMLHelpers.createNode(null, f,"hidden").setText((fileList[index].isHidden()) ? "yes" : "no");
							XMLHelpers.createNode(null, f,"readable").setText((fileList[index].canRead()) ? "yes" : "no");
							XMLHelpers.createNode(null, f,"writable").setText((fileList[index].canWrite()) ? "yes" : "no");
							
							Element timeElement = XMLHelpers.createNode(null, f,"lastModified");
							timeElement.setText(lastModifiedToString(fileList[index].lastModified()));
							// The raw epoch milliseconds are kept next to the formatted text, so
							// callers can compare times without parsing the format.
							timeElement.addAttribute("milliseconds",String.valueOf(fileList[index].lastModified()));
							
							// Size is written only for entries that are not directories.
							if (!fileList[index].isDirectory())
							{
								XMLHelpers.createNode(null, f,"size").setText(String.valueOf(fileList[index].length()));
							}
						}
					}
					else if (DELoader2.getLogger().isOn(4))
					{
						DELoader2.getLogger().log(4, CLASS_NAME, "listFiles()", "Directory is empty: " + dir);
					}
					fileList = null;
				}
				else
				{
					e = element.addElement("error");
					e.setText("Directory does not exist: " + dir);
				}
				
			}
			catch (Exception ex)
			{
				// Catching here records the error on this element, so execute goes on to its next
				// file element.
				ex.printStackTrace();
				e = element.addElement("error");
				e.setText("Exception caught listing files: " + ex.toString());
				
			}
		}
	}
	
	
	/**
	 * This method is called to make a copy of the specified file to another location 
	 * 
	 * @param element
	 */
	private final void copyFiles(Element element)
	{
		Element e = null;
		
		int retCode = 0;
		
		File file = null;
		
		try
		{
			// Each copy child names its own source and destination in from and to child elements.
			List nodes = element.selectNodes("copy");
			Node node = null;
			for (int i = 0; i < nodes.size(); i++)
			{
				node = (Node) nodes.get(i);
				Element ele = (Element) node;

				String from = ele.elementText("from");
				String to = ele.elementText("to");
				
				// If the from child is missing, elementText gives null and new File(null) throws
				// NullPointerException; the outer catch then records the error and skips the
				// remaining copy children.
				file = new File(from); // initialize fields
				if (file != null)
				{
					if (file.exists())
					{
						// The helper's nonzero code is put into the message; for example, a return
						// of 3 gives "Error copying file: 3".
						if((retCode=FileHelpers.fileCopy(from, to)) != 0)
						{
							Element er = ele.addElement("error");
							er.setText("Error copying file: " + String.valueOf(retCode));
						}
					}
					else
					{
						// Per-copy errors go on the copy child, while an exception is recorded on
						// the file element itself.
						e = ele.addElement("error");
						e.setText("Source file does not exist");
					}
				}
			}
		}
		catch (Exception ex)
		{
			e = element.addElement("error");
			e.setText("Exception caught copying files: " + ex.toString());
			
		}
	}

	/**
	 * This method is called to rename the specified file 
	 * 
	 * @param element
	 */
	private final void renameFiles(Element element)
	{
		Element e = null;
		
		int retCode = 0;
		
		File file = null;
		
		try
		{
			// Works like copyFiles, one rename child per move, except that FileHelpers.fileRename
			// is called and its nonzero code is reported.
			List nodes = element.selectNodes("rename");
			Node node = null;
			for (int i = 0; i < nodes.size(); i++)
			{
				node = (Node) nodes.get(i);
				Element ele = (Element) node;

				String from = ele.elementText("from");
				String to = ele.elementText("to");
				
				file = new File(from); // initialize fields
				if (file != null)
				{
					if (file.exists())
					{
						if((retCode=FileHelpers.fileRename(from, to)) != 0)
						{
							Element er = ele.addElement("error");
							er.setText("Error renaming file: " + String.valueOf(retCode));
						}
					}
					else
					{
						e = ele.addElement("error");
						e.setText("Source file does not exist");
					}
				}
			}
		}
		catch (Exception ex)
		{
			e = element.addElement("error");
			e.setText("Exception caught renaming files: " + ex.toString());
			
		}
	}
	/**
	 * This method is called to create a file in the specified location 
	 * 
	 * @param element
	 */
	private final void writeFile(Element element,boolean create)
	{
		// name is the target path; offset and length, when given, must parse as ints.
		String fileName = element.attributeValue("name");
		String openFlags = element.attributeValue("openflags");
		String cacheKey = element.attributeValue("keyName");
		String offset = element.attributeValue("offset");
		String length = element.attributeValue("length");
		
		boolean fileExists = false;
		Element ele = null;
		List nodes = null;
		Node node = null;
		StringBuffer sb = new StringBuffer(1024);
		byte[] rawData = null;

		int retCode = 0;

		if (DELoader2.getLogger().isOn(2))
		{
			DELoader2.getLogger().log(2, CLASS_NAME, "writeFile()", "WriteFile: " + fileName);
		}

		try
		{
			// openflags="create" forces create to true, even for the writeFile action.
			if ((openFlags != null) && 
				 openFlags.equalsIgnoreCase("create"))
			{
				if (DELoader2.getLogger().isOn(2))
				{
					DELoader2.getLogger().log(2, CLASS_NAME, "writeFile()", "Found attribute openflags: " + openFlags);
				}
				create = true;
			}
		

			// A non-empty keyName takes the data from storage, and any text children are ignored.
			if ((cacheKey != null) &&
				 (cacheKey.length() >0 ))
			{
				Object cacheItem = null;
				String strSource = "";
				ByteArrayOutputStream baos  = null;
				
				// grab the raw data from the cache
				if (DELoader2.getLogger().isOn(2))
				{
					DELoader2.getLogger().log(2, CLASS_NAME, "writeFile()", "Getting Source from cache: Cache Key:" + cacheKey);
				}

				// A String is turned into bytes with the platform default charset, a byte[] is
				// used as it is, and a ByteArrayOutputStream is copied with toByteArray. Any other
				// type, or no stored item, leaves rawData null, so the empty buffer is written as
				// zero bytes.
				if((cacheItem = StorageUtils.getStoredData(m_eus, cacheKey)) != null)
				{
					// check to see if it was a string or an object
					if (cacheItem instanceof String)
					{
						strSource = (String) cacheItem;
						if (DELoader2.getLogger().isOn(2))
						{
							DELoader2.getLogger().log(2, CLASS_NAME, "writeFile()", "Data in cache was a string");
						}

						rawData = strSource.getBytes();
					}
					else if (cacheItem instanceof byte[])
					{
						rawData = (byte[]) cacheItem;

						if (DELoader2.getLogger().isOn(2))
						{
							DELoader2.getLogger().log(2, CLASS_NAME, "writeFile()", "Data in cache was a byte[]");
						}
						
					}
					else if (cacheItem instanceof ByteArrayOutputStream)
					{
						baos = (ByteArrayOutputStream) cacheItem;
						rawData =  baos.toByteArray();
						if (DELoader2.getLogger().isOn(2))
						{
							DELoader2.getLogger().log(2, CLASS_NAME, "writeFile()", "Data in cache was a ByteArrayOutputStream ");
							DELoader2.getLogger().log(2, CLASS_NAME, "writeFile()", "Data Length: " + String.valueOf(rawData.length));
						}
						baos = null;
					}
					else if (DELoader2.getLogger().isOn(2))
					{
						DELoader2.getLogger().log(2, CLASS_NAME, "writeFile()", "Not sure what the data was");
					}
					
					cacheItem = null;
				}
				else if (DELoader2.getLogger().isOn(2))
				{
					DELoader2.getLogger().log(2, CLASS_NAME, "writeFile()", "Item was not found in the cache");
				}
			}
			else
			{
				// pull the data passed in on the creation node

				// read all the text elements
				nodes = element.selectNodes("text");
				// Text children are joined in document order into one buffer.
				for (int i = 0; i < nodes.size(); i++)
				{
					node = (Node) nodes.get(i);
					ele = (Element) node;

					String postpend = ele.attributeValue("postPend");
					String convert = ele.attributeValue("encoded");
					String asXML = ele.attributeValue("asXML");

					// With asXML="Y" the first child element is serialised in place of the node's
					// text.
					if ((asXML != null) && asXML.equalsIgnoreCase("Y"))
					{
						// use the first child (assume only one element)
						Element xml = XMLHelpers.firstChild(ele); 
						if (DELoader2.getLogger().isOn(2))
						{
							DELoader2.getLogger().log(2, CLASS_NAME, "writeFile()", "Writing data as XML");
						}
						if (DELoader2.getLogger().isOn(2))
						{
							DELoader2.getLogger().log(2, CLASS_NAME, "writeFile()", "XML Data: " + xml.asXML());
						}
						sb.append(xml.asXML());
					}
					else 
					{
						if (DELoader2.getLogger().isOn(2))
						{
							DELoader2.getLogger().log(2, CLASS_NAME, "writeFile()", "Writing data as text");
						}
						sb.append(ele.getText());
					}

					
					// The line ending is added after this chunk, before any decoding below.
					if (postpend != null)
					{
						if(postpend.equalsIgnoreCase("CRLF"))
						{
							sb.append(LINE_END);
						}
						else if(postpend.equalsIgnoreCase("LF"))
						{
							sb.append(LINE_FEED);
						}
					}
					

					// Decoding applies to everything gathered so far and then ends the loop; for
					// chunks A, B(encoded="y"), C, the decoded bytes of A+B are written and C is
					// dropped.
					if ((convert != null)
						&& convert.equalsIgnoreCase("y"))
					{
						byte[] decoded = Base64_1.decode(sb.toString().getBytes());
						rawData = decoded;
						break;
					}
				}
			}
			
			// With no decoded or stored bytes, the gathered text is written using the platform
			// default charset.
			if (rawData == null)
			{
				rawData = sb.toString().getBytes();
			}
			
			// An offset attribute makes this a partial write.
			if (offset != null)
			{
				int start = 0;
				int len = 0;
				// this a partial write of the file
				if (length == null)
				{
					// A missing length defaults to the full data size; for example, 10 bytes give
					// a length of 10.
					length = String.valueOf(rawData.length);
				}

				try
				{
					retCode = FileHelpers.writeFile(fileName, rawData,create, Integer.parseInt(offset), Integer.parseInt(length));
				}
				catch(NumberFormatException nfe)
				{
					if (DELoader2.getLogger().isOn(8))
					{
						DELoader2.getLogger().log(8, CLASS_NAME, "writeFile()", "Invalid offset or length passed");
					}
					
					// On a bad number nothing is written, and retCode stays 0, so only this error
					// is added.
					ele = element.addElement("error");
					ele.setText("Invalid offset or length passed: " + nfe.toString());
				}
			}
			else
			{
				retCode = FileHelpers.writeFile(fileName, rawData,create);
			}

			// Any nonzero code from either FileHelpers.writeFile call produces one generic error.
			if (retCode != 0)
			{
				Element e = element.addElement("error");
				e.setText("writeFile failed");
			}
		}
		catch (Exception ex)
		{
			ele = element.addElement("error");
			ele.setText("Exception caught creating file: " + ex.toString());
				
		}
	}
	
	/**
	 * This method is called to delete the specified file 
	 * 
	 * @param element
	 */
	private final void deleteFile(Element element)
	{
		Element e = null;
		
		String fileName = element.attributeValue("name");
		File file = null;
		
		boolean success = false;
		
		if (fileName == null)
		{
			e = element.addElement("error");
			e.setText("name attribute was not specified");
		}
		else
		{
			// FileHelpers.deleteFile reports failure as false, which becomes an error naming the
			// file.
			success = FileHelpers.deleteFile(fileName);
 			if (!success)
 			{
 				e = element.addElement("error");
 				e.setText("Failed deleting file: " + fileName);
 			}
		}
	}
	
	/**
	 * This method is called to read the file and either store the data in the cache
	 * or add it to a data node
	 * 
	 * @param element
	 */
	private final void readFile(Element element)
	{
		Element e = null;
		
		String fileName = element.attributeValue("name");
		// A missing name ends the method at once; otherwise the trimmed name is used both as the
		// path and as the storage key.
		if (fileName == null)
		{
			e = element.addElement("error");
			e.setText("name attribute was not specified");
			return;
		}
		fileName = fileName.trim();
		String encode = element.attributeValue("encode");
		String inCache = element.attributeValue("storeincache");
		String type = element.attributeValue("type");
		
		String offset = element.attributeValue("offset");
		String length = element.attributeValue("length");
		File file = null;

		byte[] fileContents = null;

		if (DELoader2.getLogger().isOn(2))
		{
			DELoader2.getLogger().log(2, CLASS_NAME, "readFile()", "readFile: " + fileName);
		}
		
		try
		{

			// An offset attribute makes this a partial read.
			if (offset != null)
			{
				int start = 0;
				int len = 0;
				// this a partial read of the file
				if (length == null)
				{
					// A missing length is passed to FileHelpers.readFile as -1.
					length =  String.valueOf(-1);
				}
				
				try
				{
					fileContents = FileHelpers.readFile(fileName, Integer.parseInt(offset),Integer.parseInt(length));
				}
				catch(NumberFormatException nfe)
				{
					if (DELoader2.getLogger().isOn(8))
					{
						DELoader2.getLogger().log(8, CLASS_NAME, "readFile()", "Invalid offset or length passed");
					}
					
					// After a bad number fileContents stays null, so nothing is stored or added
					// below.
					e = element.addElement("error");
					e.setText("Invalid offset or length passed: " + nfe.toString());
				}
			}
			else
			{
				// read the entire file
				fileContents = FileHelpers.readFile(fileName);
			}

			if (fileContents != null)
			{
				// With storeincache="Y", a keyName child holding the file name records the key the
				// data was stored under, which is the key writeFile expects in its keyName
				// attribute.
				if ((inCache != null) &&
					inCache.trim().equalsIgnoreCase("Y"))
				{
					// write it to the keyName element
					Element cacheElement = element.addElement("keyName");
					cacheElement.setText(fileName);
					
					// encode="Y" takes precedence over type and stores Base64_1 text.
					if ((encode != null) &&
						encode.trim().equalsIgnoreCase("Y"))
					{
						if (DELoader2.getLogger().isOn(2))
						{
							DELoader2.getLogger().log(2, CLASS_NAME, "readFile()", "Encoding the data");
						}
						StorageUtils.setStoredData(m_eus, fileName,Base64_1.encodeBytes(fileContents));
					}
					else
					{
						if (DELoader2.getLogger().isOn(2))
						{
							DELoader2.getLogger().log(2, CLASS_NAME, "readFile()", "Not Encoding the data");
						}
						// type chooses the stored form: binary stores a ByteArrayOutputStream,
						// text a String, and xml the parsed root Element. An unrecognised type
						// stores nothing, although the keyName child has already been added.
						if (type != null)
						{
							if (type.trim().equalsIgnoreCase("binary"))
							{
								ByteArrayOutputStream baos = new ByteArrayOutputStream(fileContents.length);
								baos.write(fileContents,0,fileContents.length);
								StorageUtils.setStoredData(m_eus,fileName,baos);
							
							}
							else if (type.trim().equalsIgnoreCase("text"))
							{
								StorageUtils.setStoredData(m_eus,fileName,new String(fileContents));
							}
							else if (type.trim().equalsIgnoreCase("xml"))
							{
								Element rootElement = null;
								Document doc = null;
								
								String content = new String(fileContents);
								
								try
								{
									doc = DocHelper.parseText(content);
									rootElement = doc.getRootElement();
									doc = null;
									
									if (rootElement != null)
									{
										StorageUtils.setStoredData(m_eus,fileName,rootElement);
									}
									rootElement = null;
								
								}
								catch (DocumentException e1)
								{
									// Content that fails to parse is stored as a plain String
									// under the same key.
									StorageUtils.setStoredData(m_eus,fileName,content);
								}
							}
						}
						else
						{
							// With no type the data is stored as Base64_1 text, the same as
							// encode="Y".
							StorageUtils.setStoredData(m_eus, fileName,Base64_1.encodeBytes(fileContents));
						}
					}
				}
				else
				{
					if (DELoader2.getLogger().isOn(2))
					{
						DELoader2.getLogger().log(2, CLASS_NAME, "readFile()", "Adding the Data node");
					}
					// Without storeincache the contents go into a data child of this element.
					if ((e = element.addElement("data")) != null)
					{
						if ((encode != null) &&
							encode.trim().equalsIgnoreCase("Y"))
						{
							if (DELoader2.getLogger().isOn(2))
							{
								DELoader2.getLogger().log(2, CLASS_NAME, "readFile()", "Encoding the data");
							}
							e.addCDATA(Base64_1.encodeBytes(fileContents));
						}
						else
						{
							if (DELoader2.getLogger().isOn(2))
							{
								DELoader2.getLogger().log(2, CLASS_NAME, "readFile()", "Not Encoding the data");
							}
							// if type is specified and it is "binary" then base 64 encode it
							if (type != null)
							{
								// binary gives Base64_1 text in a CDATA section, text gives the
								// decoded string, and xml gives a copy of the parsed root. An
								// unrecognised type leaves the data element empty.
								if (type.trim().equalsIgnoreCase("binary"))
								{
									e.addCDATA(Base64_1.encodeBytes(fileContents));
								}
								else if (type.trim().equalsIgnoreCase("text"))
								{
									e.setText(new String(fileContents));
								}
								else if (type.trim().equalsIgnoreCase("xml"))
								{
									Document doc = null;
									Element rootElement = null;
									String content = new String(fileContents);
									
									try
									{
										doc = DocHelper.parseText(content);
										rootElement = doc.getRootElement();
										doc = null;
										
										if (rootElement != null)
										{
											e.add(rootElement.createCopy());
										}
										rootElement = null;
									
									}
									catch (DocumentException e1)
									{
										// Content that is not well-formed XML is added as plain
										// text.
										e.setText(new String(fileContents));
									}
								}
							}
							else
							{
								if (DELoader2.getLogger().isOn(2))
								{
									DELoader2.getLogger().log(2, CLASS_NAME, "readFile()", "Setting the node text");
								}
								// With no type the bytes are decoded with the platform default
								// charset.
								e.setText(new String(fileContents));
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			if (DELoader2.getLogger().isOn(2))
			{
				DELoader2.getLogger().log(2, CLASS_NAME, "readFile()", "Exception caught reading file: " + ex.toString());
			}
			
			// Any exception during the read or store is recorded on this element, and execute goes
			// on to the next one.
			e = element.addElement("error");
			e.setText("Exception reading file: " + ex.toString());
				
		}
	}
	
	/**
	 * Formats a File.lastModified value for the listing.
	 */
	private final String lastModifiedToString(long ms)
	{
		// Get a date object to reuse
		java.util.Calendar c = Calendar.getInstance();
		// The Date comes from the current Calendar instant but is reset to ms below, so the result
		// depends only on ms.
		java.util.Date d = c.getTime();
	
		// Set the time 
		d.setTime(ms);
		// The pattern gives month and day without leading zeros and a 12-hour clock followed by
		// the AM/PM marker.
		return (DateHelpers.formatDate(d, "M/d/yyyy hh:mm:ss:SS a"));
	
	}

}
