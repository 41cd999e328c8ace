package com.milavik.de.contact.util;

//----------------------------------------------------------------------
// Name checks for text that becomes an XML element or attribute name.
//----------------------------------------------------------------------
public class Naming
{

//-----------------------------------------------------------------------
// True when strName can be used as an element or attribute name and as a
// step of an XPath: a letter or '_' first, then letters, digits, '.',
// '-' and '_'. No ':' since there are no namespace prefixes to resolve.
//-----------------------------------------------------------------------
public static boolean isName(String strName)
{
	if (strName == null || strName.length() == 0)
		return false;

	char cChar = strName.charAt(0);
	if (!Character.isLetter(cChar) && cChar != '_')
		return false;

	for (int i = 1; i < strName.length(); i++)
	{
		cChar = strName.charAt(i);
		if (!Character.isLetterOrDigit(cChar) && cChar != '.' && cChar != '-' && cChar != '_'
			&& Character.getType(cChar) != Character.NON_SPACING_MARK
			&& Character.getType(cChar) != Character.COMBINING_SPACING_MARK)
			return false;
	}
	return true;
}

}	// End Naming.
