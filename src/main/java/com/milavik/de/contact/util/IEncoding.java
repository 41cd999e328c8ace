/*
 * Declares byte-array encode and decode taking an input length, plus a name.
 */
package com.milavik.de.contact.util;

public interface IEncoding {
	public byte[] encode(byte[] in, int inlen);
	public byte[] decode(byte[] in, int inlen);
	public String getName();
}
