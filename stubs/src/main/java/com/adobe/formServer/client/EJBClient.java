// Stand-in for the form server's EJB client, which can't be had here: no template is rendered;
// the output is the populate data it was given, as XML.
package com.adobe.formServer.client;

import com.adobe.formServer.interfaces.IFormServer;
import com.adobe.formServer.interfaces.IOutputContext;

import java.io.OutputStream;
import java.util.Locale;

/**
 * Returns the populate data as-is (no data gives empty output) with the content type text/xml.
 * The other arguments are not used.
 */
public class EJBClient implements IFormServer
{
	public IOutputContext renderForm(String strFormName, String strPreference, byte[] abPopulateData, String strParams,
			String strComposerAlias, OutputStream returnStream, String strVirtualPath, String strContentRootURI,
			Locale locale)
	{
		final byte[] abContent = abPopulateData == null ? new byte[0] : abPopulateData;
		return new IOutputContext()
		{
			public byte[] getOutputContent()
			{
				return abContent;
			}

			public String getContentType()
			{
				return "text/xml";
			}
		};
	}
}
