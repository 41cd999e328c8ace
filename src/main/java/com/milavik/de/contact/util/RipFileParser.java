/*
 * Converts a line-based RIP file into a stream of SAX events. parse(InputSource) opens the file
 * and wraps parse(FileReader) in startDocument/endDocument. The read loop classifies each line
 * with getLine and gathers @@KEY and @@LOB name=value pairs into two sorted maps. triggerObjects
 * then turns those pairs into nested folder, case, transaction or source elements. A stack of
 * ACTION codes is pushed at each trigger and popped at each @@END to decide which element to
 * close. The current line, the cursor, the maps and the stack all live in fields, so an instance
 * parses one file at a time and needs its content handler set first.
 */
package com.milavik.de.contact.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Stack;
import java.util.TreeMap;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Reads a RIP file and reports its contents as SAX events.
 */

public class RipFileParser implements XMLReader
{
	/**
	 * Line kinds returned by getLine and switched on in parse; EOF and ERROR end the read loop.
	 */
	private static final int LINETYPE_EOF = 0;
	private static final int LINETYPE_ERROR = 1;
	private static final int LINETYPE_KEY = 2;
	private static final int LINETYPE_LOB = 3;
	private static final int LINETYPE_FILE = 4;
	private static final int LINETYPE_BEGIN = 5;
	private static final int LINETYPE_END = 6;
	private static final int LINETYPE_IMAGE = 7;

	/**
	 * Every emitting method calls this handler, so it must be set through setContentHandler before
	 * parsing.
	 */
	private ContentHandler		m_ContentHandler = null;
	/**
	 * Passed unchanged to every startElement call; nothing in this class adds attributes to it.
	 */
	AttributesImpl        		m_Attribs = new AttributesImpl();
	String   							m_strNameSpaceURI = "";
	
	private BufferedReader 		m_bIn;
	/**
	 * Line last returned by getLine, stored trimmed when it is a directive; doBeginSource also
	 * sends it as element text.
	 */
	private String 				m_strCurLine;
	/**
	 * Counts lines read successfully; it is not incremented at end of file or on a read error.
	 */
	private int 				m_iLine = 0;
	private int 				m_iCurLineType = LINETYPE_EOF;
	private int 				m_idxValue = 0;
	private TreeMap 			m_lobFields = null;
	private TreeMap 			m_keyFields = null;
	//
	//	The file writer
	private PrintStream 		m_psImageFile = null;
	//
	//	Current image file name
	private String 				m_strImageFile = null;
	//
	//	The stack information
	private Stack 				m_BeginStack;
	private boolean 			m_fAtatBegin;

	/**
	 * Builds the maps and stack once; parse clears them, so the same instance can parse files one
	 * after another.
	 */
	public RipFileParser()
	{
		m_lobFields = new TreeMap();
		m_keyFields = new TreeMap();
		m_BeginStack = new Stack();
	}

	public final void parse(FileReader reader) throws IOException, SAXException
	{
		//
		// Clear the parsed data fields
		m_iCurLineType = -1;
		m_lobFields.clear();
		m_keyFields.clear();
		m_idxValue = 0;
		m_iLine = 0;
		//
		// Reset the image file
		m_strImageFile = null;
		m_psImageFile = null;
		//
		// Clear the stack
		m_fAtatBegin = false;
		m_BeginStack.clear();
		try {
			// Wraps the reader with a 32 KB buffer; getLine reads all lines through this field.
			m_bIn = new BufferedReader(reader,32768);
			boolean fReadLine = true;
			// Primes the loop with the first line. A case that has already read a lookahead line
			// sets fReadLine false, so that line is handled on the next pass instead of being
			// skipped.
			m_iCurLineType = getLine();
			while( m_iCurLineType != LINETYPE_EOF && m_iCurLineType != LINETYPE_ERROR )
			{
				fReadLine = true;
            switch( m_iCurLineType )
            {
               // Reads one line ahead. A following LOB or FILE line postpones the trigger so its
               // pairs or file name belong to the same object; otherwise the object is triggered
               // with the lookahead line current.
               case LINETYPE_KEY:
                  readValuePairs(m_keyFields);
						m_iCurLineType = getLine();
						fReadLine = false;
                  if( m_iCurLineType == LINETYPE_LOB || m_iCurLineType == LINETYPE_FILE)
                  {
                  }
                  else
                  	triggerObjects();
                  break;

               // Same lookahead as KEY, but only a following FILE line postpones the trigger.
               case LINETYPE_LOB:
						readValuePairs(m_lobFields);
						m_iCurLineType = getLine();
						fReadLine = false;
						if( m_iCurLineType == LINETYPE_FILE )
						{
						}
                  else
                  	triggerObjects();
                  break;

               // The name is stored and a fileName element sent before triggering, so an "S"
               // object opens that image file.
               case LINETYPE_FILE:
						readFileName();
                  triggerObjects();
                  break;
                     
               // Enables element output and drops LOB pairs gathered earlier; key pairs are kept.
               case LINETYPE_BEGIN:
                  m_fAtatBegin = true;
                  m_lobFields.clear();
                  break;

               case LINETYPE_END:
                  processAtAtEnd();
						//
						// Check for nested rip files
						if( m_BeginStack.isEmpty() )
							m_fAtatBegin = false;
                  break;

               // Non-directive lines are copied verbatim and flushed per line into the open image
               // file, and dropped when none is open.
               case LINETYPE_IMAGE:
						if( m_psImageFile != null ) {
							m_psImageFile.println(m_strCurLine);
							m_psImageFile.flush();
						}
                  break;
            }
            
				if( fReadLine )
					m_iCurLineType = getLine();
			}

			// On a read error only the image stream is closed; open elements stay open.
			if( m_iCurLineType == LINETYPE_ERROR )
				cleanUpParser();
			if( m_iCurLineType == LINETYPE_EOF ) {
				if( m_psImageFile != null )
					m_psImageFile.close();
				// At end of file, a stack that is not empty while m_fAtatBegin is set is reported.
				// The remaining open elements are then closed in reverse order.
				if( !m_BeginStack.isEmpty() ) {
					// Both branches close every still-open element through processAtAtEnd, keeping
					// the SAX output balanced; the flag only decides whether "Error" is printed.
					if( m_fAtatBegin ) {
						//  Error
						System.out.println("Error");
						while( !m_BeginStack.isEmpty() )
							processAtAtEnd();
					} else {
						while( !m_BeginStack.isEmpty() )
							processAtAtEnd();
					}
				}
			}
		} catch (Exception ex) {
			// Any exception ends parsing after closing the image stream and reaches the caller.
			cleanUpParser();
			// Any failure, including one from the content handler or from opening an image file,
			// reaches the caller as a SAXException.
			throw new SAXException(ex);
		}
	}

	public final void parse(InputSource is) throws IOException, SAXException
	{
		// The system id must be a plain file path or a "file:" URL, which is converted to a path.
		String strFileName = is.getSystemId();
		// The XSLT processor hands the file name on as a "file:" URL
		if (strFileName.startsWith("file:"))
			strFileName = new java.io.File(java.net.URI.create(strFileName)).getPath();
		FileReader reader = new FileReader(strFileName);
		try {
	  	// m_ContentHandler must be set before parsing.
	  	m_ContentHandler.startDocument();
		parse(reader);
	  	m_ContentHandler.endDocument();
		} finally {
			// The reader is closed whether parsing finishes or throws.
			reader.close();
		}
	}
	/**
	 * Parsing from a system id string emits no events; only the InputSource and FileReader forms
	 * read anything.
	 */
	public void parse(String systemId)
	{
	}
	
	public final void setContentHandler(ContentHandler handler)
	{
		m_ContentHandler = handler;
	}

	public final ContentHandler getContentHandler()
	{
		return m_ContentHandler;
	}
	
	/**
	 * No features are supported; the feature, property, resolver and handler setters below ignore
	 * their arguments and the getters return false or null.
	 */
	public final boolean getFeature (String name)
	{
		return false;
	}

	public final void setFeature(String name, boolean value)
	{
	}

	public final Object getProperty(String name)
	{
		return null;
	}
	
	public final void setProperty(String name, Object value)
	{

	}

	public final void setEntityResolver(EntityResolver er)
	{
	}

	public final EntityResolver getEntityResolver()
	{
		return null;
	}
	
	public void setDTDHandler(DTDHandler dtdHandler) {}
	public DTDHandler getDTDHandler() { return null; }
	public void setErrorHandler(ErrorHandler errorHandler) {}
	public ErrorHandler getErrorHandler() { return null; }

	/**
	 * close files and do any other needed cleanup
	 **/
	private final void cleanUpParser()
	{
		if (m_psImageFile != null)
			m_psImageFile.close();
	}

	/**
	 * read the line and determine if it is any of the rip type lines
	 **/
	private final int getLine()
	{
		try
		{
			m_strCurLine = m_bIn.readLine();
			// Leading whitespace is removed only from lines that start with "@@", so image lines
			// are copied unchanged.
			if( m_strCurLine == null )
				return LINETYPE_EOF;
			else if( m_strCurLine.trim().startsWith("@@") )
				m_strCurLine = m_strCurLine.trim();
		}
		catch (IOException ex)
		{
			System.out.println("Error reading RIP File");
			return LINETYPE_ERROR;
		}
		m_iLine++;

 		// Check if this line is the @@KEY, @@LOB, @@KEY KEYN=KEYV KEYN=KEYV...
		// @@LOB LOBN=LOBV LOBN=LOBV,LOBN=LOBV....
		// @@BEGIN because these are special cases
		if( m_strCurLine.length() > 2 ) {
			// Reset to -1 for each new line. Lines of two characters or fewer skip this block and
			// count as IMAGE.
			m_idxValue = -1;
			if( m_strCurLine.substring(0,2).equals("@@") ) {
				String strName = m_strCurLine.substring(2).trim();
				if( strName.equals("BEGIN") )
					return LINETYPE_BEGIN;
				else if( strName.equals("END") )
					return LINETYPE_END;
				else if( strName.equals("KEY") ) {
					// A bare "@@KEY" or "@@LOB" has no pairs; a cursor at line end makes
					// readValuePairs store nothing.
					m_idxValue = m_strCurLine.length();
					return LINETYPE_KEY;
				} else if( strName.equals("LOB") ) {
					m_idxValue = m_strCurLine.length();
					return LINETYPE_LOB;
				} else {
					// For "@@KEY A=1" the first space is at 5 and substring(2,5) is "KEY"; the
					// cursor stays at 5, where the pairs begin.
					m_idxValue = m_strCurLine.indexOf(' ');
					if( m_idxValue > 0 ) {
						if( m_strCurLine.substring(2,m_idxValue).equals("KEY") )
							return LINETYPE_KEY;
						else if( m_strCurLine.substring(2,m_idxValue).equals("LOB") )
							return LINETYPE_LOB;
					}
				}
				// For "@@FILE = img.tif" the '=' is at 7 and "FILE " trims to "FILE", leaving the
				// cursor on '=' for readFileName. Any other "@@" line falls through to IMAGE.
				m_idxValue = m_strCurLine.indexOf('=');
				if( m_idxValue > 0 )
					if( m_strCurLine.substring(2,m_idxValue).trim().equals("FILE") )
						return LINETYPE_FILE;
			}
		}
			
		return LINETYPE_IMAGE;
	}

	/**
	 * read the key value pairs on the key or lob lines
	 **/
	private final int readValuePairs(TreeMap strMap) throws Exception
	{
		// Parses comma-separated name=value pairs from the cursor to line end into strMap and
		// always returns 0. For "@@KEY ACTION=F, FOLD=\"A,B\"" it stores ACTION="F" and
		// FOLD="A,B", because quotes protect the comma. Malformed input prints an error and stops,
		// keeping the pairs already stored.
		while( m_idxValue < m_strCurLine.length() )
		{
			eatWhite();
			//	Find the key name
			int x = m_idxValue;
			// Trailing text with no '=' ends the loop without storing anything.
			while( m_idxValue < m_strCurLine.length() && m_strCurLine.charAt(m_idxValue) != '=' )
				m_idxValue++;
			if( m_idxValue < m_strCurLine.length() )
			{
				String strName = m_strCurLine.substring(x,m_idxValue).trim();
				String strValue = "";
				m_idxValue++;
				// A name with '=' at line end ("A=") stores nothing; the cursor is then at line
				// end, which ends the loop.
				if( m_idxValue >= m_strCurLine.length() )
				{
					// Key without a value at the end of the line; nothing is stored
				}
				else
				{
					x = m_idxValue;
					if( m_strCurLine.charAt(m_idxValue) == '"' )
					{
						m_idxValue++;
						x = m_idxValue;
						while( m_idxValue < m_strCurLine.length() && m_strCurLine.charAt(m_idxValue) != '"' )
						{
		                	// A backslash before a quote or a backslash is skipped so the next
		                	// character is taken literally; before any other character it is kept.
		                	if( m_strCurLine.charAt(m_idxValue) == '\\' && m_idxValue+1 < m_strCurLine.length() && ( m_strCurLine.charAt(m_idxValue+1) == '"' || m_strCurLine.charAt(m_idxValue+1) == '\\') )
		                  		m_idxValue++;
							strValue += m_strCurLine.charAt(m_idxValue);
							m_idxValue++;
							// The line ended inside a quoted value without a closing quote.
							if( m_idxValue == m_strCurLine.length() && m_strCurLine.charAt(m_idxValue-1) != '"' )
							{
								System.out.println("Error reading RIP File");
								return 0;
							}
						}
						// Steps past the closing quote.
						m_idxValue++;
					}
					else
					{
						while( m_idxValue < m_strCurLine.length() && m_strCurLine.charAt(m_idxValue) != ',' )
							m_idxValue++;
						// The unquoted value runs to the next comma and keeps trailing spaces:
						// "A=1 ,B=2" gives "1 ".
						strValue = m_strCurLine.substring(x,m_idxValue);
					}

					eatWhite();
					// After a value only spaces then a comma or line end may follow, so "A=\"x\"y"
					// is an error. The increment skips the comma or moves past line end, which
					// ends the loop.
					if( m_idxValue >= m_strCurLine.length() || m_strCurLine.charAt(m_idxValue) == ',' )
					{
						m_idxValue++;
						strMap.put(strName,strValue);
					}
					else
					{
						System.out.println("Error reading RIP File");
						return 0;
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Depending on the rip file type call each of the below handler methods
	 * fill the current information into the XML stream
	 **/
	private final void triggerObjects() throws Exception
	{
		// ACTION selects the element: F folder, C case, W transaction, S source. A missing or
		// unknown ACTION returns before anything is pushed or cleared, so the pairs carry into the
		// next trigger.
		if( m_fAtatBegin )
		{
			String strType = (String)m_keyFields.get("ACTION");
			if( strType == null )
			{
				System.out.println("Error reading RIP File");
				return;
			}
	
			if( strType.equals("F") )
			{
				doBeginFolder();
				checkBeginAndEnd( strType );
			}
			else if( strType.equals("C") )
			{	
				doBeginCase();
				checkBeginAndEnd( strType );
			}
			else if( strType.equals("W") )
			{	
				doBeginTransaction();
				checkBeginAndEnd( strType );
			}
			else if( strType.equals("S") )
			{
				// Opens the file named by the preceding @@FILE line before the source element
				// starts, so the following image lines go into it.
				newImageFile();
				doBeginSource();
				checkBeginAndEnd( strType );
			}
			else
				return;
	
			//	Push the transaction type onto the stack for the @@END
			m_BeginStack.push(strType); 
			m_keyFields.clear();
			m_lobFields.clear();
		}
		else
		{
			// Outside begin mode each helper sees the flag false and emits nothing; only the LOB
			// pairs are discarded below, while key pairs remain.
			doBeginFolder();
			doBeginCase();
			doBeginTransaction();
			doBeginSource();
			doEndSource();
			doEndTransaction();
			doEndCase();
			doEndFolder();
		}
		m_lobFields.clear();
	}

	private final void checkBeginAndEnd(String strType) throws Exception
	{
		// For F, C and W, image lines that follow are read past without being copied, leaving
		// m_iCurLineType at the next directive. For S nothing is consumed, so the loop copies them
		// into the image file.
		if( !strType.equals("S") )
		{
			if( m_iCurLineType == LINETYPE_IMAGE )
			{
				while( m_iCurLineType == LINETYPE_IMAGE )
					m_iCurLineType = getLine();
			}
			if( m_iCurLineType == LINETYPE_BEGIN || m_iCurLineType == LINETYPE_END )
				return;
			else
				getLineType(m_iCurLineType);
		}
		else
		{
			if( m_iCurLineType == LINETYPE_FILE || m_iCurLineType == LINETYPE_IMAGE )
				return;
			else if( m_iCurLineType == LINETYPE_END )
				return;
		}
	}

	/**
	 * Get the line type as a string
	 **/
	private final String getLineType(int iType) throws Exception 
	{
		String strType = null;
		// Maps a line kind to a display label; an unknown code gives null.
		switch( iType )
		{
			case LINETYPE_BEGIN: strType = "@@BEGIN"; break;
			case LINETYPE_END: 	strType = "@@END"; break;
			case LINETYPE_KEY:	strType = "@@KEY"; break;
			case LINETYPE_LOB: 	strType = "@@LOB"; break;
			case LINETYPE_FILE: strType = "@@FILE"; break;
			case LINETYPE_ERROR: strType = "Error"; break;
			case LINETYPE_EOF: 	strType = "End of file"; break;
			case LINETYPE_IMAGE: strType = "Image"; break;
		}	
		return strType;
	}

	private void newImageFile() throws Exception
	{
		// Only one image file is open at a time. PrintStream(String) creates or truncates the
		// named file and throws if it cannot open it. The stored name is cleared so each @@FILE
		// serves one source.
		if( m_psImageFile != null )
			m_psImageFile.close();
		if( m_strImageFile != null )
			m_psImageFile = new PrintStream(m_strImageFile);
		m_strImageFile = null;
	}

	/**
	 * Find the value in the map and also set the xml start and end
	 **/
	public final void applyKeyField( String strKeyName, String strElementName ) throws Exception
	{
		// Emits the element with the key's value only when the key is present. If two aliases such
		// as UNIT and BUSUNIT are both set, two businessArea elements follow each other.
		String strKeyValue = (String)m_keyFields.get(strKeyName);
		if( strKeyValue != null )
		{
			m_ContentHandler.startElement(m_strNameSpaceURI, strElementName, strElementName, m_Attribs);
	  		m_ContentHandler.characters(strKeyValue.toCharArray(), 0, strKeyValue.length());
	  		m_ContentHandler.endElement(m_strNameSpaceURI, strElementName, strElementName);
		}
	}

	/**
	 * Start the XML fieldgroup section and iterate over the lobs
	 **/
	private void addLobs() throws Exception
	{
		java.util.Set lobSet;
		lobSet = m_lobFields.keySet();
		Iterator lobIterator;
		lobIterator = lobSet.iterator();
		// Without LOB pairs no fieldGroup element is emitted; otherwise one field element per
		// pair, in ascending name order.
		if( lobIterator.hasNext() )
		{
			m_ContentHandler.startElement(m_strNameSpaceURI, "fieldGroup", "fieldGroup", m_Attribs);
			while( lobIterator.hasNext() )
			{
				String strName = (String)lobIterator.next(); // Key
				String strValue = (String)m_lobFields.get(strName);

				m_ContentHandler.startElement(m_strNameSpaceURI, "field", "field", m_Attribs);
				m_ContentHandler.startElement(m_strNameSpaceURI, "name", "name", m_Attribs);
		  		m_ContentHandler.characters(strName.toCharArray(), 0, strName.length());
				m_ContentHandler.endElement(m_strNameSpaceURI, "name", "name");
				
				m_ContentHandler.startElement(m_strNameSpaceURI, "value", "value", m_Attribs);
		  		m_ContentHandler.characters(strValue.toCharArray(), 0, strValue.length());
				m_ContentHandler.endElement(m_strNameSpaceURI, "value", "value");
				m_ContentHandler.endElement(m_strNameSpaceURI, "field", "field");
			}
			m_ContentHandler.endElement(m_strNameSpaceURI, "fieldGroup", "fieldGroup");
		}
	}

	private final void doBeginFolder() throws Exception
	{
		if( m_fAtatBegin )
		{
			// The folder element stays open until doEndFolder runs for its @@END. The LOB
			// fieldGroup comes first, then the key fields.
			m_ContentHandler.startElement(m_strNameSpaceURI, "folder", "folder", m_Attribs);
			addLobs();
			applyKeyField("UNIT","businessArea");
			applyKeyField("BUSUNIT","businessArea");
			applyKeyField("FOLDTYPE","folder");
			applyKeyField("FOLD","folder");
		}
	}
	
	private void doBeginCase() throws Exception
	{
		if( m_fAtatBegin )
		{
			m_ContentHandler.startElement(m_strNameSpaceURI, "case", "case", m_Attribs);
			addLobs();
			applyKeyField("UNIT","businessArea");
			applyKeyField("BUSUNIT","businessArea");
			applyKeyField("CASETYPE","workType");
			applyKeyField("WRKT","workType");
			applyKeyField("WRKTYPE","workType");
			applyKeyField("CASE","workType");
			applyKeyField("STATUS","status");
			applyKeyField("STAT","status");
			applyKeyField("QUEUE","queue");
			applyKeyField("QUEU","queue");
		}
	}

	private final void doBeginTransaction() throws Exception
	{
		if( m_fAtatBegin )
		{
			m_ContentHandler.startElement(m_strNameSpaceURI, "transaction", "transaction", m_Attribs);
			addLobs();
			applyKeyField("UNIT","businessArea");
			applyKeyField("BUSUNIT","businessArea");
			applyKeyField("WRKTYPE","workType");
			applyKeyField("WRKT","workType");
			applyKeyField("STATUS","status");
			applyKeyField("STAT","status");
			applyKeyField("QUEUE","queue");
			applyKeyField("QUEU","queue");
		}
	}
	
	private final void doBeginSource() throws Exception
	{
		if( m_fAtatBegin )
		{
			m_ContentHandler.startElement(m_strNameSpaceURI, "source", "source", m_Attribs);
			addLobs();
			applyKeyField("UNIT","businessArea");
			applyKeyField("BUSUNIT","businessArea");
			applyKeyField("SRCTYPE","objectType");
			applyKeyField("OBJT","objectType");
			applyKeyField("^DOC","doc");
			
			// The data text is the current line: the lookahead line read after @@KEY or @@LOB, or
			// the @@FILE line itself when the FILE case triggered.
			m_ContentHandler.startElement(m_strNameSpaceURI, "data", "data", m_Attribs);
			if( m_strCurLine != null )
	  		m_ContentHandler.characters(m_strCurLine.toCharArray(), 0, m_strCurLine.length());
			m_ContentHandler.endElement(m_strNameSpaceURI, "data", "data");
		}
	}

	/**
	 * Check the flag and, if set, close the xml element
	 **/
	private final void doEndFolder() throws Exception
	{
		if( m_fAtatBegin )
			m_ContentHandler.endElement(m_strNameSpaceURI, "folder", "folder");
	}
	private final void doEndCase() throws Exception
	{
		if( m_fAtatBegin )
			m_ContentHandler.endElement(m_strNameSpaceURI, "case", "case");
	}
	private final void doEndTransaction() throws Exception
	{
		if( m_fAtatBegin )
			m_ContentHandler.endElement(m_strNameSpaceURI, "transaction", "transaction");
	}
	private final void doEndSource() throws Exception
	{
		if( m_fAtatBegin )
		{
			m_ContentHandler.endElement(m_strNameSpaceURI, "source", "source");
		}
	}
	
	/**
	 * Find the most recent @@BEGIN and use the type and write the xml for
	 * that type.
	 **/
	public final void processAtAtEnd() throws Exception
	{
		// An @@END with nothing open emits nothing.
		if( m_BeginStack.isEmpty() )
			return;
		String strType = (String)m_BeginStack.pop();
		if( strType == null )
		{
		}
		else if( strType.equals("F") )
			doEndFolder();
		else if( strType.equals("C") )
			doEndCase();
		else if( strType.equals("W") )
			doEndTransaction();
		else if( strType.equals("S") )
			doEndSource();
	}

	/**
	 * Skip spaces
	 **/
	private final void eatWhite()
	{
		// Only space characters are skipped; tabs stay in names and values.
		while( m_idxValue < m_strCurLine.length() && m_strCurLine.charAt(m_idxValue) == ' ')
			m_idxValue++;
	}

	/**
	 * Get the file name from the @@FILE line
	 **/
	private final int readFileName() throws Exception
	{
		// Steps past the '=' that getLine left under the cursor. For "@@FILE = img.tif" the name
		// is "img.tif", emitted at once, ahead of the element that triggerObjects opens.
		m_idxValue++;
		eatWhite();
		m_strImageFile = m_strCurLine.substring(m_idxValue).trim();
		m_ContentHandler.startElement(m_strNameSpaceURI, "fileName", "fileName", m_Attribs);
	  	m_ContentHandler.characters(m_strImageFile.toCharArray(), 0, m_strImageFile.length());
		m_ContentHandler.endElement(m_strNameSpaceURI, "fileName", "fileName");
		return 0;
	}
}
