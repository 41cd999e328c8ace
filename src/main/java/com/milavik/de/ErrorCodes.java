/*
 * Integer result codes: 0 for success, -1 for failure, and engine-level outcomes at the bottom of
 * the int range.
 */
package com.milavik.de;

public abstract class ErrorCodes
{
	public static final int SUCCESS = 0;
	public static final int FAILURE = -1;

	public static final int THROWN_EXCEPTION = Integer.MIN_VALUE;
	public static final int DID_NOT_EXECUTE = Integer.MIN_VALUE + 1;
	public static final int THROWN_FATALEXCEPTION = Integer.MIN_VALUE + 2;

}
