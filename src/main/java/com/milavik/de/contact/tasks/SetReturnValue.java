package com.milavik.de.contact.tasks;

import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.XMLHelpers;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 *  Sets the return code and description of the task from the
 * values of the nodes in the InputValue that are designated by
 * XPath in the configuration.
 */
public class SetReturnValue extends ComponentBase {
   private static final long serialVersionUID = 1L;

   private String m_strValueNode;
   private String m_strDescNode;


   public SetReturnValue() {
      super();
      m_strName = "SetReturnValue";
   }


   /**
    *  Performs the task.
    *
    * @param   elmtInputValue The InputValue to use with the task.
    *
    * @return  The return code of the task (0 = success).
    */
   public final ReturnCode execute(Element elmtInputValue) {
      ReturnCode returnCode = new ReturnCode("SetReturnValue");
      Element elmtValue = null;
      Element elmtDesc = null;
      String strRetCode = null;
      String strRetDesc = "Value Node Not Found";
      int iRetCode = 1;

      // The codes mean: 1 when the value node is missing, 2 when the description node is missing,
      // 999 when the value text is not an integer. Otherwise the parsed value is returned with the
      // description text.
      if ((elmtValue = (Element) DocHelper.createXPath(m_strValueNode).selectSingleNode(elmtInputValue)) != null) {
         strRetCode = elmtValue.getTextTrim();
         try {
            if ((elmtDesc = (Element) DocHelper.createXPath(m_strDescNode).selectSingleNode(elmtInputValue)) != null) {
               strRetDesc = elmtDesc.getTextTrim();
               // The number is parsed only after the description is read, so a value such as "abc"
               // gives 999 with the description node's text. A value of " 12 " is trimmed and
               // gives 12.
               iRetCode = Integer.parseInt(strRetCode);
            }
            else{
               strRetDesc = "Description Node Not Found";
               iRetCode = 2;
            }
         }
         catch (Exception ex) {
            //Exception caught, invalid return code
            iRetCode = 999;
            System.out.println("Return Value: " + strRetCode);
         }
      }
      else{
         strRetDesc = "Value Node Not Found";
         iRetCode = 1;
      }


      returnCode.setCode(iRetCode);
      returnCode.setDescription(strRetDesc);
      return returnCode;

   } //end execute()


   /**
    *  Rebuilds the task object after it is deserialized.
    *
    * @param  strSavedXML The saved XML/object information
    */
   public final void restore(String strSavedXML) {

      // Restore runs only once; it is also skipped when a document is already held.
      if (m_nodeConfig != null){ return;}

      int i = strSavedXML.length();
      if (i > 0 && m_domDoc == null) {
         try {
            char c = strSavedXML.charAt(i-1);
            // A trailing NUL character is dropped before parsing. A parse failure leaves both
            // XPath fields null.
            if (c == 0) {
               m_domDoc = DocHelper.parseText(strSavedXML.substring(0, i-1));
            }
            else{
               m_domDoc = DocHelper.parseText(strSavedXML);
            }

            m_nodeConfig = (Element)m_domDoc.selectSingleNode("config");
            if (m_nodeConfig != null) {
               m_strValueNode = XMLHelpers.getNodeValue(m_nodeConfig, "valueNode");
               m_strDescNode = XMLHelpers.getNodeValue(m_nodeConfig, "descNode");
            }
         }catch (DocumentException ex) {
            System.out.println("SetReturnValue restore failed to parse saved XML: " + ex.getMessage());
         }
      }
   } //end restore

} //end class SetReturnValue
