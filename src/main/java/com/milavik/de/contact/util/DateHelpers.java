package com.milavik.de.contact.util;

import com.dstawd.ecomm.IECommUtilShell;
import com.dstawd.ecomm.util.StorageUtils;
import com.milavik.awddom.DocHelper;
import com.milavik.deloader.DELoader2;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
* Primary DateHelpers bean that is responsible for helping other pieces
* of the contact DE solution perform date/time calculations/conversions,
* etc.
*
**/



public class DateHelpers {
  
  final static String CLASS_NAME = "com.milavik.de.contact.util.DateHelpers";

  public static String formatDate(String dateStr, String inPattern, String outPattern) {
    return formatDate(dateStr, inPattern, outPattern, Locale.getDefault());
  }
  
  public static String formatDate(String dateStr, String inPattern, String outPattern, Locale locale) {
    String retVal = "";
    
    SimpleDateFormat df = null;
    ParsePosition pos = new ParsePosition(0);
    Date dateObj = null;

    df = (SimpleDateFormat)DateFormat.getDateTimeInstance(DateFormat.LONG,
                                                          DateFormat.LONG,
                                                          locale);
    df.setTimeZone(TimeZone.getDefault());
    df.applyPattern(inPattern);
    
    try {
      // parse with a ParsePosition returns null rather than throwing on bad input, and ignores
      // text after the matched pattern; a failed parse yields "".
      dateObj = df.parse(dateStr, pos);
      if (dateObj != null) {
        retVal = retVal + formatDate(dateObj, outPattern);
      }
    }
    catch(Exception e) {
      if (DELoader2.getLogger().isOn(8)) {
        DELoader2.getLogger().log(8, CLASS_NAME, "formatDate()", "Exception caught: " + e.toString());
      }
    }
    
    return retVal;
  }
  
  /*****************************************************************************
  *
  * This function can be used to convert a date object (a date object built from
  * a raw UTC time) to another string based representation of the date.
  * Output parameters include:
  *
  * %Y year - 4 digits [2004]
  * %y year - 2 digits (00-99) [04]
  * %m numeric month (00-12) [06]
  * %B full textual month name [June]
  * %b abbreviated textual month name [Jun]
  * %d day of month (00-31) [31]
  * %A full textual weekday name [Thursday]
  * %a abbr textual weekday name [Thu]
  *
  *****************************************************************************/
  
  public static String formatDate(Date dateObj, String outPattern) {
    return formatDate(dateObj, outPattern, Locale.getDefault());
  }

  public static String formatDate(Date dateObj, String outPattern, Locale locale) {
    int workPatternLen = 0;
    StringBuffer workPattern = new StringBuffer("");
    boolean usingNativeFormat = false;

    workPatternLen = outPattern.length();
    workPattern = new StringBuffer(outPattern);
    
    StringBuffer tempDate = new StringBuffer();
    
    // Iterate through input pattern and process the format
    for (int y = 0; y < workPatternLen; y++) {
      // Any '%' switches the whole pattern to the token syntax below: literal characters are
      // copied and tokens replaced. A letter after '%' that is not listed adds nothing. Example:
      // "%m/%d/%Y" on 3 June 2004 gives "06/03/2004"; "%0d" is the same as "%d".
      if (workPattern.charAt(y) == '%') {
        usingNativeFormat = true;
        
        y++;
        // Make sure we only handle non leading zeros (1-9) and
        // not leading zeros (01-09) since most input will strip
        // off leading zeros anyway - if zeroes are present in the
        // pattern - just ignore them
        if (workPattern.charAt(y) == '0') {
          y++;
        }
        
        char direction = workPattern.charAt(y);

        SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.LONG,
                                                                                 DateFormat.LONG,
                                                                                 locale);
        switch (direction) {
          case 'Y':
            sdf.applyPattern("yyyy");
            tempDate.append(sdf.format(dateObj));
            break;
          case 'y':
            sdf.applyPattern("yy");
            tempDate.append(sdf.format(dateObj));
            break;
          case 'm':
            sdf.applyPattern("MM");
            tempDate.append(sdf.format(dateObj));
            break;
          case 'B':
            sdf.applyPattern("MMMMM");
            tempDate.append(sdf.format(dateObj));
            break;
          case 'b':
            sdf.applyPattern("MMM");
            tempDate.append(sdf.format(dateObj));
            break;
          case 'd':
            sdf.applyPattern("dd");
            tempDate.append(sdf.format(dateObj));
            break;
          case 'A':
            sdf.applyPattern("EEEEE");
            tempDate.append(sdf.format(dateObj));
            break;
          case 'a':
            sdf.applyPattern("E");
            tempDate.append(sdf.format(dateObj));
            break;
          }
        }
        else {
          tempDate.append(workPattern.charAt(y));
        }
      }
      
      // A pattern without '%' is handed to SimpleDateFormat as is, e.g. "MM/dd/yyyy".
      if (!usingNativeFormat) {
        SimpleDateFormat sdf = null;
        
        sdf = (SimpleDateFormat)DateFormat.getDateTimeInstance(DateFormat.LONG, 
                                                               DateFormat.LONG,
                                                               locale);
        
        sdf.setTimeZone(TimeZone.getDefault());
        sdf.applyPattern(outPattern);

        tempDate.setLength(0);
        tempDate.append(sdf.format(dateObj));
      }
      
      return tempDate.toString();
  }
  
  public static String formatDateFromAWD(String inDateStr, String outPattern) {
    return formatDateFromAWD(inDateStr, outPattern, Locale.getDefault());
  }
  
  public static String formatDateFromAWD(String inDateStr, String outPattern, Locale locale) {
    String inPattern = "yyyy-MM-dd";
    String outDateStr = "";
    
    // Keeps only the "yyyy-MM-dd" part, so "2004-06-03-14.22.10.123456" becomes "2004-06-03".
    // Input shorter than 10 characters throws StringIndexOutOfBoundsException.
    inDateStr = inDateStr.substring(0, 10);
    outDateStr = formatDate(inDateStr, inPattern, outPattern, locale);
    
    return outDateStr;
  }
  
  public static String formatTimeFromAWD(String inDateStr, String outPattern) {
    return formatTimeFromAWD(inDateStr, outPattern, Locale.getDefault());
  }
  
  public static String formatTimeFromAWD(String inDateStr, String outPattern, Locale locale) {
    String inPattern = "yyyy-MM-dd-HH.mm.ss";
    String outDateStr = "";
    
    // Keeps the first 19 characters, "yyyy-MM-dd-HH.mm.ss", dropping any fractional seconds;
    // shorter input throws.
    outDateStr = inDateStr.substring(0, 19);
    outDateStr = formatDate(outDateStr, inPattern, outPattern, locale);
    
    return outDateStr;
  }
  
  /*****************************************************************************
  *
  * This function can be used to extract a time modification specifier
  * (used to dynamically change a time variable based on a base time)
  * from a specified string. If the string contains modification parameters
  * to the base time - a date/time object will be returned that consists of
  * the base date/time modified by the specified alteration.
  *
  *****************************************************************************/
  
  public static java.util.Date calcDate(int fieldPtr, String nodePtr) {
	String calcVal = "";
    java.util.Calendar calcDtTmObj = null;
    
    calcVal = extractCalc(fieldPtr, nodePtr);
    calcDtTmObj = java.util.Calendar.getInstance();
    // With no calc text the current time is returned unchanged.
    if ((calcVal != null) && (calcVal.length() > 0)) {
      computeDate(calcDtTmObj, calcVal);
    }
    return calcDtTmObj.getTime();
  }
  
  public static void computeDate(Calendar calcDtTmObj, String calcVal) {
    StringBuffer intStr = new StringBuffer(50);
    boolean retainOtherFields = false;
    int valueInt = 0;

    // Grammar: a sign sets the mode, digits accumulate, and a unit letter applies the number. '+'
    // and '-' add, '=' sets, and the mode lasts until the next sign, so "=2004y6M" sets both year
    // and month. '-' also goes into the number as its sign. Case matters: 'M' is month, 'm' is
    // minute. Any other character is skipped. Example: "+2M-3d" on Jan 10 gives Mar 10, then Mar
    // 7.
    for (int x = 0; x < calcVal.length(); x++) {
      switch (calcVal.charAt(x)) {
        case '+':
          retainOtherFields = false;
          break;
        case '-':
          retainOtherFields = false;
          intStr.append(calcVal.charAt(x));
          break;
        case '=':
          retainOtherFields = true;
          break;
        case 'y':
        case 'Y':
          // Year
          valueInt = StrUtils.parseInt(intStr);          
          if (retainOtherFields) {
            calcDtTmObj.set(java.util.Calendar.YEAR, valueInt);
          }
          else {
            calcDtTmObj.add(java.util.Calendar.YEAR, valueInt);
          }
          StrUtils.clearBuffer(intStr);
          break;
        case 'M':
          // Month
          valueInt = StrUtils.parseInt(intStr);
          if (retainOtherFields) {
            // Calendar months are zero-based, so "=6M" stores 5 (June); adding months needs no
            // shift.
            calcDtTmObj.set(java.util.Calendar.MONTH, valueInt-1);
          }
          else {
            calcDtTmObj.add(java.util.Calendar.MONTH, valueInt);
          }
          StrUtils.clearBuffer(intStr);
          break;
        case 'd':
        case 'D':
          // Day
          valueInt = StrUtils.parseInt(intStr);
          if (retainOtherFields) {
            calcDtTmObj.set(java.util.Calendar.DAY_OF_MONTH, valueInt);
          }
          else {
            // Adding to DAY_OF_YEAR rolls into the next or previous year, so "+40d" from Dec 1
            // gives Jan 10.
            calcDtTmObj.add(java.util.Calendar.DAY_OF_YEAR, valueInt);
          }
          StrUtils.clearBuffer(intStr);
          break;
        case 'h':
        case 'H':
          // Hour
          valueInt = StrUtils.parseInt(intStr);
          if (retainOtherFields) {
            // HOUR is the 12-hour field, so setting it keeps the AM/PM half: "=3h" on an afternoon
            // time gives 15:00.
            calcDtTmObj.set(java.util.Calendar.HOUR, valueInt);
          }
          else {
            calcDtTmObj.add(java.util.Calendar.HOUR, valueInt);
          }
          StrUtils.clearBuffer(intStr);
          break;
        case 'm':
          // Minute
          valueInt = StrUtils.parseInt(intStr);
          if (retainOtherFields) {
            calcDtTmObj.set(java.util.Calendar.MINUTE, valueInt);
          }
          else {
            calcDtTmObj.add(java.util.Calendar.MINUTE, valueInt);
          }
          StrUtils.clearBuffer(intStr);
          break;
        case 's':
        case 'S':
          // Second
          valueInt = StrUtils.parseInt(intStr);
          if (retainOtherFields) {
            calcDtTmObj.set(java.util.Calendar.SECOND, valueInt);
          }
          else {
            calcDtTmObj.add(java.util.Calendar.SECOND, valueInt);
          }
          StrUtils.clearBuffer(intStr);
          break;
      case ' ':
          // Ignore spaces - may be used for readability
          break;      	
          default:
          if (Character.isDigit(calcVal.charAt(x))) {
            intStr.append(calcVal.charAt(x));
          }
          break;
      }
    }
    return;
  }
  
  /*****************************************************************************
  *
  * Shifts a date/time string by the given number of hours. When the pattern
  * contains a seconds field, the text from just before it onwards is kept
  * unchanged and appended to the result.
  *
  *****************************************************************************/
  
  public static String convertDate(String inputDtTm, String pattern, int hours) {
    int startPtr = 0;
    startPtr = pattern.indexOf("S");
    String tempInputDtTm = inputDtTm;
    String tempPattern = pattern;
    String destDtTm = "";
    String tempDtTm = "";
    String tempDtTmSuffix = "";
    // Only an uppercase 'S' splits the input. The input must line up character for character with
    // the pattern: the separator just before that 'S' and everything after it are copied
    // unchanged. Example: pattern "yyyy-MM-dd-HH.mm.ss.SSSSSS" splits at 19, so
    // "2004-06-03-23.30.00.123456" shifted by 2 hours gives "2004-06-04-01.30.00.123456".
    if (startPtr >= 0) {
      tempPattern = pattern.substring(0, startPtr - 1);
      tempInputDtTm = inputDtTm.substring(0, startPtr - 1);
      tempDtTmSuffix = inputDtTm.substring(startPtr - 1);
    }
    try {
      SimpleDateFormat sdf = new SimpleDateFormat(tempPattern);
      java.util.Date dateObj = null;
      Calendar cal = null;
      dateObj = sdf.parse(tempInputDtTm);
      cal = Calendar.getInstance();
      cal.setTime(dateObj);
      cal.add(Calendar.HOUR, hours);
      dateObj = cal.getTime();
      tempDtTm = sdf.format(dateObj);
      tempDtTm = tempDtTm + tempDtTmSuffix;
      destDtTm = tempDtTm;
    }
    catch (ParseException pe) {
      System.out.println(pe.toString());
      if (DELoader2.getLogger().isOn(8)) {
        DELoader2.getLogger().log(8, CLASS_NAME, "convertDate()", "ParseException caught: " + pe.toString());
      }
    }
    // An input that cannot be parsed returns "".
    return destDtTm;
  }
  
  /*****************************************************************************
  *
  * This function can be used to convert a date string to a calendar object.
  *
  *****************************************************************************/
  
  public static Calendar parseDate(String inputStr, String pattern) {
    Calendar cal = null;
    java.util.Date dateObj = null;

    try {
      SimpleDateFormat sdf = new SimpleDateFormat(pattern);
      cal = Calendar.getInstance();
      // On a parse failure the cleared Calendar is still returned, not null; it holds midnight 1
      // January 1970 in the default time zone, so callers cannot detect failure with a null check.
      cal.clear();
      cal.setTime(sdf.parse(inputStr));
      dateObj = cal.getTime();
      sdf.format(dateObj);
    }
    catch (ParseException pe) {
      if (DELoader2.getLogger().isOn(8)) {
        DELoader2.getLogger().log(8, CLASS_NAME, "parseDate()", "ParseException caught: " + pe.toString());
      }
    }
    return cal;
  }
  
  /*****************************************************************************
  *
  * This function can be used to extract a time modification specifier
  * (used to dynamically change a time variable based on a base time)
  * from a specified string. If the string contains modification parameters
  * to the base time - the return string will consists of the information (e.g. +5d)
  * needed to modify the base time variable.
  *
  *****************************************************************************/
  
  public static String extractCalc(int fieldPtr, String nodePtr) {
    int pos = 0;
    String result = null;
    // pos > 0 treats a ':' at index 0 as absent. The result runs from fieldPtr up to the first ':'
    // or the end, e.g. (0, "+5d:x") gives "+5d".
    pos = nodePtr.indexOf(':');
    if (pos > 0) {
      result = nodePtr.substring(fieldPtr, pos);
    }
    else {
      result = nodePtr.substring(fieldPtr);
    }
    return result;
  }
  
  public static Calendar setTimeZoneOffset(Calendar cal, int offset) {
    if (cal != null) {
      // offset is in milliseconds, e.g. -5 hours is -18000000. A null calendar is returned as
      // null.
      cal.add(Calendar.MILLISECOND, offset);
    }
    return cal;
  }

  public static java.util.Date adjustWorkDate(IECommUtilShell ecomm,
                                              java.util.Date tempDtTm,
                                              String key,
                                              String dtTmCalcVal) {
    java.util.Date tempDate = tempDtTm;
    Calendar cal = Calendar.getInstance();
    cal.setTime(tempDtTm);
    int year = cal.get(Calendar.YEAR);
    int month = cal.get(Calendar.MONTH);
    int day = cal.get(Calendar.DAY_OF_MONTH);
    java.util.Date dateToComp = null;
    List workDayArray = null;
    workDayArray = getBusinessDayArray(ecomm, key);
    boolean exceptionFlag = false;
    boolean bussDayFlag = false;
    if ((workDayArray != null) && (workDayArray.size() > 0)) {
      for (int x = 0; x < workDayArray.size(); x++) {
        if (!((Boolean)workDayArray.get(x)).booleanValue()) {
          // This day is indicated as a non business day
          if (x+1 == cal.get(java.util.Calendar.DAY_OF_WEEK)) {
            if (DELoader2.getLogger().isOn(2)) {
              DELoader2.getLogger().log(2,
                                        CLASS_NAME,
                                        "adjustWorkDate()",
                                        "Date specified matched a non business day:" +
                                        Integer.toString(month + 1) + "/" +
                                        Integer.toString(day) + "/" +
                                        Integer.toString(year));
            }
            bussDayFlag = true;
            break;
          }
        }
      }
    }
    // If we matched a non business day (bussinessDayFlag
    // indicates we matched a non business day) indicate
    // to the calling logic that we want to indicate an
    // exception
    if (bussDayFlag) {
      exceptionFlag = true;
    }
    // A date already rejected by its weekday skips the non-work date lookup.
    if (exceptionFlag == false) {
      workDayArray = getNonWorkDayArray(ecomm, key);
      if ((workDayArray != null) && (workDayArray.size() > 0)) {
        for (int x = 0; x < workDayArray.size(); x++) {
          dateToComp = (java.util.Date)workDayArray.get(x);
          // cal is reused for each listed date and is reset from tempDtTm before computeDate. Only
          // year, month and day are compared, so the time of day never matters.
          cal.setTime(dateToComp);
          int compYear = cal.get(Calendar.YEAR);
          int compMonth = cal.get(Calendar.MONTH);
          int compDay = cal.get(Calendar.DAY_OF_MONTH);
          if ((compYear == year) &&
              (compMonth == month) &&
              (compDay == day)) {
              if (DELoader2.getLogger().isOn(2)) {
                DELoader2.getLogger().log(2,
                                          CLASS_NAME,
                                          "adjustWorkDate()",
                                          "Date specified matched a non work day:" +
                                          Integer.toString(compMonth + 1) + "/" +
                                          Integer.toString(compDay) + "/" +
                                          Integer.toString(compYear));
              }
              exceptionFlag = true;
              break;
            }
          }
      }
    }

    // The date is moved by dtTmCalcVal and checked again, recursing until it lands on a business
    // weekday that is not a listed non-work date. dtTmCalcVal must therefore shift the date; an
    // empty or zero value such as "+0d" leaves it in place and the recursion never ends.
    if (bussDayFlag || exceptionFlag) {
      cal.setTime(tempDtTm);
      computeDate(cal, dtTmCalcVal);
      tempDtTm = cal.getTime();
      tempDtTm = adjustWorkDate(ecomm, tempDtTm, key, dtTmCalcVal);
      tempDate = tempDtTm;
    }

    return tempDate;
  }

  private static List getBusinessDayArray(IECommUtilShell ecomm, String key) {
    List bussDays = null;
    Object temp = null;

    String retrieveKey = key + "_BUSINESSDAYS";

    // See if we have a cached copy and if so return it to prevent doing the
    // processing again.
    bussDays = (List)StorageUtils.getStoredData(ecomm, retrieveKey);
    // The list is cached under key + "_BUSINESSDAYS" after the first build. If no node is stored
    // under key, null is returned and nothing is cached, so the next call tries again.
    if (bussDays == null) {
        // Build the bussiness days list array and cache it
        temp = StorageUtils.getStoredData(ecomm, key);
        if (temp != null) {
            Node node = (Node)temp;
            System.out.println(node.asXML());
            List bussDaysAL = new ArrayList();
            if (bussDaysAL != null) {
                // A stored node without an owning document is attached to a
                // new document before it is queried
                if (node.getDocument() == null) {
                    Document contactNodeDoc = DocHelper.createDocument();
                    if (contactNodeDoc != null) {
                        contactNodeDoc.add(node);
                    }
                }
                // "//businessDays" is an absolute XPath that searches the whole document, which is
                // why a detached node is first given one.
                Element childNode = (Element)node.selectSingleNode("//businessDays");
                if (childNode != null) {
                    bussDaysAL.add(new Boolean(XMLHelpers.getNodeBooleanValue(childNode, "sunday", false)));
                    bussDaysAL.add(new Boolean(XMLHelpers.getNodeBooleanValue(childNode, "monday", false)));
                    bussDaysAL.add(new Boolean(XMLHelpers.getNodeBooleanValue(childNode, "tuesday", false)));
                    bussDaysAL.add(new Boolean(XMLHelpers.getNodeBooleanValue(childNode, "wednesday", false)));
                    bussDaysAL.add(new Boolean(XMLHelpers.getNodeBooleanValue(childNode, "thursday", false)));
                    bussDaysAL.add(new Boolean(XMLHelpers.getNodeBooleanValue(childNode, "friday", false)));
                    // Order is Sunday to Saturday to match DAY_OF_WEEK - 1. A missing day reads as
                    // false, that is, non-business. With no businessDays element an empty list is
                    // cached and no weekday is ever rejected.
                    bussDaysAL.add(new Boolean(XMLHelpers.getNodeBooleanValue(childNode, "saturday", false)));
                }
                // Store the list array back into storage.
                bussDays = bussDaysAL;
                StorageUtils.setStoredData(ecomm, retrieveKey, bussDays);
            }
            else {
                if (DELoader2.getLogger().isOn(8)) {
                    DELoader2.getLogger().log(8,
                                            CLASS_NAME,
                                            "getBusinessDayArray()",
                                            "Could not create a new list array");
                }
                bussDays = null;
            }
        }
        else {
            if (DELoader2.getLogger().isOn(8)) {
                DELoader2.getLogger().log(8,
                                        CLASS_NAME,
                                        "getWorkDayArray()",
                                        "Could not load business day cache data for KEY:" + key);
            }
            bussDays = null;
        }
    }
    return bussDays;
  }

  private static List getNonWorkDayArray(IECommUtilShell ecomm, String key) {
    List workDays = null;
    Object temp = null;
    String retrieveKey = key + "_NONWORKINGDAYS";

    // See if we have a cached copy and if so return it to prevent doing the
    // processing again.
    workDays = (List)StorageUtils.getStoredData(ecomm, retrieveKey);
    if (workDays == null) {
        // Build the work days list array and cache it
        temp = StorageUtils.getStoredData(ecomm, key);
        if (temp != null) {
            Node node = (Node)temp;
            List workDaysAL = new ArrayList();
            if (workDaysAL != null) {
                Calendar cal = Calendar.getInstance();
                // A stored node without an owning document is attached to a
                // new document before it is queried
                if (node.getDocument() == null) {
                    Document contactNodeDoc = DocHelper.createDocument();
                    if (contactNodeDoc != null) {
                        contactNodeDoc.add(node);
                    }
                }
                List nonWorkDays = node.selectNodes("//nonWorkDay");
                if ((nonWorkDays != null) && (nonWorkDays.size() > 0)) {
                    Element childNode = null;
                    for (int x = 0; x < nonWorkDays.size(); x++) {
                        childNode = (Element)nonWorkDays.get(x);
                        if (childNode != null) {
                            // Month is one-based in the XML and zero-based in Calendar. Missing
                            // values default to 2000, January and day 1. The time of day is left
                            // from the current instant, which adjustWorkDate ignores.
                            cal.set(XMLHelpers.getNodeIntegerValue(childNode, "year", 2000),
                                    XMLHelpers.getNodeIntegerValue(childNode, "month", 1) - 1,
                                    XMLHelpers.getNodeIntegerValue(childNode, "day", 1));
                            // getTime returns a new Date each time, so reusing cal does not alter
                            // earlier entries.
                            workDaysAL.add(cal.getTime());
                        }
                    }
                }
                // Store the list array back into storage.
                workDays = workDaysAL;
                StorageUtils.setStoredData(ecomm, retrieveKey, workDays);
            }
            else {
                if (DELoader2.getLogger().isOn(8)) {
                    DELoader2.getLogger().log(8,
                                            CLASS_NAME,
                                            "getWorkDayArray()",
                                            "Could not create a new list array");
                }
                workDays = null;
            }
        }
        else {
            if (DELoader2.getLogger().isOn(8)) {
                DELoader2.getLogger().log(8,
                                        CLASS_NAME,
                                        "getWorkDayArray()",
                                        "Could not load workDay cache data for KEY:" + key);
            }
            workDays = null;
        }
    }
    return workDays;
  }

  public static boolean inDaylightTime(java.util.Date testDate) {
    Calendar cal = Calendar.getInstance();
    TimeZone timeZone = null;
    boolean result = false;

    // Checks against the default time zone of a fresh Calendar.
    if ((timeZone = cal.getTimeZone()) != null) {
      result = timeZone.inDaylightTime(testDate);
    }

    return result;
  }

  public static boolean inDaylightTime(Calendar testDate) {
    boolean result = false;

    if (testDate != null) {
      // Only the instant is used; the Calendar's own time zone is ignored in favour of the default
      // one.
      result = inDaylightTime(testDate.getTime());
    }

    return result;
  }
}
