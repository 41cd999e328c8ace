package com.milavik.de.tracing;

import java.io.Serializable;

/**
 * The flag keeps track of boolean flags in one long value. Most operations expect
 * one or more of the defined constants.
 *
 * The constant is used to reference which flag
 * you are concerned with.
 * 
 * This base class must remain common and isolated.  It should not contain stuff related to the DE.  
 * Any application specific flags should go in a class derived from this flag.
 */
public class TraceFlag extends flag implements Serializable
{
	/** Pre-defined standard flag constants.  Use them to control the amount of debugging you want to see. */

	public static final int Application = 0x0001;     //*  1. Application flags turns all application level tracing on.  i.e. non DE developer specific.
	/**
	 * Each constant is a single bit, so masks combine with | and are tested with isOn or isAllOn.
	 */
	public static final int Execution   = 0x0002;     //*  2. Execution level tracing
	public static final int Config      = 0x0004;     //*  3. Configuration file processing ...
	public static final int ClassFactory = 0x0008;    //*  4. Trace the Job creator
	public static final int WB_InOut    = 0x0010;     //*  5. Trace the stream in and out tasks
	public static final int ViewParse   = 0x0020;     //*  6. Parsing of config File. View "Parse"
	public static final int ViewErrors  = 0x0040;     //*  7. Parsing of config errors. View "Errors"
	public static final int State       = 0x0080;     //*  8. Tracks some initialization states

	public static final int Construction = 0x0100;     //* 9. Reserved for developer use. Could be used to track the constructors.
	public static final int StartUp     = 0x0200;      //* 10. Start up tracing.
	/**
	 * flag.isOn falls back to this bit for every query except Performance and DEBUG. Setting it
	 * makes nearly every trace report as on.
	 */
	public static final int DEBUG       = 0x0400;      //* 11. When set, every flag except Performance reports as on.
	public static final int JobFlow     = 0x0800;      //* 12. Job flow tracing.
	
	/**
	 * Excluded from the DEBUG fallback; it reports on only when its own bit is set.
	 */
	public static final int Performance = 0x1000;      //* 13. Reserved for developer use. Could be used reporting cycle counts.
	/**
	 * This class gives no meaning to the bits from 0x2000 upward.
	 */
	public static final int undefined03       = 0x2000;
	public static final int undefined04       = 0x4000;
	public static final int undefined05       = 0x8000;
	/** 16 */
	public static final int undefined06       = 0x00010000;
	public static final int undefined07       = 0x00020000;
	public static final int undefined08       = 0x00040000;
	public static final int undefined09       = 0x00080000;
	/** 20 */
	public static final int undefined10       = 0x00100000;
	public static final int undefined11       = 0x00200000;
	public static final int undefined12       = 0x00400000;
	public static final int undefined13       = 0x00800000;
	/** 24 */
	public static final int undefined14       = 0x01000000;
	public static final int undefined15       = 0x02000000;
	public static final int undefined16       = 0x04000000;
	public static final int undefined17       = 0x08000000;
	/** 28 */
	public static final int undefined18       = 0x10000000;
	public static final int undefined19       = 0x20000000;
	public static final int undefined20       = 0x40000000;
	/**
	 * This int literal is negative. Widened to long it becomes 0xFFFFFFFF80000000, so
	 * set(undefined21) turns on bits 31 through 63.
	 */
	public static final int undefined21       = 0x80000000;


	/**
	 * Create a new flag with all bits turned off.
	 */
	public TraceFlag()  { }

	/**
	 * Create a new flag with the bits set as specified.
	 * @param in_flag The initial value to set.
	 */
	public TraceFlag( long in_flag ) { super( in_flag ); }

	/**
	 * Create a new flag with the bits set from the string provide.  This is
	 * passed directly to the flag base class.
	 * @param in_string The initial string to set.
	 */
	public TraceFlag( String in_string ) { super( in_string ); }

}
