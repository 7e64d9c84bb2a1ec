/*
 * Passes the HTTP post result on to the listener of the ReportTask that created it, and first logs
 * each outcome under the AcLogReport tag.
 */
package com.alrato.adapter;

import android.util.Log;

import com.selberix.aclog.IAcLogReportListener;

final class ReportListener implements IAcLogReportListener {
    private ReportTask task;

    ReportListener(ReportTask reportTask) {
        task = reportTask;
    }

    @Override
    public final void onUploadFailed(Exception exception) {
        Log.d("AcLogReport", "onUploadFailed() called with: e = [" + exception + "]");
        task.listener.onUploadFailed(exception);
    }

    @Override
    public final void onUploadSuccess() {
        Log.d("AcLogReport", "onUploadSuccess() called");
        task.listener.onUploadSuccess();
    }
}
