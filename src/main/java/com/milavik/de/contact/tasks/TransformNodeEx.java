package com.milavik.de.contact.tasks;

import com.dstawd.ecomm.util.StorageUtils;
import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.StrUtils;
import com.milavik.de.contact.util.TransformFactory;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;
import com.milavik.ecomm.ECommError;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
* This class is the exitable class that handles XSL transformation tasks.
*/
public class TransformNodeEx extends ComponentBase
{
	/** Default serialVersionUID value. */
	private static final long serialVersionUID = 1L;

	static final String CLASS_NAME              = "com.milavik.de.contact.tasks.TransformNodeEx";
	
	// ------- Data Items	
	private String									m_strSource					= "";
	private String									m_strXSL					= "";
	/**
	 * This factory serves inline CDATA stylesheets. It is created once per instance and reused on
	 * every execute, while file stylesheets use session-cached factories.
	 */
	private TransformFactory						m_factory					= null;

  /**
   * Default Constructor
   *
   */
	public TransformNodeEx()
	{
		// set name
		m_strName = "TransformNodeEx";
		
		// Init Factory and Objects
		m_factory = new TransformFactory(DELoader2.getData());
		if (m_factory != null)
			m_factory.InitFactory();
		//
		if (DELoader2.getLogger().isOn(2))
			DELoader2.getLogger().log(2, CLASS_NAME, "TransformNodeEx()", "Constructor");
	}
	
	/**
   * <br>Method Name: execute.
   *
   * <br><br>Purpose: execute is the routine that is called by the deployment engine to process
   *         this object.  This routine reads the data and the configuration and does its thing.
   *							
   * <br>
   *
   * @param p_doc the XML document with the data and the configuration
   * @return a value indicating success or failure.
   *
   */
	public final ReturnCode execute(Element p_doc)
	{
		// Return codes: 0 success, 1 config node missing, 2 target missing, 3 or 6 no result, 4 no
		// stylesheet, 5 source missing, 998 exception during the transform, 999 source expression
		// failed.
		ReturnCode rc = new ReturnCode("TransformNodeEx");
		Element		config		= null;
		Element		sourceNode	= null;
		Element		targetPanel	= null;
		Element		stylesheet	= null;
		Element		xslFileNode	= null;
		Element		nodeTarget	= null;
		Element		nodeThis	= null;
		String		xslFileName	= "";
		String		xslFileAlias = null;
		boolean		fCache = false;
		boolean		fCacheResult = false;
		String		cacheKey = "";
		String		nodePath = "";
		String		keyAlias	= null;
		String		parsedSource = "";

		if (DELoader2.getLogger().isOn(2))
			DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Source Node: " + m_strSource);

		// ---- parse the source expression
		try
		{
			// The source expression is resolved against the document on every call. Any failure
			// ends the task with code 999 before the config is read.
			parsedSource = XMLHelpers.parseExpression(m_eus, p_doc, m_strSource);
		}
		catch (Exception e)
		{
			if (DELoader2.getLogger().isOn(8))
				DELoader2.getLogger().log(8, CLASS_NAME, "execute()", e);
			//
			rc.setCode(999);
			rc.setDescription(e.toString());
			return(rc);
		}
		//
		if (DELoader2.getLogger().isOn(2))
			DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Parsed Source Node: " + parsedSource);

	// Get the configuration element for this task
		config = (Element) p_doc.selectSingleNode(parsedSource);
		if (config != null)
		{
			sourceNode = null;
			stylesheet = null;
			boolean fReplaceTarget = false;
		// Lookup the source node from the config (if it exists).
			nodePath = XMLHelpers.getNodeValue(config, "sourceNode");
			// The sourceNode path is evaluated against the whole document, not the config element.
			if (nodePath != null)
				sourceNode = (Element) p_doc.selectSingleNode(nodePath); 
		// Lookup the XSLTFileName node from the config (if it exists).
			xslFileNode = (Element)config.selectSingleNode("xsltFileName");
			if (xslFileNode != null)
			{
				xslFileName = xslFileNode.getTextTrim();
				if (xslFileName == null)
					xslFileName = "";
				xslFileAlias = xslFileNode.attributeValue("alias");
			}
			// This is applied only when a new factory is created below; a factory taken from the
			// session keeps its own setting.
			fCache = XMLHelpers.getNodeBooleanValue(config, "cacheFile", false);
		// Get the target node from the config (if it exists).
			nodeTarget	= (Element) config.selectSingleNode("targetNode");
			if (nodeTarget != null)
			{
			// Check mode of target 
				String mode = XMLHelpers.getAttribute(nodeTarget, "mode", "copy");
				// Only the exact, case-sensitive value "replace" turns on replace mode. Any other
				// value, or a missing attribute, copies.
				if (mode != null && mode.compareTo("replace") == 0)
					fReplaceTarget = true; 
			}
		// See if XSLTSource node exists
			nodePath = XMLHelpers.getNodeValue(config, "xsltSourceNode");
			// A path of "." selects p_doc itself. A path that matches nothing leaves stylesheet
			// null, so a file name is then required.
			if (nodePath != null && nodePath.length() > 0)
			{
				if (DELoader2.getLogger().isOn(2))
					DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "XSLTSource Node: " + nodePath);
			// If it is THIS node use the datastore instead of RuleSet object
				if (nodePath.compareTo(".") == 0)
					nodeThis = p_doc;
				else
					nodeThis = (Element) p_doc.selectSingleNode(nodePath);
				if (nodeThis != null)
					stylesheet = nodeThis;	//save a ptr to input node.	
			}
		// Find the node that is the target of this operation.
			nodePath = XMLHelpers.getNodeValue(config, "targetNode");
			if (nodePath != null)
			{
				if (DELoader2.getLogger().isOn(2))
					DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Target Node: " + nodePath);
			// If it is THIS node use the datastore instead of RuleSet object
				if (nodePath.compareTo(".") == 0)
					targetPanel = p_doc;
				else
					targetPanel = (Element) p_doc.selectSingleNode(nodePath);
			//
				if (targetPanel == null)
				{	//create the empty node
					// The missing target path is created here, before the source and stylesheet
					// are checked, so it stays in the document even when the task then fails.
					targetPanel = XMLHelpers.createTargetPath(p_doc, nodePath, false, true);
				}
			}
		// Lookup the keyName node from the config (may or may not exist).
			nodeTarget = (Element)config.selectSingleNode("keyName");
			if (nodeTarget != null)
			{
				String generateKey = nodeTarget.attributeValue("generateKey");
				keyAlias = nodeTarget.attributeValue("alias");
				if (generateKey != null && StrUtils.checkStringForBoolean(generateKey))
				{
					// A generated key shares the "XSLCACHE:" prefix with the factory keys, and the
					// keyName text is ignored in this case.
					cacheKey = "XSLCACHE:" + StrUtils.createUniqueID();
				}
				else
					// Cache the result in memory against a key name
					cacheKey = nodeTarget.getText();
				// Empty keyName text with generateKey off leaves result caching off, so output
				// goes to the target as usual.
				if (cacheKey != null && cacheKey.length() > 0)
					fCacheResult = true;
				//
				if (DELoader2.getLogger().isOn(2))
				{
					if (keyAlias != null)
						DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "result cache KeyName: " + cacheKey + ", result cache KeyAlias: " + keyAlias);
					else
						DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "result cache KeyName: " + cacheKey);
				}
			}
		// Were the sourceNode and stylesheet nodes found?
			if ((sourceNode != null) && ((stylesheet != null) || (xslFileName.length() > 0)) && (targetPanel != null))
			{
				double dblCalcTime1 = 0;
				double dblCalcTime2 = 0;

			// Obtain a factory and run the transformation
				try
				{
					Element		nodeResult	=	null;
					Element		nodeTemp	=	null;
					TransformFactory factory = null;

				// Retrieve stylesheet
					if (xslFileName.length() > 0)
					{
					// Get key for check in Session
						StringBuffer sb = new StringBuffer("XSLCACHE:");
						// The session key for the factory is "XSLCACHE:" plus the file name, e.g.
						// "XSLCACHE:orders.xsl". Every task in the session that names the same
						// file shares one factory, and its task description and cacheFile setting
						// come from whichever task created it.
						sb.append(xslFileName.trim());
						if (DELoader2.getLogger().isOn(2))
							DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "getStoredData CacheKey: " + sb.toString());
					// Check for a cached factory for this XSL file
						Object storedData = StorageUtils.getStoredData(m_eus, sb.toString());
						if (storedData != null)
						{
							factory = (TransformFactory)storedData;	//retrieve existing factory
						}
						else
						{	//create a new factory and add this stylesheet to it
							if (DELoader2.getLogger().isOn(2))
								DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Creating new factory for: " + xslFileName);
						//
							dblCalcTime1 = XMLHelpers.timer.getCalcTime();
							factory = new TransformFactory(m_eus);
							if (factory != null)
							{
								factory.InitFactory();
								factory.setTaskDescription(getJobName() + ":" + m_strName);
								factory.setCacheXSLFile(fCache);
							}
							dblCalcTime2 = XMLHelpers.timer.getCalcTime();
							if (DELoader2.getLogger().isOn(2))
								DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "setStoredData CacheKey: " + sb.toString());
							// The factory is stored before the transform runs, so it stays cached
							// even if the transform throws.
							XMLHelpers.setSessionData(m_eus, sb.toString(), factory, true);
							if (xslFileAlias != null)
							{
								StringBuffer sba = new StringBuffer("XSLCACHE:");
								sba.append(xslFileAlias.trim());
								// The alias key maps to the same stored factory. It is registered
								// only when the factory is first created.
								XMLHelpers.setSessionDataAlias(m_eus, sb.toString(), sba.toString(), true);
							}
							if (DELoader2.getLogger().isOn(128))
							{
								StringBuffer sba = new StringBuffer(256);
								sba.append(getJobName());
								sba.append(": TransformFactory Time: ");
								sba.append(XMLHelpers.timer.getFormattedTime(dblCalcTime2 - dblCalcTime1));
								sba.append(" Milliseconds");
								DELoader2.getLogger().log(128, CLASS_NAME, "execute()", sba.toString());
							}
						}
					}
					else	//EXECUTE using XSL CDATA
					{
						// Inline stylesheets use the factory owned by this instance; it is never
						// stored in the session.
						factory = m_factory;	//use existing factory
						if (factory != null)
							factory.setTaskDescription(getJobName() + ":" + m_strName);
					}
				
				// Run the transformer
					if (factory != null)
					{
						dblCalcTime1 = XMLHelpers.timer.getCalcTime();
						if (xslFileName.length() > 0)
							nodeResult = factory.transformNodeToObject(m_eus, xslFileName, p_doc, sourceNode);
						else	//CDATA Input
							nodeResult = factory.transformNodeToObject(XMLHelpers.readCData(stylesheet), sourceNode);
						dblCalcTime2 = XMLHelpers.timer.getCalcTime();
						if (DELoader2.getLogger().isOn(128))
						{
							StringBuffer sb = new StringBuffer(256);
							sb.append(getJobName());
							sb.append(": File: ");
							sb.append(xslFileName);
							sb.append(" Transform Completed: Time: ");
							sb.append(XMLHelpers.timer.getFormattedTime(dblCalcTime2 - dblCalcTime1));
							sb.append(" Milliseconds");
							DELoader2.getLogger().log(128, CLASS_NAME, "execute()", sb.toString());
						}
					// 
						if (nodeResult != null)
						{
							// With a non-empty cache key the result is stored in the session
							// instead of being written out. The target only receives a keyName
							// child holding the key, and replace mode is ignored on this path.
							if (fCacheResult)
							{
							// Store data using key
								if (DELoader2.getLogger().isOn(2))
									DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Storing results in cache: KeyName: " + cacheKey);
								// The stored object is the result element itself, not a copy.
								XMLHelpers.setSessionData(m_eus, cacheKey, nodeResult, true);
								boolean fCreateAlias = false;
							// Store optional key
								if (keyAlias != null)
									fCreateAlias = XMLHelpers.setSessionDataAlias(m_eus, cacheKey, keyAlias, true);
							// Add KeyName node to output
								nodeTemp = targetPanel.addElement("keyName");
								// The alias attribute is written only when the alias was
								// registered.
								if (nodeTemp != null)
								{
									nodeTemp.setText(cacheKey);
									if (fCreateAlias && keyAlias != null)
										nodeTemp.addAttribute("alias", keyAlias);
								}
							}
							else
							{	// They want contents DUMPED to targetPanel.
								// Copy mode appends a copy under the target and keeps the target's
								// existing children.
								if (fReplaceTarget == false)
								{
								// Put our dummy node w/ data underneath the target node
									targetPanel.add(nodeResult.createCopy());
								}
								else
								{	//In REPLACE mode put our XSL transformed output inplace of existing target
									// When the target is p_doc itself, the caller's reference to
									// that element must stay valid, so the result's content,
									// attributes and name are copied into it rather than replacing
									// the node.
									if (targetPanel == p_doc)
									{	//If target is THIS node we need to change contents IN place
										p_doc.clearContent();
										p_doc.setContent(nodeResult.content());
										p_doc.setAttributes(nodeResult.attributes());
										p_doc.setName(nodeResult.getName());
									}
									else		
									{	
										XMLHelpers.replaceNode(targetPanel, nodeResult.createCopy());
									}
								}
							}
						// Return the status.
							rc.setCode(0);
							rc.setDescription("TransformNodeEx Succeeded");
						}
						else
						{
							// A null result gives code 6 when the factory holds an XSL document
							// and code 3 when it does not.
							if (factory.getXSLDocument() != null)
							{
								rc.setCode(6);
								if (xslFileName.length() > 0)
									rc.setDescription("TransformNodeEx could not parse input XSL file: " + xslFileName);
								else
									rc.setDescription("TransformNodeEx could not parse CDATA input");
							}
							else
							{
								rc.setCode(3);
								if (xslFileName.length() > 0)
									rc.setDescription("TransformNodeEx nodeRoot is NULL with input XSL file: " + xslFileName);
								else
									rc.setDescription("TransformNodeEx nodeRoot is NULL");
							}
						}
					}
					else
					{
						rc.setCode(6);
						rc.setDescription("TransformNodeEx could not generate a factory!");
					}
				}
				catch (TransformerConfigurationException tce)
				{
					if (DELoader2.getLogger().isOn(8))
					{
						DELoader2.getLogger().log(8, CLASS_NAME, "execute()", "TransformerConfigurationException error");
						DELoader2.getLogger().log(8, CLASS_NAME, "execute()", "Message: " + tce.getMessage());
						DELoader2.getLogger().log(8, CLASS_NAME, "execute()", "Cause: " + tce.getCause());
						DELoader2.getLogger().log(8, CLASS_NAME, "execute()", "Location: " + tce.getLocationAsString());
						DELoader2.getLogger().log(8, CLASS_NAME, "execute()", "Config: " + m_strXSL);
						DELoader2.getLogger().log(8, CLASS_NAME, "execute()", tce);
					}
					// Transformer, ECommError and all other exceptions map to 998; only the
					// description differs.
					rc.setCode(998);
					rc.setDescription("TransformerConfigurationException: " + tce.getMessage());
				}
				catch (TransformerException te)
				{
					if (DELoader2.getLogger().isOn(8))
					{
						DELoader2.getLogger().log(8, CLASS_NAME, "execute()", "TransformerException caught");
						DELoader2.getLogger().log(8, CLASS_NAME, "execute()", "Message: " + te.toString());
						DELoader2.getLogger().log(8, CLASS_NAME, "execute()", te);
					}
					rc.setCode(998);
					rc.setDescription(te.toString());
				}
				catch(ECommError eex)
				{
					if (DELoader2.getLogger().isOn(8))
						DELoader2.getLogger().log(8, CLASS_NAME, "execute()", eex.toString());
					rc.setCode(998);
					rc.setDescription("Exception caught: " + eex.toString());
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
			}
			else
			{
				// Only the first missing item is reported, checked in the order source,
				// stylesheet, target.
				if		(sourceNode == null)
				{
				// Source Node not found in XML document
					rc.setCode(5);
					rc.setDescription("XMLSource Node not found");
				}
				else if (stylesheet == null && (xslFileName.length() == 0))
				{
				// XSL Stylesheet Node or File does not exist
					rc.setCode(4);
					rc.setDescription("XSLTSource Node or XSLTFileName not found");
				}
				else
				{
				// Target node not found
					rc.setCode(2);
					rc.setDescription("Target Node not found");
				}
			}
		}
		else
		{
		// configuration node for this task not found
			rc.setCode(1);
			rc.setDescription("Source node not found");
		}
		// return result
		return(rc);
	}

  /**
   * <br>Method Name: restore.
   *
   * <br><br>Purpose: restore is the routine that takes a stored representation and puts it into memory.
   *							
   * <br>
   *
   * @param p_strSource the source string.
   *
   */
	public final void restore(String p_strSource)
	{
		Element ptr= null;
		// p_strSource must be non-empty: charAt(len - 1) throws StringIndexOutOfBoundsException on
		// an empty string, and only DocumentException is caught below.
		int len = p_strSource.length();
		char  ch = p_strSource.charAt(len - 1);
		try
		{
			// A trailing NUL character is stripped before parsing.
			if (ch == 0)
				// DCDoc version without the NULL terminator
				m_domDoc = DocHelper.parseText(p_strSource.substring(0, len - 1));
			else
				// DCDoc version as a string
				m_domDoc = DocHelper.parseText(p_strSource);
			//
			ptr = null;
			// Only the sourceNode expression is kept from the stored config; all other settings
			// are read from the document at execute time.
			ptr = (Element) m_domDoc.selectSingleNode("config");
			if (ptr != null)
			{
				m_strSource = XMLHelpers.getNodeValue(ptr, "sourceNode");
			}
		}
		catch(DocumentException de)
		{
			if (DELoader2.getLogger().isOn(8))
				DELoader2.getLogger().log(8, CLASS_NAME, "restore()", de);
		}
	}
}
