/*
 * Ties the logger's lifetime to the task-root activity. Its creation runs XDataLog.init with the
 * stored key and secret. Its destruction persists pending logs and then tears the logger down.
 * Pause and resume of every activity go to BBGameAgent, which logs session events.
 */
package com.alrato.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.alrato.adapter.XDataLog;

final class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {
    private String appKey;
    private String secret;

    ActivityLifecycleListener(String appKey, String secret) {
        this.appKey = appKey;
        this.secret = secret;
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {
        if (activity.isTaskRoot()) {
            // init ignores this call if BBGameAgent.init has already built the logger.
            XDataLog.init(activity, appKey, secret);
        }
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        if (activity.isTaskRoot()) {
            // Must come before destroy: once acLog is null, triggerPersist would fail on it.
            XDataLog.triggerPersist();
            XDataLog.destroy();
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        BBGameAgent.onPause(activity);
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        BBGameAgent.onResume(activity);
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
    }

    @Override
    public final void onActivityStopped(Activity activity) {
    }
}
