package com.milavik.de.contact.tasks;

/**
 * <P>Fixed width common data block holding the operator id, the password
 * and a new password, padded with blanks.</P>
 */
public class CommonData  
{
	public static final int COMMON_DATA_LENGTH = 44;
	
	
	/**
	 * A character array to store each data element<BR>
	 * Set to the appropriate size in the Constructor, and it's not resized thereafter<BR>
	 * <BR>
	 */
	private char[] m_caBuffer = null;

	/**
	 * A View Helper that describes the layout of the data to be stored<BR>
	 * <BR>
	 */
	private ViewHelper m_ViewHelper = new ViewHelper();
	
	/**
	 * A View Helper Buffer that provides access to string elements<BR>
	 * <BR>
	 */
	private ViewHelperBuffer m_ViewBuffer = null;
			
	/**
	 * The length of the buffer necessary to store the data<BR>
	 * <BR>
	 */
	private int m_iBufferSize = 0;

	/**
	 * Creates an instance of CommonData. <BR>
	 */
	public CommonData() {
		super();
		m_ViewHelper.addParseElement("OperatorID", 8);
		m_ViewHelper.addParseElement("Password", 8);
		m_ViewHelper.addParseElement("NewPassword", 8);
		m_ViewHelper.addParseElement("Reserved", 20);
		
		m_iBufferSize = m_ViewHelper.getBufferSize(0);

		m_caBuffer = new char[m_iBufferSize];

		for (int n=0;n<m_iBufferSize; n++) m_caBuffer[n] = ' ';

		m_ViewBuffer = new com.milavik.de.contact.tasks.ViewHelperBuffer(m_caBuffer,m_iBufferSize,m_ViewHelper);
		
		
	}


	/**
	 * Sets the operator id
	 * @param strData - the OperatorID<br><br>
	 */
	public final void setOperatorID(String strData){	
		
		m_ViewBuffer.addAssignment("OperatorID",strData.trim(),0);
		
	} 


	/**
	 * Sets the password
	 * @param strData - the Password<br><br>
	 */
	public final void setPassword(String strData){	
		
		m_ViewBuffer.addAssignment("Password",strData.trim(),0);
		
	} 


	/**
	 * Sets the new password
	 * @param strData - the NewPassword<br><br>
	 */
	public final void setNewPassword(String strData){	
		
		m_ViewBuffer.addAssignment("NewPassword",strData.trim(),0);
		
	} 


	/**
	 * Retrieves the character array buffer as a StringBuffer.<br>
	 * 
	 * @return StringBuffer filled with the character data<br><br>
	 */
	public final StringBuffer getStringBuffer()
	{
		String strTemp = new String(m_caBuffer);
		return (new StringBuffer(strTemp));
	}


	
	/**
	 * Retrieves the Buffer Length<br>
	 * 
	 * @return COMMON_DATA_LENGTH<br><br>
	 */
	public final int getLength()
	{
		return(COMMON_DATA_LENGTH);
	}
	
}
