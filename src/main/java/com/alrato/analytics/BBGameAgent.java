/*
 * Entry point for analytics. It decides whether this is the master process and restores the saved
 * account and role into the shared userInfo map. It then logs startup, pause and resume events
 * tagged with that map. The master-process flag decides how ShareDataManager reaches the
 * preferences, so init sets context and the flag before its first storage call. The
 * ActivityLifecycleListener that init registers reports pause and resume.
 */
package com.alrato.analytics;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.alrato.adapter.XDataLog;
import com.alrato.storage.ShareDataManager;

import java.util.HashMap;
import java.util.Map;

public class BBGameAgent {
    /**
     * Application context that ShareDataManager uses for its content resolver outside the master
     * process.
     */
    public static Context context;
    private static boolean masterProcess;
    private static Map userInfo = new HashMap();

    /**
     * application must be the Application itself, because it is cast at the end. By then the logger
     * is already initialised.
     */
    public static void init(Context application, String channel, String appKey, String secret) {
        context = application.getApplicationContext();
        int myPid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : am.getRunningAppProcesses()) {
                if (processInfo.pid == myPid) {
                    // Only a process named exactly like the package is master. Any other name, or
                    // a pid not found, leaves the flag false.
                    if (context.getPackageName().equals(processInfo.processName)) {
                        masterProcess = true;
                    }
                    // Stops scanning once this pid is found, whatever the name check decided.
                    break;
                }
            }
        }
        String acc = ShareDataManager.getInstance().getString("account");
        if (!TextUtils.isEmpty(acc)) {
            userInfo.put("account", acc);
        }
        String role = ShareDataManager.getInstance().getString("role");
        if (!TextUtils.isEmpty(role)) {
            userInfo.put("role", role);
        }

        // Stores the channel under the key "ch".
        ShareDataManager.getInstance().put("ch", channel);
        XDataLog.init(application, appKey, secret);
        // The current time becomes a new group id at startup and again on each resume, so events
        // are grouped by session.
        XDataLog.setAcGroupId(System.currentTimeMillis());
        XDataLog.newAcLogItem("startup").addLt().add(userInfo).upload();
        ((Application) application).registerActivityLifecycleCallbacks(new ActivityLifecycleListener(appKey, secret));
    }

    public static boolean isMasterProcess() {
        return masterProcess;
    }

    public static void onPause(Context context) {
        XDataLog.newAcLogItem("onPause").addLt().add(userInfo).upload();
    }

    public static void onProfileSignIn(String acc) {
        // An empty account is ignored, so the stored one stays.
        if (TextUtils.isEmpty(acc)) return;
        userInfo.put("account", acc);
        ShareDataManager.getInstance().put("account", acc);
    }

    /**
     * Clears both the stored values and the in-memory map, so later events carry no user info.
     */
    public static void onProfileSignOff() {
        ShareDataManager.getInstance().put("account", "");
        ShareDataManager.getInstance().put("role", "");
        userInfo.clear();
    }

    public static void onResume(Context context) {
        XDataLog.setAcGroupId(System.currentTimeMillis());
        XDataLog.newAcLogItem("onResume").addLt().add(userInfo).upload();
    }

    public static void setRole(String role) {
        if (TextUtils.isEmpty(role)) return;
        userInfo.put("role", role);
        ShareDataManager.getInstance().put("role", role);
    }
}
