/*
 * Plain stand-in for the NetServer host, which can't be had here: the interface of the
 * classes that a "loadable" element of ns.xml names.
 */
package com.milavik.awd.util;

import com.milavik.awd.util.whiteboard.wbDataset;

public interface iLoadable
{
	/**
	 * Called once at start-up with the loadable's own element of ns.xml.
	 */
	public void init(wbDataset ds);

	public String getName();
}
