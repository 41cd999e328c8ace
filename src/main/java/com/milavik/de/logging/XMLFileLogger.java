/*
 * Behaves exactly as FileLogger, adding no members of its own.
 */
package com.milavik.de.logging;

public class XMLFileLogger extends FileLogger {

}
