/*
 * Base class for traceable engine classes. Each instance holds its own TraceFlag, which isOn
 * checks to gate logging, and fetches the shared Log singleton on first use. setTrace copies the
 * given flag's base value instead of keeping the object, and null clears every flag.
 */
package com.milavik.de;

import com.milavik.de.logging.Log;
import com.milavik.de.tracing.ITraceable;
import com.milavik.de.tracing.TraceFlag;

public abstract class FrameworkBase implements ITraceable
{
	protected Log getLogger()
	{
		if (m_Logger == null)
		{
			m_Logger = Log.getSingleton();
		}
		return m_Logger;
	}

	public TraceFlag getTrace()
	{
		return m_Trace;
	}

	public void setTrace(TraceFlag trace)
	{
		if (trace != null)
		{
			m_Trace.set(trace.base);
		} else
		{
			m_Trace.clear();
		}
	}

	protected boolean isOn(int flag)
	{
		boolean returnValue = false;
		if (m_Trace != null)
		{
			returnValue = m_Trace.isOn(flag);
		}
		return returnValue;
	}

	private TraceFlag m_Trace = new TraceFlag();
	private Log m_Logger;
}
