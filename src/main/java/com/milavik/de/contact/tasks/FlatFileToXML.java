package com.milavik.de.contact.tasks;

import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.XMLHelpers;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Parses a flat file and adds it to the target node (by default //DST) of the context document. The file may be of any format as long as it can be parsed successfully by the SAX driver. If the file cannot be parsed it the component will return error code 3.
 * 
 * The configuration document has the following format:
 * <pre>
 * <config>
 *   <fileName></fileName>
 *   <fileNameNode></fileNameNode>
 *   <targetNode></targetNode>
 *   <classname></classname>
 * </config>
 * </pre>
 * The &lt;fileName&gt; option allows you to provide the full path to the file.<br> 
 * The &lt;fileNameNode&gt; option lets you provide the path to the location in the context document where the value of the file name is located.<br>
 * The &lt;targetNode&gt; option lets you specify the location in the context document where you would like the parsed file to reside.<br> 
 * The &lt;classname&gt; option lets you provide the classname for the SAX driver.
 * 
 */
public class FlatFileToXML extends ComponentBase
{
	private static final long serialVersionUID = 1L;

	/**
	* Document representing the XSL used to transform the text
	*/
	private Document		m_xslDoc = null;

	/**
	* XSL Sheet used to transform the flatfile data
	*/
	private DocumentSource	m_xslSource = null;

	/**
	* Processor factory
	*/
	private TransformerFactory	m_factory = null;
	
	/**
	* Contains the location in the context document that holds the value of the filename
	*/
	private String			m_strFileNameNode;

	/**
	* Contains value of the filename
	*/
	private String			m_strFileName;

	/**
	* Contains value of the SAX driver's class name
	*/
	private String			m_strClassName;

	/**
	* Contains value of the Target node for the parsed data
	*/
	private String			m_strTarget;

	/**
	* Text of the identity XSL sheet
	*/
	private StringBuffer	m_strXSL;
	
	/**
	* Default Constructor
	*/
	public FlatFileToXML()
	{
		m_strName = "FlatFileToXML";
		
		m_strXSL = new StringBuffer();
		
	}	// constructor()

	/**
	 * Main method of the class. All work is performed in this method.
	 * 
	 * @param	root	contains the context information
	 * @return	ReturnCode	dependent upon the success or failure of the work performed
	 */	
	public final ReturnCode	execute(org.dom4j.Element root)
	{		
		ReturnCode		rc		= new ReturnCode("FlatFileToXML");
		Element			eData	= null;
		String			strFileName = "";
		Element			eTgt	= null;
		
		try
		{
		    if (m_strFileNameNode != null && m_strFileNameNode.length() > 0 )
		    {
		        Element	eNodeVal = (Element)root.selectSingleNode(m_strFileNameNode);
		        if ( eNodeVal != null)
		            strFileName = eNodeVal.getText();
		        else
		            strFileName = m_strFileName;
		    }
		    else
		        strFileName = m_strFileName;
		    
		    
			// add the flat file to the input document
			if ( (eData = parseFile(XMLHelpers.parseExpression(m_eus, root, strFileName))) != null )
			{				
				// Get the target node
				if ( (eTgt = (Element)root.selectSingleNode(m_strTarget)) != null )
				{	
    			    // add the parsed data to the input document
				    eTgt.add( eData.createCopy() );
					
					// return with a success indicator
					rc.setCode(0);
					rc.setDescription("FlatFile was parsed successfully");				
				}
				else // cannot find target node
				{
					rc.setCode(2);
					rc.setDescription("Target node not found");
				}					
			}	// if ( eData != null )
			else
			{
				rc.setCode(3);
				rc.setDescription("Failed while loading the XML file");				
			}					
		}
		catch (Exception	e)	// in case an exception was thrown
		{
			rc.setCode(998);
			rc.setDescription("Unknown error: " + e.toString());
		}	// catch
			
		return rc;
		
	}	// execute()

	/**
	 * Restore method. Extracts the needed values from the configuration
	 * that is being used to execute the component
	 * 
	 * @param	xmlConfig	the configuration used to run the component
	 * @return	void
	 */
	public final void	restore(String xmlConfig)
	{
	    int		nLen	 = xmlConfig.length();
	    char	cTest	 = xmlConfig.charAt(nLen - 1);
	    Element	eConfig	= null;
		
	    // default file name to /tmp/test.rip
	    m_strFileName = "/tmp/test.rip";
	    m_strTarget = "//DST";
		
		try
		{
			if ( cTest == 0 )
				m_domDoc = DocHelper.parseText(xmlConfig.substring(0, (nLen - 1)));	// ignore the NULL char
			else
				m_domDoc = DocHelper.parseText(xmlConfig);
			
			//lets see if there is a config node that has the config data
			if ( (eConfig = (Element)m_domDoc.selectSingleNode("config")) != null )
			{	
				// retrieve value of the file name
				m_strFileName = XMLHelpers.getNodeValue(eConfig, "fileName");
				// retrieve value of the file name node
				m_strFileNameNode = XMLHelpers.getNodeValue(eConfig, "fileNameNode");
				// retrieve value of the target node
				m_strTarget = XMLHelpers.getNodeValue(eConfig, "targetNode");
				// retrieve value of the SAX driver's classname
				m_strClassName = XMLHelpers.getNodeValue(eConfig, "classname");
				
			}
					
			// Get the necessary handles for the XSLT processor
			if (m_factory == null)
				m_factory = TransformerFactory.newInstance();
	
			// Establish the identity transformer which will be used for the flatfile parser	
			m_strXSL.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			m_strXSL.append("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:fo=\"http://www.w3.org/1999/XSL/Format\">");
			m_strXSL.append("<xsl:output method=\"xml\" indent=\"yes\"/>");
			m_strXSL.append("<xsl:template match='@*|node()'>");
			m_strXSL.append("<xsl:copy>");
			m_strXSL.append("<xsl:apply-templates select='@*|node()'/>");
			m_strXSL.append("</xsl:copy>");
			m_strXSL.append("</xsl:template>");
			m_strXSL.append("</xsl:stylesheet>");
		
			try
			{
				m_xslDoc = DocHelper.parseText(m_strXSL.toString());
				m_xslSource = new DocumentSource(m_xslDoc);
			}
			catch (Exception e)
			{
			}
			

		}
		catch(DocumentException	deDoc) 
		{
		    System.out.println(deDoc.getMessage());
		}
		
	}	// restore()
	
	/**
	 * Parse the file using the xslDoc document
	 * 
	 * @param	strFileName		contains the file name
	 * @return Element
	 */
	private Element parseFile(String strFileName)
	{
	    Element	xmlChunk = null;
	    
	    try
	    {
	        InputSource	ISSource = new InputSource(strFileName);
	        XMLReader	saxReader = (XMLReader)createObject(m_strClassName);
	        SAXSource	saxSource = new SAXSource(saxReader, ISSource);
			DocumentResult	result = new DocumentResult();
	        Transformer		trans = null;
	        
	        trans = m_factory.newTransformer(m_xslSource);
	        trans.transform( saxSource, result );
	        
	        xmlChunk = result.getDocument().getRootElement();
	    }
	    catch(Exception	e)
	    {
	        System.out.println(e.getMessage());
	    }
	    
	    
	    return xmlChunk;
	    
	}
	
	/**
	 * Simple routine to create create an object from a string object name
	 * 
	 * @param		className	contains the name of the class to use to create the object
	 * @return		Object
	 */	
	public static Object createObject(String className) 
	{
	    Object		object = null;
	    
	    try
	    {
	       object = Class.forName(className).newInstance();
	    }
	    catch (Exception e)
	    {
	        object = null;
	    }
	    
	    return object;

	}	// createObject()
	
}	// FlatFileToXML
