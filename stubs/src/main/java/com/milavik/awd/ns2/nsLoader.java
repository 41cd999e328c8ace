/*
 * Plain stand-in for the NetServer host, which can't be had here: it reads the ns.xml it is
 * handed, creates the loadables and job servers that it names and runs its jobs on the
 * decision engine.
 */
package com.milavik.awd.ns2;

import com.milavik.awd.JobServer.JobServer;
import com.milavik.awd.util.awdError;
import com.milavik.awd.util.iLoadable;
import com.milavik.awd.util.log;
import com.milavik.awd.util.whiteboard.wbDataset;
import com.milavik.de.Job;
import com.milavik.de.contact.soap.SoapHandler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * ns.xml:
 * <pre>
 * {@code
 *   <netserver>
 *     <loadable class="com.milavik.nsload.NSStartup"> ...its init element... </loadable>
 *     <jobServer class="com.milavik.de.contact.httpserver.HttpServer"> ... </jobServer>
 *     <jobs><job name="X"><appName>app</appName><jobName>job</jobName></job></jobs>
 *     <Host name="H"> ... </Host>
 *   </netserver>
 * }
 * </pre>
 * Loadables and job servers are created and initialised in document order.
 */
public class nsLoader
{
	private static ArrayList<JobServer> m_servers = new ArrayList<JobServer>();

	/**
	 * Starts NetServer.
	 * @param args iArgs arguments "-P[[KEY]]=value"; each replaces every [[KEY]] in the ns.xml text
	 * @param baConfig the ns.xml
	 */
	public static synchronized void startNetserver(String[] args, byte[] baConfig, int iArgs)
	{
		String strXML = new String(baConfig, StandardCharsets.UTF_8);
		Element root = null;

		for (int i = 0; i < iArgs; i++)
		{
			int iEnd = args[i].indexOf("]]=");
			if (args[i].startsWith("-P[[") && iEnd > 0)
				strXML = strXML.replace(args[i].substring(2, iEnd + 2), args[i].substring(iEnd + 3));
		}

		try
		{
			root = DocumentHelper.parseText(strXML).getRootElement();
		}
		catch (DocumentException e)
		{
			log.debug("nsLoader: ns.xml could not be read: " + e.getMessage());
			return;
		}

		Core.configDoc = new wbDataset(root);
		Core.jobs.load(root.element("jobs"));

		for (Iterator it = root.elementIterator(); it.hasNext(); )
		{
			Element el = (Element)it.next();
			String strClass = el.attributeValue("class");

			try
			{
				if (el.getName().equals("loadable"))
				{
					iLoadable loadable = (iLoadable)Class.forName(strClass).getDeclaredConstructor().newInstance();
					loadable.init(new wbDataset(el));
					log.debug("nsLoader: loaded " + loadable.getName());
				}
				else if (el.getName().equals("jobServer"))
				{
					// the job server starts its own thread from init
					JobServer server = (JobServer)Class.forName(strClass).getDeclaredConstructor().newInstance();
					server.init(new wbDataset(el));
					m_servers.add(server);
					log.debug("nsLoader: started " + server.getName());
				}
			}
			catch (Exception e)
			{
				log.debug("nsLoader: " + strClass + " failed: " + e.toString());
			}
		}

		Core.ready = true;
	}

	/**
	 * Runs the NetServer job that the dataset is named after: the decision engine job that the
	 * jobs element of ns.xml gives for it, with the dataset as its whiteboard. The result is
	 * left in the dataset.
	 */
	public static void runJob(wbDataset ds)
		throws awdError
	{
		Element elData = ds.getElement();
		Element elJob = Core.jobs.getJob(elData.getName());
		Job job = null;

		if (elJob != null)
			job = SoapHandler.retrieveJob(elJob.elementTextTrim("appName"), elJob.elementTextTrim("jobName"), false);
		if (job == null)
			throw new awdError(null, "nsLoader::runJob - no job for dataset " + elData.getName());

		// the job runs on a document, as a request to the HttpServer does
		Document doc = DocumentHelper.createDocument();
		doc.add(elData);
		job.execute(elData);
		elData.detach();
	}

	public static boolean nsIsRunning()
	{
		return Core.ready;
	}

	/**
	 * Stops the job servers.
	 * @param iMode unused
	 */
	public static synchronized void shutdownNetserver(int iMode)
	{
		for (int i = 0; i < m_servers.size(); i++)
			m_servers.get(i).stop();

		m_servers.clear();
		Core.ready = false;
	}
}
