package com.milavik.de.util;

/**
 * Provides a way to handle thread safe counters a long integers.
 * 
 *
 */
public class SafeCountLong
{
	/**
	 * The current count
	 */
	private long count = 0;

	/**
	 * Construct a new SafeCountLong object and set the initial value to zero.
	 */
	public SafeCountLong() { }


	/**
	 * Construct a new SafeCountLong object and set the initial value to the value
	 * provided.
	 *
	 * @param in_startCount
	 *            The initial value.
	 */
	public SafeCountLong( long in_startCount )
	{
		count = in_startCount;
	}


	/**
	 * Adds the value to the current count to get the new current count value.
	 *
	 * @param in_value
	 *            The value to add to the current count value.
	 */
	public synchronized void add( long in_value ) { count += in_value; }


	/**
	 * Reduce the current count value by one.
	 */
	public synchronized void decrement() { count--; }


	/**
	 * Gets the current count value.
	 *
	 * @return The current count value.
	 */
	public synchronized long getCount() { return( count ); }


	/**
	 * Increment the current count value by one.
	 */
	public synchronized void increment() { count++; }


	/**
	 * Return the current count and then increment it.
	 * @return The count value before incrementing.
	 */
	public synchronized long nextCount()
	{
		// One lock covers both the read and the increment, so concurrent callers always get
		// distinct values, e.g. 5 then 6. Past Long.MAX_VALUE the count wraps to Long.MIN_VALUE.
		return( count++ );
	}


	/**
	 * Defines the current value to be used.
	 *
	 * @param in_count
	 *            The new current value.
	 */
	public synchronized void setCount( long in_count )
	{
		// Synchronized like the other methods, so the new value is visible to later callers on
		// other threads.
		count = in_count;
	}
}
