package com.milavik.de.contact.loaders;

/**
 * Lets callers choose the log level for loader errors and read the last error.
 */
public interface ILoaderEx
{
    /**
     * Sets the error level
     * @param iErrorLevel
     */
	void setErrorLevel(int iErrorLevel);
	
	/**
	 * Returns a String containing the error message.
	 * @return String
	 */
	String getErrorMsg();
}
