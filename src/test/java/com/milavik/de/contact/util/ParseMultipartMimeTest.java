/*
 * Writes a two-part multipart file with US-ASCII bytes, runs ParseMultipartMime.main on its path
 * with System.out captured, and matches the printed XML against the expected part order.
 */
package com.milavik.de.contact.util;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * ParseMultipartMime.main FILE, as the README shows it, prints the parts of a multipart file as XML.
 */
public class ParseMultipartMimeTest
{
	@Test
	public void mainPrintsThePartsAsXml() throws Exception
	{
		File file = File.createTempFile("parts", ".txt");
		file.deleteOnExit();
		String strB = "--this-is-my-test-boundary-sadfrt4";
		Files.write(file.toPath(), (strB + "\nContent-Disposition: form-data; name=\"first\"\n\nalpha\n"
			+ strB + "\nContent-Disposition: form-data; name=\"second\"\n\nbeta\n" + strB + "--\n").getBytes(StandardCharsets.US_ASCII));
		PrintStream out = System.out;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The finally block puts the original stream back even if main throws, so later tests
		// print normally.
		System.setOut(new PrintStream(baos, true, "UTF-8"));
		try
		{
			ParseMultipartMime.main(new String[] { file.getPath() });
		}
		finally
		{
			System.setOut(out);
		}
		String strOut = baos.toString("UTF-8");
		// Any output before the MultipartMime element is dropped. If the element is missing,
		// indexOf gives -1 and substring throws.
		String strXml = strOut.substring(strOut.indexOf("<MultipartMime>"));
		// (?s) lets each \s* take the newlines around alpha and beta.
		assertTrue(strXml, strXml.matches("(?s)<MultipartMime><parts><part>\\s*alpha\\s*</part><part>\\s*beta\\s*</part></parts></MultipartMime>\\s*"));
	}
}
