/*
 * Resolves a TraceFlag constant by its field name through reflection; "Config" gives 4, and
 * unknown names throw NoSuchFieldException.
 */
package com.milavik.de.util;

import com.milavik.de.tracing.TraceFlag;

import java.lang.reflect.Field;

public class Tracing {
	
	public static int getTrace_FromStaticName(String in_TraceName ) throws NoSuchFieldException, IllegalAccessException
	{
		TraceFlag tf = new TraceFlag();
		Class<?> cls = tf.getClass();
		int rc = 0;

		Field f = cls.getField(in_TraceName);
		rc = f.getInt(null);

		return rc;
	}


}
