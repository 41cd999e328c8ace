package com.milavik.de.tasks.admin;

import com.milavik.de.DEMaster;
import com.milavik.de.ReturnCode;
import com.milavik.de.TaskBase;

import org.dom4j.Element;

//GetFrameworkTraces(DEAdmin_Framework)
//-= De A Admin Framework Request =-
/**
 * Get and Return a list of all the traces that are
 * currently set for the Framework.
 *
 *
 */
public class GetFrameworkTraces extends TaskBase
{
	public GetFrameworkTraces()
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
		ReturnCode xCode = new ReturnCode( "GetFrameworkTraces" );
		Element xEle = null;
		// A null or non-Element argument leaves xEle null, which yields code -1 instead of an
		// exception.
		try
		{ xEle = (Element) o; }
		catch ( Exception oEx ) { xEle = null;  }
		if  ( xEle != null )
		{
			// A new traces child is added on every call, even when no trace is on, in which case
			// it stays empty.
			Element xParams = xEle.addElement("traces");
			// x takes the powers of two 1 through 16384 and stops at 32768, the first value not
			// below 32756; bits 8192 and 16384 can only be reported as Unknown.
			for ( int x = 1; x < 32756; x = x * 2 )
			{
				if ( DEMaster.getSingleton().getTrace().isOn( x ) )
				{
					switch ( x )
					{
						case 1:
							xParams.addElement("trace").setText("Application");
						break;
						case 2:
							xParams.addElement("trace").setText("Execution");
						break;
						case 4:
							xParams.addElement("trace").setText("Config");
						break;
						case 8:
							xParams.addElement("trace").setText("ClassFactory");
						break;
						case 16:
							xParams.addElement("trace").setText("WB_InOut");
						break;
						case 32:
							xParams.addElement("trace").setText("ViewParse");
						break;
						case 64:
							xParams.addElement("trace").setText("ViewErrors");
						break;
						case 128:
							xParams.addElement("trace").setText("State");
						break;
						case 256:
							xParams.addElement("trace").setText("Construction");
						break;
						case 512:
							xParams.addElement("trace").setText("StartUp");
						break;
						case 1024:
							xParams.addElement("trace").setText("DEBUG");
						break;
						case 2048:
							xParams.addElement("trace").setText("JobFlow");
						break;
						case 4096:
							xParams.addElement("trace").setText("Performance");
						break;
						default:
							xParams.addElement("trace").setText("Unknown");
						break;
					}
				}
			}
			xCode.setCode( 0 );
		}
		else
		{
			xCode.setCode( -1 );
			xCode.setDescription( "The whiteboard node was null." );
		}
		return xCode;
	}
}
