package com.milavik.de;

import com.milavik.de.logging.Log;
import com.milavik.de.util.TreeTool;
import com.milavik.deloader.DELoader2;

/**
 * Extends TaskDef with a pooled task lookup keyed by job application, job name and parent name.
 */
public class TaskDefEx
extends TaskDef
{

//--- CONSTANTS ------------------------------------------------------------
   private static final long serialVersionUID = 1L;

   private static final String CLASS_NAME = "com.milavik.de.TaskDefEx"; 

//--- FUNCTIONS ------------------------------------------------------------

/**
 * Method to retrieve a Task and mark it busy.
 */
public final TaskBase getTask(){
  // Stays null when the lookup finds nothing or throws, so callers must check for null.
  TaskBase t_task  = null;
  DEInternal t_di  = new DEInternal();
 
 // Retrieve the task for this cache key.
 try
 {
    // A task is marked busy only when one was found; exceptions are logged at level 8 and not
    // rethrown.
    t_task = (TaskBase) TaskBase.getObject(getObjectName(), getTaskCacheKeyEx(), t_di, Log.getSingleton());
    if (t_task != null) {
        t_task.setBusy(true);
    }
 }
 //  Catch any exceptions that are thrown.
 catch ( Exception t_e )
 {
    if ( DELoader2.getLogger().isOn( 8 ) )
    {
       DELoader2.getLogger().log( 8, CLASS_NAME, "getTask()", "Exception caught: " + t_e.toString() );
       DELoader2.getLogger().log( 8, CLASS_NAME, "getTask()", t_e );
    }
 }

 return( t_task );
}

//---------------------------------------------------------------------------

/** 
 * Method to release Task pool object back to pool.
 */
public final void releaseTask( TaskBase task )
{
	// The task must not be null. It should be the object returned by getTask, so its busy flag is
	// cleared.
	task.setBusy(false);
}

/**
 * Builds the cache key from the job's application, the job's name and the parent's name.
 */
protected final String getTaskCacheKeyEx() {
    // 30 is only the starting capacity; the buffer grows for longer keys.
    StringBuffer key = new StringBuffer(30);

    ITree parent = getParent();
    // This branch runs whenever parent is non-null. With no parent the key is the empty string.
    // Example: app "A", job "J", step "S" gives "A_J_S".
    if (parent != null || parent instanceof ProcessStep) {
        Job job = (Job) TreeTool.getJobObject(parent);
        key.append(job.getApp());
        key.append("_");
        key.append(job.getName());
        key.append("_");
        key.append(parent.getName());
    }
    if (DELoader2.getLogger().isOn(2)) {
        DELoader2.getLogger().log(2, CLASS_NAME, "getTaskCacheKey()",
                "TaskCacheKey: " + key.toString());
    }

    return key.toString();
}

}
