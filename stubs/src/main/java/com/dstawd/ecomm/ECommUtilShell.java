// Stand-in for the host product's eComm request shell, which can't be had here.
package com.dstawd.ecomm;

import com.dstawd.ecomm.util.StorageUtils;
import com.dstawd.websrvxml.HttpSessionShell;
import com.milavik.ecomm.ECommError;
import com.milavik.ecomm.ECommLoader;
import com.milavik.ecomm.ECommUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The shell of one request (or of none, at start-up and under NetServer). This one takes its
 * application and client config from the eComm front: the ECommUtil of the hit, else the app
 * config of the last ECommLoader started. The config shells of com.dstawd.websrvxml extend it
 * and read their config from their own sources.
 *
 * Client data is looked up as "client.key" first, then as "key". BasePath, TxDir, DataDirectory
 * and DocumentDirectory are client data, else app config, of those names.
 */
public class ECommUtilShell implements IECommUtilShell
{
	static final String CLASS_NAME = "com.dstawd.ecomm.ECommUtilShell";
	static final String CONFIG_PREFIX = "CONFIG:";
	static final Pattern PART_NAME = Pattern.compile("(?i)(?:^|[; ])name=\"([^\"]*)\"");

	/** Null when the shell serves no request. */
	protected HttpServletRequest	m_request		= null;
	protected IShellLogger			m_logger		= null;
	protected Properties			m_appCfg		= new Properties();
	protected Properties			m_clientCfg		= new Properties();
	protected boolean				m_bEComm		= false;

	/** This shell's own app config values over the shared ones; made by setAppCfgParameter. */
	private Properties				m_ownAppCfg		= null;
	private ISessionShell			m_session		= null;
	/** Names the request in the log. */
	private String					m_strScreenName	= null;
	/** A multipart request's parts by name, and its form data by name; read on first use. */
	private HashMap					m_hmParts		= null;
	private Hashtable				m_htFormData	= null;

	/**
	 * For the config shells, which set the config themselves.
	 */
	protected ECommUtilShell(HttpServletRequest request, IShellLogger logger)
	{
		m_request = request;
		m_logger = logger;
	}

	public ECommUtilShell(HttpServletRequest request, IShellLogger logger, ECommUtil util)
	{
		this(request, logger);
		m_bEComm = true;
		if (util != null)
		{
			m_appCfg = util.getAppCfg();
			m_clientCfg = util.getClientCfg();
		}
		else
			m_appCfg = ECommLoader.getAppConfig();
	}

	public ECommUtilShell(IShellLogger logger)
	{
		this(null, logger, null);
	}

	/**
	 * Takes the app and client config kept in the global store under "CONFIG:" + strName (the
	 * clearGlobalCache action drops those keys); when they are not there, loadConfig reads them
	 * and they are kept for the next requests.
	 */
	protected final void useConfig(String strName)
	{
		Properties[] cfg = (Properties[]) StorageUtils.getStoredData(this, CONFIG_PREFIX + strName);
		if (cfg != null)
		{
			m_appCfg = cfg[0];
			m_clientCfg = cfg[1];
			return;
		}
		try
		{
			loadConfig();
			StorageUtils.setStoredData(this, CONFIG_PREFIX + strName, new Properties[] { m_appCfg, m_clientCfg });
		}
		catch (Exception e)
		{
			m_logger.log(ShellLogLevel.ERROR, CLASS_NAME, "useConfig()", "Cannot read the config of " + strName + ": " + e.toString());
		}
	}

	/**
	 * Reads the config of a shell with a source of its own into m_appCfg and m_clientCfg.
	 */
	protected void loadConfig() throws Exception
	{
	}

	public HttpServletRequest getHttpServletRequest()
	{
		return m_request;
	}

	private String getParameter(String strName)
	{
		return (m_request != null) ? m_request.getParameter(strName) : null;
	}

	/**
	 * The request's "tx" parameter, else the app config DEFAULT_CLIENT.
	 */
	public String getClient()
	{
		String strClient = getParameter("tx");
		return (strClient != null) ? strClient : getAppCfgParameter("DEFAULT_CLIENT");
	}

	private Properties appCfg()
	{
		return (m_ownAppCfg != null) ? m_ownAppCfg : m_appCfg;
	}

	public String getAppCfgParameter(String strKey)
	{
		return appCfg().getProperty(strKey);
	}

	public String getAppCfgParameter(String strKey, boolean bMustFind)
	{
		String strValue = getAppCfgParameter(strKey);
		if (strValue == null && bMustFind && m_logger.isOn(ShellLogLevel.WARNING))
			m_logger.log(ShellLogLevel.WARNING, CLASS_NAME, "getAppCfgParameter()", "Parameter not configured: " + strKey);
		return strValue;
	}

	public void setAppCfgParameter(String strKey, String strValue, boolean bShared)
	{
		if (bShared)
			m_appCfg.setProperty(strKey, strValue);
		else
		{
			if (m_ownAppCfg == null)
				m_ownAppCfg = new Properties(m_appCfg);
			m_ownAppCfg.setProperty(strKey, strValue);
		}
	}

	public String getClientData(String strKey)
	{
		String strClient = getClient();
		String strValue = (strClient != null) ? m_clientCfg.getProperty(strClient + "." + strKey) : null;
		return (strValue != null) ? strValue : m_clientCfg.getProperty(strKey);
	}

	private String getConfigValue(String strKey)
	{
		String strValue = getClientData(strKey);
		return (strValue != null) ? strValue : getAppCfgParameter(strKey);
	}

	/**
	 * Every app config key; ns.xml placeholders are named after them.
	 */
	public Set getNSCfgKeys()
	{
		return appCfg().stringPropertyNames();
	}

	public String getNSCfgData(String strKey)
	{
		return getAppCfgParameter(strKey);
	}

	public boolean isEComm()
	{
		return m_bEComm;
	}

	/** The request's "cz" parameter. */
	public String getCZ()
	{
		return getParameter("cz");
	}

	/** The request's "tidx" parameter. */
	public String getTIDX()
	{
		return getParameter("tidx");
	}

	public String getBasePath()
	{
		return getConfigValue("BasePath");
	}

	public String getTxDir()
	{
		return getConfigValue("TxDir");
	}

	public String getDataDirectory()
	{
		return getConfigValue("DataDirectory");
	}

	public String getDocumentDirectory()
	{
		return getConfigValue("DocumentDirectory");
	}

	public ISessionShell getSession() throws ECommError
	{
		return getSession(true);
	}

	/**
	 * The session set on the shell, else the request's HTTP session; null if there is none and
	 * bCreate is false, or if the shell has no request.
	 */
	public ISessionShell getSession(boolean bCreate) throws ECommError
	{
		if (m_session == null && m_request != null)
		{
			try
			{
				HttpSession session = m_request.getSession(bCreate);
				if (session != null)
					m_session = new HttpSessionShell(session, m_logger);
			}
			catch (IllegalStateException e)
			{
				throw new ECommError(3, "Cannot create the session: " + e.getMessage());
			}
		}
		return m_session;
	}

	public void setSession(ISessionShell session)
	{
		m_session = session;
	}

	public void deleteSession() throws ECommError
	{
		ISessionShell session = getSession(false);
		if (session != null)
			session.deleteSession();
		m_session = null;
	}

	public void setScreenName(String strScreenName)
	{
		m_strScreenName = strScreenName;
	}

	/**
	 * Logs the error with the screen (job) it happened on.
	 */
	public void setECommError(ECommError error)
	{
		m_logger.log(ShellLogLevel.ERROR, CLASS_NAME, "setECommError()", m_strScreenName + ": " + error.getMessage());
	}

	public Enumeration getMultipartParameterNames()
	{
		if (m_htFormData == null)
			parseMultipart();
		return m_htFormData.keys();
	}

	public Object getMultipartFormData(String strKey)
	{
		if (m_htFormData == null)
			parseMultipart();
		if (strKey.toLowerCase().startsWith("multipart/"))
			return m_hmParts;
		return m_htFormData.get(strKey);
	}

	/**
	 * Reads the body of a multipart request: parts between "--boundary" lines, each its headers,
	 * a blank line and its content. Nothing for other requests.
	 */
	private void parseMultipart()
	{
		m_htFormData = new Hashtable();
		String strType = (m_request != null) ? m_request.getContentType() : null;
		int iIdx = (strType != null && strType.toLowerCase().startsWith("multipart/")) ? strType.indexOf("boundary=") : -1;
		if (iIdx == -1)
			return;
		String strDelim = "--" + strType.substring(iIdx + 9).split(";")[0].trim().replace("\"", "");
		try
		{
			byte[] abBody = m_request.getInputStream().readAllBytes();
			// One char per byte, so indexes in the text are indexes in the bytes.
			String strBody = new String(abBody, StandardCharsets.ISO_8859_1);
			m_hmParts = new HashMap();
			int iPos = strBody.indexOf(strDelim);
			while (iPos != -1 && !strBody.startsWith("--", iPos + strDelim.length()))
			{
				int iStart = strBody.indexOf("\r\n", iPos) + 2;
				int iEnd = strBody.indexOf("\r\n" + strDelim, iStart);
				if (iEnd == -1)
					break;
				// A part without headers has its blank line right after the boundary line.
				int iHeaderEnd = strBody.indexOf("\r\n\r\n", iStart - 2);
				addPart(strBody.substring(iStart, Math.max(iStart, iHeaderEnd)), abBody, iHeaderEnd + 4, iEnd);
				iPos = iEnd + 2;
			}
		}
		catch (IOException e)
		{
			m_logger.log(ShellLogLevel.ERROR, CLASS_NAME, "parseMultipart()", "Cannot read the request: " + e.toString());
		}
	}

	/**
	 * Keeps a part under its form name (else its Content-ID): its headers, lowercased, and its
	 * content as "data". In the form data a part with a content type is its bytes plus
	 * "name.content-type", any other part its text.
	 */
	private void addPart(String strHeaders, byte[] abBody, int iStart, int iEnd)
	{
		HashMap hmPart = new HashMap();
		for (String strLine : strHeaders.split("\r\n"))
		{
			int i = strLine.indexOf(':');
			if (i > 0)
				hmPart.put(strLine.substring(0, i).trim().toLowerCase(), strLine.substring(i + 1).trim());
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(abBody, iStart, iEnd - iStart);
		hmPart.put("data", baos);

		String strName = (String) hmPart.get("content-id");
		Matcher m = PART_NAME.matcher(String.valueOf(hmPart.get("content-disposition")));
		if (m.find())
			strName = m.group(1);
		if (strName == null)
			strName = "part" + (m_hmParts.size() + 1);
		m_hmParts.put(strName, hmPart);

		String strType = (String) hmPart.get("content-type");
		if (strType != null)
		{
			m_htFormData.put(strName, baos);
			m_htFormData.put(strName + ".content-type", strType);
		}
		else
			m_htFormData.put(strName, new String(abBody, iStart, iEnd - iStart, StandardCharsets.UTF_8));
	}
}
