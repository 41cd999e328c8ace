/*
 * Compares a source value with a configured value and reports the result as a return code: 0 for a
 * match, 1 for no match, 999 when an expression, XPath or number cannot be handled. restore must
 * run first. It parses the config XML once into the fields and m_nodeConfig, and execute answers
 * code 1 "No Match" while m_nodeConfig is null. execute expands both configured expressions, takes
 * the source as a literal or by XPath, and takes the test value as a literal or as node text. It
 * then applies the operand as a string comparison (ALPHA) or as an int comparison (any other
 * type).
 */
package com.milavik.de.contact.tasks;

import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Title:        Dialog Executive Decision Object
 * Description:
 * <br> Dialog Executive Execution Plan Component for Decision Object.
 * It compares a source value with a configured value using the configured operand.
 */
public class DecisionObject extends ComponentBase {
  private static final long serialVersionUID = 1L;

  /**
   * Class tag passed to every DELoader2 logger call in this class.
   */
  static final String CLASS_NAME = "com.milavik.de.contact.tasks.DecisionObject";

  /**
   * Constructor.
   *
   */
  public DecisionObject() {
    super();
    m_strName = "DecisionObject";
  }

  /**
   * After expression parsing, this is either the source value itself (nodeType LITERAL) or an
   * XPath resolved against the tree passed to execute.
   */
  private String m_strSourceNode = "";
  /**
   * Recognised operands are =, >, <, >=, <=, <> and *. Any other string leaves the code at its
   * initial 2 once a source is found.
   */
  private String m_strOperand = "";
  /**
   * After parsing, this is the literal test value when valuetype is VALUE, and otherwise an XPath
   * whose node text becomes the test value.
   */
  private String m_strValue = "";
  /**
   * ALPHA selects string comparison and any other value selects int comparison; restore turns an
   * empty value into ALPHA.
   */
  private String m_strType = "";
  /**
   * Only the exact string LITERAL is special. Everything else, including the empty default, treats
   * the source as an XPath.
   */
  private String m_strNodeType = "";
  /**
   * VALUE makes the test value a literal; restore turns an empty value into VALUE.
   */
  private String m_strValueType = "";

  /**
   * Implementation of the execute() method.
   *
   * @param doc The Dialog Executive DOM tree.
   * @return Return Code from the execution.
   */
  public final ReturnCode execute(Element doc) {
    int nInt = -1;
    int nIntValue = -1;
    // Code 2 with the text "Source node not found" is what remains when resolveXPathNode returns
    // null, because the whole comparison block is then skipped.
    int rc = 2;
    String strRetValue;
    String strErrRetValue;
    String strName;
    String strText;
    ReturnCode retval = new ReturnCode("DecisionObject");

    Node secNode;

    strText = "";
    strRetValue = "";
    strErrRetValue = "";
    strName = "";

    secNode = null;
    strText = "Source node not found";
    rc = 2;
    // Without a restored config or a tree, control falls to the end and returns code 1 "No Match".
    if (m_nodeConfig != null && doc != null) {
      String strParsedSource;
      String strParsedValue;
      try {
        // Both expressions are expanded before either is used, so a failure in either one returns
        // 999 with the exception text and no comparison is made.
        strParsedSource = XMLHelpers.parseExpression(m_eus, doc, m_strSourceNode);
        strParsedValue = XMLHelpers.parseExpression(m_eus, doc, m_strValue);
      }
      catch(Exception e) {
        if (DELoader2.getLogger().isOn(8)) {
          DELoader2.getLogger().log(8, CLASS_NAME, "execute()", "Exception caught parsing expression: " + e.toString());
        }

        retval.setCode(999);
        retval.setDescription(e.toString());
        return retval;
      }
      String strSource;
      try {
        // A failing XPath resolution is logged together with getDebugInfo() and also returns 999.
        if (m_strNodeType.equals("LITERAL")) {
          strSource = strParsedSource;
        }
        else {
          strSource = XMLHelpers.resolveXPathNode(doc, strParsedSource);
        }
      }
      catch(Exception e) {
        if (DELoader2.getLogger().isOn(8)) {
          DELoader2.getLogger().log(8, CLASS_NAME, "execute()", "Exception caught resolving XPathNode: " + strParsedSource + " " + e.toString());
          DELoader2.getLogger().log(8, CLASS_NAME, "execute()", "DebugInfo: " + getDebugInfo());
        }

        retval.setCode(999);
        retval.setDescription(e.toString());
        return retval;
      }
      // A null source skips every comparison, so execute returns code 2.
      if (strSource != null) { // Element found, attempt decision
        String strTest = "";
        if (m_strValueType.equals("VALUE")) {
          strTest = strParsedValue;
        }
        else {
          // When the value XPath matches nothing, strTest stays "" and the comparison still runs.
          // For example, ALPHA ">" with source "abc" matches, because any non-empty string
          // compares greater than "".
          if ((secNode = doc.selectSingleNode(strParsedValue)) != null) {
            strTest = secNode.getText();
            if (strTest == null)
              strTest = "";
          }
          else {
            System.out.println("Value not found");
          }
        }
        // compareTo orders strings by UTF-16 code units, not by number. For example, source "10"
        // with ">" and value "9" gives No Match, because '1' sorts before '9'.
        if (m_strType.equals("ALPHA")) {
          if (m_strOperand.equals("=")) {
            if (strSource.equals(strTest)) {
              strText = "Match was successful";
              rc = 0;
            }
            else {
              strText = "No Match";
              rc = 1;
            }
          }
          else if (m_strOperand.equals(">")) {
            if (strSource.compareTo(strTest) > 0) {
              strText = "Match was successful";
              rc = 0;
            }
            else {
              strText = "No Match";
              rc = 1;
            }
          }
          else if (m_strOperand.equals("<")) {
            if (strSource.compareTo(strTest) < 0) {
              strText = "Match was successful";
              rc = 0;
            }
            else {
              strText = "No Match";
              rc = 1;
            }
          }
          else if (m_strOperand.equals(">=")) {
            if (strSource.compareTo(strTest) >= 0) {
              strText = "Match was successful";
              rc = 0;
            }
            else {
              strText = "No Match";
              rc = 1;
            }
          }
          else if (m_strOperand.equals("<=")) {
            if (strSource.compareTo(strTest) <= 0) {
              strText = "Match was successful";
              rc = 0;
            }
            else {
              strText = "No Match";
              rc = 1;
            }
          }
          else if (m_strOperand.equals("<>")) {
            // compareTo returning non-zero is the same test as !equals, so "<>" is the negation of
            // "=".
            if (strSource.compareTo(strTest) != 0) {
              strText = "Match was successful";
              rc = 0;
            }
            else {
              strText = "No Match";
              rc = 1;
            }
          }
          else if (m_strOperand.equals("*")) {
            strText = "Match was successful";
            rc = 0;
          }
        }
        else { // default is NUMERIC
          nInt = -1;
          nIntValue = -1;
          // A source that is empty or only whitespace gives No Match (code 1) without parsing,
          // even for "*".
          if (strSource.trim().length() > 0) {
            try {
              // parseInt does not trim, so " 5" fails, and a missing value node gives "" and fails
              // too. Either failure, or a number outside the int range, returns 999. The "*"
              // operand matches without parsing either side.
              if (!m_strOperand.equals("*")) {
                nInt = Integer.parseInt(strSource);
                nIntValue = Integer.parseInt(strTest);
              }
            }
            catch(NumberFormatException nfe) {
              // At log level 4, the raw source and test strings and the exception are recorded
              // before returning 999.
              if (DELoader2.getLogger().isOn(4)) {
                DELoader2.getLogger().log(4, CLASS_NAME, "execute()", "strText: " + strSource);
                DELoader2.getLogger().log(4, CLASS_NAME, "execute()", "strRetValue: " + strTest);
                DELoader2.getLogger().log(4, CLASS_NAME, "Execute()", nfe);
              }
              strText = "NumberFormatException";
              retval.setCode(999);
              retval.setDescription(strText);
              return retval;
            }
            if (m_strOperand.equals("=")) {
              // Numeric mode reverses the ALPHA example: source "10" with ">" and value "9"
              // compares 10 > 9 and returns code 0.
              if (nInt == nIntValue) {
                strText = "Match was successful";
                rc = 0;
              }
              else {
                strText = "No Match";
                rc = 1;
              }
            }
            else if (m_strOperand.equals(">")) {
              if (nInt > nIntValue) {
                strText = "Match was successful";
                rc = 0;
              }
              else {
                strText = "No Match";
                rc = 1;
              }
            }
            else if (m_strOperand.equals("<")) {
              if (nInt < nIntValue) {
                strText = "Match was successful";
                rc = 0;
              }
              else {
                strText = "No Match";
                rc = 1;
              }
            }
            else if (m_strOperand.equals(">=")) {
              if (nInt >= nIntValue) {
                strText = "Match was successful";
                rc = 0;
              }
              else {
                strText = "No Match";
                rc = 1;
              }
            }
            else if (m_strOperand.equals("<=")) {
              if (nInt <= nIntValue) {
                strText = "Match was successful";
                rc = 0;
              }
              else {
                strText = "No Match";
                rc = 1;
              }
            }
            else if (m_strOperand.equals("<>")) {
              if (nInt != nIntValue) {
                strText = "Match was successful";
                rc = 0;
              }
              else {
                strText = "No Match";
                rc = 1;
              }
            }
            else if (m_strOperand.equals("*")) {
              // With "*", parsing was skipped and both ints stay -1, but they are not read here.
              strText = "Match was successful";
              rc = 0;
            }
          }
          else {
            strText = "No Match";
            rc = 1;
          }
        }
      }
      // rc is 0 for a match, 1 for no match, and still 2 when the operand is not recognised.
      retval.setCode(rc);
      retval.setDescription(strText);
      return retval;
    }
    retval.setCode(1);
    retval.setDescription("No Match");
    return retval;
  }

  /**
   * Restore configuration parameters for this component.
   * @param strPlan the component's configuration XML
   */
  public final void restore(String strPlan) {
    int nLength = -1;
    char charValue;

    // restore acts only once. After a config element has been found, later calls are ignored.
    if (m_nodeConfig != null)
      return;

    nLength = strPlan.length();
    // If a document was already parsed but had no config element, it is not parsed again, and
    // m_nodeConfig stays null.
    if (nLength > 0 && m_domDoc == null) {
      // A trailing NUL character is dropped before parsing, so "<config>...</config>\0" parses
      // like the text without it.
      charValue = strPlan.charAt(nLength - 1);

      try {
        if (charValue == (char) 0)
          m_domDoc = DocHelper.parseText(strPlan.substring(0, nLength - 1));
        else
          m_domDoc = DocHelper.parseText(strPlan);

        // The config element must be the document's root child named config. Otherwise no field is
        // set, and execute keeps answering "No Match".
        m_nodeConfig = (Element) m_domDoc.selectSingleNode("config");
        if (m_nodeConfig != null) {
          m_strSourceNode = XMLHelpers.getNodeValue(m_nodeConfig, "sourceNode");
          m_strOperand = XMLHelpers.getNodeValue(m_nodeConfig, "operand");
          m_strValue = XMLHelpers.getNodeValue(m_nodeConfig, "value");
          m_strType = XMLHelpers.getNodeValue(m_nodeConfig, "type");
          m_strNodeType = XMLHelpers.getNodeValue(m_nodeConfig, "nodeType");
          m_strValueType = XMLHelpers.getNodeValue(m_nodeConfig, "valuetype");

          // These defaults make an unconfigured type compare as strings and an unconfigured
          // valuetype act as a literal.
          if (m_strType.length() == 0)
              m_strType = "ALPHA";
          if (m_strValueType.length() == 0)
              m_strValueType = "VALUE";
        }
      }
      catch (DocumentException e) {}
    }
  }
}
