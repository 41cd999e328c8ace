/*
 * Keeps a process-wide registry of MessageFormat patterns keyed by a code, so formats declared as
 * static fields can be retuned from a properties file. Constructing an instance registers it; load
 * creates or updates entries from a file and save writes code=pattern lines. Errors in load and
 * save go to the Log singleton instead of being thrown.
 */
package com.milavik.de.logging;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.text.FieldPosition;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class DEMessageFormat extends MessageFormat {

    //  The hashtable of formats.
    private static Map messageList = Collections.synchronizedMap(new HashMap() );


    //  Format code
    private String code;


    public DEMessageFormat( String messageCode, String pattern )
    {
        super( pattern );
        code = messageCode;

        // If the code is already registered, the registered pattern replaces the one passed in, so
        // a pattern loaded earlier from a file wins over the declared default; this new object
        // then takes the old one's place in the map.
        if ( messageList.containsKey( code ) )
            applyPattern( ( (DEMessageFormat) messageList.get( code ) ).toPattern());

        messageList.put( code, this );
    }

    public String getCode()
    {
        return code;
    }

    public static DEMessageFormat getFormat( String code )
    {
        return (DEMessageFormat) messageList.get( code );
    }

    /**
     * Swaps in a new empty map rather than clearing the old one; formats already held in fields
     * keep working, but getFormat returns null for them and the count drops to zero.
     */
    public static void clearFormats()
    {
        Map emptyList = Collections.synchronizedMap(new HashMap() );
        messageList = emptyList;
    }

    public static int getFormatCount()
    {
        return messageList.size();
    }

    public static void load( String filename )
    {
        try
        {

            Properties p = new Properties();
            FileInputStream fis = new FileInputStream( filename );
            try
            {
                p.load( fis );
            }
            finally
            {
                fis.close();
            }

            Enumeration elements = p.propertyNames();
            String code, value;
            DEMessageFormat lMsg;
            while ( elements.hasMoreElements() )
            {
                code = (String) elements.nextElement();
                value = p.getProperty( code );
                lMsg = DEMessageFormat.getFormat( code );

                // An existing entry is updated in place so fields that hold it see the new
                // pattern; an unknown code is registered by the constructor. A pattern that
                // applyPattern rejects throws, which ends the loop and leaves later keys unloaded.
                if ( lMsg == null )
                {
                    lMsg = new DEMessageFormat( code, value );
                }
                else
                {
                    lMsg.applyPattern( value );
                }
            }

        }
        catch( Exception e )
        {
            Log.getSingleton().log( e, "awdMessageFormat::load( " + filename + ")" );
        }
    }

    public String message( Object[] args )
    {
        StringBuffer sb = new StringBuffer();
        this.format( args, sb, new FieldPosition( 0 ) );
        return sb.toString();
    }

    public String message( Object arg1 )
    {
        return message( new Object[]{ arg1 } );
    }

    public String message( Object arg1, Object arg2 )
    {
        return message( new Object[]{ arg1, arg2 } );
    }

    public static void save( String filename )
    {

        try
        {
            FileWriter fw = new FileWriter( filename );
            try
            {
                DEMessageFormat lMF;
                Iterator iter = messageList.keySet().iterator();
                while( iter.hasNext() )
                {
                    String key = (String)iter.next();
                    lMF = (DEMessageFormat)messageList.get( key );
                    fw.write( key );
                    fw.write( "=" );
                    fw.write( lMF.toPattern() );
                    fw.write( "\n" );
                }
            }
            finally
            {
                fw.close();
            }
            fw = null;

        }
        catch( Exception e )
        {
            Log.getSingleton().log( e, "awdMessageFormat::save( "+filename+")" );
        }

    }

}
