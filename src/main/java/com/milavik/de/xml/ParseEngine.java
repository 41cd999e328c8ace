/*
 * Parses XML from a file, string, byte stream or character stream into a dom4j tree and returns
 * the root element. Callers reach it through one lazily created shared instance. Each one-argument
 * parseXML builds a fresh SAXReader from createReader, so no reader state is carried between
 * calls. Every overload that also takes a second File, String, InputStream or Reader passes only
 * its first argument on to the matching one-argument overload, so all paths end in the same reader
 * setup and root-element lookup.
 */
package com.milavik.de.xml;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;

import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public
class ParseEngine
{
////////////////////////////////////////////////////////////////////////////////////
// Implementation

private static ParseEngine m_Singleton;

/**
Returns the shared parse engine, creating it on first use.
**/
static public synchronized ParseEngine
getSingleton()
{
	// The method is synchronized, so two threads arriving together cannot both see null here and
	// create two instances.
	if (m_Singleton == null) {
		m_Singleton = new ParseEngine();
		}
	return m_Singleton;
	}

/**
Creates a reader that does not resolve external entities or DTDs.
**/
private static SAXReader
createReader()
{
	SAXReader reader = new SAXReader();
	// All three features are set inside one try block. If the parser rejects the first with a
	// SAXException, the remaining two are never attempted, and the reader is still returned with
	// whatever defaults the parser has.
	try {
		// With these switched off, external general and parameter entities are not resolved and no
		// external DTD is fetched while parsing.
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	} catch (SAXException ex) {
		// the underlying parser does not support these features
		}
	return reader;
	}

public Element
parseXML(File f) throws
	DocumentException,
	MalformedURLException,
	NullPointerException
{
	DocumentFactory factory = DocumentFactory.getInstance();
	org.dom4j.Document doc = factory.createDocument();
	SAXReader reader = createReader();
	Element de = null;
	// The read replaces the document created above. A malformed or empty file surfaces as a
	// DocumentException from the reader, not as a null root.
	doc =  reader.read(f);
	de = doc.getRootElement();
	return de;
	}

public Element
parseXML(String s) throws
	DocumentException,
	MalformedURLException,
	NullPointerException
{
	// The text is wrapped in a StringReader because SAXReader.read(String) treats its argument as
	// a system ID or URL, not as the XML content itself.
	org.dom4j.Document doc = createReader().read(new StringReader(s));
	return doc.getRootElement();
	}

public Element
parseXML(InputStream s) throws
	DocumentException,
	MalformedURLException,
	NullPointerException
{
	DocumentFactory factory = DocumentFactory.getInstance();
	org.dom4j.Document doc = factory.createDocument();
	SAXReader reader = createReader();

	Element de = null;

	// Parses the stream's bytes, so the character encoding comes from the XML declaration or the
	// parser's default.
	doc =  reader.read(s);
	de = doc.getRootElement();

	return de;
	}

public Element
parseXML(Reader s) throws
	DocumentException,
	MalformedURLException,
	NullPointerException
{
	DocumentFactory factory = DocumentFactory.getInstance();
	org.dom4j.Document doc = factory.createDocument();
	SAXReader reader = createReader();

	Element de = null;

	// Characters are already decoded here, so any encoding named in the XML declaration has no
	// effect on how the text is read.
	doc =  reader.read(s);
	de = doc.getRootElement();

	return de;
	}

public Element
parseXML(File f, File xslt) throws
	DocumentException,
	MalformedURLException,
	NullPointerException
{
	// Delegates to parseXML(File) with the same file, so the result equals a plain file parse.
	return parseXML(f);
	}

public Element
parseXML(String s, File xslt) throws
	DocumentException,
	MalformedURLException,
	NullPointerException
{
	return parseXML(s);
	}

public Element
parseXML(InputStream s, File xslt) throws
	DocumentException,
	MalformedURLException,
	NullPointerException
{
	return parseXML(s);
	}

public Element
parseXML(Reader s, File xslt) throws
	DocumentException,
	MalformedURLException,
	NullPointerException
{
	return parseXML(s);
	}

public Element
parseXML(File f, String sheet) throws
	DocumentException,
	MalformedURLException,
	NullPointerException
{
	return parseXML(f);
	}

/**
 * Same delegation pattern as the other two-argument overloads: the string is parsed as XML content
 * through parseXML(String).
 */
public Element
parseXML(String s, String sheet) throws
	DocumentException,
	MalformedURLException,
	NullPointerException
{
	return parseXML(s);
	}

public Element
parseXML(InputStream s, String sheet) throws
	DocumentException,
	MalformedURLException,
	NullPointerException
{
	return parseXML(s);
	}

public Element
parseXML(Reader s, String sheet) throws
	DocumentException,
	MalformedURLException,
	NullPointerException
{
	return parseXML(s);
	}

public Element
parseXML(File f, InputStream sheet) throws
	DocumentException,
	MalformedURLException,
	NullPointerException
{
	return parseXML(f);
	}

public Element
parseXML(String s, InputStream sheet) throws
	DocumentException,
	MalformedURLException,
	NullPointerException
{
	return parseXML(s);
	}

public Element
parseXML(InputStream s, InputStream sheet) throws
	DocumentException,
	MalformedURLException,
	NullPointerException
{
	return parseXML(s);
	}

public Element
parseXML(Reader s, InputStream sheet) throws
	DocumentException,
	MalformedURLException,
	NullPointerException
{
	return parseXML(s);
	}

public Element
parseXML(File f, Reader sheet) throws
	DocumentException,
	MalformedURLException,
	NullPointerException
{
	return parseXML(f);
	}

public Element
parseXML(String s, Reader sheet) throws
	DocumentException,
	MalformedURLException,
	NullPointerException
{
	return parseXML(s);
	}

public Element
parseXML(InputStream s, Reader sheet) throws
	DocumentException,
	MalformedURLException,
	NullPointerException
{
	return parseXML(s);
	}

public Element
parseXML(Reader s, Reader sheet) throws
	DocumentException,
	MalformedURLException,
	NullPointerException
{
	return parseXML(s);
	}
}
