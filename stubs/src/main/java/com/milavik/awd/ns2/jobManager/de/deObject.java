/*
 * Plain stand-in for the NetServer host, which can't be had here: a job's whiteboard as its
 * decision engine job manager hands it on, the dataset of the job.
 */
package com.milavik.awd.ns2.jobManager.de;

import com.milavik.awd.util.whiteboard.wbDataset;

public class deObject
{
	private wbDataset m_dataset = null;

	public deObject(wbDataset dataset)
	{
		m_dataset = dataset;
	}

	public wbDataset getDataset()
	{
		return m_dataset;
	}
}
