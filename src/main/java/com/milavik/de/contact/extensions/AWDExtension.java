package com.milavik.de.contact.extensions;

import com.dstawd.ecomm.IECommUtilShell;
import com.milavik.de.contact.util.StrUtils;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.StringCharacterIterator;

import javax.xml.transform.Result;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXResult;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;
import org.apache.xalan.templates.OutputProperties;
import org.apache.xalan.transformer.TransformerImpl;
import org.apache.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.dom4j.Element;
import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * AWD extension elements for Xalan.<br>
 * <br>
 * <b>Retrieve Values From AWD Environment</b><br>
 * Pulls object values from the current object by name
 * <ul>
 * <li>appValueOf (name)</li>
 * </ul>
 * <b>Retrieve server cache Values</b><br>
 * Pulls server cache object values
 * <ul>
 * <li>cacheValueOf (object_name, expression)</li>
 * </ul>
 * <b>Retrieve values from application config</b><br>
 * Retrieves application config values
 * <ul>
 * <li>appConfigValueOf (path)</li>
 * </ul>
 */
public class AWDExtension
    implements ContentHandler
{

    /**
     * Hard coded full class name
     */
    final static String CLASS_NAME = "com.milavik.de.contact.extensions.AWDExtension";

    /**
     * Receives the SAX events of the extension element's child templates
     */
    private ContentHandler m_Formatter = null;

    /**
     * SAX result wrapping this handler
     */
    private SAXResult m_dr = null;

    /**
     * Text collected by characters()
     */
    private String m_strValue = null;


    /**
     * Logs construction at level 2 only.
     */
    public AWDExtension()
    {
        super();
        if ( DELoader2.getLogger().isOn( 2 ) )
            DELoader2.getLogger().log( 2, CLASS_NAME, "AWDExtension()", "This is a test message" );
    }


    /**
     * Evaluates the function given in the select attribute
     * @param context The context node of the source document with which the <b>XSLProcessorContext</b> was associated
     * @param call The Element wherein the function is being processed
     * @return The result of the evaluation
     * @throws TransformerException
     * @throws IOException
     */
    public final String evalFunction( XSLProcessorContext context, ElemExtensionCall call )
        throws javax.xml.transform.TransformerException , java.io.IOException,
            Exception
    {
        // Stays "" when select is null or empty.
        String t_strRtnString = "";
        String processVariables = "";
        String strSelect = "";

        // Get variable values if processVariables is true.
        processVariables = call.getAttribute( "processVariables" );
        // When processVariables is true, select is evaluated as an attribute value template
        // against the context node. Otherwise the literal attribute text is used.
        if ( StrUtils.checkStringForBoolean( processVariables ) )
        {
            strSelect = call.getAttribute( "select",
            											 context.getContextNode(),
                                   context.getTransformer() );
        }
        else
        {
            strSelect = call.getAttribute( "select" );
        }

        if( DELoader2.getLogger().isOn( 2 ) )
        {
            DELoader2.getLogger().log( 2, CLASS_NAME, "evalFunction()",
                                   "Select: " + strSelect );
        }

        // Child templates are executed even when select is empty, so their side effects always
        // happen.
        parseXSLT( context, call );
        if( strSelect != null && strSelect.length() > 0 )
        {
            IECommUtilShell eCommUtil = DELoader2.getData();
            t_strRtnString = StrUtils.evalFunction( eCommUtil, null, strSelect );
        }
        return t_strRtnString;
    }


    /**
     * Takes select attribute, matches corresponding nodes from the document and returns their value
     * @param context The context node of the source document with which the <b>XSLProcessorContext</b> was associated
     * @param call The Element wherein the function is being processed
     * @return A string with the values from attribute 'select'
     * @throws TransformerException
     * @throws IOException
     */
    public final String valueOf( XSLProcessorContext context, ElemExtensionCall call )
        throws TransformerException , IOException,
            Exception
    {
        // Stays "" when select is null or empty.
        String t_strRtnString = "";
        String strSelect = "";
        String processVariables = "";

        // Get variable values if processVariables is true.
        processVariables = call.getAttribute( "processVariables" );
        if ( StrUtils.checkStringForBoolean( processVariables ) )
        {
            strSelect = call.getAttribute( "select",
            																context.getContextNode(),
            																context.getTransformer() );
        }
        else
        {
            strSelect = call.getAttribute( "select" );
        }

        try
        {
            if( DELoader2.getLogger().isOn( 2 ) )
            {
                DELoader2.getLogger().log( 2, CLASS_NAME, "valueOf()",
                                       "Select: " + strSelect );
            }

            parseXSLT( context, call );
            if( strSelect != null && strSelect.length() > 0 )
            {
                // The source tree must be a DOM Document. A failed cast is rethrown wrapped in a
                // plain Exception.
                Element t_dr = XMLHelpers.getWC3Element( ( Document ) context.getSourceTree() );
                IECommUtilShell eCommUtil = DELoader2.getData();
                t_strRtnString = XMLHelpers.parseExpression( eCommUtil, t_dr, strSelect );
            }
        }
        catch( TransformerException e_te )
        {
            System.out.println( "AWDExtention.valueOf()" );

            if( DELoader2.getLogger().isOn( 8 ) )
            {
                DELoader2.getLogger().log( 8, CLASS_NAME, "valueOf()",
                                       "TransformerException caught: " + e_te.toString() );
            }

            // TransformerException is rethrown wrapped. Every other exception is wrapped in
            // Exception at the next catch.
            throw new TransformerException( e_te );
        }
        catch( Exception e )
        {
            System.out.println( "AWDExtention.valueOf()" );

            if( DELoader2.getLogger().isOn( 8 ) )
            {
                DELoader2.getLogger().log( 8, CLASS_NAME, "valueOf()",
                                       "Exception caught parsing expression: " + e.toString() );
            }

            throw new Exception( e );
        }
        return t_strRtnString;
    }


    /**
     * Retrieves a server cache value by name, optionally using the select expression. Without a name, the
     * select expression is looked up in the NS configuration.
     * @param context The context node of the source document with which the <b>XSLProcessorContext</b> was associated
     * @param call The Element wherein the function is being processed
     * @return The cached value, or an empty string
     * @throws TransformerException
     * @throws IOException
     */
    public final String cacheValueOf( XSLProcessorContext context, ElemExtensionCall call )
        throws TransformerException , IOException
    {
        // Stays "" when neither name nor select is given, and also when a non-transformer
        // exception is swallowed below.
        String t_strRtnString = "";
        String strName = "";
        String strSelect = "";
        String strGlobal = "";
        String processVariables = "";


        // Get variable values if processVariables is true.
        processVariables = call.getAttribute( "processVariables" );
        // All three attributes share one processVariables flag, so they are either all evaluated
        // or all taken literally.
        if ( StrUtils.checkStringForBoolean( processVariables ) )
        {
            strName = call.getAttribute( "name", context.getContextNode( ),
                            context.getTransformer( ) );
            strSelect = call.getAttribute( "select", context.getContextNode( ),
                            context.getTransformer( ) );
            strGlobal = call.getAttribute( "global", context.getContextNode( ),
                            context.getTransformer( ) );
        }
        else
        {
            strName = call.getAttribute( "name" );
            strSelect = call.getAttribute( "select" );
            strGlobal = call.getAttribute( "global" );
        }

        System.out.println( "AWDExtention.cacheValueOf()" );

        try
        {
            boolean bGlobal = false;

            // Read the global flag from the attribute.
            bGlobal = StrUtils.checkStringForBoolean( strGlobal );


            if( DELoader2.getLogger().isOn( 2 ) )
            {
                DELoader2.getLogger().log( 2, CLASS_NAME, "cacheValueOf()",
                                       "Name: " + strName );
            }

            parseXSLT( context, call );

            IECommUtilShell eCommUtil = DELoader2.getData();


            // Lookup order: with name and select, select is applied to the named cache object.
            // With a name alone, the whole cached value is returned. With select alone, the NS
            // configuration is queried.
            if( strName != null && strName.length() > 0 )
            {
                if( strSelect != null && strSelect.length() > 0 )
                {
                    // Substitute any variable values in the select clause
                    strSelect = substituteVariableValues( context, call, strSelect );

                    t_strRtnString = XMLHelpers.getCacheValueOf( eCommUtil, null, strName, strSelect,
                                                                 bGlobal );
                }
                else
                {
                    t_strRtnString = StrUtils.getCacheValueOf( eCommUtil, strName, bGlobal );
                }
            }
            else if( strSelect != null && strSelect.length() > 0 )
            {
                // Substitute any variable values in the select clause
                strSelect = substituteVariableValues( context, call, strSelect );

                t_strRtnString = XMLHelpers.getNSConfigValueOf( eCommUtil, null, strSelect );
            }
        }
        catch( TransformerException e_te )
        {
            System.out.println( "AWDExtention.cacheValueOf()" );

            if( DELoader2.getLogger().isOn( 8 ) )
            {
                DELoader2.getLogger().log( 8, CLASS_NAME, "cacheValueOf()",
                                       "TransformerException caught: " + e_te.toString() );
            }

            throw new TransformerException( e_te );
        }
        catch( Exception e )
        {
            // Only TransformerException propagates. Other exceptions, including IOException, are
            // logged and the method returns whatever value was set before the failure.
            System.out.println( "AWDExtention.cacheValueOf()" );

            if( DELoader2.getLogger().isOn( 8 ) )
            {
                DELoader2.getLogger().log( 8, CLASS_NAME, "cacheValueOf()",
                                       "Exception caught: " + e.toString() );
            }
        }
        return t_strRtnString;
    }


    /**
     * Pulls back information from the AWD Object information in environment.
     * @param context The context node of the source document with which the <b>XSLProcessorContext</b> was associated
     * @param call The Element wherein the function is being processed
     * @return The value for attribute 'name', or an empty string
     * @throws TransformerException
     * @throws IOException
     */
    public final String appValueOf( XSLProcessorContext context, ElemExtensionCall call )
        throws TransformerException , IOException
    {
        String t_strRtnString = "";
        String strName;
        String processVariables = "";

        // Get variable values if processVariables is true.
        processVariables = call.getAttribute( "processVariables" );
        if ( StrUtils.checkStringForBoolean( processVariables ) )
        {
            strName = call.getAttribute( "name", context.getContextNode( ),
                            context.getTransformer( ) );
        }
        else
        {
            strName = call.getAttribute( "name" );
        }
        String t_strSelect = "";
        try
        {
            parseXSLT( context, call );


            if( DELoader2.getLogger().isOn( 2 ) )
            {
                DELoader2.getLogger().log( 2, CLASS_NAME, "appValueOf()",
                                       "Name: " + strName );
            }
            IECommUtilShell eCommUtil = DELoader2.getData();
            t_strRtnString = StrUtils.getAppValueOf( eCommUtil, strName );

            // A null lookup result is normalised to "" so the stylesheet always receives a string.
            if( t_strRtnString == null )
                t_strRtnString = "";
        }

        catch( TransformerException e_te )
        {
            if( DELoader2.getLogger().isOn( 8 ) )
            {
                DELoader2.getLogger().log( 8, CLASS_NAME, "appValueOf()",
                                       "TransformerException caught: " + e_te.toString() );
            }
            // Only TransformerException is caught here. Runtime exceptions from the lookup
            // propagate unchanged.
            throw new TransformerException( e_te );
        }
        return t_strRtnString;

    }


    /**
     * Retrieves the application config value for attribute 'name'.
     * @param context The context node of the source document with which the <b>XSLProcessorContext</b> was associated
     * @param call The Element wherein the function is being processed
     * @return The config value, or an empty string
     * @throws TransformerException
     * @throws IOException
     */
    public final String appConfigValueOf( XSLProcessorContext context, ElemExtensionCall call )
        throws TransformerException , IOException
    {
        String t_strRtnString = "";
        String strName;
        String processVariables = "";

        // Get variable values if processVariables is true.
        processVariables = call.getAttribute( "processVariables" );
        if ( StrUtils.checkStringForBoolean( processVariables ) )
        {
            strName = call.getAttribute( "name", context.getContextNode( ),
                            context.getTransformer( ) );
        }
        else
        {
            strName = call.getAttribute( "name" );
        }
        String t_strSelect = "";
        try
        {
            parseXSLT( context, call );

            if( DELoader2.getLogger().isOn( 2 ) )
            {
                DELoader2.getLogger().log( 2, CLASS_NAME, "appConfigValueOf()",
                                       "Name: " + strName );
            }
            IECommUtilShell eCommUtil = DELoader2.getData();
            // The result is normalised to "" when null. Any exception is wrapped in
            // TransformerException.
            t_strRtnString = StrUtils.getAppConfigValue( eCommUtil, null, strName );
            if( t_strRtnString == null )
                t_strRtnString = "";
        }

        catch( Exception e )
        {
            if( DELoader2.getLogger().isOn( 8 ) )
            {
                DELoader2.getLogger().log( 8, CLASS_NAME, "appConfigValueOf()",
                                       "Exception caught: " + e.toString() );
            }
            throw new TransformerException( e );
        }
        return t_strRtnString;
    }


    /**
     * Retrieves the client config value for attribute 'name'.
     * @param context The context node of the source document with which the <b>XSLProcessorContext</b> was associated
     * @param call The Element wherein the function is being processed
     * @return The config value, or an empty string
     * @throws TransformerException
     * @throws IOException
     */
    public final String clientConfigValueOf( XSLProcessorContext context, ElemExtensionCall call )
        throws TransformerException , IOException
    {
        String t_strRtnString = "";
        String strName;
        String processVariables = "";

        // Get variable values if processVariables is true.
        processVariables = call.getAttribute( "processVariables" );
        if ( StrUtils.checkStringForBoolean( processVariables ) )
        {
            strName = call.getAttribute( "name", context.getContextNode( ),
                            context.getTransformer( ) );
        }
        else
        {
            strName = call.getAttribute( "name" );
        }
        String t_strSelect = "";
        try
        {
            parseXSLT( context, call );
            if( DELoader2.getLogger().isOn( 2 ) )
            {
                DELoader2.getLogger().log( 2, CLASS_NAME, "clientConfigValueOf()",
                                       "Name: " + strName );
            }
            IECommUtilShell eCommUtil = DELoader2.getData();
            // Same contract as appConfigValueOf, but reads the client config.
            t_strRtnString = StrUtils.getClientConfigValue( eCommUtil, null, strName );
            if( t_strRtnString == null )
                t_strRtnString = "";
        }
        catch( Exception e )
        {
            if( DELoader2.getLogger().isOn( 8 ) )
            {
                DELoader2.getLogger().log( 8, CLASS_NAME, "clientConfigValueOf()",
                                       "Exception caught: " + e.toString() );
            }
            throw new TransformerException( e );
        }
        return t_strRtnString;
    }


    /**
     * Executes the child templates of the extension element into the formatter.
     * @param context The context node of the source document with which the <b>XSLProcessorContext</b> was associated
     * @param call The Element wherein the function is being processed
     * @throws TransformerException
     * @throws NumberFormatException
     * @throws IOException
     */
    public final void parseXSLT( XSLProcessorContext context, ElemExtensionCall call )
        throws TransformerException , NumberFormatException , IOException
    {
        // True when an earlier call on this instance already built the formatter. That formatter
        // is reused and its document is not ended again.
        boolean bFormatterExisted = false;
        try
        {
            TransformerImpl transformer = context.getTransformer();
            // The formatter is created once per AWDExtension instance and kept in m_Formatter for
            // later calls.
            if( m_Formatter == null )
                m_Formatter = makeFormatterListener( context, call );
            else
                bFormatterExisted = true;

            // Output of the child templates is sent through m_Formatter, which serialises into
            // this object's ContentHandler methods.
            transformer.executeChildTemplates( call, context.getContextNode(), context.getMode(), m_Formatter );

            // Only end the document when the formatter was created by this call
            if( !bFormatterExisted )
            {
                // endDocument goes only to the formatter made in this call, pairing with the
                // startDocument in makeFormatterListener.
                try
                {
                    if( m_Formatter != null )
                        m_Formatter.endDocument();
                }
                catch( SAXException e )
                {
                    if( DELoader2.getLogger().isOn( 8 ) )
                    {
                        DELoader2.getLogger().log( 8, CLASS_NAME, "parseXSLT()",
                                               "SAXException caught: " + e.toString() );
                    }
                    throw new TransformerException( e );
                }
            }
        }
        catch( TransformerException e_te )
        {
            if( DELoader2.getLogger().isOn( 8 ) )
            {
                DELoader2.getLogger().log( 8, CLASS_NAME, "parseXSLT()",
                                       "TransformerException caught: " + e_te.toString() );
            }
            throw new TransformerException( e_te );
        }
    }


    /**
     * Replaces each $name in the expression with the value of the XSL variable of that name.
     */
    private final String substituteVariableValues( XSLProcessorContext context, ElemExtensionCall call, String strExpr )
        throws TransformerException , NumberFormatException , IOException
    {
        // Example: "a/$x.y/b" with variable x.y set to "5" gives "a/5/b". '.' and '-' count as
        // name characters, so "$x.y" is read as one name.
        StringBuffer t_result = new StringBuffer();
        XPathContext xctxt = context.getTransformer().getXPathContext();
        try
        {
            // The namespace context and current node are pushed so the variable XPath resolves in
            // the scope of the extension element. They are popped in reverse order.
            xctxt.pushNamespaceContext( call );
            int currentNode = xctxt.getCurrentNode();
            xctxt.pushCurrentNodeAndExpression( currentNode, currentNode );

            StringCharacterIterator iter = new StringCharacterIterator( "" );
            int iStart = 0;
            // strExpr is cut after each substituted variable, so every search restarts at the
            // front and iStart stays 0.
            for( int iIndex = strExpr.indexOf( '$' ); iIndex != -1; iIndex = strExpr.indexOf( '$' ) )
            {
                t_result.append( strExpr.substring( iStart, iIndex ) );
                iIndex++;
                String strRest = strExpr.substring( iIndex );
                iter.setText( strRest );

                // Count the characters of the variable name
                int iNameLength = 0;
                // A name runs while characters are digits, upper- or lower-case letters, '_', '.'
                // or '-'. The index check stops the loop at the end of the text. Letters that have
                // no case are not counted.
                for( char c = iter.first(); iter.getIndex() < iter.getEndIndex()
                        && ( Character.isDigit( c ) || Character.isUpperCase( c ) || Character.isLowerCase( c )
                        || c == '_' || c == '.' || c == '-' ); c = iter.next() )
                {
                    iNameLength++;
                }
                String strVarName = strRest.substring( 0, iNameLength );
                XPath t_xpath = new XPath( "$" + strVarName, xctxt.getSAXLocator(),
                                           xctxt.getNamespaceContext(), XPath.SELECT );
                // The variable's XPath result is converted to its string value before it is
                // appended.
                t_result.append( t_xpath.execute( xctxt, context.getContextNode(), call ).toString() );
                strExpr = strExpr.substring( iIndex + iNameLength );
                iStart = 0;
            }
            // Appends any text left after the last variable, or the whole expression when it
            // contains no '$'.
            if( iStart < strExpr.length() )
                t_result.append( strExpr.substring( iStart ) );
        }
        catch( TransformerException e_te )
        {
            // On failure the error is logged and rethrown to the caller.
            String strMsg = "Failed to evaluate expression at line ["
                            + xctxt.getSAXLocator().getLineNumber() + "] : " + e_te.getMessage();
            if( DELoader2.getLogger().isOn( 8 ) )
            {
                DELoader2.getLogger().log( 8, CLASS_NAME, "substituteVariableValues()",
                                       "TransformerException caught: " + strMsg );
            }
            throw e_te;
        }
        finally
        {
            xctxt.popCurrentNodeAndExpression();
            xctxt.popNamespaceContext();
        }

        if( DELoader2.getLogger().isOn( 2 ) )
        {
            DELoader2.getLogger().log( 2, CLASS_NAME, "substituteVariableValues()",
                                   "Converted " + strExpr + " to " + t_result.toString() );
        }
        return t_result.toString();
    }


    /**
     * Each chunk is trimmed before it is appended, so whitespace at chunk edges is dropped.
     * Example: "a " then " b" gives "ab".
     */
    public final void characters( char[] iCharacters , int iStart , int iLength )
    {
        if( DELoader2.getLogger().isOn( 2 ) )
        {
            DELoader2.getLogger().log( 2, CLASS_NAME, "characters()",
                                   "char[]: " + new String( iCharacters ) );
            DELoader2.getLogger().log( 2, CLASS_NAME, "characters()",
                                   "iStart: " + String.valueOf( iStart ) );
            DELoader2.getLogger().log( 2, CLASS_NAME, "characters()",
                                   "iLength: " + String.valueOf( iLength ) );
            DELoader2.getLogger().log( 2, CLASS_NAME, "characters()",
                                   "ch[ iStart ]: " + String.valueOf( iCharacters[ iStart ] ) );
        }

        // m_strValue accumulates across all calls on this instance and is never reset here.
        if( this.m_strValue == null )
            this.m_strValue = ( new String( iCharacters, iStart, iLength ) ).trim();
        else
            this.m_strValue = this.m_strValue + ( new String( iCharacters, iStart, iLength ) ).trim();

        if( DELoader2.getLogger().isOn( 2 ) )
        {
            DELoader2.getLogger().log( 2, CLASS_NAME, "characters()",
                                   "m_strValue: " + this.m_strValue );
        }
    }


    /**
     * The remaining ContentHandler callbacks do nothing. Only characters() keeps anything.
     */
    public final void endDocument()
    {
        return;
    }


    public final void endElement( String namespaceURI , String localName , String qName )
    {
        return;
    }


    public final void endPrefixMapping( String iPrefix )
        throws SAXException
    {
        return;
    }


    public final void ignorableWhitespace( char[] iCharacters , int iStart , int iLength )
    {
        return;
    }


    public final void processingInstruction( String target , String data )
    {
        return;
    }


    public final void setDocumentLocator( Locator locator )
    {
        return;
    }


    public final void skippedEntity( String name )
    {
        return;
    }


    public final void startDocument()
    {
        return;
    }


    public final void startElement( String namespaceURI , String localName , String qName , Attributes atts )
    {
        return;
    }


    public final void startPrefixMapping( String iPrefix , String iURI )
        throws SAXException
    {
        return;
    }


    /**
     * Builds a serialisation handler whose output is written back into this object through a
     * SAXResult.
     */
    private final ContentHandler makeFormatterListener( XSLProcessorContext context, ElemExtensionCall call )
    throws TransformerException ,
            FileNotFoundException
    {
        ContentHandler handler = null;
        try
        {

            // m_dr keeps the SAXResult that wraps this handler.
            m_dr = new SAXResult( this );
            handler = createResultContentHandler( context.getTransformer(), m_dr );

            try
            {
                // startDocument is sent once, here. A SAXException is logged and the handler is
                // still returned.
                if( handler != null )
                    handler.startDocument();
            }
            catch( SAXException e )
            {
                if( DELoader2.getLogger().isOn( 8 ) )
                {
                    DELoader2.getLogger().log( 8, CLASS_NAME, "makeFormatterListener()",
                                           "SAXException caught: " + e.toString() );
                }
            }
        }
        catch( NoSuchMethodException e_nsme )
        {
            if( DELoader2.getLogger().isOn( 8 ) )
            {
                DELoader2.getLogger().log( 8, CLASS_NAME, "makeFormatterListener()",
                                       "NoSuchMethodException caught: " + e_nsme.toString() );
            }
        }
        catch( IllegalAccessException e_iae )
        {
            if( DELoader2.getLogger().isOn( 8 ) )
            {
                DELoader2.getLogger().log( 8, CLASS_NAME, "makeFormatterListener()",
                                       "IllegalAccessException caught: " + e_iae.toString() );
            }
        }
        catch( InvocationTargetException e_ite )
        {
            if( DELoader2.getLogger().isOn( 8 ) )
            {
                DELoader2.getLogger().log( 8, CLASS_NAME, "makeFormatterListener()",
                                       "InvocationTargetException caught: " + e_ite.toString() );
            }
        }
        return handler;
    }


    /**
     * Returns null when transformer is null or neither factory method can be invoked.
     */
    public static final ContentHandler createResultContentHandler( TransformerImpl transformer, Result result )
        throws NoSuchMethodException ,
            IllegalAccessException , InvocationTargetException
    {

        ContentHandler handler = null;

        if( transformer != null )
        {
            OutputProperties props = transformer.getOutputFormat();

            try
            {
                // createSerializationHandler is tried first. createResultContentHandler is used
                // only when the first method does not exist, so this works on Xalan builds that
                // offer either one.
                handler = ( ContentHandler ) callMethod( transformer, "createSerializationHandler", Result.class, OutputProperties.class, result, props );
            }
            catch( NoSuchMethodException e_nsme )
            {
                // Fall back when createSerializationHandler is not available
                handler = ( ContentHandler ) callMethod( transformer, "createResultContentHandler", Result.class, OutputProperties.class, result, props );
            }
        }

        return handler;

    }
    
    /**
     *  Reflection wrapper for transformer methods that may not be available.
     */
    private static final Object callMethod( final TransformerImpl t_impl, String methodName, Class param1Type, Class param2Type, Object arg1, Object arg2 )
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {

        // getMethod finds only public methods, including inherited ones. An exception thrown by
        // the invoked method arrives wrapped in InvocationTargetException.
        Class tc = t_impl.getClass();
        java.lang.reflect.Method method = tc.getMethod( methodName , new Class []{param1Type, param2Type}  );
        return method.invoke( t_impl , new Object [] {arg1 ,arg2}  );
    }

}
