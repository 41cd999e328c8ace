package com.milavik.ecomm;

/**
 * An error of the eComm front and its shells. It is a Throwable of its own, not an Exception,
 * so callers catch it apart from the Exceptions of the same call.
 */
public class ECommError extends Throwable
{
	private static final long serialVersionUID = 1L;

	private int		m_iCode			= 0;
	private String	m_strErrorText	= null;
	private String	m_strUserText	= null;
	private String	m_strSystem		= null;

	/**
	 * @param iCode		error code
	 * @param strError	error number or message
	 */
	public ECommError(int iCode, String strError)
	{
		super(strError);
		m_iCode = iCode;
	}

	public void setErrorText(String strErrorText)
	{
		m_strErrorText = strErrorText;
	}

	/** The text to show the user. */
	public void setUserText(String strUserText)
	{
		m_strUserText = strUserText;
	}

	/** The system that raised the error. */
	public void setSystem(String strSystem)
	{
		m_strSystem = strSystem;
	}

	/**
	 * For example "ERROR 3/5555: text".
	 */
	public String getMessage()
	{
		StringBuffer sb = new StringBuffer();
		if (m_strSystem != null)
			sb.append(m_strSystem).append(' ');
		sb.append(m_iCode).append('/').append(super.getMessage());
		if (m_strErrorText != null)
			sb.append(": ").append(m_strErrorText);
		else if (m_strUserText != null)
			sb.append(": ").append(m_strUserText);
		return sb.toString();
	}
}
