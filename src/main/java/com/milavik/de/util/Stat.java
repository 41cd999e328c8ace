/*
 * Accumulates the count, total, minimum and maximum of int samples under a name. report writes
 * them, with a truncated average, to a Writer.
 */
package com.milavik.de.util;

import java.io.IOException;
import java.io.Writer;

public class Stat
{

	private String name = null;
	private int number = 0;
	private int total = 0;
	/**
	 * Min and max start at opposite extremes so the first add sets both. For example, adding 3
	 * then 5 gives min 3 and max 5.
	 */
	private int min = Integer.MAX_VALUE;
	private int max = Integer.MIN_VALUE;

	public Stat()
	{
		name = "unnammed";
	}


	public Stat(String in_name)
	{
		name = in_name;
	}


	public synchronized void add( int in_value)
	{
		number++;
		total += in_value;
		if(in_value > max)
			max = in_value;
		if(in_value < min)
			min = in_value;
	}


	public void report( Writer out)
	throws IOException
	{
		out.write(name);
		out.write(" number : ");
		out.write(String.valueOf(number));
		out.write(" min    : ");
		out.write(String.valueOf(min));
		out.write(" max    : ");
		out.write(String.valueOf(max));
		out.write(" average: ");
		// Integer division truncates: a total of 7 over 2 samples reports 3. No samples report 0.
		out.write(String.valueOf((number > 0) ? total/number : 0));
		out.write("\n");
	}

}
