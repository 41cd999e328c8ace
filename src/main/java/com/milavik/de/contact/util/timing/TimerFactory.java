/*
 * Picks the native HRTimer when its library loads, else JavaSystemTimer; after one failed load,
 * later attempts throw NoClassDefFoundError, which the Error branch also catches.
 */
package com.milavik.de.contact.util.timing;

public abstract class TimerFactory
{
    private TimerFactory() {}
    public static ITimer newTimer()
    {
        ITimer t = null;
        try
        {
            t = new HRTimer();
        }
        catch(java.lang.UnsatisfiedLinkError e)
        {
            // Default to the system library.
            t = new JavaSystemTimer();
        }
        catch(Error e)
        {
            t = new JavaSystemTimer();
        }
        catch(Throwable t1)
        {
            t = new JavaSystemTimer();
        }
        return t;
    }
}
