// Stand-in for the host product's eComm shell logger interface, which can't be had here.
package com.dstawd.ecomm;

/**
 * The logger that the shells write to. The program hands in its own log manager, which
 * extends this interface.
 */
public interface IShellLogger
{
	public void log(int level, String strClassName, String strMethod, String strMessage);
	public boolean isOn(int level);
}
