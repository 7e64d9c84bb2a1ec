/*
 * Starts the SDK from Application.onCreate, so it runs once per process before any activity;
 * SampleAppRun builds its log server with the same key and secret.
 */
package com.alrato.sample;

import android.app.Application;

import com.alrato.analytics.BBGameAgent;

/**
 * A sample app as an app developer writes it: the SDK starts from the Application.
 */
public class SampleApp extends Application {
    static final String APP_KEY = "sample_key";
    static final String APP_SECRET = "sample_secret";

    @Override
    public void onCreate() {
        super.onCreate();
        BBGameAgent.init(this, "sample_channel", APP_KEY, APP_SECRET);
    }
}
