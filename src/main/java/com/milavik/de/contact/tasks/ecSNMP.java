/*
 * Runs an ECommSNMP alert for each XML element matched by a configured XPath and writes the
 * alert's outputs back into that element. restore parses an XML config string and stores the
 * source path, plus a default error number, message and trap number, in fields. execute then reads
 * each matched element's own snmpErrorNum, snmpMessage and snmpTrapNum, falls back to those
 * defaults, and appends errorLine, pagerLine and sendSNMPTrap children. restore must run before
 * execute so that the source path is set.
 */
package com.milavik.de.contact.tasks;

import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.ecomm.util.ECommSNMP;

import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.Element;

public class ecSNMP extends ComponentBase
{
   private static final long serialVersionUID = 1L;

	// class variables
   private String m_strSource = "";
   /**
    * These are fallback values set by restore and used by execute when a source element has no
    * snmpErrorNum, snmpMessage or snmpTrapNum child of its own.
    */
   private String m_strError  = "";
   private String m_strMsg    = "";
   private int    m_iTrap     = 0;

   public ecSNMP()
   {
      m_strName = "ecSNMP";
   }

   /**
    * Return codes are 1 when the path matches nothing, 0 once every matched element has its output
    * children, and 998 with the exception text if anything throws. Elements handled before a
    * failure keep the children already appended to them.
    */
   public final ReturnCode execute(Element node)
   {
      ReturnCode rc = new ReturnCode("ecSNMP");
      ECommSNMP snmp = null;
      Element nodeErrorLine = null;
      Element nodePagerLine = null;
      Element nodeSendSNMP = null;
      Element elSource = null;
      List listSource = null;
      String strError = "";
      int iTrap = 0;
      String strMsg = "";

      try
      {
         // find the source nodes to process
         listSource = node.selectNodes(m_strSource);
         if ((listSource != null) && (listSource.size() > 0))
         {
            elSource = null;
            strError = "";
            iTrap = 0;
            strMsg = "";

            // increment through each of the source nodes
            for (int i = 0; i < listSource.size(); i++)
            {
               elSource = (Element)listSource.get(i);

               // get the configuration values
               strError = XMLHelpers.getNodeValue(elSource, "snmpErrorNum", m_strError);
               strMsg = XMLHelpers.getNodeValue(elSource, "snmpMessage", m_strMsg);
               iTrap = XMLHelpers.getNodeIntegerValue(elSource, 
                  "snmpTrapNum", m_iTrap);

               // instantiate an ECommSNMP object and see
               // if it is valid.
               snmp = new ECommSNMP(strError, iTrap, strMsg);
               if (snmp != null)
               {
                  // successful snmp call
                  // create the returned nodes
                  nodeErrorLine = elSource.addElement("errorLine");
                  if (nodeErrorLine != null)
                  {
                     nodeErrorLine.setText(snmp.getErrorLine());
                  }
                  nodePagerLine = elSource.addElement("pagerLine");
                  if (nodePagerLine != null)
                  {
                     nodePagerLine.setText(snmp.getPagerLine());
                  }
                  nodeSendSNMP = elSource.addElement("sendSNMPTrap");
                  if (nodeSendSNMP != null)
                  {
                     // The flag is written as the text "true" or "false".
                     nodeSendSNMP.setText(String.valueOf(snmp.isSendSNMPTrap()));
                  }

                  // set the return code
                  rc.setCode(0);
                  rc.setDescription("ECommSNMP alert was successful");
               }
            }
         }
         else
         {
            // no source nodes found
            rc.setCode(1);
            rc.setDescription("Source node not found");
         }
      }
      catch (Exception ex)
      {
         rc.setCode(998);
         rc.setDescription("Unknown error: " + ex.toString());
      }

      return rc;
   }

   /**
    * The config string must not be empty, because its last character is read before the try block.
    * A DocumentException from parsing is caught and ignored, so the fields keep whatever values
    * they held before.
    */
   public final void restore(String strValue)
   {
      String strConfigData = strValue;
      Element elConfig = null;
      int l = strConfigData.length();

      // remove a trailing null character before parsing
      char lastChar = strConfigData.charAt(l-1);
      // A trailing '\0' is cut off so that it does not reach the XML parser.
      if (lastChar == 0)
      {
         strConfigData = strConfigData.substring(0, l-1);
      }
      
      try
      {
         m_domDoc = DocHelper.parseText(strConfigData);

         // get the config node and the data for the type
         elConfig = (Element)m_domDoc.selectSingleNode("config");
         m_strSource = XMLHelpers.getNodeValue(elConfig, "sourceNode");
         m_strError  = XMLHelpers.getNodeValue(elConfig, "snmpErrorNum");
         m_strMsg    = XMLHelpers.getNodeValue(elConfig, "snmpMessage");
         // A missing snmpTrapNum gives a default trap number of 0.
         m_iTrap     =  XMLHelpers.getNodeIntegerValue(elConfig, "snmpTrapNum", 0);
      }
      catch (DocumentException ex)
      {
         // exception in snmp parseText
      }
   }
}
