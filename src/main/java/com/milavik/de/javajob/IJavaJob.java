package com.milavik.de.javajob;

import org.dom4j.Element;

/**
 *  This interface defines the minimum requirements for a Java Job.
*/
public interface IJavaJob {

        public void init(String lJobData);
        /**
         * Implementations return the job description as a dom4j element.
         */
        public Element getJobElement();

} // end of IJavaJob
