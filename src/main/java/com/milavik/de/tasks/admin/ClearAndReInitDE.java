package com.milavik.de.tasks.admin;

import com.milavik.de.DEMaster;
import com.milavik.de.DataObjectCache;
import com.milavik.de.ErrorCodes;
import com.milavik.de.JobCache;
import com.milavik.de.LoadManager;
import com.milavik.de.ReturnCode;
import com.milavik.de.TaskBase;
import com.milavik.de.config.ConfigStore;
import com.milavik.de.logging.DEMessageFormat;
import com.milavik.de.logging.Log;

import java.io.IOException;

import org.dom4j.Element;

//ClearAndReInitDE(DEAdmin_Action)
//-= De A Admin Clear and reInit Request =-
/**
 * This task clears the static caches and reinitializes the
 * De A framework.
 *
 */
public class ClearAndReInitDE extends TaskBase
{
	public ClearAndReInitDE()
	{
		super();
	}

	/**
	 * Clears all framework caches, verifies that they are empty and
	 * then reinitializes the framework from the passed node.
	 * @param nodeToUpdate Element - the node used to reinitialize the framework
	 * @return ReturnCode - the result of the task
	 */
	public ReturnCode execute( Object nodeToUpdate )
	{
		// The initial code stands until a later setResult replaces
		// it, so an early exit reports the task as not executed.
		ReturnCode xResult = new ReturnCode( ErrorCodes.DID_NOT_EXECUTE,
			this.getClass().getName(), "Execute(Object)",
			"The task did not execute" );

		try
		{
			int nResultCode = 0;
			StringBuffer sbResult = new StringBuffer( 1000 );
			// The instances are fetched before anything is cleared, so the size checks below read
			// the same objects that were just emptied.
			JobCache objMFC = JobCache.getSingleton();
			LoadManager objLoader = LoadManager.getSingleton();
			Log objLog = Log.getSingleton();
			ConfigStore objConfig = ConfigStore.getSingleton();
			DEMaster objDE = DEMaster.getSingleton();

			boolean noErrors = true;

			// --- clear the caches
			objLoader.clearSingleton();
			// Each cache is cleared before DEMaster drops its own singleton; the trace set is
			// still reached through the old objDE reference.
			objMFC.clearSingleton();
			DataObjectCache.clear();
			DEMessageFormat.clearFormats();
			objDE.getTrace().clear();
			objConfig.clearSingleton();
			objLog.clearSingleton();
			objDE.flushSingletons();
			DEMaster.clearSingleton();

			// --- verify the caches
			noErrors &= evaluateZeroValue( "LoadManager",
				sbResult, objLoader.getLoaderMapSize() );
			noErrors &= evaluateZeroValue( "JobCache",
				sbResult, objMFC.size() );
			noErrors &= evaluateZeroValue( "DataObjectCache",
				sbResult, DataObjectCache.getCacheCount() );
			noErrors &= evaluateZeroValue( "DEMessageFormat",
				sbResult, DEMessageFormat.getFormatCount() );

			if ( objDE.getTrace().isAllOff() == false )
			{
				noErrors = false;
				sbResult.append( "Some traces are still set\n" );
			}

			noErrors &= evaluateZeroValue( "Log",
				sbResult, objLog.size() );
			noErrors &= evaluateZeroValue( "ConfigStore",
				sbResult, objConfig.getCount() );

			// Reinitialization runs only when every check passed; otherwise the code becomes -1
			// and sbResult lists each cache or trace set that was not empty.
			if ( noErrors == true )
			{
				// --- exec code
				xResult = new ReturnCode(
					ErrorCodes.DID_NOT_EXECUTE,
					this.getClass().getName(),
					"execute(Object)", "No code was exmcuted in this task." );
				// A node that is not an Element throws ClassCastException here, which the generic
				// Exception handler reports with Integer.MIN_VALUE.
				DEMaster.getSingleton( (Element)nodeToUpdate );

				xResult.setResult( 0, "The task was executed properly" );

				// --- verify the reinitialized caches
				evaluateValue( "ConfigStore",
					sbResult, 6, ConfigStore.getSingleton().getCount(), true );
				// These results are not folded into the code; a mismatch only adds a line to
				// sbResult.
				evaluateValue( "LoadManager",
					sbResult, 1, LoadManager.getSingleton().getLoaderMapSize(), true );
				evaluateValue( "DEMessageFormat",
					sbResult, 1, DEMessageFormat.getFormatCount(), true );
				evaluateValue( "Log",
					sbResult, 1, Log.getSingleton().size(), true );
			}
			else
			{
				nResultCode = -1;
			}

			// Overwrites the result set above: the code is 0 after reinitialization or -1 after a
			// failed check, and the text is whatever the checks appended, empty if none.
			xResult.setResult( nResultCode, sbResult.toString() );
		}
		catch ( IOException xException )
		{
			xResult.setResult( Integer.MIN_VALUE,
				"An IOException was thrown running this task",
				xException );
		}
		catch ( ClassNotFoundException xException )
		{
			xResult.setResult( Integer.MIN_VALUE,
				"A ClassNotFoundException was thrown running this task",
				xException );
		}
		catch ( Exception xException )
		{
			xResult.setResult( Integer.MIN_VALUE,
				"A generic Exception was thrown running this task",
				xException );
		}

		return xResult;
	}

	private boolean evaluateZeroValue( String sTestName,
		StringBuffer sbResult, int nValue )
	{
		return evaluateValue( sTestName, sbResult, 0, nValue, false );
	}

	/**
	 * Appends "<name>size = <value>" and returns false when the value differs from nExpected, or
	 * with bGreater is below it; for example LoadManager holding 3 entries against 0 adds
	 * "LoadManagersize = 3".
	 */
	private boolean evaluateValue( String sTestName,
		StringBuffer sbResult, int nExpected, int nValue, boolean bGreater )
	{
		boolean bResult = true;

		if ( ( ( bGreater == false ) && ( nValue != nExpected ) ) ||
			( ( bGreater == true ) && ( nValue < nExpected ) ) )
		{
			sbResult.append( sTestName ).append( "size = " ).append(
				nValue ).append( "\n" );
			bResult = false;
		}

		return bResult;
	}

	/**
	 * The init() method is called after task class instantiation when
	 * the use of non default initialtion data is required.
	 * @param sInitData String
	 */
	public void init( String sInitData )
	{
	}
}
