// Stand-in for the host product's eComm request shell interface, which can't be had here.
package com.dstawd.ecomm;

import com.milavik.ecomm.ECommError;

import java.util.Enumeration;
import java.util.Set;

/**
 * What a request handler sees of the request it serves: the client, the application and client
 * configuration, the session and the parts of a multipart post.
 */
public interface IECommUtilShell
{
	/** The client of the request (its "tx" parameter). */
	public String getClient();
	public String getAppCfgParameter(String strKey);
	/** With bMustFind a missing key is logged. */
	public String getAppCfgParameter(String strKey, boolean bMustFind);
	/** With bShared the value goes into the configuration that later requests read too. */
	public void setAppCfgParameter(String strKey, String strValue, boolean bShared);
	public String getClientData(String strKey);
	/** The placeholder names of ns.xml that the configuration gives values for. */
	public Set getNSCfgKeys();
	public String getNSCfgData(String strKey);
	public boolean isEComm();

	public String getCZ();
	public String getTIDX();
	public String getBasePath();
	public String getTxDir();
	public String getDataDirectory();
	public String getDocumentDirectory();

	public ISessionShell getSession() throws ECommError;
	public ISessionShell getSession(boolean bCreate) throws ECommError;
	public void setSession(ISessionShell session);
	public void deleteSession() throws ECommError;

	public void setScreenName(String strScreenName);
	public void setECommError(ECommError error);

	public Enumeration getMultipartParameterNames();
	/**
	 * For a part name, its text, or its bytes (ByteArrayOutputStream) when it has a content type;
	 * for "name.content-type", that type; for "multipart/...", a HashMap of the parts by name, each
	 * a HashMap of its lowercased headers and "data" (ByteArrayOutputStream).
	 */
	public Object getMultipartFormData(String strKey);
}
