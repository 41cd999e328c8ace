package com.milavik.de.contact.tasks;

import com.milavik.de.contact.util.IEncoding;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The IEncoding that NetworkTasksTest plugs into IPRequest: requests go to the host in EBCDIC
 * (code page 037) and replies come back from it; the length 0 means the whole buffer.
 */
public class Cp037Encoding implements IEncoding
{
	static final Charset EBCDIC = Charset.forName("Cp037");

	public byte[] encode(byte[] in, int inlen)
	{
		return new String(in, 0, inlen > 0 ? inlen : in.length, StandardCharsets.ISO_8859_1).getBytes(EBCDIC);
	}

	public byte[] decode(byte[] in, int inlen)
	{
		return new String(in, 0, inlen > 0 ? inlen : in.length, EBCDIC).getBytes(StandardCharsets.ISO_8859_1);
	}

	public String getName()
	{
		return "Cp037";
	}
}
