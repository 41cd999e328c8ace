package com.milavik.de.contact.interactiveprocess.tasks;

import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.interactiveprocess.IInteractiveExecutable;
import com.milavik.de.contact.tasks.ComponentBase;
import com.milavik.de.contact.util.Naming;
import com.milavik.de.contact.util.StrUtils;
import com.milavik.de.contact.util.TransformFactory;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;

public class SmartFormTask extends ComponentBase implements  IInteractiveExecutable {

    static final String CLASS_NAME = "com.milavik.de.contact.interactiveprocess.tasks.SmartFormTask";
    private String m_strRC = null;


    // source node
    private String m_strSource = null;

    // Transform
    private String m_strFileName = null;

    // job name to submit
    private String m_strSubmitJob = null;

    // target node
    private String m_strTarget = null;

    // class designated for formal transform
    private TransformFactory m_factory = null;

    public SmartFormTask() {
        // m_strName feeds the factory's task description as jobName:SmartFormTask.
        m_strName = "SmartFormTask";

        if(DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME, "SmartFormTask()",
                    "Class Constructor");
    }

    public final int preExecute(Element nodeWB, Element nodeRequest)
    {
        System.out.println("\n\npreExecute: " + (nodeRequest != null ? nodeRequest.asXML() : null));

        // temp element
        Element nodeReturn = null;
        Element nodeNo = null;
        List nodeList = null;

        int iRet = 0;

        if(DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME, "preExecute()",
                    "preExecute()");

        // Scan the request if it is not null only.
        if(nodeRequest != null)
        {
            Element nodeParms = null;
            if(DELoader2.getLogger().isOn(2))
                DELoader2.getLogger().log(2, CLASS_NAME, "preExecute()",
                        nodeRequest.asXML());

            // Cleared on every non-null request, so a request without a ReturnCode parameter makes
            // the next execute transform again. A null request leaves the previous value in place.
            m_strRC = null;

            // remove all parameter nodes from WB

            if( (nodeList = nodeWB.selectNodes("parameters")) != null)
            {
                // loop through node list detaching each node
                Element node = null;
                // Only direct parameters children of the whiteboard are removed, so each request
                // replaces the previous set instead of adding to it.
                int iSize = nodeList.size();
                for (int i = 0; i < iSize; i++)
                {
                    // get the parameter node
                    node = (Element) nodeList.get(i);
                    node.detach();
                }
            }

            // get all the parameter nodes from  the request and append to WB
            if( (nodeParms = (Element) nodeRequest.selectSingleNode(".//parameters")) != null)
            {
                // save the parameters
                nodeWB.add(nodeParms.createCopy());
                System.out.println("++++ looking for return code : " + nodeParms.asXML());

                // search for return code for subsequent execute() call
                if( (nodeReturn = (Element) nodeParms.selectSingleNode("parameter[name='ReturnCode']/value")) != null)
                {
                    // Any ReturnCode value, even empty text, switches the next execute to the
                    // update branch.
                    m_strRC = nodeReturn.getText();
                    System.out.println("++++ ReturnCode : " + m_strRC);
                }
            }
        }


        if(DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME, "preExecute()",
                    "Whiteboard: " + nodeWB.asXML());


        if(DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME, "preExecute()",
                    "RC: " + m_strRC);

        return iRet;
    }

    /**
     * Two phases. While m_strRC is null, the form is rendered and -999 is returned to loop back,
     * or 999 when it can't be rendered. Once preExecute has seen a ReturnCode, the submitted
     * parameters are written under the target and 0 is returned.
     */
    public ReturnCode execute(Element nodeWB)
    {
        ReturnCode rc = new ReturnCode("SmartFormTask");
        String strDesc = "Success";
        int iRet = 999; // Initialize return code so it will be an error if there are issues

        if(DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME, "execute()",
                    "Whiteboard: " + nodeWB.asXML());

        // the posted parameters come in the whiteboard (e.g. WebSrvXML's requestInfo/parameters)
        preExecute(nodeWB, nodeWB);

        // if the "RC" is null, this is the first call in the task
        if(m_strRC == null)
        {
            Element nodeRoot = null;
            if((nodeRoot = doTransform(nodeWB)) != null)
            {
                nodeWB.add(nodeRoot);
                iRet = -999;    // Set to loop back
            }
            else
                // A failed transform returns null: nothing is appended and the code stays 999.
                strDesc = "Failed to transform the form";
        }
        else
        {
            if(DELoader2.getLogger().isOn(2))
                DELoader2.getLogger().log(2, CLASS_NAME, "execute()",
                        "UPDATING WHITEBOARD...");

            updateWhiteboard(nodeWB);

            System.out.println("\n\n\n************\nwb XX = [" + nodeWB.asXML() + "]\n\n\n");

            iRet = 0;

        }


        if(DELoader2.getLogger().isOn(2))
        {
            DELoader2.getLogger().log(2, CLASS_NAME, "execute()",
                    "Description: " + strDesc);

            DELoader2.getLogger().log(2, CLASS_NAME, "execute()",
                    "Code: " + String.valueOf(iRet));

            DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Completed");
        }



        rc.setCode(iRet);
        rc.setDescription(strDesc);
        return(rc);
    }



    public final void restore(String strData)
    {
        // strData must be non-empty. An empty string makes charAt(-1) throw before the try, so
        // that exception reaches the caller. A single trailing NUL character is stripped before
        // parsing.
        int iLen = strData.length();
        char ch = strData.charAt(iLen - 1);
        Element nodeXSL = null;

        try {
            // Parse the data which is what xml data comes in as
            if (ch == (char) 0)
                m_domDoc = DocHelper.parseText(strData.substring(0, iLen - 1));
            else
                m_domDoc = DocHelper.parseText(strData);

            // Takes the first SmartForm element anywhere in the document. Every later
            // configuration lookup depends on it.
            m_nodeConfig = (Element) m_domDoc.selectSingleNode("//SmartForm");



            Element jobDetails = (Element) m_domDoc.selectSingleNode("//SmartForm/JobDetails");
            System.out.println("JDETAILS = " + (jobDetails != null ? jobDetails.asXML() : null));
            // Without JobDetails, source, target and job name keep their earlier values.
            if ( jobDetails != null){

                // retrieve the source node from the configuration file
                //

                m_strSource = XMLHelpers.getNodeValue(jobDetails, "SourceNode");

                // target node is the relative location of where to put response value
                //

                m_strTarget = XMLHelpers.getNodeValue(jobDetails, "TargetNode");


                m_strSubmitJob = XMLHelpers.getNodeValue(jobDetails, "JobName");

            }

            try{

                // Determine version of viewer
                //

                if ( (nodeXSL = (Element) m_nodeConfig.selectSingleNode("//SmartForm/transform/*")) == null){
                    // A viewer is chosen only when transform has no child element. A missing
                    // version attribute or a missing Form/FormBackground/Files throws here. The
                    // inner catch logs it, and m_strFileName keeps its earlier value.
                    String versionNum = m_nodeConfig.attributeValue("version");
                    if ( versionNum.equals("1.0") )
                    {
                        System.out.print("\n\n************ SMARTFORM Version 1.0 ");
                        // Determine if this is an AWD image integrated Form
						Element awdIntegratedNode = (Element) m_nodeConfig.selectSingleNode("./Form/AWDIntegrated");
						// Only the exact text "true" selects the integrated viewer.
						if ( awdIntegratedNode != null && awdIntegratedNode.getText().equals("true"))
						{
							System.out.print("(AWD Image Integrated Form Viewer) ***************** \n\n");
							m_strFileName = "c:/www/docs/interactive/ip/Forms/Viewer/Version1.0/AWDIntegrated/Viewer.xsl";
						}
                        else // Not AWD Integrated
                        {
                            // Determine if the backgroud is one image or multiple images, and set the viewer accordingly
                            //
                            int pageCount = ((Element) m_nodeConfig.selectSingleNode("./Form/FormBackground/Files")).elements().size();
                            // Only child elements of Files count toward the page total, so
                            // whitespace text nodes are ignored.
                            if ( pageCount == 1 )
                                {
                                System.out.print("(Basic Form Viewer) ***************** \n\n");
                                m_strFileName = "c:/www/docs/interactive/ip/Forms/Viewer/Version1.0/Basic/Viewer.xsl";
                                }
                            else
                                {
                                System.out.print("(MultiPage Form Viewer) ***************** \n\n");
                                m_strFileName = "c:/www/docs/interactive/ip/Forms/Viewer/Version1.0/MultiPage/Viewer.xsl";
                                }
						}
 	

                    }
                    else
                        {
                        System.out.println("\n\n************ ERROR: unrecognized version num ************* \n\n");
                        }
                }
            } catch (Exception ex) {
                if(DELoader2.getLogger().isOn(8))
                {
                    DELoader2.getLogger().log(8, CLASS_NAME, "restore()",
                            "Exception caught: " + ex.toString());
                    DELoader2.getLogger().log(8, CLASS_NAME, "execute()",
                            "Config: " + (nodeXSL != null ? nodeXSL.asXML() : null));
                }
            }

            if(DELoader2.getLogger().isOn(2))
                DELoader2.getLogger().log(2, CLASS_NAME, "restore()",
                        "SourceNode: " + m_strSource);


        } catch (DocumentException ex) {
            if(DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "restore()",
                            "DocumentException caught: " + ex.toString());
        } catch (Exception ex) {
            if(DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "restore()",
                        "Exception caught: " + ex.toString());
        }
    }

    /**
     * Works on a copy of the configuration added to the whiteboard, so whiteboard XPaths can reach
     * it. The copy is detached after the transform, but an exception thrown before the try leaves
     * it attached.
     */
    private final Element doTransform(Element nodeWB)
    {
        Element nodeRoot = null;
        Element nodeClone = m_nodeConfig.createCopy();
        Element nodeXMLSource = null;
        double dBegin = 0;
        double dEnd = 0;

        nodeWB.add(nodeClone);

        // if the source node is available then we set the XMLSource node, otherwise
        // we leave it as null which indicates that we will use this as the more generic
        // creator of XML data from a XSL document.
        if (m_strSource != null)
        {
            // Retrieve the source node
            nodeXMLSource = (Element) nodeWB.selectSingleNode(m_strSource);
            // Here, we need to inject the values found via each control's mapping into its 'defaultValue'
            List controlNodeList = nodeWB.selectNodes(".//SmartForm/Form/FormLayout/Controls/Control");
            // The query runs over the whole whiteboard, so controls in any SmartForm there are
            // matched, not only the copy just added. Each control needs xPathMapping or
            // viewMapping, with xPathMapping taking precedence. With neither, getText throws. An
            // empty mapping is skipped.
            Iterator i = controlNodeList.iterator();
            while (i.hasNext())
            {
                Element controlNode = (Element) i.next();
                Node mapping = null;
                mapping = controlNode.selectSingleNode("xPathMapping");
                if (mapping == null) {
                    mapping = controlNode.selectSingleNode("viewMapping");
                }
                final String controlXPath = mapping.getText();
                if ( !( controlXPath.equals("")) )
                {
                    // Take the value from WB via mapping and put into defaultValue node
                    Element wbValueNode = nodeXMLSource != null ? (Element) nodeXMLSource.selectSingleNode(controlXPath) : null;
                    // A missing source node leaves the defaultValue untouched. A found value
                    // needs a defaultValue child to write into.
                    if (wbValueNode != null)
                    {
                        controlNode.selectSingleNode("defaultValue").setText(wbValueNode.getText());
                    }
                }
            }

            // Add in image details if they are available
            Element imageXML = (Element) nodeWB.selectSingleNode(m_strSource + "/" + "ImageDetails");
            if (imageXML != null)
            {
                // found it, copy it under the smart form node in the DOM
                Element smartFormXML = (Element) nodeWB.selectSingleNode(".//SmartForm");
                // The copy goes under the first SmartForm found in the whiteboard.
                smartFormXML.add(imageXML.createCopy());
            }
        }

        // TRANSFORM THE SMART FORM USING RETRIEVED INFORMATION
        //

        if (m_factory == null) {
            // Initialize the Factory if necessary
            if (DELoader2.getLogger().isOn(2)) {
                DELoader2.getLogger().log(2, CLASS_NAME, "doTransform()",
                        "Creating new factory");
            }

            dBegin = XMLHelpers.timer.getCalcTime();

            if ((m_factory = new TransformFactory(m_eus)) != null) {
                // The factory is built once per task instance and reused. With XSL caching off,
                // the viewer file is parsed again on every call.
                m_factory.InitFactory();
                m_factory.setTaskDescription(getJobName() + ":" + m_strName);
                m_factory.setCacheXSLFile(false);
            }
            dEnd = XMLHelpers.timer.getCalcTime();

            if (DELoader2.getLogger().isOn(128)) {
                StringBuffer strMsg = new StringBuffer(256);
                strMsg.append(getJobName());
                strMsg.append(": TransformFactory Time: ");
                strMsg.append(XMLHelpers.timer.getFormattedTime(dEnd - dBegin));
                strMsg.append(" Milliseconds");
                DELoader2.getLogger().log(128, CLASS_NAME, "doTransform()",
                        strMsg.toString());
                strMsg = null;
            }
        }


        try {
            if (m_factory != null) {
                // As a first step, parse the XSL File into a DOM
                dBegin = XMLHelpers.timer.getCalcTime();

                Document xslDoc = XMLHelpers.parseWithSAX(m_eus, m_strFileName, nodeWB, false);
                // do the transform
                nodeRoot = m_factory.transformNodeToObject(xslDoc, nodeXMLSource);
                dEnd = XMLHelpers.timer.getCalcTime();

                if (DELoader2.getLogger().isOn(128)) {
                    StringBuffer strMsg = new StringBuffer(256);
                    strMsg.append(getJobName());
                    strMsg.append(" Transform Completed: Time: ");
                    strMsg.append(XMLHelpers.timer.getFormattedTime(dEnd - dBegin));
                    strMsg.append(" Milliseconds");
                    DELoader2.getLogger().log(128, CLASS_NAME, "doTransform()",
                            strMsg.toString());
                    strMsg = null;
                }
            }
        } catch (Exception ex) {
            if (DELoader2.getLogger().isOn(8)) {
                DELoader2.getLogger().log(8, CLASS_NAME, "doTransform()",
                        "Exception caught: " + ex.toString());
                DELoader2.getLogger().log(8, CLASS_NAME, "doTransform()", ex);
            }
        }
        // Runs both after a successful transform and after a caught exception, so the clone does
        // not stay in the whiteboard after a normal return.
        nodeClone.detach();

        return nodeRoot;
    }

    private final boolean updateWhiteboard(Element nodeWB)
    {
        Element nodeTarget = null;

        if(DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2, CLASS_NAME, "updateWhiteboard()",
                    "updateWhiteboard()");

        if( (nodeTarget = (Element) nodeWB.selectSingleNode(m_strTarget)) == null)
        {
            // we need to create the node
            nodeTarget = XMLHelpers.createTargetPath(nodeWB, m_strTarget, true, false);

            System.out.println("+++ created target node - " + m_strTarget);
        }

        // if we got a parent node for the data we need to parse it
        List nodeList = null;

        // Scan the current node and all child nodes to see if they are parameters if so
        // move them to the whiteboard with the target node as parent
        //
        if( (nodeList = nodeWB.selectNodes(".//parameter")) != null)
        {
            // Every parameter descendant of the whiteboard is matched, including those copied in
            // by preExecute. The list is taken before any detach, so detaching inside the loop
            // does not disturb the index walk.
            Element node = null;
            int iSize = nodeList.size();

            for (int i = 0; i < iSize; i++)
            {
                // get the parameter node
                node = (Element) nodeList.get(i);

                // get the node name and value
                final String strName = node.elementText("name");
                // An element without a name child gives a null strName, which isNavigationNode
                // cannot take.
                final String strValue = node.elementText("value");

                System.out.println("+++ name=" + strName + " - " + strValue);

                // skip navigation parameters
                if(!isNavigationNode(strName))
                {
                    // Only non-navigation parameters are mapped and detached. Navigation ones stay
                    // in place for later steps.
                    processParameter(strName, strValue, nodeTarget);

                    // detach it
                    node.detach();
                }
            }
        }


        return(true);
    }

    // Method:      processParameter
    // Description: this method handles converting a string of format of XPATH into
    //              a structure in the WB
    // Arguments:   strName - string defining the node path
    //              strValue - the value to set for the parameter
    //              elFormInfo - top level XML element
    // returns:      not applicable

    private void processParameter(String strName, String strValue, Element elFormInfo)
    {
        // strPath starts as "." and grows by one segment per name part, always relative to
        // elFormInfo. For Form/Item[id=3]/Name it reads ./Form, then ./Form/Item[@id="3"], then
        // ./Form/Item[@id="3"]/Name.
        final StringBuffer strPath = new StringBuffer();
        final String[] astrNameArray;

        // split the name into path segments
        astrNameArray = strName.split("/");

        // use XPath format
        strPath.append(".");

        // if the name is valid
        if (astrNameArray != null)
        {
            // Get the array length
            final int iLen = astrNameArray.length;

            // We are looking for element more that one level
            if(iLen > 1)
            {
                // elIter is the parent that new elements are added under. Lookups always run from
                // elFormInfo through strPath, so the first existing match on that path is reused.
                Element elIter = elFormInfo;

                for (int iIter = 0; iIter < iLen; iIter++)
                {
                    // check to see if we are at end of list
                    if(iIter == iLen - 1)
                    {
                        // adding the final node so process tag to check for attribute
                        processTag(strPath, astrNameArray[iIter], strValue, elFormInfo, elIter);
                    }
                    else
                    {
                        // Get the current iteration string
                        final String strCurrIterName = astrNameArray[iIter];

                        // check to see if we have attribute
                        final int iBracket = strCurrIterName.indexOf("[");

                        // if there are one, we have atributes values for a set of nodes
                        if (iBracket >= 0)
                        {
                            // get the current tag name
                            final String strTagName = strCurrIterName.substring(0, iBracket);

                            // now get attribute search criteria
                            String strCriteria = null;

                            final int iCloseBracket = strCurrIterName.indexOf("]");
                            // A segment without a closing bracket takes everything after '[' as
                            // the criteria.
                            if (iCloseBracket > iBracket)
                                strCriteria = strCurrIterName.substring(iBracket + 1, iCloseBracket);
                            else
                                strCriteria = strCurrIterName.substring(iBracket + 1);

                            String strAttrName = "";
                            String strAttrValName = "";

                            // now get the attribute name and value
                            final int iEquals = strCriteria.indexOf("=");
                            // Criteria without '=' leave both the attribute name and the value
                            // empty.
                            if (iEquals >= 0)
                            {
                                strAttrName = strCriteria.substring(0, iEquals);
                                strAttrValName = strCriteria.substring(iEquals + 1);
                            }

                            // now lets determine if the path and attribute exists
                            final StringBuffer strHoldPath = new StringBuffer();
                            // strHoldPath keeps the path without the predicate, so the fallback
                            // lookup finds any element of that tag. strPath keeps the predicate,
                            // so later segments resolve to the element carrying this attribute
                            // value.
                            strHoldPath.append(strPath);

                            Element elPath = null;
                            if (Naming.isName(strTagName) && Naming.isName(strAttrName))
                            {
                                // append a '/' and the tag name if needed
                                strPath.append("/");
                                strPath.append(strTagName);
                                strPath.append("[@");
                                strPath.append(strAttrName);
                                strPath.append("=");
                                strPath.append(toXPathLiteral(strAttrValName));
                                strPath.append("]");

                                // search for the path that matches attribute otherwise, we keep adding collection nodes as
                                // necessary to match the attribute criteria
                                elPath = (Element) elFormInfo.selectSingleNode(strPath.toString());
                            }
                            if (elPath == null)
                            {
                                // we did not find the collection node with the same attribute value so we need to add the
                                // node and set the new search criteria
                                final Element elTemp = appendTag(strHoldPath, strTagName, elFormInfo, elIter);
                                if (elTemp != null)
                                {
                                    final Attribute elAttr = elTemp.attribute(strAttrName);
                                    // An existing element of this tag that lacks the attribute is
                                    // claimed for this value. If it already carries a different
                                    // value, a new element of the same tag is added under elIter.
                                    if (elAttr == null)
                                    {
                                        // we got a match first time accessing node set
                                        elIter = elTemp;
                                    }
                                    else
                                    {
                                        // we already have a node in the collection with attribute so check to see if value is the same
                                        if (strAttrValName.equals(elAttr.getText()))
                                            elIter = elTemp;
                                        else
                                        {
                                            elIter = elIter.addElement(strTagName);
                                        }
                                    }
                                }

                                // add the element with the correct attribute
                                if (elTemp != null)
                                {
                                    if (Naming.isName(strAttrName))
                                    {
                                        elIter.addAttribute(strAttrName, strAttrValName);
                                    }
                                    else
                                    {
                                        // An attribute name that fails Naming.isName is recorded
                                        // as an invalidName child holding that name, and the walk
                                        // continues inside it.
                                        elIter = elIter.addElement("invalidName");
                                        elIter.setText(strAttrName);
                                    }
                                }
                                else
                                {
                                    elIter = elIter.addElement("invalidName");
                                    elIter.setText(strTagName);
                                }

                            }
                            else
                                elIter = elPath;

                            // keep strPath on the element reached when the segment could not be used as a predicate
                            if (!Naming.isName(strTagName) || !Naming.isName(strAttrName))
                            {
                                strPath.setLength(0);
                                strPath.append("./").append(elIter.getUniquePath(elFormInfo));
                            }

                            StrUtils.clearBuffer(strHoldPath);
                        }
                        else
                        {
                            // just append the tag
                            Element elNext = appendTag(strPath, strCurrIterName, elFormInfo, elIter);
                            // A segment that fails Naming.isName becomes an invalidName element
                            // holding the segment text. The bad name stays visible in the
                            // whiteboard, and later segments nest under it.
                            if (elNext == null)
                            {
                                elNext = elIter.addElement("invalidName");
                                elNext.setText(strCurrIterName);
                                strPath.setLength(0);
                                strPath.append("./").append(elNext.getUniquePath(elFormInfo));
                            }
                            elIter = elNext;
                        }
                    }
                }
            }
            else
            {
                // if the tag contains attribute information
                processTag(strPath, strName, strValue, elFormInfo, elFormInfo);
            }
        }

        StrUtils.clearBuffer(strPath);
    }

    /**
     * Builds an XPath string literal for an attribute value. A value without double quotes is
     * wrapped in them, and one without single quotes is wrapped in single quotes.
     */
    private static String toXPathLiteral(String str)
    {
        if (str.indexOf('"') < 0)
            return "\"" + str + "\"";
        if (str.indexOf('\'') < 0)
            return "'" + str + "'";

        // Both quote kinds occur, so the value is split on double quotes and rejoined with a
        // quoted double quote: a"b'c becomes concat("a", '"', "b'c"). The -1 limit keeps trailing
        // empty parts, so a trailing quote still yields a final "" argument. Because at least one
        // double quote is present, concat always gets two or more arguments.
        final String[] astrParts = str.split("\"", -1);
        final StringBuffer strLiteral = new StringBuffer("concat(");
        for (int i = 0; i < astrParts.length; i++)
        {
            if (i > 0)
                strLiteral.append(", '\"', ");
            strLiteral.append("\"").append(astrParts[i]).append("\"");
        }
        strLiteral.append(")");
        return strLiteral.toString();
    }

    /**
     * Handles the last path segment. Name[attr] sets attribute attr on element Name (found or
     * created) to strValue, and [attr] alone sets it on elCurr. A plain name sets the element's
     * text. Invalid names produce an invalidName element holding the rejected name.
     */
    private void processTag(StringBuffer strPath, String strName, String strValue, Element elFormInfo, Element elCurr)
    {
        Element elPath = null;

        // if the tag contains attribute information
        final int iBracket = strName.indexOf("[");
        if (iBracket >= 0)
        {
            // add the element with attribute information, or use the current element
            // when the name holds only the attribute
            if (iBracket > 0)
            {
                final String strTagName = strName.substring(0, iBracket);
                elPath = appendTag(strPath, strTagName, elFormInfo, elCurr);
                if(elPath == null)
                {
                    // Element not found so let's add invalidName to indicate a problem
                    elPath = elCurr.addElement("invalidName");
                    elPath.setText(strTagName);
                }
            }
            else
                elPath = elCurr;

            if (elPath != null)
            {
                // now set the attribute named between the brackets
                final int iCloseBracket = strName.indexOf("]");
                if (iCloseBracket > iBracket)
                {
                    elPath.addAttribute(strName.substring(iBracket + 1, iCloseBracket), strValue);
                }
                else
                {
                    elPath.addAttribute(strName.substring(iBracket + 1), strValue);
                }
            }
        }
        else
        {
            // append the tag and set its value
            elPath = appendTag(strPath, strName, elFormInfo, elCurr);
            if (elPath != null)
            {
                // also set the value since this is the terminating node
                elPath.setText(strValue);
            }
            else
            {
                // Element not found so let's add invalidName to indicate a problem
                elPath = elCurr.addElement("invalidName");
                elPath.setText(strName);
            }
        }
    }

    /**
     * Appends /strName to the caller's strPath as a side effect. It then returns the first match
     * for that path under elFormInfo, creating the element under elCurr only when none exists. It
     * returns null and leaves strPath unchanged when the name fails Naming.isName.
     */
    private Element appendTag(StringBuffer strPath, String strName, Element elFormInfo, Element elCurr)
    {
        Element elPath = null;

        // valid the tag name
        if(Naming.isName(strName))
        {
            // keep adding to section to the path
            strPath.append("/");
            strPath.append(strName);

            // now lets check the path in existence
            elPath = (Element) elFormInfo.selectSingleNode(strPath.toString());

            // if not found let's add the new element to the model
            if (elPath == null)
            {
                // then lets add it
                elPath = elCurr.addElement(strName);
            }
        }

        return(elPath);
    }

    /**
     * The match ignores case. strName must not be null, since equalsIgnoreCase is called on it.
     */
    private boolean isNavigationNode(String strName)
    {
        boolean blResult = false;

        if(strName.equalsIgnoreCase("cz") ||
                strName.equalsIgnoreCase("tidx") ||
                strName.equalsIgnoreCase("jobname") ||
                strName.equalsIgnoreCase("NS_STATE_KEY") ||
                strName.equalsIgnoreCase("ReturnCode") )
        {
            blResult = true;
        }

        return(blResult);
    }
}
