package com.milavik.de.contact.util;

//----------------------------------------------------------------------
// Base64 encode and decode of whole buffers.
//----------------------------------------------------------------------
public class Base64_1
{

//-----------------------------------------------------------------------
// Encode the string's bytes (platform charset) as one Base64 line.
//-----------------------------------------------------------------------
public static String encodeString(String strData)
{
	return encodeBytes(strData.getBytes());
}

//-----------------------------------------------------------------------
// Encode the bytes as one Base64 line, without line breaks, so the text
// can go into a header, a cache entry or a CDATA section as it is.
//-----------------------------------------------------------------------
public static String encodeBytes(byte[] baData)
{
	return java.util.Base64.getEncoder().encodeToString(baData);
}

//-----------------------------------------------------------------------
// Decode Base64 text. Line breaks and other characters outside the
// alphabet (as in element text) are skipped; bad padding throws
// IllegalArgumentException.
//-----------------------------------------------------------------------
public static byte[] decode(String strData)
{
	return java.util.Base64.getMimeDecoder().decode(strData);
}

public static byte[] decode(byte[] baData)
{
	return java.util.Base64.getMimeDecoder().decode(baData);
}

}	// End Base64_1.
