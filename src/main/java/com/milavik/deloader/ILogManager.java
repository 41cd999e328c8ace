package com.milavik.deloader;

import com.dstawd.ecomm.IShellLogger;

/**
 *
 * This interface is used to hide the details of any log implementation.
 *
 **/
public interface ILogManager extends IShellLogger
{
	public void setLogFile(String strLogFile);
	public void setTraceLevel(int iTraceLevel);
	public void setTraceLevel(String strTraceLevel);
	public String getTraceLevel();
	public int getTraceFlags();
	public void log(int level, String strClassName, String strMethod, String strMessage);
	public void log(int level, String strClassName, String strMethod, Exception ex);
	public void reset();
	/**
	 * Callers test this before building costly messages, as ClassCache does before logging.
	 */
	public boolean isOn(int level);	
}
