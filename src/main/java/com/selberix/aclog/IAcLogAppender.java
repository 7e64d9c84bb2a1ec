/*
 * Callers read each key from appenderKeySets, then fetch its value by name.
 */
package com.selberix.aclog;

/**
 * Supplies the common keys and values that every committed item carries.
 */
public interface IAcLogAppender {
    String[] appenderKeySets();

    String getAppenderValue(String keyName);
}
