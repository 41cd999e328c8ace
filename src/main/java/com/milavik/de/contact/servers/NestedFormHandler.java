/*
 * Builds a nested XML form on the whiteboard from multipart parameters whose names are
 * slash-separated paths. processRequest reads jobname and appends currentJobName and
 * FormInformation under the root. It copies the first credentials element into FormInformation,
 * then passes every multipart parameter whose name lacks ".content-type" to processParameter.
 * processParameter walks the path segments: a segment "tag[key=value]" selects or creates a parent
 * element with that attribute, and processTag handles the last segment by setting text or, for
 * "tag[attr]", an attribute. appendTag reuses the first element matching the accumulated XPath
 * from FormInformation, so repeated paths write into the same element.
 */
package com.milavik.de.contact.servers;

import com.dstawd.ecomm.IECommUtilShell;
import com.milavik.de.contact.util.Naming;
import com.milavik.de.contact.util.StrUtils;
import com.milavik.deloader.DELoader2;
import com.milavik.websrvxml.IMimeTypeHandler2;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

public class NestedFormHandler implements IMimeTypeHandler2 {

	static final String CLASS_NAME = "com.milavik.de.contact.servers.NestedFormHandler";
	static final String SYSTEM = "WEBSRVXML";


	// -----------------------------------------------------------------------------
	public NestedFormHandler() {
		super();

		if (DELoader2.getLogger().isOn(2)) {
			DELoader2.getLogger().log(64, CLASS_NAME, "NestedFormHandler()", "Constructor");
		}
	} // constructor

	// -----------------------------------------------------------------------------
	public String processRequest(HttpServletRequest req, HttpServletResponse rsp, IECommUtilShell proxy,
			Document whiteBoard) {

		Object obj = null;

		String remoteIP = req.getRemoteAddr();
		String jobName = null;
		StringBuffer sBuf = new StringBuffer(256);

		//---- announce entry ----
		if (DELoader2.getLogger().isOn(2)) {
			DELoader2.getLogger().log(2, CLASS_NAME, "processRequest()", "processRequest()");
		}

		//---- resolve application-metadata ----
		Enumeration<String> parmKeySet = req.getParameterNames();
		while (parmKeySet.hasMoreElements()) {
			String key = parmKeySet.nextElement();
			// ---- get the jobName if specified ----
			if (key.equalsIgnoreCase("jobname")) {
				jobName = req.getParameter(key);
				break;
			}
		}

		try {

			Element root = whiteBoard.getRootElement();
			Element jobNameElem = root.addElement("currentJobName");
			jobNameElem.setText(jobName);

			obj = null;
			Element formInfo = null;

			//---- add formInformation container ----
			formInfo = root.addElement("FormInformation");

			if ( !(formInfo == null) ) {

				//---- import shell credentials ----
				obj = whiteBoard.selectSingleNode(".//credentials");
				if ( !(obj == null) ) {
					formInfo.add(((Element)obj).createCopy());
				} //credentials found

			} //formInfo not null


			//---- process ecomm utility-shell multi-part parms ----
			Enumeration<String> multipartKeys = proxy.getMultipartParameterNames(); String multiPartKey = null;
			while (multipartKeys.hasMoreElements()) {
				multiPartKey = multipartKeys.nextElement();

				// Skips companion entries such as "photo.content-type", so only data values are
				// mapped.
				if (multiPartKey.indexOf(".content-type", 0) == -1) {

					try {
						// Each parameter has its own try, so one failing parameter is logged and
						// the remaining ones are still processed.
						processParameter(multiPartKey, ((String)proxy.getMultipartFormData(multiPartKey)), formInfo);
					}
					catch(Exception e2) {
						DELoader2.getLogger().log(8, CLASS_NAME, "processRequest()",
						"Exception caught for parameter "+multiPartKey+": "+e2.toString());
					}
				}
			}

		}
		catch(Exception e) {
			DELoader2.getLogger().log(8, CLASS_NAME, "processRequest()",
			"Exception caught: "+e.toString());
		}


		//---- announce exit ----
		if (DELoader2.getLogger().isOn(2)) {
			sBuf.append(remoteIP);
			sBuf.append(" NestedFormHandler.processRequest() - DONE: ");
			DELoader2.getLogger().log(2, CLASS_NAME, "processRequest()", sBuf.toString());
			StrUtils.clearBuffer(sBuf);
		}

		parmKeySet = null; sBuf = null; obj = null;

		return(jobName);
	} // processRequest

	// ----------------------------------------------------------------------------------------------------
	private void processParameter(String parmName, String parmValue, Element rootElement) {

		Attribute attr = null; String attrText = null;

		StringBuffer xPath = new StringBuffer();
		// For example "order[id=7]/item" splits into "order[id=7]" and "item"; all segments but
		// the last build parents, and the last is handled by processTag.
		String []parts = parmName.split("/");

		// The XPath is built relative to FormInformation, beginning with ".".
		xPath.append(".");
		if (parts != null) {
			int size = parts.length;

			if (size > 1) {

				Element el = rootElement;
				for (int i = 0; i < size; i++) {
					if (i == size-1) { //-- elements --//
						processTag(xPath, parts[i], parmValue, rootElement, el);
					}
					else { //-- parent tags --//
						String parent = parts[i];
						int pos = parent.indexOf("[");
						if (pos >= 0) {
							String base = parent.substring(0, pos); //-- tag without attributes --//
							String kv = null;
							int endPos = parent.indexOf("]");
							if (endPos > pos)
								kv = parent.substring(pos+1, endPos);
							else
								kv = parent.substring(pos+1);

							String k = ""; String v = "";
							// For "order[id=7]", base is "order", k is "id" and v is "7"; without
							// '=', k and v stay empty.
							int pos2 = kv.indexOf("=");
							if (pos2 >= 0) {
								k = kv.substring(0, pos2);
								v = kv.substring(pos2+1);
							}

							// Holds the path before this segment, so appendTag can look up the
							// bare base element when the predicate lookup misses.
							StringBuffer priorPath = new StringBuffer();
							priorPath.append(xPath);

							Object obj = null;
							if (Naming.isName(base)) {
								xPath.append("/");
								xPath.append(base);
								if (Naming.isName(k)) {
									xPath.append("[@");
									xPath.append(k);
									xPath.append("=");
									// The XPath becomes e.g. "./order[@id="7"]", matching an
									// existing order element that already has that key value.
									xPath.append(xpathLiteral(v));
									xPath.append("]");
									obj = rootElement.selectSingleNode(xPath.toString());
								}
							}
							if (obj == null) { //-- new parent, existing attribute key --//
								Element tag = appendTag(priorPath, base, rootElement, el);

								//--- check if value exists ----//
								if (tag != null) {
									// An existing or new tag without attribute k is taken as the
									// parent; if it already carries k, the predicate lookup
									// missed, so the else branch adds a separate base element
									// under el, keeping order[id=1] and order[id=2] apart.
									attr = tag.attribute(k); attrText = null;
									if (attr == null) {
										//-- no matter what the value is, it's a duplicate key but a new parent
										//-- therefore it's new
										el = tag;
									}
									else {
										attrText = attr.getText();
										if (v == attrText) {
											//-- appending to existing parent properties --//
											el = tag;
										}
										else {
											//-- new parent with assigned properties --//
											el = el.addElement(base);
										}
									}
								}

								if (tag != null) {
									//-- we must have valid key --//
									if (Naming.isName(k)) {
										//-- add new attribute --//
										el.addAttribute(k, v);
									}
									else {
										// An invalid key does not abort the path; an invalidName
										// element holding the key becomes the parent for the
										// following segments.
										el = el.addElement("invalidName");
										el.setText(k); //-- display the invalid value --//
									}
								}
								else {
									//-- invalid name --//
									el = rootElement.addElement("invalidName");
									el.setText(base); //-- display the invalid value --//
								}
							}
							else { //-- use existing parent --//
								el = ((Element)obj);
							}

							StrUtils.clearBuffer(priorPath); priorPath = null;

							//-- keep xPath on el when the segment could not be used as a predicate --//
							if (!Naming.isName(base) || !Naming.isName(k)) {
								xPath.setLength(0);
								xPath.append("./").append(el.getUniquePath(rootElement));
							}
						}
						else { //-- no parse required --//
							// appendTag extends xPath itself for a valid name, so the buffer keeps
							// tracking the current parent.
							Element tag = appendTag(xPath, parts[i], rootElement, el);
							if (tag == null) {
								//-- invalid name --//
								el = el.addElement("invalidName");
								el.setText(parts[i]); //-- display the invalid value --//
								xPath.setLength(0);
								xPath.append("./").append(el.getUniquePath(rootElement));
							}
							else {
								el = tag;
							}
						}//-- no parse required --//
					}//-- parent tags --//
				}
			}//-- if size > 1 --//
			else {
				// A single segment such as "email" becomes a direct child of FormInformation.
				processTag(xPath, parmName, parmValue, rootElement, rootElement);
			}
		}

		StrUtils.clearBuffer(xPath); xPath = null;
	} //processParameter

	// ----------------------------------------------------------------------------------------------------
	private static String xpathLiteral(String value) {

		// Chooses a quote character that does not occur in the value; when both occur, e.g. a"b'c,
		// it builds concat("a", '"', "b'c").
		if (value.indexOf('"') == -1)
			return("\"" + value + "\"");
		if (value.indexOf('\'') == -1)
			return("'" + value + "'");

		StringBuffer sb = new StringBuffer("concat(");
		String []pieces = value.split("\"", -1);
		for (int i = 0; i < pieces.length; i++) {
			if (i > 0)
				sb.append(", '\"', ");
			sb.append("\"").append(pieces[i]).append("\"");
		}
		sb.append(")");

		return(sb.toString());
	} //xpathLiteral

	// ----------------------------------------------------------------------------------------------------
	private void processTag(StringBuffer xPath, String parm, String value, Element rootElement, Element parent) {

		Object obj = null;
		int pos = parm.indexOf("["); String k = null;
		Element rez = null;

		// The form "tag[attr]" stores the parameter value as an attribute, e.g. "item[color]" =
		// "red" gives <item color="red"/>, while "[color]" sets it on the parent itself.
		if (pos >= 0) {
			//-- parse parameter for attribute --//

			if (pos > 0) {
				String base = parm.substring(0, pos);
				rez = appendTag(xPath, base, rootElement, parent);
				if (rez == null) {
					// The attribute is still added, but on the invalidName marker that shows the
					// rejected base.
					rez = parent.addElement("invalidName");
					rez.setText(base);
				}
			}
			else {
				rez = parent;
			}

			if (rez != null) {
				int endPos = parm.indexOf("]");
				if (endPos > pos)
					k = parm.substring(pos+1, endPos);
				else
					k = parm.substring(pos+1);
				rez.addAttribute(k, value);
			}
		}
		else {
			//-- append values --//
			rez = appendTag(xPath, parm, rootElement, parent);
			if (rez != null)
				rez.setText(value);
			else
				parent.addElement("invalidName").setText(parm); //-- display the invalid value --//
		}

	} //processTag

	// ----------------------------------------------------------------------------------------------------
	private Element appendTag(StringBuffer xPath, String tagName, Element rootElement, Element parent) {

		Element rez = null;
		// Invalid names return null and leave xPath unchanged; valid names extend the caller's
		// buffer permanently.
		if (Naming.isName(tagName)) {
			xPath.append("/");
			xPath.append(tagName);
			// The lookup is relative to FormInformation and returns the first match, so a second
			// parameter with the same plain path overwrites the first element's text.
			Object obj = rootElement.selectSingleNode(xPath.toString());
			if (obj == null) {
				rez = parent.addElement(tagName);
			}
			else {
				rez = ((Element)obj);
			}
		}

		return(rez);
	} // appendTag

} //NestedFormHandler
