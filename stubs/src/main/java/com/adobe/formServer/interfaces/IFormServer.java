// Stand-in for the form server's client interface, which can't be had here.
package com.adobe.formServer.interfaces;

import java.io.OutputStream;
import java.util.Locale;

/**
 * Renders a form template filled with the populate data.
 */
public interface IFormServer
{
	IOutputContext renderForm(String strFormName, String strPreference, byte[] abPopulateData, String strParams,
			String strComposerAlias, OutputStream returnStream, String strVirtualPath, String strContentRootURI,
			Locale locale);
}
