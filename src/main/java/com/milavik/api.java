/*
 * Static helpers that evaluate a path expression against a DOM node, or a named function against
 * the loader's shared data, and return an empty string whenever the underlying call throws.
 */
package com.milavik;

import com.milavik.de.contact.util.StrUtils;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;

import org.w3c.dom.Node;

public class api {
	
	public static String parseWC3Expression(Node node, String path) throws Exception {
		try {
			return XMLHelpers.parseWC3Expression(node, path);
		} catch (Exception e) {
			// fail safely
			return "";
		}
	}
	
	/**
	 * Makes the same call as parseWC3Expression, so both names give identical results for the same
	 * node and path.
	 */
	public static String valueOf(Node node, String path) throws Exception {
		try {
			return XMLHelpers.parseWC3Expression(node, path);
		} catch (Exception e) {
			// fail safely
			return "";
		}
	}
	
	public static String evalFunction(String name) throws Exception {
		try {
			return StrUtils.evalFunction(DELoader2.getData(), null, name);
		} catch (Exception e) {
			// fail safely
			return "";
		}
	}


}
