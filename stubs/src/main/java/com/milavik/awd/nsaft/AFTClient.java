// Stand-in for the AFT document server client, which can't be had here: it stores and returns
// documents as files in a folder, named by the system property aft.dir (default: the folder "aft"
// under java.io.tmpdir). Host, port, user and password are taken but no server is contacted.
package com.milavik.awd.nsaft;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardCopyOption;

/**
 * One connection to the document server. A document is kept under its name, so storing a name
 * again replaces the document.
 */
public class AFTClient
{
	private File m_dir;
	private boolean m_fTrace = false;

	public AFTClient(String strHost, int iPort) throws AFTException
	{
		m_dir = new File(System.getProperty("aft.dir", new File(System.getProperty("java.io.tmpdir"), "aft").getPath()));
		if (!m_dir.isDirectory() && !m_dir.mkdirs())
			throw new AFTException("Cannot create the document folder " + m_dir);
	}

	/**
	 * The file of a document; the name is URL-encoded so any name maps to one file in the folder.
	 */
	private File file(String strName) throws AFTException
	{
		try
		{
			return new File(m_dir, URLEncoder.encode(strName, "UTF-8"));
		}
		catch (IOException e)
		{
			throw new AFTException(e.toString(), e);
		}
	}

	private void trace(String strText)
	{
		if (m_fTrace)
			System.out.println("AFTClient: " + strText);
	}

	/**
	 * When on, each call is written to System.out.
	 */
	public void setTracing(boolean fTrace) throws AFTException
	{
		m_fTrace = fTrace;
	}

	public void login(String strUser, String strPassword) throws AFTException
	{
		trace("login " + strUser);
	}

	public void logout() throws AFTException
	{
		trace("logout");
	}

	public void closeConnection() throws AFTException
	{
		trace("closeConnection");
	}

	/**
	 * Stores the document under the name and returns 0; a failed write throws.
	 */
	public int storeDocument(ByteArrayInputStream in, String strName) throws AFTException
	{
		try
		{
			long lSize = Files.copy(in, file(strName).toPath(), StandardCopyOption.REPLACE_EXISTING);
			trace("stored " + strName + " (" + lSize + " bytes)");
			return 0;
		}
		catch (IOException e)
		{
			throw new AFTException("Cannot store " + strName + ": " + e, e);
		}
	}

	/**
	 * Writes the document stored under the name to out; a missing document throws.
	 */
	public void retrieveDocument(String strName, OutputStream out) throws AFTException
	{
		try
		{
			long lSize = Files.copy(file(strName).toPath(), out);
			trace("retrieved " + strName + " (" + lSize + " bytes)");
		}
		catch (NoSuchFileException e)
		{
			throw new AFTException("Document not found: " + strName, e);
		}
		catch (IOException e)
		{
			throw new AFTException("Cannot retrieve " + strName + ": " + e, e);
		}
	}
}
