package com.milavik.ecomm.util;

/**
 * Picks the TA2000 host for a routing ID. The system properties TA2000HOST.&lt;routingID&gt; and
 * TA2000PORT.&lt;routingID&gt; name the host of one route, TA2000HOST and TA2000PORT the host of
 * every other route; without them the host is localhost:12950. The transaction ID does not take
 * part in the choice.
 */
public class TA2000Router
{
	public static final int	DEFAULT_PORT = 12950;

	private String	m_strServerIpAddress = null;
	private int		m_iServerPortNumber = 0;

	public TA2000Router(String strRoutingID, String strTransactionID)
	{
		m_strServerIpAddress = System.getProperty("TA2000HOST." + strRoutingID,
			System.getProperty("TA2000HOST", "localhost"));
		m_iServerPortNumber = Integer.getInteger("TA2000PORT." + strRoutingID,
			Integer.getInteger("TA2000PORT", DEFAULT_PORT)).intValue();
	}

	public String getServerIpAddress()
	{
		return m_strServerIpAddress;
	}

	public int getServerPortNumber()
	{
		return m_iServerPortNumber;
	}
}
