/*
 * Reads the SDK's settings from one private SharedPreferences file of the app, through an eager
 * singleton. Values written from another process through the provider land in this same file.
 */
package com.alrato.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.alrato.analytics.BBGameAgent;

/**
 * The app's SharedPreferences for the SDK's settings, in the main process. A missing key reads as
 * 0, 0L, 0f, false or "".
 */
public class SharePrefTools {
    private static final String PREF_NAME = "alrato_share_data";
    private static final SharePrefTools instance = new SharePrefTools();

    private SharePrefTools() {
    }

    public static SharePrefTools getInstance() {
        return instance;
    }

    public SharedPreferences getPreferences() {
        // Looks the file up through BBGameAgent.context on every call and caches nothing, so that
        // field must be set before any getter runs.
        return BBGameAgent.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public int getInt(String key) {
        return getPreferences().getInt(key, 0);
    }

    public long getLong(String key) {
        return getPreferences().getLong(key, 0L);
    }

    public float getFloat(String key) {
        return getPreferences().getFloat(key, 0f);
    }

    public boolean getBoolean(String key) {
        return getPreferences().getBoolean(key, false);
    }

    public String getString(String key) {
        return getPreferences().getString(key, "");
    }
}
