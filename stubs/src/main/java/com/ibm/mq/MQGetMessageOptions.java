// Stand-in for the IBM MQ client's get-message options, which can't be had here.
package com.ibm.mq;

public class MQGetMessageOptions
{
	/** MQGMO_* flags. */
	public int	options = MQC.MQGMO_NO_WAIT;
	/** Milliseconds that a get with MQGMO_WAIT waits for a message; MQWI_UNLIMITED (-1) waits until one arrives. */
	public int	waitInterval = 0;
}
