/*
 * A Runnable that posts its JSON payload as a string through HttpComponent. A ReportListener
 * passes the result back to the listener given here.
 */
package com.alrato.adapter;

import com.selberix.aclog.IAcLogReportListener;

import org.json.JSONObject;

final class ReportTask implements Runnable {
    private JSONObject payload;
    /**
     * Package-visible so that ReportListener can reach it through its task field.
     */
    final IAcLogReportListener listener;

    ReportTask(JSONObject payload, IAcLogReportListener listener) {
        this.payload = payload;
        this.listener = listener;
    }

    @Override
    public final void run() {
        HttpComponent.postRequest(payload.toString(), new ReportListener(this));
    }
}
