package com.milavik.de.contact.tasks;

import com.milavik.awddom.DocHelper;
import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.StrUtils;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * * ** MoveNode
 * * ** ** This task will move a document node from a given source node
 * * ** to the given destination node.  If the destination node does not exist,
 * * ** it will be created.
 *
 */

public class MoveNode extends ComponentBase {
    
    private static final long serialVersionUID = 1L;
    
    static final String CLASS_NAME = "com.milavik.de.contact.tasks.MoveNode";
    
    /**
     * MoveNode Constructor.
     */
    public MoveNode() {
        
        m_strName = "MoveNode";
    }
    
    
    /**
     * Execute the MoveNode task.
     * This moves a document node from a given source node to the given
     * destination node.
     *
     * @param eus  Execution state
     * @return Standard Return Code
     */
    public final ReturnCode execute(Element eus) {
        
        ReturnCode rc = new ReturnCode("MoveNode");
        StringBuffer rcDesc = new StringBuffer("Source node not found");
        int rcCode = 1;
        
        if (DELoader2.getLogger().isOn(2)) {
            
            DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "execute()");
        }
        
        if (m_nodeListConfig != null) {
            try {
                String pathSource = null;
                String pathTarget = null;
                String strMoveKind = null;
                Vector vecDesc = new Vector(1);
                String instrDesc = "";
                if (m_nodeListConfig.size() > 0) {
                    StrUtils.clearBuffer(rcDesc);
                    for (int i = 0; i < m_nodeListConfig.size(); i++) {
                        
                        Element cfgNode = (Element) m_nodeListConfig.get(i);
                        pathSource = XMLHelpers.getNodeValue(cfgNode, "sourceNode");
                        pathSource = XMLHelpers.parseExpression(m_eus, eus, pathSource);
                        pathTarget = XMLHelpers.getNodeValue(cfgNode, "targetNode");
                        pathTarget = XMLHelpers.parseExpression(m_eus, eus, pathTarget);
                        strMoveKind = XMLHelpers.getNodeValue(cfgNode, "moveCopyFlag");
                        
                        /*
                        Pass the description in a vector so processNodeInstr
                        can return its result text.
                         */
                        vecDesc.add(0, instrDesc);
                        int instrRc = processNodeInstr(eus, pathSource, pathTarget, strMoveKind, vecDesc);
                        if (i == 0 || instrRc != 0) {
                            rcCode = instrRc;
                        }
                        instrDesc = (String) vecDesc.elementAt(0);
                        
                        rcDesc.append("MoveNode[" + String.valueOf(i)
                                + "] " + instrDesc + " ");
                    }
                } else {
                    StrUtils.clearBuffer(rcDesc);
                    pathSource = XMLHelpers.getNodeValue(m_nodeConfig, "sourceNode");
                    pathTarget = XMLHelpers.getNodeValue(m_nodeConfig, "targetNode");
                    strMoveKind = XMLHelpers.getNodeValue(m_nodeConfig, "moveCopyFlag");
                    
                    /*
                    This is the single configuration processing.  Pass the
                    description in a vector so processNodeInstr can return
                    its result text.
                     */
                    vecDesc.add(0, instrDesc);
                    rcCode = processNodeInstr(eus, pathSource, pathTarget, strMoveKind, vecDesc);
                    instrDesc = (String) vecDesc.elementAt(0);
                    rcDesc.append(instrDesc + " (Original format)");
                }
            } catch (Exception e) {
                StrUtils.clearBuffer(rcDesc);
                rcCode = 998;
                rcDesc.append("Exception caught executing MoveNode: "
                        + e.getMessage());
                if (DELoader2.getLogger().isOn(8)) {
                    DELoader2.getLogger().log(8, CLASS_NAME, "execute()", rcDesc.toString());
                    DELoader2.getLogger().log(8, CLASS_NAME, "execute()", e);
                }
            }
        }
        
        rc.setCode(rcCode);
        rc.setDescription(rcDesc.toString());
        
        if (DELoader2.getLogger().isOn(2)) {
            
            DELoader2.getLogger().log(2, CLASS_NAME, "execute()", "Completed");
        }
        
        return rc;
    }
    
    
    /**
     * overload the method in components / baseclass to re-populate the node List and
     * Node needed for execution
     *
     * @param strData String value of config node from DB
     */
    public final void restore(java.lang.String strData) {
        
        if (m_nodeConfig != null) {
            return;
        }
        
        /*
         * Parse the stored config, dropping a trailing NUL character.
         */
        
        int dataLen = strData.length();
        
        if (dataLen > 0) {
            try {
                
                char ch = strData.charAt(dataLen - 1);
                if (ch == '\u0000') {
                    m_domDoc = DocHelper.parseText(strData.substring(0, dataLen - 1));
                } else {
                    m_domDoc = DocHelper.parseText(strData);
                }
                
				/*
				 * Set the member variables for the MoveNode
				 * configuration.
                 */
                m_nodeConfig = (Element) (m_domDoc.selectSingleNode("config"));
                m_nodeListConfig = getOrderedConfigList(".//moveNode");
                
            } catch (DocumentException de) {
                // Config stays unset when it cannot be parsed.
            }
        }
    }
    
    
    /**
     * This method does the actual processing for a given source node.
     *
     * @param eus        Execution state
     * @param srcNode    Source node's XPath
     * @param targetNode Target node's XPath
     * @param moveCopy   Determines if the source node is copied or moved (deleted) to the target node.
     * @param vecDesc    Vector to return the result description.
     * @return int       Standard return code.
     */
    private final int processNodeInstr(Element eus, String srcNode, String targetNode, String moveCopy, Vector vecDesc) {
        
        Element nodeTargetAnc = null;
        Element nodeSourceAnc = null;
        List nodeSourceList = null;
        List nodeTargetList = null;
        int rcCode = 0;
        String rcDesc = (String) vecDesc.elementAt(0);
        
        if (DELoader2.getLogger().isOn(2)) {
            
            DELoader2.getLogger().log(2, CLASS_NAME, "processNodeInstr()", "SourceNode: " + srcNode);
            DELoader2.getLogger().log(2, CLASS_NAME, "processNodeInstr()", "TargetNode: " + targetNode);
        }
        
        /* Get the list of source nodes and the list of target nodes.
         */
        
        nodeSourceList = eus.selectNodes(srcNode);
        
        // @NULL as target: use a placeholder entry that is not an element
        if (targetNode.compareTo("@NULL") == 0) {
            
            nodeTargetList = new ArrayList();
            nodeTargetList.add(new Integer(0));
        } else {
            
            nodeTargetList = eus.selectNodes(targetNode);
        }
        
        if (DELoader2.getLogger().isOn(2)) {
            
            DELoader2.getLogger().log(2, CLASS_NAME, "processNodeInstr()", "SourceList Size: " + String.valueOf(nodeSourceList.size()));
            DELoader2.getLogger().log(2, CLASS_NAME, "processNodeInstr()", "TargetList Size: " + String.valueOf(nodeTargetList.size()));
        }
        
        /* If we did not find the target node, then the code will try to create it.
         * This will only happen if there is a source node.
         */
		if (nodeTargetList.size() == 0 && nodeSourceList.size() > 0) {
			
			if (DELoader2.getLogger().isOn(2)) {
				
				DELoader2.getLogger().log(2, CLASS_NAME, "processNodeInstr()", "createTargetPath()");
			}
			if (XMLHelpers.createTargetPath(eus, targetNode, false, true) == null) {
				
				if (DELoader2.getLogger().isOn(2)) {
					
					DELoader2.getLogger().log(2, CLASS_NAME, "processNodeInstr()", "createTargetPath() - failed");
				}
			}
			
			nodeTargetList = eus.selectNodes(targetNode);
			
			if (nodeTargetList.size() == 0) {

				if (DELoader2.getLogger().isOn(2)) {

					DELoader2.getLogger().log(2, CLASS_NAME, "processNodeInstr()", "nodeTargetList.size() == 0");
				}

				//
				// retry with a descendant path when the target path
				// does not already start with ".//" or "//"
				//
				if (!((targetNode.startsWith(".//")) || (targetNode.startsWith("//")))) {

					// pre-pend this to the target node
					final String prepend = ".//";
					if (DELoader2.getLogger().isOn(2)) {

						DELoader2.getLogger().log(2, CLASS_NAME, "processNodeInstr()", "prepending " + prepend);
					}

					StringBuffer modifiedTargetNodeSB = new StringBuffer();
					modifiedTargetNodeSB.append(prepend);
					modifiedTargetNodeSB.append(targetNode);
					String modifiedTargetNode = modifiedTargetNodeSB.toString();

					try {
						nodeTargetList = eus.selectNodes(modifiedTargetNode);
					}
					catch (Exception e) {
					}
				}
			}
		}
        
        if (nodeTargetList.size() > 0 && nodeSourceList.size() > 0) {
            
            /*
            Apply every source node to every target node.
             */
            
            int sourceSize = nodeSourceList.size();
            int sourceCnt = 0;
            int targSize = nodeTargetList.size();
            int targCnt = 0;
            boolean[] errNode = new boolean[sourceSize];  // Source nodes to detach afterwards.
            boolean[] errTarget = new boolean[targSize];  // Targets whose replace failed stay.
            boolean removeErrorSource = false;
            boolean removeSource = false;
            
            for (sourceCnt = 0; sourceCnt < sourceSize; sourceCnt++) {
                
                errNode[sourceCnt] = true;
                Object nodeItm = nodeSourceList.get(sourceCnt);
                if (nodeItm instanceof Element) {
                    
                    nodeSourceAnc = (Element) nodeItm;
                    
                    for (targCnt = 0; targCnt < targSize; targCnt++) {
                        
                        nodeItm = nodeTargetList.get(targCnt);
                        if (nodeItm instanceof Element) {
                            
                            nodeTargetAnc = (Element) nodeItm;
                            
                            if (DELoader2.getLogger().isOn(2)) {
                                
                                DELoader2.getLogger().log(2, CLASS_NAME, "processNodeInstr()", "SourceNode XML: " + nodeSourceAnc.asXML());
                                DELoader2.getLogger().log(2, CLASS_NAME, "processNodeInstr()", "TargetNode XML: " + nodeTargetAnc.asXML());
                            }
                            
                            /* A source node equal to the target is left in place.
                             * Otherwise the source is copied, merged or used to
                             * replace the target, depending on the move/copy flag.
                             */
                            
							if (nodeTargetAnc.equals(nodeSourceAnc)) {
								
								errNode[ sourceCnt ] = false;
							} else if (moveCopy.equals("Move")) {
								
								Node newTarget = nodeSourceAnc.createCopy();
								nodeTargetAnc.add(newTarget);
								removeErrorSource = false;
							} else if (moveCopy.equals("Update")) {
								
								errNode[ sourceCnt ] = false;
								updateNode(nodeTargetAnc, nodeSourceAnc);
							} else if (moveCopy.equals("Replace")) {

	                try {
                        XMLHelpers.replaceNode(nodeTargetAnc, nodeSourceAnc, false);

                    } catch (Exception en) {
                        DELoader2.getLogger().log(8, CLASS_NAME, "moveNode()", "replaceNode Exception "+en.getMessage());
                        errNode[ sourceCnt ] = false;
                        errTarget[ targCnt ] = true;
                        removeErrorSource = true;
                    }
							} else {
								
								errNode[ sourceCnt ] = false;
								Node newTarget = nodeSourceAnc.createCopy();
								nodeTargetAnc.add(newTarget);
								removeErrorSource = false;
							}
						}
					}
				}
			}
			
			/*
			 * Detach replaced targets and the source nodes that were moved.
			 */
			for (sourceCnt = 0; sourceCnt < sourceSize; sourceCnt++) {
				
				Object nodeItm = nodeSourceList.get(sourceCnt);
				if (nodeItm instanceof Element) {
					
					nodeSourceAnc = (Element) nodeItm;
					for (targCnt = 0; targCnt < targSize; targCnt++) {
						
						nodeItm = nodeTargetList.get(targCnt);
						if (nodeItm instanceof Element) {
							
							nodeTargetAnc = (Element) nodeItm;
							if (!nodeTargetAnc.equals(nodeSourceAnc) && moveCopy.equals("Replace") && !errTarget[ targCnt ]) {
								
								nodeTargetAnc.detach();
							}
						}
						
						if (errNode[ sourceCnt ]) {
							
							nodeSourceAnc.detach();
							removeSource = false;
						}
					}
				}
			}
			
			if (removeErrorSource) {
				
				rcCode = 2;
				rcDesc = "Creating target node failed";
			} else if (removeSource) {
				
				rcCode = 3;
				rcDesc = "Deleting source node failed";
			}
			else {
				
				rcCode = 0;
				rcDesc = "MoveNode was successful";
			}
		} else if (nodeSourceList.size() == 0) {
			
			rcCode = 1;
			rcDesc = "Source node not found";
		} else {
			
			rcCode = 2;
			rcDesc = "Creating target node failed";
		}
		
		vecDesc.setElementAt(rcDesc, 0);
		
		return rcCode;
	}
	
	
	/**
	 * Builds an XPath string literal for the given value.
	 */
	private static String xpathLiteral(String value) {
		if (value.indexOf('\'') < 0) {
			return "'" + value + "'";
		}
		if (value.indexOf('"') < 0) {
			return "\"" + value + "\"";
		}
		return "concat('" + value.replace("'", "',\"'\",'") + "')";
	}
	
	
	/**
	 * This routine merges a source node into a target node.
	 * It is used for the "Update" move/copy flag.
	 *
	 * @param target   XML Node in target document
	 * @param source   XML Node whose content is merged into the target
	 */
	private void updateNode(Element target, Element source) {
		
		Iterator it = source.nodeIterator();
		Node nd;
		Element el2;
		StringBuffer sb = new StringBuffer();
		
		/*
		 * For each child element, look for a target child with the same name
		 * and the same values for any attributes whose name contains "ID".
		 * A missing child is copied in; an existing one is merged recursively.
		 */
		
		while (it.hasNext()) {
			
			nd = (Node) it.next();
			if (nd.getNodeType() == Node.ELEMENT_NODE) {
				
				el2 = (Element) nd;
				StrUtils.clearBuffer(sb);
				sb.append(el2.getName());
				Iterator itAtt = el2.attributeIterator();
				while (itAtt.hasNext()) {
					
					Attribute attr1 = (Attribute) itAtt.next();
					if (attr1.getName().toUpperCase().indexOf("ID") >= 0) {
						
						sb.append("[@");
						sb.append(attr1.getName());
						sb.append("=");
						sb.append(xpathLiteral(attr1.getText()));
						sb.append("]");
					}
				}
				Node targetNd = target.selectSingleNode(sb.toString());
				if (targetNd == null) {
					
					target.add(el2.createCopy());
				} else {
					
					updateNode((Element) targetNd, el2);
				}
			}
		}

		/* Add any attributes the source has, but the target
		 * doesn't. Or replace ones the target has.
		 */
		Iterator itAtt = source.attributeIterator();
		if (itAtt != null) {
			Attribute attr1;
			
			while (itAtt.hasNext()) {
				
				attr1 = (Attribute) itAtt.next();
				String attrName = attr1.getName();
				Attribute found = target.attribute(attrName);
				if (found != null) {
					
					found.setValue(attr1.getValue());
				} else {
					
					target.addAttribute(attrName, attr1.getValue());
				}
			}
		}
		
		/*
		 * Lastly, update the node's text.
		 * This will only be updated if the source node has the value.  If
		 * the source node has no text, the target will remain unchanged.
		 */
		String txt = source.getText();
		if (txt.length() > 0) {
			
			target.setText(txt);
		}
		
	}
	
}
