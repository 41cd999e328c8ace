package com.milavik.de.contact.tasks;

import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.StrUtils;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;

import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Title:        Multiple Value Decision.<br>
 * Description:  This component picks a return code by comparing a source value against a list of configured values.<br>
 * Return Value: 997 - Source node not found<br>
 * 996 - No Match Found<br>
 *
 */
public class MultDecision extends ComponentBase {
    
    private static final long serialVersionUID = 1L;
    
    private List m_nodeList = null;
    
    public MultDecision() {
        m_strName = "MultDecision";
    }
    
    public final ReturnCode execute(Element eus) {
        
        ReturnCode rc = new ReturnCode("MultDecision");
        Element nodeValue = null;
        int rcCode = 998;
        StringBuffer rcDesc = new StringBuffer("Return Code Match ");
        String sourceNode = "";
        String nodeType = "";
        String compareType = "";
        String compareValue = "";
        
        try {
            
            if ((nodeValue = (Element) m_domDoc.selectSingleNode(".//sourceNode")) != null) {
                sourceNode = nodeValue.getText();
            }
            if ((nodeValue = (Element) m_domDoc.selectSingleNode(".//nodeType")) != null) {
                nodeType = nodeValue.getText();
            }
            if ((nodeValue = (Element) m_domDoc.selectSingleNode(".//compareType")) != null) {
                compareType = nodeValue.getText();
            }
            
            sourceNode = XMLHelpers.parseExpression(m_eus, eus, sourceNode);
            
            String sourceValue = null;
            
            if (nodeType.equals("LITERAL")) {
                sourceValue = sourceNode;
            } else {
                sourceValue = XMLHelpers.resolveXPathNode(eus, sourceNode);
            }
            
            if (sourceValue != null) {
                
                boolean foundNew = false;
                
                if (m_nodeList != null) {
                    
                    String operator;
                    String type;
                    String returnCode;
                    
                    int size = m_nodeList.size();
                    int cnt = 0;
                    
                    for (cnt = 0; cnt < size; cnt++) {
                        
                        nodeValue = (Element) m_nodeList.get(cnt);
                        
                        operator = XMLHelpers.getNodeValue(nodeValue, "operator");
                        type = XMLHelpers.getNodeValue(nodeValue, "type");
                        compareValue = XMLHelpers.getNodeValue(nodeValue, "compareValue");
                        compareValue = XMLHelpers.parseExpression(m_eus, eus, compareValue);
                        returnCode = XMLHelpers.getNodeValue(nodeValue, "returnCode");
                        
                        if (type.equals("NODE")) {
                            
                            Element node = null;
                            
                            if ((node = (Element) eus.selectSingleNode(compareValue)) != null) {
                                compareValue = node.getText();
                            }
                        }
                        
                        if (compareType.equals("ALPHA")) {
                            
                            if (operator.equals("=")) {
                                if (sourceValue.equals(compareValue)) {
                                    
                                    rcDesc.append(sourceValue + " ");
                                    rcDesc.append(operator + " ");
                                    rcDesc.append(compareValue);
                                    rcCode = Integer.parseInt(returnCode);
                                    foundNew = true;
                                    break;
                                }
                            } else if (operator.equals(">")) {
                                if (sourceValue.compareTo(compareValue) > 0) {
                                    
                                    rcDesc.append(sourceValue + " ");
                                    rcDesc.append(operator + " ");
                                    rcDesc.append(compareValue);
                                    rcCode = Integer.parseInt(returnCode);
                                    foundNew = true;
                                    break;
                                }
                            } else if (operator.equals("<")) {
                                if (sourceValue.compareTo(compareValue) < 0) {
                                    
                                    rcDesc.append(sourceValue + " ");
                                    rcDesc.append(operator + " ");
                                    rcDesc.append(compareValue);
                                    rcCode = Integer.parseInt(returnCode);
                                    foundNew = true;
                                    break;
                                }
                            } else if (operator.equals(">=")) {
                                if (sourceValue.compareTo(compareValue) >= 0) {
                                    
                                    rcDesc.append(sourceValue + " ");
                                    rcDesc.append(operator + " ");
                                    rcDesc.append(compareValue);
                                    rcCode = Integer.parseInt(returnCode);
                                    foundNew = true;
                                    break;
                                }
                            } else if (operator.equals("<=")) {
                                if (sourceValue.compareTo(compareValue) <= 0) {
                                    
                                    rcDesc.append(sourceValue + " ");
                                    rcDesc.append(operator + " ");
                                    rcDesc.append(compareValue);
                                    rcCode = Integer.parseInt(returnCode);
                                    foundNew = true;
                                    break;
                                }
                            } else if (operator.equals("<>")) {
                                if (sourceValue.compareTo(compareValue) != 0) {
                                    
                                    rcDesc.append(sourceValue + " ");
                                    rcDesc.append(operator + " ");
                                    rcDesc.append(compareValue);
                                    rcCode = Integer.parseInt(returnCode);
                                    foundNew = true;
                                    break;
                                }
                            } else if (operator.equals("*")) {
                                
                                rcDesc.append(sourceValue + " ");
                                rcDesc.append(operator + " ");
                                rcDesc.append(compareValue);
                                rcCode = Integer.parseInt(returnCode);
                                foundNew = true;
                                break;
                            }
                        } else {
                            
                            int intSourceValue = operator.equals("*") ? 0 : Integer.parseInt(sourceValue);
                            int intcompareValue = operator.equals("*") ? 0 : Integer.parseInt(compareValue);
                            
                            if (operator.equals("=")) {
                                if (intSourceValue == intcompareValue) {
                                    
                                    rcDesc.append(sourceValue + " ");
                                    rcDesc.append(operator + " ");
                                    rcDesc.append(compareValue);
                                    rcCode = Integer.parseInt(returnCode);
                                    foundNew = true;
                                    break;
                                }
                            } else if (operator.equals(">")) {
                                if (intSourceValue > intcompareValue) {
                                    
                                    rcDesc.append(sourceValue + " ");
                                    rcDesc.append(operator + " ");
                                    rcDesc.append(compareValue);
                                    rcCode = Integer.parseInt(returnCode);
                                    foundNew = true;
                                    break;
                                }
                            } else if (operator.equals("<")) {
                                if (intSourceValue < intcompareValue) {
                                    
                                    rcDesc.append(sourceValue + " ");
                                    rcDesc.append(operator + " ");
                                    rcDesc.append(compareValue);
                                    rcCode = Integer.parseInt(returnCode);
                                    foundNew = true;
                                    break;
                                }
                            } else if (operator.equals(">=")) {
                                if (intSourceValue >= intcompareValue) {
                                    
                                    rcDesc.append(sourceValue + " ");
                                    rcDesc.append(operator + " ");
                                    rcDesc.append(compareValue);
                                    rcCode = Integer.parseInt(returnCode);
                                    foundNew = true;
                                    break;
                                }
                            } else if (operator.equals("<=")) {
                                if (intSourceValue <= intcompareValue) {
                                    
                                    rcDesc.append(sourceValue + " ");
                                    rcDesc.append(operator + " ");
                                    rcDesc.append(compareValue);
                                    rcCode = Integer.parseInt(returnCode);
                                    foundNew = true;
                                    break;
                                }
                            } else if (operator.equals("<>")) {
                                if (intSourceValue != intcompareValue) {
                                    
                                    rcDesc.append(sourceValue + " ");
                                    rcDesc.append(operator + " ");
                                    rcDesc.append(compareValue);
                                    rcCode = Integer.parseInt(returnCode);
                                    foundNew = true;
                                    break;
                                }
                            } else if (operator.equals("*")) {
                                
                                rcDesc.append(sourceValue + " ");
                                rcDesc.append(operator + " ");
                                rcDesc.append(compareValue);
                                rcCode = Integer.parseInt(returnCode);
                                foundNew = true;
                                break;
                            }
                        }
                    }
                    
                    if (!foundNew) {
                        
                        StrUtils.clearBuffer(rcDesc);
                        rcDesc.append("No Match Found");
                        rcCode = 996;
                    }
                }
            } else {
                StrUtils.clearBuffer(rcDesc);
                rcDesc.append("Source node not found");
                rcCode = 997;
            }
        } catch (Exception e) {
            
            if (DELoader2.getLogger().isOn(2)) {
                DELoader2.getLogger().log(2, "com.milavik.de.contact.tasks.ComponentBase", "execute()", new StringBuffer("Excption caught: ").append(e.toString()).toString());
            }
            StrUtils.clearBuffer(rcDesc);
            rcCode = 999;
            rcDesc.append(e.toString());
        }
        
        
        rc.setCode(rcCode);
        rc.setDescription(rcDesc.toString());
        
        return rc;
    }
    
    /**
     * overload the method in components / baseclass to re-populate the node List
     * needed for execution
     *
     * @param strData String value of config node from DB
     */
    public final void restore(java.lang.String strData) {
        
        if (m_domDoc != null) {
            return;
        }
        
        /*
         * Parse the stored config, dropping a trailing NUL character.
         */
        
        int dataLen = strData.length();
        
        if (dataLen > 0 && m_domDoc == null) {
            
            try {
                
                char ch = strData.charAt(dataLen - 1);
                if (ch == '\u0000') {
                    m_domDoc = DocHelper.parseText(strData.substring(0, dataLen - 1));
                } else {
                    m_domDoc = DocHelper.parseText(strData);
                }
                
                m_nodeList = m_domDoc.selectNodes(".//value");
                
            } catch (DocumentException de) {
                // Config stays unset when it cannot be parsed.
            }
        }
    }
}
