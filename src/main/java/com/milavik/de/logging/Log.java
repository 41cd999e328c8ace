/*
 * Routes every log and debug call to a list of iLogger sinks held by one instance registered in
 * DEMaster under this class's name. getSingleton creates it on first use and configures it from
 * the loggers entry of ConfigStore, instantiating each named class by reflection. Each message
 * gets a timestamp prefix, is formatted, then handed to every logger in a snapshot of the list.
 * Failures in formatting or in a single logger are printed or logged, not thrown to the caller.
 */
package com.milavik.de.logging;

import com.milavik.de.DEMaster;
import com.milavik.de.FrameworkBase;
import com.milavik.de.ISingleton;
import com.milavik.de.config.ConfigStore;
import com.milavik.de.util.StringHelpers;

import java.text.FieldPosition;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Vector;

import org.dom4j.Element;

public class Log extends FrameworkBase implements ISingleton {

    public static final String CONFIGKEY_TRACES = "traces";
    public static final String CONFIGKEY_MSG_FRMT = "messageformats";
    public static final String CONFIGKEY_LOGGERS  = "loggers";

    /**
     * Set while init runs so a getSingleton call made during configuration cannot start a second
     * init.
     */
    private static boolean m_Configuring = false;

    /**
     * Both formats register in DEMessageFormat when this class loads; a pattern already loaded
     * under the same code replaces the one given here.
     */
    public static DEMessageFormat exceptionFormat = new DEMessageFormat( "LOGEXP", "A {0} Exception occurred in {1} : {2}\n{3}" );
    public static DEMessageFormat UNEXP = new DEMessageFormat( "UNEXP", "Unanticipated {0} exception has occured in {1} : {2}\n{3}" );

    private Vector list;

    private Log() {
        list = new Vector();
    }

    public static synchronized Log getSingleton()
    {
        Log l = null;
        DEMaster config  = DEMaster.getSingleton();
        l = (Log) config.getSingletonObject( "com.milavik.de.logging.Log" );
        if ( l == null )
        {
            l = new Log();
            // Registered before init so that any getSingleton call made while loading loggers
            // returns this instance instead of building another.
            config.addSingleton( l, l.getClass().getName() );
            // Init only once. This will prevent recursions (i.e. Log.getSingleton calls that call other Log.getSingleton)
            if (!m_Configuring) {
                m_Configuring = true;
                l.init();
                m_Configuring = false;
            }
        }
        return l;
    }
    /**
     * Sets up the loggers listed under the given element.
     * Each child element has:
     *                    CLASS(element)      the iLogger implementation to instantiate
     *               CONFIGINFO(element)      passed to the logger's init
     */
    public void init(org.dom4j.Element xmlelement) {
        // Need to get all of the loggers that have been setup
        Element logRoot = xmlelement;
        if (logRoot != null  ) {
            // element names are case sensitive
            for(int i = 0; i < logRoot.elements().size(); i++) {
                Element ele = (Element)logRoot.elements().get(i);
                String className;
                // Outside the try: a child without a class element throws out of this method, and
                // init() catches it, so later children are skipped.
                className = ele.selectSingleNode("class").getText().trim();
                // May be null and is passed on unchecked; a logger whose init throws on it is
                // reported and skipped.
                Element configInfo = ele.element("configinfo");
                String configString = "";
                try {
                    // The instance is built before the duplicate check and simply discarded when a
                    // logger of the same exact class name is already present.
                    iLogger lInstance = (iLogger) Class.forName( className ).newInstance();
                    if(!containsLogger(className)) {
                        if (lInstance.init(configInfo)) {
                                this.addLogger( lInstance );
                                InitLogger.log( "DEMaster.loadLoggers()- Adding Logger '"+ className + "':" );
                        } else {
                                InitLogger.log( "DEMaster.loadLoggers()- DID NOT create logger '"+className+"': init failed." );
                        }
                    }
                    } catch ( Exception e ) {
                        InitLogger.log( "DEMaster.loadLoggers()- DID NOT create logger '"+className+"':"  + e );
                    }
            }
        } else {
            InitLogger.log( "DE: DEMaster.loadLoggers() ------------ERROR------------ config store is null" );
        }
    }
    /**
     * Initializes the Log, through a call to the ConfigStore.
     * The loggers are read from the CONFIGKEY_LOGGERS entry.
     */
    public void init()
    {
        try {
            init(ConfigStore.getSingleton().getConfigInfo( CONFIGKEY_LOGGERS ));
        } catch ( Exception e ) {
            InitLogger.log("DE: DEMaster.loadLoggers() ------------ERROR------------ Could get get config store singleton: " + e);
        }
    }
    public void addLogger( iLogger logger )
    {
        // Uses equals, so for ArrayLogger, which compares as a list, a second one with equal
        // contents, such as two empty ones, counts as present and is not added.
        if (!list.contains( logger )) {
            list.add( logger );
        }
    }
    public int size() {
        return list.size();
    }
    public boolean containsLogger( String pLoggerName ) {
        boolean loggerExists = false;
        for(int i =0; i < list.size(); i++) {
            if (list.get(i).getClass().getName().equals( pLoggerName )) {
                loggerExists = true;
                break;  // the string values (iLogger class names) are not being lowercased.
            }
        }
        return loggerExists;
    }

    public void debug(Object args[])
    {
        try
        {
            StringBuffer sb = new StringBuffer( 512 );
            sb.append( new timestamp().toString()).append(" : ");
            // Arguments are concatenated with no separator, and a null element prints as null; a
            // null array throws, which is caught below.
            for (int i = 0; i < args.length; i++) {
                sb.append( args[i] );
            }
            dispatch( sb.toString() );
        }
        catch( Exception e )
        {
            System.out.println( "Exception in log::debug( Object args[] ) " + e );
        }
    }

    public void debug( String  msg  )
    {
        try
        {
            StringBuffer sb = new StringBuffer( 512 );

            sb.append( new timestamp().toString()).append(" : ");
            sb.append( msg );
            dispatch( sb.toString() );
        }
        catch( Exception e )
        {
            System.out.println( "Exception in log::debug ( String  msg )" + e );
        }
    }
    /**
     * Formats the throwable through exceptionFormat with an empty context, as log(Throwable,
     * String) does.
     */
    public void debug(Throwable t) {
        log(t,"");
    }
    public void debug( boolean  msg  )
    {
        try
        {
            StringBuffer sb = new StringBuffer( 512 );

            sb.append( new timestamp().toString()).append(" : ");
            sb.append( String.valueOf(msg) );
            dispatch( sb.toString() );
        }
        catch( Exception e )
        {
            System.out.println( "Exception in log::debug ( String  msg )" + e );
        }
    }

    private final void dispatch( String msg )
    {
        try
        {
            // Iterates a copy so loggers added or removed meanwhile do not disturb the loop; each
            // logger's failure is caught on its own so the rest still receive the message.
            Iterator iter = new Vector( list ).iterator();
            iLogger lLogger;
            while( iter.hasNext() )
            {
                try {
                lLogger = (iLogger) iter.next();
                lLogger.log( msg );
                } catch (Exception e) {
                    System.out.println("Exception thrown by a logger ");
                    e.printStackTrace();
                }
            }
        }
        catch( Exception e )
        {
            System.out.println( "Exception thrown in log.dispatch( String Msg )" );
            e.printStackTrace();
        }
    }


    public void log(Throwable e, String pContext ) {
        // Fills {0} to {3} of LOGEXP: for an IOException with context load, the text starts A
        // java.io.IOException Exception occurred in load : followed by the message, then the stack
        // trace on the next line.
        log( exceptionFormat, new Object[] { e.getClass().getName(), pContext, e.getMessage(), StringHelpers.strStackTrace(e) } );
    }

    public void log( MessageFormat message )
    {
        // With null parameters MessageFormat leaves each placeholder as literal text, so a pattern
        // {0} prints as {0}.
        log( message, null );
    }
    public void log( MessageFormat message, Object parameters[] )
    {
        try
        {
            StringBuffer sb = new StringBuffer( 512 );

            sb.append( new timestamp().toString()).append(" : ");
            message.format( parameters, sb, new FieldPosition( 0 ) );
            dispatch( sb.toString() );
            sb = null;
        }
        catch( Exception e )
        {
            // Reported through debug, which does no formatting, so a failing format cannot recurse
            // back here.
            debug( "Exception in log::log( MessageFormat mf, Object args[] )" + e );
        }
    }

    public void log( MessageFormat message, Object parameter1 )
    {
        log( message, new Object[]{ parameter1 } );
    }

    public void log( MessageFormat message, Object parameter1, Object parameter2 )
    {
        log( message, new Object[]{ parameter1, parameter2 } );
    }



    public void removeLogger( iLogger logger)
    {
        if (list.contains(logger)) {
            list.removeElement( logger );
        }
    }


    public void removeLogger( String loggerClassName )
    {
        for(int i = 0; i < list.size(); i++) {
            if (list.get( i ).getClass().getName().equals( loggerClassName )) {
                list.remove( i );
                // Steps back after a removal because the next element has shifted into slot i;
                // without it, two adjacent matches would leave the second in place.
                i--;
            }
        }
    }

    public void removeAllLoggers()
    {
        list.clear();
    }

    public void unanticipatedException(Throwable e, String pContext) {
        log(UNEXP, new Object[] {e.getClass().getName(), pContext, e.getMessage(), StringHelpers.strStackTrace(e)});
    }
    public synchronized void clearSingleton() {
        // Loggers are dropped without stop being called; the next getSingleton builds and
        // configures a fresh instance.
        removeAllLoggers();
        DEMaster.getSingleton().clear( this.getClass().getName());
    }
}
