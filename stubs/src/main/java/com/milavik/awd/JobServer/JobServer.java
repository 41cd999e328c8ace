/*
 * Plain stand-in for the NetServer host, which can't be had here: the base class of the
 * classes that a "jobServer" element of ns.xml names.
 */
package com.milavik.awd.JobServer;

import com.milavik.awd.util.awdError;
import com.milavik.awd.util.whiteboard.wbDataset;

/**
 * A job server serves requests on its own thread. It starts that thread itself, from init,
 * by calling start(); NetServer calls stop() when it shuts down.
 */
public abstract class JobServer
{
	protected wbDataset m_config = null;

	/**
	 * Keeps the job server's own element of ns.xml.
	 */
	public void init(wbDataset config)
		throws awdError
	{
		m_config = config;
	}

	public String getName()
	{
		return getClass().getSimpleName();
	}

	public abstract void start();

	public abstract void stop();
}
