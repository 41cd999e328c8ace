/*
 * A dom4j Namespace subtype built from a prefix and URI, as in dom4j.
 */
package com.milavik.awddom;

public class Namespace extends org.dom4j.Namespace
{
	private static final long serialVersionUID = 1L;

	public Namespace(String prefix, String uri)
	{
		super(prefix, uri);
	}
}
