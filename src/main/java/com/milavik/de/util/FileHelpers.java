/*
 * Static helpers that copy, delete, read and write whole files by path. Each call opens and closes
 * its own streams. The reading methods size one buffer from the file length and fill it from that
 * file.
 */
package com.milavik.de.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class FileHelpers
{


	public static void CopyFile(String source_file, String target_file)
		throws FileNotFoundException, IOException
	{

		File src = new File(source_file);
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(src));
		// The buffer is sized from the source length, so the whole file is read into memory once
		// and written out once.
		int s = (int) src.length();
		File file = new File(target_file);
		BufferedOutputStream bos;
		try
		{
			bos = new BufferedOutputStream(new FileOutputStream(file));
		}
		catch (IOException e)
		{
			// Closes the already open input before rethrowing when the target cannot be opened.
			bis.close();
			throw e;
		}
		byte[] b = new byte[s];
		bis.read(b, 0, s);
		bos.write(b, 0, s);

		bis.close();
		bos.close();
	}  /* Copy File */
	
	
	public static void deleteFile(String fn)
	{
		File f = new File(fn);
		// The boolean result of delete is ignored, so a file that cannot be deleted goes
		// unreported.
		f.delete();
	}
	
	
	public static byte[] loadBinaryFile(String fn)
	throws FileNotFoundException, IOException
	{
		File f = new File(fn);
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));
		int s = (int) f.length();
		byte[] b = new byte[s];
		bis.read(b, 0, s);
		bis.close();
		return b;
	}  /* load  File */


	public static String loadFile(String fn)
		throws FileNotFoundException, IOException
	{
		File f = new File(fn);
		FileReader fis = new FileReader(f);
		// The length is in bytes, but decoding with the default charset can yield fewer chars. n
		// counts the chars actually read, and the loop stops at end of file.
		int s = (int) f.length();
		char[] c = new char[s];
		int n = 0;
		int r;
		while (n < s && (r = fis.read(c, n, s - n)) != -1)
			n += r;
		fis.close();
		return new String(c, 0, n);
	}  /* load  File */

	/**
	 * Replaces any existing file contents, since the stream opens with append false; the finally
	 * block closes the file even if the write throws.
	 */
	public static void saveFile(String fn, byte b[])
	throws IOException
	{
		/* Create buffer */
		BufferedOutputStream bos =	new BufferedOutputStream(new FileOutputStream(fn, false));
		/* Write out the bytes to the stream */
		try
		{
			bos.write(b);
		}
		finally
		{
			bos.close();
		}
	} /* SaveFile */

}
