package com.milavik.de.contact.tasks;

import com.dstawd.ecomm.ISessionShell;
import com.dstawd.ecomm.util.StorageUtils;
import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.Base64_1;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;
import com.milavik.ecomm.ECommError;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * Retrieves item(s) from the client cache. An item can be a String,
 * ByteArrayOutputStream, byte array, Element or other serializable object.
 * 
 * The configuration document has the following format:
 * <pre>
 * <config>
 *   <sourceNode></sourceNode>
 * </config>
 * </pre>
 * The &lt;sourceNode&gt; should contain the XPath expression selecting the
 * nodes in the context document that describe the items to be retrieved
 * from the cache. If it is empty, the child nodes described below are read
 * from the configuration itself.
 * The plugin or trigger containing the GetCache component should have
 * a &lt;getCache&gt; node in its parameters document. This node
 * corresponds to the &lt;sourceNode&gt; node in the GetCache component
 * (see sample config below). The &lt;getCache&gt; node must contain the
 * attributes and/or child nodes described below;
 * &lt;getCache&gt;
 * 		&lt;targetNode&gt;
 * 		&lt;keyName&gt;
 * 		&lt;xPathKey&gt;
 * 		&lt;useGlobalCache&gt;
 * 		&lt;useClientName&gt;
 * 		&lt;removeFromCache&gt;
 * 		&lt;checkOnly&gt;
 * &lt;/getCache&gt;<br> 
 * &lt;targetNode&gt; (optional): The location where retrieved data
 * will be stored in the context document.
 * &lt;keyName&gt; (*required): The name of the cache key.
 * &lt;xPathKey&gt; (optional): xPath location in the context document
 * for a key value set at runtime.
 * &lt;useGlobalCache&gt; (defaults to Y): Specifies whether the shared cache should be utilized.
 * [Y/N]
 * &lt;useClientName&gt; (defaults to N): Specifies whether the name of the
 * client for the current execution should be prepended to the key name.
 * [Y/N]
 * &lt;removeFromCache&gt; (defaults to N): Specifies whether the item should
 * be removed from cache once retrieved.
 * [Y/N]
 * &lt;checkOnly&gt; (defaults to N): Does not return data from the cache, sets
 * flag which indicates whether sent key exists [Y/N]
 * 
 * *If &lt;keyName&gt; is a single asterisk(*), all keys currently in cache will be returned. 
 * 
 * <pre>
 * Example configuration:
 * &lt;config&gt;
 * 	&lt;sourceNode&gt;//getCache&lt;/sourceNode&gt;
 * &lt;/config&gt;
 * 
 * Example trigger parameters node:
 * &lt;getCache&gt;
 * 	&lt;targetNode&gt;//CacheTest&lt;/targetNode&gt;
 * 	&lt;keyName&gt;cacheDataA&lt;/keyName&gt;
 * 	&lt;removeFromCache&gt;Y&lt;/removeFromCache&gt;
 * &lt;/getCache&gt;
 * </pre>
 */
public class GetCache extends ComponentBase
{
	private static final long serialVersionUID = 1L;

	/**
	* Static variable holding the name of this class
	*/
	static final String CLASS_NAME = "com.milavik.de.contact.tasks.GetCache";
	
	/**
	* Contains the source node to be used
	*/
	private String			m_strSourceNode = "//getCache";
	/**
	 * The name of the cache key.
	 */
	private String			m_strKey = "";
	/**
	 * Identifies the xPath location for a key value set at runtime.
	 */
	private String			m_strXPathKey = "";
	/**
	 * The location where retrieved data will be stored in the context document.
	 */
	private String			m_strTargetNode = "";
	/**
	 * Indicates whether the shared cache should be utilized.
	 */
	private boolean			m_fUseGlobalCache = true;
	/**
	 * Indicates whether the name of the client for the current execution
	 * should be prepended to the key name.
	 */
	private boolean			m_fUseClientName = false;
	/**
	 * Indicates whether the item should be removed from cache once retrieved.
	 */
	private boolean			m_fRemoveFromCache = false;
	/**
	 * Does not return data from the cache, sets flag which indicates whether 
	 * sent key exists.
	 */
	private boolean			m_fCheckOnly = false;

	/**
	 * Default Constructor
	 */
	public GetCache()
	{		
		m_strName = "GetCache";
		
		if (DELoader2.getLogger().isOn(2))
		{
			DELoader2.getLogger().log(2, CLASS_NAME, "GetCache()",
					"Object Name: " + m_strName);
		}
		
	}	// GetCache(()

	public final ReturnCode	execute(org.dom4j.Element root)
	{		
		// Return code
		ReturnCode	rc				= new ReturnCode("GetCache");
		// target node element
		Element		eTarget			= null;
		// parameters document
		Element		eSource			= null;
		// description for the return code
		String		strMessage		= "Invalid Request Format";
		// reference to client name
		String		strClientName	= "";
		// target node 
		String		strTarget		= "";
		// xPath expression
		String		strXPath		= "";
		// specifies key name
		String		strKeyName		= "";
		// return code
		int			nRC				= 999;
		// counter variable
		int			i				= 0;
		// number of getCache nodes found
		int			nCount			= 0;
		// first not-found or unsupported-type outcome among getCache nodes
		int			nFailRC			= 0;
		// indicates whether shared cache should be used
		boolean		fUseGlobalCache	= false;
		// indicates whether client name should be included in keyname
		boolean		fUseClientName	= false;
		// indicates whether item should be removed from cache after retrieval
		boolean		fRemoveItem		= false;
		// does not return data from the cache, sets flag which indicates
		// whether sent key exists.
		boolean		fCheckOnly		= false;
		// array of elements which represent getCache attributes
		List		vList;
		// temp array elements
		Element		eTemp;		
		// custom return code
		final int	nInputKeyError	= 999;
		// custom return code
		final int	nItemFound		= 0;
		// custom return code
		final int	nItemNotFound	= 1;
		// custom return code
		final int	nItemTypeNG		= 2;
		// custom return code
		final int	nGotSessionKeys	= -2;
		// custom return code
		final int	nItemExists		= -1;
		
		// populate the strClientName variable with name of the client
		if (m_eus != null)
			strClientName = m_eus.getClient();
		try
		{		
			strXPath = XMLHelpers.parseExpression(m_eus, root, m_strSourceNode);
			// check if m_strSourceNode is populated
			if (strXPath.length() > 0)
			{
				if (DELoader2.getLogger().isOn(2))
					DELoader2.getLogger().log(2, CLASS_NAME, "execute()",
							"SourceNode: " + strXPath);				
				
				// Retrieve all getCache elements
				if ((vList = root.selectNodes(strXPath)) != null)
				{
					nCount = vList.size();
					if (nCount > 0)
					{
						// Using the node set, start creating the elements for
						// each &lt;getCache&gt; node
						for (i = 0; i < nCount; i++)
						{
							eSource = (Element) vList.get(i);
							
							// Get getCache attributes
							strTarget = XMLHelpers.getNodeValue(eSource, "targetNode");
							strKeyName = XMLHelpers.getNodeValue(eSource, "keyName");
							strXPath = XMLHelpers.getNodeValue(eSource, "xPathKey");
							fUseGlobalCache = XMLHelpers.getNodeBooleanValue(eSource, "useGlobalCache", 
									m_fUseGlobalCache);
							fUseClientName	= XMLHelpers.getNodeBooleanValue(eSource, "useClientName", 
									m_fUseClientName);
							fCheckOnly  = XMLHelpers.getNodeBooleanValue(eSource, "checkOnly", 
									m_fCheckOnly);
							fRemoveItem	= XMLHelpers.getNodeBooleanValue(eSource, "removeFromCache", 
									m_fRemoveFromCache);
							
							// Reset nRC to the error code
							nRC = nInputKeyError;
							
							// retrieve the item(s) from the cache
							try
							{
								nRC = getCacheItem(fUseGlobalCache, fUseClientName, 
										fCheckOnly, fRemoveItem, strClientName, 
										strTarget, strXPath, strKeyName, root, eTarget);
								if (nFailRC == 0 && (nRC == nItemNotFound || nRC == nItemTypeNG))
									nFailRC = nRC;
								if (fCheckOnly)
								{
									eTemp = eSource.addElement("itemExists");
									if (eTemp != null)
										eTemp.setText((nRC == nItemExists ? "Y" : "N"));
								}
							}
							catch (ECommError e)
							{
								if (DELoader2.getLogger().isOn(8))
									DELoader2.getLogger().log(8, CLASS_NAME, "execute()",
											"ECommError caught getting cache data: " + e.toString());
								
								rc.setCode(nInputKeyError);
								rc.setDescription(e.toString());
								return rc;
							}
							catch (Exception e)
							{
								if (DELoader2.getLogger().isOn(8))
									DELoader2.getLogger().log(8, CLASS_NAME, "execute()",
											"Exception caught getting cache data: " + e.toString());
								
								rc.setCode(nInputKeyError);
								rc.setDescription(e.toString());
								return rc;
							}				
							
						}	// End "for" loop
						if (nFailRC != 0)
							nRC = nFailRC;
					}
					else
					{
						strMessage = "No nodes found matching source node";
						rc.setCode(nItemNotFound);
						rc.setDescription(strMessage);
						return rc;
					}
				}
				else
				{
					strMessage = "No nodes found matching source node";
					rc.setCode(nItemNotFound);
					rc.setDescription(strMessage);
					return rc;
				}
			}
			else	// m_strSourceNode did not have a value
			{
				// parse any unique keys for this execution
				strTarget = XMLHelpers.parseExpression(m_eus, root, m_strTargetNode);
				strKeyName = XMLHelpers.parseExpression(m_eus, root, m_strKey);
				strXPath = XMLHelpers.parseExpression(m_eus, root, m_strXPathKey);

				// retrieve the item(s) from the cache
				try
				{
					fUseGlobalCache = m_fUseGlobalCache;
					fUseClientName	= m_fUseClientName;
					fCheckOnly  = m_fCheckOnly;
					fRemoveItem	= m_fRemoveFromCache;
					
					// retrieve the item(s) from the cache
					nRC = getCacheItem(fUseGlobalCache, fUseClientName, fCheckOnly, 
							fRemoveItem, strClientName, strTarget, strXPath, strKeyName, 
							root, eTarget);
				}
				catch (ECommError e)
				{
					if (DELoader2.getLogger().isOn(8))
						DELoader2.getLogger().log(8, CLASS_NAME, "execute()", 
								"ECommError caught getting cache data: " + e.toString());
					
					rc.setCode(nInputKeyError);
					rc.setDescription("ECommError caught getting cache data: " + e.toString());
					return rc;
				}
				catch (Exception e)
				{
					if (DELoader2.getLogger().isOn(8))
						DELoader2.getLogger().log(8, CLASS_NAME, "execute()", 
								"Exception caught getting cache data: " + e.toString());
					
					rc.setCode(nInputKeyError);
					rc.setDescription("Exception caught getting cache data: " + e.toString());
					return rc;
				}				
			}
		}
		catch (Exception e)
		{
			if (DELoader2.getLogger().isOn(8))
				DELoader2.getLogger().log(8, CLASS_NAME, "execute()", 
						"Exception caught parsing expression: " + e.toString());
			
			rc.setCode(nInputKeyError);
			rc.setDescription("Exception caught parsing expression: " + e.toString());
			return rc;
		}		

		switch (nRC)
		{
		case nGotSessionKeys:
			nRC = 0;
			strMessage = "Keys Retrieved from Cache";
			break;
		case nItemExists:
			nRC = 0;
			strMessage = "Item Exists in Cache";
			break;
		case nItemFound:
			strMessage = "Item Retrieved from Cache";
			break;
		case nItemNotFound:
			strMessage = "Item Not Found in Cache";
			break;
		case nItemTypeNG:
			strMessage = "Item Retrieved from Cache but type not supported";
			break;
		default:
			break;
		}
		
		rc.setCode(nRC);
		rc.setDescription(strMessage);

		return rc;
		
	}	// execute()
	
	/**
	* Retrieve item from session cache and place in target node.
	* Supports ByteArrayOutputStream, Element, String, byte array or
	* other serializable objects.
	* 
	* @param fUseGlobalCache	indicates whether shared cache should be used
	* @param fUseClientName		indicates whether client name should be included in keyname
	* @param fCheckOnly			does not return data from the cache, sets flag which indicates
	* 							whether sent key exists.
	* @param fRemoveItem		indicates whether item should be removed from cache after retrieval
	* @param strClientName		contains the name of the client from eus
	* @param strTarget			contains the location where retrieved data will be stored
	* @param strXPath			contains the xPath location in root document for a key value 
	* 							set at runtime.
	* @param strKeyName			contains the name of the cache key.
	* @param root				document object from the plugin or trigger that contains
	* 							this component
	* @param eTarget			the target node where retrieved data is to be stored
	* 
	* @return int the return code
	*/	
	private int getCacheItem (boolean fUseGlobalCache, boolean fUseClientName, 
			boolean fCheckOnly, boolean fRemoveItem, String strClientName, 
			String strTarget, String strXPath, String strKeyName, Element root, 
			Element eTarget)
		throws ECommError, Exception
	{
		// target node element
		Element		eTargetNode	= null;
		// Return code
		int			rc			= 999;
		// object reference for the cached data
		Object		objCacheData = null;
		// object reference for a ByteOutputStream
		ByteArrayOutputStream	bosData = null;

		if (strTarget.length() == 0)
		{
			strTarget = ".";
		}
		// make sure the Target node exists before movng the data into it
		if ((eTargetNode = (Element)root.selectSingleNode(strTarget))== null)
		{
			eTargetNode = XMLHelpers.createTargetPath(root, strTarget, true, false);
		}	
		
		// strXPath length greater than zero indicates that the key values
		// to be used will be retrieved from element values.
		if (strXPath.length() > 0)
			strKeyName = XMLHelpers.resolveXPathNode(root, strXPath);
		else
		{
			if (fUseClientName && !strKeyName.equalsIgnoreCase("*"))
			{
				// prepend the client name to the keyname.
				// format: [clientname]_[key name]
				// Note: if no key has been specified, the clientname will be used as
				// the key.
				if (strKeyName.length() > 0)
					strKeyName = (strClientName + "_" + strKeyName);
				// at this point in the logic, there was no key specified with the request
				// so we will default to the client name.
				else
					strKeyName = strClientName;
			}	
		}

		// Check if an asterisk was assigned to &lt;keyName&gt;
		if (strKeyName.equalsIgnoreCase("*"))
		{
			getSessionKeys(fUseGlobalCache, eTargetNode);
			rc = -2;	// session keys retrieved
		}
		// a keyname was found
		else
		{
			// Retrieve the item
			if ((objCacheData = XMLHelpers.getSessionData(m_eus, strKeyName, fUseGlobalCache)) != null)
			{
				rc = 0;
				if (fCheckOnly)
					return -1;	// item exists
				
				if (objCacheData instanceof Element)	// check for Element object
				{
					// retrieved cached data
					eTargetNode.add(((Element)objCacheData).createCopy());
				}
				else if (objCacheData instanceof String)	// check for String object
				{
					// retrieved cached data
					eTargetNode.setText((String )objCacheData);
				}
				else	// check for ByteArrayOutputStream
				{
					if (objCacheData instanceof ByteArrayOutputStream	)
					{
						bosData = (ByteArrayOutputStream) objCacheData;
						if (DELoader2.getLogger().isOn(2))
							DELoader2.getLogger().log(2, CLASS_NAME, "getCacheItem()", 
									"Data in cache was a ByteArrayOutputStream");
						
						// add base 64 encoded image data to xml doc
						eTargetNode.setText(Base64_1.encodeBytes(bosData.toByteArray()));
						bosData = null;
						objCacheData = null;
					}
					else if (objCacheData instanceof byte[])
					{
						eTargetNode.setText(Base64_1.encodeBytes((byte[]) objCacheData));
					}
					else if (objCacheData instanceof Serializable)	// serializable object
					{
						// new object output stream 
						ByteArrayOutputStream baos =
							new ByteArrayOutputStream();
						ObjectOutputStream objectStream =
							new ObjectOutputStream(baos);
					
						objectStream.writeObject(objCacheData);
							objectStream.flush();
						if (DELoader2.getLogger().isOn(2))
							DELoader2.getLogger().log(2, CLASS_NAME, "getCacheItem()", 
									"Data in cache was a serializable object");
						
						eTargetNode.setText(Base64_1.encodeBytes(baos.toByteArray()));
						baos = null;
						objectStream = null;						
					}
					else	// some other object
					{
						rc = 2;
					}
								
				} // else do nothing
				// check if remove is needed
				if (fRemoveItem)
					XMLHelpers.removeSessionData(m_eus, strKeyName, fUseGlobalCache);
			}
			else
			{
				rc = 1;		// item not found
			}
					
			objCacheData = null;
		}	// end &quot;if&quot; block
		
		return rc;
	}
	
	/**
	 * Builds a list of elements in the Elements document. Used when the user has 
	 * specified an asterisk for the key nodename. Adds lightweight elements 
	 * (i.e., do not add data) which name the key.
	 * 
	 * <PRE>
	 * Example for session storage:
	 * &lt;root&gt;
	 * 	&lt;key&gt;key1&lt;/key&gt;
	 * 	&lt;key&gt;key2&lt;/key&gt;
	 * &lt;/root&gt;<br>
	 * 
	 * Example for global storage:
	 * &lt;root&gt;
	 * 	&lt;key&gt;key1&lt;/key&gt;
	 * &lt;/root&gt;<br>
	 * </PRE>
	 * 
	 * @param fUseGlobalCache	indicates whether shared cache should be used
	 * @param eTargetNode		reference to Element object where key values
	 * 							will be added as elements
	 * 
	 * @return void
	 * 
	 * @throws ECommError
	 * @throws Exception
	 */
	private void	getSessionKeys(boolean fUseGlobalCache, Element eTargetNode) 
					throws ECommError, Exception
	{
		ISessionShell		sessionShell = null;
		Iterator			iter = null;
	    Enumeration			eNum = null;
		String				strKey = "";
		Element				keyElem = null;
		
		if (fUseGlobalCache)
		{
			iter = StorageUtils.storedDataIterator(m_eus);
			if (iter != null)
			{
			    while (iter.hasNext())
			    {
					// Get the key name
					strKey = (String)iter.next();
					
					// For debug purposes
					if (DELoader2.getLogger().isOn(2))
						DELoader2.getLogger().log(2, CLASS_NAME, "getSessionKeys()", 
								"Key: " + strKey);
					
					keyElem = eTargetNode.addElement("key");
					keyElem.setText(strKey);
					keyElem = null;															
			    }
			}
		}
		else
		{
			// Start a session shell
			sessionShell = m_eus.getSession(false);
			if (sessionShell != null)
			{
				// Get an enumerator to the session object
			    eNum = sessionShell.getDataNames();
				if (eNum != null)
				{
				    while (eNum.hasMoreElements())
				    {
						// Get the key name
						strKey = (String)eNum.nextElement();
			
						// For debug purposes
						if (DELoader2.getLogger().isOn(2))
							DELoader2.getLogger().log(2, CLASS_NAME, "getSessionKeys()", 
									"Key: " + strKey);
						
						keyElem = eTargetNode.addElement("key");
						keyElem.setText(strKey);
						keyElem = null;							
				    }
				}
			}
			else
				throw new Exception("session is null!");
		}	// end if..else

	}	// getSessionKeys()
	
	/** 
	 * Restore method. Extracts the needed values from the configuration
	 * that is being used to execute the component
	 * 
	 * @param xmlConfig	Contains the configuration used to run the component
	 * 
	 * @return void
	 */
	public final void	restore(String xmlConfig)
	{
		int		nLen	 = xmlConfig.length();
		char	cTest	 = xmlConfig.charAt(nLen - 1);
		
		try
		{
			if (cTest == 0)
			{
				m_domDoc = DocHelper.parseText(xmlConfig.substring(0, (nLen - 1)));	// ignore the NULL char
			}
			else
			{
				m_domDoc = DocHelper.parseText(xmlConfig);
			}
			Element eConfig = (Element)m_domDoc.selectSingleNode("config");
			m_strSourceNode = XMLHelpers.getNodeValue(eConfig, "sourceNode");
			m_strTargetNode = XMLHelpers.getNodeValue(eConfig, "targetNode");
			m_strKey = XMLHelpers.getNodeValue(eConfig, "keyName");
			m_strXPathKey = XMLHelpers.getNodeValue(eConfig, "xPathKey");
			m_fUseGlobalCache = XMLHelpers.getNodeBooleanValue(eConfig, "useGlobalCache", true);
			m_fUseClientName = XMLHelpers.getNodeBooleanValue(eConfig, "useClientName", false);
			m_fCheckOnly = XMLHelpers.getNodeBooleanValue(eConfig, "checkOnly", false);
			m_fRemoveFromCache = XMLHelpers.getNodeBooleanValue(eConfig, "removeFromCache", false);
		}
		catch(Exception	e) {}
		
	}	// restore()

}	// GetCache
