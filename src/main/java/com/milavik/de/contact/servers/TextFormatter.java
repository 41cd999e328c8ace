/*
 * Formats a response element as plain text, returning only the element's own text content with
 * surrounding whitespace trimmed.
 */
package com.milavik.de.contact.servers;

import com.milavik.websrvxml.IOutputFormatter;

import org.dom4j.Element;

public class TextFormatter implements IOutputFormatter
{
  static final String SYSTEM = "WEBSRVXML";
  static final String CLASS_NAME = "com.milavik.de.contact.servers.TextFormatter";

  public String formatResponse( Element whiteboardOut )
  {
    return whiteboardOut.getTextTrim();
  }
}
