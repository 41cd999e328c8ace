/*
 * Gives ITimer readings from a native timing library that the static block loads once; if loading
 * fails it prints java.library.path and rethrows, so the class cannot be constructed and
 * TimerFactory falls back. Every instance reconfigures the one shared DecimalFormat to exactly one
 * fraction digit without grouping, and all formatting locks on it because DecimalFormat is not
 * thread-safe.
 */
package com.milavik.de.contact.util.timing;

import java.text.DecimalFormat;

final class HRTimer implements com.milavik.de.contact.util.timing.ITimer
{
    private static final String HRTIMER_LIB = "hrtlib";
    public static final DecimalFormat format = new DecimalFormat();
    private int m_state; // State flags
    static // Static Initializer load the High Resolution Timer Library
    {
        try
        {
            System.loadLibrary(HRTIMER_LIB);
        }
        catch (UnsatisfiedLinkError ule)
        {
            System.out.println("native lib '" + HRTIMER_LIB + "' not found in 'java.library.path': " + System.getProperty("java.library.path"));
            throw ule;
        }
    }

    public HRTimer()
    {
        synchronized (format)
        {
            format.setMinimumFractionDigits(1);
            format.setMaximumFractionDigits(1);
            format.setDecimalSeparatorAlwaysShown(true);
            format.setGroupingUsed(false);
        }
    }

    public String getType()
    {
        return "HRTimer";
    }
    
    public double getCalcTime()
    {
        return getTime();
    }

    public String getFormattedInterval(double dwStart)
    {
        synchronized (format)
        {
            // The start value should come from getCalcTime; e.g. a start of 1000.0 read 500.0
            // later formats as "500.0".
            return(format.format(getTime() - dwStart));
        }
    }

    public String getFormattedTime(double dwTime)
    {
        synchronized (format)
        {
            return(format.format(dwTime));
        }
    }

    private static native double getTime();
}
