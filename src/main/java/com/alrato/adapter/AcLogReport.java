/*
 * Turns a batch of log lines into a signed JSON body and hands it, with the caller's listener, to
 * a ReportTask run on a two-thread pool. Both upload overloads funnel into the Collection one,
 * which checks the listener and the network first and reports every failure through the listener.
 */
package com.alrato.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.selberix.aclog.IAcLogReport;
import com.selberix.aclog.IAcLogReportListener;
import com.alrato.analytics.BBGameAgent;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class AcLogReport implements IAcLogReport {

    private String appKey;
    private String secret;

    /**
     * Two fixed threads with an unbounded queue: at most two reports run at once, and the rest
     * wait in order.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    public AcLogReport(Context context, String appKey, String secret) {
        // 空闲的线程一分钟后结束, XDataLog.destroy 之后旧的线程池不再留下线程
        executor.allowCoreThreadTimeOut(true);
        this.appKey = appKey;
        this.secret = secret;
    }

    @Override
    public void upload(String data, IAcLogReportListener listener) {
        // Null or empty data returns without calling the listener at all.
        if (TextUtils.isEmpty(data)) {
            return;
        }
        upload(Collections.singletonList(data), listener);
    }

    @Override
    public void upload(Collection dataList, IAcLogReportListener listener) {
        if (listener == null) {
            Log.e("AcLogReport", "listener is null");
            return;
        }
        // Offline batches fail at once with an IOException and are never queued.
        if(!NetworkComponent.isNetConnected(BBGameAgent.context)) {
            Log.d("AcLogReport", "no network =" + dataList);
            listener.onUploadFailed(new IOException("no network"));
            return;
        }
        Log.d("AcLogReport", "upload dataList=" +dataList);
        try {
            JSONObject jsonObject = new JSONObject();
            // content and sign use the same toString, e.g. a single line x gives "[x]", and sign
            // is the hex MD5 of "[x]" followed by the secret.
            jsonObject.put("content", dataList.toString());
            jsonObject.put("appKey", appKey);
            jsonObject.put("sign",MD5.getStringMD5(dataList.toString() +secret));
            executor.execute(new ReportTask(jsonObject, listener));
        } catch (Exception e) {
            e.printStackTrace();
            listener.onUploadFailed(e);
        }
    }

}
