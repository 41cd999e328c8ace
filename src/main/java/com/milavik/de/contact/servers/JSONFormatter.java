/*
 * Output formatter that ignores the given element and returns the same fixed "Currently not
 * supported" text for every response.
 */
package com.milavik.de.contact.servers;

import com.milavik.websrvxml.IOutputFormatter;

import org.dom4j.Element;

public class JSONFormatter implements IOutputFormatter {
    final static String SYSTEM     = "WEBSRVXML";
    final static String CLASS_NAME = "com.milavik.de.contact.servers.JSONFormatter";

    public String formatResponse(Element e) {
        return "Currently not supported";
    }
}
