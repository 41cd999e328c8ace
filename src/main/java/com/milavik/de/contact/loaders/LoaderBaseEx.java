package com.milavik.de.contact.loaders;

import com.dstawd.ecomm.util.StorageUtils;
import com.milavik.de.ClassFactory;
import com.milavik.de.TaskBase;
import com.milavik.de.TaskDefEx;
import com.milavik.de.loaders.ILoader;
import com.milavik.de.loaders.LoaderBase;
import com.milavik.deloader.DELoader2;

import java.util.ArrayList;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
* The LoaderBaseEx class is a base class for Loaders.  It implements the <code>ILoader</code> interface.
* Extend this with your custom class if you want to implement the <code>ILoader</code> interface.
*/
public abstract class LoaderBaseEx extends LoaderBase implements ILoader {

    /** Class name constant */
    private static final String CLASS_NAME = "com.milavik.de.contact.loaders.LoaderBaseEx";

    /**
     * Each string constant is the decimal text of the int constant above it, so a change to one
     * needs the same change to the other.
     */
    public static final int STEPTYPE_JOB = 1;
    public static final int STEPTYPE_TASK = 2;
    public static final String STEPTYPE_JOB_STRING = "1";
    public static final String STEPTYPE_TASK_STRING = "2";

   /** Names of jobs that could not be found by this loader */
   protected ArrayList m_NullJobArray = null;

   /** Storage object for the config XML data */
   protected Document m_domDoc = null;

   /** Error Level used for determining how API exceptions are logged */
   protected int m_iErrorLevel = 8;

   /** Error messages, if they exist, after an API call is made */
   protected String m_strErrorMsg = "";

   /** Name of the application that makes up this Loader */
   protected String m_strAppName = "";

   /** Class Factory used for all creations */
   protected ClassFactory m_cf = ClassFactory.getSingleton();

   /**
    * Class constructor.  Creates the object and initializes any required objects.  In this class method, an ArrayList will be created and placed
    * in the data store under the key "LOADER:" followed by this object's string form.  This is unique for each loader that is created.
    */
   public LoaderBaseEx() {
      // The list is created before it is stored, so the stored entry and this field refer to the
      // same object.
      m_NullJobArray = new ArrayList();
      StorageUtils.setStoredData(
         DELoader2.getData(),
         "LOADER:" + this.toString(),
         m_NullJobArray);
   }

   /**
    * This method is used for checking to see if a job has already been not found, so it is not searched for over and over during a set of lookups.
    *
    * @param jobName a string of the job being looked for
    *
    * @return true if the job is in the null job mapping (has been not found), false if it hasn't been added
    * (using <code>addToNullJobMap()</code>).
    */
   public boolean checkNullJobMap(String jobName) {
      // A null name, or a null list, always reports not found.
      boolean bIsInMap = false;

      if (jobName != null && m_NullJobArray != null) {
         // The lookup is a linear scan with exact, case-sensitive string equality.
         bIsInMap = m_NullJobArray.contains(jobName);
         if (bIsInMap)
            if (DELoader2.getLogger().isOn(2))
               DELoader2.getLogger().log(
                  2,
                  CLASS_NAME,
                  "checkNullJobMap()",
                  "Job Name was found in the NullJobMap: " + jobName);
      }

      return bIsInMap;
   }

   /**
    * This method is used after a job lookup is performed to signify that a job could not be found.
    *
    * @param jobName a string of the job being added to the exclusion list
    */
   public void addToNullJobMap(String jobName) {
      // Null names are ignored. Nothing prevents duplicates, so adding the same name twice stores
      // it twice.
      if (jobName != null && m_NullJobArray != null) {
         m_NullJobArray.add(jobName);

         if (DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(
               2,
               CLASS_NAME,
               "addToNullJobMap()",
               "Adding Job to NullJobMap: " + jobName);
      }
   }

   /**
    * Sets the error level used when logging API exceptions.
    */
   public final void setErrorLevel(int iErrorLevel) {
      // This level only governs the generic Exception branch of parseConfig. A DocumentException
      // is always logged at level 2.
      m_iErrorLevel = iErrorLevel;
   }

   /**
    * Gives the user the creation or loading error message, if one exists.
    *
    * @return the error message
    */
   public final String getErrorMsg() {
      return m_strErrorMsg;
   }

   /**
    * Parses configuration XML data and returns a Document object containing the XML Document.
    *
    * @param strXML a string containing the configuration XML in standard XML format
    *
    * @return the document for the configuration XML, or null if it could not be parsed
    */
   protected final Document parseConfig(String strXML) {
      Document doc = null;

      try {
         doc = DocumentHelper.parseText(strXML);
      }
      catch (DocumentException de) {
         // The message is only set on failure and never cleared on success, so a message from an
         // earlier failure stays readable after a later successful parse.
         m_strErrorMsg = "DocumentException caught: " + de.toString();
         if (DELoader2.getLogger().isOn(2))
            DELoader2.getLogger().log(
               2,
               CLASS_NAME,
               "parseConfig()",
               m_strErrorMsg);
      }
      catch (Exception e) {
         m_strErrorMsg = "Exception Caught: " + e.toString();
         if (DELoader2.getLogger().isOn(m_iErrorLevel))
            DELoader2.getLogger().log(
               m_iErrorLevel,
               CLASS_NAME,
               "parseConfig()",
               m_strErrorMsg);
      }

      // On any failure this is null, so callers must check before assigning it to m_domDoc.
      return doc;
   }

   /**
    * Goes through the configuration document and determines whether a specified class is configured to be pre-loaded.
    *
    * @return true if a task entry for the class was found
    */
   protected final boolean checkForPreload(String strClassDef) {
      boolean bResultFound = false;

      if (m_domDoc != null) {
         Element elem = null;
         // The query matches a task element at any depth whose className child equals the given
         // text exactly.
         String strLookUpText = "//task[className='" + strClassDef + "']";
         elem = (Element) m_domDoc.selectSingleNode(strLookUpText);

         // if the task was found, return true, otherwise return false
         if (elem != null)
            bResultFound = true;
      }

      // With no parsed document this is always false.
      return bResultFound;
   }

   /**
    * Goes through the configuration document and determines whether a specified class is configured to be pre-loaded.  If it is, it creates the
    * new instances
    */
   protected final boolean preloadTask(
      TaskDefEx tdef,
      String strClassDef,
      String strInitData) {
      boolean bResultFound = false;

      // Prepare for loading any objects
      if (m_domDoc != null) {
         Element elem = null;
         TaskBase task = null;
         String strLookUpText = "//task[className='" + strClassDef + "']";

         elem = (Element) m_domDoc.selectSingleNode(strLookUpText);

         // preload the task, if it was found
         if (elem != null) {
            int iCount = 0;
            // A missing loadCount gives null here. Integer.parseInt(null) throws
            // NumberFormatException, so that case also falls back to a count of 1.
            String strElementText = elem.elementTextTrim("loadCount");

            // if the text is a number, use it as the count for pre-loading, otherwise default to just 1.
            try {
               // "3" preloads three tasks. "abc" or a missing value preloads one. "0" or "-2"
               // preloads none, yet the method still returns true.
               iCount = Integer.parseInt(strElementText);
            }
            catch (NumberFormatException nfe) {
               iCount = 1;
            }

            // if the count is 0 (or less than that), nothing is preloaded.
            if (iCount > 0) {
               Vector v = new Vector(iCount);
               task = null;

               // preload each of the classes so that they are instantiated and ready for use.
               for (int i = 0; i < iCount; i++) {
                  // Every task is held until the loop ends, so each call asks tdef for another
                  // instance rather than one just released. A null result is skipped, so v may end
                  // up smaller than iCount.
                  task = tdef.getTask();
                  if (task != null) {
                     v.add(task);
                     task.init(strInitData);
                  }
               }

               // now that they are all "in use", release them back to the TaskDef class so they can
               // be used for later.
               for (int i = 0; i < v.size(); i++)
                  tdef.releaseTask((TaskBase) v.elementAt(i));
            }

            // return true since we found a preloadable class for this class.
            bResultFound = true;
         }
      }

      return bResultFound;
   }

   /**
    * Returns the job set part before "::" of a job name, or null if there is none.
    */
   public static String parseJobSet(String strJobName) {
      String strJobSet = null;

      if (strJobName != null) {
         // Only the first "::" splits the name. "LOADS::Mem" gives "LOADS", "A::B::C" gives "A",
         // "::Mem" gives an empty string, and "Mem" gives null.
         int iIndex = strJobName.indexOf("::");

         if (iIndex >= 0)
            strJobSet = strJobName.substring(0, iIndex);
      }

      return strJobSet;
   }

   /**
    * Returns the job name part after "::", or the whole name if there is no job set.
    */
   public static String parseJobName(String strJobName) {
      return parseJobName(strJobName, false);
   }
   
   public static String parseJobName(String strJobName, boolean toupper) {
      String strReturn = strJobName;

      if (strJobName != null) {
         int iIndex = strJobName.indexOf("::");

         if (iIndex >= 0) {

            // The + 2 skips the "::" separator itself. "LOADS::Mem" gives "Mem", "A::B::C" gives
            // "B::C", and a name with no "::" is returned unchanged.
            strReturn = strJobName.substring(iIndex + 2);
            if (DELoader2.getLogger().isOn(2))
               DELoader2.getLogger().log(
                  2,
                  CLASS_NAME,
                  "parseJobName()",
                  "Returning job name of "
                     + strReturn
                     + " from "
                     + strJobName);
         }
      }

      return strReturn;
   }
}
