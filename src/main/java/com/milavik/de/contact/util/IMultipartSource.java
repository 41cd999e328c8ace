/*
 * One multipart body part: its content type, ID and location, and its bytes as a stream or an
 * array.
 */
package com.milavik.de.contact.util;

import java.io.IOException;
import java.io.InputStream;

public interface IMultipartSource {
	
	public String getContentType();
	public String getContentID();
	public String getContentLocation();
	
	public InputStream getInputStream() throws IOException;
	public byte[] getByteArray();
}
