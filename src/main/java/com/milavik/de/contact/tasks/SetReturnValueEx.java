package com.milavik.de.contact.tasks;

import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.XMLHelpers;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Sets the return code and description in the task result.  This
 * task enables shops to set the return value and description into
 * the task result.   The values can be hard coded or they can be
 * retrieved from the inputValue.  The value must be numeric.
 */
public class SetReturnValueEx extends ComponentBase {
   private static final long serialVersionUID = 1L;

   private String m_strValue;
   private String m_strDesc;


   public SetReturnValueEx() {
      super();
      m_strName = "SetReturnValueEx";
   }


   /**
    *  Performs the task.
    *
    * @param   elmtInputValue The InputValue to use with the task
    * (can be null).
    *
    * @return  The return code of the task (0 = success).
    */
   public final ReturnCode execute(Element elmtInputValue) {

      ReturnCode returnCode = new ReturnCode("SetReturnValue");
      String strRetDesc = "Value Node Not Found";
      int iRetCode = 1;

      // Both value and description are expressions evaluated against the InputValue, which may be
      // null. That lets either be hard coded or read from input.
      try {
         strRetDesc = XMLHelpers.parseExpression(m_eus, elmtInputValue, m_strDesc);
         String strRetCode = XMLHelpers.parseExpression(m_eus, elmtInputValue, m_strValue);
         // An empty value expression keeps code 1 while the description still comes from desc. A
         // value of " 7 " is trimmed and gives 7.
         if ((strRetCode).length() > 0) {
            iRetCode = Integer.parseInt(strRetCode.trim());
         }

      }
      catch (Exception ex) {
         //Exception caught, invalid return code
         iRetCode = 999;
         // Any failure, including a non-numeric value, replaces the description with the exception
         // message and sets 999.
         strRetDesc = "Exception caught parsing expressions: " + ex.getMessage();
		 System.out.println("Exception caught parsing expressions: " + ex.getMessage());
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

      if (m_nodeConfig != null){ return;}

      int i = strSavedXML.length();
      if (i > 0 && m_domDoc == null) {
         try {
            char c = strSavedXML.charAt(i-1);
            // A trailing NUL character is dropped before parsing. A parse failure leaves value and
            // desc null.
            if (c == 0) {
               m_domDoc = DocHelper.parseText(strSavedXML.substring(0, i-1));
            }
            else{
               m_domDoc = DocHelper.parseText(strSavedXML);
            }

            m_nodeConfig = (Element)m_domDoc.selectSingleNode("config");
            if (m_nodeConfig != null) {
               m_strValue = XMLHelpers.getNodeValue(m_nodeConfig, "value");
               m_strDesc = XMLHelpers.getNodeValue(m_nodeConfig, "desc");
            }
         }catch (DocumentException ex) {
            System.out.println("SetReturnValueEx restore failed to parse saved XML: " + ex.getMessage());
         }
      }
   } //end restore

} //end class SetReturnValueEx
