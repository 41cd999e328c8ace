package com.milavik.deloader;

/**
 *
 * This class is used for all logging purposes.
 *
 **/


public class LogManager implements com.milavik.deloader.ILogManager
{
	/**
	 * Static, so every LogManager shares one level. Any constructor or setter changes it for all
	 * instances. State (0x40) is absent here but still passes isOn.
	 */
	private static int m_iLevel = 46; // 0x20 | 0x08 | 0x04 | 0x02
	private FileLogger m_logger;

	/**
	 * Constructor
	 *
	 **/
	public LogManager() 
	{
		m_logger = new com.milavik.deloader.FileLogger();
		// The no-argument form uses a fixed file with a one-second flush interval and keeps the
		// current shared level.
		m_logger.initialize("FileLogger", "/Servlet.log", 1);
	}

	/**
	 *
	 * Constructor
	 * 
	 * @param strLogFile -> name of logfile.
	 * @param iLevel -> trace level bit flags.
	 * @param nLogInterval -> time in seconds to pause before writing to disk.
	 **/
	public LogManager(String strLogFile, int iLevel, int nLogInterval) 
	{
		m_logger = new com.milavik.deloader.FileLogger();
		m_logger.initialize("FileLogger", strLogFile, nLogInterval);
		m_iLevel = iLevel;			
	}

	/**
	 *
	 * Constructor
	 * 
	 * @param strLogFile -> name of logfile.
	 * @param strTraceLevel -> string representing trace level.
	 * @param nLogInterval -> time in seconds to pause before writing to disk.
	 **/
	public LogManager(String strLogFile, String strTraceLevel, int nLogInterval) 
	{
		m_logger = new com.milavik.deloader.FileLogger();
		m_logger.initialize("FileLogger", strLogFile, nLogInterval);
		// A null string leaves the shared level unchanged.
		setTraceLevel(strTraceLevel);
	}

	//
	// Nothing to initialize; the file logger is started by the constructors.
	//
	public boolean initialize()
	{		
		return(true);
	}

	//
	// Sets the current .log filename
	//
	public final void setLogFile(String strLogFile)
	{
		m_logger.setLogFile(strLogFile);
	}

	/**
	 *
	 * Sets the trace levels based on the given integer.
	 * Note: Bit values are cumulative.
	 * 
	 * @param tlevel
	 **/
	public void setTraceLevel(int tlevel)
	{
		setLogTraceLevel(tlevel);
	}
    
    public void setLogTraceLevel(int tlevel)
    {
        m_iLevel = tlevel;
	}
	
	public void setTraceLevel(String strTraceLevel)
	{
		// Unknown letters are ignored, and the result replaces the previous level. For example,
		// "EW" gives 0x40 | 0x08 | 0x04 = 0x4C.
		if (strTraceLevel != null)
		{
			char a;

			int x=0, len = strTraceLevel.length();
			int iLevel = 0x0040;  // Force state logging to be on.
			for(x=0; x<len; x++)
			{
				a = strTraceLevel.charAt(x);
				switch(a)
				{
					case 'E':
					{
						iLevel |= 0x0008;
						break;
					}
					case 'W':
					{
						iLevel |= 0x0004;
						break;
					}
					case 'I':
					{
						iLevel |= 0x0002;
						break;
					}
					case 'D':
					{
						iLevel |= 0x0200;
						break;
					}
					case 'P':
					{
						iLevel |= 0x0020;
						break;
					}
					case 'T':
					{
						iLevel |= 0x0080;
						break;
					}
					case '4':
					{
						iLevel |= 0x0001;
						break;
					}
					// X also turns on the bit set by '4'.
					case 'X':
					{
						iLevel |= 0x0001;
						iLevel |= 0x0400;
						break;
					}
					case 'M':
					{
						iLevel |= 0x0100;
						break;
					}
					default:
						break;
				}
			}
			m_iLevel = iLevel;
		}
	}

	/**
	 * The text always starts with "S". The state bit adds a second S, e.g. 0x4C gives "SEWS" and 0
	 * gives "SO". V (0x10) can only be set through the int setter.
	 */
	public String getTraceLevel()
	{
		StringBuffer strLevel = new StringBuffer(10);
        
		strLevel.append("S");        
        if (m_iLevel == 0)
        {
            strLevel.append("O");
        }
        else
        {
    		if ( (m_iLevel & 0x0008) != 0 )
    		{
    			strLevel.append("E");
    		}
    		if ( (m_iLevel & 0x0004) != 0  )
    		{
    			strLevel.append("W");
    		}
    		if ( (m_iLevel & 0x0002) != 0 )
    		{
    			strLevel.append("I");
    		}
    		if ( (m_iLevel & 0x0200) != 0 )
    		{
    			strLevel.append("D");
    		}
    		if ( (m_iLevel & 0x0010) != 0 )
    		{
    			strLevel.append("V");
    		}
    		if ( (m_iLevel & 0x0020) != 0 )
    		{
    			strLevel.append("P");
    		}
    		if ( (m_iLevel & 0x0040) != 0 )
    		{
    			strLevel.append("S");
    		}
    		if ( (m_iLevel & 0x0080) != 0 )
    		{
    			strLevel.append("T");
    		}
    		if ( (m_iLevel & 0x0001) != 0 )
    		{
    			strLevel.append("4");
    		}
    		if ( (m_iLevel & 0x0400) != 0 )
    		{
    			strLevel.append("X");
    		}
    		if ( (m_iLevel & 0x0100) != 0 )
    		{
    			strLevel.append("M");
    		}
        }
		return strLevel.toString();
	}

	public int getTraceFlags()
	{
		return getLogTraceLevel();
	}
    
    public int getLogTraceLevel()
    {
        return m_iLevel;
    }
    
	public void log(int level, String strClassName, String strMethod, String strMsg)
	{
		if ( isOn(level) )
			m_logger.log(level, strClassName, strMethod, strMsg);
	}

	public void log(int level, String strClassName, String strMethod, Exception ex)
	{
		if ( isOn(level) )
			m_logger.log(level, strClassName, strMethod, ex);
	}

    // State messages (0x0040) are always logged
    public boolean isOn(int level)
    {
        // Level 0 never passes, because 0 & anything is 0.
        return level == 0x0040 || (m_iLevel & level) != 0;
    }

	/**
	* 
	* This method simply calls the FileLogger's reset function which resets the log file at next opportunity.
	*
	**/
	public void reset()
	{
		m_logger.reset();
	}
}
