/*
 * Writes the whiteboard tree, or nodes selected from it, to files through FileHelpers.writeFile.
 * Before writing, execute stores the session id in the tree, at /tidx when the id contains '$' and
 * otherwise at /JDSessionID. If it has to create that node, it detaches it again after writing
 * succeeds or fails. When the configNode XPath selects entries, each entry's fileName and
 * sourceNode children produce one file. Otherwise, one file named by the restored fileName
 * receives the configured source node or the whole tree. restore accepts either a delimited string
 * or config XML.
 */
package com.milavik.de.contact.tasks;

import com.dstawd.ecomm.ISessionShell;
import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.FileHelpers;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;
import com.milavik.ecomm.ECommError;

import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Title:        Dialog Executive Dump Whiteboard Configuration Object
 * Description:
 * <br> Dialog Executive Execution Plan Component for Dump Whiteboard Configuration.
 * It writes the whiteboard, or selected nodes of it, to files.
 */
public class DumpWhiteboard extends ComponentBase {
  private static final long serialVersionUID = 1L;

  static final String CLASS_NAME = "com.milavik.de.contact.tasks.DumpWhiteboard";

  /**
   * Constructor.
   *
   */
  public DumpWhiteboard() {
    super();
    m_strName = "DumpWhiteboard";
  }

  /**
   * Default XPath for the per-file entries. The leading .// searches anywhere below the element
   * passed to execute.
   */
  static final String DUMP_WHITEBOARD_PARAMETER = ".//dumpWhiteboard";
  private String m_strConfigNode = DUMP_WHITEBOARD_PARAMETER;
  private String m_strSourceNode = "";
  /**
   * Stays null until restore sets it from either plan format.
   */
  private String m_strFileName = null;

  /**
   * Implementation of the execute() method.
   *
   * @param doc The Dialog Executive DOM tree.
   * @return Return Code from the execution.
   */
  public final ReturnCode execute(Element doc) {
    int n = 0;
    int i = -1;
    List nodes = null;
    Object o = null;
    Element node = null;
    Element sessionNode = null;
    Element destNode = null;
    ReturnCode retval = new ReturnCode("DumpWhiteboard");
    String strFileName = "";
    String strSessionID = "";
    // With logger flag 512 on, execute returns success without touching the tree or writing any
    // file.
    if (DELoader2.getLogger().isOn(512)) {
      if (DELoader2.getLogger().isOn(2)) {
        DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Dump Whiteboard is Disabled");
      }
      retval.setCode(0); // SUCCESS
      retval.setDescription("Dump Whiteboard is Disabled");
      return retval;
    }
    sessionNode = null;
    destNode = null;
    try {
      // Any exception during the session lookup is swallowed, so the dump still runs, just without
      // the session id.
      ISessionShell iss = m_eus.getSession(false);
      if (iss != null) { // Session established
        String strParam = null;
        strSessionID = iss.getId();
        if (strSessionID != null) { // session id and/or key was found
          // The '$' test alone decides the node. For example, an id "ab$12" is written to /tidx
          // and "ab12" to /JDSessionID.
          if (strSessionID.indexOf('$') >= 0)
            strParam = "/tidx";
          else
            strParam = "/JDSessionID";
          sessionNode = (Element) doc.selectSingleNode(strParam);
          if (sessionNode == null) {
            sessionNode = XMLHelpers.createTargetPath(doc, strParam, true, false);
            // destNode is set only when the node had to be created. An existing node keeps its
            // place, and only its text is overwritten with the id.
            destNode = sessionNode; // node to be removed later if it had to be created.
          }
          if (sessionNode != null)
            sessionNode.setText(strSessionID);
        }
        iss = null;
      }
    }
    catch (ECommError ecErr) {}
    catch (Exception e) {}
    // An empty or null configNode leaves nodes null, which selects the single-file branch.
    if (m_strConfigNode != null && m_strConfigNode.length() > 0) {
      nodes = doc.selectNodes(m_strConfigNode);
    }
    if (nodes != null && nodes.size() > 0) {
      String strFileNameNode = null;
      String strSourceNode = null;
      try {
        for (n = 0; n < nodes.size(); n++) {
          node = null;
          strFileName = null;
          strSourceNode = null;
          node = (Element) nodes.get(n);
          // Both the fileName and sourceNode child texts go through parseExpression, so they may
          // contain expressions evaluated against the current tree.
          strFileNameNode = node.elementText("fileName");
          strFileName = XMLHelpers.parseExpression(m_eus, doc, strFileNameNode);
          strSourceNode = node.elementText("sourceNode");
          strSourceNode = XMLHelpers.parseExpression(m_eus, doc, strSourceNode);
          // An entry whose source XPath matches nothing is skipped silently. An exception on any
          // entry stops the loop, and later entries are not written.
          if (strSourceNode != null) {
            // sessionNode is reused here for the node being dumped; the created session node stays
            // referenced by destNode for the detach below.
            sessionNode = (Element) doc.selectSingleNode(strSourceNode);
            if (sessionNode != null)
              FileHelpers.writeFile(sessionNode, strFileName);
          }
        }
        if (destNode != null)
          destNode.detach();
      }
      catch(Exception e) {
        if (DELoader2.getLogger().isOn(8)) {
          DELoader2.getLogger().log(8, CLASS_NAME, "execute()", "Exception caught parsing expression: " + e.toString());
        }

        if (destNode != null)
          destNode.detach();
        retval.setCode(999);
        retval.setDescription(e.toString());
        return retval;
      }
    }
    else {
      try {
        // Expressions in the restored file name and source node are expanded against the current
        // tree.
        strFileName = XMLHelpers.parseExpression(m_eus, doc, m_strFileName);
        String strParsedNodeName = XMLHelpers.parseExpression(m_eus, doc, m_strSourceNode);
        if (DELoader2.getLogger().isOn(2)) {
          DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Dump Whiteboard FileName: " + strFileName + " source node:" + strParsedNodeName);
        }
        // An empty source name dumps the whole tree. A source XPath that matches nothing passes
        // null to writeFile.
        if (strParsedNodeName != null && strParsedNodeName.length() > 0) {
          sessionNode = (Element) doc.selectSingleNode(strParsedNodeName);
          // The writeFile result is only logged. Success is reported whatever it returns, unless
          // an exception is thrown.
          n = FileHelpers.writeFile(sessionNode, strFileName);
        }
        else
          n = FileHelpers.writeFile(doc, strFileName);
        if (destNode != null)
          destNode.detach();
        if (DELoader2.getLogger().isOn(2)) {
          DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Dump Whiteboard Return Code: " + String.valueOf(n));
        }
      }
      catch(Exception e) {
        if (DELoader2.getLogger().isOn(8)) {
          DELoader2.getLogger().log(8, CLASS_NAME, "execute()", "Exception caught writing file: " + e.toString());
        }

        if (destNode != null)
          destNode.detach();
        retval.setCode(999);
        retval.setDescription("Unknown error: " + e.toString() + " while dumping whiteboard to file: " + strFileName);
        return retval;
      }
    }
    // Reached after either branch completes without an exception.
    retval.setCode(0); // SUCCESS
    retval.setDescription("Whiteboard was saved successfully");
    return retval;
  }

  /**
   * Restore configuration parameters for this component.
   * @param strPlan the component's configuration, either delimited or XML
   */
  public final void restore(String strPlan) {
    int nLength = -1;
    boolean fDone = false;
    char charValue;
    String strTemp;

    // Unlike the other restore methods, this one has no guard. Each call re-reads the plan and
    // overwrites the fields it finds.
    nLength = strPlan.length();
    if (nLength > 0) {
      charValue = strPlan.charAt(nLength - 1);
      // A trailing NUL character is removed before either format is checked.
      if (charValue == (char) 0) {
        strTemp = strPlan.substring(0, nLength - 1);
        strPlan = strTemp;
      }
      // The delimited format is detected by the first 0xC7 character at index 1 or later. The file
      // name is the text between index 1 and that character, so the first character is skipped.
      // For example, "#out.xml" followed by 0xC7 gives "out.xml".
      for (int n = 1; !fDone && n < strPlan.length(); n++) {
        if (strPlan.charAt(n) == (char) 0xC7) {
          m_strFileName = strPlan.substring(1, n);
          fDone = true;
        }
      }
      // With no delimiter, the plan is parsed as XML.
      if (fDone == false) { // XML format
        try {
          m_domDoc = DocHelper.parseText(strPlan);
          m_nodeConfig = (Element) m_domDoc.selectSingleNode("config");
          if (m_nodeConfig != null) {
            // fileName has no default passed here, unlike configNode and sourceNode below.
            m_strFileName = XMLHelpers.getNodeValue(m_nodeConfig, "fileName");
            // The configNode element sets the XPath of the per-file entries and sourceNode sets
            // the node dumped in the single-file case; both keep their defaults when absent.
            m_strConfigNode = XMLHelpers.getNodeValue(m_nodeConfig, "configNode", m_strConfigNode);
            m_strSourceNode = XMLHelpers.getNodeValue(m_nodeConfig, "sourceNode", m_strSourceNode);
          }
        }
        catch (DocumentException e) {
          // On a parse failure the error is logged, and the fields keep their earlier values.
          if (DELoader2.getLogger().isOn(8)) {
            DELoader2.getLogger().log(8, CLASS_NAME, "restore()", "Exception caught parsing plan: " + e.toString());
          }
        }
      }
    }
  }
}
