package com.milavik.de.contact.util;

import com.milavik.deloader.DELoader2;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Sends one framed request per send call. The frame is three big-endian ints (request type, task
 * length, data length), then the task bytes, then any binary data.
 */
public class NSRequest extends HMRequest
{
    /**
     * Type Definitions
     */
    // 1 => Job request
	public static final int NS_REQUEST_JOB 	  = 1;
    // 2 => Task request
	public static final int NS_REQUEST_TASK   = 2;
    // 3 => Source request
	public static final int NS_REQUEST_SOURCE = 3;

	/**
	 * CLASS_NAME: Used for logging purposes to identify the object referenced
	 * in list file
	 */
	static final String CLASS_NAME = "com.milavik.de.contact.util.NSRequest";

	/**
	 * Holds the request types
	 */
	private int m_iReqType 	   = 1;
	/**
	 * Used both as outgoing trailing data and as the incoming trailing data after a reply. A reply
	 * with data length 0 leaves the previous value in place.
	 */
	private byte[] m_baBinary = null;

	/******************************************************************************
	 * Props...
	 **************************************************************************** */
	/**
	 * Returns the type of request that is to be sent
	 */
	public final int getRequestType(){ return m_iReqType; }
	/**
	 * Sets the type of request that is to be sent
	 */
	public final void setRequestType(int iType){ m_iReqType = iType; }	

	/**
	 * Returns an optional array of binary data to send
	 */
	public final byte[] getBinaryData(){ return m_baBinary; }
	/**
	 * Sets an optional array of binary data to send
	 */
	public final void setBinaryData(byte[] baData){ m_baBinary = baData; }	


	/******************************************************************************
	 * Method called to send a client request to the server
	 **************************************************************************** */
	public int send(byte[] baReq)
	{
		// Returns 0 on success and -1 on any failure. Failure details go to setError and the log.
		int iRet = -1;

		if(baReq == null)
		{
			StringBuffer sbEMsg = new StringBuffer();

			sbEMsg.append("Request buffer is null");

			if(DELoader2.getLogger().isOn(4))
				DELoader2.getLogger().log(4, CLASS_NAME,"send()", sbEMsg.toString());

			setError(sbEMsg);
			return -1;
		}

		// Connects only when there is no socket yet. A false result from establishConnection ends
		// the call with -1.
		if(m_socket == null && !establishConnection())
		{
			if(DELoader2.getLogger().isOn(8))
				DELoader2.getLogger().log(8, CLASS_NAME, "send()", "Connection failed to connect");

			return -1;
		}

		//	send the request
		try
		{
			// A null from doSend means every attempt failed. doSend has already set the error
			// text.
			if((m_bResponse = doSend(baReq)) != null)
				//	success
				iRet = 0;
			else
			{
				StringBuffer sbEMsg = new StringBuffer();

				sbEMsg.append("View Failed: ");
				sbEMsg.append(new String(baReq, 0, Math.min(baReq.length, 75)));

				if(DELoader2.getLogger().isOn(8))
					DELoader2.getLogger().log(8, CLASS_NAME, "send()", sbEMsg.toString());
			}
		}
		catch(NullPointerException e)
		{
			//	An error occurred
			StringBuffer sbEMsg = new StringBuffer();

			sbEMsg.append("NullPointerException caught: ");
			sbEMsg.append(e.toString());
			setError(sbEMsg);

			if(DELoader2.getLogger().isOn(8))
				DELoader2.getLogger().log(8, CLASS_NAME, "send()", sbEMsg.toString());

			iRet = -1;
		}
		catch(Exception e)
		{
			//	An error occurred
			StringBuffer sbEMsg = new StringBuffer();

			sbEMsg.append("Exception caught: ");
			sbEMsg.append(e.toString());
			setError(sbEMsg);

			if(DELoader2.getLogger().isOn(8))
				DELoader2.getLogger().log(8, CLASS_NAME, "send()", sbEMsg.toString());

			iRet = -1;
		}

		// The connection is closed after every call, whatever the outcome.
		closeConnection();

		return iRet;
	}


	/**
	 * Reads exactly iLen bytes from the stream, growing the buffer as data arrives
	 */
	private static byte[] readBytes(DataInputStream dis, int iLen) throws IOException
	{
		// Initial capacity is capped at 8192, so a large declared length does not preallocate
		// memory. The buffer grows only as bytes actually arrive.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.min(iLen, 8192));
		byte[] baChunk = new byte[8192];
		int iRemaining = iLen;

		while(iRemaining > 0)
		{
			// A read may return fewer bytes than asked, so the loop repeats until iLen bytes
			// arrive. End of stream throws EOFException, and an iLen of 0 gives an empty array.
			int iRead = dis.read(baChunk, 0, Math.min(baChunk.length, iRemaining));

			if(iRead < 0)
				throw new EOFException();

			baos.write(baChunk, 0, iRead);
			iRemaining -= iRead;
		}

		return baos.toByteArray();
	}

	/**
	 * Method called to send a request to the server
	 *
	 * @param   baReq   the request byte array to send
	 * @return  byte[]  the response byte buffer
	 */
	private byte[] doSend(byte[] baReq)
	{
		int     iRetries	= 0;
		byte [] baRet      	= null;
		ByteArrayOutputStream baosReq = null;
		OutputStream osSend = null;

		if(baReq == null)
		{
			StringBuffer sbEMsg = new StringBuffer();

			sbEMsg.append("Byte array is null");
			setError(sbEMsg);

			if(DELoader2.getLogger().isOn(4))
				DELoader2.getLogger().log(4, CLASS_NAME, "doSend()", sbEMsg.toString());

			return null;
		}

		//	until we get the view sent
		while(true)
		{
			try
			{
				// 12 bytes is three 4-byte ints. Example: a 100-byte task with 50 bytes of binary
				// makes a 162-byte frame.
				int headerSize = 12;
				int extSize = 0;

				if(m_baBinary != null)
					extSize = m_baBinary.length;

				//	build the buffer to send
				baosReq = new ByteArrayOutputStream(baReq.length + extSize + headerSize);

				// Write a header indicating how many bytes we are sending
				DataOutputStream dos = new DataOutputStream(baosReq);

				// type, tasklen, datalen
				// Write the Request Type
				dos.writeInt(m_iReqType);

				// Write the Task Len
				dos.writeInt(baReq.length);

				// Data length is 0 when there is no binary, and then no trailing bytes follow.
				if(m_baBinary == null)
					dos.writeInt(0);
				else
					// Write the Data Len
					dos.writeInt(m_baBinary.length);

				// Write the Task Code
				dos.write(baReq, 0, baReq.length);

				if (m_baBinary != null)
					// Write the Data
					dos.write(m_baBinary, 0, m_baBinary.length);

				//	set the request timeout
				m_socket.setSoTimeout(m_iViewTimeout);

				//	send the buffer
				osSend = m_socket.getOutputStream();
				// The whole frame is written in one call from the prebuilt buffer.
				osSend.write(baosReq.toByteArray());
				osSend.flush();

				//	Read the result back
				DataInputStream dis = new DataInputStream(m_socket.getInputStream());

				// Skip the receive code
				dis.readInt();

				// Read the rettasklen
				int iRetLen = dis.readInt();

				// Read the retsourcelen
				int iDataLen = dis.readInt();

				// Rejects negative lengths and any pair whose sum would overflow int. For example,
				// 2,000,000,000 plus 200,000,000 exceeds Integer.MAX_VALUE.
				if(iRetLen < 0 || iDataLen < 0 || iRetLen > Integer.MAX_VALUE - iDataLen)
					throw new IOException("Invalid response length received");

				//	read the result set
				baRet = readBytes(dis, iRetLen + iDataLen);

				//	split the trailing binary data off the response
				if(iDataLen > 0)
				{
					// The first iRetLen bytes are returned and the rest go to m_baBinary. Example:
					// lengths 10 and 4 read 14 bytes, return 10 and store 4.
					byte [] baRest = new byte[iRetLen];
					m_baBinary = new byte[iDataLen];

					System.arraycopy(baRet, 0, baRest, 0, iRetLen);
					System.arraycopy(baRet, iRetLen, m_baBinary,0, iDataLen);

					baRet = baRest;
				}

				return baRet;
			}
			catch(InterruptedIOException f)
			{
				// The count is incremented before the check, so the first failure retries and the
				// second gives up. That makes at most two sends.
				iRetries++;

				//	A timeout has occurred with this connection
				StringBuffer sbEMsg = new StringBuffer();

				sbEMsg.append("InterruptedIOException caught: ");
				sbEMsg.append(f.toString());
				sbEMsg.append(": ");
				sbEMsg.append(m_strAddress);

				setError(sbEMsg);

				if(DELoader2.getLogger().isOn(8))
					DELoader2.getLogger().log(8, CLASS_NAME, "doSend()", sbEMsg.toString());

				//	Have we reached our retry count?
				if(iRetries >= 2)
				{
					//	yes.. so log an error
					clearBuffer(sbEMsg);
					sbEMsg.append("Retry attempts exceeded. Connection lost: ");
					sbEMsg.append(m_strAddress);

					if(DELoader2.getLogger().isOn(8))
						DELoader2.getLogger().log(8, CLASS_NAME, "doSend()", sbEMsg.toString());

					return null;
				}

				try
				{
					//	we havent reached our retries... re-establish connection
					establishConnection();

					if(DELoader2.getLogger().isOn(2))
						DELoader2.getLogger().log(2, CLASS_NAME,"doSend()", new StringBuffer().append("Re-Submitting the view on: ").append(m_strAddress).toString());
				}
				catch(Exception e)
				{
					clearBuffer(sbEMsg);

					sbEMsg.append("Exception caught: ");
					sbEMsg.append(e.toString());
					setError(sbEMsg);

					if(DELoader2.getLogger().isOn(8))
						DELoader2.getLogger().log(8, CLASS_NAME, "doSend()", sbEMsg.toString());

					return null;
				}
			}
			catch(Exception e)
			{
				// Shares the same two-attempt limit as the timeout path.
				iRetries++;

				//	An exception has occurred with this connection
				if(DELoader2.getLogger().isOn(8))
					DELoader2.getLogger().log(8, CLASS_NAME,"doSend()", new StringBuffer().append("Exception caught: ").append(e.toString()).toString());

				//	Have we reached our retry count?
				if(iRetries >= 2)
				{
					StringBuffer sbEMsg = new StringBuffer();

					//	yes.. so log an error
					sbEMsg.append("Retry attempts exceeded. Connection lost: ");
					sbEMsg.append(m_strAddress);
					setError(sbEMsg);

					if(DELoader2.getLogger().isOn(8))
						DELoader2.getLogger().log(8, CLASS_NAME, "doSend()", sbEMsg.toString());

					return null;
				}

				try
				{
					//	we havent reached our retries... re-establish connection
					establishConnection();

					if(DELoader2.getLogger().isOn(2))
						DELoader2.getLogger().log(2, CLASS_NAME, "doSend()", new StringBuffer().append("Re-Submitting the view on: ").append(m_strAddress).toString());
				}
				catch(Exception f)
				{
					StringBuffer sbEMsg = new StringBuffer();

					sbEMsg.append("Exception caught: ");
					sbEMsg.append(f.toString());
					setError(sbEMsg);

					if(DELoader2.getLogger().isOn(8))
						DELoader2.getLogger().log(8, CLASS_NAME, "doSend()", sbEMsg.toString());

					return null;
				}
			}
		}
	}
}
