/*
 * Callback that receives one multipart part as a HashMap and answers with a boolean.
 */
package com.milavik.websrvxml;

import java.util.HashMap;

public interface IMultipartHandler {
    public boolean processPart(HashMap part);
}
