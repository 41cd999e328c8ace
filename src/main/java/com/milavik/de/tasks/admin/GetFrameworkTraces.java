/*
 * Reports which framework trace flags are currently on by adding a "traces" child to the passed
 * node, with one "trace" element per flag that is set. If the argument is null or not an Element,
 * the task returns -1. Otherwise it returns 0 after testing each power-of-two bit against
 * DEMaster's trace object.
 */
package com.milavik.de.tasks.admin;

import com.milavik.de.DEMaster;
import com.milavik.de.ReturnCode;
import com.milavik.de.TaskBase;
import com.milavik.de.tracing.TraceFlag;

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
		// A failed cast is handled the same way as a null argument, so either case ends in the -1
		// branch.
		try
		{ xEle = (Element) o; }
		catch ( Exception oEx ) { xEle = null;  }
		if  ( xEle != null )
		{
			// The "traces" element is added before any flag is tested, so when no trace is on the
			// node still gets an empty "traces" child.
			Element xParams = xEle.addElement("traces");
			// x doubles 1, 2, 4, ... 16384; the next value, 32768, fails the bound, so 15 bits are
			// tested.
			for ( int x = 1; x < 32756; x = x * 2 )
			{
				if ( DEMaster.getSingleton().getTrace().isOn( x ) )
				{
					switch ( x )
					{
						case TraceFlag.Application:
							xParams.addElement("trace").setText("Application");
						break;
						case TraceFlag.Execution:
							xParams.addElement("trace").setText("Execution");
						break;
						case TraceFlag.Config:
							xParams.addElement("trace").setText("Config");
						break;
						case TraceFlag.ClassFactory:
							xParams.addElement("trace").setText("ClassFactory");
						break;
						case TraceFlag.WB_InOut:
							xParams.addElement("trace").setText("WB_InOut");
						break;
						case TraceFlag.ViewParse:
							xParams.addElement("trace").setText("ViewParse");
						break;
						case TraceFlag.ViewErrors:
							xParams.addElement("trace").setText("ViewErrors");
						break;
						case TraceFlag.State:
							xParams.addElement("trace").setText("State");
						break;
						case TraceFlag.Construction:
							xParams.addElement("trace").setText("Construction");
						break;
						case TraceFlag.StartUp:
							xParams.addElement("trace").setText("StartUp");
						break;
						case TraceFlag.DEBUG:
							xParams.addElement("trace").setText("DEBUG");
						break;
						case TraceFlag.JobFlow:
							xParams.addElement("trace").setText("JobFlow");
						break;
						case TraceFlag.Performance:
							xParams.addElement("trace").setText("Performance");
						break;
						// A set bit that matches none of the TraceFlag cases is still reported,
						// with the text "Unknown".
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
