/*
 * Buffers log lines in memory and has a background daemon thread append them to a file in batches.
 * The String constructor and init(Element) start that thread; the no-argument constructor with
 * init(String) starts none, so lines then only pile up to the cap. Each writer cycle swaps the
 * list out under the same lock that log uses and writes the detached batch in append mode. stop
 * sets a flag the thread checks after its next sleep.
 */
package com.milavik.de.logging;

import com.milavik.de.util.StringHelpers;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

public class FileLogger implements iLogger, Runnable {
   private ArrayList m_List = new ArrayList();
   private List m_SyncList = Collections.synchronizedList(m_List);
   private String m_LogFileName = null;
   private boolean m_Stop = false;
   private long m_SleepLength =  5*1000;

   private Object m_SyncObj = new Object();
   /** Creates a new instance of FileLogger */
   public FileLogger() {
   }
   public FileLogger(String pFilename) {
       initFileLogger(pFilename, "5");
   }
   public boolean init(String key) {
       return true;
   }
   public boolean init(org.dom4j.Element xmlinfo) {
       // Needs filename and pauseseconds child elements; if either is absent, element returns null
       // and this call throws.
       initFileLogger(xmlinfo.element("filename").getText(),xmlinfo.element("pauseseconds").getText() );
       return true;
   }
 private final void initFileLogger(String pFilename, String pPauseSeconds) {
     if (StringHelpers.isBlank( pFilename)) {
// Default name
        m_LogFileName = "NS.log";
     } else {
        m_LogFileName = pFilename;
     }
     if (!StringHelpers.isBlank(pPauseSeconds)) {
        // The value is in seconds, so "5" gives a 5 s pause, the same as the field default of
        // 5000 ms. A non-numeric value throws before the thread starts.
        m_SleepLength = Integer.parseInt(pPauseSeconds) * 1000;
     }
     Thread t = new Thread(this);
     t.setPriority( Thread.NORM_PRIORITY -1 ); // set lower than the normal priority
     // As a daemon the thread does not keep the JVM alive, so lines still buffered at exit may be
     // lost.
     t.setDaemon(true);
     t.start();
 }
 private final synchronized void addLog(String pLog) {
     // At most 5000 lines wait in memory; further lines are dropped until the writer drains the
     // list.
     if (m_SyncList.size() < 5000) {
       m_SyncList.add(pLog);
     } else {
       // too many in memory, just drop it.
     }
 }
 /**
  * Locks this object like addLog, so no line can be added to the old list after it is handed out;
  * returns null when nothing is pending.
  */
 private final synchronized ArrayList getList_AndClear() {
     synchronized( m_SyncObj) {
         if (m_SyncList.size() > 0) {
           ArrayList l = m_List;
           m_List = new ArrayList();
           m_SyncList = Collections.synchronizedList(m_List);
           return l;
         } else {
           return null;
         }
     }
 }
   public void log(String message) {
       addLog(message);
   }

   public void stop() {
       m_Stop = true;
   }
   public String getName(){
       return "File Logger (" + m_LogFileName + ")";
   }

    public void run() {
        try {
          while(!m_Stop) { // start it until it is stopped.
              try {
                  int _NumberOfLines = m_SyncList.size();
                  if (_NumberOfLines > 0) {
                      ArrayList aL = getList_AndClear();
                      if (aL != null) {
                          FileWriter fw = new FileWriter(m_LogFileName, true);
                          try {
                              for(int i = 0; i < aL.size(); i++) {
                                  fw.write((String) aL.get(i));
                                  fw.write("\n");
                              }
                              aL.clear();
                              fw.flush();
                          } finally {
                              fw.close();
                          }
                      }
                  }
                  } catch (Exception e) {
                      // An error while writing loses that batch, since it was already detached,
                      // and the loop carries on.
                      System.out.println("Exception, in FileLogger, run ==> " + e.getMessage());
                  }
              Thread.sleep( m_SleepLength );
              }
        } catch (InterruptedException ie) {
          System.out.println("Exception in run of FileLogger, " + ie.getMessage());
        }
      }
}
