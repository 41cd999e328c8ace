package com.milavik.de.util;

import com.milavik.de.logging.Log;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

//////////////////////////////////////////////////////////////////////////////////////
// Class

public class parse {
////////////////////////////////////////////////////////////////////////////////////
// Implementation

static public
String displayAMTV(String vin, int fs)
{
	try {
	// we are passed an AWD AMTV and we send them back one they can display
	if (StringHelpers.isBlank(vin)) {
		return "0";
		}

	String left_factor;
	String right_factor;

	// determine if there is a decimal point in the
	// incoming value and if there is not then the
	// last four digits are the fraction
	int dot = vin.indexOf('.');
	if (dot != -1) {
		left_factor = vin.substring(0, dot);
		right_factor = vin.substring(dot + 1);
	} else {
		// Without a point the last four characters are the fraction, the layout formatAMTV
		// produces. "00000000000125000" splits into "0000000000012" and "5000".
		int split = vin.length() - 4;
		if (split < 0) {
			return "0";
			}
		left_factor = vin.substring(0, split);
		right_factor = vin.substring(split);
		}

	// the left factor may have leading zeros for formatting
	// reasons so we need to determine the starting point
	int factor_l = 0;
	// Leading zeros are skipped, but at least one character is kept, so an all-zero whole part
	// shows as "0".
	while (factor_l < (left_factor.length() - 1) &&
			left_factor.charAt(factor_l) == '0') {
		++factor_l;
		}

	// the right factor will also have trailing zeros but
	// in this case we can leave up to fs of them
	int factor_r = right_factor.length();
	// Trailing zeros are dropped but never below fs digits: "5000" gives "50" with fs 2 and "5"
	// with fs 0. An all-zero fraction with fs 0 leaves no point at all.
	while ((factor_r > fs) && (right_factor.charAt(factor_r - 1) == '0')) {
		--factor_r;
		}

	// now send something back
	if (factor_r > 0) {
		return (left_factor.substring(factor_l) +
					"." +
					right_factor.substring(0, factor_r));
		}
	return left_factor.substring(factor_l);
	}

	catch (Exception ex) {
		Log.getSingleton().log(ex, "parse:displayAMTV");
		return "0";
		}
	}

static public
String displayDate(String date)
{
	return displayDate(date, "MMMMM d, yyyy  HH:mm:ss");
	}

static public
String displayDate(String awdDate, String newFormat)
{
	// Only fields up to seconds are read. Parsing with a ParsePosition does not need to consume
	// the whole string, so the microsecond tail of a stamp is ignored.
	Date dt = (new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss")).
					parse(awdDate, new ParsePosition(0));
	if (dt == null) {
		return "";
		}
	SimpleDateFormat ld = new SimpleDateFormat(newFormat);
	FieldPosition fp = new FieldPosition(0);
	return ld.format(dt, new StringBuffer(100), fp).toString();
	}
}
