package com.milavik.de.util;

import com.milavik.de.logging.Log;

import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

//////////////////////////////////////////////////////////////////////////////////////
// Class


public class format {
////////////////////////////////////////////////////////////////////////////////////
// Data Members

// Date format
private static final SimpleDateFormat format_yyyMMddHHmmss;
public static final SimpleDateFormat format_awdDate;
private static final SimpleDateFormat format_HHmmssSSS;

// Number formatters
static private final DecimalFormat d2 = new DecimalFormat("00");
static private final DecimalFormat d3 = new DecimalFormat("000");
static private final DecimalFormat d4 = new DecimalFormat("0000");
static private final DecimalFormat d6 = new DecimalFormat("000000");

/**
 * Holds 11 zeros, so appendInt can pad by at most 11 characters.
 */
static private final char[] zeros =
		{'0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'};

static private final String zeroAMTV = "00000000000000000";
/**
 * Index 0 is unused so that a month number 1..12 indexes directly. February's 28 is replaced by 29
 * for leap years in isValidDate.
 */
static private final int[] daysInMonth =
		{0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

/**
Initialize static date formatters
**/
static	{
	SimpleDateFormat f;

	// Create yyyy-MM-dd HH:mm:ss format
	f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	format_yyyMMddHHmmss = f;

	// Create time-only format
	f = new SimpleDateFormat("HH:mm:ss-SSS");
	format_HHmmssSSS = f;

	// Create the 'stamp' format.
	f = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss.SSS000");
	// Only SSS is a pattern letter here; the trailing 000 is literal text. Milliseconds therefore
	// fill a six-digit microsecond field, and the result is 26 characters, e.g.
	// "2001-02-03-04.05.06.789000".
	format_awdDate = f;
	}

/**
Appends v, cut or zero-filled on the right to exactly the given number of digits.
**/
private static void
appendInt(StringBuffer sb, int v, int digits)
{
	int initialLen = sb.length();
	sb.append(v);
	int newLen = sb.length();
	// f is the number of characters just appended. A longer value is cut on the right and a
	// shorter one is padded with '0' on the right, so v=5 with 4 digits gives "5000" and v=123456
	// with 4 digits gives "1234". A negative v counts its '-' as a character.
	int f = newLen - initialLen;
	if (f > digits)
		sb.setLength(initialLen + digits);
	else if (f < digits)
		sb.append(zeros, 0, digits-f);
	}


/**
Returns the date in a format usable for AWD as part of an Object ID.
**/
static public String
awdDate()
{
	return format_awdDate.format(new Date());
	}

/**
Returns the date in a format usable for AWD as part of an Object ID.

@param timestamp
	The time (milliseconds since 1 January 1970) to be converted to
	a string.
**/
static public String
awdDate(long timestamp)
{
	return format_awdDate.format(new Date(timestamp));
	}

/**
Returns the date in a format usable for AWD as part of an Object ID.
**/
static private String
awdDate(long year, long month, long day, long hour, long minute, long second,
	long micro)
{
	// Format Year-Month-day-hour.minute.second.<6 digits micro-seconds>
	StringBuffer sb = new StringBuffer();
	sb.append(d4.format(year));
	sb.append("-");
	sb.append(d2.format(month));
	sb.append("-");
	sb.append(d2.format(day));
	sb.append("-");
	sb.append(d2.format(hour));
	sb.append(".");
	sb.append(d2.format(minute));
	sb.append(".");
	sb.append(d2.format(second));
	sb.append(".");
	// The microsecond field is filled on the right, so micro 123 becomes "123000".
	appendInt(sb, (int)micro, 6);

	return sb.toString();
	}

/**
Returns the date in a format usable for AWD as part of an Object ID.
**/
static public String
awdDate(String date)
{
	if (date == null)
		return null;
	int length = date.length();
	// A 26-character value with '-' at index 4 and '.' at 13 and 19 is taken to be in the stamp
	// layout already and is returned unchanged.
	if (length == 26) {
		if (date.charAt(4) == '-' &&
			date.charAt(13) == '.' &&
			date.charAt(19) == '.') {
			return date;
			}
		}
	if (length == 0)
		return "";
	StringTokenizer st = new StringTokenizer(date, "\\/ -,.:; ");
	int p1 = st.hasMoreTokens() ? StringHelpers.intValue(st.nextToken()) : 0;
	int p2 = st.hasMoreTokens() ? StringHelpers.intValue(st.nextToken()) : 0;
	int p3 = st.hasMoreTokens() ? StringHelpers.intValue(st.nextToken()) : 0;
	int p4 = st.hasMoreTokens() ? StringHelpers.intValue(st.nextToken()) : 0;
	int p5 = st.hasMoreTokens() ? StringHelpers.intValue(st.nextToken()) : 0;
	int p6 = st.hasMoreTokens() ? StringHelpers.intValue(st.nextToken()) : 0;
	int p7 = st.hasMoreTokens() ? StringHelpers.intValue(st.nextToken()) : 0;

	int yyyy, MM, dd;
	// A first number above 12 cannot be a month, so the order is read as year, month, day;
	// otherwise it is read as month, day, year. Parts that are missing become 0.
	if (p1 > 12) {
		yyyy = p1;
		MM = p2;
		dd = p3;
	} else {
		yyyy = p3;
		MM = p1;
		dd = p2;
		}

	return awdDate(yyyy,MM,dd,p4,p5,p6,p7);
	}

/**
Returns the date in a format usable for AWD as part of an Object ID. The input
is assumed to be in the format MM/dd/yyyy.
**/
static public String
awdDate(String date, String time)
{
	if ((date == null) || (date.length() == 0))
		return "";

	if (time == null)
		time = "";

	StringTokenizer st2 = new StringTokenizer(time, "\\/ -,.:;");
	long p4 = st2.hasMoreTokens() ? StringHelpers.intValue(st2.nextToken()) : 0L;
	long p5 = st2.hasMoreTokens() ? StringHelpers.intValue(st2.nextToken()) : 0L;
	long p6 = st2.hasMoreTokens() ? StringHelpers.intValue(st2.nextToken()) : 0L;
	long p7 = st2.hasMoreTokens() ? StringHelpers.intValue(st2.nextToken()) : 0L;

	StringTokenizer st1 = new StringTokenizer(date, "\\/ -,.:;");
	long p1 = st1.hasMoreTokens() ? StringHelpers.intValue(st1.nextToken()) : 0L;
	long p2 = st1.hasMoreTokens() ? StringHelpers.intValue(st1.nextToken()) : 0L;
	long p3 = st1.hasMoreTokens() ? StringHelpers.intValue(st1.nextToken()) : 0L;

	long yyyy, MM, dd;
	// This overload always reads month, day, year, whatever the first value is.
	yyyy = p3;
	MM = p1;
	dd = p2;

	return awdDate(yyyy, MM, dd, p4, p5, p6, p7);
	}

static private String
escape(String name, char c, String symbol)
{
	int i = name.indexOf(c);
	if (i == -1)
		return name;

	StringBuffer sb = new StringBuffer(name.substring(0, i));
	for (; i < name.length(); ++i) {
		char c1 = name.charAt(i);
		if (c1 == c)
			sb.append(symbol);
		else
			sb.append(c1);
		}
	return sb.toString();
	}

/**
Escape the 5 XML symbols.

@param	w	the output stream
@param	s	the string that is to be escaped.
**/
static public void
escapeXML(Writer w, String s) throws IOException
{
	// Blank input writes nothing to w.
	if (StringHelpers.isBlank(s))
		return;

	// The ampersand must be replaced first. Otherwise the '&' in the entities added by the later
	// steps would be escaped a second time.
	s = escape(s, '&', "&amp;");
	s = escape(s, '<', "&lt;");
	s = escape(s, '>', "&gt;");
	s = escape(s, '\'', "&apos;");
	s = escape(s, '"', "&quot;");

	w.write(s);
	}

/**
This method formats a signed AMTV string for us when sending data to
the decision engine. An exception means there was a problem so just
return a zero-filled string.

@param amtv The string to process.

@return The formatted string.

**/
static public
String formatAMTV(String amtv)
{
	// make sure we have a value to process
	try {
		if (amtv == null) {
			return zeroAMTV;
			}

		// if already in the proper format we can just return it
		int len = amtv.length();
		int dot = amtv.indexOf('.');
		// A 17-character value with no decimal point is returned as-is, without any check that it
		// is numeric.
		if ((len == 17) && (dot == -1)) {
			// it is in the right 17 character format already with no
			// decimal place
			return amtv;
			}

		if (len <= 0) {
			return zeroAMTV;
			}

		// The result has 17 characters, the last 4 being the fraction. "12.5" gives whole 12 and
		// fraction "5000", i.e. "125000", which zeroPad then brings to 17 characters.
		int digits = 17;	// allow for 4 fraction digits
		StringBuffer	sb = new StringBuffer(digits);
		if (dot == -1) {
			// Without a point the value is whole, so four zero fraction digits are appended and
			// "7" becomes "70000".
			sb.append(StringHelpers.intValue(amtv));
			sb.append("0000");
		} else {
			int whole_part = StringHelpers.intValue(amtv.substring(0, dot));
			String fraction_text = (amtv.substring(dot+1).trim() + "0000").substring(0, 4);
			int fraction_part = StringHelpers.intValue(fraction_text);
			if ((whole_part == 0) && amtv.substring(0, dot).trim().startsWith("-"))
				sb.append('-');
			sb.append(whole_part);
			sb.append(StringHelpers.zeroPad(String.valueOf(fraction_part), 4));
			}
		return StringHelpers.zeroPad(sb.toString(), digits);
		}

	catch (Exception ex) {
		Log.getSingleton().log(ex, "StringHelpers::formatAMTV");
		}
	// Any failure, such as a non-numeric part, is logged and yields the all-zero 17-character
	// string.
	return zeroAMTV;
	}


static private boolean
isLeapYear(int year)
{
	// Gregorian rule: 2000 and 2024 are leap years, 1900 is not.
	if (year % 4 == 0) {
		if (year % 100 == 0) {
			if (year % 400 == 0)
				return true;
		} else
			return true;
		}
	return false;
	}


public static boolean
isValidDate(String date)
{
	if ((date == null) || (date.length() == 0))
		return false;

	StringTokenizer st1 = new StringTokenizer(date, "\\/ -,.:; ");
	int p1 = st1.hasMoreTokens() ? StringHelpers.intValue(st1.nextToken()) : 0;
	int p2 = st1.hasMoreTokens() ? StringHelpers.intValue(st1.nextToken()) : 0;
	int p3 = st1.hasMoreTokens() ? StringHelpers.intValue(st1.nextToken()) : 0;
	int p4 = st1.hasMoreTokens() ? StringHelpers.intValue(st1.nextToken()) : 0;
	int p5 = st1.hasMoreTokens() ? StringHelpers.intValue(st1.nextToken()) : 0;
	int p6 = st1.hasMoreTokens() ? StringHelpers.intValue(st1.nextToken()) : 0;
	int p7 = st1.hasMoreTokens() ? StringHelpers.intValue(st1.nextToken()) : 0;

	long yyyy, MM, dd;
	if (p1 > 12) {
		yyyy = p1;
		MM = p2;
		dd = p3;
	} else {
		yyyy = p3;
		MM = p1;
		dd = p2;
		}

	if ((MM < 1) || (MM > 12))
		return false;

	if ((MM == 2) && isLeapYear((int)yyyy)) {
		if ((dd < 1) || (dd > 29))
			return false;
	} else {
		if ((dd < 1) || (dd > daysInMonth[(int)MM]))
			return false;
		}

	if ((p4 < 0) || (p4 > 23))
		return false;
	if ((p5 < 0) || (p5 > 59))
		return false;
	if ((p6 < 0) || (p6 > 59))
		return false;
	// The seventh part is checked as microseconds, 0..999999, matching the six-digit field of the
	// stamp layout.
	if ((p7 < 0) || (p7 > 999999))
		return false;

	return true;
	}

/**
This method returns a string representation of a time value.

@param t The time.

@return A string representation of the time.

**/
static public
String time(long t)
{
	Date d = new Date(t);
	// Formatted in the JVM's default time zone.
	return format_yyyMMddHHmmss.format(d);
	}

/**
Returns the time as HH:mm:ss-SSS

@param t	The time, as a long integer
**/
static public
String timestamp(long t)
{
	Date d = new Date(t);
	return format_HHmmssSSS.format(d);
	}
}
