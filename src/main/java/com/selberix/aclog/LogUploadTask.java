/*
 * Runnable that calls the log's upload with the stored upload type on the thread that runs it.
 */
package com.selberix.aclog;

final class LogUploadTask implements Runnable {
    private int uploadType;
    private AcLog log;

    LogUploadTask(AcLog log, int uploadType) {
        this.log = log;
        this.uploadType = uploadType;
    }

    @Override
    public final void run() {
        this.log.upload(this.uploadType);
    }
}
