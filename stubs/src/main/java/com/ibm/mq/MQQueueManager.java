// Stand-in for the IBM MQ client's queue manager connection, which can't be had here: each queue
// manager, named or the default one, keeps its queues in this JVM, so that a message put by one
// job is there for the next.
package com.ibm.mq;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class MQQueueManager
{
	private static final Map<String, LinkedList<MQMessage>>	s_queues = new HashMap<String, LinkedList<MQMessage>>();

	private String	m_strName;

	/**
	 * Connects to the queue manager of that name; null or blank names the default queue manager.
	 */
	public MQQueueManager(String strName)
	{
		m_strName = strName == null ? "" : strName.trim();
	}

	/**
	 * Opens the named queue, which is there once it is named.
	 */
	public MQQueue accessQueue(String strQueueName, int iOpenOptions, String strQueueManagerName, String strDynamicQueueName, String strAlternateUserId)
	{
		String strKey = m_strName + "/" + strQueueName;

		synchronized (s_queues)
		{
			if (!s_queues.containsKey(strKey))
			{
				s_queues.put(strKey, new LinkedList<MQMessage>());
			}
			return new MQQueue(s_queues.get(strKey), iOpenOptions);
		}
	}

	public void disconnect()
	{
	}
}
