// Stand-in for the host product's eComm global store, which can't be had here.
package com.dstawd.ecomm.util;

import com.dstawd.ecomm.IECommUtilShell;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The global store: named data that lasts across requests and is shared by every client of the
 * application (the session keeps a client's own data). One store serves the whole application,
 * so what a loader registers at start-up is seen by the request that clears it; the shell
 * argument only names the caller.
 */
public class StorageUtils
{
	private static Map m_store = null;

	/**
	 * Creates the store unless it is there already; stored data is kept.
	 */
	public static synchronized void initStorage()
	{
		if (m_store == null)
			m_store = new ConcurrentHashMap();
	}

	private static Map store()
	{
		if (m_store == null)
			initStorage();
		return m_store;
	}

	/**
	 * Returns null when nothing is stored under the key.
	 */
	public static Object getStoredData(IECommUtilShell shell, String strKey)
	{
		return store().get(strKey);
	}

	/**
	 * Replaces what is stored under the key; storing null removes it.
	 */
	public static void setStoredData(IECommUtilShell shell, String strKey, Object data)
	{
		if (data == null)
			store().remove(strKey);
		else
			store().put(strKey, data);
	}

	public static void removeStoredData(IECommUtilShell shell, String strKey)
	{
		store().remove(strKey);
	}

	/**
	 * Iterates over the stored keys; its remove() removes the entry from the store.
	 */
	public static Iterator storedDataIterator(IECommUtilShell shell)
	{
		return store().keySet().iterator();
	}
}
