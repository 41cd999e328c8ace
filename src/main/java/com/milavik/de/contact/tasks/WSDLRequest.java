/*
 * A component that puts its configured httpRequest element onto a whiteboard: restore parses a
 * configuration section and keeps the first httpRequest element found anywhere in it, then execute
 * appends a copy of that element and reports code 0, so restore must run first.
 */
package com.milavik.de.contact.tasks;

import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;

import org.dom4j.DocumentException;
import org.dom4j.Element;

public class WSDLRequest extends ComponentBase {
  private static final long serialVersionUID = 1L;
  public WSDLRequest() {
    m_strName = "WSDLRequest";
  }

  public final ReturnCode execute(org.dom4j.Element p_nodeWhiteboard) {
    ReturnCode    rc = new ReturnCode("WSDLRequest");

    p_nodeWhiteboard.add(m_nodeConfig.createCopy());
    rc.setCode(0);
    rc.setDescription("Configuration was added to whiteboard");

    return rc;
  }

  public final void restore(String p_strCfgSection) {
    int        iSize = p_strCfgSection.length();
    char        cDel = p_strCfgSection.charAt(iSize - 1);

    try {
      // A single trailing NUL character is dropped before parsing.
      if (cDel == '\0')
        m_domDoc = DocHelper.parseText(p_strCfgSection.substring(0, iSize - 1));
      else
        m_domDoc = DocHelper.parseText(p_strCfgSection);

      m_nodeConfig = (org.dom4j.Element)m_domDoc.selectSingleNode("//httpRequest");
    } catch (DocumentException e) {
    }
  }
}
