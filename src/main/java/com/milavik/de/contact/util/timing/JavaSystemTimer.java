/*
 * Wall-clock ITimer built on System.currentTimeMillis; readings are doubles, but both formatters
 * cast to long, so values print as whole milliseconds without a fraction.
 */
package com.milavik.de.contact.util.timing;

final class JavaSystemTimer implements com.milavik.de.contact.util.timing.ITimer
{
    private int m_state; // State flags
    private long m_data; // timer data

    public double getCalcTime()
    {
        return System.currentTimeMillis();
    }

    public String getType()
    {
        return "JavaSystemTimer";
    }
    
    public String getFormattedInterval(double dwStart)
    {
        return(Long.toString(System.currentTimeMillis() - (long)dwStart));
    }

    public String getFormattedTime(double dwTime)
    {
        return(Long.toString((long)dwTime));
    }
}
