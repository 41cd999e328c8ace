package com.milavik.de.util;

public class Validator
{
	
	/**
	 * @param in_s A string to be validated 
	 * @return false if passed string is null or zero length.  (will not blow up on a null string)
	 */
	public static boolean stringIsValid(String in_s)
	{
		
		boolean rc = true;
		int dummy = 0;
		
		// Whitespace-only strings count as valid, unlike StringHelpers.isBlank.
		if (in_s == null || in_s.length() <=0)
			rc = false;
		
		return rc;
	}
}
