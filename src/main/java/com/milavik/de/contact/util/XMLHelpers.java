/*
 * Utility routines over dom4j elements. They read child text and attributes with defaults or typed
 * parsing, and build element paths from slash-separated paths. They expand '{...}' and
 * '$'-prefixed expressions through XPath or StrUtils. They parse files with SAX, keep an optional
 * cache, and rewrite XSLT import and include hrefs. They also store, copy and remove values either
 * in the global store (StorageUtils) or in the session taken from an IECommUtilShell. Every
 * overload without an IECommUtilShell parameter passes DELoader2.getData() to its partner. The
 * expression methods call each other: parseExpression feeds parseExpressionInternal, which hands
 * each brace body to resolveExpression, and '$XPATH' bodies end in resolveXPathNode.
 */
package com.milavik.de.contact.util;

import com.dstawd.ecomm.IECommUtilShell;
import com.dstawd.ecomm.ISessionShell;
import com.dstawd.ecomm.util.StorageUtils;
import com.milavik.awd.ns2.Core;
import com.milavik.awddom.DocHelper;
import com.milavik.de.contact.util.timing.ITimer;
import com.milavik.de.contact.util.timing.TimerFactory;
import com.milavik.deloader.DELoader2;
import com.milavik.ecomm.ECommError;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.Vector;

import org.dom4j.Attribute;
import org.dom4j.CDATA;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.DOMReader;
import org.dom4j.io.SAXReader;
import org.dom4j.tree.AbstractElement;

public class XMLHelpers {

	/**
	 * Passed as the source name to the logger calls in this class.
	 */
	static final String CLASS_NAME = "com.milavik.de.contact.util.XMLHelpers";
	public static final ITimer timer = TimerFactory.newTimer();

	/**
	 * Returns the first match of path evaluated from node, else appends a new child whose name is
	 * the path string itself, so path must be a plain element name whenever creation can happen.
	 * Example: path "Item" under an Order with two Item children returns the first one; under an
	 * Order with none it adds one empty Item.
	 */
	public static Element getCreateNode(Document superDoc, Element node, String path) {
		
		List results = null;
		Element retNode = null;
		XPath nPath = null;
				
		nPath = DocHelper.createXPath(path);
				
		// Search existing node
		results = nPath.selectNodes(node);
		
		// A null result list and an empty one both lead to creation.
		if ( (results == null) || (results.size() == 0)) {
			retNode = node.addElement( path );
		}
		else {
			retNode = (Element)results.get(0);
		} // end if

		return retNode;
	}
	
	/**
	 * Always appends, even when a child of the same name already exists.
	 */
	public static Element createNode(Document superDoc, Element node, String nodeName) {
		Element newNode = null;
		
		newNode = node.addElement( nodeName );
				
		return newNode;
	}
	
	public static Element createNode(Element node, String nodeName, String nodeValue) {
		Element newNode = null;
		
		newNode = node.addElement( nodeName );
		
		// A null value leaves the new element without text.
		if ( newNode != null && nodeValue != null ) {
			newNode.setText( nodeValue );
		} // end if
		
		return newNode;
	}
	
	/**
	 * dom4j's elementTextTrim looks up a direct child by name and returns its trimmed text, or
	 * null when there is no such child; that null becomes "".
	 */
	public static String getNodeValue(Element node, String xpath) {
		String retString = "";
		
		retString = node.elementTextTrim(xpath);
		if (retString == null) retString = "";
		
		return retString;
	}
	
	/**
	 * A missing child gives valIfNull as passed, untrimmed and possibly null; a present child
	 * gives its trimmed text, even if empty.
	 */
	public static String getNodeValue(Element node, String xpath, String valIfNull) {
		String retString = "";
		
		retString = node.elementTextTrim(xpath);
		if (retString == null) retString = valIfNull;
		
		return retString;
	}
	
	/**
	 * A present attribute's value is trimmed; a missing attribute gives "".
	 */
	public static String getAttribute(Element node, String name) {
		String retString = "";

		retString = node.attributeValue(name);
		if (retString == null) 
			retString = "";
		else
			retString = retString.trim();
		
		return retString;
	}

	/**
	 * Only a missing attribute yields valIfNull; an empty attribute yields "".
	 */
	public static String getAttribute(Element node, String name, String valIfNull) {
		String retString = "";

		retString = node.attributeValue(name);
		if (retString == null) 
			retString = valIfNull;
		else
			retString = retString.trim();
		
		return retString;
	}	
	
	/**
	 * Child text is trimmed before parsing. Example: " 7 " gives 7, while "1.5" or "" throws
	 * NumberFormatException and yields valIfNull, as does a missing child.
	 */
	public static int getNodeIntegerValue(Element node, String xpath, int valIfNull) {
		int retValue = valIfNull;
		String retString = "";
		
		if ((retString = node.elementTextTrim(xpath)) != null) {
			try {
				retValue = Integer.parseInt(retString);
			} catch (NumberFormatException nfe) {retValue = valIfNull;}
		} // end if
		
		return retValue;
	}
	
	/**
	 * Same rules as the int variant; a value beyond the long range also fails to parse and yields
	 * valIfNull.
	 */
	public static long getNodeLongValue(Element node, String xpath, long valIfNull) {
		long retValue = valIfNull;
		String retString = "";
		
		if ((retString = node.elementTextTrim(xpath)) != null) {
			try {
				retValue = Long.parseLong(retString);
			} catch (NumberFormatException nfe) {retValue = valIfNull;}
		} // end if
		
		return retValue;
	}	

	/**
	 * Float.parseFloat also accepts forms such as "1e3" (1000.0); unparseable text or a missing
	 * child yields valIfNull.
	 */
	public static float getNodeFloatValue(Element root, String xpath, float valIfNull) {
		float retValue = valIfNull;
		String retString = "";
		
		if ((retString=root.elementTextTrim(xpath)) != null) {
			try {
				retValue = Float.parseFloat(retString);
			} catch (NumberFormatException nfe) {retValue = valIfNull;}
		} // end if
		
		return retValue;
	}
	
	/**
	 * The default applies only when the child is missing. A present child, even an empty one, is
	 * decided by StrUtils.checkStringForBoolean.
	 */
	public static boolean getNodeBooleanValue(Element root, String xpath, boolean valIfNull) {
		boolean retValue = false;
		String retString = "";
		
		if ( (retString = root.elementTextTrim(xpath)) != null) {
			retValue = StrUtils.checkStringForBoolean(retString);
		} else {
			retValue = valIfNull;
		} // end if

		return retValue;
	}

	/**
	 * Makes sure an element exists at xPath below startNode and returns it. First pass: split off
	 * the last segment, find the parent path or recursively create it, then append a new last
	 * segment and return it, even if such a child already exists. Example: "a/b/c" with a/b
	 * present adds another c under a/b. The second pass runs only when the first did not return:
	 * no parent part, a bare "/", "./" or ".//" prefix, a null parent, or an exception. It
	 * searches the whole path and then builds or reuses segments one by one.
	 */
	public static Element createTargetPath(Element startNode, String xPath, boolean bCreateSibling, boolean bStartWithDescendants) {
		Element currentNode = null;
		Element parentNode = null;
		Element childNode = null;
		String currentPath = "";
		String currentName = "";
		int last = 0;
		String nodeName = "";
		String searchName = "";
		Element tmpRetResult = null;
		Object foundResult = null;
		int currPosition = 0;
		XPath xpResult = null;
		Vector vTargetPathProps = new Vector(2);
		String myPath = xPath;
		
		try {
			/* Remove last /name
			 * Look up the parent path; if it is missing, create it recursively.
			 * If a parent is available, add the last child and return it.
			 */			
			last = xPath.lastIndexOf('/');
			// lastIndexOf gives -1 for a single name and 0 for "/name", and neither is split.
			// Example: ".//x" splits into "./" and "x", which falls to the second pass.
			if (last > 0) {
				currentName = xPath.substring(last + 1);
				currentPath = xPath.substring(0, last);
				
				if ( (currentPath.compareTo(".//") == 0) || (currentPath.compareTo("./") == 0) || (currentPath.compareTo("/") == 0)) {
					;
				}
				else {
					// Create the XPath object
					xpResult = DocHelper.createXPath( currentPath );

					// search for target path
					foundResult = xpResult.selectSingleNode(startNode);
					if (foundResult == null) {
						currentNode = createTargetPath(startNode, currentPath, bCreateSibling, bStartWithDescendants);
					} else
						currentNode = (Element) foundResult;
										
					if (currentNode != null) {		
						// The segment goes through StrUtils.stripBrackets before it is used as an
						// element name.
						childNode = currentNode.addElement( StrUtils.stripBrackets(currentName) );
						return childNode;
					} // end if
				}
			} // end if
		}
		catch (Exception e) {
			if (DELoader2.getLogger().isOn(8)) {
				DELoader2.getLogger().log(8, CLASS_NAME, "createTargetPath()", "Exception caught: " + e.toString());
				DELoader2.getLogger().log(8, CLASS_NAME, "createTargetPath()", "Path: " + xPath);
			}
		}

		// Paths starting with "(" are not split by getNodeName, so they give null.
		if (xPath.startsWith("(")) {
			if (DELoader2.getLogger().isOn(8)) {
				DELoader2.getLogger().log(8, CLASS_NAME, "createTargetPath()", "Did not handle this type of request: " + xPath);
			}
			return null;
		}

		// With bStartWithDescendants, a relative path such as "a/b" is searched as ".//a/b", which
		// matches anywhere below startNode.
		if (!xPath.startsWith(".//") && !xPath.startsWith("//") && bStartWithDescendants) {
			myPath = ".//" + xPath;
		} // end if

		// search for target path in full
		foundResult = DocHelper.createXPath( myPath ).selectSingleNode(startNode);
		tmpRetResult = (Element) foundResult;
		currentNode = tmpRetResult;
		
		// Nothing was Found!
		if (tmpRetResult == null) {
			parentNode = startNode;
			// Slot 0 carries the current segment name and slot 1 the offset to start from;
			// getNodeName reads slot 1, rewrites both slots and returns the next offset.
			vTargetPathProps.add(0, xPath);
			vTargetPathProps.add(1, new Integer(0));
			currPosition = getNodeName(xPath, vTargetPathProps);
			nodeName = (String) vTargetPathProps.elementAt(0);

			// search for target path
			searchName = nodeName;
			// Only the first segment may be found among descendants; each later segment is
			// resolved as a direct child of the previous one.
			if (!nodeName.startsWith(".//") && !nodeName.startsWith("//") && bStartWithDescendants) {
				searchName = ".//" + nodeName;
			}
			foundResult = DocHelper.createXPath( searchName ).selectSingleNode(startNode);
			
			// First Search has a result
			if (foundResult != null) {
				currentNode = (Element) foundResult;
			} else {
				// create the first part of the path below the start node
				nodeName = StrUtils.stripBrackets(nodeName);
				// With no match, the first segment is created directly under startNode.
				currentNode = getCreateNode(null, parentNode, nodeName );
			}
			
			// getCreateNode reuses an existing child of the same name, so only the missing tail of
			// the path is created. The loop ends once the returned offset passes the end of xPath.
			while (currPosition < xPath.length()) {
				vTargetPathProps.setElementAt(nodeName, 0);
				vTargetPathProps.setElementAt(new Integer(currPosition), 1);
				currPosition = getNodeName(xPath, vTargetPathProps);
				nodeName = (String) vTargetPathProps.elementAt(0);
				nodeName = StrUtils.stripBrackets(nodeName);
				
				parentNode = currentNode;
				currentNode = getCreateNode(null, parentNode, nodeName );
			} // end while			
		} else if (bCreateSibling) {
				nodeName = "";
				
				vTargetPathProps.add(0, nodeName);
				vTargetPathProps.add(1, new Integer(0));

				currPosition = 0;
				// increment to last child name
				while (currPosition < xPath.length()) {
					vTargetPathProps.setElementAt(nodeName, 0);
					vTargetPathProps.setElementAt(new Integer(currPosition), 1);
					currPosition = getNodeName(xPath, vTargetPathProps);
				} // end while
					
				parentNode = tmpRetResult.getParent();
				// A matched root element has no parent, so no sibling is added and the match
				// itself is returned.
				if (parentNode != null) {
					nodeName = (String) vTargetPathProps.elementAt(0);
					nodeName = StrUtils.stripBrackets(nodeName);
					currentNode = parentNode.addElement(nodeName );
				} // end if
		} // end if
		
		vTargetPathProps = null;
		
		// With a full match and bCreateSibling false, the existing match is returned unchanged.
		return currentNode;
	}  
	
	//One difficulty can be determining the node name of something like this ".//something"
	static public int getNodeName(String fullPath, Vector vTargetPathProps) {
		// Returns the offset just past the next segment of fullPath, with the segment name stored
		// in slot 0. Only at offset 0 is a leading ".//", "//", "./", "." or "/" skipped. Example
		// for ".//a/b": the first call skips 3 characters, finds '/' after "a" and returns 5. The
		// second call takes "b", finds no '/', and returns 1+5+1 = 7, which is past the length 6
		// and ends the caller's loop.
		int currPos = 0;
		int bufOffset = 0;
		int retOffset = 0;
		int nodePos = (Integer) vTargetPathProps.elementAt(1);
		String path = fullPath;
		
		if (nodePos == 0) {
			if (path.startsWith(".//")) {
				nodePos += 3;
			} else if (path.startsWith("//")) {
				nodePos += 2;
			} else if (path.startsWith("./")) {
				nodePos += 2;
			} else if (path.startsWith(".")) {
				nodePos += 1;
			} else if (path.startsWith("/")) {
				nodePos += 1;
			}
		} // end if
						
		if (nodePos > 0) {
			path = path.substring(nodePos);
			bufOffset = nodePos;
		} // end if

		while (currPos < path.length()) {
			if (path.charAt(currPos) == '/') {
				vTargetPathProps.setElementAt(path.substring(0, currPos), 0);
				vTargetPathProps.setElementAt(new Integer(currPos + bufOffset + 1), 1);
				retOffset = currPos + bufOffset + 1;
				break;
			}
			currPos++;
		} // end while
		
		// A found slash makes retOffset at least 1, so 0 here means the rest of the path is the
		// last segment.
		if (retOffset == 0) {
			vTargetPathProps.setElementAt(path, 0);
			vTargetPathProps.setElementAt(new Integer(currPos + bufOffset + 1), 1);
			retOffset = currPos + bufOffset + 1;
		} // end if
		
		return retOffset;
	}
	
	/**
	 * Only direct content is scanned, and the first CDATA section wins. The result is null when
	 * there is none.
	 */
	public static CDATA getCDataNode(Element node) {
		int i = 0;
		Node tmpNode = null;
		CDATA foundNode = null;
	
		for (i = 0; i < node.nodeCount(); i++) {
			tmpNode = node.node(i);
			if (tmpNode.getNodeType() == Node.CDATA_SECTION_NODE) {
				foundNode = (CDATA) tmpNode;
				break;
			} // end if
		} // end for
		
		return foundNode;
	}
	
	/**
	 * Joins the text of every direct CDATA section in document order. An element with no content
	 * at all gives null rather than an empty buffer. Content without CDATA gives an empty buffer.
	 */
	public static StringBuffer readCData(Element node) {
		int i = 0;
		int scnt = 0;
		CDATA tmpNode = null;
		StringBuffer sbResult = null;
		scnt = node.nodeCount();
		Node n = null;

		
		if (scnt > 0) {
			sbResult = new StringBuffer(1024 * 10);
			
			for (i = 0; i < scnt; i++) {
				n = node.node(i);
				if (n.getNodeType() == Node.CDATA_SECTION_NODE) {
					tmpNode = (CDATA) n;
					sbResult.append(tmpNode.getText());
				} // end if
			} // end for
		} // end if
		return sbResult;
	}  
	
	/**
	 * Skips text, comment and other non-element content; the result is null when no child element
	 * exists.
	 */
	public static Element firstChild(Element root) {
		int ncnt = root.nodeCount();
		Node n = null;
		Element result = null;

		try {
			for (int k = 0; k < ncnt; k++) {
				n = root.node(k);
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					result = (Element) n;
					break;
				}
			} // end for
		} // end try
		catch (Exception e) {
			if (DELoader2.getLogger().isOn(8)) {
				DELoader2.getLogger().log(8, CLASS_NAME, "firstChild()", "Exception caught: " + e.toString());
			}
		}
		return result;
	}

	/**
	 *@param pstrXPath String
	 */
	public static void setNodeValue(Element root, String pstrXPath, String pe_srcValue) {
		Element e_Node = null;
		e_Node = (Element) root.selectSingleNode(pstrXPath);
		if (e_Node != null) {
			if (pe_srcValue != null) {
				e_Node.setText(pe_srcValue);
			} // end if	
		} // end if	
	}
	
	/**
	 * Returns the first direct content node of namespace type, or null. Each visited node's name
	 * is logged when the logger is on at that level.
	 */
	public static Node findNameSpace(Element node) {
		int i = 0;
		Node tmpNode = null;
		int scnt = node.nodeCount();
	
		if (DELoader2.getLogger().isOn(2)) {
			DELoader2.getLogger().log(2, CLASS_NAME, "findNameSpace()", "findNameSpace()");
		}
		
		if (scnt > 0) {
			for (i = 0; i < scnt; i++) {
				tmpNode = node.node(i);
				if (DELoader2.getLogger().isOn(2)) {
					DELoader2.getLogger().log(2, CLASS_NAME, "findNameSpace()", "node: " + tmpNode.getName());
				}
				if (tmpNode.getNodeType() == Node.NAMESPACE_NODE) {
					if (DELoader2.getLogger().isOn(2)) {
						DELoader2.getLogger().log(2, CLASS_NAME, "findNameSpace()", "node: " + tmpNode.getText());
					}
					return tmpNode;
				} // end if
			} // end for
		} // end if
		
		return null;
	}

	/**
	 * Depth-first: children get the namespace before their parent. A null, empty or
	 * whitespace-only uri is passed on as a null namespace.
	 */
	public static void setDefaultNamespace(AbstractElement element, String uri) {
		int i = 0;

		List elements = element.elements();

		for ( i = 0; i < elements.size(); i++ )
			setDefaultNamespace((AbstractElement) elements.get(i), uri);

		if ((uri != null) && (uri.trim().length() != 0))
			element.setNamespace( Namespace.get( uri ));
		else
			element.setNamespace( null );
	}

	/**
	* SAX Parsing of a file parameter
	*/
	public static Document parseWithSAX(IECommUtilShell ecs, String fname, Element context, boolean fromCache ) {
		Document document = null;
		
		if (fromCache) {
			Object cacheRes = StorageUtils.getStoredData(ecs, "FILECACHE:" + fname);
			if (cacheRes != null) {
				document = (Document) ((Document) cacheRes).clone();
			}
		}
		Document readDocument = null;
		try {
			File file = new File( fname );
			SAXReader reader = new SAXReader();
      Element el = null;
      Attribute attr = null;
					 
			// Resolve expressions in the href of XSLT imports and includes
			if (document == null) {
				document = reader.read(file);
				// readDocument is set only when the file was actually read, so a cache hit never
				// rewrites the cache.
				if (fromCache)
					readDocument = (Document) document.clone();
			}

			List nodes = document.selectNodes("//xsl:import | //xsl:include");
			if ((nodes != null) && (nodes.size() > 0)) {
				for (int idx = 0; idx < nodes.size(); idx++ ) {
					el = (Element) nodes.get(idx);
					attr = (Attribute) el.selectSingleNode( "@href" );
					if ( attr != null ) {
						// The href goes through parseExpression, and that result is passed once
						// more through resolveExpression.
						attr.setText(resolveExpression(ecs, context,
							parseExpression(ecs, context,  attr.getText())));		
					} // end if
				} // end for
			} // end if
			
		} catch (DocumentException de) {
			if (DELoader2.getLogger().isOn(4)) {
				DELoader2.getLogger().log(4, CLASS_NAME, "parseWithSAX", de.getMessage());
			}
		} catch (Exception e) {
			if (DELoader2.getLogger().isOn(4)) {
				DELoader2.getLogger().log(4, CLASS_NAME, "parseWithSAX", "Exception caught: " + e.getMessage());
			}
		} 
		
		// Process object and cache result
		if (fromCache && readDocument != null) {
			StorageUtils.setStoredData(ecs, "FILECACHE:" + fname, (Node) readDocument);
		}
		
		return document;
	}
	
	public static String parseWC3Expression(org.w3c.dom.Node paramNode, String expression) throws Exception {
		return XMLHelpers.parseWC3Expression(DELoader2.getData(), paramNode, expression);
	}
	
	/**
	 * The expression is evaluated against the root element of a dom4j copy of paramNode's owner
	 * document, not against paramNode itself. Failures come back as message strings ("Invalid
	 * context node!" or "Exception caught: ..."), never as exceptions. A parentless node that is
	 * not a Document fails the cast, and the exception message is returned.
	 */
	public static String parseWC3Expression(IECommUtilShell ecs, org.w3c.dom.Node paramNode, String expression) throws Exception {
		org.w3c.dom.Node currentNode = null;	
		Element n = null;

		try {
			if (paramNode == null) {
				return "Invalid context node!";
			}

			// A node without a parent is taken to be the document itself.
			if (paramNode.getParentNode() != null)
				currentNode = paramNode.getOwnerDocument();
			else
				currentNode = (org.w3c.dom.Document) paramNode;
				
			n = getWC3Element((org.w3c.dom.Document) currentNode);
			if (n == null) {
				return null;
			} // end if
				
			return resolveExpression(ecs, n, parseExpression(ecs, n,  expression));

		} catch (Exception e) {
			return "Exception caught: " + e.getMessage(); 
		}
	}
	
	public static String parseExpression(Element context, String inputString) throws Exception {
		return XMLHelpers.parseExpression(DELoader2.getData(), context, inputString);
	}
	
	/**
	 * A null input gives null. Text containing '{' has each brace body resolved, and the whole
	 * result then goes through resolveExpression again. Text without braces is resolved directly,
	 * so only a leading '$' makes a difference.
	 */
	public static String parseExpression(IECommUtilShell ecs, Element context, String inputString) throws Exception {
		String rString = null;
		int index = -1;
		
		if (inputString != null) {
			if ((index = inputString.indexOf('{')) >= 0) {
				rString = parseExpressionInternal(ecs, context, inputString, index);
				return resolveExpression(ecs, context, rString);
			} else {
				return resolveExpression(ecs, context, inputString);
			} // end if
		} // end if
		
		return null;	
	}
	
	/**
	 * Copies inputString from start onward, replacing each '{body}' with resolveExpression(body).
	 * A '{' found before the closing '}' is handled first by recursion, so inner expressions are
	 * resolved before the outer one. Example: "a{x{y}}" with y resolving to R becomes "a{xR}" and
	 * then "a" + resolve("xR").
	 */
	private static String parseExpressionInternal(IECommUtilShell ecs, Element context, String inputString, int start) throws Exception {
		StringBuffer tmpBuffer = new StringBuffer(64);
		int startIdx = 0;
		int index = 0;
		String workString = inputString;
		int endIdx = start;	// starting position, no expressions exist
		int currentIdx = 0;
		int prevEndIdx = 0;

		index = start;
		while (index >= 0) {
			tmpBuffer.append(workString.substring(startIdx, index));

			// check if a { } encloses a { } itself
			currentIdx = index;	// starting position, no current expressions exist
			endIdx = workString.indexOf('}', index);	// the ending position
			prevEndIdx = workString.indexOf('{', index+1);	// next expression

			// When no further '{' exists, prevEndIdx is -1, which is below endIdx. The recursive
			// call with start -1 skips its loop and returns workString unchanged.
			if (prevEndIdx < endIdx) {
					// possible nested expression, parse the next expression
				workString = parseExpressionInternal(ecs, context, workString, prevEndIdx);
				endIdx = workString.indexOf('}', index);	// update the ending position
			} // end if

			// A missing '}' returns workString as it stands, without the substitutions already
			// gathered in tmpBuffer. Example: "{a} and {b" comes back unchanged.
			if (endIdx > 0) {
				// something is there to parse
				if (currentIdx > endIdx) {
					throw new Exception("Invalid Expression: " + workString);
				} // end if

				// parse the expression w/o the { }
				tmpBuffer.append(resolveExpression(ecs, context, workString.substring(currentIdx + 1, endIdx)));
				
				startIdx = endIdx + 1;
				index = workString.indexOf('{', startIdx);
			} else {
				// no closing brace, return the text as it stands
				return workString;
			} // end if
		}

		// tack on the remaining characters
		tmpBuffer.append(workString.substring(endIdx + 1));
		
		return tmpBuffer.toString();
	}

	public static String resolveExpression(Element context, String toParse) throws Exception {
		return XMLHelpers.resolveExpression(DELoader2.getData(), context, toParse);
	}	

	/**
	 *@param toParse String
	 *@return String
	 */
	public static String resolveExpression(IECommUtilShell ecs, Element context, String toParse) throws Exception {
		String rString = null;
		
		rString = toParse;

        if (DELoader2.getLogger().isOn(2) ) {
            DELoader2.getLogger().log(2, CLASS_NAME, "resolveExpression()", "Expression: " + toParse);
        }
			
		if (toParse.length() > 0 && toParse.charAt(0) == '$') {
			if (toParse.startsWith("$XPATH")) {
				String xpath = StrUtils.extractExpr(toParse);
				// If StrUtils.extractExpr gives null or "", the original "$XPATH..." text is
				// returned unchanged.
				if (xpath != null && xpath.length() > 0)
					rString = resolveXPathNode(context, xpath);
			} else if (toParse.startsWith("$NEWSESSION") || toParse.startsWith("$NATIVESESSION")) {
				rString = StrUtils.getNewSessionID(ecs, context);
			}
			else {
				rString = StrUtils.evalFunction(ecs, context, toParse);
			}
		} // end if

		if (rString == null) rString = "";

        if (DELoader2.getLogger().isOn(2) ) {
            DELoader2.getLogger().log(2, CLASS_NAME, "resolveExpression()", "Return: [" + rString + "]");
        }
		
		return rString;
	}

	/**
	 *@param xpath String
	 *@return String
	 */
	public static String resolveXPathNode(Element context, String xpath) {
		String strResult = null;
		Object foundResult = null;
		List result = null;
		Node t_node = null;

		try {
			if (context != null) {
				// reattach orphaned values
				if (context.getDocument() == null) {
					Document t_doc = DocHelper.createDocument();
					Element t_root = context;
					while (t_root.getParent() != null)
						t_root = t_root.getParent();
					if (t_doc != null)
						t_doc.add(t_root);
				} // end if

				if (xpath != null && xpath.length() > 0) {
					// Create the XPath object
					XPath nPath = DocHelper.createXPath( xpath );
					
					// Search for the Node
					foundResult = nPath.evaluate(context);

					if ( foundResult instanceof String ) {
						strResult = (String) foundResult;
					} else if ( (foundResult instanceof Long) || (foundResult instanceof Integer) ) {
						strResult = String.valueOf(foundResult);
					} else if ( foundResult instanceof Double ) {
						Double dblResult = (Double) foundResult;
						if (dblResult.isNaN())
							strResult = "NaN";
						else if (dblResult.doubleValue() != Math.floor(dblResult.doubleValue()))
							strResult = java.math.BigDecimal.valueOf(dblResult.doubleValue()).stripTrailingZeros().toPlainString();
						else 
							strResult = String.valueOf(dblResult.intValue());
					} else if ( foundResult instanceof Float ) {
						Float fltResult = (Float) foundResult;
						// Float results are always truncated to an int: 2.7f gives "2".
						strResult = String.valueOf(fltResult.intValue());
					} else if ( foundResult instanceof Boolean ) {
						Boolean boolResult = (Boolean) foundResult;
						strResult = String.valueOf(boolResult.booleanValue());
					} else if ( foundResult instanceof List ) {
						result = (List) foundResult;
						// A node list gives the text of its first element or attribute. For any
						// other first item, the text of the single selected node is used. An empty
						// list leaves the result null.
						if (result.size() > 0) {
							Object firstItem = result.get(0);
							if (firstItem instanceof Element) {
								strResult = ((Node) firstItem).getText();
							} else if ( firstItem instanceof Attribute ) {
								strResult = ((Node) firstItem).getText();
							} else {
								t_node = nPath.selectSingleNode(context);
								if (t_node != null) {
									strResult = t_node.getText();
									if (DELoader2.getLogger().isOn(8)) {
										DELoader2.getLogger().log(8, CLASS_NAME, "resolveXPathNode()", "Unhandled Class (ArrayList): " + foundResult.getClass().getName());
									}
								} // end if
							} // end if
						}
						result = null;
					} // end if
					else if ( foundResult instanceof Element ) {
						t_node = (Element) foundResult;
						strResult = t_node.getText();
					} else if ( foundResult instanceof Attribute ) {
						strResult = ((Node) foundResult).getText();
					} else {
						// Other result types fall back to the text of the single selected node,
						// and the class is logged.
						t_node = nPath.selectSingleNode(context);
						if (t_node != null) {
							strResult = t_node.getText();
							if (DELoader2.getLogger().isOn(8)) {
								DELoader2.getLogger().log(8, CLASS_NAME, "resolveXPathNode()", "Unhandled Class: " + foundResult.getClass().getName());
							}
						} // end if
					} // end if
					t_node = null;
					result = null;
				} // end if
			} // end if
			else {
				strResult = "No Context: " + xpath;
			} // end if
		} catch (Exception e) {
			if (DELoader2.getLogger().isOn(8)) {
				DELoader2.getLogger().log(8, CLASS_NAME, "resolveXPathNode()", "Exception caught: " + e.toString());
				DELoader2.getLogger().log(8, CLASS_NAME, "resolveXPathNode()", e);
			}
		}

		return strResult;
	}
	
    public static Element getCacheXML(String alias, boolean bfromGlobal) throws Exception {
        return XMLHelpers.getCacheXML(DELoader2.getData(), alias, bfromGlobal);
    }
    
	/**
	 *@param alias String
	 *@return Element
	 */
    public static Element getCacheXML(IECommUtilShell ecs, String alias, boolean bfromGlobal) throws Exception {
        Object objResult = null;
        
        // search for the correct place
		try {
			if (bfromGlobal) {
                objResult = StorageUtils.getStoredData(ecs, alias);
            } else {
                
                if (ecs != null) {
                	ISessionShell session = ecs.getSession(false);
                	if (session == null)
                		throw new Exception("session is null!");
                	objResult = session.getSessionData(alias);
                } // end if
            } // end if

            if (objResult != null) {
            	if (objResult instanceof Element) {
            		return (Element) objResult;
            	} // end if
            } // end if
            
		} catch (ECommError ce) { 
			if (DELoader2.getLogger().isOn(8)) {
				DELoader2.getLogger().log(8, "XMLHelpers", "getCacheXML()", "ECommError caught: " + ce.toString());
			} // end if
		}

        return null;
    }
    
    public static String getCacheValueOf(Element es, String key, String xpath, boolean bfromGlobal) throws Exception {
        return XMLHelpers.getCacheValueOf(DELoader2.getData(), es, key, xpath, bfromGlobal);        
    }
    
    /**
     * Returns "" when no Element is cached under key or the XPath yields nothing. Otherwise the
     * text goes through StrUtils.checkForValueExpressions with es as context.
     */
    public static String getCacheValueOf(IECommUtilShell ecs, Element es, String key, String xpath, boolean bfromGlobal) throws Exception {
        Element cache = null;
        String retval = null;
        
        cache = getCacheXML(ecs, key, bfromGlobal);

        if (cache != null) {
            retval = resolveXPathNode(cache, xpath);
        } // end if
        
        return ((retval != null) ? StrUtils.checkForValueExpressions(ecs, es, retval) : "");

    }
    
    public static String getNSConfigValueOf(Element es, String xpath) throws Exception {
        return getNSConfigValueOf(DELoader2.getData(), es, xpath);
    }

    /**
     * The XPath is evaluated against the root of Core.configDoc; the same "" and
     * checkForValueExpressions rules as getCacheValueOf apply.
     */
    public static String getNSConfigValueOf(IECommUtilShell ecs, Element es, String xpath) throws Exception {
        String retval = null;
        
        retval = XMLHelpers.resolveXPathNode(Core.configDoc.getElement(), xpath);
        return ((retval != null) ? StrUtils.checkForValueExpressions(ecs, es, retval) : "");
    }

	/**
	 *@param key String
	 *@return boolean
	 */
    public static boolean setSessionDataAlias(IECommUtilShell ecs, String key, String alias, boolean bfromGlobal) throws ECommError, Exception {
        Serializable retval = null;
        
        if (DELoader2.getLogger().isOn(2) ) {
            DELoader2.getLogger().log(2, CLASS_NAME, "setSessionDataAlias()", "key: " + key + ", alias: " + alias + ", UseGlobalCache: " + String.valueOf(bfromGlobal));
        }
                
        if (bfromGlobal) {
    		Object returnValue = StorageUtils.getStoredData(ecs, key);
    		if (returnValue == null)
    			return false;
    		
            StorageUtils.setStoredData(ecs, alias, returnValue);
        } else {

            if (ecs != null) {
            	ISessionShell session = ecs.getSession(false);
            	if (session == null)
            		throw new Exception("session is null!");
            	retval = session.getSessionData( key );
            }  // end if
            
            if (retval == null)
                return false;

            if (ecs != null) {
            	ISessionShell session = ecs.getSession(false);
            	if (session == null)
            		throw new Exception("session is null!");            	
            	session.setSessionData( alias,  retval);
        	} // end if
        } // end if
    
    	return true;
    }
    
    /**
     * The parameter order differs from the overload it calls: bglobal moves to the last position.
     */
    public static void setSessionData(boolean bglobal, String key, Object data) throws ECommError, Exception {
    	XMLHelpers.setSessionData(DELoader2.getData(), key, data, bglobal);
    }
		
	/**
	 *@param key String
	 *@param data Object
	 */
    public static void setSessionData(IECommUtilShell ecs, String key, Object data, boolean bfromGlobal) throws ECommError, Exception {
        
        if (DELoader2.getLogger().isOn(2) ) {
            DELoader2.getLogger().log(2, CLASS_NAME, "setSessionData()", "key: " + key + ", UseGlobalCache: " + String.valueOf(bfromGlobal));
        }
        
        if (bfromGlobal){
            StorageUtils.setStoredData( ecs, key, data);
        } else {
            if (ecs != null) {
            	ISessionShell session = ecs.getSession(false);
            	if (session == null)
            		throw new Exception("session is null!");
            	session.setSessionData( key, (Serializable) data);
            } // end if
        } // end if

    }
    
    public static Object getSessionData( boolean bglobal, String key) throws ECommError, Exception {
    	return XMLHelpers.getSessionData(DELoader2.getData(), key, bglobal);
    }

	/**
	 *@param key String
	 *@return Object
	 */
    public static Object getSessionData(IECommUtilShell ecs, String key, boolean bfromGlobal) throws ECommError, Exception {
        if (DELoader2.getLogger().isOn(2) ) {
            DELoader2.getLogger().log(2, CLASS_NAME, "getSessionData()", "key: " + key + ", UseGlobalCache: " + String.valueOf(bfromGlobal));
        }
        
        if (bfromGlobal){
            return StorageUtils.getStoredData( ecs, key);
        } else {
        	if (ecs != null) {
        		ISessionShell session = ecs.getSession(false);
            	if (session == null)
            		throw new Exception("session is null!");
            	return session.getSessionData( key );
        	} // end if
        } // end if

        return null;
    }
    
    public static int removeSessionData( boolean bglobal, String key) throws ECommError, Exception {
    	return XMLHelpers.removeSessionData(DELoader2.getData(), key, bglobal);
    }
    
	/**
	 *@param key String
	 *@return int
	 */
    public static int removeSessionData(IECommUtilShell ecs, String key, boolean bfromGlobal) throws ECommError, Exception {
        Object data = null;
        
        if (DELoader2.getLogger().isOn(2) ) {
            DELoader2.getLogger().log(2, CLASS_NAME, "removeSessionData()", "key: " + key + ", UseGlobalCache: " + String.valueOf(bfromGlobal));
        }
        
        if (bfromGlobal){
            data = StorageUtils.getStoredData( ecs, key);
            if (data != null) {
                StorageUtils.removeStoredData( ecs, key);
                return 0;
            } // end if
        } else {
        	if (ecs != null) {
        		ISessionShell session = ecs.getSession(false);
            	if (session == null)
            		throw new Exception("session is null!");
            	data = session.getSessionData( key );
            	if (data != null) {
            		session.removeData( key );
            		return 0;
            	} // end if
        	} // end if
        } // end if

        return 1;
    }
 	
	/**
	 * DOMReader builds a separate dom4j document from paramNode. Changes to the returned root do
	 * not reach the W3C document. A null input gives null.
	 */
	public static Element getWC3Element(org.w3c.dom.Document paramNode) {
		Element ret = null;
		DOMReader dreader = null;
		org.dom4j.Document doc = null;
		
		if (paramNode != null) {
			dreader = new DOMReader();
			doc = dreader.read(paramNode);
			ret = doc.getRootElement();
		} // end if
		return ret;
	}	

	/**
	 * Returns true only when the attribute existed and was removed.
	 */
	public static boolean removeAttribute(Element node, String attr_name) {
		Attribute attrib = null;
		boolean result = false;
		
		if ((attrib = node.attribute(attr_name)) != null) {
			node.remove(attrib);
			attrib = null;
			result = true;
		} // end if
		
		return result;
	}

	public static boolean hasAttribute(Element node, String attr_name) {
		boolean result = false;
		
		if (node.attribute(attr_name) != null) {
			result = true;
		} // end if
		
		return result;
	}

	/**
	 * Compares ignoring case. A missing attribute, or a null attr_value, gives false.
	 */
	public static boolean checkAttributeValue(Element node, String attr_name, String attr_value) {
		Object result = null;
		String value = null;
		boolean isCorrect = false;
		
		if ((result = node.attributeValue(attr_name)) != null) {
			if (result instanceof String) {
				value = (String) result;
				isCorrect = value.equalsIgnoreCase(attr_value);
			} // end if
		} // end if
		
		return isCorrect;
	}
	
	public static void replaceNode(Element currNode, Element repNode) throws Exception {
		XMLHelpers.replaceNode(currNode, repNode, true);
	}
	
	/**
	 * Inserts a deep copy of newNode (createCopy) just before oldNode, so newNode stays where it
	 * is, and then optionally removes oldNode. Example: parent content [A, old, B] becomes [A,
	 * copy, old, B] and then [A, copy, B]. oldNode must have a parent, or an exception is thrown.
	 */
	public static void replaceNode(Element oldNode, Element newNode, boolean removeCurrNode) throws Exception {
		Element tnNode = newNode.createCopy();
		Element nodeParent = null;
		List childElements = null;

		nodeParent = oldNode.getParent();
		if (nodeParent == null) throw new Exception("replaceNode - Could not get parent node!");
		
		childElements = nodeParent.content();

		if (childElements != null) {
			childElements.add(childElements.indexOf(oldNode), tnNode);
		} // end if

		nodeParent.clearContent();
		nodeParent.setContent(childElements);

		if (removeCurrNode)
			nodeParent.remove(oldNode);

		childElements = null;
	}
}
