/*
 * Pauses the executing thread for a timeout and reports whether the wait completed. restore reads
 * timeout and release from the config XML. execute prefers a timeout under the first node matching
 * .//eventObject in the tree. It checks the JobStop flag held by DELoader2 before and after the
 * wait, and a set flag at the end forces code 1.
 */
package com.milavik.de.contact.tasks;

import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Title:        EventObject
 * Description:
 * <br> Dialog Executive Execution Plan Component that waits for a configured timeout.
 */
public class EventObject extends ComponentBase {
  private static final long serialVersionUID = 1L;

  static final String CLASS_NAME = "com.milavik.de.contact.tasks.EventObject";

  /**
   * Constructor.
   *
   */
  public EventObject() {
    super();
    m_strName = "EventObject";
  }

  /**
   * XPath for a node in the tree whose timeout child replaces the restored timeout for one call.
   */
  private String m_strSource = ".//eventObject";
  private long m_lTimeout = 0L;
  private boolean m_fRelease = false;

  /**
   * Implementation of the execute() method.
   *
   * @param doc The Dialog Executive DOM tree.
   * @return Return Code from the execution.
   */
  public final ReturnCode execute(Element doc) {
    Element node = null;
    ReturnCode retval = new ReturnCode("EventObject");
    // Starts from the restored timeout, which is used only when no .//eventObject node exists.
    long lTimeout = m_lTimeout;
    // check for a requested job stop
    Boolean b =(Boolean)DELoader2.getData("JobStop");
    // A stop found before the wait does not skip it. Code 1 is overwritten by the wait outcome and
    // is set again only if the later check still sees the flag.
    if (b != null && b.booleanValue()) {
      if (DELoader2.getLogger().isOn(64)) {
        DELoader2.getLogger().log(64, CLASS_NAME, "execute()", "JobStop Encountered");
      }
      retval.setCode(1); // job stop requested
      retval.setDescription("JobStop Encountered");
    }
    try {
      if ((node = (Element) doc.selectSingleNode(m_strSource)) != null) {
        // 0L, not m_lTimeout, is passed as the fallback here. So an existing eventObject node
        // decides the timeout even without a usable timeout child.
        lTimeout = XMLHelpers.getNodeLongValue(node, "timeout", 0L);
      }
      // With release configured, the result is 997 and no wait happens.
      if (m_fRelease) {
        retval.setCode(997);
        retval.setDescription("Release is not supported");
      }
      else {
        try {
          // Thread.sleep rejects a negative timeout with IllegalArgumentException, which the outer
          // catch turns into 998. A timeout of 0 returns at once with success.
          Thread.sleep(lTimeout);
          retval.setCode(0); // Success
          retval.setDescription("Wait Successful");
        }
        catch(InterruptedException ie) {
          retval.setCode(1); // Interrupt received, continue
          retval.setDescription("InterruptedException: " + ie.toString());
        }
      }
    }
    catch(Exception e) {
      retval.setCode(998);
      retval.setDescription("Unknown error: " + e.toString());
    }
    // This second check lets a stop raised during the wait override any result above, including
    // 997 and 998.
    b =(Boolean)DELoader2.getData("JobStop");
    if (b != null && b.booleanValue()) {
      if (DELoader2.getLogger().isOn(64)) {
        DELoader2.getLogger().log(64, CLASS_NAME, "execute()", "JobStop Encountered");
      }
      retval.setCode(1); // job stop requested
      retval.setDescription("JobStop Encountered");
    }

    return retval;
  }

  /**
   * Restore configuration parameters for this component.
   * @param strPlan the component's configuration XML
   */
  public final void restore(String strPlan) {
    int nLength = strPlan.length();
    // An empty plan leaves the previous timeout and release settings unchanged.
    if (nLength == 0)
      return;
    char charValue = strPlan.charAt(nLength - 1);
    Element configElement = null;
    try {
      // A trailing NUL character is dropped before parsing.
      if (charValue == (char) 0) {
        m_domDoc = DocHelper.parseText(strPlan.substring(0, nLength - 1));
      }
      else {
        m_domDoc = DocHelper.parseText(strPlan);
      }
      // Each call re-parses the plan. Without a config element, the settings keep their previous
      // values.
      if ((configElement = (Element) m_domDoc.selectSingleNode("config")) != null) {
        m_lTimeout = XMLHelpers.getNodeLongValue(configElement, "timeout", 0L);
        m_fRelease = XMLHelpers.getNodeBooleanValue(configElement, "release", false);
      }
    }
    catch (DocumentException e) {}
  }
}
