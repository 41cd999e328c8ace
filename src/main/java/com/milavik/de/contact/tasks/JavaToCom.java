package com.milavik.de.contact.tasks;

import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.deloader.DELoader2;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * This class allows the DEngine to invoke a job implemented as a COM object
 * through the native DEToCom library.
 */
public class JavaToCom extends ComponentBase
{
	private static final long serialVersionUID = 1L;
	static final String CLASS_NAME = "com.milavik.de.contact.tasks.JavaToCom";

    // Native methods declared here
	private native int    CreateObject( String strProgID );
    private native int    Restore( String strConfigXML );
	private native int    PutWhiteboard( String strXML );
	private native String GetWhiteboard();
	private native int    Execute();
	private native String GetReturnDescription();
    private native void   Release();

	private String m_strProgID = null;
    private String m_strConfig = null;
	private boolean m_fLibLoaded = false;

	/**
	 * JavaToCom
	 *
	 * Constructor for the JavaToCom class.
	 *
	 */
	public JavaToCom()
	{
		if (DELoader2.getLogger().isOn(2))
		{
			DELoader2.getLogger().log(2, CLASS_NAME, "JavaToCom()", "JavaToCom()");
		}

		m_strName = "JavaToCom";
	  try
		{
			System.loadLibrary("DEToCom");
			m_fLibLoaded = true;
		}
		catch (Throwable xcpt)
		{
			// Log it if necessary
			if (DELoader2.getLogger().isOn(8))
			{
				DELoader2.getLogger().log(8, CLASS_NAME, "JavaToCom()",
					"Exception caught loading DLL: " + xcpt.toString());
			}
		}
	}

	/**
	 * 	execute
	 *  Executes the job as described in the configuration node
	 *  @param nodeW    Pointer to the Whiteboard DOM object
	 *  @return ReturnCode Return Code Details Object
	 */
	public final ReturnCode execute(Element nodeW)
	{
		ReturnCode rc = new ReturnCode("JavaToCom");
		String strMsg = "";
		int iRet = 0;

		if (DELoader2.getLogger().isOn(2))
		{
			DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "execute()");
		}

		// Without the library every native call, Release() included, throws an Error
		if (!m_fLibLoaded)
		{
			rc.setCode(999);
			rc.setDescription("Unable to load the DEToCom library");
			return(rc);
		}

		try
		{
			// Create an instance of the COM object
			if (DELoader2.getLogger().isOn(2))
			{
				DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "before CreateObject()");
			}

			iRet = CreateObject(m_strProgID);

			// If the COM object was created, then execute the job
			if (iRet == 0)
			{
				// Configure the object with the configuration XML
				iRet = Restore(m_strConfig);
				if (iRet != 0) throw new Exception("Restore() returned " + iRet);

				// Put the initial whiteboard
				if (DELoader2.getLogger().isOn(2))
				{
					DELoader2.getLogger().log(2,
						CLASS_NAME, "execute()", "PutWhiteboard(): " + nodeW.asXML());
				}

				iRet = PutWhiteboard(nodeW.asXML());
				if (iRet != 0) throw new Exception("PutWhiteboard() returned " + iRet);

				// Invoke the component
				iRet = Execute();

				if (DELoader2.getLogger().isOn(2))
				{
					DELoader2.getLogger().log(2,
						CLASS_NAME, "execute()", "Execute(): " + String.valueOf(iRet));
				}

				// Obtain the return description
				strMsg = GetReturnDescription();

				if (DELoader2.getLogger().isOn(2))
				{
					DELoader2.getLogger().log(2,
						CLASS_NAME, "execute()", "Return Description: " + strMsg);
				}

				// Retrieve the new whiteboard
				updateWhiteboard(nodeW, GetWhiteboard());
			}
			// OTHERWISE, there was a COM error, so return the error information
			else
			{
				iRet = 999;
				strMsg = "Unable to create the COM Object: " + m_strProgID;
			}
		}
		catch (Exception xcpt)
		{
			// Log it
			if (DELoader2.getLogger().isOn(8))
			{
				DELoader2.getLogger().log(8,
					CLASS_NAME, "execute()", "Exception caught: " + xcpt.toString());
			}

			iRet = 999;
			strMsg = xcpt.toString();
		}

		// Release the COM object
		Release();

		// Configure the return code object
		rc.setCode(iRet);
		rc.setDescription(strMsg);

		// Return the return code
		return(rc);
	}


	/**
	 * 	restore
	 *  Configures the component from the ProgID and configuration XML,
	 *  separated by the character 199.
	 *  @param strConfigData String containing the configuration data
	 */
	public final void restore(String strConfigData)
	{
		int iSeparatorOffset = strConfigData.indexOf(199);

		// Get the ProgID
		if (iSeparatorOffset > 0)
		{
			m_strProgID = strConfigData.substring(0, iSeparatorOffset);
			m_strConfig = strConfigData.substring(iSeparatorOffset + 1);

			// Log the configuration data
			if (DELoader2.getLogger().isOn(2))
			{
				// Log the descriptor
				DELoader2.getLogger().log(2,
					CLASS_NAME, "restore()", "ProgID: " + m_strProgID);
				DELoader2.getLogger().log(2,
					CLASS_NAME, "restore()", "Config: " + m_strConfig);
			}
		}
	}

	/**
	 * 	updateWhiteboard
	 *
	 *  @param nodeW Reference to the node needing updated
	 *  @param strXML XML representing the new nodeset structure for the Whiteboard
	 */
	private final void updateWhiteboard(Element nodeW,String strXML)
	{
		// Document object populated from the XML
		Document doc = null;
		List nodeList;

		// Log it if necessary
		if (DELoader2.getLogger().isOn(2))
		{
			DELoader2.getLogger().log(2,
				CLASS_NAME, "updateWhiteboard()", "strXML: " + strXML);
		}
		// Execute the try block
		try
		{
 			Element rootElement = null;
			doc=DocHelper.parseText(strXML);
			rootElement=doc.getRootElement();

			// If the existing whiteboard has children, then empty it
			if (hasChildren(nodeW)) removeChildren(nodeW);

			// If the configuration is valid
 			if (rootElement != null)
			{
				// Get the list of nodes in the top level
				nodeList = rootElement.elements();

				// For each node in the list...
				for (int i = 0; i < nodeList.size(); i++)
				{
					// Copy the child node from the new XML to the Whiteboard passed in
					nodeW.add(((Element)nodeList.get(i)).createCopy());
				}
			}
		}
		// OTHERWISE an exception occurs, so log it...
		catch (Exception xcpt)
		{
			// Log the exception...
			if (DELoader2.getLogger().isOn(8))
			{
				DELoader2.getLogger().log(8, CLASS_NAME,
				  "updateWhiteboard()", "Exception caught: " + xcpt.toString());
				DELoader2.getLogger().log(8, CLASS_NAME,
				  "updateWhiteboard()","strXML: " + strXML);
			}
		}
	}

	/**
	 * 	hasChildren
	 *  Returns a Boolean value indicating whether or not the parent node
	 *     passed to this function has any child elements.
	 *  @param nodeParent Reference to the node to test
	 *  @return boolean Boolean status indicating if the Node has any Children
	 */
	private final boolean hasChildren(Element nodeParent)
	{
		// Local variable declarations
		List nodeList;
		boolean fStatus = false;

		// Get the list of child nodes and test its occupancy
		nodeList = nodeParent.elements();
		if (nodeList.size() > 0) fStatus = true;
		nodeList = null;

		return(fStatus);
	}

	/**
	 * 	removeChildren
	 *   Removes all of the child elements under a node
	 *  @param nodeParent Reference to the node to empty
	 */
	private final void removeChildren(Element nodeParent)
	{
		// Declare local Object references
		Element nodeRemove;
		List nodeList;

		// Get the list of child node under parent
		nodeList = nodeParent.elements();

		// For each child element in the list...
		for (int i = 0; i < nodeList.size(); i++)
		{
			// Retrieve the child element
			nodeRemove = (Element)nodeList.get(i);

			// If the Object was retrieved properly
			if (nodeRemove != null)
			{
				if (DELoader2.getLogger().isOn(2))
				{
					DELoader2.getLogger().log(2, CLASS_NAME,
						"removeChildren()", "Removing Node Name: " + nodeRemove.getName());
				}
				nodeRemove.detach();
			}
		}

		// Clear our reference to the node list
		nodeList = null;
	}
}
