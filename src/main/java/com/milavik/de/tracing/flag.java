package com.milavik.de.tracing;

import java.io.Serializable;

/**
 * The flag keeps track of boolean flags in one long value. Most operations expect
 * one or more of the defined constants. The constant is used to reference
 * which flag you are concerned with.
 *
 * This base class must remain common and isolated.  It should not contain stuff related to the DE.  Any application specific flags 
 * should go in a class derived from this flag.
 */
public class flag implements Serializable
{
	/**
	 * The instance variable that actual holds the flags in one value.
	 */
	public long base = 0;


	/**
	 * Create a new flag with all bits turned off.
	 */
	public flag()
	{ }


	/**
	 * Create a new flag with the bits set as specified.
	 *
	 * @param in_base
	 *            The initial value to set.
	 */
	public flag( long in_base )
	{
		// Stored as given; no bits are masked off.
		base = in_base;
	}


	/**
	 * Create a new flag with the bits set from the string provide. This is
	 * passed directly to the set routine.
	 *
	 * @param in_flag
	 *            The initial string to set.
	 */
	public flag( String in_flag )
	{
		set( in_flag );
	}


	/**
	 * Set the bits specified to one.
	 *
	 * @param in_staticFlag
	 *            The flags to turn on. This can be an integer value mask or one
	 *            of the pre-defined static flags.
	 */
	public void set( long in_staticFlag ) { base |= in_staticFlag; }


	/**
	 * Set all the flags from the passed in instance.
	 *
	 * @param in_flag
	 *            The object containing the bits to set.
	 */
	public void set( flag in_flag ) { base = in_flag.base; }


	/**
	 * Set the flags using the string specified. If the string contains pure
	 * decimal digits, it is set to the value of that number. If it starts with 0x
	 * it expects the rest of the string to be hex value. If the string
	 * contains Y (uppercase or lowercase), each Y is converted to a flag bit
	 * and any other character is a cleared bit. Unparsable values clear all flags.
	 *
	 * @param in_flag
	 *            The string describing the flags to set.
	 */
	public void set( String in_flag )
	{
		// A Y anywhere takes precedence over the 0x and decimal forms. Example: "Yn-Y" is read
		// right to left, giving bits 0 and 3, so base becomes 9.
		long mask = 1;
		long tempFlag = 0;

		try
		{
			// Null input throws here and lands in the catch, which clears all flags.
			if ( in_flag.indexOf( "Y" ) != -1 || in_flag.indexOf( "y" ) != -1 )
			{
				int loop = 0;
				for ( loop = in_flag.length() - 1; loop >= 0; --loop )
				{
					char ch = in_flag.charAt( loop );
					if ( ch == 'Y' || ch == 'y' )
						tempFlag += mask;
					// After 64 characters the mask has shifted out to zero, so characters further
					// left add nothing.
					mask <<= 1;
				}
				// Replaces base rather than ORing into it, unlike set(long).
				base = tempFlag;
			}
			else if ( in_flag.startsWith( "0x" ) || in_flag.startsWith( "0X" ) )
				base = Long.parseLong(in_flag.substring( 2 ),16);
			else
				base = Long.parseLong( in_flag );
		}
		catch ( Exception e )
		{
			// Any failure leaves base at zero. That covers null, non-numeric text and values
			// beyond the long range such as "0x8000000000000000".
			base = 0;
		}
	}


	/**
	 * Clear the bits specified back to zero.
	 *
	 * @param in_staticFlag
	 *            The flags to turn off. This can be an integer value mask or
	 *            one of the pre-defined static flags.
	 */
	public void clear( long in_staticFlag ) { base &= ~in_staticFlag; }


	/**
	 * Clear all flags.
	 */
	public void clear() { base = 0; }


	/**
	 * Query if the bits specified are set.
	 *
	 * @param in_staticFlag
	 *            The flags to test if enabled. This can be an integer value
	 *            mask or one of the pre-defined static flags.
	 * @return true if the flags tested is turned on.
	 */
	public boolean isOn( long in_staticFlag )
	{
		boolean result = false;

		try
		{
			// True if any one bit of the mask is set; use isAllOn to require all of them.
			result=( base & in_staticFlag ) != 0;
			
			//  If this trace is off, fall back to the global DEBUG trace (except for Performance and DEBUG themselves)
			if (result == false && in_staticFlag != TraceFlag.Performance && in_staticFlag != TraceFlag.DEBUG)
			{
				// Recursion stops after one level because a DEBUG query skips this branch. A mask
				// of 0 also ends up here.
				result = isOn( TraceFlag.DEBUG );			
			}
		}
		catch ( Exception e )
		{
			System.out.println( "flag.isOn(...) " + e );
		}


		return( result );
	}


	/**
	 * Query if the bits specified are set.
	 *
	 * @param in_staticFlag
	 *            The flags to test. This can be an integer value
	 *            mask or one of the pre-defined static flags.
	 * @return true if not all of the flags tested are turned on.
	 */
	public boolean isOff( long in_staticFlag )
	{
		// Example: base 0x1 with mask 0x3 gives 1 < 3, so true. There is no DEBUG fallback here,
		// so with DEBUG set both isOn(Config) and isOff(Config) can be true.
		return( ( base & in_staticFlag ) < in_staticFlag );
	}


	/**
	 * Query if the bits specified are set.
	 *
	 * @param in_staticFlag
	 *            The flags to test if enabled. This can be an integer value
	 *            mask or one of the pre-defined static flags.
	 * @return true if the flags tested are all turned on.
	 */
	public boolean isAllOn( long in_staticFlag )
	{
		// A mask of 0 always yields true; DEBUG is not consulted.
		return( ( base & in_staticFlag ) == in_staticFlag );
	}


	/**
	 * Query if the bits specified are set.
	 *
	 * @param in_staticFlag
	 *            The flags to test if disabled. This can be an integer value
	 *            mask or one of the pre-defined static flags.
	 * @return true if the flags tested are all turned off.
	 */
	public boolean isAllOff( long in_staticFlag )
	{
		// A mask of 0 always yields true; DEBUG is not consulted.
		return( ( base & in_staticFlag ) == 0 );
	}


	/**
	 * Query if all the flag are turned off.
	 *
	 * @return true if all flags are turned off.
	 */
	public boolean isAllOff() { return( base == 0 ); }


	/**
	 * Return a string representation of the flags.
	 *
	 * @return the bit values. Any flags that are turned on are expressed as Y
	 *         and flags that are turned off are expressed as dashes.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer( 64 );
		int space = (int)' ';
		// Make a string of 'Y's and '-'s for turned on and off.
		// print the lower 31 bits

		for ( long mask = 0x40000000; mask >= 1; mask >>= 1 )
		{
			// Every mask in this loop is at or below 0xFFFFFFFFL, so cleared bits always print
			// '-'. The result is always 31 characters, highest bit first.
			if ( mask <= 0xFFFFFFFFL )
				space = (int)'-';
			// Goes through isOn, so when DEBUG is set every position except Performance (0x1000)
			// prints Y.
			if ( isOn( mask ) )
			{
				sb.append( 'Y' );
				space = (int)'-';
			}
			else
				sb.append( (char)space );
		}
		return( sb.toString().trim() );
	}


	/**
	 * sets the flags to a logic AND of the current and the values specified.
	 *
	 * @param in_Flag
	 *            The flags to AND with the bits.
	 */
	public void and( flag in_Flag ) { base &= in_Flag.base; }


	/**
	 * sets the flags to a logic OR of the current and the values specified.
	 *
	 * @param in_Flag
	 *            The flags to set or to one.
	 */
	public void or( flag in_Flag ) { base |= in_Flag.base; }


	/**
	 * sets the flags to a logic OR of values specified.
	 *
	 * @param in_Flag1
	 *            One of the flags to set or to the bits.
	 * @param in_Flag2
	 *            One of the flags to set or to the bits.
	 */
	public void or( flag in_Flag1, flag in_Flag2 )
	{
		// ORs both arguments into the current bits; it does not replace them.
		base |= ( in_Flag1.base | in_Flag2.base );
	}


	/**
	 * Return hex string representation of the bits.
	 *
	 * @return the bit values. all flags that are turned on are expressed as a
	 *         hex value with 0x prefix.
	 */
	public String toHex() { return( "0x" + Long.toHexString( this.base ) ); }


	/**
	 * Return a decimal representation of the bits.
	 *
	 * @return the bit values. all flags that are turned on are expressed as a
	 *         decimal value.
	 */
	public String toDec() { return( Long.toString( this.base ) ); }
}
