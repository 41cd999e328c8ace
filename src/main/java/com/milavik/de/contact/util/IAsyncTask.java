package com.milavik.de.contact.util;

/**
 * Callers judge completion only through isBusy(). The contract offers no result accessor.
 */
public interface IAsyncTask {

	// Check to see if the request is complete.
	public boolean isBusy();
	
}
