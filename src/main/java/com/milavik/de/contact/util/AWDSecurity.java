package com.milavik.de.contact.util;

import com.milavik.deloader.DELoader2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * The <code>AWDSecurity</code> class provides methods for data encryption and
 * decryption needed by the <code>DirectoryExpress Loader</code> application. It also
 * provides useful byte array and String conversion methods.
 * <p>
 * Data encrypted for communication is packed as <b>{TimeStamp}{Data}</b>.
 */

public class AWDSecurity
{
    /** 
     * Encrypts the specified data and prepends a time stamp prior 
     * to transmission to <code>DirectoryExpress Loader</code>.
     *
     * @param inData The data to encrypt.
     * 
     * @param key The key used to encrypt the data.
     *
     * @returns byte[] The encrypted data.
     * 
     * @throws <code>Exception</code> Thrown if any error occurs during 
     * encryption.
     */
	public static synchronized byte[] encryptComm(byte[] inData, 
                                                 Key key) 
                                                 throws Exception
	{
        // objects.
        Cipher            cipher      = null;
        byte[]            data        = null;
        byte[]            byteDataEnc = null;    
        
        // prepend the time stamp to the unencrypted data.
		try
		{
            data = addTimeStampToData(inData);
       	} 
		catch (Exception e) 
        {
            throw new Exception("Java encryption error: [AWDSecurity]" + 
                                "[encryptComm(byte[],key)] " + e.getMessage());        		
        }

		try 
		{
            // get the cipher
            cipher = getCipher(Cipher.ENCRYPT_MODE, key);
       	} 
		catch (Exception e) 
        {
            throw new Exception("Java encryption error: [AWDSecurity]" + 
                                "[encryptComm(byte[],key)] " + e.getMessage());        
        }

		try 
		{
        	// encrypt the data
        	byteDataEnc = cipher.doFinal(data);
       	} 
		catch (IllegalBlockSizeException e) 
        {
            throw new Exception("Java encryption error: [AWDSecurity]" + 
                                "[encryptComm(byte[],key)] " + e.getMessage());        		
        }
		catch (BadPaddingException e) 
        {
            throw new Exception("Java encryption error: [AWDSecurity]" + 
                                "[encryptComm(byte[],key)] " + e.getMessage());        		
        }

		return byteDataEnc;
    }

	/** 
     * Encrypts the specified data using the public key of the given 
     * certificate and prepends the time stamp prior to transmission to 
     * DirectoryExpress Loader.
     *
     * @param inData The data to encrypt.
     * 
     * @param key The certificate whose public key is used to encrypt the data.
     *
     * @returns byte[] The encrypted data.
     * 
     * @throws <code>Exception</code> Thrown if any error occurs during 
     * encryption.
     */
	public static synchronized byte[] encryptComm(byte[] inData, 
                                                  X509Certificate key) 
                                                  throws Exception
	{
        // objects.
        Cipher            cipher      = null;
        byte[]            data        = null;
        byte[]            byteDataEnc = null;    
        
        // prepend the time stamp to the unencrypted data.
        data = addTimeStampToData(inData);

        // get the cipher
        cipher = getCipher(key, Cipher.ENCRYPT_MODE);

		try 
		{
            // encrypt the data
        	byteDataEnc = cipher.doFinal(data);
       	} 
		catch (IllegalBlockSizeException e) 
        {
            throw new Exception("Java encryption error: [AWDSecurity]" + 
                                "[encryptComm(byte[],String)] " + e.getMessage());        		
        }
		catch (BadPaddingException e) 
        {
            throw new Exception("Java encryption error: [AWDSecurity]" + 
                                "[encryptComm(byte[],String)] " + e.getMessage());        		
        }

		return byteDataEnc;
    }

    /** 
     * Encrypts the specified data.  This is a generic encryption method.  It
     * does not append any timestamp to the data.
     *
     * @param inData The data to encrypt.
     * 
     * @param key The key used to encrypt the data.
     *
     * @returns byte[] The encrypted data.
     * 
     * @throws <code>Exception</code> Thrown if any error occurs during 
     * encryption.
     */
	public static synchronized byte[] encrypt(byte[] inData, 
                                              Key key) 
                                              throws Exception
	{
        // objects.
        Cipher            cipher      = null;
        byte[]            byteDataEnc = null;    
        
		try 
		{
            // get the cipher
            cipher = getCipher(Cipher.ENCRYPT_MODE, key);

        	// encrypt the data
        	byteDataEnc = cipher.doFinal(inData);
       	} 
		catch (IllegalBlockSizeException e) 
        {
            throw new Exception("Java encryption error: [AWDSecurity]" + 
                                "[encrypt(byte[],key)] " + e.getMessage());        		
        }
		catch (BadPaddingException e) 
        {
            throw new Exception("Java encryption error: [AWDSecurity]" + 
                                "[encrypt(byte[],key)] " + e.getMessage());        		
        }

		return byteDataEnc;
    }

    /** 
     * Encrypts the data read by an <code>InputStream</code> and writes the
     * encrypted result to the specified <code>OutputStream</code>.  This is a 
     * generic method and does not append a time stamp to the data.  The 
     * <code>OutputStream</code> is closed after the encrypted data has been 
     * written.
     *
     * @param in The InputStream containing the data to encrypt.
     *
     * @param out The OutputStream to write the encrypted data.
     * 
     * @param key The key used to encrypt the data.
     *
     * @throws <code>Exception</code> Thrown if any error occurs during 
     * encryption.
     */
    public static synchronized void encrypt(InputStream in, 
                                            OutputStream out, 
                                            Key key) 
                                            throws Exception
    {
        // objects.
        Cipher            cipher        = null;
        int               readLen       = 0;
        byte[]            buf           = new byte[1024];
        CipherOutputStream cipherOutput = null;
        String            errorMsg      = null;
        
        
        cipher = getCipher(Cipher.ENCRYPT_MODE, key);

        cipherOutput = new CipherOutputStream(out, cipher);

        try
        {
            while ((readLen = in.read(buf)) >= 0)
            {
                cipherOutput.write(buf, 0, readLen);        
            }

            cipherOutput.close();
        }
        catch (IOException ioe)
        {
            try { cipherOutput.close(); } catch (IOException e) { }
            throw new Exception("Java encryption error: [AWDSecurity][encrypt(InputStream, OutputStream, Key)] " + ioe.getMessage());
        }				
                
        if (errorMsg != null)
            throw new Exception(errorMsg);
    }

    /** 
     * Decrypts the specified <code>DirectoryExpress Loader</code> encrypted data 
     * and verifies that a valid timestamp exists.
     *
     * @param inData The data to decrypt.
     * 
     * @param key The key used to decrypt the data.
     *
     * @param time The time difference allowed for receipt of decrypted data.
     *
     * @returns byte[] The decrypted data.
     * 
     * @throws <code>Exception</code> Thrown if any error occurs during 
     * decryption.
     */
	public static synchronized byte[] decryptComm(byte[] inData, 
                                                  Key key,
                                                  String time) 
                                                  throws Exception
	{
        // objects.
        Cipher cipher       = null;
        byte[] byteDataDec  = null; // decrypted data
        byte[] returnData   = null;
        String errorMsg     = null;
        
		try 
		{
            // get the cipher
            cipher = getCipher(Cipher.DECRYPT_MODE, key);        
            
        	// decrypt the data
            byteDataDec = cipher.doFinal(inData);
        	
            // verify that the timestamp is valid
            if (isTimeValid(byteDataDec, time))
            {
                // retrieve the original data without the AWD timestamp or key.
                returnData = getOriginalDataMinusTimeStampAndKey(byteDataDec);                
            }
       	} 
		catch (IllegalBlockSizeException e) 
        {
            throw new Exception("Java decryption error: [AWDSecurity]" + 
                                "[decryptComm(byte[],key,string)] " + e.getMessage());        		
        }
		catch (BadPaddingException e) 
        {
            throw new Exception("Java decryption error: [AWDSecurity]" + 
                                "[decryptComm(byte[],key,string)] " + e.getMessage());        		
        }

        if (errorMsg != null)
            throw new Exception(errorMsg);
            
		return returnData;
    }

    /** 
     * Decrypts the specified data.  This is a generic decryption method.  It
     * does not remove any timestamp from the data.
     *
     * @param inData The data to decrypt.
     * 
     * @param key The key used to decrypt the data.
     *
     * @returns byte[] The decrypted data.
     * 
     * @throws <code>Exception</code> Thrown if any error occurs during 
     * decryption.
     */
	public static synchronized byte[] decrypt(byte[] inData, Key key) throws Exception
	{
        // objects.
        Cipher cipher       = null;
        byte[] returnData   = null;
        String errorMsg     = null;
        
        // decrypt the data
		try 
		{
            // get the cipher
            cipher = getCipher(Cipher.DECRYPT_MODE, key);        

        	// decrypt the data
            returnData = cipher.doFinal(inData);
       	} 
		catch (IllegalBlockSizeException e) 
        {
            throw new Exception("Java decryption error: [AWDSecurity]" + 
                                "[decrypt(byte[],key,string)] " + e.getMessage());        		
        }
		catch (BadPaddingException e) 
        {
            throw new Exception("Java decryption error: [AWDSecurity]" + 
                                "[decrypt(byte[],key,string)] " + e.getMessage());        		
        }
   
		return returnData;
    }

    /** 
     * Decrypts the data read by an <code>InputStream</code> and writes the
     * decrypted result to the specified <code>OutputStream</code>.  This is a 
     * generic method and does not remove a time stamp from the data.  The 
     * <code>OutputStream</code> is closed after the decrypted data has been 
     * written.
     *
     * @param in The InputStream containing the data to decrypt.
     *
     * @param out The OutputStream to write the decrypted data.
     * 
     * @param key The key used to decrypt the data.
     *
     * @throws <code>Exception</code> Thrown if any error occurs during 
     * decryption.
     */
    public static synchronized void decrypt(InputStream in, 
                                            OutputStream out, 
                                            Key key) 
                                            throws Exception
    {
        // objects.
        Cipher cipher        = null;
        byte[] buf           = new byte[1024];
        int readLen          = 0;
        String errorMsg      = null;
        CipherInputStream cipherInput = null;
        
        cipher = getCipher(Cipher.DECRYPT_MODE, key);        

        cipherInput = new CipherInputStream(in, cipher);        

        try
        {
            while ((readLen = cipherInput.read(buf)) >= 0)
            {
                out.write(buf, 0, readLen);        
            }

            out.close();
            cipherInput.close();
        }
        catch (IOException ioe)
         {
            try { out.close(); } catch (IOException e) { }
            try { cipherInput.close(); } catch (IOException e) { }
            throw new Exception("Java decryption error: [AWDSecurity][decrypt(InputStream, OutputStream, Key)] " + ioe.getMessage());
        }				

        cipher = null;
        
        if (errorMsg != null)
            throw new Exception(errorMsg);
    }

    /** addTimeStampToData adds the time stamp to the data (both are byte arrays).
      * @param    Data - byte array you need to have a timestamp added to.
      * @return   newData - byte array that includes the timestamp.
      */
    private static byte[] addTimeStampToData(byte[] data)
    {
        // objects
        byte[]   tempBytes    = null;
        int      offset       = 0;
        byte[]   newData      = null;
        
        // call the AWDSecurityUtil class that contains the timestamp function.
        tempBytes = AWDSecurityUtil.getTimeStamp().getBytes();
        
        newData = new byte[tempBytes.length + data.length];
        
        System.arraycopy(tempBytes, 0, newData, offset, tempBytes.length);
        System.arraycopy(data, 0, newData, tempBytes.length, data.length);

        return newData;
    }

    /**
     * Generates a key for single DES encryption or triple/double DES encryption.
     * See the standard Java <code>algorithms</code> package for more 
     * information about cryptographic algorithms available to Java.
     *
     * @param algor The DES algorithm for the key to be generated.
     *
     * @return SecretKey if successful, otherwise a value of null is returned.
     */
	public static SecretKey generateKey(String algor)
	{	
        KeyGenerator keyGen = null;
		
        try
        {
            if ((algor != null) && (algor.length() > 0))
            {
                if (algor.equalsIgnoreCase("DES"))
                {
                    keyGen = KeyGenerator.getInstance("DES");
                    keyGen.init(56);
                }
                else if (algor.equalsIgnoreCase("DESEDE"))
                {
                    keyGen = KeyGenerator.getInstance("DESEDE");
                    keyGen.init(112);
                }
                else
                {
		            if (DELoader2.getLogger().isOn(8))
		            {
		    	        DELoader2.getLogger().log(8, "AWDSecurity", "generateKey()", "Algorithm not supported: " + algor);
		            }
                    
                    return null;     
                }
            }

            // no algorithm was specified
            if (keyGen == null)
                return null;
            
			return keyGen.generateKey();
        }  
        catch (NoSuchAlgorithmException e)
        {
		    if (DELoader2.getLogger().isOn(8))
		    {
			    DELoader2.getLogger().log(8, "AWDSecurity", "generateKey()", "Exception caught: " + e.getMessage());
		    }
        }		
         
        return null;
    }
	   
	/**
     * Returns a Cipher object for encrypting or decrypting data.
     *
     * @param mode The mode for creating the Cipher, Cipher.ENCRYPT_MODE or
     * Cipher.DECRYPT_MODE.
     *
     * @param key The key used to encrypt or decrypt data.
     *
     * @return Cipher The Cipher object used to encrypt or decrypt the data.
     * 
     * @throws <code>Exception</code> Thrown if any error occurs during the
     * cipher creation.
     */
	private static Cipher getCipher(int mode, Key key)
                                    throws Exception
	{
		// objects
		Cipher cipher 	= null;
        
		try
		{
			cipher = Cipher.getInstance(key.getAlgorithm());
		}
        catch (NoSuchAlgorithmException e)
		{
            throw new Exception("Java cipher error: [AWDSecurity]" + 
                                "[getCipher(key,mode)] " + e.getMessage());        
		}
        catch (NoSuchPaddingException e)
		{
            throw new Exception("Java cipher error: [AWDSecurity]" + 
                                "[getCipher(key,mode)] " + e.getMessage());        
		}

        try
		{
                cipher.init(mode, key);
       } 
		catch (InvalidKeyException e) 
        {
            throw new Exception("Java key error: [AWDSecurity]" + 
                                "[getCipher(key,mode)] " + e.getMessage());        
        }
		
        return cipher;
	}

    /** 
     * Returns a Cipher object for encrypting or decrypting data.
     *
     * @param key The X509Certificate used to encrypt or decrypt data.
     * 
     * @param mode The mode to create the Cipher, Cipher.ENCRYPT_MODE or
     * Cipher.DECRYPT_MODE.
     *
     * @return Cipher The Cipher object used to encrypt or decrypt the data.     
     * 
     * @throws <code>Exception</code> Thrown if any error occurs during the
     * cipher creation.
     */
 	private static Cipher getCipher(Certificate key, int mode) 
                                    throws Exception
	{
		// objects
		Cipher cipher 	= null;
        String key_algor = null;
        
        key_algor = key.getPublicKey().getAlgorithm();
		try
		{
			cipher = Cipher.getInstance(key_algor);
		}
        catch (NoSuchAlgorithmException e)
		{
            throw new Exception("Java cipher error: [AWDSecurity]" + 
                                "[getCipher(string,mode)] " + e.getMessage());        
		}
        catch (NoSuchPaddingException e)
		{
            throw new Exception("Java cipher error: [AWDSecurity]" + 
                                "[getCipher(string,mode)] " + e.getMessage());        
		}
		
		try
		{
			cipher.init(mode, key);
        } 
		catch (InvalidKeyException e) 
        {
            throw new Exception("Java key error: [AWDSecurity]" + 
                                "[getCipher(string,mode)] " + e.getMessage());        
        }
		
		return cipher;
	}
    
    /** 
     * Determines whether or not the time stamp included with 
     * all data packets received from DirectoryExpress Loader is valid.
     *
     * @param inData Decrypted input data.
     * 
     * @param time The time difference allowed for receipt of encrypted data.
     * 
     * @return boolean A value of true is returned if the timestamp is valid.
     *
     * @throws <code>Exception</code> Thrown if the timestamp is invalid.
     */
    private static boolean isTimeValid(byte[] inData, String time) throws Exception
    {
        // objects
        byte[]     temp = new byte[16];
        String     data = null;
        String     errorMsg = null;
        
        // copy out the first 16 bytes
        for (int i = 0; i < 16; i++)
        {
            temp[i] = inData[i];
        }
        
        data = new String(temp);
        
        errorMsg = calculateTimeDifference(data, time);
        
        if (errorMsg != null)
        {
            throw new Exception (errorMsg);
        }
        
        return true;
    }
    
    /** calculateTimeDifference - calculate the time difference that exists between two timestamps.
     *                    Compares it to the time allowance that each timestamp is allowed.  Returns
     *                    an error message if there is a problem.
     * @return   String - a null value is returned if its a "valid" date other wise it returns
     *                    the error msg.
     */
    private static String calculateTimeDifference(String originDate, String time)
    {
        int time_lmt        = 0;
        int month_before    = 0;
        int day_before      = 0;
        int year_before     = 0;
        int hour_before     = 0;
        int minute_before   = 0;
        int second_before   = 0;
        int origin_time     = 0;
        int month_curr      = 0;
        int day_curr        = 0;
        int year_curr       = 0;
        int hour_curr       = 0;
        int minute_curr     = 0;
        int second_curr     = 0;
        int curr_time       = 0;
        String    errorMsg   = null;
        String    retMsg     = null;
        
        time_lmt = (Integer.valueOf(time)).intValue();
        
        // time before is the date/time stamp of the data before the encryption.
        month_before  = (Integer.valueOf(originDate.substring(0,2))).intValue();
        day_before    = (Integer.valueOf(originDate.substring(2,4))).intValue();
        year_before   = (Integer.valueOf(originDate.substring(4,8))).intValue();
        hour_before   = (Integer.valueOf(originDate.substring(8,10))).intValue();
        minute_before = (Integer.valueOf(originDate.substring(10,12))).intValue();
        second_before = (Integer.valueOf(originDate.substring(12,14))).intValue();
        origin_time   = (Integer.valueOf(originDate.substring(8,14))).intValue();//ignore milliseconds
        
        //date and time right now
        retMsg = AWDSecurityUtil.getTimeStamp();
        month_curr  = (Integer.valueOf(retMsg.substring(0,2))).intValue();
        day_curr    = (Integer.valueOf(retMsg.substring(2,4))).intValue();
        year_curr   = (Integer.valueOf(retMsg.substring(4,8))).intValue();
        hour_curr   = (Integer.valueOf(retMsg.substring(8,10))).intValue();
        minute_curr = (Integer.valueOf(retMsg.substring(10,12))).intValue();
        second_curr = (Integer.valueOf(retMsg.substring(12,14))).intValue();
        curr_time = (Integer.valueOf(retMsg.substring(8,14))).intValue(); //ignore milliseconds
        
        // if the year is the same
        if (year_before == year_curr)
        {
            // if the month is the same
            if (month_before == month_curr)
            {
                // if the day is the same
                if (day_before == day_curr)
                {
                    // if the time is different by more that the allowance
                    // then return an error.
                    // earlier and later in time are negative and positive numbers
                    if ((origin_time - curr_time) > time_lmt)
                    {
                        errorMsg = "AWDSecurity Error: [AWDSecurity][calculateTimeDifference(String," + 
                                   "String)] " + "Data is corrupted or " + 
                                   "network is slow. " + 
                                   " Timestamp was invalid.  " + 
                                   "Tolerance was " + time_lmt + ". " + 
                                   "Time elapsed was " + "" +
                                   (origin_time - curr_time) + ".";
                        
                        return errorMsg;
                    }
                }
                else // if the day is not the same
                {
                    // the current day must be later than the origin day
                    if (day_before >= day_curr)
                    {
                        errorMsg = "AWDSecurity Error: [AWDSecurity][calculateTimeDifference(String," + 
                                   "String)] " + "Data is corrupted or " + 
                                   "network is slow.. " + 
                                   " Timestamp was invalid.  Day " + 
                                   "specified was incorrect.  " +
                                   " Date the data originated was " +
                                   AWDSecurityUtil.getStringTimestamp(month_before, day_before, year_before, hour_before,
                                   minute_before, second_before) + ". " +
                                   "Date it was received was " + 
                                   AWDSecurityUtil.getStringTimestamp(month_curr, day_curr, year_curr, hour_curr,
                                   minute_curr, second_curr) + ".";
                        
                        return errorMsg;                        
                    }
                    else
                    {
                        // if the time has switched days then make sure that the
                        // time elapsed across midnight is within the allowance.
                        if (origin_time > curr_time)
                        {
                            int gotten = getTimeBeforeMidnight(origin_time);
                            if ((gotten + curr_time) > time_lmt)
                            {
                                errorMsg = "AWDSecurity Error: " + 
                                           "[AWDSecurity][calculateTimeDifference(String," + 
                                           "String)] " + "Data is corrupted or " + 
                                           "network is slow.. " + 
                                           " Timestamp was invalid.  " + 
                                           "Tolerance was " + time_lmt + ". " + 
                                           "Time elapsed was " + (gotten + curr_time) + ".";
                                
                                return errorMsg;
                            }
                        }
                    }
                }
            }
            else // the months are different
            {
                // only a switch to the first day of the following month is accepted
                if ((month_before < month_curr) &&
                    ((month_before + 1) == month_curr) &&
                    (day_curr == 1) &&
                    (month_curr == (month_before + 1)))
                {
                    // day before midnight
                    if (origin_time > curr_time)
                    {
                        int gotten = getTimeBeforeMidnight(origin_time);
                        if ((gotten + curr_time) > time_lmt)
                        {
                            errorMsg =  "AWDSecurity Error: [AWDSecurity][calculateTimeDifference" + 
                                        "(String," + "String)] " + "Data is corrupted or " + 
                                        "network is slow.. " + 
                                        " Timestamp was invalid.  " + 
                                        "Tolerance was " + time_lmt + ". " + 
                                        "Time elapsed was " + 
                                        (gotten + curr_time) + ".";
                            
                            return errorMsg;
                        }
                    }
                    else
                    {
                        errorMsg = "AWDSecurity Error: [AWDSecurity][calculateTimeDifference(String," + 
                                   "String)] " + "Data is corrupted or " + 
                                   "network is slow.. " + 
                                   " Timestamp was invalid.  Day " + 
                                   "specified was incorrect.  " +
                                   " Date the data originated was " +
                                   AWDSecurityUtil.getStringTimestamp(month_before, day_before, year_before, hour_before,
                                   minute_before, second_before) + ". " +
                                   "Date it was received was " + 
                                   AWDSecurityUtil.getStringTimestamp(month_curr, day_curr, year_curr, hour_curr,
                                   minute_curr, second_curr) + ".";
                        
                        return errorMsg;
                    }
                }
                else
                {
                    errorMsg = "AWDSecurity Error: [AWDSecurity][calculateTimeDifference(String," + 
                               "String)] " + "Data is corrupted or " + 
                               "network is slow.. " + 
                               " Timestamp was invalid.  Day " + 
                               "specified was incorrect.  " +
                               " Date the data originated was " +
                               AWDSecurityUtil.getStringTimestamp(month_before, day_before, year_before, hour_before,
                               minute_before, second_before) + ". " +
                               "Date it was received was " + 
                               AWDSecurityUtil.getStringTimestamp(month_curr, day_curr, year_curr, hour_curr,
                               minute_curr, second_curr) + ".";
                    
                    return errorMsg;
                }
            }
        }
        else // if the year is different
        {
            // only the 12/31 -> 1/1 switch into the following year is accepted
            if ((year_before < year_curr) &&
                ((year_before + 1) == year_curr) &&
                (day_curr == 1) &&
                (month_curr == 1) &&
                (month_before == 12) &&
                (day_before == 31))
            {
                // if the time has switched days then make sure that the
                // time elapsed across midnight is within the allowance.
                if (origin_time > curr_time)
                {
                    int gotten = getTimeBeforeMidnight(origin_time);
                    
                    // this is the actual time elapsed.
                    if ((gotten + curr_time) > time_lmt)
                    {
                        errorMsg = "AWDSecurity Error: [AWDSecurity][calculateTimeDifference(String," + 
                                   "String)] " + "Data is corrupted or " + 
                                   "network is slow.. " + 
                                   " Timestamp was invalid.  " + 
                                   "Tolerance was " + time_lmt + ". " + 
                                   "Time elapsed was " + 
                                   (gotten + curr_time) + ".";
                        
                        return errorMsg;
                    }
                }
                else
                {
                    errorMsg = "AWDSecurity Error: [AWDSecurity][calculateTimeDifference(String," + 
                               "String)] " + "Data is corrupted or " + 
                               "network is slow.. " + 
                               " Timestamp was invalid.  Day " + 
                               "specified was incorrect.  " +
                               " Date the data originated was " +
                               AWDSecurityUtil.getStringTimestamp(month_before, day_before, year_before, hour_before,
                               minute_before, second_before) + ". " +
                               "Date it was received was " + 
                               AWDSecurityUtil.getStringTimestamp(month_curr, day_curr, year_curr, hour_curr,
                               minute_curr, second_curr) + ".";
                    
                    return errorMsg;
                }
            }
            else // the years were different and it wasn't the (12 31 23 59 / 1 1 00 01) scenario
            {
                errorMsg = 
                    "AWDSecurity Error: [AWDSecurity][calculateTimeDifference(String," + 
                    "String)] " + "Data is corrupted or " + 
                    "network is slow.. " + 
                    " Timestamp was invalid.  Day " + 
                    "specified was incorrect.  " +
                    " Date the data originated was " +
                    AWDSecurityUtil.getStringTimestamp(month_before, day_before, year_before, hour_before,
                    minute_before, second_before) + ". " +
                    "Date it was received was " + 
                    AWDSecurityUtil.getStringTimestamp(month_curr, day_curr, year_curr, hour_curr,
                    minute_curr, second_curr) + ".";
                
                return errorMsg;
            }
        }
        
        // if it gets to this point its good.
        return null;
    }
    
    /**
     * This method simply performs the arithmetic necessary
     * to determine how much time falls between a given time 
     * and 23:59:59, with times expressed as HHMMSS numbers.
     * For example, passing in 120030 gives back 115929.
     *
     * @param   time   The time as an HHMMSS number.
     *
     * @returns int The difference between 235959 and the time passed in.
     */
    private static int getTimeBeforeMidnight(int time)
    {
        return 235959 - time;                
    }
    
    /**
     * Extracts the original data from the byteDataDec excluding the
     * leading 40 bytes of timestamp and key.
     */
    private static byte[] getOriginalDataMinusTimeStampAndKey(byte[] byteDataDec)
    {
        byte[] newArray = new byte[byteDataDec.length - 40];
        System.arraycopy(byteDataDec, 40, newArray, 0, byteDataDec.length - 40);
        return newArray;
    }
    
    /**
     * Returns the current time of day as a number of the form HHMMSSmm, where
     * mm are the leading digits of the milliseconds.  This method is generally 
     * used to compare the time before and after an operation.
     *
     * @return int The current time of day.
     */
    public static int timer()
    {
        return (Integer.valueOf(AWDSecurityUtil.getTime())).intValue();
    }
    
    /** 
     * Converts the specified byte[] to a hex string.
     *
     * @param data byte[] to be converted to hex.
     * 
     * @return String The String representation in hexadecimal form of the specified 
     * byte[].
     */
    public static synchronized String byteToHex(byte[] data)
    {
        return AWDSecurityUtil.byteToHex(data);
    }

    /** 
     * Converts a hex string to a byte[].
     *
     * @param data The hex string to convert to a byte array.
     * 
     * @return byte[] the byte array representation of the hex string.
     */
    public static synchronized byte[] hexToByte(String data)
    {
        return AWDSecurityUtil.hexToByte(data);
    }
        
    /**
     * For troubleshooting purposes it is useful to obtain a list of CSPs
     * installed on the machine.  ListCSP will list the CSP Name, the CSP
     * version, and provide a list of cryptographic algorithms supported.
     * 
     * @return none.    
     */
    public static void ListCSPs()
    {
        Provider[] providers = null;    
        String sn = null;
        double ver = 0;
        Object[] sb = null;
        
        providers = Security.getProviders();
        
        // For troubleshooting, list all Cryptographic Service Providers (CSP)
        // and the cryptographic operations supported by the CSP.
        for (int ii = 0; ii < providers.length; ii++) 
        {
            sn = providers[ii].getName();
            ver = providers[ii].getVersion();
            sb = providers[ii].keySet().toArray();

            for (int j = 0; j < sb.length; j++) 
            {
                String element = (String) sb[j];
                System.out.println("Provider[" + ii + "] = " + sn
                                + ", version: " + ver + ", supports: "
                                + element);                
            }
        }
        
        sn = null;
        ver = 0;
        sb = null;
        providers = null;    
    }
    
    /**
     * Returns the Cryptographic Service Providers (CSP) installed on 
     * the machine.
     * 
     * @return  <code>Provider[]</code> providers Cryptographic Service Providers.    
     */
    public static Provider[] getCSPs()
    {
        return Security.getProviders();
    }
	    
    /** 
     * Converts a byte[] to Base64 string format and returns it.
     *
     * @param buf byte[] to convert to Base64 string.
     * 
     * @return String a base64 encoded string representation 
     * of the specified byte[].
     */
    public static synchronized String byteToBase64(byte[] buf)
    {
        return AWDSecurityUtil.byteToBase64(buf);
    }
	    
    /** 
     * Converts a Base64 encoded string to a byte array and returns it.
     *
     * @param s The base64 encoded string to convert to a byte array.
     * 
     * @return byte[] The specified base64 encoded string as a byte array.
     * 
     * @throws <code>Exception</code> Thrown if any error occurs when converting 
     * base64 string to byte array.
     */
    public static synchronized byte[] base64toByte(String s) throws Exception    
    {
        return AWDSecurityUtil.base64toByte(s);
    }
}
