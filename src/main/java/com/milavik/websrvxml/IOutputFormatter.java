/*
 * Turns a connect response element into a string for output.
 */
package com.milavik.websrvxml;

import org.dom4j.Element;

public interface IOutputFormatter {

   public String formatResponse(final Element connectResponse);
    
}
