package com.milavik.de.contact.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

public class AWDCertificateData
{
//-------------------------------------------------------------------------------
   /**
    * Retrieve an X509Certificate object, already validated, by reading in the
    * file identified by the parameter strClassID.  The file is looked up as given,
    * then below the 'java.home' and then below the 'user.home' directory.
    * The certificate is converted into an X509Certificate object by the
    * Java CertificateFactory class, verified against its own public key and
    * checked for its validity period.
    *
    * @param strClassID A string identifying the certificate file, along with
    * 	the relative path.
    * 
    * @return X509Certificate an X.509 certificate
    * @throws Exception with the message of any certificate exception that occurred
    * 
    */
   public static X509Certificate retrieveVerifiedCertificate(String strClassID) throws Exception
   {
      String strException = null;
      FileInputStream fisTemp = null;
      X509Certificate x509Cert = null;
      
      // readCertificateFromFile closes this stream once the certificate has been read.
      fisTemp = AWDCertificateData.findFile(strClassID);
      x509Cert = AWDCertificateData.readCertificateFromFile(fisTemp);
      try
      {
         // Verifying with the certificate's own public key means only a self-signed certificate
         // passes. The signature is checked before the validity period, so a bad signature is
         // reported even for an expired certificate.
         x509Cert.verify(x509Cert.getPublicKey());
      }
      catch(InvalidKeyException ike)
      {
         strException = "Java error verifying the certificate: " +
                  "[AWDCertificateData][retrieveVerifiedCertificate(String)] " +
                  ike.getMessage();
         throw new Exception(strException);
      }
      catch(CertificateException ce)
      {
         strException = "Java error verifying the certificate: " +
                  "[AWDCertificateData][retrieveVerifiedCertificate(String)] " +
                  ce.getMessage();
         throw new Exception(strException);
      }
      catch(NoSuchAlgorithmException nsae)
      {
         strException = "Java error verifying the certificate: " +
                  "[AWDCertificateData][retrieveVerifiedCertificate(String)] " +
                  nsae.getMessage();
         throw new Exception(strException);
      }
      catch(NoSuchProviderException nspe)
      {
         strException = "Java error verifying the certificate: " +
                  "[AWDCertificateData][retrieveVerifiedCertificate(String)] " +
                  nspe.getMessage();
         throw new Exception(strException);
      }
      catch(SignatureException se)
      {
         strException = "Java error verifying the certificate: " +
                  "[AWDCertificateData][retrieveVerifiedCertificate(String)] " +
                  se.getMessage();
         throw new Exception(strException);
      }
      
      try
      {
         // Compares the validity period against the current time.
         x509Cert.checkValidity(); // throws exceptions
      }
      catch(CertificateExpiredException cee)
      {
         strException = "Java error verifying the certificate: " +
                  "[AWDCertificateData][retrieveVerifiedCertificate(String)] " +
                  cee.getMessage();
         throw new Exception(strException);
      }
      catch(CertificateNotYetValidException cnyve)
      {
         strException = "Java error verifying the certificate: " +
                  "[AWDCertificateData][retrieveVerifiedCertificate(String)] " +
                  cnyve.getMessage();
         throw new Exception(strException);
      }
      return x509Cert;
   }

//-------------------------------------------------------------------------------
   /**
    * Opens the certificate file, trying the path as given, then below the
    * java.home and then below the user.home directory.
    * @param strClassID A string identifying the certificate file, along with
    * 	the relative path.
    * @return A FileInputStream of the character data
    * @throws Exception if the file is not found in any of the three locations
    * 
    */
   private static FileInputStream findFile(String strClassID) throws Exception
   {
      FileInputStream fisTemp = null;
      String strResult = null;
      String strAWD = null;

      try
      {
         // first look in the current directory
         strResult = strClassID.replace('/',File.separatorChar);
         // A relative path resolves against the working directory. '/' is turned into the platform
         // separator so callers can always use forward slashes. The first location that opens
         // wins.
         fisTemp = new FileInputStream(strResult);
         return fisTemp;
      }
      catch(FileNotFoundException ex)
      {
         strAWD = "Java error: [AWDCertificateData][findFile(String)] " + 
              ex.getMessage();
      }
      try // the current locations does not match, try java.home
      {
         strResult = System.getProperty("java.home") + File.separatorChar +
                     strClassID.replace('/',File.separatorChar);
         fisTemp = new FileInputStream(strResult);
         return fisTemp;
      }
      catch(FileNotFoundException fnfe)
      {
         strAWD = "Java error: [AWDCertificateData][findFile(String)] " + 
              fnfe.getMessage();
      }
      try // still could not find it.  Try the user.home, last resort
      {
         strResult = System.getProperty("user.home") + File.separatorChar +
                     strClassID.replace('/',File.separatorChar);
         fisTemp = new FileInputStream(strResult);
         return fisTemp;
      }
      catch(FileNotFoundException ex)
      {
         // Only this last failure, below user.home, is reported; the earlier messages are
         // overwritten.
         strAWD = "Java error: [AWDCertificateData][findFile(String)] " + 
              ex.getMessage();
         if (strAWD != null)
         {
            throw new Exception(strAWD);
         }
      }
      return fisTemp;
   }

  //-------------------------------------------------------------------------------
   /**
    * Generate an X509 certificate from the input stream passed in as the parameter
    * @param fisTemp A file stream containing an X.509 certificate

    * @return An X509Certificate initialized with data from the file stream
    * @throws Exception if the input stream is in an incorrect format, or the factory method
	* has no implementation.  Also, if closing the stream fails.
    * 
    */
   private static X509Certificate readCertificateFromFile(FileInputStream fisTemp) 
                                     throws Exception
   {
      X509Certificate x509Cert = null;
      CertificateFactory factory = null;
      
      try
      {
         // X.509 is a certificate type every Java platform must support, so this lookup is not
         // expected to fail.
         factory = CertificateFactory.getInstance("X.509");
      }
      catch(CertificateException ce)
      {
         String strException = "Java error getting a certificate factory: " +
                  "[AWDCertificateData][readCertificateFromFile(FileInputStream)] " + 
                  ce.getMessage();
         throw new Exception(strException);
      }
      try
      {
         // Reads one certificate from the start of the stream; the standard factory accepts DER or
         // PEM encoding.
         x509Cert = (X509Certificate)factory.generateCertificate(fisTemp);
      }
      catch(CertificateException ce)
      {
         try { fisTemp.close(); } catch(IOException ioe) { }
         String strException = "Java error generating a certificate: " +
                  "[AWDCertificateData][readCertificateFromFile(FileInputStream)] " + 
                  ce.getMessage();
         throw new Exception(strException);
      }
      try
      {
         // The stream is closed here, so the caller must not read from it again.
         fisTemp.close();
      }
      catch(IOException ioe)
      {
         String strException = "Java error closing the FileInputStream: " +
                  "[AWDCertificateData][readCertificateFromFile(FileInputStream)] " + 
                  ioe.getMessage();
         throw new Exception(strException);
      }
      return x509Cert;
   }
}
