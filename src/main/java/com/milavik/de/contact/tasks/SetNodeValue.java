package com.milavik.de.contact.tasks;

import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;

import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 *  Sets the value of the nodes in the InputValue selected by an XPath expression
 *  to the result of a value expression.
 */
public class SetNodeValue extends ComponentBase {
   private static final long serialVersionUID = 1L;
   static final String CLASS_NAME = "com.milavik.de.contact.tasks.SetNodeValue";
   /** Set when the configuration text could not be parsed */
   private boolean m_bConfigParseFailed = false;

public SetNodeValue() {
      super();
      m_strName = "SetNodeValue";
   }

   /**
    *  Performs the task.
    *
    * @param   elmtInputValue The InputValue to use with the task.
    *
    * @return  The return code of the task (0 = success).
    */
   public final ReturnCode execute(Element elmtInputValue) {
      ReturnCode returnCode = new ReturnCode("SetNodeValue");
      String strSourceWay = null;
      String strSourceNodes = null;
      Element elmtInit = null;
      String strTarget = null;

      // With no config loaded, the task has nothing to do and reports success (code 0) without
      // touching the InputValue.
      if (m_nodeConfig == null) {
         if (m_bConfigParseFailed) {
            returnCode.setCode(999);
            returnCode.setDescription("Configuration could not be parsed");
            return returnCode;
         }
         returnCode.setCode(0);
         returnCode.setDescription("Successful Execution");
         return returnCode;
      }

      // Look at each initNode entry
      if (m_nodeListConfig != null && m_nodeListConfig.size() > 0) {
         // Entries are applied in list order, so a later initNode can overwrite or trim a node set
         // by an earlier one.
         int nTargetNodes = m_nodeListConfig.size();
         for (int i = 0; i < nTargetNodes; ++i) {
            elmtInit = (Element)m_nodeListConfig.get(i);
            // Each initNode holds three values: sourceNode is the target XPath, valueNode is the
            // value expression and ARFlagNode is the mode flag.
            strTarget = XMLHelpers.getNodeValue(elmtInit, "sourceNode");
            strSourceNodes = XMLHelpers.getNodeValue(elmtInit, "valueNode");
			strSourceWay = XMLHelpers.getNodeValue(elmtInit, "ARFlagNode");

            // The target path is also evaluated as an expression, so the XPath can be built from
            // the InputValue. A failure returns 999 at once, and changes from earlier entries stay
            // in place.
            try {
               // Run the expressions and map the values
               strTarget = XMLHelpers.parseExpression(m_eus, elmtInputValue, strTarget);
               strSourceNodes =  XMLHelpers.parseExpression(m_eus, elmtInputValue, strSourceNodes);
					
            }
            catch (Exception ex) {
               if (DELoader2.getLogger().isOn(8)) {
					DELoader2.getLogger().log(8, CLASS_NAME, "execute()",
						"Exception caught parsing expression: " + ex.toString());	
                  DELoader2.getLogger().log(8, CLASS_NAME, "execute()", 
                     "Debug Info: " + this.getDebugInfo());
               } //end if

               returnCode.setCode(999);
               returnCode.setDescription(ex.toString());
               return returnCode;
            } //end catch
            List nodeList;
            if ((nodeList = elmtInputValue.selectNodes(strTarget)) != null) {
               int nSourceNodes = nodeList.size();
               Element elmtSource = null;
               // Matching nodes are overwritten only when the flag is not "Add". With "Add", or
               // when nothing matches, the else branch creates a target path instead.
               if (nSourceNodes > 0 && !strSourceWay.equals("Add")) {
                  // Set each value in the nodeList to the value of sourceNode
                  for (int j = 0; j < nSourceNodes; ++j) {
					 elmtSource = (Element)nodeList.get(j);
                     // The literal results "(trim)" and "$trim" trim each node's own text instead
                     // of assigning a value. For example, "  12 " becomes "12".
                     if (strSourceNodes.equals("(trim)") || strSourceNodes.equals("$trim")) {
                        String strT = elmtSource.getText();
						strT = strT.trim();
                        elmtSource.setText(strT.trim());
                     } else {
                        elmtSource.setText(strSourceNodes);
                     }
                  } //end for
               }//end if
               else {
				   // A null result here is only logged, and the task still reports success for
				   // this entry.
				   Element elmtTarget =   XMLHelpers.createTargetPath(elmtInputValue, strTarget, true, true);
                  if (elmtTarget != null) {
                     elmtTarget.setText(strSourceNodes);
                  } else {
                     if (DELoader2.getLogger().isOn(2)){
						DELoader2.getLogger().log(2, CLASS_NAME, "execute()", 
							"TargetNode not created");
					}
                  } //end if
               } //end if
            } //end if

            // Release any references and move along
            nodeList.clear();
            elmtInit = null;
         } //end for

         // When the entry list is empty, this is skipped and the code and description stay as the
         // ReturnCode constructor set them.
         returnCode.setCode(0);
         returnCode.setDescription("Node Value(s) were set successfully");
      } //end if
     
      return returnCode;
   } //end execute()


   /**
    *  Rebuilds the task object after it is deserialized.
    *
    * @param  strSavedXML The saved XML/object information
    */
   public final void restore(String strSavedXML) {
      // Once a config is loaded, later restore calls are ignored and the first configuration is
      // kept.
      if (m_nodeConfig != null){ return;}
      int i = 0;
	   i = strSavedXML.length();
      if (i > 0) {
         // A trailing NUL character is dropped before parsing, so "<config/>\0" parses as
         // "<config/>". An empty string skips parsing and leaves the task unconfigured.
         char c = strSavedXML.charAt(i - 1);
         try {
            if (c == 0) {
               m_domDoc = DocHelper.parseText(strSavedXML.substring(0, i - 1));
            } else {
               m_domDoc = DocHelper.parseText(strSavedXML);
            } //end if
            m_nodeConfig = (Element)m_domDoc.selectSingleNode("config");
            // Entries are gathered in order, and that order decides the order in which execute
            // applies them.
            m_nodeListConfig = this.getOrderedConfigList(".//initNode");
         }
         catch(DocumentException ex){
            // A parse failure is logged; m_nodeConfig stays null, and execute later reports the
            // failure.
            m_bConfigParseFailed = true;
            if (DELoader2.getLogger().isOn(4) ) {
				DELoader2.getLogger().log(4, CLASS_NAME, "restore()",
					"DocumentException: " + ex.toString());
				}
         } //end try
      } //end if
   } //end restore

} //end class SetNodeValue
