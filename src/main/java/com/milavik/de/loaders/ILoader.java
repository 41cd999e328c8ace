/*
 * Contract for turning a job name into an executable job.
 */
package com.milavik.de.loaders;

import com.milavik.de.IExecutable;

public interface ILoader 
	{
	public IExecutable getJob( String pstrJobName); 
	}
