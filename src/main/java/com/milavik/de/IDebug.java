package com.milavik.de;

/*
 * IDebug public interface 
 * This interface will be used as the public interface for all metric gathering
 * classes
 */
public interface IDebug
{
	/**
	 * Gets the performance information for this class
	 */
	public char[] getPerformance();
}
