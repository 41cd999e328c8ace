package com.milavik.deloader;

import com.milavik.de.contact.util.XMLHelpers;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 
 * This class logs traces to System.out and to a file.
 *
 **/
public class FileLogger implements Runnable 
{
	private String m_strName;
	private String m_strFileName;
	private int m_iPause = 5;
	private int m_iSleep = 0;
	private boolean m_fStop = false;
	/**
	 * Starts true, so the first batch written after start deletes any existing file and each run
	 * begins with a fresh log.
	 */
	private boolean m_fReset = true;
	private ArrayList m_aList = new ArrayList();	
	/**
	 * m_SyncList always wraps m_aList. newList replaces both together, and the pair must stay
	 * matched.
	 */
	private List m_SyncList = Collections.synchronizedList(m_aList);
	private Object m_SyncObj = new Object();

	/**
	 *
	 * Initializes all of the resources for the logger and starts its own thread.
	 * @param strLogName -> name of the log.
	 * @param strLogFile -> name of logfile.
	 * @param iPause -> time in seconds to pause before writing to disk.
	 * @return boolean indicating success or failure in initializing.
	 **/
	public final boolean initialize(String strLogName, String strLogFile, int iPause)
	{
		m_strName = strLogName;
		m_strFileName = strLogFile;
		m_iPause = iPause;
		System.out.println("FileLogger.initialize()");
		// Seconds to milliseconds, e.g. 5 becomes 5000. The value must not be negative, because
		// Thread.sleep rejects it and that exception ends the writer thread.
		m_iSleep = m_iPause * 1000;
		Thread thread = new Thread(this);
		thread.setPriority(Thread.NORM_PRIORITY - 1);
		// Daemon, so it never holds the JVM open. Messages still queued at exit are not written.
		thread.setDaemon(true);
		thread.start();
		
		return true;
	}	

	/**
	 * 
	 * Sets the name given to the log file
	 * @param strLogFile - the log file
	 **/
	public final void setLogFile(String strLogFile) 
	{					
		m_strFileName = strLogFile;
	}

	/**
	 *
	 * Writes with a simple message, class and method names 
	 * along with the log type to the log file.
	 *
	 * @param iType -> log type
	 * @param strClassName	-> class name
	 * @param strMethod -> method name
	 * @param strMessage		-> log message
	 * 
	 **/
	public final void log(int iType, String strClassName, String strMethod, String strMessage)	
	{	
		// Type 0 means "off" and is dropped here as well as by LogManager.
		if ( iType == 0 )
		{
			return;
		}

		// This pattern has no '%', so formatDate hands it whole to SimpleDateFormat. SSSSSS is
		// milliseconds padded to six digits, e.g. 45 ms prints as 000045.
		String szDate = formatDate(Calendar.getInstance().getTime(), "MM/dd/yyyy hh:mm:ss:SSSSSS a");

		StringBuffer strLog = new StringBuffer(strClassName.length() + strMethod.length() + strMessage.length() + 128);
		
		strLog.append(Thread.currentThread().getName());
		strLog.append("\t");
		// Other types get no tag, so the record goes straight from the tab to the date.
		switch(iType)
		{
			case 2:   strLog.append("(I)\t");break;
			case 4:   strLog.append("(W)\t");break;
			case 8:   strLog.append("(E)\t");break;
			case 32:  strLog.append("(P)\t");break;
			case 64:  strLog.append("(S)\t");break;
			case 128: strLog.append("(T)\t");break;
		}

		strLog.append(szDate);
		strLog.append("\t");
		// The raw timer reading is written so entries can be compared more finely than the clock
		// text.
		strLog.append(XMLHelpers.timer.getCalcTime());			

		strLog.append("\t");
		strLog.append(strClassName);
		strLog.append("\t");
		strLog.append(strMethod);
		strLog.append("\t");
		strLog.append(strMessage);
		addLog(strLog.toString());
	}

	/**
	 *
	 * Writes to the FileLogger with the log type, class and method names,
	 * and a complete stack trace.
	 *
	 * @param iType -> log type
	 * @param strClassName	-> class name
	 * @param strMethod -> method name
	 * @param ex		    -> exception whose stack trace is logged
	 * 
	 **/
	public final void log(int iType, String strClassName, String strMethod, Exception ex)
	{
		if (iType == 0)
		{
			return;
		}

		if(ex != null )
		{
			StringBuffer buf = new StringBuffer(512); 
			StackTraceElement stack[] = ex.getStackTrace();
			int len = stack.length;
			int iLineNum = 0;
			String strLineNum = "";
			// A null message appends "null". Each frame is written on its own CRLF-ended line.
			buf.append(ex.getMessage()).append("\r\n");
			for (int x=0; x<len; x++)
			{
				iLineNum = stack[x].getLineNumber();
				// Non-positive line numbers mean none is available, so "N/A" is shown.
				strLineNum = iLineNum > 0 ? String.valueOf(iLineNum) : "N/A";
				buf.append("at ").append(stack[x].getClassName())
					.append("(").append(stack[x].getFileName())
					.append(":").append(strLineNum).append(":")
					.append(" Method: ").append(stack[x].getMethodName())
					.append(")")
					.append("\r\n");
			}
			buf.append("\r\n");
			// The whole trace becomes one queued record, so it counts once against the 5000-entry
			// cap.
			log(iType, strClassName, strMethod, buf.toString());
			stack = null;
			buf = null;
		}
	}

	/**
	* 
	* This method will reset the log file at next opportunity.
	*
	**/
	public final void reset()
	{
		// Takes effect at the next batch that writes to a file, which deletes the file first.
		m_fReset = true;
	}

	/**
	 *
	 * Returns the name of the log.
	 * 
	 * @return String - name of the log.
	 **/
	public final String getName()
	{
		StringBuffer temp = new StringBuffer();
		temp.append(m_strName);
		temp.append(" ");
		temp.append("(");
		temp.append(m_strFileName);
		temp.append(" )");
		return temp.toString();
	}
	
	/**
	 *
	 * Stops the thread.
	 *
	 **/
	public final void stop() 
	{		
		m_fStop = true;
	}
	
	/**
	 *
	 * Thread run method which periodically writes the queued log messages
	 * to System.out and to the log file, then sleeps.
	 *
	 **/
	public void run()
	{
		// A null name means console only until setLogFile names a file.
		boolean fFileExists = (m_strFileName != null) ? true : false;
		File logFile = null;
		try
		{
			while(!m_fStop) 
			{
				try
				{				
					int iSize = m_SyncList.size();
					if(iSize > 0)
					{
						List list = newList();							
						if (list != null)
						{
							iSize = list.size();
							BufferedWriter writer = null;
							fFileExists = fFileExists || (logFile == null && m_strFileName != null);
							if (fFileExists)
							{
								logFile = new File(m_strFileName);
								if(m_fReset == true)
								{
									System.out.println("Resetting log file");
									logFile.delete();
									m_fReset = false;
								}
								if (logFile.exists() == false)
								{
									System.out.println("Creating the log file: " + m_strFileName);
									try
									{									
										logFile.createNewFile();
										// If creation fails, file output stays off for the rest of
										// this thread's life.
										fFileExists = true;
									}
									catch (Exception e)
									{
										System.out.println("Exception caught creating log file: " + m_strFileName +" " + e.getMessage());
										fFileExists = false;
									}
								}
							}
							
							// Open the file if logging to file is available.
							if ( fFileExists )
							{
								try
								{
									// Reopened in append mode for every batch and closed
									// afterwards, so the file is never held open while sleeping.
									writer = new BufferedWriter(new FileWriter(logFile.getPath(), true));
								}
								catch(Exception e)
								{
									System.out.println("Exception caught openning log file: " + m_strFileName +" " + e.getMessage());
									writer = null;
								}
							}
							
							for(int x=0; x<iSize; x++)
							{
								// Every message reaches the console, including state messages.
								System.out.println((String)list.get(x));
								if ( writer != null )
								{
									// State messages are not written to the file
									String szModify = (String) list.get(x);
									// A record starts "threadName\t(X)\t", so first tab + 2 is the
									// tag letter. An untagged type, or a thread name containing a
									// tab, makes this read a different character.
									char sz = szModify.charAt(szModify.indexOf('\t')+2);
									if ( sz !=  'S' )
									{
										try
										{
											writer.write((String)list.get(x));
											writer.newLine();
										}
										catch(Exception e)
										{
											System.out.println("Exception caught writing log file: " + m_strFileName +" " + e.getMessage());
											try
											{
												writer.close();
											}
											catch(Exception e2)
											{
											}
											writer = null;
										}
									}
								}
							}
							list.clear();
							
							if(writer != null)
							{
								try
								{
									writer.flush();
								}
								finally
								{
									writer.close();
								}
							}
							list = null;
							logFile = null;
						}
					}
					
				}
				catch(Exception e)
				{
					System.out.println("Exception in FileLogger, run ==> " + e.getMessage());
				}
				// Sleeps even after a failed batch. stop() is seen only after this sleep ends.
				Thread.sleep(m_iSleep);
			}
		}
		catch(InterruptedException e)
		{
			// An interrupt ends the writer thread for good.
			System.out.println("Exception in run of FileLogger, " + e.getMessage());
		}
	}

	/**
	 *
	 * Adds the given message into the list to be written to disk at the 
	 * given pause (in seconds).
	 *
	 * @param strMsg - log message
	 * 
	 **/
	private synchronized void addLog(String strMsg)
	{
		// Capped at 5000 pending messages. Further messages are discarded until the next batch
		// drains the queue.
		if (m_SyncList.size() < 5000)
		{
			m_SyncList.add(strMsg);
		}
	}

	/**
	 *
	 * Swaps in a fresh list and returns the one holding the queued log messages.
	 *
	 * @return ArrayList containing all of the log messages, or null if there are none.
	 * 
	 **/
	private ArrayList newList()
	{
		ArrayList aTempList = null;
		synchronized(this)
		{
			if (m_SyncList.size() > 0)
			{
				// The caller gets the filled list while new messages go to a fresh one, so writing
				// does not block logging callers.
				aTempList = m_aList;
				m_aList = new ArrayList();
				m_SyncList = Collections.synchronizedList(m_aList);
			}			
		}		
		return aTempList;
	}

	/**
	 * Format the date and time according to a conversion 
	 * spec. The spec always starts with a % followed with the 
	 * following possible legal combinations:
	 * %Y   -- Year in yyyy format
	 * %m   -- Month in MM format
	 * %b   -- Localized month name in MMM format
	 * %B   -- Localized month name in MMMMM format
	 * %d   -- Day in the month th the format: "dd"
	 * %A   -- Localized day in the week in EEEEE format
	 * %a   -- Localized three letter day in the week in E format
	 * %0m  -- Same as %m above
	 * %0d  -- Same as %d above
	 * %y   -- Year in yy format
	 *
	 * If no spec is found, the format is used as a SimpleDateFormat pattern.
	 * 
	 * @param d - The <code>Date</code>to be formatted
	 * @param sFormat - The format to use against the Date
	 * 
	 * @return String - the formatted date and time
	 */
	private final String formatDate(Date d, String sFormat)
	{
		return formatDate(d, sFormat, Locale.getDefault());
	}
	
	/**
	 * Format the date and time according to a conversion 
	 * spec. The spec always starts with a % followed with the 
	 * following possible legal combinations:
	 * %Y   -- Year in yyyy format
	 * %m   -- Month in MM format
	 * %b   -- Localized month name in MMM format
	 * %B   -- Localized month name in MMMMM format
	 * %d   -- Day in the month th the format: "dd"
	 * %A   -- Localized day in the week in EEEEE format
	 * %a   -- Localized three letter day in the week in E format
	 * %0m  -- Same as %m above
	 * %0d  -- Same as %d above
	 * %y   -- Year in yy format
	 * 
	 * @param d - The <code>Date</code>to be formatted
	 * @param sFormat - The format to use against the Date
	 * @param l - The <code>Locale</code>to be use to format. 
	 * 
	 * @return String - the formatted date and time
	 */
	private final String formatDate(Date d, String sFormat, Locale l)
	{
		// Each '%' must be followed by a spec letter. A trailing '%' reads past the end and throws
		// StringIndexOutOfBoundsException.
		int i=0, iLength = sFormat.length();
		StringBuffer sb = new StringBuffer(sFormat);
		StringBuffer sbResult = new StringBuffer();
		boolean fFound = false;
		
		for(i=0; i<iLength; i++)
		{
			if(sb.charAt(i) == '%')
			{
				fFound = true;
				i++;
				if(sb.charAt(i) == '0')
					i++;
				char c = sb.charAt(i);
				SimpleDateFormat sdf = (SimpleDateFormat)DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, l);
				// An unknown letter is dropped along with its '%'. For example, "%Y/%m" gives a
				// four-digit year, a slash and a two-digit month.
				switch(c)
				{
					case 'Y':
						sdf.applyPattern("yyyy");
						sbResult.append(sdf.format(d));
						break;
					case 'y':
						sdf.applyPattern("yy");
						sbResult.append(sdf.format(d));
						break;
					case 'm':
						sdf.applyPattern("MM");
						sbResult.append(sdf.format(d));
						break;
					case 'b':
						sdf.applyPattern("MMM");
						sbResult.append(sdf.format(d));
						break;
					case 'B':
						sdf.applyPattern("MMMMM");
						sbResult.append(sdf.format(d));
						break;
					case 'd':
						sdf.applyPattern("dd");
						sbResult.append(sdf.format(d));
						break;
					case 'A':
						sdf.applyPattern("EEEEE");
						sbResult.append(sdf.format(d));
						break;
					case 'a':
						sdf.applyPattern("E");
						sbResult.append(sdf.format(d));
						break;
					default:
						break;
				}
			}
			else
				sbResult.append(sb.charAt(i));
		}
		
		// No legal date specs found, use default behavior
		if(!fFound)
		{
			TimeZone tz = TimeZone.getDefault();
			SimpleDateFormat sdf = (SimpleDateFormat)DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, l);
			sdf.setTimeZone(tz);
			sdf.applyPattern(sFormat);
			sbResult.setLength(0);
			sbResult.append(sdf.format(d));
		}
		
		return sbResult.toString();	
	}
}
