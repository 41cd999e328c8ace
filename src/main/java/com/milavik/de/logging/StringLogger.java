/*
 * Appends every logged message to a StringBuffer, which setStringWriter can replace with one the
 * caller supplies and reads.
 */
package com.milavik.de.logging;

import org.dom4j.Element;

public class StringLogger implements iLogger {
    private StringBuffer m_Output = new StringBuffer();

    public void log(String message) {
        // No separator is added, so logging a then b yields ab.
        m_Output.append( message );
    }
    public boolean init(String key) {
        return true;
    }
    public void stop(){
    }
    public String getName() {
        return "StringLogger";
    }

    public boolean init(org.dom4j.Element xmlinfo) {
        return true;
    }

    public void setStringWriter(StringBuffer pStringBuffer) {
        m_Output = pStringBuffer;
    }
}
