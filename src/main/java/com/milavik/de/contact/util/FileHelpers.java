package com.milavik.de.contact.util;

import com.milavik.deloader.DELoader2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

/** This is a collection of static methods that provide some file
 * helper services.
 *
 */
public class FileHelpers
{
static final String CLASS_NAME = "com.milavik.de.contact.util.FileHelpers";

/**
   Copy a file from one name to another
 * @param sInput Source File
 * @param sOutput Target File
 * @return one of the following:<br>
  0  - Successful file copy (also returned for other exceptions)<br>
  1  - File does not exist<br>
  2  - IOExeption caught<br>
 */
public static int fileCopy(String sInput, String sOutput)
{
	int iRetVal = 0;
	FileInputStream fis = null;
	FileOutputStream fos = null;
	File fp = null, fpo = null;
	int bytesRead;
	/* Holds the location in the input file where reading will resume. */
	int fileOffset = 0;

	try
	{
		fp = new File(sInput);         // open the File  
		fpo = new File(sOutput);
		// This only creates the target when it is absent. An existing target is truncated by the
		// FileOutputStream opened next.
		fpo.createNewFile();
		fis = new FileInputStream(fp);
		fos = new FileOutputStream(fpo);

		// The length is measured once, before any read. Copying stops after that many bytes or
		// when read returns -1, so bytes added to the source during the copy are not copied.
		int fileLength = (int) fp.length(); // Get the file length
		int bufferSize = 8096;          // Default the buffer size

		byte[] buffer;          // Declare the buffer array

		// Array creation either succeeds or throws an Error, which the Exception handler below
		// does not catch, so this test always passes.
		if ((buffer = new byte[bufferSize]) != null) // If we can allocate the buffer
		{// Still have bytes that need to be read?  The length was measured prior to
		// making any read calls.
		while(fileOffset < fileLength)
		{// Read the buffer full of data
			// A read may return fewer than bufferSize bytes, so only bytesRead bytes are written.
			bytesRead = fis.read(buffer,0,bufferSize);
			if (bytesRead == -1)
			{
				break;
			}
			// The offset advances by the count actually read. A 20000-byte file is copied in reads
			// of 8096, 8096 and 3808 bytes.
			fileOffset += bytesRead;
			fos.write(buffer,0,bytesRead); // Send the bytes to the target file
		}
	} // If buffer allocated
}                   // Try
catch (FileNotFoundException e)
{
	if (DELoader2.getLogger().isOn(8))
	{
		DELoader2.getLogger().log(8,CLASS_NAME,"fileCopy()",sInput+" does not exist! "+e.toString());
	}
	// This is also reached when the target cannot be opened for writing. The result is still 1.
	iRetVal = 1;
}
catch (IOException e)
{
	if (DELoader2.getLogger().isOn(8))
	{
		DELoader2.getLogger().log(8,CLASS_NAME,"fileCopy()","IOException caught: "+e.toString());
	}
	iRetVal = 2;
}
catch (Exception e)
{
	// Any other exception, such as a SecurityException, is logged but leaves the result at 0.
	if (DELoader2.getLogger().isOn(8))
	{
		DELoader2.getLogger().log(8,CLASS_NAME,"fileCopy()","Exception caught: "+e.toString());
	}
}
finally
{
	try
	{
		if (fis != null)
		{
			fis.close();
		}
		if (fos != null)
		{
			fos.close();
		}
	}
	catch (IOException e)
	{
	}
}

fp = null;
fpo = null;
fis = null;
fos = null;

return(iRetVal);
}

/**
   Rename a file
 * @param sInput Source File
 * @param sOutput Target File
 * @return one of the following:<br>
  0  - Successful file rename
  1  - Rename failed or SecurityException caught
 */
public static int fileRename(String sInput, String sOutput)
{
	int iRetVal = 0;
	File fp = null, fpo = null;

	try
	{
		fp = new File(sInput);         // open the File  
		fpo = new File(sOutput);
		// The result is 1 when the rename does not take place.
		if (!fp.renameTo(fpo))
		{
			iRetVal = 1;
		}
	}                   // Try
	catch (SecurityException e)
	{
		if (DELoader2.getLogger().isOn(8))
		{
			DELoader2.getLogger().log(8,CLASS_NAME,"fileRename()",sOutput+" - no write access");
		}
		iRetVal = 1;
	}
	fp = null;
	fpo = null;

	return(iRetVal);
}

/**
   Create a new directory
 * @param sDir Directory to be created
 */
public static int createDir(String sDir)
{
	int iRetVal = 1;
	try
	{
		File dir;           // Declare a variable to hold the new directory

		dir = new File(sDir);       // Instantiate the new directory
		// mkdirs also creates missing parent directories. It returns false when the directory
		// already exists, so an existing directory yields 1.
		if ((dir != null) && dir.mkdirs())// Try to create it and make sure everything worked
		{
			iRetVal = 0;
		}
	}
	catch (Exception e)
	{
		if (DELoader2.getLogger().isOn(8))
		{
			DELoader2.getLogger().log(8,CLASS_NAME,"createDir()","Error creating directories: "+e.toString());
		}
	}
	return(iRetVal);
}

/**
   Write data to a file
 * @param fileName  File name
 * @param bFile     File data to be written  
 * @param bOverwrite	true to overwrite the file, false to append to it   
 */
public static int writeFile(String fileName, byte[] bFile, boolean bOverwrite)
{
	int iRetVal = 1;
	File f;
	FileOutputStream fos = null;

	/* Log the request details */
	if (DELoader2.getLogger().isOn(2))
	{
		DELoader2.getLogger().log(2, CLASS_NAME,"writeFile()","Writing file: "+fileName);
		// bFile must not be null. With level 2 logging on, it is dereferenced here, outside the
		// try.
		DELoader2.getLogger().log(2, CLASS_NAME,"writeFile()","Number of bytes: "+String.valueOf(bFile.length));
	}

	try
	{
		f = new File(fileName); 
		if (f != null)
		{
			// With bOverwrite true, creation is attempted even when the file exists. createNewFile
			// has no effect on an existing file.
			if (f.exists() == false || bOverwrite == true)
			{
				if (DELoader2.getLogger().isOn(2))
				{
					DELoader2.getLogger().log(2, CLASS_NAME,"writeFile()","Creating the file: "+fileName);
				}
				f.createNewFile();
			}

			// FileOutputStream's second argument means append. So bOverwrite true opens without
			// append and truncates the file, and false appends to it.
			fos = new FileOutputStream(f, !bOverwrite);
			if (fos != null)
			{
				fos.write(bFile);
				fos.flush();
				fos.close();
				iRetVal = 0;
			}
		}
		else
		{
			if (DELoader2.getLogger().isOn(8))
			{
				DELoader2.getLogger().log(8, CLASS_NAME,"writeFile()","Failed creating the File object");
			}
		}
		f = null;
		fos = null;
	}
	catch (IOException e)
	{
		if (DELoader2.getLogger().isOn(8))
		{
			DELoader2.getLogger().log(8, CLASS_NAME, "writeFile()", "Exception writing file: " + fileName);
			DELoader2.getLogger().log(8, CLASS_NAME, "writeFile()", "Exception caught: " + e.toString());
			DELoader2.getLogger().log(8, CLASS_NAME, "writeFile()", e);
		}
	}
	catch (Exception e)
	{
		if (DELoader2.getLogger().isOn(8))
		{
			DELoader2.getLogger().log(8, CLASS_NAME, "writeFile()", "Exception writing file: " + fileName);
			DELoader2.getLogger().log(8, CLASS_NAME, "writeFile()", "Exception caught: " + e.toString());
			DELoader2.getLogger().log(8, CLASS_NAME, "writeFile()", e);
		}
	}
	finally
	{
		try
		{
			if (fos != null)
			{
				fos.close();
			}
		}
		catch (IOException e)
		{
		}
	}

	return(iRetVal);
}

/**
   Write data to a file (overload)
 * @param fileName  File name
 * @param sFile     String to be written  
 * @param bOverwrite	true to overwrite the file, false to append to it   
 */
public static int writeFile(String fileName, String sFile, boolean bOverwrite)
{
	int iRetVal = 1;
	// The string is encoded with the platform default charset.
	iRetVal = writeFile(fileName, sFile.getBytes(), bOverwrite);
	return(iRetVal);
}

/**
   Write data to a file from the given offset
 * @param fileName  	File name
 * @param bNewData     	Byte array of data to add to the file  
 * @param bLeaveFile	Whether createNewFile should be called even when the file exists 
 * @param iOffset		Number of bytes to offset from EOF (negative number) or from BOF (positive number)
 * @param iLength		Number of bytes that make up the bNewData array starting from position 0
 */
public static int writeFile(String fileName, byte[] bNewData, boolean bLeaveFile, int iOffset, int iLength)
{
	int iRetVal = 1;
	File f;
	RandomAccessFile raf = null;

	/* Log the request details */
	if (DELoader2.getLogger().isOn(2))
	{
		DELoader2.getLogger().log(2, CLASS_NAME,"writeFile()","Writing file: "+fileName);
		DELoader2.getLogger().log(2, CLASS_NAME,"writeFile()","Create: "+String.valueOf(bLeaveFile));
		DELoader2.getLogger().log(2, CLASS_NAME,"writeFile()","Offset: "+String.valueOf(iOffset));
		DELoader2.getLogger().log(2, CLASS_NAME,"writeFile()","Length: "+String.valueOf(iLength));
	}

	try
	{
		f = new File(fileName); 
		if (f != null)
		{
			if (DELoader2.getLogger().isOn(2))
			{
				DELoader2.getLogger().log(2, CLASS_NAME,"writeFile()","File Length: "+String.valueOf(f.length()));
			}

			/* If the file does not exist or creation was requested */
			if (f.exists() == false || bLeaveFile == true)
			{
				if (DELoader2.getLogger().isOn(2))
				{
					DELoader2.getLogger().log(2, CLASS_NAME,"writeFile()","Creating the file: "+fileName);
				}
				f.createNewFile();
			}

			/* Open the file */
			raf = new RandomAccessFile(f, "rwd");
			// "rwd" mode creates the file if it is missing and writes content changes
			// synchronously to the device.
			if (raf != null)
			{
				/* Compute the number of bytes to skip forward */
				if (iOffset < 0)
				{
					// A negative offset counts back from the end. With a 100-byte file, -10 gives
					// 90.
					iOffset = (int) f.length() - (iOffset * -1);
				}
				if (iOffset < 0)
				{
					// An offset reaching back past the start is clamped. With a 100-byte file,
					// -150 gives 0.
					iOffset = 0;
				}

				/* Move the file pointer to the correct position */
				if (DELoader2.getLogger().isOn(2))
				{
					DELoader2.getLogger().log(2, CLASS_NAME,"writeFile()","Seeking to Offset: "+String.valueOf(iOffset));
				}
				// Bytes at the position are overwritten in place, not inserted. Seeking past the
				// end is allowed, and the following write extends the file.
				raf.seek(iOffset);
				
				/* Write the new data */
				raf.write(bNewData, 0, iLength);

				/* Close the file and signal success */
				raf.close();
				iRetVal = 0;
			}
		}
		else
		{
			if (DELoader2.getLogger().isOn(8))
			{
				DELoader2.getLogger().log(8, CLASS_NAME,"writeFile()","Failed creating the File object");
			}
			iRetVal = 1;
		}
		f = null;
		raf = null;
	}
	catch (Exception e)
	{
		if (DELoader2.getLogger().isOn(8))
		{
			DELoader2.getLogger().log(8, CLASS_NAME,"writeFile()","Exception caught: "+e.toString());
		}
		// 999 marks a caught exception, apart from the 1 used when no File object was made.
		iRetVal = 999;
	}
	finally
	{
		try
		{
			if (raf != null)
			{
				raf.close();
			}
		}
		catch (IOException e)
		{
		}
	}

	return(iRetVal);
}

/**
   Delete a file
 * @param fileName  File name
 */
public static boolean deleteFile(String fileName)
{
	boolean bRetVal = false;
	File f;

	try
	{
		f = new File(fileName); 
		if (f != null && f.exists())
		{
			// false is returned both for a missing file and for a delete that did not succeed.
			bRetVal = f.delete();
		}
	}
	catch (Exception e)
	{
		if (DELoader2.getLogger().isOn(8))
		{
			DELoader2.getLogger().log(8, CLASS_NAME,"deleteFile()","Exception caught: "+e.toString());
		}
	}

	return(bRetVal);
}

/**
   Read data from a file
 * @param sFileName  File name
 * @retval null     On Error  
 */
public static byte[] readFile(String sFileName)
{
	FileInputStream	fisInput = null;
	int iRetVal = 0;
	byte bData[] = null;

	try
	{
		File f = new File(sFileName);   // Open the file
		// A missing file measures 0 here, but the stream constructor then throws
		// FileNotFoundException, so the result is null.
		int iLen = (int)f.length();     // Pick up the length
		fisInput = new FileInputStream(f);
		if (fisInput != null)           // And if the stream is allocated OK
		{
			bData = new byte[iLen];     // Allocate a maximum data chunk
			if (bData != null)
			{
				fisInput.read(bData);
			}
		}                   // If stream creation worked
	}
	catch (FileNotFoundException e)
	{
		if (DELoader2.getLogger().isOn(8))
		{
			DELoader2.getLogger().log(8,CLASS_NAME,"readFile()",sFileName+" does not exist!");
		}
	}
	catch (IOException e)
	{
		if (DELoader2.getLogger().isOn(8))
		{
			DELoader2.getLogger().log(8,CLASS_NAME,"readFile()","IOException caught: "+e.toString());
		}
	}
	finally
	{
		try
		{
			if (fisInput != null)
			{
				fisInput.close();
			}
		}
		catch (IOException e)
		{
		}
	}

	// null after a missing file or an I/O error. An empty file gives a zero-length array.
	return(bData);
}

/**
   Read data from from a file at a given offset
 * @param sFileName		File name
 * @param iOffset		Number of bytes to offset from EOF (negative number) or from BOF (positive number)
 * @param iLength		Number of bytes to read
 * @retval null     On Error  
 */
public static byte[] readFile(String sFileName, int iOffset, int iLength)
{
	RandomAccessFile raf = null;
	int iRetVal = 0;
	byte bData[] = null;

	try
	{
		if (DELoader2.getLogger().isOn(2))
		{
			DELoader2.getLogger().log(2, CLASS_NAME,"readFile()","iOffset: "+String.valueOf(iOffset));
			DELoader2.getLogger().log(2, CLASS_NAME,"readFile()","iLength: "+String.valueOf(iLength));
		}

		File f = new File(sFileName);
		if (DELoader2.getLogger().isOn(2))
		{
			DELoader2.getLogger().log(2, CLASS_NAME,"readFile()","File Length: "+String.valueOf(f.length()));
		}

		/* Open the file */
		raf = new RandomAccessFile(f, "r");
		// "r" mode opens the file read-only. A missing name throws FileNotFoundException, and
		// the result is null.
		if (raf != null)
		{
			/* Compute the number of bytes to skip forward */
			if (iOffset < 0)
			{
				// Negative offsets count back from EOF and are clamped at 0. A positive offset is
				// used as given.
				iOffset = (int) f.length() - (iOffset * -1);
				if (iOffset < 0)
				{
					iOffset = 0;
				}
			}

			/* Determine the length to read */
			if (iLength == -1)
			{
				// -1 means read to the end. With a 100-byte file and offset 90, that is 10 bytes.
				iLength = (int) f.length() - iOffset;
			}

			/* If the requested length is good */
			if (iLength > 0)
			{
				// Only lengths above 0 are read. Offset equal to the file length with -1 gives 0
				// and a null result.
				bData = new byte[iLength];
				if (bData != null)
				{
					raf.seek(iOffset);
					// -1 comes only when the offset is at or past EOF. A short read leaves the
					// rest of the array zero.
					iRetVal = raf.read(bData);
					if (iRetVal == -1)
					{
						if (DELoader2.getLogger().isOn(8))
						{
							DELoader2.getLogger().log(8, CLASS_NAME,"readFile()","EOF has been reached");
						}
						bData = null;
					}
				}
			}
			else
			{
				if (DELoader2.getLogger().isOn(8))
				{
					DELoader2.getLogger().log(8, CLASS_NAME,"readFile()","Invalid Offset value provided: "+String.valueOf(iOffset));
				}
			}
		}
	}
	catch (FileNotFoundException e)
	{
		if (DELoader2.getLogger().isOn(8))
		{
			DELoader2.getLogger().log(8,CLASS_NAME,"readFile()",sFileName+" does not exist!");
		}
		iRetVal = 1;
	}
	catch (IOException e)
	{
		if (DELoader2.getLogger().isOn(8))
		{
			DELoader2.getLogger().log(8,CLASS_NAME,"readFile()","IOException caught: "+e.toString());
		}
		iRetVal = 2;
	}
	catch (Exception e)
	{
		if (DELoader2.getLogger().isOn(8))
		{
			DELoader2.getLogger().log(8,CLASS_NAME,"readFile()","Exception caught: "+e.toString());
		}
		iRetVal = 2;
	}
	finally
	{
		try
		{
			if (raf != null)
			{
				raf.close();
			}
			raf = null;
		}
		catch (IOException e)
		{
		}
	}

	return(bData);
}

/**
   Write data to a file
 * @param nodeData  Element to be written as XML
 * @param fileName  File name
 * @return -1 if no file name was supplied, otherwise 0
 */
public static int writeFile(Element nodeData, String fileName)
{
	XMLWriter writer = null;    /* The XML writer used to output the XML data */
	int iRetVal = 0;

	if (fileName == null)
	{
		return(-1);             // Leave immediately if the file name was not supplied
	}

	try
	{
		// Re-parse a copy of the whiteboard data and write it out.
		// The copy is re-parsed into a standalone Document, so nodeData itself is never modified
		// or reparented by the write.
		Element nodeTmp = nodeData.createCopy();            // Make a copy of the whiteboard just in case
		Document docTmp = DocumentHelper.parseText(nodeTmp.asXML());// Parse the copy into a new document
		writer = new XMLWriter(new FileWriter(fileName));
		writer.write(docTmp);           // Output all the data
		writer.flush();
		writer.close();                 // Close the file and we're done  
		writer = null;                  // Release the file and writer objects
		docTmp = null;                  // Release the local document handle
		iRetVal = 0;
	}
	catch (DocumentException e)
	{
		if (DELoader2.getLogger().isOn(8))
		{
			DELoader2.getLogger().log(8, CLASS_NAME, "writeFile()", "DocumentException caught writing whiteboard: "+e.toString());
		}
	}
	catch (Exception e)
	{
		if (DELoader2.getLogger().isOn(8))
		{
			DELoader2.getLogger().log(8, CLASS_NAME, "writeFile()", "Exception caught writing whiteboard: "+e.toString());
		}
	}
	finally
	{
		try
		{
			if (writer != null)
			{
				writer.close();
			}
		}
		catch (IOException e)
		{
		}
	}

	// 0 is returned even when an exception was caught. Only a null fileName gives -1.
	return(iRetVal);
}

}
