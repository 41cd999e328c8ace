package com.milavik.de.tracing;

import com.milavik.de.logging.Log;

import java.io.StringWriter;
import java.io.Writer;

/**
 * The flags keeps track of boolean flags in one integer.
 * Most operations expect one or more bit masks.
 * 
 * The mask is used to reference which 
 * flags you are concerned with.
 */
public class flags
{
	/**
	 * The instance variable that actual holds the flags in one value.
	 */

	private int flag = 0;
	
	/**
	 * Create a new set of flag with all bits turned off.
	 */
	public flags()
	{
	}
	/**
	 * Set the bits specified to one.
	 * @param in_flag The flags to turn on.
	 * This can be an integer value mask or one of the pre-defined static flags.
	 */
	public void set( int in_flag )
	{
		// Independent of flag: it holds 32 bits in an int and has no DEBUG fallback.
		flag |= in_flag;
	}
	
	/**
	 * Clear the bits specified back to zero.
	 * @param in_flag The flags to turn off.
	 * This can be an integer value mask or one of the pre-defined static flags.
	 */
	public void clear( int in_flag )
	{
		flag &= ~in_flag;
	}
	/**
	 * Query if the bits specified are set.
	 * @param in_flag The flags to test if enabled.
	 * This can be an integer value mask or one of the pre-defined static flags.
	 * @return true if the flags tested is turned on.
	 */
	public boolean query( int in_flag )
	{
		// True if any bit in the mask is set.
		return( ( in_flag & flag ) != 0 );
	}
	/**
	 * Query if the bits specified are set.
	 * @param in_flag The flags to test if enabled.
	 * This can be an integer value mask or one of the pre-defined static flags.
	 * @return true if the flags tested are all turned on.
	 */
	public boolean queryAllSet( int in_flag )
	{
		// A mask of 0 always yields true.
		return( ( in_flag & flag ) == in_flag );
	}
	/**
	 * Return the current bit values.
	 * @return The current bit values as an integer.
	 */
	public int queryInt()
	{
		return( flag );
	}
	/**
	 * Return a string representation of the flags.
	 * @return the bit values.  Any flags that are turned on are expressed as Y and
	 * flags that are turned off are expressed as N's.
	 */
	public String toString()
	{
		StringWriter sw = new StringWriter();
		output( sw );
		return sw.toString();
	}	

	/**
	 * Output a string representation of the flags to the Writer provided.
	 * Appends to the writer provided.
	 * @param out The writer to send the output to.
	 * Each bit value is expressed as a Y or N.  Total of 32 chars will be written out
	 */
	public void output( Writer out )
	{
		try 
		{
			int cnt = 0;
			int work = flag;
			
			
			// Writes the lowest bit first, the reverse of flag.toString. Example: 6 gives "NYY"
			// followed by 29 N's.
			for( cnt = 0; cnt < 32; cnt++ )
			{
				if( ( work % 2 ) == 0 )
					out.write( 'N' );
				else
					out.write( 'Y' );
				work = work >>> 1;
			}
			// Output is appended and the writer is flushed, not closed, so the caller still owns
			// it.
			out.flush();
		} catch (Exception e) {
			// On a write failure the error is logged, and the writer keeps whatever was written
			// before it.
			Log.getSingleton().log( e , "flags::output( java.io.Writer out )" );
		}
	}	
	
	
}
