/*
 * Applies a configured XSL transform to part of an XML element tree and writes the result under,
 * or in place of, a target element. restore splits a delimited configuration string into a source
 * path, a target path, a copy-or-replace mode and the XSL text, then compiles the XSL once through
 * the TransformFactory into m_xslDoc. execute resolves source and target against the input
 * element, creates the target if it is missing, runs the transform and attaches the result. The
 * factory and the cached XSL document are shared between the two calls, and execute does nothing
 * until restore has set the XSL text.
 */
package com.milavik.de.contact.tasks;

import com.milavik.de.ReturnCode;
import com.milavik.de.contact.util.StrUtils;
import com.milavik.de.contact.util.TransformFactory;
import com.milavik.de.contact.util.XMLHelpers;
import com.milavik.deloader.DELoader2;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.dom4j.Document;
import org.dom4j.Element;

public class TransformNode
    extends ComponentBase
{

  private static final long serialVersionUID = 1L;
  static final String CLASS_NAME = "com.milavik.de.contact.tasks.TransformNode"; //$NON-NLS-1$

  /**
   * The two modes m_strCopyReplaceFlag may hold; restore picks one from a "[Copy]" or "[Replace]"
   * marker after the target path.
   */
  static final String COPY_VALUE = "Copy"; //$NON-NLS-1$
  static final String REPLACE_VALUE = "Replace"; //$NON-NLS-1$

  /**
   * Source and target are expressions expanded by XMLHelpers.parseExpression on each execute; an
   * expanded value of "." means the input element itself.
   */
  private String m_strSource = ""; //$NON-NLS-1$
  private String m_strTarget = ""; //$NON-NLS-1$

  /**
   * Stays Copy unless restore finds a marker, and keeps its last value if a later restore has
   * none.
   */
  private String m_strCopyReplaceFlag = COPY_VALUE;

  private String m_strXSL = ""; //$NON-NLS-1$
  private TransformFactory m_factory = null;
  /**
   * Makes setTaskDescription run only once per instance, on the first execute that reaches the
   * factory.
   */
  private boolean m_fSetName = false;

  /**
   * Compiled XSL cache, filled by restore or by the first execute that finds it null, then reused
   * for every later transform.
   */
  private Document m_xslDoc = null;

  /**
   *
   * Constructor
   */
  public TransformNode()
	{
  	super();

  	m_strName = "TransformNode"; //$NON-NLS-1$

  	// Create Factory
  	m_factory = new TransformFactory( DELoader2.getData() );

  	// This factory is built from DELoader2.getData(); execute falls back to one built from m_eus
  	// only if this field is null.
  	if( m_factory != null )
		{
  	    m_factory.InitFactory();
		}
	}

  /**
  * execute
  * This function will execute this node.
  *
  * Parameters:
  * @param <I>inputNode</I> Root context node
  *
  * Gets:
  *  None
  *
  * Returns:
  *
  *   ReturnCode
  */
	public final ReturnCode execute(
			Element 	inputNode)
	{
		// Declare Variables
		ReturnCode 	result;
		String			strSource;
		String			strTarget;
		Element 		nodeSource;
		Element 		nodeTarget;

		nodeSource = null;
		nodeTarget = null;

		// Instantiate Variables
		result = new ReturnCode( "TransformNode" ); //$NON-NLS-1$

		// Process Method
		if( DELoader2.getLogger().isOn( 2 ) )
		{
			DELoader2.getLogger().log( 2, CLASS_NAME, "execute()", //$NON-NLS-1$
							"SourceNode: " + m_strSource); //$NON-NLS-1$
			
			DELoader2.getLogger().log( 2, CLASS_NAME, "execute()", //$NON-NLS-1$
							"TargetNode: " + m_strTarget); //$NON-NLS-1$
		}

		// An empty XSL means restore never supplied one, so the call reports success (code 0) and
		// leaves the tree untouched.
		if( m_strXSL.length() == 0 )
		{
			result.setCode( 0 );
			result.setDescription( "TransformNode Exiting - No transform applied!" ); //$NON-NLS-1$

			return result;
		}

		// Parse Nodes
		try
		{
		 	// Both expressions are expanded against inputNode before any lookup; a failure in
		 	// either returns code 999.
		 	strSource = XMLHelpers.parseExpression( m_eus, inputNode, m_strSource );
		 	strTarget = XMLHelpers.parseExpression( m_eus, inputNode, m_strTarget );
		}
		catch( Exception e )
		{
			if( DELoader2.getLogger().isOn( 8 ) )
			{
				DELoader2.getLogger().log( 8, CLASS_NAME, "execute()", //$NON-NLS-1$
								"Exception caught parsing expression: " +  e.toString() ); //$NON-NLS-1$
			}

		 	result.setCode( 999 );
		 	result.setDescription( "Exception caught parsing expression: " + e.toString() ); //$NON-NLS-1$

	 		return result;
		}

		// Identify the source node
		if ( strSource.compareTo(".") == 0 ) {  //$NON-NLS-1$
			nodeSource = inputNode;
		}
		else {
			// dom4j XPath lookup relative to inputNode; it yields null when nothing matches, which
			// later selects code 1 or 2.
			nodeSource = (Element) inputNode.selectSingleNode(  strSource );
		}

		// Identify the target node
		if ( strTarget.compareTo(".") == 0 ) {  //$NON-NLS-1$
			nodeTarget = inputNode;
		}
		else {
			nodeTarget = (Element) inputNode.selectSingleNode( strTarget );
		}

		if( DELoader2.getLogger().isOn( 2 ) )
		{
			DELoader2.getLogger().log( 2, CLASS_NAME, "execute()", //$NON-NLS-1$
							"Before XMLHelpers.createTargetPath()"); //$NON-NLS-1$
		}


		// Create Target Path if Necessary
		if( ( nodeSource != null ) &&
				( nodeTarget == null ) )
		{
		 	// The target is created only when the source exists, so a missing source still reports
		 	// code 1, not a new empty target.
		 	nodeTarget = XMLHelpers.createTargetPath( inputNode, strTarget, false, true );
		}

		// Codes set below: 0 success, 3 null transform result, 4 no factory, 998 transform or
		// other failure; the else branch gives 1 for no source, 2 when the target could not be
		// found or created.
		if( ( nodeSource != null ) &&
				( nodeTarget != null ) )
		{

			if( DELoader2.getLogger().isOn( 2 ) )
			{
				DELoader2.getLogger().log( 2, CLASS_NAME, "execute()", //$NON-NLS-1$
								"( ( nodeSource != null ) && ( nodeTarget != null ) )"); //$NON-NLS-1$
			}


			Element nodeRoot = null;

			try
			{
				// Get Factory Reference
				if ( m_factory == null )  {
		
					if( DELoader2.getLogger().isOn( 2 ) )
					{
						DELoader2.getLogger().log( 2, CLASS_NAME, "execute()", //$NON-NLS-1$
										"m_factory == null"); //$NON-NLS-1$
					}


					// Fallback factory uses m_eus rather than DELoader2.getData() as in the
					// constructor.
					m_factory  = new TransformFactory( m_eus );

					if( m_factory != null )
					{
						m_factory.InitFactory();
					}
				}

				if( m_factory != null )
				{
					if( m_fSetName == false )
					{
			    	    m_factory.setTaskDescription( getJobName() + ":" + m_strName ); //$NON-NLS-1$
			    	    m_fSetName = true;
					}
			    
					if( DELoader2.getLogger().isOn( 2 ) )
					{
						DELoader2.getLogger().log( 2, CLASS_NAME, "execute()", //$NON-NLS-1$
										"Before XMLHelpers.transformNodeToObject()"); //$NON-NLS-1$
					}

			    // Transform Object to Node
			    if ( m_xslDoc == null ) {
			        // Compiling here only happens when restore did not leave a compiled document,
			        // for example because its compile threw.
			        m_factory.createTransformer( m_strXSL );
		        	m_xslDoc = m_factory.getXSLDocument();
		        	nodeRoot = m_factory.transformNodeToObject(
		        		m_xslDoc,
		        		nodeSource );
			    }
			    else {
		     		nodeRoot = m_factory.transformNodeToObject(
		    				m_xslDoc,
		    				nodeSource );
		        }
				}
				else
				{
					// Could not create factory
					result.setCode( 4 );
		    		result.setDescription( "Could not create Transform Factory!" ); //$NON-NLS-1$

		    		return result;
				}

				// Check for Root
				if( nodeRoot != null )
				{
					// Replace on the input element itself rewrites it in place (content,
					// attributes, name), so the reference the caller passed now holds the result.
					if ( m_strCopyReplaceFlag.compareTo( REPLACE_VALUE ) == 0 ) {
						if ( nodeTarget == inputNode ) {
							inputNode.clearContent();
							inputNode.setContent( nodeRoot.content() );
							inputNode.setAttributes( nodeRoot.attributes() );
							inputNode.setName( nodeRoot.getName() );
						}
						else {
							// Replace the node
							XMLHelpers.replaceNode( nodeTarget, nodeRoot.createCopy() );
						}
					}
					else {
						// Add and Attach Source Node to Target Node
						nodeTarget.add( nodeRoot.createCopy() );
					}

					result.setCode( 0 );
		    		result.setDescription( "TransformNode Succeeded" ); //$NON-NLS-1$
		    		
	    		}
				else
				{
					// Setup Root Not Found Code
					result.setCode( 3 );
		    		result.setDescription( "Transform nodeRoot is NULL" ); //$NON-NLS-1$
				}
			}
			catch( TransformerConfigurationException e )
			{
				// This handler must precede the TransformerException one because it is a subclass;
				// its log also records the XSL text.
				if( DELoader2.getLogger().isOn( 8 ) )
				{
					DELoader2.getLogger().log( 8, CLASS_NAME, "execute()", //$NON-NLS-1$
									"TransformerConfigurationException caught: " + e.getMessage()); //$NON-NLS-1$

					DELoader2.getLogger().log( 8, CLASS_NAME, "execute()", //$NON-NLS-1$
									"Cause: " + e.getCause() ); //$NON-NLS-1$

					DELoader2.getLogger().log( 8, CLASS_NAME, "execute()", //$NON-NLS-1$
									"Location: " + e.getLocationAsString() ); //$NON-NLS-1$

					DELoader2.getLogger().log( 8, CLASS_NAME, "execute()", //$NON-NLS-1$
									"Config: " + m_strXSL ); //$NON-NLS-1$
				}

				result.setCode( 998 );
	    		result.setDescription( "TransformerConfigurationException: " + e.getMessage() ); //$NON-NLS-1$
			}
			catch( TransformerException e )
			{
				if( DELoader2.getLogger().isOn( 8 ) )
				{
					DELoader2.getLogger().log( 8, CLASS_NAME, "execute()", //$NON-NLS-1$
									"TransformerException caught: " + e.toString() ); //$NON-NLS-1$
				}

				result.setCode( 998 );
	    		result.setDescription( e.toString() );
			}
			catch( Exception e )
			{
				if( DELoader2.getLogger().isOn( 8 ) )
		    	{
					DELoader2.getLogger().log( 8, CLASS_NAME, "execute()", //$NON-NLS-1$
									"Exception caught: " + e.toString() ); //$NON-NLS-1$
		    	}

				// Any other failure in the transform block also yields 998, with the exception
				// text as description.
				result.setCode( 998 );
	    		result.setDescription( "Exception caught: " + e.toString() ); //$NON-NLS-1$
			}
		}
		else
		{
			if( nodeSource == null )
			{
				// Setup Source Not Found Code
				result.setCode( 1 );
		    	result.setDescription( "Source Node not found" ); //$NON-NLS-1$
			}
			else
			{
				// Setup Target Not Found Code
				result.setCode( 2 );
		    	result.setDescription( "Target Node not found" ); //$NON-NLS-1$
			}
		}

    	return result;
	}

	/**
	 * This is the RESTOREconfig method for the TransformNode
	 * for Data Extractor.
	 *
	 * @param config
	 */
  public final void restore( String config )
	{
		// Declare Variables
  	int 			loop;
  	int 			charCount;
  	int 			targetStart;
  	String	 	delimiterAlternateValue;
  	boolean 	copyReplaceSpecified = false;
  	boolean 	useAlternateDelimiter = false;
  	boolean 	delimeterFound = false;

  	// Calculate String Length
  	charCount = config.length();

  	// Determine Whether Alternate Delimiter is In Use
		try
		{
			// A true TransformNodeMultiDelimiter setting switches to the alternate delimiter set;
			// a read error only logs and keeps the standard set.
			delimiterAlternateValue = StrUtils.getInfoConfigValue( m_eus, null, "TransformNodeMultiDelimiter" ); //$NON-NLS-1$

			if ( ( delimiterAlternateValue != null ) &&
					( delimiterAlternateValue.length() > 0 ) ) {
				useAlternateDelimiter = StrUtils.checkStringForBoolean( delimiterAlternateValue );
			}
		}
  	catch( Exception e )
  	{
  		if( DELoader2.getLogger().isOn( 8 ) )
			{
  			DELoader2.getLogger().log( 8, CLASS_NAME, "restore()", //$NON-NLS-1$
  							"Exception caught reading configuration param: TransformNodeMultiDelimiter " + e.toString() ); //$NON-NLS-1$
			}
  	}

	  // An empty config leaves every field unchanged and compiles nothing.
	  if ( charCount > 0 )
	  {
	    // A trailing NUL or U+FFFD (65533) character is removed before scanning, so it cannot
	    // become part of the XSL.
	    char tempChar = 0;

	    targetStart = 0;
	    delimeterFound = false;
	    copyReplaceSpecified = false;

			// Terminate String
	    tempChar = config.charAt( charCount - 1 );

	    // Check for terminating NULL...
	    if ( ( tempChar == 0 ) ||
	    		( tempChar == (char)65533 ) )
	    {
	    	// Found a NULL at the end of the string...strip it off...
	    	config = config.substring( 0, charCount - 1 );
	    	charCount = config.length();
	    }

	    // Splits on the first two delimiters, e.g. "Src?Tgt[Replace]?<xsl/>": '?' at 3 gives
	    // source "Src" and targetStart 4; '?' at 16 finds '[' at 7, so target "Tgt", mode Replace,
	    // XSL "<xsl/>".
	    for( loop = 0 ; loop < charCount ; loop++ )
	    {
	    	// Declare Variables
	    	boolean compareFlag1 = false;
	    	boolean compareFlag2 = false;
	    	boolean compareResult = false;

		    // Compare Chars to Delimiter characters
		    compareFlag1 = ( ( !useAlternateDelimiter ) &&
                         ( ( config.charAt( loop) == 199 ) || ( config.charAt( loop ) == '?' ) ) );
		  
	    compareFlag2 = ( ( useAlternateDelimiter ) &&
                       ( ( config.charAt( loop ) == '\u00c7' ) ||
	                       ( config.charAt( loop ) == '?' ) ||
	                       ( config.charAt( loop ) == '*' ) ) );

	    compareResult = compareFlag1 || compareFlag2;
	     
	      if ( compareResult ) {
				// A second delimiter ends the target; the first one is handled below by setting
				// the source.
				if ( delimeterFound == true )
				{
  				// Determine if the target has [Copy] OR [Replace] encoded with the target
  				for ( int subFlag = targetStart ; subFlag < loop ; subFlag++ )
  				{
  				  // Only the first marker in the target span counts; the target ends just before
  				  // it and any text between marker and delimiter is dropped.
  				  if ( ( config.charAt( subFlag ) == '[' ) &&
	    						( config.charAt( subFlag + 1 ) == 'R' ) &&
	    						( config.charAt( subFlag + 2 ) == 'e' ) &&
	    						( config.charAt( subFlag + 3 ) == 'p' ) &&
	    						( config.charAt( subFlag + 4 ) == 'l' ) &&
	    						( config.charAt( subFlag + 5 ) == 'a' ) &&
	    						( config.charAt( subFlag + 6 ) == 'c' ) &&
	    						( config.charAt( subFlag + 7 ) == 'e' ) &&
	    						( config.charAt( subFlag + 8 ) == ']' ) )
	    			{
	    		 		m_strCopyReplaceFlag = REPLACE_VALUE;
	    		 		m_strTarget = config.substring( targetStart, subFlag );
	    		 		copyReplaceSpecified = true;

	    		 		break;
	    			}
	    			else if ( ( config.charAt( subFlag ) == '[' ) &&
	    						( config.charAt( subFlag + 1 ) == 'C' ) &&
	    						( config.charAt( subFlag + 2 ) == 'o' ) &&
	    						( config.charAt( subFlag + 3 ) == 'p' ) &&
	    						( config.charAt( subFlag + 4 ) == 'y' ) &&
	    						( config.charAt( subFlag + 5 ) == ']' ) )
	    			{
	    		 		m_strCopyReplaceFlag = COPY_VALUE;
	    		 		m_strTarget = config.substring( targetStart, subFlag );
	    		 		copyReplaceSpecified = true;

	    		 		break;
	    			}
	    		}

				// With no marker the whole span up to the delimiter is the target and the mode is
				// left as it was.
				if ( copyReplaceSpecified == false ) {
					// Extract the Target
					m_strTarget = config.substring( targetStart, loop );
				}

				// Extract the XSL
				m_strXSL = config.substring( loop + 1 );

				// Scanning stops at the second delimiter, so the XSL text may itself contain
				// delimiter characters such as the '?' in "<?xml".
				break;
				}

    				// With a single delimiter only the source changes; target and XSL keep their
    				// previous values.
    				m_strSource = config.substring( 0, loop );

    				// Target starts after the first delimiter
    				targetStart = loop + 1;
    				delimeterFound = true;
	    	}
	    }
		    
			// Compiles the XSL up front so execute can reuse m_xslDoc; a failure is only logged,
			// and m_xslDoc keeps its earlier value, so if it is null execute compiles again.
			try {
				if( DELoader2.getLogger().isOn( 64 ) )
				{
	          DELoader2.getLogger().log( 64, CLASS_NAME, "restore()", //$NON-NLS-1$
									"Compiling Transform"); //$NON-NLS-1$
				}
				m_factory.createTransformer( m_strXSL );
	      m_xslDoc = m_factory.getXSLDocument();
			} 
			catch( Exception e ) 
			{
				if( DELoader2.getLogger().isOn( 8 ) )
		    	{
					DELoader2.getLogger().log( 8, CLASS_NAME, "restore()", //$NON-NLS-1$
									"Exception caught: " + e.toString() ); //$NON-NLS-1$
					DELoader2.getLogger().log( 8, CLASS_NAME, "restore()", //$NON-NLS-1$
									"Config: " + m_strXSL ); //$NON-NLS-1$
		    	}
			} 
  }

	}

}
