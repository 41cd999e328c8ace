package com.milavik.ecomm.util;

import com.milavik.ecomm.ECommError;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Sends a FANH request to the TA2000 host that the router names, over one TCP connection, and
 * reads the reply packet back (see FanhSocketData for the framing). Characters go over the wire
 * one byte each (ISO-8859-1), so the lengths in the header are byte counts too.
 */
public class SocketCommunicator
{
	public static final int	COMM_ERROR = 999;

	private static final String	CHARSET = "ISO-8859-1";

	/**
	 * Returns the response data of the reply; its return code is left in oData. A failed
	 * connection, a timeout or a reply out of framing throws ECommError.
	 */
	public StringBuffer sendAndReceive(TA2000Router oRouter, FanhSocketData oData) throws ECommError
	{
		Socket			socket = null;
		byte[]			baHeader = new byte[FanhSocketData.HEADER_LENGTH];
		byte[]			baRest = null;
		String			strHeader = null;

		try
		{
			socket = new Socket(oRouter.getServerIpAddress(), oRouter.getServerPortNumber());
			socket.setSoTimeout(oData.getTimeoutLength() * 1000);

			OutputStream out = socket.getOutputStream();
			out.write(oData.getRequest().toString().getBytes(CHARSET));
			out.flush();

			DataInputStream in = new DataInputStream(socket.getInputStream());
			in.readFully(baHeader);
			strHeader = new String(baHeader, CHARSET);
			baRest = new byte[FanhSocketData.getPacketLength(strHeader) - FanhSocketData.HEADER_LENGTH];
			in.readFully(baRest);

			return oData.setReply(strHeader, new String(baRest, CHARSET));
		}
		catch (Exception e)
		{
			throw new ECommError(COMM_ERROR, "TA2000 host " + oRouter.getServerIpAddress() + ":"
				+ oRouter.getServerPortNumber() + ": " + e.toString());
		}
		finally
		{
			try
			{
				if (socket != null)
					socket.close();
			}
			catch (Exception e)
			{
			}
		}
	}
}
