// Stand-in for the IBM MQ client's queue handle, which can't be had here: puts and gets, first in
// first out, on a queue that MQQueueManager keeps in this JVM.
package com.ibm.mq;

import java.util.LinkedList;

public class MQQueue
{
	private LinkedList<MQMessage>	m_messages;
	private int						m_iOpenOptions;
	/** Index of the message that the last browse stopped at, -1 before the first browse. */
	private int						m_iBrowseCursor = -1;

	MQQueue(LinkedList<MQMessage> messages, int iOpenOptions)
	{
		m_messages = messages;
		m_iOpenOptions = iOpenOptions;
	}

	/**
	 * Appends a copy of the message to the queue.
	 */
	public void put(MQMessage message) throws MQException
	{
		if ((m_iOpenOptions & MQC.MQOO_OUTPUT) == 0)
			throw new MQException(MQC.MQCC_FAILED, MQC.MQRC_NOT_OPEN_FOR_OUTPUT, this);

		MQMessage copy = new MQMessage();

		message.copyTo(copy);
		synchronized (m_messages)
		{
			m_messages.add(copy);
			m_messages.notifyAll();
		}
	}

	/**
	 * Hands the first message to message and takes it off the queue; a browse leaves it there.
	 * With MQGMO_WAIT it waits up to gmo.waitInterval ms for one (MQWI_UNLIMITED: until one
	 * arrives); else, or when the interval has passed, it fails with MQRC_NO_MSG_AVAILABLE.
	 */
	public void get(MQMessage message, MQGetMessageOptions gmo) throws MQException
	{
		int iBrowse = gmo.options & (MQC.MQGMO_BROWSE_FIRST | MQC.MQGMO_BROWSE_NEXT | MQC.MQGMO_BROWSE_MSG_UNDER_CURSOR);
		int iIndex = 0;

		if (iBrowse != 0 && (m_iOpenOptions & MQC.MQOO_BROWSE) == 0)
			throw new MQException(MQC.MQCC_FAILED, MQC.MQRC_NOT_OPEN_FOR_BROWSE, this);
		if (iBrowse == 0 && (m_iOpenOptions & (MQC.MQOO_INPUT_AS_Q_DEF | MQC.MQOO_INPUT_SHARED | MQC.MQOO_INPUT_EXCLUSIVE)) == 0)
			throw new MQException(MQC.MQCC_FAILED, MQC.MQRC_NOT_OPEN_FOR_INPUT, this);
		if ((iBrowse & MQC.MQGMO_BROWSE_NEXT) != 0)
			iIndex = m_iBrowseCursor + 1;
		else if ((iBrowse & MQC.MQGMO_BROWSE_MSG_UNDER_CURSOR) != 0)
			iIndex = m_iBrowseCursor;
		if (iIndex < 0)
			throw new MQException(MQC.MQCC_FAILED, MQC.MQRC_NO_MSG_UNDER_CURSOR, this);

		synchronized (m_messages)
		{
			long lEnd = System.currentTimeMillis() + gmo.waitInterval;

			while (m_messages.size() <= iIndex)
			{
				long lWait = lEnd - System.currentTimeMillis();

				if ((gmo.options & MQC.MQGMO_WAIT) == 0 || (gmo.waitInterval != MQC.MQWI_UNLIMITED && lWait <= 0))
					throw new MQException(MQC.MQCC_FAILED, MQC.MQRC_NO_MSG_AVAILABLE, this);
				try
				{
					m_messages.wait(gmo.waitInterval == MQC.MQWI_UNLIMITED ? 0 : lWait);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					throw new MQException(MQC.MQCC_FAILED, MQC.MQRC_NO_MSG_AVAILABLE, this);
				}
			}
			if (iBrowse != 0)
			{
				m_iBrowseCursor = iIndex;
				m_messages.get(iIndex).copyTo(message);
			}
			else
			{
				m_messages.removeFirst().copyTo(message);
			}
		}
	}

	public void close()
	{
	}
}
