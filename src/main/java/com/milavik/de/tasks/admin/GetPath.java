/*
 * Writes the absolute path of the process's current working directory into the first content node
 * of the passed element. Entry and exit are logged when trace 1024 is on. Any exception is caught
 * and gives Integer.MIN_VALUE with the exception message.
 */
package com.milavik.de.tasks.admin;

import com.milavik.de.ErrorCodes;
import com.milavik.de.ReturnCode;
import com.milavik.de.TaskBase;
import com.milavik.de.logging.DEMessageFormat;

import java.io.File;

import org.dom4j.CDATA;
import org.dom4j.Element;

/**
 * Returns the absolute path of the current working directory
 * in the first CDATA child of the passed node.
 *
 */
public class GetPath extends TaskBase
{

	public GetPath()
	{
		super();	
	}


	public void init( String sInitData )
	{
	}

	public ReturnCode execute(Object oNodeToUpdate)
	{
		if (isOn(1024))
		{
			DEMessageFormat oMsgFmt = new DEMessageFormat( "ENTR",
				"GetPath.execute - entering");
			m_Logger.log( oMsgFmt );
		}
		
		
		// DID_NOT_EXECUTE remains the result only if neither branch below runs.
		ReturnCode oReturnCode = new ReturnCode(ErrorCodes.DID_NOT_EXECUTE,this.toString(),"","The task did not execute");
		
		Element eData = null;
		try
		{
			eData = (Element)oNodeToUpdate;
		}
		catch( Exception oEx )
		{
			eData = null;
		}
		
		try
		{
			// The absolute path of an empty relative path resolves against the working directory.
			String sPath = new File( "" ).getAbsolutePath();
			
			if ( sPath.length() > 0)
			{		
				// A null or non-Element argument, an element with no content, or a first child
				// that is not CDATA all throw here. They end in the catch below with
				// Integer.MIN_VALUE.
				CDATA oCData = (CDATA)eData.content().get( 0 );
				oCData.setText( sPath );
				oReturnCode.setCode(0);
				oReturnCode.setDescription("A path was returned");
			}
			else
			{
				oReturnCode.setCode(-1);
				oReturnCode.setDescription("An invalid path was returned");
			}
		}
		catch (Exception oEx)
		{
			// Errors are logged when trace 2 or trace 1024 is on.
			if (isOn(2) || isOn(1024))
			{
				DEMessageFormat oMsgFmt = new DEMessageFormat("ERRR",this.toString()+" threw an exception - " + oEx.getMessage());
				m_Logger.log( oMsgFmt );
			}
		
			oReturnCode.setCode(Integer.MIN_VALUE);
			oReturnCode.setDescription("Executing the task threw an exception.");
			oReturnCode.setThrownError(oEx.getMessage());
		}

		if (isOn(1024))
		{
			DEMessageFormat oMsgFmt = new DEMessageFormat( "EXIT",
				"GetPath.execute - exiting");
			m_Logger.log( oMsgFmt );
		}	

		return oReturnCode;
	}


}
