package com.milavik.de.tasks.admin;

import com.milavik.de.DEMaster;
import com.milavik.de.ReturnCode;
import com.milavik.de.TaskBase;
import com.milavik.de.logging.DEMessageFormat;
import com.milavik.de.logging.Log;

import org.dom4j.Element;

//RemoveAllFrameworkTraces(DEAdmin_Framework)
//-= De A Admin Framework Request =-
/**
 * Clears all the traces that are
 * currently set for the Framework.
 *
 *
 */
public class RemoveAllFrameworkTraces extends TaskBase
{


public RemoveAllFrameworkTraces()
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

	// The entry and exit lines are logged on every call, whatever traces are set.
	Log.getSingleton().log(DEMessageFormat.getFormat("ENTR"),"RemoveAllFrameworkTraces","execute");

	ReturnCode xCode = new ReturnCode( "RemoveAllFrameworkTraces" );

	Element xEle = null;

  try
  { xEle = (Element) o; }
  catch ( Exception oEx )
      { xEle = null;  }

	int i = 0;

	// -- clear all flags in memory
	DEMaster objMaster = DEMaster.getSingleton();
	// The trace set belongs to the DEMaster singleton, so clearing it affects every user of that
	// singleton.
	objMaster.getTrace().clear();

	// The clear is checked by reading back; a set that still reports any flag gives -1.
	if  (objMaster.getTrace().isAllOff() == true)
	{
		// --- all flags were cleared and were reported as 'being off.'
		xCode.setCode( 0 );
		xCode.setDescription( "All flags were cleared and all were reported as 'being off.'" );
	}
	else
	{
		// --- all flags were cleared but not reported as 'being off'
		xCode.setCode( -1 );
		xCode.setDescription( "Although all flags were cleared, All flags were not reported as 'being off'" );
	}

	if (!isOn(1024) && isOn(2))
	{}

	Log.getSingleton().log(DEMessageFormat.getFormat("EXIT"),"RemoveAllFrameworkTraces","execute");

  return xCode;
}

public void catchFailure_TraceNum(ReturnCode xCode, Exception xE)
{
	// Logs only when one of traces 1024, 2 or 64 is on; the result is marked failed with
	// Integer.MIN_VALUE and the exception text either way.
	if (isOn(1024) || isOn(2) || isOn(64))
		Log.getSingleton().log(DEMessageFormat.getFormat("ERRR"),
																	new Object[]
																	{"RemoveAllFrameworkTraces",
																	 "execute",
																	 "getting TraceValue" + xE});

	xCode.setCode( Integer.MIN_VALUE );
	xCode.setDescription( "An Error was thrown getting the numeric trace value." );
	xCode.setThrownError( xE.toString() );
}





}
