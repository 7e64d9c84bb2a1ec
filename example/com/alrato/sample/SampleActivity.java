/*
 * Shows the calls an activity makes: creation records a page view and an LT custom event, then
 * flushes the cache into the store, and pausing uploads stored rows in the background.
 */
package com.alrato.sample;

import android.app.Activity;
import android.os.Bundle;

import com.alrato.adapter.XDataLog;

/**
 * Logs a page view and a custom event when created, and uploads them when paused.
 */
public class SampleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XDataLog.addPVLog("main");
        XDataLog.newAcLogItem("start_game").add("mode", "arcade").addLt().commit();
        XDataLog.triggerPersist();
    }

    @Override
    protected void onPause() {
        super.onPause();
        XDataLog.uploadAsync(2);
    }
}
