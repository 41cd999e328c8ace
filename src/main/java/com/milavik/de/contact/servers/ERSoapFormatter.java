/*
 * Turns a result element into a SOAP response string. The element goes into a new dom4j document,
 * and the Body is found through the prefix the element binds to the SOAP envelope namespace. The
 * first child of the Body is renamed by appending "Response", and the document is returned as
 * expanded XML. A missing Body yields an empty string.
 */
package com.milavik.de.contact.servers;

import com.milavik.awddom.DocHelper;
import com.milavik.awddom.tree.DefaultDocument;
import com.milavik.websrvxml.IOutputFormatter;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;

public class ERSoapFormatter implements IOutputFormatter {
    final static String SYSTEM     = "WEBSRVXML";
    final static String CLASS_NAME = "com.milavik.de.contact.servers.ERSoapFormatter";

    //==========================================================================
    public ERSoapFormatter() {
        super();
    }

    //==========================================================================
    public String formatResponse(Element e) {
        Document    document   = null;
	Element     element    = null;
        Namespace   nsSoapEnv  = null;
        String      soapEnvNs  = "http://schemas.xmlsoap.org/soap/envelope/";
        String      soapPrefix = "SOAP";
        List        nl         = null;
	
	document = DocHelper.createDocument();	
        document.add(e);
        // The prefix falls back to SOAP when the envelope namespace isn't declared or its prefix
        // is null, so the Body lookup below always has a prefix to use.
        nsSoapEnv = e.getNamespaceForURI(soapEnvNs);
        if(nsSoapEnv != null) {
            soapPrefix = nsSoapEnv.getPrefix();
            if( soapPrefix == null )
                soapPrefix = "SOAP";
            else if( soapPrefix.length() == 0 ) {
                // Default namespace, so bind the default prefix to it
                soapPrefix = "SOAP";
                e.addNamespace(soapPrefix, soapEnvNs);
            }
        }
        // Only a Body qualified with that prefix matches, e.g. a prefix env gives the path
        // //env:Body.
        element = (Element)document.selectSingleNode("//" + soapPrefix + ":Body");
        if( element == null)
            return("");
        nl = element.elements();
        if( nl != null && 
            nl.size() > 0) {
            element = (Element)nl.get(0);
            // Only the first child is renamed, e.g. getJob becomes getJobResponse; a Body with no
            // children is returned unchanged.
            element.setName(element.getName() + "Response");
        }
	if( document != null )
            return(DefaultDocument.docAsExpandedXML(document));
	return("");
    }
}
