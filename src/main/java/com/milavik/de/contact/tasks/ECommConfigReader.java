package com.milavik.de.contact.tasks;

import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.XMLHelpers;

import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Title:        Dialog Executive ECommConfigReader Object
 * Description:
 * <br> Dialog Executive Execution Plan Component reads pertinent ECommUserSession Configuration data.
 * It provides the following functionality:
 * <ol>
 * <li> set values from ECommUserSession such as the data and document directories</li>
 * </ol>
 */
public class ECommConfigReader extends ComponentBase {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     */
    public ECommConfigReader() {
        super();
        m_strName = "ECommConfigReader";
    }

    /**
     * Implementation of the execute() method.
     *
     * @param domNode The Dialog Executive DOM tree.
     * @return Return Code from the execution.
     */
    public final ReturnCode execute(Element domNode) {

        ReturnCode retval = new ReturnCode("ECommConfigReader");
        Element stateWhiteboard;
        Element targetNode;
        Element node;
        Element node2;
        List nodes;
        String strValue;
        String strText;

        stateWhiteboard = null;
        targetNode = null;

//        no configuration: report an error
        if (m_nodeConfig == null) {
            // Without a parsed configuration nothing can be copied, so this is an error rather
            // than an empty success.
            retval.setCode(999);
            retval.setDescription("Invalid configuration");
            return retval;
        }

//        write into the configured target node, or into the whiteboard itself
        if ((targetNode = (Element) m_nodeConfig.selectSingleNode("targetNode")) != null) {
            // The text of targetNode is a path that is created under the tree when it is missing.
            stateWhiteboard = XMLHelpers.createTargetPath(domNode, targetNode.getText(), true, true);
        }
        else
            stateWhiteboard = domNode;

        // Only session values that are non-null are written, each into a child of the matching
        // name.
        if (m_eus != null) {
            if ((strValue = m_eus.getDataDirectory()) != null) {
                XMLHelpers.getCreateNode(null, stateWhiteboard, "dataDirectory").setText(strValue);
            }
            if ((strValue = m_eus.getDocumentDirectory()) != null) {
                XMLHelpers.getCreateNode(null, stateWhiteboard, "documentDirectory").setText(strValue);
            }
            if ((strValue = m_eus.getClient()) != null) {
                XMLHelpers.getCreateNode(null, stateWhiteboard, "client").setText(strValue);
            }
            if ((strValue = m_eus.getBasePath()) != null) {
                XMLHelpers.getCreateNode(null, stateWhiteboard, "basePath").setText(strValue);
            }
            if ((strValue = m_eus.getTxDir()) != null) {
                XMLHelpers.getCreateNode(null, stateWhiteboard, "txDir").setText(strValue);
            }
        }
//        copy each configured tag from the application config, falling back to client data
        nodes = m_nodeConfig.selectNodes(".//tag");
        if (nodes != null && nodes.size() > 0) {
            for (int n = 0; n < nodes.size(); n++) {
                strText = ((Element) nodes.get(n)).getText();
                // Each tag's text is both the lookup key and the element name written. An empty
                // application value falls back to client data, and a tag found in neither leaves
                // the whiteboard unchanged.
                strValue = (m_eus != null) ? m_eus.getAppCfgParameter(strText) : null;
                if ((strValue == null || strValue.length() == 0) && m_eus != null)
                    strValue = m_eus.getClientData(strText);
                if (strValue != null)
                    XMLHelpers.getCreateNode(null, stateWhiteboard, strText).setText(strValue);
            }
            // Both outcomes succeed; the description tells whether any tags were configured.
            retval.setCode(0); // SUCCESS
            retval.setDescription("EComm Config was read successfully");
        }
        else{
            retval.setCode(0); // SUCCESS
            retval.setDescription("No Tags added");
        }

        return retval;
    }

    /**
     * Restore configuration parameters for this component.
     * @param strPlan the component's configuration XML
     */
    public final void restore(String strPlan) {
        int nLength = -1;
        char charValue;

        // Configuration is read once; later calls keep the first one.
        if (m_nodeConfig != null)
            return;

        nLength = strPlan.length();
        if (nLength > 0) {
            charValue = strPlan.charAt(nLength - 1);

            try {
                // A trailing NUL character is dropped before parsing. Unparsable XML leaves
                // m_nodeConfig null and execute() returns 999.
                if (charValue == (char) 0)
                    m_domDoc = DocHelper.parseText(strPlan.substring(0, nLength - 1));
                else
                    m_domDoc = DocHelper.parseText(strPlan);

                m_nodeConfig = (Element) m_domDoc.selectSingleNode("config");
            }
            catch (DocumentException e) {}
        }
    }
}
