/*
 * Static helpers for the loader: padding, trimming and masking of strings, number and date
 * formatting, hex dumps of buffers to a file or the logger, and a small expression language.
 * evalFunction is the hub of that language. It matches a string starting with '$' by prefix to a
 * handler that reads configuration, cache or session data, the "JobTrace" list, JNDI, dates or
 * encryption, and returns the result as text; other strings come back unchanged. Configuration
 * lookups pass through checkForValueExpressions, which hands values containing '{' or '[' to
 * XMLHelpers for further resolution. Methods without a shell argument use the shared shell from
 * DELoader2.getData(). The only mutable state is a pair of static flags that getInfoConfigValue
 * sets on its first call and keeps for the life of the class.
 */
package com.milavik.de.contact.util;

import com.dstawd.ecomm.IECommUtilShell;
import com.dstawd.ecomm.ISessionShell;
import com.dstawd.ecomm.util.StorageUtils;
import com.milavik.de.contact.loaders.LoaderBaseEx;
import com.milavik.de.contact.tasks.TaskInfo;
import com.milavik.deloader.DELoader2;
import com.milavik.ecomm.ECommError;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.ListIterator;
import java.util.Locale;

import javax.crypto.spec.SecretKeySpec;

import org.dom4j.Element;

/** 
 *
 * StrUtils - String Helper Class
 *
 **/


public class StrUtils {
  /**
   * Class name passed as the source tag in logger calls; getSessionID, deleteSession and
   * getNewSessionID pass the literal "StrUtils" instead.
   */
  static final String CLASS_NAME = "com.milavik.de.contact.util.StrUtils";

  /**
   * Placeholder characters in a format() mask. Each one consumes one input character. Once the
   * input is used up or a space is reached, 'Z' writes '0' and '9' or 'X' write a space. Any other
   * mask character is copied as a literal.
   */
  static final String MASKVALS = "Z9X";
  
  /**
   * Lengths of the function names "$DATE", "$TIME", "$AWDDATE", "$WORKDATE" and "$AWDWORKDATE".
   * DateHelpers.extractCalc and calcDate receive them so that the date arithmetic is read from the
   * text after the name.
   */
  static final int $DATE_LEN = 5;
  static final int $TIME_LEN = 5;
  static final int $AWDDATE_LEN = 8;
  static final int $WORKDATE_LEN = 9;
  static final int $AWDWORKDATE_LEN = 12;
  
  /**
   * Cached result of the "infoCfgReadsNSXML" setting, meaningful only once m_bInitCheckNSFlag is
   * true. Both are static, so the first getInfoConfigValue call decides the value for every later
   * caller.
   */
  static boolean m_bCheckNSFlag = false;
  static boolean m_bInitCheckNSFlag = false;  

  
  /**
   * Right-pads to totallen. A null input is treated as empty, and input already at or past
   * totallen is returned as is, not cut. Example: ("ab", '*', 5) gives "ab***".
   */
  public static String padTrailing(String str, char pad,int totallen) { 
    StringBuffer strbuf;
    
    if (str == null){
      strbuf = new StringBuffer("");
    } else {
      strbuf = new StringBuffer(str);
  	}

    int iLen = strbuf.length();
	
    for (int i = iLen;i < totallen;i++){
      strbuf.append(pad);
    }
    
	return new String(strbuf);
  }

  /**
   * Left-pads to totallen without truncating. Unlike padTrailing, str must be non-null because its
   * length is read first. hexDump uses it to make hex values two digits, e.g. ("7", '0', 2) gives
   * "07".
   */
  public static String padLeading(String str, char pad, int totallen) { 
    StringBuffer strbuf = new StringBuffer();
    
    int iLen = str.length();

    for (int i = iLen;i < totallen;i++){
      strbuf.append(pad);
    }

    strbuf.append(str);

    return new String(strbuf);
  }
  
  /**
   * Removes the run of trim characters at the start. The loop stops at the first other character,
   * so ("000120", '0') gives "120", and a string made only of the trim character gives "".
   */
  public static String trimLeading(String str, char trim) {
    int iInd = 0;
    int iLen = str.length();

    for (iInd=0; iInd < iLen; iInd++){
      if (str.charAt(iInd) != trim){
        break;
  	  }
  	}
	
    if ((iInd > 0) || (iInd < str.length())) {
      return str.substring(iInd,iLen);
  	} else {
      return str;
  	}
  }

  /**
   * Mirror of trimLeading: iLen walks back from the end while the last character equals trim, and
   * the kept range is 0..iLen. ("1.500", '0') gives "1.5"; an all-trim string gives "".
   */
  public static String trimTrailing(String str, char trim) {
    int iInd = 0;
    int iLen = str.length();
	
    for (; iInd < iLen; iLen--){
      if (str.charAt(iLen-1) != trim){
        break;
  	  }
  	}

    if (iLen < str.length()) {
      return str.substring(iInd,iLen);
  	} else {
      return str;
  	}
  }

  /**
   * Drops every occurrence of rem and keeps the order of the rest; ("1,234,567", ',') gives
   * "1234567".
   */
  public static String removeChar(String str, char rem) {
    StringBuffer strbuf = new StringBuffer(str.length());
    int iLen = str.length();
    char cChar;

    for (int i = 0; i < iLen; i++){
      if ((cChar = str.charAt(i)) != rem){
        strbuf.append(cChar);
   	  }
  	}

    return strbuf.toString();
  }

  /**
   * Fills a mask from right to left, so the rightmost input characters land in the rightmost
   * placeholders. Example ("12345", "99-999"): walking the mask backwards, the '9's take 5, 4 and
   * 3, the '-' is copied, then 2 and 1 follow, giving "12-345". With ("7", "ZZ9") the input runs
   * out after the last position and each 'Z' adds '0', giving "007".
   */
  public static String format(String str, String strMask) {
    int iMaskLen = strMask.length();
    int iStrLen = str.length();

    // iMaskInd is reset by the loop below; only iStrInd's start at the last input character
    // matters here.
    int iMaskInd = iStrLen - 1, iStrInd = iStrLen - 1;
    int iRetBufInd;
    StringBuffer strVal = new StringBuffer(str);
    StringBuffer strMaskVal = new StringBuffer(strMask);
    String strFmtVal = new String();
    char chArry[];
    char chMaskChar;

    // The output is written from its last position backwards; only the written part is returned.
    iRetBufInd = iStrLen + iMaskLen;
    // Sized for the worst case: one slot per mask position plus one per input character left over
    // for the prefix loop.
    chArry = new char[iRetBufInd];
    iRetBufInd--;

    for (iMaskInd = iMaskLen - 1; iMaskInd >= 0 ; iMaskInd--) {
      chMaskChar = strMaskVal.charAt(iMaskInd);

      // A literal is copied without consuming input, so separators in the mask never swallow an
      // input character.
      if (MASKVALS.indexOf(chMaskChar) < 0) {
        chArry[iRetBufInd--] = strMaskVal.charAt(iMaskInd);
  	  } else if ((iStrInd >= 0) && (strVal.charAt(iStrInd) != ' ')) {
        chArry[iRetBufInd--] = strVal.charAt(iStrInd--);
  	  } else if (chMaskChar == 'Z') {
        chArry[iRetBufInd--] = '0';
  	  } else {
        chArry[iRetBufInd--] = ' ';
      }
    }

    // Input longer than the mask: the input left over, up to a space, is put in front.
    while ((iStrLen > iMaskLen) && (iStrInd >= 0) && (strVal.charAt(iStrInd) != ' ')) {
      chArry[iRetBufInd--] = strVal.charAt(iStrInd--);
    }

    strVal = null;
    strMaskVal = null;
    // The result starts just after the last slot written. For ("1234567", "99-99") the mask yields
    // "45-67" with iStrInd at 2, the prefix loop adds 3, 2 and 1 in front, and the result is
    // "12345-67".
    strFmtVal = new String(chArry, iRetBufInd + 1, chArry.length - iRetBufInd - 1);

    return strFmtVal;
  }

  /**
   * These date overloads pass straight through to DateHelpers, which decides patterns and locale
   * handling.
   */
  public static String formatDate(String sDate, String sInFmt, String sOutFmt) {
    return DateHelpers.formatDate(sDate, sInFmt, sOutFmt);
  }

  public static String formatDate(String sDate, String sInFmt, String sOutFmt, Locale locale) {                
    return DateHelpers.formatDate(sDate, sInFmt, sOutFmt, locale);
  }

  public static String formatDate(java.util.Date date, String sOutFmt) {
    return DateHelpers.formatDate(date, sOutFmt);
  }

  public static String formatDate(java.util.Date date, String sOutFmt, Locale locale) {
    return DateHelpers.formatDate(date, sOutFmt, locale);
  }

  public static String formatDateFromAWD(String sDate, String sOutFmt) {
    return DateHelpers.formatDateFromAWD(sDate, sOutFmt);
  }

  public static String formatDateFromAWD(String sDate, String sOutFmt, Locale locale) {
    return DateHelpers.formatDateFromAWD(sDate, sOutFmt, locale);
  }

  public static String formatTimeFromAWD(String sTime, String sOutFmt) {
    return DateHelpers.formatTimeFromAWD(sTime, sOutFmt);
  }

  public static String formatTimeFromAWD(String sTime, String sOutFmt, Locale locale) {
    return DateHelpers.formatTimeFromAWD(sTime, sOutFmt, locale);
  }

  /**
   * Uses the JVM default locale for grouping, decimal and currency symbols.
   */
  public static String formatNumber(String sNum, String sFmt) throws ParseException {
    return formatNumber(sNum, sFmt, Locale.getDefault());                                 
  }

  public static String formatNumber(String sNum, String sFmt, Locale locale) throws ParseException {
    String sFormattedNum = new String("");
    NumberFormat formatter = null;
    double dNum;
  
    // An empty number string formats as zero instead of failing; other non-numeric text makes
    // Double.parseDouble throw NumberFormatException.
    if (sNum.length() == 0) {
      sNum = "0";
    }
  
    formatter = NumberFormat.getInstance(locale);
    if (sFmt.charAt(0) == '$') {
      formatter = NumberFormat.getCurrencyInstance(locale);
    } else if (sFmt.charAt(0) == '%') {
      formatter = NumberFormat.getPercentInstance(locale);
    } else if ((sFmt.length() > 2) && (formatter instanceof DecimalFormat)) {
      ((DecimalFormat)formatter).applyPattern(sFmt);
    }
  
    dNum = Double.parseDouble(sNum);
  
    sFormattedNum = formatter.format(dNum);
  
    return sFormattedNum;
  }
                                      
  public static String createAWDDateTime() {
    return createAWDDateTime(new java.util.Date());
  }

  /**
   * Produces the same timestamp layout as the "$AWDDATE" function and formatAWDDate, using the
   * default locale.
   */
  public static String createAWDDateTime(java.util.Date date) {
    return DateHelpers.formatDate(date, "yyyy-MM-dd-HH.mm.ss.000000", Locale.getDefault()); 
  }

  public static String parseDocumentBase(String sBase) {
    String sFixBase = new String();
    String sParsed = new String();
    int iLevels = 0;
    int iInd = 0;

    if ((iLevels = sBase.indexOf("..")) >= 0) {
      // Takes the text before the character that precedes "..". ".." must not be at index 0, or
      // the end index is -1 and substring throws.
      String sPrefix = sBase.substring(0,iLevels - 1); 
      // The scan stops before index 0. If no separator is found, sParsed stays empty and only the
      // text after ".." remains.
      for (iInd=sPrefix.length() - 1; iInd > 0; iInd--) {
        if ((sPrefix.charAt(iInd) == '/') || (sPrefix.charAt(iInd) == '\\')) {
          sParsed = sPrefix.substring(0,iInd);
          break;
        }
      }
    
      sFixBase = sParsed.concat(sBase.substring(iLevels + 2));
    } else {
      sFixBase = sBase;
    }

    // Only names ending in .asp, .htm or .html are cut back to their directory; any other path is
    // returned after the ".." step alone.
    if ((sFixBase.endsWith(".asp")) || (sFixBase.endsWith(".htm")) || (sFixBase.endsWith(".html"))) {
      sParsed = null; 
      sParsed = sFixBase;

      for (iInd=sParsed.length() - 1; iInd > 0; iInd--) {
        if ((sParsed.charAt(iInd) == '/') || (sParsed.charAt(iInd) == '\\')) {
          sFixBase = sParsed.substring(0,iInd + 1);
          break;
        }
      }
    }

    sParsed = null;

    return sFixBase;
  }

  /**
   * A null or empty sOutFile sends the dump to the logger at level 2 instead of a file; these
   * overloads default the identifier to "Buffer Hex Dump".
   */
  public static void hexDump(String sOutData, String sOutFile) {
    hexDump(new StringBuffer(sOutData),sOutFile,"Buffer Hex Dump");
  }

  public static void hexDump(StringBuffer sbOutData, String sOutFile) {
    hexDump(sbOutData,sOutFile,"Buffer Hex Dump");
  }

  public static void hexDump(String sOutData, String sOutFile, String sIdent) {
    hexDump(new StringBuffer(sOutData),sOutFile,sIdent);
  }

  /**
   * Writes 16 characters per row: each character as hex followed by a space, then four spaces and
   * the printable characters between '<' and '>'. Output is appended to sOutFile, which is created
   * if absent, after two blank lines, sIdent, a timestamp and the data length. Without a file the
   * same text goes to the logger at level 2. An IOException is logged at level 8 and not rethrown.
   */
  public static void hexDump(StringBuffer sbOutData, String sOutFile, String sIdent) {
    StringBuffer sbRetAsciiData = new StringBuffer(1024);
    StringBuffer sbRetHexData = new StringBuffer(1024);
    StringBuffer sbTemp = new StringBuffer(25);
    StringBuffer sbPrint = new StringBuffer(256);
    int iBufLen = sbOutData.length();
    int iInd = 0, iNumCols = 0, iNumBytes = 0;
    char cCurChar;
    String strDate = DateHelpers.formatDate(Calendar.getInstance().getTime(), "M/d/yyyy HH:mm:ss:S");
    String strMsg;
    BufferedWriter bwOut = null;

    try {
      if ((sOutFile != null) && (sOutFile.length() > 0)) {
        File fOutFile = new File(sOutFile);
        if (!fOutFile.exists()) { 
          fOutFile.createNewFile();
        }
        // FileWriter in append mode keeps earlier dumps in the same file.
        bwOut = new BufferedWriter(new FileWriter(fOutFile.getPath(),true));
      }

      if ((bwOut == null) && (DELoader2.getLogger().isOn(2))){
        DELoader2.getLogger().log(2,CLASS_NAME,"hexDump()",strDate);
      }
  
      strMsg = new StringBuffer("Data Length: ").append(String.valueOf(iBufLen)).toString();
  
      if (bwOut != null) {
        bwOut.newLine(); bwOut.newLine();
        bwOut.write(sIdent); bwOut.newLine();
        bwOut.write(strDate); bwOut.newLine();
        bwOut.write(strMsg); bwOut.newLine();
      } else if (DELoader2.getLogger().isOn(2)) {
        DELoader2.getLogger().log(2,CLASS_NAME,"hexDump()",strMsg);
      }

      sbRetAsciiData.append('<');

      for (iInd=0;iInd < iBufLen; iInd++) {
        cCurChar = sbOutData.charAt(iInd);
        // Hex of the character code. A code above 0xFF gives more than two digits, because
        // padLeading only pads and never cuts.
        sbTemp.append(Integer.toHexString(cCurChar));
        sbRetHexData.append(padLeading(sbTemp.toString(),'0',2));
        sbRetHexData.append(" ");
        // Codes 32 through 125 print as themselves; control characters and codes 126 and above
        // print as '.'.
        if (((int)cCurChar) > 31 && ((int)cCurChar) < 126){
          sbRetAsciiData.append(cCurChar);
    	} else { 
          sbRetAsciiData.append('.');
    	}
        
        iNumCols++;
        // After the 16th column the row is emitted and the buffers are reset, with '<' reopened
        // for the next row.
        if (iNumCols == 16){
          sbPrint.append(sbRetHexData.toString());
          sbPrint.append("    ");
          sbPrint.append(sbRetAsciiData.toString());
          sbPrint.append(">");
          
          if (bwOut != null) {
            bwOut.write(sbPrint.toString()); bwOut.newLine();
          } else if (DELoader2.getLogger().isOn(2)){
            DELoader2.getLogger().log(2,CLASS_NAME,"hexDump()",sbPrint.toString());
          }
          clearBuffer(sbRetHexData);
          clearBuffer(sbRetAsciiData);
          clearBuffer(sbPrint);
          sbRetAsciiData.append("<");
          iNumCols=0;
        }
        // sbTemp holds a single hex value, so it is emptied after every character.
        clearBuffer(sbTemp);
      }

      // Pads the last row with blanks to 16 columns so the ASCII column lines up. When the length
      // is a multiple of 16, including zero, this emits a row of padding only.
      for ( ;iNumCols < 16; iNumCols++) {
        sbRetHexData.append("   ");
        sbRetAsciiData.append(" ");
      }

      sbPrint.append(sbRetHexData.toString());
      sbPrint.append("    ");
      sbPrint.append(sbRetAsciiData.toString());
      sbPrint.append(">");

      if (bwOut != null) {
        bwOut.write(sbPrint.toString()); bwOut.newLine();
      } else if (DELoader2.getLogger().isOn(2)){
        DELoader2.getLogger().log(2,CLASS_NAME,"hexDump()",sbPrint.toString());
      }

      // Closed here on success. The finally block closes again, which also covers the error path,
      // and a second close of a BufferedWriter has no effect.
      if (bwOut != null) { 
        bwOut.flush(); bwOut.close();
      }
    } catch (IOException ioe) {
      if (DELoader2.getLogger().isOn(8)){
        DELoader2.getLogger().log(8,CLASS_NAME,"hexDump()",new StringBuffer("IOException caught: ").append(ioe.toString()).toString());
      }
    } finally {
      if (bwOut != null) {
        try {
          bwOut.close();
        } catch (IOException e) {
        }
      }
    }

    sOutFile = null; strDate = null; bwOut = null;
    
    sbRetAsciiData = null; sbRetHexData = null; sbTemp = null;    
  }

  /**
   * Byte-array version of the dump, with the same layout, destinations and error handling.
   */
  public static void hexDump(byte[] sOutData, String sOutFile, String sIdent) {
    StringBuffer sbRetAsciiData = new StringBuffer(1024);
    StringBuffer sbRetHexData = new StringBuffer(1024);
    StringBuffer sbTemp = new StringBuffer(25);
    StringBuffer sbPrint = new StringBuffer(256);
    int iBufLen = sOutData.length;
    int iInd = 0, iNumCols = 0, iNumBytes = 0;
    byte cCurByte;
    String strDate = DateHelpers.formatDate(Calendar.getInstance().getTime(), "M/d/yyyy HH:mm:ss:S");
    String strMsg;
    BufferedWriter bwOut = null;

    try {
      if ((sOutFile != null) && (sOutFile.length() > 0)) {
        File fOutFile = new File(sOutFile);
        if (!fOutFile.exists()) { 
          fOutFile.createNewFile();
        }
        bwOut = new BufferedWriter(new FileWriter(fOutFile.getPath(),true));
      }

      if ((bwOut == null) && (DELoader2.getLogger().isOn(2))){
        DELoader2.getLogger().log(2,CLASS_NAME,"hexDump()",strDate);
      }
  
      strMsg = new StringBuffer("Data Length: ").append(String.valueOf(iBufLen)).toString();
  
      if (bwOut != null) {
        bwOut.newLine(); bwOut.newLine();
        bwOut.write(sIdent); bwOut.newLine();
        bwOut.write(strDate); bwOut.newLine();
        bwOut.write(strMsg); bwOut.newLine();
      } else if (DELoader2.getLogger().isOn(2)) {
        DELoader2.getLogger().log(2,CLASS_NAME,"hexDump()",strMsg);
      }

      sbRetAsciiData.append('<');

      for (iInd=0;iInd < iBufLen; iInd++) {
        cCurByte = sOutData[iInd];
        // The byte is widened to int with its sign, so bytes 0x80 to 0xFF print as eight hex
        // digits such as "ffffff80". Their negative value also sends them to the '.' branch.
        sbTemp.append(Integer.toHexString(cCurByte));
        sbRetHexData.append(padLeading(sbTemp.toString(),'0',2));
        sbRetHexData.append(" ");
        if (((int)cCurByte) > 31 && ((int)cCurByte) < 126){
          sbRetAsciiData.append((char)cCurByte);
    	} else { 
          sbRetAsciiData.append('.');
    	}
        
        iNumCols++;
        if (iNumCols == 16){
          sbPrint.append(sbRetHexData.toString());
          sbPrint.append("    ");
          sbPrint.append(sbRetAsciiData.toString());
          sbPrint.append(">");
          
          if (bwOut != null) {
            bwOut.write(sbPrint.toString()); bwOut.newLine();
          } else if (DELoader2.getLogger().isOn(2)){
            DELoader2.getLogger().log(2,CLASS_NAME,"hexDump()",sbPrint.toString());
          }
          clearBuffer(sbRetHexData);
          clearBuffer(sbRetAsciiData);
          clearBuffer(sbPrint);
          sbRetAsciiData.append("<");
          iNumCols=0;
        }
        clearBuffer(sbTemp);
      }

      for ( ;iNumCols < 16; iNumCols++) {
        sbRetHexData.append("   ");
        sbRetAsciiData.append(" ");
      }

      sbPrint.append(sbRetHexData.toString());
      sbPrint.append("    ");
      sbPrint.append(sbRetAsciiData.toString());
      sbPrint.append(">");

      if (bwOut != null) {
        bwOut.write(sbPrint.toString()); bwOut.newLine();
      } else if (DELoader2.getLogger().isOn(2)){
        DELoader2.getLogger().log(2,CLASS_NAME,"hexDump()",sbPrint.toString());
      }

      if (bwOut != null) { 
        bwOut.flush(); bwOut.close();
      }
    } catch (IOException ioe) {
      if (DELoader2.getLogger().isOn(8)){
        DELoader2.getLogger().log(8,CLASS_NAME,"hexDump()",new StringBuffer("IOException caught: ").append(ioe.toString()).toString());
      }
    } finally {
      if (bwOut != null) {
        try {
          bwOut.close();
        } catch (IOException e) {
        }
      }
    }

    sOutFile = null; strDate = null; bwOut = null;
    
    sbRetAsciiData = null; sbRetHexData = null; sbTemp = null;    
  }

  /**
   * Empties sb in place so its buffer can be reused.
   */
  public static void clearBuffer(StringBuffer sb) {
    sb.delete(0,sb.length());
  }
    
  /**
   * Replaces every non-overlapping occurrence of pattern, scanning left to right from just past
   * the previous match; ("a.b.c", ".", "/") gives "a/b/c". The scan advances by the pattern
   * length, so pattern must be non-empty.
   */
  public static String replace(String src, String pattern, String replace) {
    int iStart = src.indexOf(pattern);
    int iLastInd = 0;
    int iPatternLen = pattern.length();
    StringBuffer strRep;

    if (iStart >= 0) {
      strRep = new StringBuffer();

      while (iStart >= 0) {
        strRep.append(src.substring(iLastInd,iStart));
        strRep.append(replace);
        iLastInd = iStart + iPatternLen;
        iStart = src.indexOf(pattern,iLastInd);
      }
      strRep.append(src.substring(iLastInd));
    } else {
      strRep = new StringBuffer(src);    
    }

    return strRep.toString();
  }  

  /**
   * The first character, read as a hex digit, is the number of two-digit decimal pairs that
   * follow. Each pair becomes 'a' plus its value, and 27 becomes '-'. Example "3000127": count 3,
   * "00" gives 'a', "01" gives 'b', "27" gives '-', result "ab-". A non-hex first character gives
   * -1 and an empty result.
   */
  public static String decodeCZ(String sCZ) {
    StringBuffer sBuf = new StringBuffer();
    int iLenInd = 0;
    int iValInd = 1;
    int iVal;

    iLenInd = Character.digit(sCZ.charAt(0),16);

    for (int i = 0; i < iLenInd; i++) {
      iVal = Integer.parseInt(sCZ.substring(iValInd,iValInd+2));

      if (iVal == 27) {
        sBuf.append("-");
      } else {
        iVal += 97;
        sBuf.append((char)iVal);
      }

      iValInd += 2;
    }

    return sBuf.toString();  
  }

  /**
   * String form of a java.rmi.server.UID, unique for the host that made it.
   */
  public static String createUniqueID() {
    java.rmi.server.UID uid = new java.rmi.server.UID();

    return uid.toString();
  }

  /**
   * Returns 0 for unparsable text after logging at level 8, so callers cannot tell a real 0 from
   * bad input.
   */
  public static int parseInt(StringBuffer sb) {
    int iRet = 0;

    try {
      iRet = Integer.parseInt(sb.toString());
    } catch (Exception e) {
      if (DELoader2.getLogger().isOn(8)){
        DELoader2.getLogger().log(8,CLASS_NAME,"parseInt()",new StringBuffer("Exception caught: ").append(e.toString()).toString());
      }
    }

    return iRet;
  } 

  /**
   * Returns the text after the first ':' when that colon is not at index 0, else null.
   * "$DATE:MM/dd" gives "MM/dd", and a trailing colon gives "". evalFunction reads every function
   * argument this way.
   */
  public static String extractExpr(String sOrigExpr) {
    String strRet = null;

    int iCurInd = sOrigExpr.indexOf(':');
    if (iCurInd > 0) {
      strRet = sOrigExpr.substring(iCurInd + 1);
	}

    if (DELoader2.getLogger().isOn(2)){
      DELoader2.getLogger().log(2,CLASS_NAME,"extractExpr()",
		new StringBuffer("Expression: ").append(strRet).toString());
	}

    return strRet;
  }

  /**
   * Reads the calculation text that follows the first strPrefix.length() characters of sOrigExpr.
   */
  public static String extractCalc(String strPrefix, String sOrigExpr) {
    return DateHelpers.extractCalc(strPrefix.length(), sOrigExpr);
  }

  /**
   * Applies the offset found after the first nine characters (the "$WORKDATE" length) to the
   * current time and returns it in the createAWDDateTime layout. With no offset the current time
   * is used.
   */
  public static String formatAWDDate(String strDate) {
    Calendar rightNow = Calendar.getInstance();
    String sCalcPortion = null;
    
    sCalcPortion = DateHelpers.extractCalc($WORKDATE_LEN, strDate);
    if ((sCalcPortion != null) && (sCalcPortion.length() > 0)) {
      DateHelpers.computeDate(rightNow, sCalcPortion);
    }
    
    return createAWDDateTime(rightNow.getTime());
  }

  /**
   * sDateFormat is a "$DATE" or "$TIME" expression. Its text after ':' is the output pattern, and
   * when there is none, sOrigDate is used as the pattern. The offset after the five-character name
   * is applied to the current time before formatting.
   */
  public static String formatDate(String sDateFormat, String sOrigDate) {
    Calendar rightNow = Calendar.getInstance();
    String sOutDateFormat = null, sCalcPortion = null;

    sOutDateFormat = extractExpr(sDateFormat);
    if ((sOutDateFormat == null) || (sOutDateFormat.length() <= 0)) {
      sOutDateFormat = sOrigDate;
    }

    if (sDateFormat.startsWith("$DATE")) {
      sCalcPortion = DateHelpers.extractCalc($DATE_LEN, sDateFormat);
    } else if (sDateFormat.startsWith("$TIME")) {
      sCalcPortion = DateHelpers.extractCalc($TIME_LEN, sDateFormat);
    }
    
    if ((sCalcPortion != null) && (sCalcPortion.length() > 0)) {
      DateHelpers.computeDate(rightNow, sCalcPortion);
	}
    
    sDateFormat = null;

    return formatDate(rightNow.getTime(),sOutDateFormat);
  }

  public static void computeDate(Calendar cCurDate, String strCalc) {
    DateHelpers.computeDate(cCurDate, strCalc);
  }

  /**
   * Like the other overloads without a shell argument, this uses the shared shell from
   * DELoader2.getData().
   */
  public static String getClientConfigValue(Element elemConfig, String strCfgParm) throws Exception {
    return getClientConfigValue(DELoader2.getData(), elemConfig, strCfgParm); 
  }

  /**
   * Reads a client setting from the shell and resolves any '{' or '[' expression in it; a null
   * shell gives null.
   */
  public static String getClientConfigValue(IECommUtilShell utShell, Element elemConfig, String strCfgParm) throws Exception { 
    String strParmValue = null;
    
	if (utShell != null) {
      strParmValue = checkForValueExpressions(utShell,elemConfig, utShell.getClientData(strCfgParm));
    }

	return strParmValue;
  }

  public static String getInfoConfigValue(Element elemConfig, String strCfgParm) throws Exception {
    return getInfoConfigValue(DELoader2.getData(), elemConfig, strCfgParm); 
  }

  /**
   * Looks the name up through getInfoConfigValueInternal. If nothing is found and the
   * "infoCfgReadsNSXML" setting is true, it reads the name from the NS configuration with the
   * XPath "//" plus the name.
   */
  public static String getInfoConfigValue(IECommUtilShell utShell, Element elemConfig, String strCfgParm) throws Exception { 
    String strParmValue = null;
    
    strParmValue = getInfoConfigValueInternal(utShell, elemConfig, strCfgParm);

    // The flag is read once through the internal chain rather than through this method, which
    // would recurse before the flag is set. The result then holds for every later call.
    if (!m_bInitCheckNSFlag) {
      m_bCheckNSFlag = checkStringForBoolean(getInfoConfigValueInternal(utShell, null, "infoCfgReadsNSXML"));
      m_bInitCheckNSFlag = true;
	}
    
    if (m_bCheckNSFlag && ((strParmValue == null) || (strParmValue.length() == 0))) {
      strParmValue = XMLHelpers.getNSConfigValueOf(utShell,elemConfig, new StringBuffer("//").append(strCfgParm).toString());
	}
	
	return strParmValue;
  }
  
  /**
   * Tries client config, app config, the getAppValueOf keys and Java system properties, in that
   * order, and stops at the first non-empty value. Exceptions from the first three are swallowed,
   * so a failing source just falls through; the system-property step can still throw.
   */
  private static String getInfoConfigValueInternal(IECommUtilShell utShell, Element elemConfig, String strCfgParm) throws Exception {
    String strParmValue = null;

    try {
      strParmValue = getClientConfigValue(utShell,elemConfig,strCfgParm);
    } catch (Exception e) {
    }

    try {
      if ((strParmValue == null) || (strParmValue.length() == 0)) {
        strParmValue = getAppConfigValue(utShell,elemConfig,strCfgParm);
      } 
    } catch (Exception e) {
    }

    try {
      if ((strParmValue == null) || (strParmValue.length() == 0)) {
        strParmValue = getAppValueOf(utShell,strCfgParm);
      }
    } catch (Exception e) {
    }

    if ((strParmValue == null) || (strParmValue.length() == 0)) {
      strParmValue = getJavaSystemProperty(utShell,elemConfig,strCfgParm);
	}

	return strParmValue;
  }
  
  public static String getAppConfigValue(Element elemConfig, String strCfgParm) throws Exception {
    return getAppConfigValue(DELoader2.getData(), elemConfig, strCfgParm); 
  }

  /**
   * App config parameter from the shell, with expressions resolved; a null shell gives null.
   */
  public static String getAppConfigValue(IECommUtilShell utShell, Element elemConfig, String strCfgParm) throws Exception {
    if (utShell != null) {  
      return checkForValueExpressions(utShell, elemConfig, utShell.getAppCfgParameter(strCfgParm));
    } else {
      return null;
    }
  }

  public static String getJavaSystemProperty(Element elemConfig, String strCfgParm) throws Exception {
    return getJavaSystemProperty(DELoader2.getData(), elemConfig, strCfgParm); 
  }

  /**
   * System property named strCfgParm, with expressions resolved; a missing property stays null.
   */
  public static String getJavaSystemProperty(IECommUtilShell utShell, Element elemConfig, String strCfgParm) throws Exception {
    return checkForValueExpressions(utShell,elemConfig,System.getProperty(strCfgParm));
  }

  public static String getPropertyFileValue(Element elemConfig, String strPropertyFile, String strCfgParm)
    throws Exception, FileNotFoundException, IOException {
    return getPropertyFileValue(DELoader2.getData(), elemConfig, strPropertyFile, strCfgParm); 
  }

  /**
   * Loads the whole properties file on every call and closes the stream even if loading fails. A
   * missing file throws FileNotFoundException. A null file or name gives null.
   */
  public static String getPropertyFileValue(IECommUtilShell utShell, Element elemConfig, String strPropertyFile, String strCfgParm)
    throws Exception, FileNotFoundException, IOException {
    java.util.Properties rProperties = null;
    FileInputStream fis = null;
    
    if ((strPropertyFile != null) && (strCfgParm != null)) {
      rProperties = new java.util.Properties();
      fis = new FileInputStream(strPropertyFile);
      try {
        rProperties.load(fis);
      } finally {
        fis.close();
      }
    
      return checkForValueExpressions(utShell,elemConfig,rProperties.getProperty(strCfgParm));
    } else {
      return null;
    }
  }

  public static String getCacheValueOf(String strKey, boolean bIsGlobal) throws Exception { 
    return getCacheValueOf(DELoader2.getData(), strKey, bIsGlobal);
  }
  
  /**
   * Global lookups read StorageUtils; otherwise the current session is used, and a missing session
   * throws an Exception that is not caught here. The stored object becomes text: an Element as
   * XML, a String as is, a ByteArrayOutputStream as Base64 of its bytes, and other types as a
   * fixed message. Nothing found, or a null shell for a session lookup, gives "". An ECommError is
   * logged at level 8 and also gives "".
   */
  public static String getCacheValueOf(IECommUtilShell utShell,  String strKey, boolean bIsGlobal) throws Exception { 
    ISessionShell session = null;
    Object objToCache = null;
    String strCacheVal = "";
    
    try {
       if (bIsGlobal) {
         objToCache = StorageUtils.getStoredData(utShell, strKey);
	   } else {
        if (utShell != null) { 
          session = utShell.getSession(false);
    
          if (session == null) {
            throw new Exception("session is null!");
          }

          objToCache = session.getSessionData(strKey);
        }
      }

      if (objToCache != null) { 
      
        if (objToCache instanceof Element) {
          strCacheVal = ((Element)objToCache).asXML();
        } else if (objToCache instanceof String) {
          strCacheVal = (String)objToCache;
        } else if (objToCache instanceof java.io.ByteArrayOutputStream) {
          strCacheVal = Base64_1.encodeBytes(((java.io.ByteArrayOutputStream)objToCache).toByteArray());
          objToCache = null;
        } else {
          strCacheVal = "Item Retrieved from Cache but type not supported";
        }
      }
  	} catch (ECommError e) {
      if (DELoader2.getLogger().isOn(8)){
        DELoader2.getLogger().log(8,CLASS_NAME,"getCacheValueOf()",
          new StringBuffer("ECommError caught: ").append(e.toString()).toString());
  	  }
  	}

	return strCacheVal;
  }

  /**
   * Returns the current session's id, or "" when there is no shell or session. The getDataNames
   * call is a probe: if it throws IllegalStateException, the id is returned prefixed with "INVALID
   * SESSION - ".
   */
  public static String getSessionID(IECommUtilShell utShell) throws Exception {
    String strSessionID = "";
    ISessionShell session = null;

    if (utShell != null) {
  	  try {
    	session = utShell.getSession(false);
    	if (session != null) {
    	  strSessionID = session.getId();
    	  try {
            session.getDataNames();
    	  } catch (IllegalStateException ise) {
    		strSessionID = new StringBuffer("INVALID SESSION - ").append(strSessionID).toString();
    	  }
    	}
      } catch (ECommError ece) {
    	if (DELoader2.getLogger().isOn(8)){
          DELoader2.getLogger().log(8,"StrUtils","getSessionID()",new StringBuffer("exception caught: ").append(ece.toString()).toString());
    	}
  	  }
    }

    if (DELoader2.getLogger().isOn(2)){
      DELoader2.getLogger().log(2,"StrUtils","getSessionID()",
        new StringBuffer("retrieving session: ").append(strSessionID).toString());
  	}
    
    return strSessionID;
  }

  /**
   * True only when a session exists and its deleteSession reports success; an ECommError is logged
   * and gives false.
   */
  public static boolean deleteSession(IECommUtilShell utShell) throws Exception {
    boolean bDeleted = false;
    ISessionShell session = null;

    if (utShell != null){
      try {
        session = utShell.getSession(false);
        if(session != null){
          bDeleted = session.deleteSession();
        }
  	  } catch (ECommError ece) {
        if (DELoader2.getLogger().isOn(8)){
          DELoader2.getLogger().log(8,"StrUtils","deleteSession()",
            new StringBuffer("exception caught: ").append(ece.toString()).toString());
  	  	}
  	  }
  	}
  	
    return bDeleted;
  }

  public static String getECommSessionID(Element elemTemDefn) throws Exception {
    return getNewSessionID(DELoader2.getData(),elemTemDefn);
  }
  
  /**
   * Returns "" when DELoader2.getNewSessionID fails with ECommError; other exceptions propagate.
   */
  public static String getNewSessionID(IECommUtilShell utShell, Element elemTemDefn) throws Exception {
    String strSessionID = "";

    try {
      strSessionID = DELoader2.getNewSessionID(utShell, elemTemDefn);
  	} catch (ECommError e){
      if (DELoader2.getLogger().isOn(8)){
        DELoader2.getLogger().log(8,"StrUtils","getNewSessionID()",
          new StringBuffer("exception caught: ").append(e.toString()).toString());
  	  }
  	}
    
    return strSessionID;
  }

  public static String getAppValueOf(String strValueKey) {
    return getAppValueOf(DELoader2.getData(), strValueKey);
  }

  /**
   * Matches the key, ignoring case, against seven shell properties: CZ, DATADIRECTORY,
   * DOCUMENTDIRECTORY, CLIENT, BASEPATH, TXDIR and TIDX. Unknown keys or a null shell give "",
   * which lets getInfoConfigValueInternal fall through to the next source.
   */
  public static String getAppValueOf(IECommUtilShell utShell, String strValueKey) {
    String strValue = "";

    if (utShell != null) { 
      if (strValueKey.equalsIgnoreCase("CZ")) {
        strValue = utShell.getCZ();
      } else if (strValueKey.equalsIgnoreCase("DATADIRECTORY")) {
        strValue = utShell.getDataDirectory();
      } else if (strValueKey.equalsIgnoreCase("DOCUMENTDIRECTORY")) {
        strValue = utShell.getDocumentDirectory();
	  } else if (strValueKey.equalsIgnoreCase("CLIENT")) {
	    strValue = utShell.getClient();
	  } else if (strValueKey.equalsIgnoreCase("BASEPATH")) {
        strValue = utShell.getBasePath();
	  } else if (strValueKey.equalsIgnoreCase("TXDIR")) {
        strValue = utShell.getTxDir();
	  } else if (strValueKey.equalsIgnoreCase("TIDX")) {
        strValue = utShell.getTIDX();
      }
    }
    
    return strValue;
  }

  /**
   * The "JobTrace" list ends with the running task, so the entry at size - 2 is the last finished
   * task. With fewer than two entries the result is "". The getLast methods below follow the same
   * rule.
   */
  public static String getLastTaskRC() {
    String strTaskRC = "";
    Object objJobTask = DELoader2.getData("JobTrace"); 
    ArrayList alJobTrace = null;
    TaskInfo oneTask = null;

    if ((objJobTask != null) && (objJobTask instanceof ArrayList)) {
      alJobTrace = (ArrayList)objJobTask;
      objJobTask = null;

      if (alJobTrace.size() > 1) {
        oneTask = (TaskInfo)alJobTrace.get(alJobTrace.size() - 2);
        strTaskRC = String.valueOf(oneTask.getReturnCode().getCode());
        oneTask = null;
      }
    }

    return strTaskRC;
  }

  public static String getLastTaskDescription() {
    String strTaskRC = "";
    Object objJobTask = DELoader2.getData("JobTrace"); 
    ArrayList alJobTrace = null;
    TaskInfo oneTask = null;

    if ((objJobTask != null) && (objJobTask instanceof ArrayList)) {
      alJobTrace = (ArrayList)objJobTask;
      objJobTask = null;

      if (alJobTrace.size() > 1) {
        oneTask = (TaskInfo)alJobTrace.get(alJobTrace.size() - 2);
        strTaskRC = oneTask.getReturnCode().getDescription();
        oneTask = null;
      }
    }

    return strTaskRC;
  }

  public static String getLastTaskName() {
    String strTaskName = "";
    Object objJobTask = DELoader2.getData("JobTrace"); 
    ArrayList alJobTrace = null;
    TaskInfo oneTask = null;

    if ((objJobTask != null) && (objJobTask instanceof ArrayList)) {
      alJobTrace = (ArrayList)objJobTask;
      objJobTask = null;

      if (alJobTrace.size() > 1) {
        oneTask = (TaskInfo)alJobTrace.get(alJobTrace.size() - 2);
        strTaskName = oneTask.getTaskName();
        oneTask = null;
      }
    }

    return strTaskName;
  }

  /**
   * Full job name of the previous task, reduced by LoaderBaseEx.parseJobName.
   */
  public static String getLastJobName() {
    return LoaderBaseEx.parseJobName(getLastFullJobName());  
  }
  
  public static String getLastFullJobName() {
    String strJobName = "";
    Object objJobTask = DELoader2.getData("JobTrace");
    ArrayList alJobTrace = null;
    TaskInfo oneTask = null;

    if ((objJobTask != null) && (objJobTask instanceof ArrayList)) {
      alJobTrace = (ArrayList)objJobTask;
      objJobTask = null;

      if (alJobTrace.size() > 1) {
        oneTask = (TaskInfo)alJobTrace.get(alJobTrace.size() - 2);
        strJobName = oneTask.getJobName();
        oneTask = null; 
      }
    }

    return strJobName;
  } 

  /**
   * The current task is the last entry of "JobTrace"; an empty or absent list gives "".
   */
  public static String getCurrentTaskName() {
    String strTaskName = "";
    Object objJobTask = DELoader2.getData("JobTrace"); 
    ArrayList alJobTrace = null;
    TaskInfo oneTask = null;

    if ((objJobTask != null) && (objJobTask instanceof ArrayList)) {
      alJobTrace = (ArrayList)objJobTask;
      objJobTask = null;

      if (alJobTrace.size() > 0) {
        oneTask = (TaskInfo)alJobTrace.get(alJobTrace.size() - 1);
        strTaskName = oneTask.getTaskName();
        oneTask = null;
      }
    }

    return strTaskName;
  }

  public static String getCurrentJobName() {
    return LoaderBaseEx.parseJobName(getCurrentFullJobName());
  }
  
  public static String getCurrentFullJobName() {
    String strJobName = "";
    Object objJobTask = DELoader2.getData("JobTrace");
    ArrayList alJobTrace = null;
    TaskInfo oneTask = null;

    if ((objJobTask != null) && (objJobTask instanceof ArrayList)) {
      alJobTrace = (ArrayList)objJobTask;
      objJobTask = null;

      if (alJobTrace.size() > 0) {
        oneTask = (TaskInfo)alJobTrace.get(alJobTrace.size() - 1);
        strJobName = oneTask.getJobName();
        oneTask = null; 
      }
    }

    return strJobName;
  } 

  /**
   * Builds "job:task[rc](duration)," for each finished entry and ends with the running one, e.g.
   * "J:A[0](t1),J:B[***](***)". With logger level 1 on, each duration pair shows getDuration and
   * getD4JDuration separated by ':'. The bracketed code is left out for a finished entry without a
   * return code.
   */
  public static String getCurrentJobTrace() {
    StringBuffer sbRet = new StringBuffer();
    Object objJobTask = DELoader2.getData("JobTrace");
    ArrayList alJobTrace = null;
    TaskInfo oneTask = null;
    ListIterator liTraceList = null;
    boolean bPrintedDurations;

    if ((objJobTask != null) && (objJobTask instanceof ArrayList)) {
      bPrintedDurations = DELoader2.getLogger().isOn(1);
      alJobTrace = (ArrayList)objJobTask;
      objJobTask = null;

      liTraceList = alJobTrace.listIterator();
      alJobTrace = null;
      while (liTraceList.hasNext()) {
        oneTask = (TaskInfo)liTraceList.next();

        sbRet.append(oneTask.getJobName());
        sbRet.append(":");
        sbRet.append(oneTask.getTaskName());
        if (liTraceList.hasNext()) {
          if (oneTask.getReturnCode() != null) {
            sbRet.append(new StringBuffer("[").append(String.valueOf(oneTask.getReturnCode().getCode())).append("]").toString());
          }
          if (bPrintedDurations) {
            sbRet.append(new StringBuffer("(").append(XMLHelpers.timer.getFormattedTime(oneTask.getDuration()))
                         .append(":").append(XMLHelpers.timer.getFormattedTime(oneTask.getD4JDuration())).append(")").toString());
          } else {
            sbRet.append(new StringBuffer("(").append(XMLHelpers.timer.getFormattedTime(oneTask.getDuration())).append(")").toString());
          }
          sbRet.append(",");
        } else {
          // the current (still running) task has no return code or duration yet
          sbRet.append("[***](***)");
        }
        oneTask = null;
      }

      liTraceList = null;
      alJobTrace = null;
      objJobTask = null;
    }

    return sbRet.toString();
  }

  /**
   * Returns sInKey + ":" + Base64 of the key AWDSecurity generates from it. This is the
   * "<prefix>:<base64>" form that EncryptAndEncode and DecryptAndDecode take, where the prefix
   * becomes the SecretKeySpec algorithm. Returns null for null input or for a key without encoded
   * bytes.
   */
  public static String genEncryptKey(String sInKey) {
    String sRetVal = null;
    javax.crypto.SecretKey myKey;

    if (sInKey != null) {
      myKey = AWDSecurity.generateKey(sInKey); 

      if (myKey != null) {
        byte[] bKeyData = null;
  
        bKeyData = myKey.getEncoded();
        if (bKeyData != null) {
          sRetVal = new StringBuffer(sInKey).append(":").append(Base64_1.encodeBytes(bKeyData)).toString();
        }
      } else {
        sRetVal = "Could not generate a key";
      }
    }
    return sRetVal;
  }

  /**
   * sInKey is "<algorithm>:<base64 key bytes>": the text before ':' names the SecretKeySpec
   * algorithm and the rest is the key. The data's bytes come from the platform default charset,
   * are encrypted by AWDSecurity and returned as Base64. Null data or a null key gives null.
   */
  public static String EncryptAndEncode(String sInData, String sInKey) throws Exception {
    String strRetVal = null;
    SecretKeySpec sksKey = null;
    int iKeyInd = 0;
    byte bEncoded[] = null;

    if ((sInData != null) && (sInKey != null)) {
      iKeyInd = sInKey.indexOf(':');
      if (iKeyInd < 0) {
        iKeyInd = 0;
	  }
      if ((bEncoded = com.milavik.de.contact.util.Base64_1.decode(sInKey.substring(iKeyInd+1))) != null) {
        sksKey = new SecretKeySpec(bEncoded,sInKey.substring(0,iKeyInd));
        if (sksKey != null) {
          strRetVal = com.milavik.de.contact.util.Base64_1.encodeBytes(AWDSecurity.encrypt(sInData.getBytes(),sksKey));
        } else {
          strRetVal = "Could not resolve key";
        }
      } else {
        strRetVal = "Could not BASE64 decode key";
      }
    } 

    return strRetVal;
  }
  
  /**
   * Reverses EncryptAndEncode with the same key form: it Base64-decodes sInData, decrypts it and
   * builds the string with the platform default charset.
   */
  public static String DecryptAndDecode(String sInData, String sInKey) throws Exception {
    String strRetVal = null;
    SecretKeySpec sksKey = null;
    int iKeyInd = 0;
    byte bEncoded[] = null;
    byte bDecrypted[] = null;

    if ((sInData != null) && (sInKey != null)) {
      iKeyInd = sInKey.indexOf(':');
      if (iKeyInd < 0) {
        iKeyInd = 0;
	  }
      if ((bEncoded = com.milavik.de.contact.util.Base64_1.decode(sInKey.substring(iKeyInd+1))) != null) {
        sksKey = new SecretKeySpec(bEncoded,sInKey.substring(0,iKeyInd));
        if (sksKey != null) {
          bDecrypted = AWDSecurity.decrypt(com.milavik.de.contact.util.Base64_1.decode(sInData),sksKey);
          strRetVal = new String(bDecrypted);
        } else {
          strRetVal = "Could not resolve key";
        }
      } else {
        strRetVal = "Could not BASE64 decode key";
      }
    } 

    return strRetVal;
  }

  /**
   * Removes every bracketed section with its brackets, nested ones included: "a[b]c" gives "ac"
   * and "a[b[c]d]e" gives "ae". Text without '[' is returned unchanged.
   */
  public static String stripBrackets(String sOrigExpr) {
    int iCurInd = 0;
	  
    if ((iCurInd = sOrigExpr.indexOf('[')) >= 0) {
      return stripBracketsInternal(sOrigExpr, iCurInd);
    } else {
      return sOrigExpr;
    }
  }
  
  private static String stripBracketsInternal(String sOrigExpr, int iCurInd) {
    StringBuffer sbRet = new StringBuffer(64);
    int iPrevInd = 0, iOpenInd, iSubInd = 0;
    
    // Each pass copies the text before the next '[' and then skips to its ']'; iPrevInd marks
    // where copying resumes.
    for (iOpenInd = iCurInd; iOpenInd >= 0; iOpenInd = sOrigExpr.indexOf('[', iPrevInd)) {     
      sbRet.append(sOrigExpr.substring(iPrevInd,iOpenInd));
      iCurInd = iOpenInd;
      iOpenInd = sOrigExpr.indexOf(']', iCurInd);
      iSubInd = sOrigExpr.indexOf('[', iCurInd+1);
      // A '[' before the found ']' means a nested pair. The recursion removes the inner pair
      // first, and the search for ']' is then redone on the shortened string. With no later '[',
      // iSubInd is -1, so the recursive call runs no loop and returns the string whole.
      if (iSubInd < iOpenInd) {
        sOrigExpr = stripBracketsInternal(sOrigExpr, iSubInd);
        iOpenInd = sOrigExpr.indexOf(']', iCurInd);
      }
      
      if (iOpenInd > 0) {
        if (iCurInd > iOpenInd) {
          if (DELoader2.getLogger().isOn(8)){
            DELoader2.getLogger().log(8,CLASS_NAME,"stripBracketsInternal()",
              new StringBuffer("Invalid expression in stripBrackets: ").append(sOrigExpr).toString());
     	    }
          sOrigExpr = null;
          sbRet = null;

          return null;
        } 
        iPrevInd = iOpenInd + 1;
      } else {
        // With no closing ']' the input, including any inner removal already made, is returned as
        // is, so "a[b" stays "a[b".
        return sOrigExpr;
	  }
    
      iCurInd = iOpenInd;
    
    }

    // Appends whatever follows the last ']'.
    sbRet.append(sOrigExpr.substring(iCurInd + 1));
    sOrigExpr = null; 
    
    return sbRet.toString();
  }

  /**
   * True for "Y", "YES", "On" and "True" in any case, and for exactly "1". Null and anything else,
   * such as "0" or "no", give false.
   */
  public static boolean checkStringForBoolean(String strCheckFor) {
    boolean bValue;

    if (strCheckFor != null) {
      bValue = ((strCheckFor.compareToIgnoreCase("Y") == 0)  ||
  	            (strCheckFor.compareToIgnoreCase("YES") == 0)  ||
 	            ("1".compareTo(strCheckFor) == 0)) ||
  	            (strCheckFor.compareToIgnoreCase("On") == 0) ||
  	            (strCheckFor.compareToIgnoreCase("True") == 0);
  	} else {
      bValue = false;
  	}
  
    return bValue;
  }

  public static String getJNDIParm(Element elemConfig, String strCfgParm) throws javax.naming.NamingException, Exception {
    return getJNDIParm(DELoader2.getData(), elemConfig, strCfgParm); 
  }
  
  public static String getJNDIParm(IECommUtilShell utShell, Element elemConfig, String strCfgParm) throws javax.naming.NamingException, Exception {
    javax.naming.InitialContext initContext = new javax.naming.InitialContext();
    javax.naming.Binding binding = null;
    int iInd = -1;
    StringBuffer strBuf = null;
    Object objOut = null; 

    try {
      if ((iInd = strCfgParm.indexOf("/*")) != -1) {
        strBuf = new StringBuffer();
        javax.naming.NamingEnumeration namingEnum = initContext.listBindings(strCfgParm.substring(0, iInd));
        try {
        for(; namingEnum.hasMore();) {
          binding = (javax.naming.Binding) namingEnum.next();
          strBuf.append(new StringBuffer("Name: ").append(binding.getName()).toString());
          strBuf.append(new StringBuffer(",Type: ").append(binding.getClassName()).toString());
          strBuf.append(new StringBuffer(",Value: ").append(binding.getObject()).toString());
          strBuf.append(";");
      	}
        } finally {
          namingEnum.close();
        }
      	return strBuf.toString();
      } else {
      	objOut = initContext.lookup(strCfgParm);
      }
    } catch (Exception e){
      return e.toString();
    } finally {
      try {
        initContext.close();
      } catch (javax.naming.NamingException ne) {
      }
    }

    if (objOut != null) {
      return checkForValueExpressions(utShell, elemConfig, objOut.toString());
    } else {
      return "";
    }
  }
  
  /**
   * Text before the first ':' when that colon is past index 0; "JOB:1" gives "JOB", and anything
   * else comes back whole.
   */
  public static String parseJobName(String strFullJobName) {
    String jobName = null;
    int iQual = strFullJobName.indexOf(':');
    if (iQual > 0) {
      jobName = strFullJobName.substring(0,iQual);
    } else {
      jobName = strFullJobName;
    }
    
    return jobName; 
  }
    
  public static String evalFunction(Element elemConfig, String strFunction) throws Exception { 
    return evalFunction(DELoader2.getData(), elemConfig, strFunction);
  }

  /**
   * Dispatches on the leading name with startsWith, so a longer name must be tested before any
   * name that is its prefix: "$APPCFG" before "$APP", "$CACHEVALUE" before "$CACHE", "$ENCRYPTKEY"
   * before "$ENCRYPT", and "$GLOBALCACHEVALUE" before "$GLOBALCACHE". The argument is the text
   * after the first ':'. Input that does not start with '$', or matches no name, is returned
   * unchanged. Bad arguments usually give a message string rather than an exception.
   */
  public static String evalFunction(IECommUtilShell utShell, Element elemConfig, String strFunction) throws Exception{ 
    String sCalcVal, sArgVal;
    Date dtDate = null;
    String strRet = strFunction;
    ISessionShell session = null;

    if (DELoader2.getLogger().isOn(2)) {
      DELoader2.getLogger().log(2,CLASS_NAME,"evalFunction()",new StringBuffer("Function: ").append(strFunction).toString());
    }
  
    if ((strFunction.length() > 0) && (strFunction.charAt(0) == '$')){
      if (strFunction.startsWith("$APPCFG")) {
        sArgVal = extractExpr(strFunction);
        if ((sArgVal != null) && (sArgVal.length() > 0)) {
          // When running as the service, the info chain with its fallbacks replaces the direct app
          // config read; "$CLIENTCFG" does the same.
          if (runningAsST()) {
            strRet = getInfoConfigValue(utShell,elemConfig,sArgVal);
	      } else {
            strRet = getAppConfigValue(utShell, elemConfig, sArgVal);
          }
      	} else {
          strRet = "This function requires an argument";
        }
      } else if (strFunction.startsWith("$APP")) {
        sArgVal = extractExpr(strFunction);
        if ((sArgVal != null) && (sArgVal.length() > 0)) {
          strRet = getAppValueOf(utShell,sArgVal);
      	} else {
          strRet = "This function requires an argument";
        }
      } else if (strFunction.startsWith("$INFOCFG")) { 
        sArgVal = extractExpr(strFunction);
        if ((sArgVal != null) && (sArgVal.length() > 0)) {
          strRet = getInfoConfigValue(utShell,elemConfig,sArgVal); 
      	} else {
          strRet = "This function requires an argument";
        }
      } else if (strFunction.startsWith("$CLIENTCFG")) {
        sArgVal = extractExpr(strFunction);
        if ((sArgVal != null) && (sArgVal.length() > 0)) {
          if (runningAsST()) {
            strRet = getInfoConfigValue(utShell,elemConfig,sArgVal);
	  	  } else {
            strRet = getClientConfigValue(utShell,elemConfig,sArgVal);
          }
      	} else {
          strRet = "This function requires an argument";
        }
      } else if (strFunction.startsWith("$CACHEVALUE")) { 
		// A getSession(false) failure is treated as no session, which gives "NullSession".
		try {
    	  session = utShell.getSession(false);
		} catch (ECommError e) {
		  session = null;
		}
		
		if (session != null)  {
          sArgVal = extractExpr(strFunction);
          if ((sArgVal != null) && (sArgVal.length() > 0)) {
   	      // Exactly two ';'-separated arguments go to XMLHelpers.getCacheValueOf with global
   	      // false. An empty argument leaves strRet as the function text unchanged.
   	      String arrArgs[] = sArgVal.split(";");
   	      if (arrArgs != null) {
            if (arrArgs.length == 2) { 
              strRet = XMLHelpers.getCacheValueOf(utShell, elemConfig, arrArgs[0], arrArgs[1], false);
              } else { 
    	      strRet = "Invalid number of parameters";
    	    }
          } else {
            strRet = "This function requires more than one argument";
          }
      	}
		} else {
		  strRet = "NullSession";
		}
      } else if (strFunction.startsWith("$CACHE")) { 
		try {
    	  session = utShell.getSession(false);
		} catch (ECommError e) {
		  session = null;
		}
		
		if (session != null)  {
          sArgVal = extractExpr(strFunction);
          if ((sArgVal != null) && (sArgVal.length() > 0)) {
            strRet = getCacheValueOf(utShell,sArgVal,false);
      	  } else {
            strRet = "This function requires an argument";
          }
		} else {
		  strRet = "NullSession";
		}
      } else if (strFunction.startsWith("$LASTTASKRC")) { 
          strRet = getLastTaskRC();
      } else if (strFunction.startsWith("$LASTTASKDESCRIPTION")) { 
          strRet = getLastTaskDescription();
      } else if (strFunction.startsWith("$LASTTASKNAME")) { 
          strRet = getLastTaskName();
      } else if (strFunction.startsWith("$LASTJOBNAME")) { 
          strRet = getLastJobName();
      } else if (strFunction.startsWith("$LASTFULLJOBNAME")) { 
        strRet = getLastFullJobName();
      } else if (strFunction.startsWith("$TASKNAME")) { 
          strRet = getCurrentTaskName();
      } else if (strFunction.startsWith("$JOBNAME")) { 
          strRet = getCurrentJobName();
      } else if (strFunction.startsWith("$FULLJOBNAME")) { 
        strRet = getCurrentFullJobName();
      } else if (strFunction.startsWith("$JOBTRACE")) { 
        strRet = getCurrentJobTrace();
      } else if (strFunction.startsWith("$JNDI")) {
        sArgVal = extractExpr(strFunction);
        if ((sArgVal != null) && (sArgVal.length() > 0)) {
          strRet = getJNDIParm(utShell,elemConfig,sArgVal);
      	} else {
          strRet = "This function requires an argument";
        }
      } else if (strFunction.startsWith("$ENCRYPTKEY")) {
        sArgVal = extractExpr(strFunction);
        if ((sArgVal != null) && (sArgVal.length() > 0)) {
          strRet = genEncryptKey(sArgVal);
      	} else {
          strRet = "This function requires an argument";
        }
      } else if (strFunction.startsWith("$AWDENCRYPT")) {
        sArgVal = extractExpr(strFunction);
        // The key comes from the "AWDKey" setting through the info chain, so it must be in
        // "<algorithm>:<base64>" form.
        sCalcVal = getInfoConfigValue(utShell,elemConfig,"AWDKey");
        if ((sArgVal != null) && (sArgVal.length() > 0)) {
          strRet = EncryptAndEncode(sArgVal,sCalcVal);
      	} else {
          strRet = "This function requires an argument";
        }
      } else if (strFunction.startsWith("$ENCRYPT")) {
        sArgVal = extractExpr(strFunction);
   	    // "$ENCRYPT:hello;<alg>:<base64 key>" splits into the data "hello" and the key
   	    // "<alg>:<base64 key>". The key's own ':' survives because extractExpr cuts only at the
   	    // first colon.
   	    String arrArgs[] = (sArgVal != null) ? sArgVal.split(";") : null;
   	    if (arrArgs != null) {
          if (arrArgs.length == 2) { 
            strRet = EncryptAndEncode(arrArgs[0],arrArgs[1]);
          } else { 
    	    strRet = "Invalid number of parameters";
    	  }
        } else {
          strRet = "This function requires more than one argument";
        }
      } else if (strFunction.startsWith("$AWDDECRYPT")) {
        sArgVal = extractExpr(strFunction);
        sCalcVal = getInfoConfigValue(utShell,elemConfig,"AWDKey");
        if ((sArgVal != null) && (sArgVal.length() > 0)) {
          strRet = DecryptAndDecode(sArgVal,sCalcVal);
      	} else {
          strRet = "This function requires an argument";
        }
      } else if (strFunction.startsWith("$DECRYPT")) {
        sArgVal = extractExpr(strFunction);
   	    String arrArgs[] = (sArgVal != null) ? sArgVal.split(";") : null;
   	    if (arrArgs != null) {
          if (arrArgs.length == 2) { 
            strRet = DecryptAndDecode(arrArgs[0],arrArgs[1]);
          } else { 
    	    strRet = "Invalid number of parameters";
    	  }
        } else {
          strRet = "This function requires more than one argument";
        }
      } else if (strFunction.startsWith("$GLOBALCACHEVALUE")) { 
          sArgVal = extractExpr(strFunction);
          if ((sArgVal != null) && (sArgVal.length() > 0)) {
   	      String arrArgs[] = sArgVal.split(";");

   	      if (arrArgs != null) {
            if (arrArgs.length == 2) { 
              strRet = XMLHelpers.getCacheValueOf(utShell, elemConfig, arrArgs[0], arrArgs[1], true);
              } else { 
    	      strRet = "Invalid number of parameters";
    	    }
          } else {
            strRet = "This function requires more than one argument";
          }
      	}
      } else if (strFunction.startsWith("$GLOBALCACHE")) { 
          sArgVal = extractExpr(strFunction);
          if ((sArgVal != null) && (sArgVal.length() > 0)) {
          strRet = getCacheValueOf(utShell, sArgVal, true);
      	} else {
          strRet = "This function requires an argument";
        }
      } else if (strFunction.startsWith("$NSCFG")) { 
          sArgVal = extractExpr(strFunction);
          if ((sArgVal != null) && (sArgVal.length() > 0)) {
            strRet = XMLHelpers.getNSConfigValueOf(utShell,elemConfig,sArgVal);
      	  } else {
            strRet = "This function requires an argument";
          }
      } else if (strFunction.startsWith("$JAVASYSPROP")) { 
          sArgVal = extractExpr(strFunction);
          if ((sArgVal != null) && (sArgVal.length() > 0)) {
   	      strRet = getJavaSystemProperty(utShell,elemConfig,sArgVal);
      	} else {
          strRet = "This function requires an argument";
        }
      } else if (strFunction.startsWith("$JAVAPROPFILE")) { 
          sArgVal = extractExpr(strFunction);
          if ((sArgVal != null) && (sArgVal.length() > 0)) {
   	      String arrArgs[] = sArgVal.split(";");
   	      if (arrArgs != null) {
            if (arrArgs.length == 2) { 
              strRet = getPropertyFileValue(utShell, elemConfig, arrArgs[0], arrArgs[1]); 
            } else { 
    	      strRet = "Invalid number of parameters";
    	    }
          } else {
            strRet = "This function requires more than one argument";
          }
      	}
      } else if (strFunction.startsWith("$DATE")) {
        // The date is computed from the text after the five-character name and formatted with the
        // pattern after ':', or "M/d/yyyy" if there is none.
        dtDate = DateHelpers.calcDate($DATE_LEN,strFunction);
        String sFormatRaw = null;
        String sFormat = "M/d/yyyy";
        sFormatRaw = extractExpr(strFunction);
        if ((sFormatRaw != null) && (sFormatRaw.length() > 0)) {
          sFormat = sFormatRaw;
	    }
        strRet = DateHelpers.formatDate(dtDate, sFormat);
      } else if (strFunction.startsWith("$INDAYLIGHTTIME")) {
        sArgVal = extractExpr(strFunction);
        if (sArgVal == null) {
          strRet = "This function requires an argument";
        } else {
        // The argument is itself a function, evaluated recursively without a config element. Its
        // own ':' tail is then the pattern used to parse the result back. Example:
        // "$INDAYLIGHTTIME:$DATE:M/d/yyyy" evaluates "$DATE:M/d/yyyy", parses the result with
        // "M/d/yyyy" and returns "true" or "false".
        sCalcVal = evalFunction(utShell,null,sArgVal); 
        String sFormatRaw = null;
        String sFormat = "M/d/yyyy";
        sFormatRaw = extractExpr(sArgVal);
        if ((sFormatRaw != null) && (sFormatRaw.length() > 0)) {
          sFormat = sFormatRaw;
	    }
        strRet = String.valueOf(DateHelpers.inDaylightTime(DateHelpers.parseDate(sCalcVal, sFormat)));
        }
      } else if (strFunction.startsWith("$WORKDATE")) {
        sArgVal = extractExpr(strFunction);
        if ((sArgVal != null) && (sArgVal.length() > 0)) {
  	      // Takes two or three ';' arguments: the first goes to adjustWorkDate, the second is a
  	      // date expression read by calcDate, and an optional third is the output pattern,
  	      // "M/d/yyyy" by default. The offset after "$WORKDATE" must be non-empty.
  	      String arrArgs[] = sArgVal.split(";");
  		  String sCalcRaw = null;
  		   
  	      if (arrArgs != null) {
            if (arrArgs.length == 2) {
              sCalcRaw = DateHelpers.extractCalc($WORKDATE_LEN, strFunction);
              if (sCalcRaw.length() > 0) {
	  	        dtDate = DateHelpers.calcDate($DATE_LEN,arrArgs[1]);
  	            strRet = DateHelpers.formatDate(DateHelpers.adjustWorkDate(utShell,dtDate,arrArgs[0],sCalcRaw),"M/d/yyyy");
  			  } else { 
	            strRet = "This function requires a date offset";
	          }
            } else if (arrArgs.length == 3) { 
              sCalcRaw = DateHelpers.extractCalc($WORKDATE_LEN, strFunction);
              if (sCalcRaw.length() > 0) {
	  	        dtDate = DateHelpers.calcDate($DATE_LEN,arrArgs[1]);
  	            strRet = DateHelpers.formatDate(DateHelpers.adjustWorkDate(utShell,dtDate,arrArgs[0],sCalcRaw),arrArgs[2]);
  			  } else { 
	          	strRet = "This function requires a date offset";
	          }
            } else { 
    	      strRet = "Invalid number of parameters";
    	    }
          } else {
            strRet = "This function requires more than one argument";
          }
        } else {
          strRet = "This function requires arguments";
        }
      } else if (strFunction.startsWith("$TIME")) {
        // Works like "$DATE", with the default pattern "hh:mm:ss:S".
        dtDate = DateHelpers.calcDate($TIME_LEN,strFunction);
        String sFormatRaw = null;
        String sFormat = "hh:mm:ss:S";
        sFormatRaw = extractExpr(strFunction);
        if ((sFormatRaw != null) && (sFormatRaw.length() > 0)) {
          sFormat = sFormatRaw;
	    }
        strRet = DateHelpers.formatDate(dtDate, sFormat);
      } else if (strFunction.startsWith("$AWDDATE")) { 
        // The offset follows the eight-character "$AWDDATE", and the output uses the fixed
        // timestamp pattern.
        dtDate = DateHelpers.calcDate($AWDDATE_LEN,strFunction);
        
        strRet = DateHelpers.formatDate(dtDate, "yyyy-MM-dd-HH.mm.ss.000000");
      } else if (strFunction.startsWith("$AWDWORKDATE")) {
        sArgVal = extractExpr(strFunction);
        if ((sArgVal != null) && (sArgVal.length() > 0)) {
  	      String arrArgs[] = sArgVal.split(";");
  		  String sCalcRaw = null;
  		   
  	      if (arrArgs != null) {
            if (arrArgs.length == 2) {
              // Works like "$WORKDATE", but takes exactly two arguments, reads the offset after
              // the twelve-character name and outputs the timestamp pattern.
              sCalcRaw = DateHelpers.extractCalc($AWDWORKDATE_LEN, strFunction);
              if (sCalcRaw.length() > 0) { 
	  	        dtDate = DateHelpers.calcDate($DATE_LEN,arrArgs[1]);
  	            strRet = DateHelpers.formatDate(DateHelpers.adjustWorkDate(utShell,dtDate,arrArgs[0],sCalcRaw),"yyyy-MM-dd-HH.mm.ss.000000");
  			  } else { 
	            strRet = "This function requires a date offset";
	          }
            } else { 
    	      strRet = "Invalid number of parameters";
    	    }
          } else {
            strRet = "This function requires more than one argument";
          }
        } else {
          strRet = "This function requires arguments";
        }
      } else if (strFunction.startsWith("$IF")) { 
          sArgVal = extractExpr(strFunction);
          if ((sArgVal != null) && (sArgVal.length() > 0)) {
   	      // The limit of 3 keeps any further ';' in the else branch: "$IF:c;a;b;d" has the else
   	      // branch "b;d". Each part goes through XMLHelpers.resolveExpression, the condition is
   	      // tested with checkStringForBoolean, and only the chosen branch is resolved.
   	      String arrArgs[] = sArgVal.split(";",3);
   	      if (arrArgs != null) {
            if (arrArgs.length == 3) {
              if (checkStringForBoolean(XMLHelpers.resolveExpression(utShell,elemConfig,arrArgs[0]))){ 
                strRet = XMLHelpers.resolveExpression(utShell,elemConfig,arrArgs[1]);
	    	  } else {
                strRet = XMLHelpers.resolveExpression(utShell,elemConfig,arrArgs[2]);
              }
            } else { 
    	      strRet = "Invalid number of parameters";
    	    }
          } else {
            strRet = "This function requires more than one argument";
          }
      	} else {
          strRet = "This function requires arguments";
        }
      } else if (strFunction.startsWith("$CURRENTTIMEMILLIS")) {
        strRet = String.valueOf(System.currentTimeMillis());
      } else if (strFunction.startsWith("$UNIQUEID")) {
        strRet = createUniqueID(); 
      } else if (strFunction.startsWith("$HOSTNAME")) {
        // Local host name; an UnknownHostException propagates.
        strRet = java.net.InetAddress.getLocalHost().getHostName(); 
      } else if (strFunction.startsWith("$SESSIONID")) {
        strRet = getSessionID(utShell); 
      } else if (strFunction.startsWith("$DELETESESSION")) {
        strRet = Boolean.toString(deleteSession(utShell)); 
   	  }
    }

    if (DELoader2.getLogger().isOn(2)) {
      DELoader2.getLogger().log(2,CLASS_NAME,"evalFunction()",new StringBuffer("Return: [").append(strFunction).append("]").toString());
    }

    return strRet;
  }

  /**
   * Only strings containing '{' or '[' go to XMLHelpers.parseExpression. If the input is exactly
   * the result wrapped in braces, e.g. "{abc}" parsed to "abc", the input with its braces is kept.
   * Null passes through as null.
   */
  public static String checkForValueExpressions(IECommUtilShell utShell, Element elemConfig, String strString) throws Exception {
    String strOut; 

    if ((strString != null) && (((strString.indexOf('{') >= 0) || (strString.indexOf('[') >= 0)))) {
      strOut = XMLHelpers.parseExpression(utShell, elemConfig, strString);
      if (strString.equals(new StringBuffer("{").append(strOut).append("}").toString())) {
        strOut = strString;
      }
  	} else {
      strOut = strString;
    }
  
    return strOut;
  }

  public static String convertDate(String strDate, String strFormat, int iTZO) {
    return DateHelpers.convertDate(strDate, strFormat, iTZO);
  }

  public static Calendar parseDate(String strDate, String strFormat) {
    return DateHelpers.parseDate(strDate, strFormat);
  }

  public static Calendar setTimeZoneOffset(Calendar calTime, int iTZO) {
    return DateHelpers.setTimeZoneOffset(calTime, iTZO);
  }

  /**
   * True when the APPLICATION system property equals "BPService" or "AWDST", ignoring case. An
   * unset property counts as empty and gives false. The property value and the result are logged
   * at level 2.
   */
  private static boolean runningAsST() {
    boolean bIsST = false;
    String strAppName = System.getProperty("APPLICATION");

    if (strAppName == null) {
      strAppName = "";
	}
	
	if (DELoader2.getLogger().isOn(2)) {
      DELoader2.getLogger().log(2,CLASS_NAME,
        "runningAsST()",
        new StringBuffer("Property Value: ").append(strAppName).toString());
  	}
  	
    if ((strAppName != null) && (strAppName.length() > 0)) {
      bIsST = ((strAppName.equalsIgnoreCase("BPService")) ||
       	     (strAppName.equalsIgnoreCase("AWDST")));
    } 
    
    if (DELoader2.getLogger().isOn(2)) {
      DELoader2.getLogger().log(2,CLASS_NAME,
        "runningAsST()",
        new StringBuffer("Return: ").append(String.valueOf(bIsST)).toString());
  	}
  	
    return bIsST;
  }

  /**
   * True for null or for a string made only of characters that String.trim removes, such as spaces
   * and tabs.
   */
  public static boolean isBlank(String inputString) { 
    return (inputString == null || inputString.trim().length() == 0); 
  } 
  
}
