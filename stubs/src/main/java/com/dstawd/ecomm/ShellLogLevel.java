// Stand-in for the host product's eComm shell log levels, which can't be had here.
package com.dstawd.ecomm;

/**
 * Trace level bits that the shells log with (the same bits as the program's trace levels).
 */
public class ShellLogLevel
{
	public static final int INFO	= 0x0002;
	public static final int WARNING	= 0x0004;
	public static final int ERROR	= 0x0008;
}
