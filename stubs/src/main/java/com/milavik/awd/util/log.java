/*
 * Plain stand-in for the NetServer host, which can't be had here: its debug log writes to
 * the console.
 */
package com.milavik.awd.util;

public class log
{
	public static void debug(String strMessage)
	{
		System.out.println(strMessage);
	}
}
