package com.milavik.de;

import com.milavik.de.tracing.ITraceable;

/**
 * A traceable type that adds a single method, clearSingleton.
 */
public interface ISingleton extends ITraceable {
	public void clearSingleton();
}
