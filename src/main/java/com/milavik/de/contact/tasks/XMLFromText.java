package com.milavik.de.contact.tasks;

import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**  
 * A component used to create an XML node from text.
 *<p>
 */
public class XMLFromText extends ComponentBase 
{
	private static final long		serialVersionUID	= 1L;

	private String					m_strSource, m_strTarget;
	
	/**
	* Default constructor.
	*/
	public XMLFromText()
	{
		super();
		m_strName = "XMLFromText";
	}


	/**
	* Execute the steps of this component. Parses the text of the node indicated
	* by the source expression and, if it is valid XML, adds a copy of the
	* resulting element to the node indicated by the target expression.
	* 
	* @param eus Element pointing to the users E.U.S. node.
	* @return ReturnCode return codes from execution.
	*/
	public final ReturnCode execute( Element eus )
	{
		// Declare local variables
		ReturnCode 		ret 			= new ReturnCode("XMLFromText");
		Element			source			= null;
		Element			target			= null;
		String			textNode		= "";
		String			targetXPath		= "";
		String			sourceXPath		= "";
		
		// If either expression fails to parse, the result is 999 and nothing in the EUS is
		// touched.
		try
		{
			sourceXPath	= XMLHelpers.parseExpression(m_eus,eus,m_strSource);
			targetXPath	= XMLHelpers.parseExpression(m_eus,eus,m_strTarget);
		} 
		catch(Exception ex)
		{
			if(DELoader2.getLogger().isOn(8))
			{
				DELoader2.getLogger().log(8,"com.milavik.de.contact.tasks.ComponentBase", "execute()", 
					"Exception caught parsing expression: " + ex.toString());
			}
			ret.setCode(999);
			ret.setDescription (ex.toString());
			return ret;
		}
		
		try 
		{
			source = (Element)eus.selectSingleNode(sourceXPath);
			target = (Element)eus.selectSingleNode(targetXPath);
			// The target path is created only when there is a source, so a missing source leaves
			// the EUS unchanged.
			if (source != null && target == null)
			{
				target = XMLHelpers.createTargetPath(eus, targetXPath, false, true);
			}
			
			if (source != null && target != null)
			{
				Element		newNode = null;
				
				// Trimmed, because an XML declaration must be the first thing in the text and
				// leading whitespace would make it fail to parse.
				textNode = source.getText().trim();
			
				try
				{
					if( (newNode = parseText(textNode).getRootElement()) != null)
					{
						// The root belongs to the parsed document, so a detached copy is added.
						target.add(newNode.createCopy());
						ret.setCode(0);
						ret.setDescription ("XML Node Created");
					}
				}
				catch(DocumentException ex)
				{
		    		if(DELoader2.getLogger().isOn(8))
		    		{
		    			DELoader2.getLogger().log(8,"com.milavik.de.contact.tasks.ComponentBase", "execute()", 
						"DocumentException caught: " + ex.toString());
		    			DELoader2.getLogger().log(8,"com.milavik.de.contact.tasks.ComponentBase", "execute()", 
						"XML: " + textNode);
		    		}
					ret.setCode(3);
					ret.setDescription("Invalid XML");
				}
			}
			else if(source == null)
			{
				ret.setCode(1);
				ret.setDescription("Source Node Not Found");
			}
			else if (target == null)
			{
				ret.setCode(2);
				ret.setDescription("Create Target Node Failed");
			}
		} 
		catch(Exception e)
		{
			ret.setCode(998);
			ret.setDescription("Unknown error: " + e.toString());
		}
		
		return ret;
	}


	/**
	* Parses the given text into a document without resolving external entities.
	*
	* @param text the XML text to parse.
	* @return Document the parsed document.
	* @throws DocumentException if the text cannot be parsed.
	*/
	private static Document parseText( String text ) throws DocumentException
	{
		SAXReader reader = new SAXReader();
		try
		{
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (SAXException e)
		{
			throw new DocumentException(e.getMessage(), e);
		}
		return reader.read(new StringReader(text));
	}

	
	/**
	* Restore this component.
	*	
	* @param configData String that represents configuration data.
	*/		
	public final void restore( String configData )
	{
		// configData must not be empty; charAt(-1) would throw, and only DocumentException is
		// caught.
		int		nLastChar = configData.length() - 1;
		char 	lastChar = configData.charAt(nLastChar);
		Element	config = null;

		try
		{
			if ( lastChar == 0) 
			{
				m_domDoc = DocHelper.parseText(configData.substring(0, nLastChar));
			}
			else
			{
				m_domDoc = DocHelper.parseText(configData);
			}
			
			// config must be the root element. If it is not, or parsing fails, the fields keep
			// their previous values.
			if ((config = (Element)m_domDoc.selectSingleNode("config")) != null)
			{				
				m_strSource = XMLHelpers.getNodeValue(config, "sourceNode");
				m_strTarget	= XMLHelpers.getNodeValue(config, "targetNode");
			}
		}
		catch (DocumentException ignored) {}
	}
}
