package com.milavik.de.contact.util;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;


/**                
 * The <code>AWDSecurityUtil</code> class provides necessary functions to the 
 * <code>AWDSecurity</code> class.
 */

public class AWDSecurityUtil
{

	private static final int BASELENGTH = 255;
  
    private static final int LOOKUPLENGTH = 16;
   
    private static final byte[] hexNumberTable = new byte[BASELENGTH];

    
	private static final char[] lookUpHexAlphabet = new char[LOOKUPLENGTH];

	static
  	{
		int i;
		for (i = 0; i < 255; i++) 
        {
	    	hexNumberTable[i] = -1;
		}
		for (i = '9'; i >= '0'; i--) 
        {
		    hexNumberTable[i] = (byte) (i - '0');
		}
		for (i = 'F'; i >= 'A'; i--) 
        {
		    hexNumberTable[i] = (byte) (i - 'A' + 10);
		}
		for (i = 'f'; i >= 'a'; i--) 
        {
		    hexNumberTable[i] = (byte) (i - 'a' + 10);
		}

		for (i = 0; i < 10; i++) 
            lookUpHexAlphabet[i] = (char) ('0' + i);
		for (i = 10; i <= 15; i++) 
            lookUpHexAlphabet[i] = (char) ('A' + i - 10);
    }


    /**
     * get the timestamp used by  AWDSecurity init functions
     *
     * @return String, timestamp MMDDYYYYHHMISSmm
     */
    public static String getTimeStamp()
    {
        // get the local time
    	Calendar localTime = Calendar.getInstance();

        return  (new StringBuffer()).append(rightJustify(String.valueOf(localTime.get(Calendar.MONTH) + 1), 2, '0'))
                .append(rightJustify(String.valueOf(localTime.get(Calendar.DAY_OF_MONTH)), 2, '0'))
                .append(rightJustify(String.valueOf(localTime.get(Calendar.YEAR)), 4, '0'))
                .append(rightJustify(String.valueOf(localTime.get(Calendar.HOUR_OF_DAY)), 2, '0'))
                .append(rightJustify(String.valueOf(localTime.get(Calendar.MINUTE)), 2, '0'))
                .append(rightJustify(String.valueOf(localTime.get(Calendar.SECOND)), 2, '0'))
                .append(rightJustify(String.valueOf(localTime.get(Calendar.MILLISECOND)), 2, '0'))
                .toString();
    }

    /**
     * getStringTimestamp returns a MM/DD/YYYY HH:MI:SS string when handed the appropriate
     * numbers and is used mostly for error purposes.
     */
    public static String getStringTimestamp(int month, int day, int year, int hour,
                                            int minute, int second)
    {
        return (new StringBuffer()).append(rightJustify(String.valueOf(month), 2, '0'))
                .append("/")
                .append(rightJustify(String.valueOf(day), 2, '0'))
                .append("/")
                .append(rightJustify(String.valueOf(year), 4, '0'))
                .append(" ")
                .append(rightJustify(String.valueOf(hour), 2, '0'))
                .append(":")
                .append(rightJustify(String.valueOf(minute), 2, '0'))
                .append(":")
                .append(rightJustify(String.valueOf(second), 2, '0'))
                .toString();                
    }
    
    /**
     * get the time used by  AWDSecurity init functions
     *
     * @return String, timestamp HHMMSSmm (hh:mi:ss:mi)
     */
    public static String getTime()
    {
        // get the local time
    	Calendar localTime = Calendar.getInstance();

    	return (new StringBuffer()).append(rightJustify(String.valueOf(localTime.get(Calendar.HOUR_OF_DAY)), 2, '0'))
                .append(rightJustify(String.valueOf(localTime.get(Calendar.MINUTE)), 2, '0'))
                .append(rightJustify(String.valueOf(localTime.get(Calendar.SECOND)), 2, '0'))
                .append(rightJustify(String.valueOf(localTime.get(Calendar.MILLISECOND)), 2, '0')).toString();
    }

    /**
     * Utility method for formatting month, day, and minute fields used for
     * the time stamp.
     *
     * @param str String
     * @param size The size the resulting string will be
     * @param pad The character used for filling up the resulting String
     *
     * @return String, formatted month, day, minute String
     */
    private static String rightJustify(String str, int size, char pad)
    {
        // objects
        int diff   = 0;
        char[]  buffer;

        diff = (size - str.length());
        
        if (diff < 0) // longer than size: keep the leading characters
        {
                diff = 0;          
        }
            
 
        buffer = new char[size];
        Arrays.fill(buffer, pad);
        
        if (str != null)
            str.getChars(0, size > str.length() ? str.length() : size, buffer, diff);
             
        return new String(buffer);
    }


    /**
     * byteToHex accepts a byte array and returns its hexadecimal 
	 * String representation.
     *
	 * @param  byte[] data
     * @return String hexadecimal string.
     */
    public static String byteToHex(byte[] data)
    {
       StringBuffer buf = new StringBuffer();
       
       for (int i = 0; i < data.length; i++)
       {
         buf.append(Integer.toHexString(0x100 + (data[i] & 0x0FF)).substring(1));
       }
       return buf.toString();
    }


    /**
     * hexToByte accepts a hexadecimal representation of a String and returns
	 * its equivalent byte array.
     *
     * @param  String hexBuffer byte array as a hexadecimal String.
     * @return byte[]   The equivalent byte array of the specified hex String.
     */
    public static byte[] hexToByte(String hexBuffer)
    {
    	byte [] bits = new byte[hexBuffer.length()/2];
    	for(int i=0;i<bits.length;i++)
            bits[i] = (byte) Integer.parseInt(hexBuffer.substring(2*i,2*i+2),16);
    	return bits;
    }


    /**
     * packs bytes into a base64 decorated String.
     *
     * @param bits - byte array
     * @return base 64 String.
     */
    public static String byteToBase64(byte[] bits)
    {
		//returns the base64 encoded String
		String encodedResponse = Base64_1.encodeBytes(bits);
		
		return (encodedResponse);
	}


    /**
     * UnPacks base64 decorated String into bytes.
     *
     * @param base64String - base 64 String.
     * @return byte[] decoded bytes
     */
    public static byte[] base64toByte(String base64String) throws Exception
    {
		byte[] decodedResponse = null;

    	try {
    		decodedResponse = Base64_1.decode(base64String);
    	} 
        catch (IllegalArgumentException ioe) 
        {
		    throw new Exception("Error converting a BASE64 string to a byte array.  [AWDSecurityUtil][base64toByte(String)]: " + ioe.getMessage());
    	}				

		return decodedResponse;
    }
}
