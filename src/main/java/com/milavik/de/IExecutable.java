package com.milavik.de;

/**
 * This is the interface used for all DecisionEngine pieces that need to be executable.
 */
public interface IExecutable
{
	/**
	 * Runs against a workbench object; the second form also takes a DEInternal.
	 */
	public ReturnCode execute(Object o);
	public ReturnCode execute(Object o, DEInternal di);
}
