package com.milavik.de.contact.util.timing;

/**
 * Timer interface, so that different implementations can be wired in for
 * measuring operations without the calling modules knowing which one is used.
 */
public interface ITimer
{
    String getType();
    /**
     * Raw reading to pass back to getFormattedInterval; units depend on the implementation.
     */
    double getCalcTime();
    String getFormattedInterval(double dwStart);
    String getFormattedTime(double dwTime);
}
