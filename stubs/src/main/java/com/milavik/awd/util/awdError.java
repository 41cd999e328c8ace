/*
 * Plain stand-in for the NetServer host, which can't be had here: the error its components
 * throw.
 */
package com.milavik.awd.util;

public class awdError extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param e the cause, may be null
	 * @param strWhere where the error happened, e.g. "HttpServer::init"
	 */
	public awdError(Exception e, String strWhere)
	{
		super((e == null) ? strWhere : strWhere + ": " + e.toString(), e);
	}
}
