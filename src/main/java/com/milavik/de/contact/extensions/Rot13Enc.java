package com.milavik.de.contact.extensions;

import com.milavik.deloader.DELoader2;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXResult;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;
import org.apache.xalan.transformer.TransformerImpl;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

//{{{ Class definition
public class Rot13Enc implements ContentHandler {

    // {{{ Localization information
    
    static final String CLASS_NAME = "com.milavik.de.contact.extensions.Rot13Enc";

    // }}}

    // {{{ private attributes

    private ContentHandler m_Formatter = null;
    private SAXResult m_dr = null;
    private String m_strValue = null;
    
    // }}}

    // {{{ Public Methods

    /**
     * encode() -- handle <rot13:encode>string</rot13:encode>
     * 
     * @param con
     * @param elem
     * @return String
     * 
     * @throws TransformerException
     * @throws NumberFormatException
     * @throws IOException
     */
    public final String encode(XSLProcessorContext con, ElemExtensionCall elem)
        throws TransformerException, NumberFormatException, IOException
    {
        String strReturn = "";

        try {
            parseXSLT(con, elem);

            if ( (m_strValue != null) && (m_strValue.length() > 0) ) {
                if (DELoader2.getLogger().isOn(2)) {
                    // the value is meant to be hidden, so only its length is logged
                    DELoader2.getLogger().log(2,
                            CLASS_NAME,"encode()",
                            "m_strValue length: "+m_strValue.length());
                }
                strReturn = encryptROT13(m_strValue);
                m_strValue = null;
            }

            return strReturn;
            
        } catch (TransformerException e) {
            if (DELoader2.getLogger().isOn(8)) {
                DELoader2.getLogger().log(8,
                        CLASS_NAME,"encode()",
                        "TransformerException caught: " + e.toString());
            }
            throw new TransformerException(e);
        }
    }

    // {{{ parseXSLT()

    /**
     * parseXSLT() -- Process internal XSLT elements
     * @param con   XSLProcessorContext
     * @param elem  ElemExtensionCall
     * 
     * @throws TransformerException Container for all DOM exceptions
     * @throws NumberFormatException
     * @throws IOException
     */
    public final void parseXSLT(XSLProcessorContext con, ElemExtensionCall elem) throws TransformerException, NumberFormatException, IOException {
        
        boolean bChildrenExist = false;
        try {
            
            TransformerImpl transformer = con.getTransformer();
            
            if (m_Formatter == null) {
                // get a formatter object, and set its document to be the result
                m_Formatter = makeFormatterListener(con, elem);
            } else
                bChildrenExist = true; // sometimes we have multiple
                                        // nested pushes

            transformer.executeChildTemplates(elem,
                    con.getContextNode(), con.getMode(), m_Formatter);

            if (!bChildrenExist) {
                // sometimes we have multiple nested pushes,
                // so our endDoc must be at the top level
                try {
                    if (m_Formatter != null)
                        m_Formatter.endDocument();
                } catch (SAXException e) {
                    if (DELoader2.getLogger().isOn(8)) {        
                        DELoader2.getLogger().log(8,
                                CLASS_NAME,"parseXSLT()",
                                "SAXException caught: " + e.toString());
                    }
                    throw new TransformerException(e);
                }
            }
            return;
            
        } catch (TransformerException e) {
            if (DELoader2.getLogger().isOn(8)) {
                DELoader2.getLogger().log(8,
                        CLASS_NAME,"parseXSLT()",
                        "TransformerException caught: " + e.toString());
            }
            throw new TransformerException(e);
        }
    }

    // }}}

    // }}}

    // {{{ Private methods

    // {{{ makeFormatterListener()

    /**
     * makeFormatterListener()
     * 
     * @param  con          XSLProcessorContext context
     * @param  elem         ElemExtensionCall
     * @return ContentHandler formatter
     *
     * @exception TransformerException
     * @exception FileNotFoundException
     */
    private final ContentHandler makeFormatterListener(XSLProcessorContext con, ElemExtensionCall elem) throws TransformerException, FileNotFoundException {
        ContentHandler formatter = null;
        try {
            // Create a SAX result which feeds the character data back to this handler.
            m_dr = new SAXResult(this);
            // Create a formatter object for the result.
            formatter = AWDExtension.createResultContentHandler(con.getTransformer(),
                    m_dr);
            try {
                if (formatter != null) {
                    formatter.startDocument();
                }
            } catch (SAXException e) {
                if (DELoader2.getLogger().isOn(8)) {
                    DELoader2.getLogger().log(8,
                            CLASS_NAME,"makeFormatterListener()",
                            "SAXException caught: " + e.toString());
                }
            }
        } catch (NoSuchMethodException e) {
            if (DELoader2.getLogger().isOn(8)) {
                DELoader2.getLogger().log(8,
                        CLASS_NAME,"makeFormatterListener()",
                        "NoSuchMethodException caught: " + e.toString());
            }
        } catch (IllegalAccessException e) {
            if (DELoader2.getLogger().isOn(8)) {
                DELoader2.getLogger().log(8,
                        CLASS_NAME,"makeFormatterListener()",
                        "IllegalAccessException caught: " + e.toString());
            }
        } catch (InvocationTargetException e) {
            if (DELoader2.getLogger().isOn(8)) {
                DELoader2.getLogger().log(8,
                        CLASS_NAME,"makeFormatterListener()",
                        "InvocationTargetException caught: " + e.toString());
            }
        }

        return formatter;
    }

    // }}}

    // }}}

    // {{{ Implementation of ContentHandler interface

     public final void characters (char ch[], int start, int length) {
        if (m_strValue  == null)
            m_strValue = new String(ch, start, length).trim();
         else
            m_strValue += new String(ch, start, length).trim();
       
        return;
     }

     public final void startElement (String namespaceURI, String localName,
         String qName, Attributes atts) {
         return;
     }


     public final void endElement (String namespaceURI, String localName, String qName) {

     }//endElement(String,String,String)  DefaultHandler Stub

     public final void setDocumentLocator (Locator locator) {

     }//setDocumentLocator(Locator) DefaultHandler Stub

     public final void startDocument () {

     }//startDocument() DefaultHandler Stub

     public final void endDocument () {

     }//endDocument() DefaultHandler Stub

     public final void startPrefixMapping (String prefix, String uri) throws SAXException {

     }

     public final void endPrefixMapping (String prefix) throws SAXException {

     }//endPrefixMapping(String)  DefaultHandler Stub

     public final void ignorableWhitespace (char ch[], int start, int length) {

     }//ignorableWhitespace(char[],int,int) DefaultHandler Stub

     public final void processingInstruction (String target, String data) {

     }//processingInstruction(String,String)  DefaultHandler Stub

     public final void skippedEntity (String name) {

     }//skippedEntity(String)  DefaultHandler Stub

    // }}}
    
    // {{{ ROT13 Encryption / Decryption

    private final String encryptROT13(String strKey) {

        String str = strKey.toUpperCase();
                
        StringBuffer sbSrc = new StringBuffer(100);
        int iChar;
        
        for (int i = 0; i < str.length(); i++) {
            iChar = str.charAt(i);
            if ( (iChar > 'A'-1) && (iChar < 'Z'+1) ) {
                iChar = iChar + 13;
                if (iChar > 'Z')
                    iChar = 'A' + (iChar % 13);
            }
            sbSrc.append((char) iChar);
        }

        return sbSrc.toString();
    }

    // }}}
    
}

// }}}
