/*
 * Deletes a batch's stored rows once its upload succeeds, using the AcLog whose persist store
 * supplied them and the id-to-log map fetch returned; failures are only logged.
 */
package com.selberix.aclog;

import java.util.Map;

final class LogUploadListener
        implements IAcLogReportListener {
    private AcLog log;
    private Map keys;

    LogUploadListener(AcLog log, Map keys) {
        this.log = log;
        this.keys = keys;
    }

    @Override
    public final void onUploadFailed(Exception e) {
        AcLog.LOG.e(e);
    }

    @Override
    public final void onUploadSuccess() {
        // keys are row ids from fetch. They are deleted only after a successful upload, and a
        // failure leaves the rows stored.
        this.log.persist.remove(this.keys.keySet());
    }
}
