/*
 * Stand-in for the outside device-id SDK (com.ut.device), which no registry here serves. It keeps
 * only what AcLogAppender calls: an id made once per app install, kept in the app's private
 * storage and returned unchanged on later calls.
 */
package com.ut.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UTDevice {
    private static final String PREF_NAME = "ut_device";
    private static final String KEY_UTDID = "utdid";

    public static synchronized String getUtdid(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String utdid = prefs.getString(KEY_UTDID, null);
        if (utdid == null) {
            utdid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_UTDID, utdid).commit();
        }
        return utdid;
    }
}
