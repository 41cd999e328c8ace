// Stand-in for the form server's rendered-output interface, which can't be had here.
package com.adobe.formServer.interfaces;

/**
 * A rendered document and its content type.
 */
public interface IOutputContext
{
	byte[] getOutputContent();

	String getContentType();
}
