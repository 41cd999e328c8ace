/*
 * Starts a minimum-priority daemon thread on construction that logs total and free JVM memory as
 * type-64 messages, then sleeps, looping without end; being a daemon, it does not keep the JVM
 * alive.
 */
package com.milavik.deloader;

import java.text.NumberFormat;
import java.util.Locale;

public class MaintThread implements Runnable 
{
	static final String CLASS_NAME = "com.milavik.deloader.MaintThread";

	private Thread m_thread = null;
	private int m_iSleep = 2 * 60 * 1000; // 2 minutes

	public MaintThread(int iMinutes)
	{
		DELoader2.getLogger().log(64, CLASS_NAME, "MaintThread()", "MaintThread instantiated");
		
		// Converts minutes to milliseconds, e.g. 5 gives 300000; setSleepTime instead takes
		// milliseconds directly.
		m_iSleep = iMinutes * 60 * 1000; 
		m_thread = new Thread(this);
		m_thread.setPriority(Thread.MIN_PRIORITY);
		m_thread.setDaemon(true);
		m_thread.start();
	}	

	public void setSleepTime(int iSleep)
	{
		m_iSleep = iSleep;
	}
	
	public void run()
	{
		String strTemp = null;
		DELoader2.getLogger().log(64, CLASS_NAME, "run()", Thread.currentThread().getName() + " Thread Running...");
		NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
		while(true)
		{
			long lFreeMemory = Runtime.getRuntime().freeMemory();
			long lTotalMemory = Runtime.getRuntime().totalMemory();
			strTemp = "Total Memory: " + nf.format(lTotalMemory);			
			DELoader2.getLogger().log(64, CLASS_NAME, "run()", strTemp);
			strTemp = "Free Memory:  " + nf.format(lFreeMemory);
			DELoader2.getLogger().log(64, CLASS_NAME, "run()", strTemp);
			// Interrupts and other exceptions are ignored, so the thread only ends with the JVM.
			try
			{ 
				Thread.sleep(m_iSleep); 
			}
			catch (Exception ex){}
		}
	}
}
