/*
 * Keeps every logged message in memory as an element of this list so it can be read back later;
 * init and stop do nothing.
 */
package com.milavik.de.logging;

import java.util.ArrayList;

import org.dom4j.Element;

public class ArrayLogger extends ArrayList implements iLogger {

    public ArrayLogger() {
    }

    public void log(String message) {
        synchronized(this){
            this.add(message);
        }
    }
    public void stop(){
    }

    public boolean init(String key) {
        return true;
    }

    public boolean init(org.dom4j.Element xmlinfo) {
        return true;
    }


}
