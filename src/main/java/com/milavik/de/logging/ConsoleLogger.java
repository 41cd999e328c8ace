/*
 * Prints each message to standard output until stop is called.
 */
package com.milavik.de.logging;

import org.dom4j.Element;

public class ConsoleLogger implements iLogger {

    /**
     * Set false by stop and never set back, so a stopped logger discards all later messages.
     */
    private boolean go = true;
    public String getName(){
        return "Console Logger";
    }
    public ConsoleLogger() {
    }

    public boolean init(String key){
        return true;
    }
    public boolean init(org.dom4j.Element xmlinfo) {
        return true;
    }
    public void log(String message) {
        if(go){
            System.out.println( message );
        }
    }

    public void stop() {
        go = false;
    }
}
