/*
 * Plain stand-in for the NetServer host, which can't be had here: the state of the running
 * NetServer, which nsLoader fills from ns.xml.
 */
package com.milavik.awd.ns2;

import com.milavik.awd.ns2.hostManager.awdServer.awdHost;
import com.milavik.awd.util.whiteboard.wbDataset;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.dom4j.Element;

public class Core
{
	/**
	 * The whole ns.xml, its placeholders replaced; null until NetServer has started.
	 */
	public static wbDataset configDoc = null;

	public static Comms comms = new Comms();

	public static Jobs jobs = new Jobs();

	public static boolean ready = false;

	/**
	 * The hosts: the "Host" elements of ns.xml.
	 */
	public static class Comms
	{
		/**
		 * The host whose name attribute is strName (the first host for null), or null.
		 */
		public Object getHost(String strName)
		{
			if (configDoc == null)
				return null;

			for (Iterator it = configDoc.getElement().elementIterator("Host"); it.hasNext(); )
			{
				Element el = (Element)it.next();
				if (strName == null || strName.equals(el.attributeValue("name")))
					return new awdHost(el);
			}
			return null;
		}
	}

	/**
	 * The NetServer jobs: each "job" element under "jobs" in ns.xml names a decision engine job,
	 *   <job name="GetTime"><appName>websrv</appName><jobName>GetTime</jobName></job>
	 */
	public static class Jobs
	{
		private LinkedHashMap<String, Element> m_jobs = new LinkedHashMap<String, Element>();

		public ArrayList<String> listJobs()
		{
			return new ArrayList<String>(m_jobs.keySet());
		}

		Element getJob(String strName)
		{
			return m_jobs.get(strName);
		}

		void load(Element elJobs)
		{
			m_jobs.clear();
			if (elJobs == null)
				return;

			for (Iterator it = elJobs.elementIterator("job"); it.hasNext(); )
			{
				Element el = (Element)it.next();
				m_jobs.put(el.attributeValue("name"), el);
			}
		}
	}
}
