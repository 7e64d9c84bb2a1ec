/*
 * Checks that ShareDataManager reads and writes settings the same way in the main process and in
 * another one, where it goes through the provider and still lands in the main preferences.
 */
package com.alrato.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;

import com.alrato.adapter.XDataLog;
import com.alrato.analytics.BBGameAgent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ShareDataManagerTest {

    @After
    public void tearDown() {
        XDataLog.destroy();
    }

    /** Writes and reads back every supported type, a removal and a missing key. */
    private static void assertRoundTrips() {
        ShareDataManager store = ShareDataManager.getInstance();
        store.put("int", 7);
        store.put("long", 1L << 40);
        store.put("float", 2.5f);
        store.put("bool", true);
        store.put("text", "hello");
        assertEquals(7, store.getInt("int"));
        assertEquals(1L << 40, store.getLong("long"));
        assertEquals(2.5f, store.getFloat("float"), 0f);
        assertTrue(store.getBoolean("bool"));
        assertEquals("hello", store.getString("text"));

        // A null string reads back as empty, and missing keys read as 0 or false.
        store.put("text", null);
        assertEquals("", store.getString("text"));
        assertEquals(0, store.getInt("missing"));
        assertFalse(store.getBoolean("missing"));
    }

    @Test
    public void mainProcessKeepsSettingsInItsPreferences() {
        BBGameAgent.init(RuntimeEnvironment.getApplication(), "test_channel", "app_key", "app_secret");
        assertTrue(BBGameAgent.isMasterProcess());
        // init stores the channel under ch.
        assertEquals("test_channel", ShareDataManager.getInstance().getString("ch"));
        assertRoundTrips();
    }

    @Test
    public void otherProcessGoesThroughTheProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A process list where the current pid runs under the package name plus :remote, so it is
        // not the main process.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + ":remote", Process.myPid(), null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
        Field master = BBGameAgent.class.getDeclaredField("masterProcess");
        master.setAccessible(true);
        // Resets the static flag before init so the process check uses the list above.
        master.setBoolean(null, false);

        BBGameAgent.init(app, "test_channel", "app_key", "app_secret");
        assertFalse(BBGameAgent.isMasterProcess());
        // The channel that init wrote is read back across the provider.
        assertEquals("test_channel", ShareDataManager.getInstance().getString("ch"));
        assertRoundTrips();
        // The values went to the main process's preferences.
        assertTrue(SharePrefTools.getInstance().getBoolean("bool"));
    }
}
