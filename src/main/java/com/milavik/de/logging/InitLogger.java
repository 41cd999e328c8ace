package com.milavik.de.logging;

/**
 * This is a file logger that must exist independent of the rest of the logging system.
 * This is used simply for initialization and should only be used in initialization.
 */
public class InitLogger {
    private static FileLogger m_FileLogger;

    /**
     * Creates its own FileLogger on first use, writing to init.log, independent of the configured
     * loggers.
     */
    public static synchronized void log(String pLogString) {
        if (m_FileLogger == null ) {
            m_FileLogger = new FileLogger("init.log");
        }
        m_FileLogger.log(new timestamp().toString() + " " + pLogString);
    }
}
