/*
 * Each call reports back through its listener, which decides what happens to the rows sent.
 */
package com.selberix.aclog;

import java.util.Collection;

/**
 * Sends one log string, or a batch of them, and reports the outcome to the listener.
 */
public interface IAcLogReport {
    void upload(String data, IAcLogReportListener listener);

    void upload(Collection dataList, IAcLogReportListener listener);
}
