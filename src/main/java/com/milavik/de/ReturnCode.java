package com.milavik.de;

import com.milavik.de.stateful.IStateful;
import com.milavik.de.util.StringHelpers;
import com.milavik.de.xml.ParseEngine;
import com.milavik.de.xml.XML;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.dom.DOMDocumentFactory;

/**
 * <p/>
 * <p/>
 * The return code class holds information about the reason a method within a task or thread 'returns'. It contains
 * information saying whether the method succeeded or failed, and if it was due to a justified 'break', why an exception
 * was thrown. It is a generic class so that it can be used for both Jobs and Tasks.
 * <p/>
 */

public class ReturnCode implements IStateful {
    /**
     * The name of the object this return code comes from.
     */
    private String m_Object;

    /*
    *  Declarations.
    */
    private int         m_Code          = Integer.MIN_VALUE + 1;    // the return code.
    /**
     * Callers reading through the getters get "" instead of null for these strings. getState and
     * toString use some fields directly.
     */
    private String      m_Description;                              // a description of success or failure.
    private String      m_Method;                                   // where the return code came from.
    private String      m_ThrownError;                              // any throwable information.
    private Exception   m_Exception;
    private ArrayList   m_InnerJobTrace;
    private boolean     m_ValidBreak    = false;                    // indicates a valid break or not.
    /**
     * m_Name is only set from XML in setState. No constructor or setter assigns it.
     */
    private String      m_Name          = "";

    // XML tag names.
    public final String TAG_THISOBJECT  = "returncode";
    private final String TAG_OBJECT      = "object";
    private final String TAG_CODE        = "returncode";
    private final String TAG_NAME        = "name";
    private final String TAG_DESCRIPTION = "description";
    private final String TAG_METHOD      = "method";
    private final String TAG_THROWNERROR = "thrownerror";
    private final String TAG_STACKTRACE  = "stacktrace";
    private final String TAG_INNERJOBTRACE = "innerjobtrace";
    private final String TAG_VALIDBREAK = "validbreak";

    /**
     * Leaves every string field null. The getters mask that as "", but getState writes the raw
     * nulls.
     */
    public ReturnCode() {
    }

    public ReturnCode(String object) {
        m_Code = Integer.MIN_VALUE + 1;  // Default of 'uninitialised'
        m_Object = object;
        m_Method = "method";
        m_Description = "no description";
        m_ThrownError = "";
    }

    public ReturnCode(int code, String object, String method, String description) {
        m_Code = code;
        m_Object = object;
        m_Method = method;
        m_Description = description;
        m_ThrownError = "";
    }

    public ReturnCode(int code, String object, String method, String description,
                      String thrownError) {
        m_Code = code;

        m_Object = object;
        m_Method = method;
        m_Description = description;
        m_ThrownError = thrownError;
    }

    /**
     * exception must not be null, because toString() is called on it at once.
     */
    public ReturnCode(int code, String object, String method, String description, Exception exception) {
        m_Code = code;
        m_Object = object;
        m_Method = method;
        m_Description = description;
        m_ThrownError = exception.toString();
        setStackTrace(exception);
    }

    public boolean isValid() {
        return true;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();

        buf.append("\nReturnCode: ");
        buf.append(getCode());

        buf.append("\nDescription: ");
        buf.append(getDescription());

        buf.append("\nObject: ");
        buf.append(getObject());

        buf.append("\nMethod: ");
        buf.append(getMethod());

        buf.append("\nValid Break: ");
        buf.append(getValidBreak());

        buf.append("\nInnerJobTrace: ");
        // getInnerJobTrace never returns null, so this call cannot fail on a fresh object.
        buf.append(getInnerJobTrace().toString());

        buf.append("\nThrownError: ");
        buf.append(getThrownError());

        buf.append("\nStack Trace: ");
        buf.append(getStackTrace());

        return buf.toString();
    }

    public String getThrownError() {
        if (m_ThrownError == null) {
            return "";
        } else {
            return m_ThrownError;
        }
    }

    public void setException(Exception e) {
        m_Exception = e;
    }

    public Exception getException() {
        return m_Exception;
    }

    public boolean getValidBreak() {
        return m_ValidBreak;
    }

    public void setThrownError(String thrownError) {
        m_ThrownError = thrownError;
    }

    public void setValidBreak(boolean validbreak) {
        m_ValidBreak = validbreak;
    }

    public int getCode() {
        return m_Code;
    }

    public String getDescription() {
        if (m_Description == null) {
            return "";
        } else {
            return m_Description;
        }
    }

    public String getMethod() {
        if (m_Method == null) {
            return "";
        } else {
            return m_Method;
        }
    }

    /**
     * Creates the list on first use. Callers can add to the returned list directly, since the same
     * instance is kept.
     */
    public ArrayList getInnerJobTrace() {
        if (m_InnerJobTrace == null) {
            m_InnerJobTrace = new ArrayList();
        }
        return m_InnerJobTrace;
    }

    /**
     * Returns the name of the Object that this ReturnCode is representing
     *
     * @return String - who is this ReturnCode from
     */
    public String getObject() {
        if (m_Object == null) {
            return "";
        } else {
            return m_Object;
        }
    }

    /**
     * Returns "" when no exception is held. Otherwise it renders the full printed trace of
     * m_Exception.
     */
    public String getStackTrace() {
        String stackTrace = "";
        if (m_Exception != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            m_Exception.printStackTrace(pw);
            stackTrace = sw.toString();
        }
        return stackTrace;
    }

    public String getState() {
        Element xML = getState(null);

        // Get the string representation of the XML.
        return XML.getXMLString(xML);
    }

    // Create a returncode node
    public Element getState(DocumentFactory DF) {
        // A null factory falls back to the DOM factory, which is what the no-argument getState
        // relies on.
        if (DF == null) {
            DF = DOMDocumentFactory.getInstance();
        }

        // Create the "returncode" element
        Element retcode = DF.createElement(TAG_THISOBJECT);

        XML.addNameAttr(DF, TAG_THISOBJECT, retcode);
        XML.element_CreateAndSet(DF, TAG_NAME, m_Name, retcode);
        XML.element_CreateAndSet(DF, TAG_DESCRIPTION, m_Description, retcode);
        // m_Code is written as decimal text. setState parses it back with Integer.parseInt.
        XML.element_CreateAndSet(DF, TAG_CODE, String.valueOf(m_Code), retcode);
        XML.element_CreateAndSet(DF, TAG_METHOD, m_Method, retcode);
        XML.element_CreateAndSet(DF, TAG_OBJECT, m_Object, retcode);
        XML.element_CreateAndSet(DF, TAG_THROWNERROR, m_ThrownError, retcode);
        XML.element_CreateAndSet(DF, TAG_STACKTRACE, getStackTrace(), retcode);
        XML.element_CreateAndSet(DF, TAG_INNERJOBTRACE, getInnerJobTrace().toString(), retcode);
        XML.element_CreateAndSet(DF, TAG_VALIDBREAK, String.valueOf(getValidBreak()), retcode);

        return retcode;
    }

    public void setCode(int code) {
        m_Code = code;
    }

    public void setDescription(String description) {
        m_Description = description;
    }

    public void setMethod(String method) {
        m_Method = method;
    }

    public void setInnerJobTrace(ArrayList alInnerJobTrace) {
        m_InnerJobTrace = alInnerJobTrace;
    }

    public void setInnerJobTrace(String strInnerJobTrace) {
        String substringParam = null;
        if (strInnerJobTrace != null) {
            // Drops the first character and the last one. Input shorter than two characters throws
            // StringIndexOutOfBoundsException.
            substringParam = strInnerJobTrace.substring(1, strInnerJobTrace.length() - 1);
        }
        setInnerJobTrace(StringHelpers.stringToArrayList(substringParam, ","));
    }

    /**
     * Sets the name of the Object that this ReturnCode is representing
     *
     * @param sObjectName String - the name of the Object that this ReturnCode is representing
     */
    public void setObject(String sObjectName) {
        m_Object = sObjectName;
    }

    /**
     * Stores the given text as the message of a new exception, whose stack trace is then reported.
     *
     * @param sStackTrace the stack trace text
     */
    public void setStackTrace(String sStackTrace) {
        // Wrapping the text in a new Exception means getStackTrace prints the text followed by the
        // stack at this call, not the original trace.
        m_Exception = new Exception(sStackTrace);
    }

    public void setStackTrace(Exception exception) {
        m_Exception = exception;
    }

    public void setState(String input) throws Exception {
        // Parse the XML into a DOM Tree
        Element xml = ParseEngine.getSingleton().parseXML(input);
        // Call the actual setState method.
        setState(xml);
    }

    public void setState(Element codeElement) throws Exception {
        // Any element not named "returncode" is rejected before any field changes.
        if (codeElement.getName().equals(TAG_THISOBJECT)) {
            // The name child is optional. All the other children are required, and a missing one
            // throws NullPointerException.
            if (codeElement.selectSingleNode(TAG_NAME) != null) {
                m_Name = codeElement.selectSingleNode(TAG_NAME).getText().trim();
            }
            // Fields are assigned in sequence. A failure part way, such as a non-numeric code,
            // leaves the earlier fields already overwritten.
            m_Code = Integer.parseInt(codeElement.selectSingleNode(TAG_CODE).getText().trim());
            m_Description = codeElement.selectSingleNode(TAG_DESCRIPTION).getText().trim();
            m_Method = codeElement.selectSingleNode(TAG_METHOD).getText().trim();
            m_Object = codeElement.selectSingleNode(TAG_OBJECT).getText().trim();
            m_ThrownError = codeElement.selectSingleNode(TAG_THROWNERROR).getText().trim();
            setStackTrace(codeElement.element(TAG_STACKTRACE).getText());
            setInnerJobTrace(codeElement.element(TAG_INNERJOBTRACE).getText());
            // Boolean parsing gives true only for "true" in any letter case. Anything else becomes
            // false.
            setValidBreak(new Boolean((codeElement.element(TAG_VALIDBREAK)).getText()).booleanValue());
        } else {
            throw new Exception("The node passed was not a Return Code node.");
        }
    }

    public void setResult(int code, String description) {
        setCode(code);
        setDescription(description);
    }

    public void setResult(int code, String description, String thrownError) {
        setResult(code, description);
        setThrownError(thrownError);
    }

    /**
     * thrown must not be null. It supplies both the thrown-error text and the stored exception.
     */
    public void setResult(int code, String description, Exception thrown) {
        setResult(code, description);
        setThrownError(thrown.toString());
        setStackTrace(thrown);
    }
}
