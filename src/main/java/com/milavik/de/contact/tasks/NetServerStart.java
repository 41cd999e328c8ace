/*
 * Starts the NetServer when it is not running, using the NSCONFIG application parameter, and
 * reports the result in a ReturnCode. Code 0 means the server runs after the start call, 1 means
 * it still does not run, and 999 means an exception. If the server was already running, nothing is
 * assigned and the default 999 "Error" is returned.
 */
package com.milavik.de.contact.tasks;

import com.milavik.awd.ns2.nsLoader;
import com.milavik.de.ReturnCode;
import com.milavik.deloader.DELoader2;

import org.dom4j.Element;

public class NetServerStart extends ComponentBase 
{
    private static final long serialVersionUID = 1L;

    public NetServerStart()
	{
		m_strName = "NetServerStart";
	}

	public final ReturnCode execute( Element elemNSRoot )
	{
		ReturnCode returnCode = new ReturnCode( "NetServerStart" );

		int		nRC			  = 999;
		String	strDescription	= "Error";

		try
		{
			// If the Net Server is not running start it
			if( nsLoader.nsIsRunning() == false )
			{
				// Load the command line arguments
				String[] strArgs = new String[1];
				// NSCONFIG comes from the application configuration through m_eus.
				String strArg = m_eus.getAppCfgParameter( "NSCONFIG" );
				strArgs[0] = "CONFIG=" + strArg;
				
				DELoader2.startNetServer(strArg,this.getClass());

				// Evaluate the result of the NetServer Start
				if( nsLoader.nsIsRunning() == true )
				{
					// Running state is checked again after the start call to decide the result.
					nRC			   	= 0;
					strDescription	= "NetServer was started";
				}
				else
				{
					nRC			   	= 1;
					strDescription	= "NetServer was not started";
				}
				
			}

		}
		catch (Exception e)
		{
			nRC			   	= 999;
			strDescription	= "Exception caught starting NetServer: " + e.toString();
		}

		returnCode.setCode( nRC );
		returnCode.setDescription( strDescription );

		return returnCode;
	}

	// -------------------------------------------------------------------------
	// public void restore()
	// -------------------------------------------------------------------------

	public final void restore( String str){}
			
}
