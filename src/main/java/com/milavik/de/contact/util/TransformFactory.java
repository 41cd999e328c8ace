package com.milavik.de.contact.util;

import com.dstawd.ecomm.IECommUtilShell;
import com.milavik.awddom.DocHelper;
import com.milavik.awddom.tree.DefaultDocument;
import com.milavik.awddom.tree.DefaultElement;
import com.milavik.awddom.tree.DefaultNode;
import com.milavik.deloader.DELoader2;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.apache.xalan.xsltc.trax.TransformerFactoryImpl;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;

/**
 * Class contains cache of XSL document.
 */
public class TransformFactory
{
    final static String CLASS_NAME          = "com.milavik.de.contact.util.TransformFactory";

    final static int TRANSFORM_NORMAL       = 0;
    final static int TRANSFORM_COMPILED     = 1;

    protected String m_strTaskDescr         = null;
    protected boolean m_bCacheXSLFile       = false;
    protected Templates m_translet          = null;
    protected int m_nFactoryType            = TRANSFORM_COMPILED;
    protected Document m_xslDoc             = null;

    private TransformerFactory m_XSLfactory = null;         // Transformer Factory if compile not turned on
    private TransformerFactoryImpl m_XSLTCfactory = null;   // Alternate TransformerFactory if compile turned on

/**
 * Constructs a TransformFactory object for initialization
 */
    public TransformFactory(IECommUtilShell ishell)
    {
        if (DELoader2.getLogger().isOn(2)) {DELoader2.getLogger().log(2,
                                          CLASS_NAME, "TransformFactory()",
                                          "TransformFactory()");}

        try
        {
            String strVal = StrUtils.getInfoConfigValue(ishell, null, "CompiledTemplates");
            // A missing or empty setting keeps the default, TRANSFORM_COMPILED.
            if (strVal != null && strVal.length() > 0)
            {
                if (DELoader2.getLogger().isOn(2))
                    DELoader2.getLogger().log(2, CLASS_NAME, "TransformFactory()",
                                              "CompiledTemplates flag: " + strVal);
                // A value that checkStringForBoolean reads as true selects compiled translets. Any
                // other non-empty value selects the plain factory.
                m_nFactoryType = StrUtils.checkStringForBoolean(strVal)?TRANSFORM_COMPILED:TRANSFORM_NORMAL;
            }

            if (DELoader2.getLogger().isOn(2))
            {
                DELoader2.getLogger().log(2, CLASS_NAME, "TransformFactory()",
                                          "CompiledTemplates: " + (m_nFactoryType==TRANSFORM_NORMAL?"Normal":"Compiled"));
            }
        }
        catch(Exception ex)
        {
            if (DELoader2.getLogger().isOn(8))
                DELoader2.getLogger().log(8, CLASS_NAME, "TransformFactory()",
                                          "Exception caught reading configuration: " + ex.toString());

            // Unlike a missing setting, a failure while reading the configuration falls back to
            // the plain factory.
            m_nFactoryType = TRANSFORM_NORMAL;
        }
    }

/**
 * Initializes the TransformFactory for transformation
 *
 * @return void
 */
    public final void InitFactory()
    {
        // If compile flag is setup, also create the compiling TransformerFactory
        m_XSLfactory = TransformerFactory.newInstance();

        // The plain factory is always created, so the fallback paths always have a factory to use.
        // InitFactory must run before any createTransformer call, or both factories are still
        // null.
        if (m_nFactoryType == TRANSFORM_COMPILED)
        {
            try
            {
                m_XSLTCfactory = new TransformerFactoryImpl();
            }
            catch (TransformerFactoryConfigurationError tfce)
            {
                // Downgrading here keeps createTransformer from ever using the null compiling
                // factory.
                m_nFactoryType = TRANSFORM_NORMAL;
                DELoader2.getLogger().log(8,
                                          CLASS_NAME, "TransformFactory()" + m_strTaskDescr,
                                          "Could not create TransformFactory - turning compile flag off: " + tfce.getMessage());
            }
        }
    }

/**
 * Returns the XSL document
 *
 * @return org.dom4j.Document
 */
    public final Document getXSLDocument() { return m_xslDoc; }

/**
 * Returns the factory type
 *
 * @return long
 */
    public final long getFactoryType() { return m_nFactoryType; }

/**
 * Returns the translet
 *
 * @return javax.xml.transform.Templates
 */
    public final Templates getTranslet() { return m_translet; }

/**
 * Sets whether to cache XSL file or not
 *
 * @param bCache boolean
 * @return void
 */
    public final void setCacheXSLFile(boolean bCache) { m_bCacheXSLFile = bCache; }

/**
 * Sets the task description
 *
 * @param strVal java.lang.String
 * @return void
 */
    public final void setTaskDescription(String strVal) { m_strTaskDescr = strVal; }

/**
 * Sets the factory type
 *
 * @param nType int
 * @return void
 */
    public final void setFactorytype(int nType)
    {
        // Any value other than the two known types is ignored, and the current type is kept.
        if (nType == TRANSFORM_NORMAL || nType == TRANSFORM_COMPILED)
            m_nFactoryType = nType;
    }

/**
 * Creates the transformer using the XSL text specified
 *
 * @param XSLText java.lang.String
 * @return javax.xml.transform.Transformer
 * @throws java.lang.Exception
 */
    public final Transformer createTransformer(String XSLText) throws Exception
    {
        Document xslDoc = DocHelper.parseText(XSLText);
        return createTransformer(xslDoc);
    }

/**
 * Creates the transformer using the XSL document specified
 *
 * @param xslDoc org.dom4j.Document
 * @return javax.xml.transform.Transformer
 * @throws java.lang.Exception
 */
    public final Transformer createTransformer(Document xslDoc) throws Exception
    {
        // If XSL file was not supplied, use an existing one if we have one
        if (xslDoc != null)
        {
            // DefaultDocument wrappers are unwrapped, so m_xslDoc always holds a plain dom4j
            // Document for DocumentSource.
            if (xslDoc instanceof DefaultDocument)
                m_xslDoc = ((DefaultDocument)xslDoc).getdom4jDocument();
            else
                m_xslDoc = xslDoc;
        }

        // Do we have an XSL file?
        if (m_xslDoc != null)
        {
            // Retrieve the source from the xsl
            DocumentSource source = new DocumentSource(m_xslDoc);
            // In compiled mode with a translet already cached, this source is not used.
            return createTransformer(source);
        }
        else
            return null;
    }

/**
 * Creates the translet using the XSL document source specified
 *
 * @param source org.dom4j.io.DocumentSource
 * @return javax.xml.transform.Transformer
 * @throws java.lang.Exception
 */
    public final Transformer createTransformer(DocumentSource source) throws Exception
    {
        Transformer transformer = null;

        // A null source yields a null transformer rather than an exception.
        if (source == null)
            return null;

        // If compile flag not turned on, create the transformer via the TransformerFactory.newInstance() factory
        if (m_nFactoryType == TRANSFORM_NORMAL)            // Compile flag not turned on
            transformer = m_XSLfactory.newTransformer(source);
        else
        {
            try
            {
                // If compile flag is setup, create the translet once
                if (m_XSLTCfactory == null)
                    m_XSLTCfactory = new TransformerFactoryImpl();
                if (m_translet == null)
                    m_translet = m_XSLTCfactory.newTemplates(source);

                // Create the transformer for this transaction
                if (m_translet != null)
                    transformer = m_translet.newTransformer();
            }
            catch (TransformerConfigurationException tce)
            {
                // The translet factory will throw an XSLInvalidAttributeException
                // exception when a stylesheet contains name spaces that the xalan version of the processor
                // is not currently able to compile.
                if (m_nFactoryType == TRANSFORM_COMPILED)
                {
                    DELoader2.getLogger().log(8,
                                              CLASS_NAME, "TransformFactory()" + m_strTaskDescr,
                                              "Transform error encountered - turning compile flag off: " + tce.getMessage());

                    // The switch to NORMAL is permanent for this object until setFactorytype is
                    // called. Because the type is now NORMAL, the recursive call takes the
                    // plain-factory branch and cannot land back in this handler.
                    m_nFactoryType = TRANSFORM_NORMAL;
                    // Clearing the cached translet stops transformNodeToObject(ishell, ...) from
                    // reusing a template that failed to compile.
                    m_translet = null;
                    transformer = createTransformer(source);
                }
                else
                    throw tce;
            }
            catch (Error e) // Will log just in case translet fails for any other reason
            {
                DELoader2.getLogger().log (8,
                                           CLASS_NAME, "TransformFactory()" + m_strTaskDescr,
                                           "Transform error encountered - turning compile flag off: " + e.getMessage());

                if (m_nFactoryType == TRANSFORM_COMPILED)
                {
                    m_nFactoryType = TRANSFORM_NORMAL;
                    // The type is already NORMAL here, so this recursion runs only once. The plain
                    // factory's exception, if any, goes to the caller.
                    transformer = createTransformer(source);
                }
                else
                    throw e;
            }
        }

        return transformer;
    }

/**
 * Transforms the Node and returns the created Object (DOMNode)
 *
 * @param ishell IECommUtilShell
 * @param sXSLToApply java.lang.String
 * @param sourceNode org.dom4j.Element
 * @param destNode org.dom4j.Element
 * @return org.dom4j.Element
 * @throws java.lang.Exception
 */
    public final Element transformNodeToObject(IECommUtilShell ishell,
                                         String sXSLToApply, Element sourceNode, Element destNode) throws Exception
    {
        Transformer transformer = null;
        Document xslDoc = null;
        Element retVal = null;
/*
        This section is used to get the timer reference.
 */
        double dTime = XMLHelpers.timer.getCalcTime();

        // A translet compiled by an earlier call takes precedence. When one is cached, sXSLToApply
        // is never parsed and destNode is transformed with the cached template.
        Object oRef = DELoader2.getData("dom4jtime");

        // Previously compiled XSL?
        if (m_translet != null)
            transformer = m_translet.newTransformer();

        // If we have a valid transformer, simply transform the node
        if (transformer != null)
            retVal = transformNodeToObjectInternal(transformer, destNode);

        // Otherwise try to parse the XSL with the base Xalan parser
        else
        {
            // Parse the XSL document from file or cache
            xslDoc = XMLHelpers.parseWithSAX(ishell, sXSLToApply, sourceNode, m_bCacheXSLFile);

            // Transform the node and return the new node
            if (xslDoc != null)
                retVal = transformNodeToObject(xslDoc, destNode);
        }

        // Timing is recorded only at logger level 1. The "dom4jtime" data must be a Double or
        // null, or the cast throws ClassCastException.
        if( DELoader2.getLogger().isOn( 1 ) )
        {
            // Pass the timer reading to the d4j time.
            DefaultNode.setD4JTime( (Double)oRef, dTime);
        }

        return retVal;
    }

/**
 * Transforms the Node and returns the created Object (DOMNode)
 *
 * @param sb java.lang.StringBuffer
 * @param sourceNode org.dom4j.Element
 * @return org.dom4j.Element
 * @throws java.lang.Exception
 */
    public final Element transformNodeToObject(StringBuffer sb,
                                         Element sourceNode) throws Exception
    {
/*
        This section is used to get the timer reference.
 */
        double dTime = XMLHelpers.timer.getCalcTime();
        Transformer transformer = null;
        Element retVal          = null;

        Object oRef = DELoader2.getData("dom4jtime");

        if (DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2,
                                      CLASS_NAME, "transformNodeToObject()",
                                      "Begin");

        // Get the XSL source from StringBuffer
        Document xslSource = DocHelper.parseText(sb.toString());
        // If parsing returns null, m_xslDoc keeps the stylesheet from the previous call, and that
        // one is applied.
        if (xslSource != null)
        {
            if (xslSource instanceof DefaultDocument)
                m_xslDoc = ((DefaultDocument)xslSource).getdom4jDocument();
            else
                m_xslDoc = xslSource;
        }

        if (m_xslDoc != null)
        {
            // Retrieve the source from the xsl
            DocumentSource source = new DocumentSource(m_xslDoc);

            // Forces a recompile from the stylesheet just parsed. Without this, a translet cached
            // from an earlier stylesheet would be applied.
            m_translet = null;

            // Create the translet for this transaction
            transformer = createTransformer(source);
        }

        // The transformer may be null when no stylesheet has ever been stored. In that case the
        // internal method returns null without transforming.
        retVal = transformNodeToObjectInternal(transformer, sourceNode);

        if( DELoader2.getLogger().isOn( 1 ) )
        {
            // Pass the timer reading to the d4j time.
            DefaultNode.setD4JTime( (Double)oRef, dTime);
        }

        return retVal;
    }

/**
 * Transforms the Node and returns the created Object (DOMNode)
 *
 * @param xslDoc org.dom4j.Document
 * @param sourceNode org.dom4j.Element
 * @return org.dom4j.Element
 * @throws java.lang.Exception
 */
    public final Element transformNodeToObject(Document xslDoc,
                                         Element sourceNode) throws Exception
    {
/*
        This section is used to get the timer reference.
 */
        double dTime = XMLHelpers.timer.getCalcTime();
        Transformer transformer = null;
        Element retVal = null;

        Object oRef = DELoader2.getData("dom4jtime");

        if (DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2,
                                      CLASS_NAME, "transformNodeToObject()",
                                      "Begin");

        // Create the transformer based on the XSL
        if (xslDoc != null)
            transformer = createTransformer(xslDoc);

        // Returns null when no transformer could be built, for example when xslDoc is null and no
        // stylesheet has been stored yet.
        if (transformer != null)
            retVal = transformNodeToObjectInternal(transformer, sourceNode);

        if( DELoader2.getLogger().isOn( 1 ) )
        {
            // Pass the timer reading to the d4j time.
            DefaultNode.setD4JTime( (Double)oRef, dTime);
        }

        return retVal;
    }

    /**
     * Returns the root element of the transform output, or null when the transformer is null or
     * the output is empty. In compiled mode, a failed transform is retried once with the plain
     * factory.
     */
    private final Element transformNodeToObjectInternal(Transformer transformer,
                                         Element sourceNode) throws Exception
    {
        // Use a DocumentResult for the output
        DocumentResult docResult = new DocumentResult();
        Element retVal = null;
        Document retDoc = null;
        Element xmlSource = null;

        if (DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2,
                                      CLASS_NAME, "transformNodeToObjectInternal()",
                                      "Begin");

        // Transform the source into another document
        if (transformer != null)
        {
            if (DELoader2.getLogger().isOn(2))
                DELoader2.getLogger().log(2,
                                          CLASS_NAME, "transformNodeToObjectInternal()",
                                          "transformer != null");

            DocumentSource source = null;

            // DefaultElement wrappers are unwrapped so that DocumentSource receives the underlying
            // dom4j element.
            if (sourceNode instanceof DefaultElement)
                xmlSource = ((DefaultElement)sourceNode).getdom4jElement();
            else
                xmlSource = sourceNode;

            source = new DocumentSource(xmlSource);

            if (DELoader2.getLogger().isOn(2))
                DELoader2.getLogger().log(2,
                                          CLASS_NAME, "transformNodeToObjectInternal()",
                                          "xmlSource");

            try
            {
                // Both TransformerException and Error trigger the fallback, but only while the
                // type is still COMPILED.
                transformer.transform(source, docResult);
            }
            catch (TransformerException tce)
            {
                // The translet factory will throw an XSLInvalidAttributeException
                // exception when a stylesheet contains name spaces that the xalan version of the processor
                // is not currently able to compile.
                if (m_nFactoryType == TRANSFORM_COMPILED)
                {
                    DELoader2.getLogger().log(8,
                                              CLASS_NAME, "TransformFactory()" + m_strTaskDescr,
                                              "Transform error encountered - turning compile flag off: " + tce.getMessage());

                    m_nFactoryType = TRANSFORM_NORMAL;
                    // The translet must be dropped here too, or the next call with a cached
                    // translet would run the failing template again.
                    m_translet = null;

                    // Rebuilds from m_xslDoc, the stylesheet most recently stored by this object,
                    // using the plain factory. A failure in the rebuild or the second transform is
                    // not caught here and propagates.
                    transformer = createTransformer(new DocumentSource(m_xslDoc));

                    // Perform the transform with rebuilt transformer
                    if (transformer != null)
                        transformer.transform(source, docResult);
                }
                else
                {
                    if (DELoader2.getLogger().isOn(8))
                        DELoader2.getLogger().log(8,
                                                  CLASS_NAME, "transformNodeToObjectInternal()",
                                                  "throw tce");
                    // The failing source XML is written to standard output before the exception is
                    // rethrown.
                    System.out.println(sourceNode.asXML());

                    throw tce;
                }
            }
            catch (Error e) // Will catch just in case something goes wrong
            {
                // The translet factory will throw an XSLInvalidAttributeException
                // exception when a stylesheet contains name spaces that the xalan version of the processor
                // is not currently able to compile.
                if (m_nFactoryType == TRANSFORM_COMPILED)
                {
                    DELoader2.getLogger().log(8,
                                              CLASS_NAME, "TransformFactory()" + m_strTaskDescr,
                                              "Transform error encountered - turning compile flag off: " + e.getMessage());

                    // Set to normal
                    m_nFactoryType = TRANSFORM_NORMAL;
                    m_translet = null;

                    // Create the transformer based on the XSL
                    transformer = createTransformer(new DocumentSource(m_xslDoc));

                    // Perform the transform with rebuilt transformer
                    if (transformer != null)
                        transformer.transform(source, docResult);
                }
                else
                {
                    if (DELoader2.getLogger().isOn(8))
                        DELoader2.getLogger().log(8,
                                                  CLASS_NAME, "transformNodeToObjectInternal()",
                                                  "m_nFactoryType == TRANSFORM_COMPILED - throw tce");

                    // In NORMAL mode, the Error is rethrown unchanged.
                    throw e;
                }
            }

            retDoc = docResult.getDocument();
            // An empty transform result leaves retVal null.
            if (retDoc != null)
                retVal = retDoc.getRootElement();
        }

        if (DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(2,
                                      CLASS_NAME, "transformNodeToObjectInternal()",
                                      "End");

        return retVal;
    }
}
