/*
 * Stops the NetServer if it is running and reports the result in a ReturnCode. Code 0 means
 * shutdownNetserver returned and Core.ready was cleared, 1 means the server was not running, and
 * 999 means an exception with its text in the description. No configuration is read, since restore
 * does nothing.
 */
package com.milavik.de.contact.tasks;

import com.milavik.awd.ns2.Core;
import com.milavik.awd.ns2.nsLoader;
import com.milavik.de.ReturnCode;

import org.dom4j.Element;

public class NetServerStop extends ComponentBase 
{
    private static final long serialVersionUID = 1L;

    // -------------------------------------------------------------------------
	// public NetServerStop()
	// -------------------------------------------------------------------------

	public NetServerStop()
	{
		m_strName = "NetServerStop";
	}

	// -------------------------------------------------------------------------
	// public ReturnCode execute(Element elemWBRoot)
	// -------------------------------------------------------------------------

	public final ReturnCode execute( Element elemWBRoot )
	{
		ReturnCode returnCode = new ReturnCode( "NetServerStop" );

		int		nRC			  = 999;
		String	strDescription	= "Error";

		try
		{
			// Stop the NetServer only if it is running
			if( nsLoader.nsIsRunning() == true )
			{
				// The argument 1 is passed to the shutdown call as is.
				nsLoader.shutdownNetserver(1);

				nRC			   	= 0;
				strDescription	= "NetServer was stopped";
				// Set only after the shutdown call returns without throwing; if it throws,
				// Core.ready keeps its value.
				Core.ready = false;
			}
			else
			{
				nRC			   	= 1;
				strDescription	= "NetServer is not running";
			}
		}
		catch (Exception e)
		{
			nRC			   	= 999;
			strDescription	= "Exception caught stopping NetServer: " + e.toString();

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
