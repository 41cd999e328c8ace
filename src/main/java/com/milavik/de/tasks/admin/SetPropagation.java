package com.milavik.de.tasks.admin;

import com.milavik.de.LoadManager;
import com.milavik.de.ReturnCode;
import com.milavik.de.TaskBase;
import com.milavik.de.logging.DEMessageFormat;
import com.milavik.de.logging.Log;

import org.dom4j.Element;

//SetPropagation(DEAdmin_Framework)
//-= De A Admin Framework Request =-
/**
 *  This is a test class for setting diamondEdge to not
 *  propagate the dsKEY value from house to house.
 *
 *
 */
public class SetPropagation extends TaskBase
{


public SetPropagation()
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

	Log.getSingleton().log(DEMessageFormat.getFormat("ENTR"),"SetPropagation","execute");

	ReturnCode xCode = new ReturnCode( "SetPropagation" );

	Element xEle = null;

  try
  { xEle = (Element) o; }
  catch ( Exception oEx )
      { xEle = null;  }

	if (xEle == null)
	{
		xCode.setResult( -1, "The passed object was not an element" );
		return xCode;
	}

	// -- Obtain from the White board the value
  String sParam = xEle.getText();
	// The comparison ignores case but not whitespace, so " true" falls to the error branch with -1
	// and propagation unchanged.
	if (sParam.toUpperCase().equals("TRUE") || sParam.toUpperCase().equals("FALSE"))
	{
		// Boolean(String) is true only for "true" ignoring case, so every accepted spelling of
		// false gives false.
		Boolean bParam = new Boolean(sParam);

			LoadManager objLMgr = LoadManager.getSingleton();

			if (isOn(1024))
			{}

			// This debug line is logged whenever a valid value arrives, regardless of trace
			// settings.
			Log.getSingleton().log(DEMessageFormat.getFormat("DBUG"),new Object[]{"SetPropagation","execute","Setting Propagation to " + String.valueOf(bParam)});

			// The value is read back through getPropagation; a mismatch is logged and returns -1
			// without an exception.
			objLMgr.setPropagation(bParam.booleanValue());

			// -- Verify we set it correctly
    	if (objLMgr.getPropagation() == bParam.booleanValue())
    	{
    	  // -- this is good.
    	  xCode.setResult(0,"SUCESS!");
    	}
    	else
    	{
    	  //O-oh, something is wrong
    	  if (!isOn(1024) && !isOn(2) && isOn(64))
				{}

				Log.getSingleton().log(DEMessageFormat.getFormat("DBUG"),new Object[]{"SetPropagation","execute","Although the process did not throw an exception the Framework Propagation != the passed value."});

				xCode.setResult( -1, "Although the process did not throw an exception the Framework Propagation != the passed value." );
    	}
	}
	else
	{
		// -- The value obtained was not true or false
		if (!isOn(1024) && !isOn(2) && isOn(64))
		{}

		Log.getSingleton().log(DEMessageFormat.getFormat("DBUG"),new Object[]{"SetPropagation","execute","The passed value != 'true' or 'false'"});

		xCode.setResult( -1, "The passed value was neither 'true' nor 'false'" );
	}

	if (!isOn(1024) && isOn(2))
	{}

	Log.getSingleton().log(DEMessageFormat.getFormat("EXIT"),"SetPropagation","execute");
  return xCode;
}


}
