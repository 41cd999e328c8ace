package com.milavik.de.tasks.admin;

import com.milavik.de.ErrorCodes;
import com.milavik.de.ReturnCode;
import com.milavik.de.TaskBase;

import org.dom4j.CDATA;
import org.dom4j.Element;

//GetTime(_DEAdmin_Framework_)
//-= De A Admin Framework Request =-
/**
 * Returns the current system time in milliseconds
 * as CDATA of the passed node.
 *
 */
public class GetTime extends TaskBase
{
	public GetTime()
	{
		super();
	}
	/**
	 * No initialization data is used by this task.
	 * @param sState String
	 */
	public void init( String sState )
	{
	}
	/**
	 * Execute the task functionality
	 *
	 * @param o DOMNode
	 */
	public ReturnCode execute( Object o )
	{
		ReturnCode xCode = new ReturnCode( ErrorCodes.DID_NOT_EXECUTE, this.toString(),
			"execute(Object)", "The GetTime task was not executed." );
		Element xEle = null;
		try
		{ xEle = (Element)o; }
		catch ( Exception oEx ) { xEle = null;  }
		try
		{
			if  ( xEle != null )
			{
				// An existing first child is reused and must be CDATA; anything else throws
				// ClassCastException and is reported in the catch.
				if ( xEle.content().size() > 0 )
				{
					CDATA x = (CDATA)xEle.content().get( 0 );
					// Milliseconds since the epoch, written as a decimal string.
					x.setText( String.valueOf( System.currentTimeMillis() ) );
				}
				else
				{
					xEle.addCDATA( String.valueOf( System.currentTimeMillis() ) );
				}
				xCode.setCode( 0 );
				xCode.setDescription( "The GetTime task was executed." );
			}
			else
			{
				xCode.setCode( -1 );
				xCode.setDescription( "The whiteboard node was null." );
			}
		}
		catch ( Exception xException )
		{
			// Only the code and thrown message change, so the description keeps the "not executed"
			// text.
			xCode.setCode( Integer.MIN_VALUE );
			xCode.setThrownError( xException.getMessage() );
		}
		return xCode;
	}
}
