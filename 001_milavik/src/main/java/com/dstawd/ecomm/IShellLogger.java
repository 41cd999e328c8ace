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
