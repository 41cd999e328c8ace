package com.milavik.de.contact.tasks;

import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.StrUtils;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 *	This class allows nodes to be loaded within the Job Whiteboard
 *  from an external XML file.
 */
public class LoadWhiteboard extends ComponentBase
 {
	private static final long serialVersionUID = 1L;
	static final String CLASS_NAME = "com.milavik.de.contact.tasks.LoadWhiteboard";

	private String m_strFileNameNode;
	private String m_strFileName;
	private String m_strSource;
	private String m_strTarget;
	private String m_strParseMacros;
	private boolean m_bCacheFile;

	/**
	 * LoadWhiteboard
	 *
	 * Constructor for the LoadWhiteboard class.
	 *
	 */
	public LoadWhiteboard()
	{
		m_strName = "LoadWhiteboard";
	}

	/**
	 * 	execute
	 *  Executes the job as described in the configuration node
	 *  @param nodeW    Pointer to the Whiteboard Dom object
	 *  @return ReturnCode Return Code Details Object
	 */
	public final ReturnCode execute(Element nodeW)
	{
		ReturnCode rc = new ReturnCode("LoadWhiteboard");	// Holder for returned information
		Document doc = null;	// XML Document object for the Source XML file
		String strFileName = "";		// Name/macro for the XML file path
		String strSource;
		String strTarget;

		// Execute the steps using a Try Block
		try
		{
			// If we are using a file name node
			if (m_strFileNameNode.length() > 0)
			{
				// Retrieve the file name node object reference
				Element nodeFileName = null;
	                       nodeFileName=(Element) nodeW.selectSingleNode(m_strFileNameNode);

				// If the node exists, get the file name
				if (nodeFileName != null)
				{
					strFileName = nodeFileName.getTextTrim();
				}
				// OTHERWISE, default to the stored file name
				else
				{
					strFileName = m_strFileName;
				}
			}
			// OTHERWISE use the provided file name
			else
			{
				strFileName = m_strFileName;
			}

			// Query the various nodes as necessary
			try
			{
				strFileName = XMLHelpers.parseExpression(m_eus, nodeW, strFileName);
				strSource = XMLHelpers.parseExpression(m_eus, nodeW, m_strSource);
				strTarget = XMLHelpers.parseExpression(m_eus, nodeW, m_strTarget);

			}
			catch (Exception xcpt)
			{
				// Log it if necessary
				if (DELoader2.getLogger().isOn(8))
				{
					DELoader2.getLogger().log(8,
						CLASS_NAME, "execute()", "Exception caught parsing expression: " + xcpt.toString());
				}
				// configure RC with error information
				rc.setCode(999);
				rc.setDescription(xcpt.toString());
				return(rc);
			}

			// -----------------------------------------------------------
			// Open the XML Source file and parse it into memory
			// -----------------------------------------------------------

			// If macros are to be parsed, read the raw file into memory and
			//  run parseExpression on the entire stream of XML prior to
			// 	actually building the XML Document.
			if (StrUtils.checkStringForBoolean(m_strParseMacros))
			{
				// Create the SAX Reader used to parse the XML in
				SAXReader saxReader = new SAXReader();

				// Use this to read from the source file
				File inFile = new File(strFileName);
				FileInputStream inStream = new FileInputStream(inFile);
				byte[] btInput=new byte[(int)(inFile.length())];
				try
				{
					inStream.read(btInput);
				}
				finally
				{
					inStream.close();
				}
				String strRawData = new String(btInput);
				strRawData = XMLHelpers.parseExpression(m_eus, nodeW, strRawData);
				doc = saxReader.read(new ByteArrayInputStream(strRawData.getBytes()));
			}
			else
			{
				// Don't Parse Macros and Functions, just parse the file
				doc = XMLHelpers.parseWithSAX(m_eus, strFileName, nodeW, m_bCacheFile);
			}

			// If the Document was loaded properly
			if (doc != null)
			{
				// Target Node Declaration
				Element nodeTarget = null;
				Element nodeSourceRoot = null;
				List nodeList = null;

				// Select the target node as a singleton
                nodeTarget = (Element) nodeW.selectSingleNode(strTarget);

				// If the target node doesn't exist, then create the target path under the whiteboard
				if (nodeTarget == null)
				{
					nodeTarget = XMLHelpers.createTargetPath(nodeW, strTarget, false, true);
				}

				// Select the nodeset from the document object using the source path expression
   				if (strSource.equals("."))
   				{
   				    nodeSourceRoot = doc.getRootElement();
   				    if (nodeTarget != null)
   				    {
                        nodeTarget.add(nodeSourceRoot.createCopy());
                         rc.setCode(0);
                         rc.setDescription("Whiteboard Load was successful");
                         return(rc);
   				    }
    			}
   				else
   				{
                     nodeList=doc.getRootElement().selectNodes(strSource);
   				}
				// If the source nodeset was retrieved and the target node was
				//   retrieved or created successfully, then join the nodes together
				if (nodeList != null && nodeTarget != null)
				{
					// Get the size of the source nodeset
					int iListSize = nodeList.size();
					if (iListSize > 0)
					{
						// For each node in the list, append a copy
						//   to the current node under the whiteboard
						for (int i = 0; i < iListSize; i++)
						{
							nodeTarget.add(((Element)nodeList.get(i)).createCopy());

						}

						// Set the return code
						rc.setCode(0);
						rc.setDescription("Whiteboard Load was successful");
					}
					else
					{
						rc.setCode(1);
						rc.setDescription("Source node not found");
					}
                }
				// OTHERWISE if the source nodeset was not retrieved successfully
				else if (nodeList == null && nodeTarget != null)
				{
					rc.setCode(1);
					rc.setDescription("Source node not found");
				}
				// OTHERWISE if the target nodeset was not parsed correctly
				else
				{
					rc.setCode(2);
					rc.setDescription("Target node not found");
				}
			}
			// OTHERWISE, the document could not be loaded properly, so
			//   setup the return information
			else
			{
				rc.setCode(3);
				rc.setDescription("Failed while loading the XML file: " + strFileName);
			}
		}
		// If an exception occurs, then set the ReturnCode Object with the exception
		catch (Exception xcpt)
		{
			rc.setCode(998);
			rc.setDescription("Unknown error: " + xcpt.toString() + " while loading the XML file: " + strFileName);
		}

		// Return our reference to the caller
		return(rc);
 	}


	/**
	 * 	restore
	 *  Configures the component according to the XML configuration data.
	 *  @param strConfigData String containing the XML configuration data
	 */
	public final void restore(String strConfigData)
 	{
		// Get the length of the configuration data string
		int iConfigDataLen = strConfigData.length();

		// Determine if we need to trim the null character
		char chCheck = strConfigData.charAt(iConfigDataLen - 1);

		try
		{
			// Trim the string buffer as necessary
			if (chCheck == 0)
			{
				m_domDoc=DocHelper.parseText(strConfigData.substring(0, iConfigDataLen - 1));

            }
			else
			{
                m_domDoc=DocHelper.parseText(strConfigData);
            }
            Element rootnode= (Element) m_domDoc.selectSingleNode("config");
            m_strFileName =  XMLHelpers.getNodeValue(rootnode,"fileName");
            m_strFileNameNode =  XMLHelpers.getNodeValue(rootnode,"fileNameNode");
            m_strSource =  XMLHelpers.getNodeValue(rootnode,"sourceNode");
            m_strTarget =  XMLHelpers.getNodeValue(rootnode,"targetNode");
            m_strParseMacros =  XMLHelpers.getNodeValue(rootnode,"parseMacroFuncts");

            // Whether the loaded file may be cached
			m_bCacheFile = XMLHelpers.getNodeBooleanValue(rootnode,"cacheFile", false);
		}
		catch (DocumentException xcpt)
		{
			// Log it if necessary
			if (DELoader2.getLogger().isOn(8))
			{
				DELoader2.getLogger().log(8,
					CLASS_NAME, "restore()", "Exception caught parsing configuration: " + xcpt.toString());
			}
		}
   	}
}
