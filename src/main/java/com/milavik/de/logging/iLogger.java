package com.milavik.de.logging;

import org.dom4j.Element;

/**
 * This is the interface that must be implemented by all logging implementations.
 * The logger will be initialized via an Element or with a string.
 */
 public interface iLogger {

     /**
      * Writes a message to the log output implementation.
      */
    public void log( String message );

    /**
     * Stops the logger.
     */
   public void stop();
    /**
     * Initializes the logger from a string key.
     */
   public boolean init(String key);
   /**
    * The root org.dom4j.Element has all of the info needed to configure this logger.
    * It may have sub-elements, sub-values, etc...
    */
   public boolean init(org.dom4j.Element xmlinfo);

}
