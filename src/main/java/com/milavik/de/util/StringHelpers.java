package com.milavik.de.util;

import com.milavik.de.logging.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * This class provides a set of static methods for various string related
 * routines. Many of these routines are here to provide additional functionality
 * to routines already available through the String class.
 *
 */
public class StringHelpers
{
	/**
	 * A string of zeros for left padding the string starting with the longest.
	 */
	private final static String strZeros = "00000000000000000";

	/**
	 * A string of spaces for right padding the string starting with the longest.
	 */
	private final static String strSpaces = "                        ";

	/**
	 * formatter used with the pad routine to pad numbers with leading commas.
	 */
	final private static DecimalFormat commaFormat = new DecimalFormat( "#,##0" );

	/**
	 * bytesToString converts a byte array to a string. Each byte in the
	 * array is added to the string as a simple conversion.
	 *
	 * @param buf
	 *            The byte array to convert.
	 * @return A string holding the bytes as characters.
	 */
	static public String bytesToString( byte buf[] )
	{
		char cBuf[] = new char[buf.length];
		for ( int index = 0; index < buf.length; index++ )
			cBuf[index] = (char)( buf[index] & 0xFF );
		return( new String( cBuf ) );
	}


	/**
	 * Compare to string objects handle the case of one string is null.
	 *
	 * @param str1
	 *            The first string.
	 * @param str2
	 *            The second string.
	 * @return true if the two strings are equal; false in all other
	 *         conditions.
	 */
	public static boolean cmpStr( final String str1, final String str2 )
	{
		// Two nulls count as equal. Non-null values are trimmed and compared case-sensitively,
		// unlike equals().
		if ( str1 == null )
		{
			if ( str2 == null )
				return( true );
			else
				return( false );
		}
		if ( str2 == null )
			return( false );
		else
			return( str1.trim().equals( str2.trim() ) );
	}


	/**
	 * Count the number of occurances of the character in the string specified.
	 * This routine uses the index of routine and compares the number of times
	 * that the indexof routine returned a match.
	 *
	 * @param str
	 *            The String that might contain the character in question.
	 * @param chr
	 *            The character to check for.
	 * @return the number of times the routine will return the location of the
	 *         character specified.
	 */
	public static int count( final String str, final int chr )
	{
		int cnt = 0;
		// chr is a code point, as taken by String.indexOf(int). An empty string gives 0; null
		// throws.
		int temp = str.indexOf( chr );
		while ( temp != -1 )
		{
			++cnt;
			temp = str.indexOf( chr, temp + 1 );
		}
		return( cnt );
	}


	/**
	 * Convert the string to a double value.
	 *
	 * @param str
	 *            The string value to be converted to double
	 *
	 * @return zero if any exception occurs
	 */
	public static double dblValue( String str ) { return( dblValue( str, 0.0 ) ); }


	/**
	 * Convert the string to a double value.
	 *
	 * @param str
	 *            The string value to be converted to double
	 * @param defaultValue
	 *            The default value to return if the conversion is not valid.
	 *
	 * @return the default value if any exception occurs
	 */
	public static double dblValue( String str, double defaultValue )
	{
		try
		{
			// Null and whitespace-only input give the default; other text is trimmed before
			// parsing.
			if ( isBlank( str ) )
				return( defaultValue );
			return( Double.parseDouble( str.trim() ) );
		}
		catch ( Exception e )
		{
		}
		return( defaultValue );
	}


	/**
	 * Dump is a utility routine to dump a hex dump of a buffer with ASCII
	 * chasers. Each two digit hex code is followed by a space. A new line is
	 * inserted after every 16 bytes, and the last line is padded out to 16.
	 *
	 * @param byte_buf
	 *            The buffer to be dumped.
	 *
	 */
	public static String dump( byte byte_buf[] )
	{
		int loop = 0;
		int ptr = 0;
		int wrk = 0;
		// The capacity is only a size hint and does not limit the output.
		StringBuffer sb = new StringBuffer( byte_buf.length * 5 );
		StringBuffer sb20 = new StringBuffer( 20 );

		for ( ptr = 0; ptr < byte_buf.length; ptr++ )
		{
			wrk = byte_buf[ptr];
			// Bytes are signed; adding 256 maps -1 to 255 so it prints "ff" rather than a negative
			// value.
			if ( wrk < 0 )
				wrk += 256;
			// toHexString gives lowercase digits; zeroPad makes 0x0a print "0a".
			sb.append( zeroPad( Integer.toHexString( wrk ), 2 ) );
			// In the ASCII column only codes 32 to 122 print as themselves, so '{' through '~'
			// show as '.'.
			sb.append( " " );

			// save the ASCII as well
			if ( wrk >= 32 && wrk <= 122 )
				sb20.append( (char)wrk );
			else
				sb20.append( "." );

			// After every 16 bytes the line is finished with four spaces and the ASCII column.
			if ( ++loop == 16 )
			{
				// reset the counter
				loop = 0;
				sb.append( "    " );
				sb.append( sb20 );
				// reset buffer back to 0 characters long
				sb20.setLength( 0 );
				// new line always
				sb.append( "\n" );
			}
		} // end FOR

		if ( loop > 0 )
		{
			// Three spaces per missing byte keep the ASCII column aligned: 5 leftover bytes add 11
			// blanks. Empty input returns "".
			while ( loop++ < 16 )
				sb.append( "   " );
			sb.append( "    " );
			sb.append( sb20 );
			sb.append( "\n" );
		}

		return sb.toString();

	}


	/**
	 * Compare to string objects handle the case of one string is null. The
	 * method does a numeric comparison if both values are numeric and a
	 * character based comparison otherwise.
	 *
	 * @param str1
	 *            The first string.
	 * @param str2
	 *            The second string.
	 * @return true if the two strings are equal; false in all other conditions.
	 */
	public static boolean equals( final String str1, final String str2 )
	{
		if ( null == str1 && null == str2 )
			return( true );
		else if ( null == str1 || null == str2 )
			return( false );
		else
		{
			String temp1 = str1.trim();
			String temp2 = str2.trim();
			// Both trimmed values must parse as int for a numeric match, so " 007" equals "7".
			// Otherwise the text is compared ignoring case. Values outside the int range, such as
			// "2147483648" and "02147483648", compare as text.
			try
			{
				int temp1Value = 0;
				temp1Value = Integer.parseInt( temp1 );
				int temp2Value = 0;
				temp2Value = Integer.parseInt( temp2 );
				return( temp1Value == temp2Value );
			}
			catch ( NumberFormatException e )
			{
				return( temp1.equalsIgnoreCase( temp2 ) );
			}
		}
	}


	/**
	 * This method returns the current value if it is valid, otherwise it returns
	 * the default value. It is a check for a valid value in a way that is short
	 * and convenient to write.
	 *
	 * @param value
	 *            the current value.
	 * @param defaultValue
	 *            the default value.
	 *
	 * @return returns a String containing the value parameter or defaultValue if
	 *         the passed in value is null, empty or blank.
	 */
	public static String getDefValue( final String value, String defaultValue )
	{
		String result = null;

		// Whitespace-only input counts as blank; a non-blank value is returned untrimmed.
		if ( isBlank( value ) )
		{
			result = defaultValue;
		}
		else
		{
			result = value;
		}
		return( result );
	}


	/**
	 * This method determines if the first string is greater than the second
	 * string. The method does a numeric comparison if both values are numeric
	 * and a character based comparison otherwise.
	 *
	 * @param str1
	 *            The first string.
	 * @param str2
	 *            The second string.
	 * @return true if str1 > str2
	 */
	public static boolean greaterThan( final String str1, final String str2 )
	{
		// Null on either side gives false rather than an exception.
		if ( null == str1 || null == str2 )
			return( false );
		else
		{
			String temp1 = str1.trim();
			String temp2 = str2.trim();
			// Numeric when both values parse as int, so "10" > "9". Otherwise String.compareTo is
			// used, which is case-sensitive, and "10a" is not greater than "9a".
			try
			{
				int temp1Value = 0;
				temp1Value = Integer.parseInt( temp1 );
				int temp2Value = 0;
				temp2Value = Integer.parseInt( temp2 );
				return( temp1Value > temp2Value );
			}
			catch ( NumberFormatException e )
			{
				return( temp1.compareTo( temp2 ) > 0 );
			}
		}
	}


	/**
	 * Convert the string to a int value. hex values are supported by prefixing
	 * a 0x before the hex value.
	 *
	 * @param str
	 *            The string value to be converted to int
	 *
	 * @return zero if any exception occurs
	 */
	public static int intValue( String str ) { return( intValue( str, 0 ) ); }


	/**
	 * Convert the string to a int value.
	 *
	 * @param str
	 *            The string value to be converted to int
	 * @param defaultValue
	 *            the value to be returned if the string is null or the
	 *            conversion is found to be wrong.
	 *
	 * @return the default value if any exception occurs
	 */
	public static int intValue( String str, int defaultValue )
	{
		try
		{
			// Input is not trimmed, so " 5" fails and yields the default. Hex is parsed as a
			// signed int, so "0xFFFFFFFF" also yields the default. Null and blank input give the
			// default without throwing.
			if ( isBlank( str ) )
				return( defaultValue );
			else if ( str.startsWith( "0x" ) || str.startsWith( "0X" ) )
				return( Integer.parseInt( str.substring( 2 ), 16 ) );
			else
				return( Integer.parseInt( str ) );
		}
		catch ( Exception e )
		{
		}
		return( defaultValue );
	}


	/**
	 * This method returns true if all of the characters in a string are
	 * whitespace, or if the string is empty, or if null is passed in. The
	 * <code>String.trim()</code> method is used to remove the whitespace.
	 *
	 * @param str
	 *            The String to test.
	 * @return true if the string is null or whitespace.
	 */
	public static boolean isBlank( final String str )
	{
		// The length check comes first to skip trim. trim strips every char up to ' ', not just
		// spaces.
		if ( str == null || str.length() == 0 )
			return( true );

		return( str.trim().length() == 0 );
	}


	/**
	 * This method returns true if a string is empty or null is passed in.
	 *
	 * @param str
	 *            The String to test.
	 * @return true if the string is null or empty.
	 */
	public static boolean isEmpty( final String str )
	{
		return( str == null || str.length() == 0 );
	}


	/**
	 * This method returns true if the string contains any of the values
	 * describing a boolean value as true.
	 *
	 * @param str
	 *            The String to test. This string is in the form of "true" or "t"
	 *            ignoring case. A default value of false is returned.
	 * @return true if the string is true otherwise false.
	 */
	public static boolean isTrue( final String str ) { return( isTrue( str, false ) ); }


	/**
	 * This method returns true if the string contains any of the values
	 * describing a boolean value as true. The value of y, yes, on and 1 are
	 * also checked.
	 *
	 * @param str
	 *            The String to test. This string is in the form of "true" or "t"
	 *            ignoring case.
	 * @param defaultValue
	 *            The value to be returned if the string is blank
	 * @return true if the string is true otherwise false.
	 */
	public static boolean isTrue( final String str, boolean defaultValue )
	{
		if ( isBlank( str ) )
			return ( defaultValue );

		// Compared without trimming, so " yes" is false. "1" must match exactly, so "01" is false.
		return( str.equalsIgnoreCase( "true" ) || str.equalsIgnoreCase( "yes" )
				|| str.equalsIgnoreCase( "t" ) || str.equalsIgnoreCase( "y" ) || str
				.equalsIgnoreCase( "on" ) || str.equals( "1" ) );

	}


	/**
	 * Return the input string right justified within the new string.
	 *
	 * @param str
	 *            The string value to be paded out on the left
	 * @param length
	 *            The minimum length of the resultant string.
	 *
	 * @return A string padded out on the left with spaces.
	 */
	public static String leftPad( String str, int length )
	{
		return( leftPad( str, length, strSpaces ) );
	}


	/**
	 * Return the input string right justified within the new string using the
	 * specified padding string.
	 *
	 * @param str
	 *            The string value to be paded out on the left
	 * @param length
	 *            The minimum length of the resultant string.
	 * @param padding
	 *            The string to be used to pad out the string. Typically the
	 *            only supported values are spaces and zeros. But any combination
	 *            of characters can be used if the primary pad character is in
	 *            the first character.
	 * @return A string padded out on the left with the padding provided.
	 */
	public static String leftPad( String str, int length, final String padding )
	{
		// Null pads like an empty string. A string already at or past the length comes back
		// unchanged, never truncated.
		if ( str == null )
			str = "";
		int str_length = str.length();
		if ( str_length >= length )
			return( str );

		StringBuffer sb = new StringBuffer();
		// The padding is repeated whole and cut to the gap, so it is taken from its start: padding
		// "ab" with a gap of 3 puts "aba" before str.
		while ( sb.length() < length - str_length )
			sb.append( padding );
		sb.setLength( length - str_length );
		sb.append( str );

		return( sb.toString() );
	}


	/**
	 * returns true if the first string is less than the second string.
	 *
	 * @param str1
	 *            The first string
	 * @param str2
	 *            The second string
	 *
	 * @return true if str1 < str2
	 */
	public static boolean lessThan( String str1, String str2 )
	{
		if ( null == str1 || null == str2 )
			return( false );
		else
		{
			String temp1 = str1.trim();
			String temp2 = str2.trim();
			// Same numeric-then-text rule as greaterThan: "9" < "10", but "9a" is not less than
			// "10a".
			try
			{
				int temp1Value = 0;
				temp1Value = Integer.parseInt( temp1 );
				int temp2Value = 0;
				temp2Value = Integer.parseInt( temp2 );
				return( temp1Value < temp2Value );
			}
			catch ( NumberFormatException e )
			{
				return( temp1.compareTo( temp2 ) < 0 );
			}
		}
	}


	/**
	 * Load a string like the string format used for the Java properties into a
	 * Map
	 *
	 * @param str the string containing parms to load in a Map.  These parms will
	 * be in the form PARM=Value each separated by a semi-colon (;) or line feed (\n)
	 * 
	 * @param table the map to load with the parms in the string provided
	 * 
	 * @return the number of parameters that were discovered in the string.<BR>
	 * Usage:  String parmsString = "SAS_device_threshold=10;SASlib_AskForTime=10";<br>
	 * Map map = new HashMap();
	 * int parm_count = StringHelpers.loadMap(parmsString,map);
	 *
	 */

	public static int loadMap(String str, Map table)
	{
		int rc = 0;
		try
		{
			// StringTokenizer drops empty tokens, so ";;a=1\n" yields one entry.
			StringTokenizer st = new StringTokenizer(str,"\n;");
			while (st.hasMoreTokens())
			{
			  String name_value_pair = st.nextToken();
			  // Splits at the first '=', so "a=b=c" stores key "a" with value "b=c". Tokens
			  // without '=' are skipped, and keys and values are not trimmed.
			  int pos = name_value_pair.indexOf('=');
			  if (pos != -1)
			  {
				table.put(name_value_pair.substring(0,pos),name_value_pair.substring(pos+1));
				// Counts every pair found; a repeated key overwrites the earlier value yet still
				// adds one.
				++rc;
			  }
			}
		}
		catch( Exception e)
		{
			// Null input or a failing put is logged, and the count so far is returned.
			Log.getSingleton().log(e,"StringHelpers::loadMap");
		}
		return(rc);
	}


	/**
	 * Return the input decimal int value comma separated and left padded to the
	 * length provided
	 *
	 * @param value
	 *            The int value to be paded out on the left
	 * @param length
	 *            The minimum length of the resultant string.
	 *
	 * @return A string padded out on the left with numeric values separated
	 *         every three dight with a comma.
	 */
	public static String pad( int value, int length )
	{
		// Example: 1234567 padded to 12 gives "   1,234,567". The grouping symbol comes from the
		// default locale.
		synchronized ( commaFormat )
		{
			return( leftPad( commaFormat.format( value ), length ) );
		}
	}


	/**
	 * Return the input string left justified within the new string. The string
	 * is padded using spaces.
	 *
	 * @param str
	 *            The string value to be paded out on the rightt
	 * @param length
	 *            The minimum length of the resultant string.
	 *
	 * @return A string padded out on the right with spaces or values.
	 */
	public static String pad( String str, int length )
	{
		return( rightPad( str, length, strSpaces ) );
	}


	/**
	 * Return the input string left justified within the new string using the
	 * specified padding string.
	 *
	 * @param str
	 *            The string value to be paded out on the right
	 * @param length
	 *            The minimum length of the resultant string.
	 * @param padding
	 *            The string to be used to pad out the string. Typically the
	 *            only supported values are spaces and zeros. But any combination
	 *            of characters can be used if the primary pad character is in
	 *            the first character.
	 *
	 * @return A string padded out on the right with the value provided.
	 */
	public static String rightPad( String str, int length, final String padding )
	{
		// Null becomes "" and is padded to the full length. Other strings already at least that
		// long return unchanged.
		if ( str == null )
			str = "";
		else if ( str.length() >= length )
			return( str );

		StringBuffer sb = new StringBuffer( str );
		while ( sb.length() < length )
			sb.append( padding );
		// Cuts off the surplus of the last padding repeat: "ab" padded to 6 with "xyz" gives
		// "abxyzx".
		return( sb.substring( 0, length ) );
	}


	/**
	 * StringToBytes converts a string to a byte array. Each character in the
	 * string is added to the byte array as a simple conversion.
	 *
	 * @param buf
	 *            The string containing the data the caller wants as a byte
	 *            array.
	 * @return A byte array holding the string. If any exception occurs, a NULL
	 *         pointer is returned.
	 */
	public static byte[] StringToBytes( final String buf )
	{
		try
		{
			int len = buf.length();
			byte bArray[] = new byte[len];
			char cArray[] = new char[len];

			buf.getChars( 0, len, cArray, 0 );
			for ( int index = 0; index < len; index++ )
				bArray[index] = (byte)cArray[index];

			return( bArray );
		}
		catch ( Exception e )
		{
		}
		return( null );
	}


	/**
	 * Return an arrayList of strings from the string provided for a given
	 * separator.
	 *
	 * @param str (in)
	 *            The string to be inserted into the array list.
	 * @param separator (in)
	 *            The single character used to separate values.
	 *
	 * @return ArrayList of Strings
	 */
	public static ArrayList stringToArrayList( String str, String separator ) {
		ArrayList strOut = new ArrayList();
		// Input shorter than 3 characters, or a separator that is not exactly one character, gives
		// an empty list. Adjacent separators keep empty entries: "a,,b" gives "a", "", "b".
		if (( str != null ) && ( separator != null ) && (str.length() >= 3) && (separator.length() == 1)) {
			StringBuffer placeholder = new StringBuffer(str);
			StringBuffer temp = new StringBuffer();
			for (int i = 0; i < placeholder.length(); i++) {
				Character c = new Character(placeholder.charAt(i));
				if (( c.toString().equals(separator) == false ) && (i != (placeholder.length() - 1)))
				{
					temp.append(c);
				}
				else {
					if (( i == (placeholder.length() - 1) ) && ( c.toString().equals(separator) == false )) {
						temp.append(c);
					}
					strOut.add(temp.toString());
					temp.delete(0, placeholder.length()-1);
					if (( i == (placeholder.length() - 1) ) && c.toString().equals(separator)) {
						strOut.add("");
					}
				}
			}
		}
		return strOut;
	}


	/**
	 * Returns a string with all of the leading zeros removed. This is most
	 * often used to make sure we accomodate leading zero with unsgned decimal
	 * strings.
	 *
	 * @param str_value
	 *            The string to inspect and remove leading zeros.
	 * @param leave1Zero
	 *            This routine will not remove the last zero if the value of this
	 *            is true and the string is all zeros or the zeros precede a
	 *            decimal point.
	 * @return The passed string stripped of any leading zeros.
	 */
	public static String stripLeadingZeros( String str_value, boolean leave1Zero )
	{
		// Null throws. A non-zero first character returns the input unchanged, so "-007" keeps its
		// zeros.
		int len = str_value.length();
		int index = 0;
		while ( index < len )
		{
			char ch = str_value.charAt( index );
			if ( ch == '0' )
				++index;
			else if ( ch == '.' )
				break;
			else if ( index == 0 )
				return( str_value );
			else
				return( str_value.substring( index ) );
		}

		// Reached only for all zeros or zeros before '.': "000" gives "" or "0", and "00.5" gives
		// ".5" or "0.5", depending on leave1Zero. "007" gives "7" either way.
		if ( index > 0 && leave1Zero )
			--index;
		return( str_value.substring( index ) );
	}


	public static String strStackTrace(Throwable e)
	{

		 StringWriter sw = new StringWriter();
		 try
		 {
			// A null Throwable throws inside the try, and the method returns "".
			e.printStackTrace( new PrintWriter( sw ) ) ;
		 }
		 catch( Exception ee ) {}
		 return(sw.toString());

	}


	/**
	 * Return Y or N value if the passed in value is TRUE or FALSE.
	 *
	 * @param str
	 *            The string to inspect and provide a Y or N response.
	 * @return The response value based on the value of the parameter.
	 */
	public static String toYN( String str )
	{
		// Blank or null input gives "N".
		if ( isTrue( str ) )
			return( "Y" );
		return( "N" );
	} // end toYN


	/**
	 * This method will remove any leading spaces from the string.
	 * 
	 * @param str
	 *            The string to be modified.
	 * @return The string passed with all leading spaces removed.
	 */
	public static String trimLeft( String str )
	{
		int count = 0;
		// Only ' ' is removed, not tabs or the other whitespace String.trim strips. Null throws.
		for ( int loop = 0; loop < str.length(); loop++ )
		{
			if ( str.charAt( loop ) == ' ' )
				count++;
			else
				break;
		}

		return( str.substring( count ) );
	}


	/**
	 * This method will remove any trailing spaces from the string.
	 * 
	 * @param str
	 *            The string to be modified.
	 * @return The string passed with all trailing spaces removed.
	 */
	public static String trimRight( String str )
	{
		int len = str.length();
		int count = 0;

		// Only ' ' is removed; an all-space string gives "".
		for ( int loop = len - 1; loop >= 0; loop-- )
		{
			if ( str.charAt( loop ) == ' ' )
				count++;
			else
				break;
		}

		return( str.substring( 0, len - count ) );
	}


	/**
	 * This is a verification routine that is explicity looking to see if the
	 * character passed resides in the given string.
	 *
	 * @param chr
	 *            The character we are looking for.
	 * @param str
	 *            The string to be searched for the character.
	 * @return true if the character is located within the str passed.
	 */
	public static boolean verify( final char chr, final String str )
	{
		// A null string gives false rather than an exception.
		if ( str == null )
			return( false );
		return( str.indexOf( chr ) != -1 );
	}


	/**
	 * Return the input string left padded with zeros to the length provided.
	 *
	 * @param str
	 *            The string value to be paded out on the left
	 * @param length
	 *            The minimum length of the resultant string.
	 *
	 * @return A string padded out on the left with zeros.
	 */
	public static String zeroPad( String str, int length )
	{
		// strZeros is repeated as needed, so lengths beyond its 17 characters still work.
		return( leftPad( str, length, strZeros ) );
	}
}
