// Stand-in for the IBM MQ client's environment, which can't be had here: the connection settings
// are kept as they are set; the stand-in queue managers live in this JVM and need none of them.
package com.ibm.mq;

import java.util.Hashtable;

public class MQEnvironment
{
	public static String	hostname = null;
	public static String	channel = null;
	public static int		port = 1414;
	public static Hashtable	properties = new Hashtable();

	/**
	 * The stand-in writes no trace.
	 */
	public static void disableTracing()
	{
	}
}
