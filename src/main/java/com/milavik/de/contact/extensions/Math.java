package com.milavik.de.contact.extensions;

import com.milavik.de.contact.util.StrUtils;
import com.milavik.deloader.DELoader2;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.util.Locale;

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
public class Math implements ContentHandler {

    // {{{ Localization information
    
    static final String CLASS_NAME = "com.milavik.de.contact.extensions.Math";

    // }}}

    // {{{ static final attributes

    static final int ADD = 1;
    static final int SUBTRACT = 2;
    static final int MULTIPLY = 3;
    static final int DIVIDE = 4;

    // }}}
    
    // {{{ private attributes

    private double m_dValue = 0;
    private ContentHandler m_Formatter = null;
    private SAXResult m_dr = null;
    private int m_iOperator = ADD;
    private StringBuffer m_sbText = new StringBuffer();

    // }}}

    // {{{ Public Methods

    // {{{ setValue()

    /**
     * setValue() - Handle tag <math:setValue value="12345">
     * 
     * @param con
     * @param elem
     * 
     * @throws TransformerException
     * @throws NumberFormatException
     * @throws IOException
     */
    public final void setValue(XSLProcessorContext con, ElemExtensionCall elem) 
        throws TransformerException, NumberFormatException, IOException 
    {
        String strVal;
        try {
            
            strVal = elem.getAttribute("value");
            if ( (strVal != null) && (strVal.length() > 0) ) {
                // strip thousands separators before parsing.
                strVal = StrUtils.removeChar(strVal, ',');
                m_dValue = Double.parseDouble(strVal);
            }
            
            parseXSLT(con, elem);
            return;
            
        } catch (TransformerException e) {
            if (DELoader2.getLogger().isOn(8)) {
                DELoader2.getLogger().log(8,
                        CLASS_NAME,"setValue()",
                        "TransformerException caught: " + e.toString());
            }
            throw new TransformerException(e);
        }
    }

    // }}}

    // {{{ add()

    /**
     * add() -- handle <math:add>{string-value}</math:add>
     * 
     * @param con
     * @param elem
     * 
     * @throws TransformerException
     * @throws NumberFormatException
     * @throws IOException
     */
    public final void add(XSLProcessorContext con, ElemExtensionCall elem)
        throws TransformerException, NumberFormatException, IOException
    {
        m_iOperator = ADD;
        try {
            parseXSLT(con, elem);
            return;
            
        } catch (TransformerException e) {
            if (DELoader2.getLogger().isOn(8)) {
                DELoader2.getLogger().log(8,
                        CLASS_NAME,"add()",
                        "TransformerException caught: " + e.toString());
            }
            throw new TransformerException(e);
        }
    }

    // }}}

    // {{{ subtract()

    /**
     * subtract() -- handle <math:subtract>{string-value}</math:subtract>
     * 
     * @param con
     * @param elem
     * 
     * @throws TransformerException
     * @throws NumberFormatException
     * @throws IOException
     */
    public final void subtract(XSLProcessorContext con, ElemExtensionCall elem)
        throws TransformerException, NumberFormatException, IOException
    {
        m_iOperator = SUBTRACT;
        
        try {
            parseXSLT(con, elem);
            return;
            
        } catch (TransformerException e) {
            if (DELoader2.getLogger().isOn(8)) {
                DELoader2.getLogger().log(8,
                        CLASS_NAME,"subtract()",
                        "TransformerException caught: " + e.toString());
            }
            throw new TransformerException(e);
        }
    }

    // }}}

    // {{{ getValue()

    /**
     * getValue() -- handle <math:getValue />
     * If a mask is specified, do the following with it:
     * Translate to Java by replacing any instances of 9 with #
     * (or with 0 after the decimal point)
     * Pass the mask and extracted value to StrUtils.formatNumber()
     * 
     * @param con
     * @param elem
     * 
     * @throws MalformedURLException
     * @throws TransformerException
     */
    public final String getValue(XSLProcessorContext con, ElemExtensionCall elem) 
        throws MalformedURLException, TransformerException
    {
        String strMask = elem.getAttribute("mask");
        String strVal = String.valueOf(m_dValue);
        try {
            
            if (strMask != null) {
                // we have a mask, mask the value, translating any 9s into #s;
                // format any 9s after a decimal as 0s
                boolean bDot = false;
                StringBuffer sbMask = new StringBuffer(strMask);
                for (int i=0; i<sbMask.length(); i++) {
                    if (sbMask.charAt(i) == '.') {
                        bDot = true;
                        continue;
                    } else if ( (sbMask.charAt(i) == '9') && (bDot) ) {
                            // we have a 9 after a dot, translate
                            // to a java zero.
                            sbMask.replace(i, i+1, "0");
                    } else if (sbMask.charAt(i) == '9') {
                        sbMask.replace(i, i+1, "#");
                    }
                }
                strVal = StrUtils.formatNumber(strVal, sbMask.toString(), Locale.getDefault());
                
            } else {
                // no mask? use default
                strVal = StrUtils.formatNumber(strVal, "", Locale.getDefault());
            }
        } catch (Exception e) {
            if (DELoader2.getLogger().isOn(8)) {
                DELoader2.getLogger().log(8,
                        CLASS_NAME,"getValue()",
                        "Exception caught: " + e.toString());
            }
        }
        return strVal;
    }

    // }}}

    // {{{ parseXSLT()

    /**
     * parseXSLT() -- Process XSLT elements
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
            applyText();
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
        m_sbText.append(ch, start, length);
        return;
     }

     private void applyText() {
        String strVal = StrUtils.removeChar(m_sbText.toString(), ',');
        m_sbText.setLength(0);
        if (strVal.trim().length() == 0)
            return;
        switch (m_iOperator) {
        case ADD:
            m_dValue += Double.parseDouble(strVal.trim());
            break;
        case SUBTRACT:
            m_dValue -= Double.parseDouble(strVal.trim());
            break;
        case MULTIPLY:
            // not implemented yet!
            break;
        case DIVIDE:
            // not implemented yet!
            break;
        }
       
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
}

// }}}
