package com.milavik.de.tasks.admin;

import com.milavik.de.DEMaster;
import com.milavik.de.ReturnCode;
import com.milavik.de.TaskBase;
import com.milavik.de.logging.DEMessageFormat;
import com.milavik.de.logging.Log;
import com.milavik.de.util.Tracing;

import org.dom4j.Element;

//SetFrameworkTrace(DEAdmin_Admin)
//-= De A Admin Admin Request =-
/**
 * Sets the trace named in the passed node
 * for the Framework.
 *
 *
 */
public class SetFrameworkTrace extends TaskBase
{


public SetFrameworkTrace()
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

	if (!isOn(1024) && isOn(2))
	{}

	Log.getSingleton().log(DEMessageFormat.getFormat("ENTR"),"SetFrameworkTrace","execute");

	ReturnCode xCode = new ReturnCode( "SetFrameworkTrace" );

	Element xEle = null;

  try
  { xEle = (Element) o; }
  catch ( Exception oEx )
      {
				xEle = null;
				// A failed cast records Integer.MIN_VALUE here, and the task returns that code
				// without setting a trace.
				xCode.setResult( Integer.MIN_VALUE, "The execution of the task threw an error.", oEx );
			}

	if ( xEle == null )
	{
		if ( o == null )
		{
			xCode.setCode( Integer.MIN_VALUE );
			xCode.setDescription( "No whiteboard element was passed to the task." );
		}
		Log.getSingleton().log(DEMessageFormat.getFormat("EXIT"),"SetFrameworkTrace","execute");
		return xCode;
	}

	int i = 0;

  try
  {

		String sFlagName;

		// -- Obtain from the White board the name of the flag desired
	 	sFlagName = xEle.getText();

		// Names are resolved to numeric values by Tracing; lookup exceptions are reported through
		// catchFailure_TraceNum with Integer.MIN_VALUE.
		int Trace_value = Tracing.getTrace_FromStaticName(sFlagName);

		// Zero is rejected with -1 and nothing is set.
		if (Trace_value != 0)
		{

		// -- set the flag in memory
			DEMaster objMaster = DEMaster.getSingleton();
			// Sets only this flag in the DEMaster singleton's trace set; the read-back isOn
			// decides between code 0 and -1.
			objMaster.getTrace().set(Trace_value);

	 // -- Check to see that the new value has been set.
			if (objMaster.getTrace().isOn(Trace_value) == true)
			{
				// --- the flag was set and was reported as 'being on.'
				xCode.setCode( 0 );
				xCode.setDescription( "The flag was set and it WAS reported as 'being on'" );
			}
			else
			{
				// --- the flag was set and was reported as NOT 'being on', and should be!'
				xCode.setCode( -1 );
				xCode.setDescription( "Although the flag was set, it was not reported as 'being on'" );
			}
		}
		else
		{
			xCode.setCode( -1 );
			xCode.setDescription( "A numeric trace value of 0 was evaluated and will not be set." );
		}
	}
	catch ( java.lang.IllegalAccessException e )
	{
		catchFailure_TraceNum(xCode,e);
	}
	catch ( java.lang.NoSuchFieldException e )
	{
		catchFailure_TraceNum(xCode,e);
	}

	if (!isOn(1024) && isOn(2))
	{}

	Log.getSingleton().log(DEMessageFormat.getFormat("EXIT"),"SetFrameworkTrace","execute");
	return xCode;
}

public void catchFailure_TraceNum(ReturnCode xCode, Exception xE)
{
	// Logs only when one of traces 1024, 2 or 64 is on; the result is marked failed with
	// Integer.MIN_VALUE and the exception text either way.
	if (isOn(1024) || isOn(2) || isOn(64))
		Log.getSingleton().log(DEMessageFormat.getFormat("ERRR"),
																	new Object[]
																	{"SetFrameworkTrace",
																	 "execute",
																	 "getting TraceValue" + xE});

	xCode.setCode( Integer.MIN_VALUE );
	xCode.setDescription( "An Error was thrown getting the numeric trace value." );
	xCode.setThrownError( xE.toString() );
}



}
