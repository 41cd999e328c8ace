/*
 * Base for tasks that keeps a DEInternal tracing context, given either by init or by setTrace, and
 * wraps the subclass's execute with optional timing. isOn and getTrace read that shared context
 * and give false or null until it has been set.
 */
package com.milavik.de;

import com.milavik.de.logging.Log;
import com.milavik.de.tracing.TraceFlag;

public abstract class TaskBase extends DataObjectCache {

  private ITree m_Parent;
  
  protected DEInternal m_DEInternal;
  
  protected Log          m_Logger = Log.getSingleton();
  
  public abstract void init(String nodeName);

  public abstract ReturnCode execute(java.lang.Object input);
  
  /**
   * The context is stored before the one-argument init runs, so a subclass init can already rely
   * on isOn.
   */
  public void init(String mailBoxName, DEInternal deInternal) {
    super.init(deInternal);
    m_DEInternal = deInternal;
    init(mailBoxName);
  }
  
  public ReturnCode execute(java.lang.Object input, DEInternal deInternal) {
  	long startTime = System.currentTimeMillis();
  	// Runs outside the try, so a task's exceptions reach the caller; only failures while recording
  	// the timing are swallowed.
  	ReturnCode rc = execute(input);
    try
  	{
  	  long endTime = System.currentTimeMillis();
  	  // 4096 is the performance tracing bit
  	  if(deInternal.isOn(TraceFlag.Performance)) {
  	    deInternal.closePerfElement(
  	    deInternal.generatePerfElement(
    	                           "Task", this.getClass().getName()), 
    	                           startTime, endTime);
  	  }
  	}
  	catch(Exception e){
    }
  	return rc;
  }
  
  protected boolean isOn(int bitMask) {
    boolean result = false;
    
    if(m_DEInternal != null) {
      result = m_DEInternal.isOn(bitMask);
    }
    
    return result;
  }
    
  public void setTrace(TraceFlag traceFlag) {
    
    if(traceFlag != null) {
      if(m_DEInternal == null) {
        m_DEInternal = new DEInternal(traceFlag.base);
      }
      else {
        m_DEInternal.set(traceFlag.base);
      }
    }
    else {
      m_DEInternal = null;
    }
  }
    
  public TraceFlag getTrace(){
    return m_DEInternal;
  }

  public String getName() {
    return this.getClass().getName();
  }
}
