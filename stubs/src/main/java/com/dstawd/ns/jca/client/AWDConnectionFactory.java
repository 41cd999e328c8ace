// Stand-in for the HTTP resource adapter's connection factory, which can't be had here: a plain
// javax.resource.cci ConnectionFactory that sends each interaction's request to the URL it is
// configured with (bound in JNDI by the web server, e.g. WEB-INF/jetty-env.xml).
package com.dstawd.ns.jca.client;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;
import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.Record;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.cci.ResourceWarning;
import javax.resource.cci.ResultSetInfo;

/**
 * The input record holds "request" (a Vector of byte[] chunks, the body), "parameters" (a Map with
 * "method" and "content-type") and "headers" (a Map of request headers); the response record's
 * "response" entry is the response body.
 */
public class AWDConnectionFactory implements ConnectionFactory, RecordFactory, ObjectFactory
{
	private String m_strUrl = null;

	/** The URL every request goes to. */
	public void setUrl(String strUrl) { m_strUrl = strUrl; }
	public String getUrl() { return m_strUrl; }

	public Connection getConnection() { return new AWDConnection(); }
	public Connection getConnection(ConnectionSpec spec) { return new AWDConnection(); }
	public RecordFactory getRecordFactory() { return this; }
	public ResourceAdapterMetaData getMetaData() throws ResourceException { throw new NotSupportedException("getMetaData"); }
	public void setReference(Reference ref) { }

	/** What JNDI binds: this class rebuilds the factory from its URL. */
	public Reference getReference()
	{
		return new Reference(AWDConnectionFactory.class.getName(), new StringRefAddr("url", m_strUrl), AWDConnectionFactory.class.getName(), null);
	}

	public Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable env)
	{
		AWDConnectionFactory cf = new AWDConnectionFactory();
		cf.setUrl((String)((Reference)obj).get("url").getContent());
		return cf;
	}

	public MappedRecord createMappedRecord(String strName) { return new AWDRecord(strName); }
	public IndexedRecord createIndexedRecord(String strName) throws ResourceException { throw new NotSupportedException("createIndexedRecord"); }

	/**
	 * A plain map record.
	 */
	static class AWDRecord extends HashMap implements AWDMappedRecord
	{
		private String m_strName;
		private String m_strDescription;

		AWDRecord(String strName) { m_strName = strName; }
		public String getRecordName() { return m_strName; }
		public void setRecordName(String strName) { m_strName = strName; }
		public String getRecordShortDescription() { return m_strDescription; }
		public void setRecordShortDescription(String strDescription) { m_strDescription = strDescription; }
	}

	/**
	 * A connection is its own interaction.
	 */
	class AWDConnection implements Connection, Interaction
	{
		public Interaction createInteraction() { return this; }
		public LocalTransaction getLocalTransaction() throws ResourceException { throw new NotSupportedException("getLocalTransaction"); }
		public ConnectionMetaData getMetaData() throws ResourceException { throw new NotSupportedException("getMetaData"); }
		public ResultSetInfo getResultSetInfo() throws ResourceException { throw new NotSupportedException("getResultSetInfo"); }
		public void close() { }
		public Connection getConnection() { return this; }
		public ResourceWarning getWarnings() { return null; }
		public void clearWarnings() { }

		public Record execute(InteractionSpec spec, Record input) throws ResourceException
		{
			MappedRecord output = new AWDRecord("response");
			execute(spec, input, output);
			return output;
		}

		/**
		 * Sends the request and puts the response body under "response".
		 */
		public boolean execute(InteractionSpec spec, Record input, Record output) throws ResourceException
		{
			Map in = (Map)input;
			Map parms = (Map)in.get("parameters");
			Map headers = (Map)in.get("headers");
			try
			{
				HttpURLConnection con = (HttpURLConnection)new URL(m_strUrl).openConnection();
				con.setRequestMethod((String)parms.get("method"));
				con.setRequestProperty("Content-Type", (String)parms.get("content-type"));
				if (headers != null)
					for (Iterator it = headers.keySet().iterator(); it.hasNext(); )
					{
						String strName = (String)it.next();
						con.setRequestProperty(strName, (String)headers.get(strName));
					}
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				for (Iterator it = ((Vector)in.get("request")).iterator(); it.hasNext(); )
					body.write((byte[])it.next());
				if (body.size() > 0)
				{
					con.setDoOutput(true);
					OutputStream os = con.getOutputStream();
					body.writeTo(os);
					os.close();
				}
				InputStream is = con.getInputStream();
				((Map)output).put("response", is.readAllBytes());
				is.close();
				return true;
			}
			catch (Exception e)
			{
				throw new ResourceException(e.toString());
			}
		}
	}
}
