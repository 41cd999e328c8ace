package com.milavik.awddom.tree;

import com.milavik.awddom.Document;
import com.milavik.awddom.Element;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletInputStream;

import org.dom4j.DocumentException;
import org.dom4j.DocumentType;
import org.dom4j.io.HTMLWriter;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.SAXException;

/**
 * <p><code>DefaultDocument</code> is the AWD DOM <i>document</i> implementation.
 * This class extends <code>DefaultBranch</code>, wrapping the methods of a
 * <i>dom4j</i> document and additionally providing for the measurement of method execution time.</p>
 */
public class DefaultDocument extends DefaultBranch implements Document
{
  // ---------------------------------------------------------
  // internal document implementation of wrapped dom4j document
  // ---------------------------------------------------------
  /**
   * The wrapped <i>dom4j</i> document.
   */
  protected org.dom4j.Document defDoc = null;

  /**
   * <p>Creates a new instance using the supplied name.</p>
   *
   * @param  name  A <code>String</code> containing the name to be assigned to the
   *               new document.
   * @see  Document#setName
   */
  public DefaultDocument(String name)
  {
    this(new org.dom4j.tree.DefaultDocument(name));
  }

  /**
   * <p>Creates a new instance using the supplied root element.</p>
   *
   * @param  rootElement  A reference to an <code>Element</code> to be assigned as
   *                      the document's root element.
   * @see  Document#setRootElement(Element)
   */
  public DefaultDocument(Element rootElement)
  {
    this(new org.dom4j.tree.DefaultDocument(rootElement));
  }

  /**
   * <p>Creates a new instance using the supplied document type.</p>
   *
   * @param  docType  A reference to a <code>DocumentType</code> to be assigned to
   *                  the new document.
   * @see  Document#setDocType
   */
  public DefaultDocument(DocumentType docType)
  {
    this(new org.dom4j.tree.DefaultDocument(docType));
  }

  /**
   * <p>Creates a new instance using the supplied root element and document type.</p>
   *
   * @param  rootElement  A reference to an <code>Element</code> to be assigned as
   *                      the document's root element.
   * @param  docType      A reference to a <code>DocumentType</code> to be assigned to
   *                      the new document.
   * @see  Document#setRootElement(Element)
   * @see  Document#setDocType
   */
  public DefaultDocument(Element rootElement, DocumentType docType)
  {
    this(new org.dom4j.tree.DefaultDocument(rootElement, docType));
  }

  /**
   * <p>Creates a new instance using the supplied name, root element, and document type.</p>
   *
   * @param  name         A <code>String</code> containing the name to be assigned to the
   *                      new document.
   * @param  rootElement  A reference to an <code>Element</code> to be assigned as
   *                      the document's root element.
   * @param  docType      A reference to a <code>DocumentType</code> to be assigned to
   *                      the new document.
   * @see  Document#setName
   * @see  Document#setRootElement(Element)
   * @see  Document#setDocType
   */
  public DefaultDocument(String name, Element rootElement, DocumentType docType)
  {
    this(new org.dom4j.tree.DefaultDocument(name, rootElement, docType));
  }

  /**
   * <p>This constructor supports use by APIs that wrap dom4j,
	 * which may need to accept (and later return) document objects derived from
	 * <i>org.dom4j.Document</i> (such as <code>org.dom4j.tree.DefaultDocument</code>).</p>
   *
   * @param defaultDocument An <code>org.dom4j.Document</code> object to be wrapped.
   */
  public DefaultDocument(org.dom4j.Document defaultDocument)
  {
    super(defaultDocument);

    // Every method here checks and uses defDoc, not the superclass state. This constructor stores
    // the reference directly, so the resulting wrapper delegates to the supplied document.
    this.defDoc = defaultDocument;
  }

  /**
   * <p>Adds a comment to this node.</p>
   *
   * @param comment The comment for this node
   * @return this <code>Branch</code> instance
   */
  public org.dom4j.Document addComment(String comment)
  {
    // With no wrapped document, nothing is called, the timing is left unchanged and null is
    // returned, so a null result is the only failure signal here and in the other add methods.
    if (null != this.defDoc)
    {
      double dStartTime = getCalcTime();

      // This returns this wrapper rather than dom4j's own return value, so chained calls keep the
      // timing behaviour.
      this.defDoc.addComment(comment);

      // Only the delegated dom4j call is timed. If that call throws, m_dLastOperTime keeps the
      // previous operation's value.
      m_dLastOperTime = getCalcDelta(dStartTime);

      // return 'this' to indicate success
      return this;
    }
    else
      // indicate the operation failed
      return null;
  }

  /**
   * <p>Creates and adds a <code>DocumentType</code> node to the document.</p>
   *
   * @param elementName   the XML name of the root element
   * @param publicID      the public identifier of the external DTD subset
   * @param systemID      the system identifier of the external DTD subset
   * @return this document instance is returned for method chaining
   * @see DocumentType
   */
  public org.dom4j.Document addDocType(String elementName, String publicID, String systemID)
  {
    if (null != this.defDoc)
    {
      double dStartTime = getCalcTime();

      this.defDoc.addDocType(elementName, publicID, systemID);

      m_dLastOperTime = getCalcDelta(dStartTime);

      // return 'this' to indicate success
      return this;
    }
    else
      // indicate the operation failed
      return null;
  }

  /**
   * <p>Adds a processing instruction with the given target and parameters</p>
   *
   * @param target The target of this processing instruction
   * @param data The map of instruction values for this node
   * @return this <code>Branch</code> instance
   */
  public org.dom4j.Document addProcessingInstruction(String target, Map data)
  {
    if (null != this.defDoc)
    {
      double dStartTime = getCalcTime();

      this.defDoc.addProcessingInstruction(target, data);

      m_dLastOperTime = getCalcDelta(dStartTime);

      // return 'this' to indicate success
      return this;
    }
    else
      // indicate the operation failed
      return null;
  }

  /**
   * <p>Adds a processing instruction with the given target and data</p>
   *
   * @param target The target of this processing instruction
   * @param data The instruction text for this node
   * @return this <code>Branch</code> instance
   */
  public org.dom4j.Document addProcessingInstruction(String target, String data)
  {
    if (null != this.defDoc)
    {
      double dStartTime = getCalcTime();

      this.defDoc.addProcessingInstruction(target, data);

      m_dLastOperTime = getCalcDelta(dStartTime);

      // return 'this' to indicate success
      return this;
    }
    else
      // indicate the operation failed
      return null;
  }

  /**
   * <p>Returns the optional <code>DocumentType</code> node.</p>
   *
   * @return the <code>DocType</code>
   */
  public DocumentType getDocType()
  {
    if (null != this.defDoc)
    {
      double dStartTime = getCalcTime();

      DocumentType docType = this.defDoc.getDocType();

      m_dLastOperTime = getCalcDelta(dStartTime);

      // The DocumentType comes back unwrapped, unlike the root element below.
      return docType;
    }
    else
      return null;
  }

  /**
   * <p>This will return the optional {@link EntityResolver} used during
   * parsing or creating this document.</p>
   *
   * @return the EntityResolver if there is one available or null otherwise
   */
  public EntityResolver getEntityResolver()
  {
    if (null != this.defDoc)
    {
      double dStartTime = getCalcTime();

      EntityResolver entityResolver = this.defDoc.getEntityResolver();

      m_dLastOperTime = getCalcDelta(dStartTime);

      return entityResolver;
    }
    else
      return null;
  }

  /**
   * <p>Returns the root <code>Element</code> for this <code>Document</code>.</p>
   *
   * @return the root element
   */
  public org.dom4j.Element getRootElement()
  {
    if (null != this.defDoc)
    {
      double dStartTime = getCalcTime();

      org.dom4j.Element rootElement = this.defDoc.getRootElement();

      m_dLastOperTime = getCalcDelta(dStartTime);

      // Each call builds a new DefaultElement, so two calls return distinct wrapper objects around
      // the same dom4j element. A missing root yields null rather than a wrapper around null.
      if (rootElement == null)
        return null;
      else
        return new DefaultElement(rootElement);
    }
    else
      return null;
  }

  /**
   * <p>Sets the optional <code>DocumentType</code> used for this document.</p>
   *
   * @param docType the <code>DocType</code> used for this document
   */
  public void setDocType(DocumentType docType)
  {
    // When defDoc is null this setter does nothing, and having no return value it cannot report
    // that.
    if (null != this.defDoc)
    {
      double dStartTime = getCalcTime();

      this.defDoc.setDocType(docType);

      m_dLastOperTime = getCalcDelta(dStartTime);
    }
  }

  /**
   * <p>This will set the optional {@link EntityResolver} used during parsing
   * or creating this document.</p>
   *
   * @param entityResolver The entity resolver to set
   */
  public void setEntityResolver(EntityResolver entityResolver)
  {
    if (null != this.defDoc)
    {
      double dStartTime = getCalcTime();

      this.defDoc.setEntityResolver(entityResolver);

      m_dLastOperTime = getCalcDelta(dStartTime);
    }
  }

  /**
   * <p>Sets the root <code>Element</code> for this document.</p>
   *
   * @param rootElement the root element
   */
  public void setRootElement(org.dom4j.Element rootElement)
  {
    if (null != this.defDoc)
    {
      double dStartTime = getCalcTime();

      // An AWD Element is unwrapped so the dom4j document holds the underlying dom4j node. Any
      // other element is passed through as is.
      if (rootElement instanceof Element)
      {
        this.defDoc.setRootElement(((Element)rootElement).getdom4jElement());
      }
      else
      {
        this.defDoc.setRootElement(rootElement);
      }

      m_dLastOperTime = getCalcDelta(dStartTime);
    }
  }

  /**
   * <p>This will produce an expanded textual representation of this XML document
	 * where entity escapes are expanded (e.g. &gt; -&gt; &amp;gt;).</p>
   *
   * @returns a <code>String</code> containing the expanded XML representation.
	 * <code>null</code> indicates a problem of some sort exists.
   */
	public String asExpandedXML()
	{
		// A null defDoc makes the static helper return null.
		return DefaultDocument.docAsExpandedXML(this.defDoc);
	}

  /**
   * <p>This will produce an expanded textual representation of the supplied
	 * XML document <i>dom4j</i> document object where entity escapes are
	 * expanded (e.g. &gt; -&gt; &amp;gt;).</p>
   *
   * @param doc a reference to a <i>dom4j</i> document object which is to
	 * be returned as an expanded textual representation as described above.
   *
   * @returns a <code>String</code> containing the expanded XML representation.
	 * <code>null</code> indicates a problem of some sort exists.
   */
	public static String docAsExpandedXML(org.dom4j.Document doc)
	{
		// ensure our parameter was supplied to us
		if (null != doc)
		{
			// if possible, obtain and return the expanded textual rep. of root element
			return DefaultElement.elemAsExpandedXML(doc.getRootElement());
		}
		else
			// indicate no result was possible
			return null;
	}

  /**
   * <p>This will produce an <i>expanded</i> textual representation of this (X)HTML document
	 * where all elements represented by empty tags in source text are fully expanded to XML
	 * both entity escapes are expanded (e.g. &gt; -&gt; &amp;gt;).</p>
   *
   * @returns a <code>String</code> containing the 'expanded' versino of the XML representation.
	 * <code>null</code> indicates a problem of some sort exists.
   */
	public String asHTML()
	{
		return DefaultDocument.docAsHTML(this.defDoc);
	}

  /**
   * <p>This will produce an <i>expanded</i> textual representation of the supplied
	 * (X)HTML document <i>dom4j</i> document object where all elements represented by empty tags in source
	 * text are fully expanded to XML both entity escapes are expanded (e.g. &gt; -&gt; &amp;gt;).</p>
   *
   * @param doc a reference to a <i>dom4j</i> document object which is to
	 * be returned as 'expanded' textual representation as described; see above.
   *
   * @returns a <code>String</code> storing the 'expanded' XML representation.
	 * <code>null</code> indicates a problem of some sort exists.
   */
	public static String docAsHTML(org.dom4j.Document doc)
	{
		// ensure our parameter was supplied to us
		if (null != doc)
		{
			// A write failure becomes an unchecked RuntimeException carrying the message prefixed
			// with "asHTML", so callers do not have to handle an IOException.
			try
			{
				ByteArrayOutputStream abuf = new ByteArrayOutputStream();

				// initialize our writer with prettying of result document and suppress XML declaration
				OutputFormat outputFormat = new OutputFormat("  ", true);
				// Trimming drops leading and trailing whitespace in text, and indentation is two
				// spaces with new lines between elements.
				outputFormat.setTrimText(true);
				// Without this the output would begin with an XML declaration, which has no place
				// in HTML.
				outputFormat.setSuppressDeclaration(true);

				// (X)HTML formatting should force empty element expansion by default to ensure that
				// things such a <div/> elements yield <div></div> text representation as expected
				// by that which is sent to all browsers which are not XML-clean.
				outputFormat.setExpandEmptyElements(true);

				// Text characters above 127 are written as numeric character references. For
				// example, é, which is 233, is written as &#233;.
				HTMLWriter docWriter = new HTMLWriter(abuf, outputFormat);

				// HTML is a bit different than XML when it comes to entity representations - escape everything beyond ASCII
				docWriter.setMaximumAllowedCharacter(127);

				// write the XML out to our buffer in the same format found in a document
				docWriter.write(doc);

				// retrieve and return the string representation
				String sDocXml = abuf.toString();

				// Because text above 127 is escaped, the escaped text is plain ASCII when the
				// buffer is decoded with the platform default charset.
				return sDocXml;
			}
			catch (IOException e)
			{
				// indicate the failure by throwing an exception
				throw new RuntimeException("asHTML:IOException while generating textual representation: " + e.getMessage());
			}
		}
		else
			// indicate no result was possible
			return null;
	}

	/**
	 * <p>This <i>static</i> method uses the SAX approach to building the in-memory
	 * <i>dom4j</i> document representation of the given input.</p>
	 *
   * @param inputStream This parameter supplies the servlet input stream which
	 * contains the XML to be parsed and converted to a <i>dom4j</i> document
	 *
   * @returns An AWD DOM <i>document</i> representation derived from the
	 * supplied XML text. A return value of <code>null</code> indicates that no
	 * document instance could be produced.
	 */
	public static com.milavik.awddom.Document readSAX(ServletInputStream inputStream)
			throws org.dom4j.DocumentException
	{
		// base result of our SAX parser - no doc - upon failure
		org.dom4j.Document documentResult = null;

		// obtain an instance of the SAXReader
		SAXReader sReader = new SAXReader();

		// keep request content from pulling in external entities or DTDs
		try
		{
			sReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			sReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (SAXException e)
		{
			// the underlying parser does not support one of these features; continue with what was set
		}

		// we'll only worry about this if all relevant references are non-null
		if (sReader != null)
		{
			// get the SAX document representation of the input stream
			documentResult = sReader.read(inputStream);

			// A parsed document is wrapped through the org.dom4j.Document constructor, so defDoc
			// is set on the result. Parse errors propagate as DocumentException instead of
			// producing null.
			if (documentResult == null)
				return null;
			else
				return new DefaultDocument(documentResult);
		}
		else
			// indicate our inability to obtain a result even if exception doesn't occur
			return null;
	}

  /**
   * <p>Returns only the <i>dom4j</i> document object encapsulated by this object.</p>
   *
   * @return the <i>dom4j</i> <code>Document</code> object encapsulated by this object. 
   */
  public org.dom4j.Document getdom4jDocument()
  {
    // if our wrapped document is an instance of our wrapper, recursively get our document
    if (this.defDoc instanceof DefaultDocument)
    {
      // A wrapper may wrap another DefaultDocument. Recursion returns the innermost non-wrapper
      // document, or null if that level holds none.
      return ((DefaultDocument)this.defDoc).getdom4jDocument();
    }
    else
    {
      return this.defDoc;
    }
  }

  /**
	 * <p>Returns <code>true</code> when obj is equal, and <code>false</code> otherwise. Overrides the default implementation of the <code>equals()</code> method.</p>
   *
   * @param obj The document which must be checked for equality.
   * @return true if this document equals the parameter document, and false otherwise.
   */
  public boolean equals(Object obj)
  {
		// handle the case of a null object reference by indicating we are never equal to it
		if (null == obj)
		{
			return false;
		}
		else
		{
			// handle the case of unmatching null references properly
			if (null == this.defDoc)
				return this == obj;

			// we will be equal only if our document reference is equal to the supplied object reference
			if (obj instanceof DefaultDocument)
				return this.defDoc.equals(((DefaultDocument)obj).getdom4jDocument());
			else
				return this.defDoc.equals(obj);
		}
  }
}
