package com.milavik.de.tasks.admin;

import com.milavik.de.DataObjectCache;
import com.milavik.de.JobCache;
import com.milavik.de.ReturnCode;
import com.milavik.de.TaskBase;

//ClearJobCache(DEAdmin_Action)
//-= De A Admin Clear Job Cache Request (Diagnostic) =-
/**
 * Clear Job Cache will clear ALL jobs from the job cache and
 * verifies that the caches are empty afterwards.
 *
 */
public class ClearJobCache extends TaskBase
{
public ClearJobCache()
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
	ReturnCode xCode = new ReturnCode( "ClearJobCache" );
	try
	{
		JobCache objMFC  = JobCache.getSingleton();
		objMFC.clear();
		// Success needs both the job cache and the TaskBase cache count at zero; the
		// non-short-circuit & always evaluates both sides.
		if  (  ( objMFC.size() == 0 )
				&( TaskBase.getCacheCount() == 0 ) )
		{
			xCode.setCode( 0 );
		}
		else
		{
			// On failure the code is -1 and the text carries the job cache size and the
			// DataObjectCache count.
			xCode.setResult( -1, "Job Cache Count: " + String.valueOf( objMFC.size() ) +
				"\nDataObjectCache Count:" + DataObjectCache.getCacheCount() );
		}
	}
	catch ( Exception xException )
	{
		xCode.setResult( Integer.MIN_VALUE, "The execution of the task threw an exception.", xException );
	}
	return xCode;
}
}
