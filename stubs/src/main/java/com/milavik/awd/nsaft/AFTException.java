// Stand-in for the AFT document server client's exception, which can't be had here.
package com.milavik.awd.nsaft;

/**
 * A failed call to the document server, e.g. a document that is not there.
 */
public class AFTException extends Exception
{
	private static final long serialVersionUID = 1L;

	public AFTException(String strMessage)
	{
		super(strMessage);
	}

	public AFTException(String strMessage, Throwable cause)
	{
		super(strMessage, cause);
	}
}
