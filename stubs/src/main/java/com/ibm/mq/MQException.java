// Stand-in for the IBM MQ client's exception, which can't be had here: a failed call with its MQ
// completion and reason codes.
package com.ibm.mq;

public class MQException extends Exception
{
	private static final long serialVersionUID = 1L;

	/** Where the real client logs its exceptions; the stand-in logs nothing. */
	public static Object	log = null;

	public int	completionCode;
	public int	reasonCode;

	public MQException(int iCompletionCode, int iReasonCode, Object source)
	{
		super("MQ call failed: completion code " + iCompletionCode + ", reason code " + iReasonCode);
		completionCode = iCompletionCode;
		reasonCode = iReasonCode;
	}
}
