/*
 * Loads a job definition over HTTP. getJob normalizes the job name, returns null at once for names
 * already recorded as yielding no job, parses the loader configuration into m_domDoc on first use,
 * and then asks makeRequest for the remote XML. makeRequest reads the url and optional jcaJNDIName
 * elements from that configuration and appends the job name as a loadJobName parameter. It sends
 * an empty text/xml request and parses the reply with external entities and DTD loading turned
 * off. The parsed document goes to the inherited loadJob.
 */
package com.milavik.de.contact.loaders;

import java.io.StringReader;

import com.milavik.de.IExecutable;
import com.milavik.de.contact.util.HTTPRequest;
import com.milavik.de.loaders.ILoader;
import com.milavik.deloader.DELoader2;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Job Loader to retrieve job definitions from a remote repository using the HTTP protocol.
 * 
 */
public class HttpLoader extends XMLFileLoader implements ILoader, ILoaderEx
{
	/**
	 * The class name
	 */
	private static final String CLASS_NAME = "com.milavik.de.contact.loaders.HttpLoader";

	public HttpLoader()
	{
		super();
		if (DELoader2.getLogger().isOn(2))
		{
			DELoader2.getLogger().log(
				2,
				CLASS_NAME,
				"HttpLoader()",
				"Class Constructor");
		}
	}
    /**
     * Reads configuration data and calls the appropriate loader.
     * @param strJobName
     *            Job name.
     * @return job
     */
	public IExecutable getJob(String strJobName)
	{
		IExecutable job = null;
		Document document = null;
        String strNewJobName = parseJobName(strJobName, true);

		// A name already in the null-job map returns null here without another remote request.
		if (super.checkNullJobMap(strNewJobName)) return job;
        if (DELoader2.getLogger().isOn(2))
        {
            DELoader2.getLogger().log(
        		2,
                CLASS_NAME,
                "getJob()",
                "HttpLoader Loading Job: " + strNewJobName);
        }
        // The configuration is parsed only once and kept for later calls; makeRequest reads it and
        // must not run before it is set.
        if (m_domDoc == null)
        {
        	 m_domDoc = parseConfig(super.getConfigInfo());
        }
		if ((document = this.makeRequest(strNewJobName)) != null)
		{
			// Only a failed load of a received document is cached; when the request gives no
			// document nothing is recorded, so the next call tries again.
			if ((job = this.loadJob(document, strNewJobName)) == null) super.addToNullJobMap(strNewJobName);
		}

		return job;
	}

	/**
	 * Retrieve the job from a remote system utilizing an HTTP connection.
	 * 
	 * @param strJobName The job name to be retrieved. This is used in addition to the retrieved URL.
	 * @return Document
	 */
	private final Document makeRequest(String strJobName)
	{
		Document document = null;
		Element eltUrl = null;
		String strUrl = null;
		String strJCAJNDIName = null;

		try
		{
			// The URL is built by plain concatenation with no encoding of the job name, so a
			// configured value ending in "?src=a" and job "Nightly" give
			// "...?src=a&loadJobName=Nightly".
			if ((eltUrl = (Element)m_domDoc.selectSingleNode(".//url")) != null) strUrl = eltUrl.getText()+"&loadJobName="+strJobName;
			if ((eltUrl = (Element)m_domDoc.selectSingleNode(".//jcaJNDIName")) != null) strJCAJNDIName = eltUrl.getText();
			if (DELoader2.getLogger().isOn(2))
			{
				DELoader2.getLogger().log(
					2,
					CLASS_NAME,
					"makeRequest()",
					"URL: "+strUrl);
				DELoader2.getLogger().log(
					2,
					CLASS_NAME,
					"makeRequest()",
					"JNDIName: "+strJCAJNDIName);
			}
			// With no url element or an empty one, no request is sent and null is returned.
			if (strUrl != null && strUrl.length() > 0)
			{
				HTTPRequest request = new HTTPRequest(strUrl);
				if (request != null)
				{
					if (strJCAJNDIName != null && strJCAJNDIName.length() > 0)
					{
						request.setJNDIName(strJCAJNDIName);
					}
					try
					{
						String strResponse = null;
						
						request.setContentType("text/xml");
						// The request body is empty, so the job name reaches the server only
						// through the URL.
						strResponse = request.sendRequest("");
						if (DELoader2.getLogger().isOn(2))
						{
							DELoader2.getLogger().log(
								2,
								CLASS_NAME,
								"makeRequest()",
								"Response: "+strResponse);
						}
						// Parse the remote response without resolving external entities
						SAXReader reader = new SAXReader();
						reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
						reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
						document = reader.read(new StringReader(strResponse));
					}
					catch (DocumentException de)
					{
						// A malformed response is logged at the configured error level, kept in
						// m_strErrorMsg, and leaves the document null.
						m_strErrorMsg = "DocumentException caught: "+de.toString();
						if (DELoader2.getLogger().isOn(m_iErrorLevel))
						{
							DELoader2.getLogger().log(
								m_iErrorLevel,
								CLASS_NAME,
								"makeRequest()",
								m_strErrorMsg);
						}
					}
				}

			}
		}
		catch (Exception e)
		{
			// Any other exception, such as one from sending the request, is caught here, so the
			// method returns null instead of throwing.
			m_strErrorMsg = "Exception Caught: "+e.toString();
			if (DELoader2.getLogger().isOn(m_iErrorLevel))
			{
				DELoader2.getLogger().log(
					m_iErrorLevel,
					CLASS_NAME,
					"makeRequest()",
					m_strErrorMsg);
			}
		}
		return document;
	}
}
