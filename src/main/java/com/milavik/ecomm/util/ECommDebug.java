package com.milavik.ecomm.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Debug output of the eComm front: time-stamped lines on standard out.
 */
public class ECommDebug
{
	public static void println(String strMessage)
	{
		System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + strMessage);
	}
}
