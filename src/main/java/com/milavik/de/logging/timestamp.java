/*
 * Captures the moment of construction and renders it with a shared default pattern or a pattern
 * given per call.
 */
package com.milavik.de.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class is used to create time stamps in the logging system.
 */
public class timestamp {
    private static final String defaultDateStampFormat = "yyyy-MM-dd HH:mm:ss";
    /**
     * Shared by every instance; setFormat swaps it for all later toString calls, and volatile
     * makes the new reference visible to other threads.
     */
    private static volatile SimpleDateFormat df = new SimpleDateFormat( defaultDateStampFormat );
    private Date date;

    public timestamp( )
    {
        date = new Date();
    }

    public String format( String formatString )
    {
        try
        {
            if ( formatString == null )
                return this.toString();

            SimpleDateFormat lsdf;

            lsdf = new SimpleDateFormat( formatString );

            return lsdf.format( date );
        }
        catch( Exception e )
        {
        }
        return "";
    }

    public Date getDate()
    {
        return date;
    }

    public static void setFormat( String format )
    {
        df = new SimpleDateFormat( format );
    }

	public String toString()
	{
        try
        {
            SimpleDateFormat f = df;
            // SimpleDateFormat is not thread-safe, so calls lock the formatter read into f, the
            // same object that formats even if setFormat swaps df meanwhile.
            synchronized( f )
            {
                return f.format(date );
            }
        }
        catch( Exception e )
        {
        }
        return "";
	}
}
