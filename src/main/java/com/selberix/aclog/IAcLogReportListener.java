/*
 * Receives the result of one upload: success, or the exception that made it fail.
 */
package com.selberix.aclog;

public interface IAcLogReportListener {
    void onUploadFailed(Exception e);

    void onUploadSuccess();
}
