/*
 * Lets an object hold and expose the TraceFlag that selects its tracing output.
 */
package com.milavik.de.tracing;

public interface ITraceable
{
	
	void setTrace(TraceFlag in_trace);


	TraceFlag getTrace();	
	
	
}
