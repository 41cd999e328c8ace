// Stand-in for the TA2000 host, which can't be had here: a plain TCP server on localhost that
// answers FANH requests (FANViewRequest through SocketCommunicator) in the same framing. As a web
// app listener (web.xml) it starts with the app on FANViewRequest's default port, with the
// operator ID and password of the context-params ta2000OperatorID and ta2000Password.
package ta2000;

import com.milavik.ecomm.util.TA2000Router;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Reads one request per connection: the 157-character FANH header, then the rest of the packet
 * (PacketLength at offset 7 counts the whole packet), which is the common data area (its length
 * at offset 20) and the request data. It answers with a copy of the header, the same common data
 * area and the request data echoed as the response data, with PacketLength and DataLength set for
 * the reply and ReturnCode (offset 68) "0000". When an operator ID and password are set, a
 * request whose common data area (OperatorID 8, Password 8) does not match gets ReturnCode "0008"
 * and response data of the request's first 8 characters followed by the view return 900 (operator
 * ID) or 901 (password).
 */
public class TA2000Host implements Runnable, ServletContextListener
{
	private static final String	CHARSET = "ISO-8859-1";
	private static final int	HEADER_LENGTH = 157;

	private ServerSocket	m_server = null;
	private Thread			m_thread = null;
	private int				m_iPort = 0;
	private String			m_strOperatorID = null;
	private String			m_strPassword = null;

	/**
	 * Port 0 takes any free port (see getPort after start).
	 */
	public TA2000Host(int iPort)
	{
		m_iPort = iPort;
	}

	public TA2000Host()
	{
		this(new TA2000Router("", "").getServerPortNumber());
	}

	public void contextInitialized(ServletContextEvent event)
	{
		setOperator(event.getServletContext().getInitParameter("ta2000OperatorID"), event.getServletContext().getInitParameter("ta2000Password"));
		try
		{
			start();
			event.getServletContext().log("TA2000Host listening on localhost:" + m_iPort);
		}
		catch (Exception e)
		{
			event.getServletContext().log("Cannot start the TA2000 host on port " + m_iPort, e);
		}
	}

	public void contextDestroyed(ServletContextEvent event)
	{
		try
		{
			stop();
		}
		catch (Exception e)
		{
			event.getServletContext().log("Cannot stop the TA2000 host", e);
		}
	}

	public void setOperator(String strOperatorID, String strPassword)
	{
		m_strOperatorID = strOperatorID;
		m_strPassword = strPassword;
	}

	public void start() throws Exception
	{
		m_server = new ServerSocket(m_iPort, 50, InetAddress.getLoopbackAddress());
		m_iPort = m_server.getLocalPort();
		m_thread = new Thread(this, "TA2000Host");
		m_thread.setDaemon(true);
		m_thread.start();
	}

	public void stop() throws Exception
	{
		m_server.close();
		m_thread.join();
	}

	public int getPort()
	{
		return m_iPort;
	}

	public void run()
	{
		while (!m_server.isClosed())
		{
			try (Socket socket = m_server.accept())
			{
				answer(socket);
			}
			catch (Exception e)
			{
				if (!m_server.isClosed())
					System.out.println("TA2000Host: " + e);
			}
		}
	}

	private void answer(Socket socket) throws Exception
	{
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] baHeader = new byte[HEADER_LENGTH];
		in.readFully(baHeader);
		StringBuilder sbHeader = new StringBuilder(new String(baHeader, CHARSET));
		byte[] baRest = new byte[Integer.parseInt(sbHeader.substring(7, 17).trim()) - HEADER_LENGTH];
		in.readFully(baRest);
		String strRest = new String(baRest, CHARSET);

		int iCommon = Integer.parseInt(sbHeader.substring(20, 25).trim());
		String strCommon = strRest.substring(0, iCommon);
		String strData = strRest.substring(iCommon);
		String strReturn = "0000";

		String strView = null;
		if (m_strOperatorID != null && !strCommon.substring(0, 8).trim().equals(m_strOperatorID))
			strView = "900";
		else if (m_strPassword != null && !strCommon.substring(8, 16).trim().equals(m_strPassword))
			strView = "901";
		if (strView != null)
		{
			strReturn = "0008";
			strData = String.format("%-8.8s", strData) + strView;
		}

		sbHeader.replace(7, 17, String.format("%010d", HEADER_LENGTH + iCommon + strData.length()));
		sbHeader.replace(28, 38, String.format("%010d", strData.length()));
		sbHeader.replace(68, 72, strReturn);

		OutputStream out = socket.getOutputStream();
		out.write((sbHeader + strCommon + strData).getBytes(CHARSET));
		out.flush();
	}

	/**
	 * java ta2000.TA2000Host PORT [OPERATORID PASSWORD]
	 */
	public static void main(String[] args) throws Exception
	{
		TA2000Host host = new TA2000Host(Integer.parseInt(args[0]));
		if (args.length > 2)
			host.setOperator(args[1], args[2]);
		host.start();
		System.out.println("TA2000Host listening on localhost:" + host.getPort());
		host.m_thread.join();
	}
}
