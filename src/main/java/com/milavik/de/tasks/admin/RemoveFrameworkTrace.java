package com.milavik.de.tasks.admin;

import com.milavik.de.DEMaster;
import com.milavik.de.ReturnCode;
import com.milavik.de.TaskBase;
import com.milavik.de.logging.DEMessageFormat;
import com.milavik.de.logging.Log;
import com.milavik.de.util.Tracing;

import org.dom4j.Element;

//RemoveFrameworkTrace(DEAdmin_Framework)
//-= De A Admin Framework Request =-
/**
 * Clears the trace named in the passed node
 * for the Framework.
 *
 *
 */
public class RemoveFrameworkTrace extends TaskBase
{


public RemoveFrameworkTrace()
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


	Log.getSingleton().log(DEMessageFormat.getFormat("ENTR"),"RemoveFrameworkTrace","execute");

	ReturnCode xCode = new ReturnCode( "RemoveFrameworkTrace" );

	Element xEle = null;

  try
  { xEle = (Element) o; }
  catch ( Exception oEx )
      { xEle = null;  }

			int i = 0;

  // The node text is resolved to a numeric trace value; a lookup exception or a missing element
  // sets Integer.MIN_VALUE through catchFailure_TraceNum and execution continues to the exit log.
  try
  {

		// -- the node text holds the static name of the trace flag
		int Trace_value = Tracing.getTrace_FromStaticName(xEle.getText());

		// Zero is rejected with -1 and no flag is touched.
		if (Trace_value != 0)
		{

		// -- clear the flag in memory
			DEMaster objMaster = DEMaster.getSingleton();
			// Only this flag is cleared; the read-back isOn decides between code 0 and -1.
			objMaster.getTrace().clear(Trace_value);

	 // -- Check to see if the trace is now off
			if (objMaster.getTrace().isOn(Trace_value) == false)
			{
				// --- the flag WAS cleared and was reported as NOT 'being on.'
				xCode.setCode( 0 );
				xCode.setDescription( "The flag was cleared and it WAS reported as NOT 'being on'" );
			}
			else
			{
				// --- the flag WAS cleared but was reported as 'being on', and shouldn't be!'
				xCode.setCode( -1 );
				xCode.setDescription( "Although the flag was cleared, it WAS reported as 'being on'" );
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
	catch ( java.lang.NullPointerException e )
	{
		catchFailure_TraceNum(xCode,e);
	}

	if (!isOn(1024) && isOn(2))
	{}

	// Reached after every handled outcome, so each logged entry has a matching exit.
	Log.getSingleton().log(DEMessageFormat.getFormat("EXIT"),"RemoveFrameworkTrace","execute");

	return xCode;
}

public void catchFailure_TraceNum(ReturnCode xCode, Exception xE)
{
	// Logs only when one of traces 1024, 2 or 64 is on; the result is marked failed with
	// Integer.MIN_VALUE and the exception text either way.
	if (isOn(1024) || isOn(2) || isOn(64))
		Log.getSingleton().log(DEMessageFormat.getFormat("ERRR"),
																	new Object[]
																	{"RemoveFrameworkTrace",
																	 "execute",
																	 "getting TraceValue" + xE});

	xCode.setCode( Integer.MIN_VALUE );
	xCode.setDescription( "An Error was thrown getting the numeric trace value." );
	xCode.setThrownError( xE.toString() );
}





}
