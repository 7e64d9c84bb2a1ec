/*
 * Runs the SDK against a local LogServer that checks each post's key and signature, covering the
 * startup event, lifecycle events, profile fields, single and batch uploads, periodic sends and
 * raw HTTP calls. Rows are deleted only after an accepted upload, so tests compare server events
 * with what stays in the store. Every wait polls for up to BOUND ms.
 */
package com.alrato.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.alrato.adapter.HttpComponent;
import com.alrato.adapter.MD5;
import com.alrato.adapter.XDataLog;
import com.alrato.storage.ShareDataManager;
import com.selberix.aclog.AcLogItem;
import com.selberix.aclog.DefaultAcLogDao;
import com.selberix.aclog.IAcLogPersist;
import com.selberix.aclog.IAcLogReportListener;
import com.selberix.aclog.StatService;

import logserver.LogServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {
    private static final String APP_KEY = "app_key";
    private static final String SECRET = "app_secret";
    private static final long BOUND = 10000;

    private Application app;
    private LogServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh server for each test, so post counts start at zero.
        server = startServer(SECRET);
    }

    @After
    public void tearDown() {
        XDataLog.destroy();
        server.stop();
    }

    private static LogServer startServer(String secret) throws Exception {
        // The server accepts only posts signed with this secret; another secret makes it refuse
        // the app's posts while still counting them.
        return new LogServer(System.getProperty("logserver.keystore"), APP_KEY, secret);
    }

    private void initAndAwaitStartup() throws Exception {
        // Counts posts first, because init sends the startup event at once and some tests call
        // this twice.
        int before = server.posts();
        BBGameAgent.init(app, "test_channel", APP_KEY, SECRET);
        assertTrue(server.awaitPosts(before + 1, BOUND));
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + BOUND;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Flushes the cache until a stored row of the priority holds the text. */
    private static void awaitPersisted(String text, int priority) throws Exception {
        await(() -> {
            // Flushes on every poll because the item may reach the cache after the first check.
            XDataLog.triggerPersist();
            return XDataLog.getAcLogPersist().fetch(Long.MAX_VALUE, priority).values().toString().contains(text);
        });
    }

    private static long uploadFailures() {
        // Counts upload failures from the log lines under the AcLogReport tag that start with
        // onUploadFailed.
        return ShadowLog.getLogsForTag("AcLogReport").stream().filter(l -> l.msg.startsWith("onUploadFailed")).count();
    }

    private JSONObject received(String action) {
        List<JSONObject> events = server.events();
        // Searches from the end so the latest event of an action wins, as after a second init.
        for (int i = events.size() - 1; i >= 0; i--) {
            if (action.equals(events.get(i).optString("ac_action"))) {
                return events.get(i);
            }
        }
        return null;
    }

    private static void addRows(int priority, int count) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each row is a minimal event named by priority and index, e.g. row2_0 to row2_11 for
            // twelve high rows.
            rows.add("{\"ac_action\":\"row" + priority + "_" + i + "\"}");
        }
        XDataLog.getAcLogPersist().add(System.currentTimeMillis() - 1000, priority, rows);
    }

    @Test
    public void initUploadsASignedStartupEvent() throws Exception {
        initAndAwaitStartup();
        JSONObject startup = received("startup");
        // The startup event is LT and carries the group id XDataLog holds after init.
        assertEquals("1", startup.getString("ac_lt"));
        assertEquals(String.valueOf(XDataLog.getAcGroupId()), startup.getString("ac_group_id"));
        assertEquals("test_channel", startup.getString("ch"));
        assertEquals("android", startup.getString("platform"));
        assertFalse(startup.getString("utdid").isEmpty());
    }

    @Test
    public void wrongSecretIsRefusedAndTheEventKeptOnTheDevice() throws Exception {
        server.stop();
        server = startServer("other_secret");
        initAndAwaitStartup();
        // The post arrives but yields no accepted events, and the startup event is kept under
        // priority 2.
        assertTrue(server.events().isEmpty());
        awaitPersisted("startup", 2);
    }

    @Test
    public void activityLifecycleUploadsAndRebuildsTheLogger() throws Exception {
        initAndAwaitStartup();
        String startupGroup = received("startup").getString("ac_group_id");
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create().start().resume();
        assertTrue(server.awaitPosts(2, BOUND));
        String resumeGroup = received("onResume").getString("ac_group_id");
        // Resuming starts a new group id, which the pause event then reuses.
        assertNotEquals(startupGroup, resumeGroup);
        controller.pause();
        assertTrue(server.awaitPosts(3, BOUND));
        assertEquals(resumeGroup, received("onPause").getString("ac_group_id"));

        IAcLogPersist closed = XDataLog.getAcLogPersist();
        XDataLog.newAcLogItem("cached").commit();
        controller.stop().destroy();
        // After destroy the old store reports no rows while a new DAO on the same database finds
        // the committed item, so destroy flushed the cache before closing.
        assertEquals(0, closed.getCount());
        DefaultAcLogDao store = new DefaultAcLogDao(app);
        assertTrue(store.fetch(Long.MAX_VALUE, 1).values().toString().contains("\"cached\""));
        store.close();

        // Creating an activity again rebuilds the logger with a new store that sees that one row.
        Robolectric.buildActivity(Activity.class).create();
        assertNotSame(closed, XDataLog.getAcLogPersist());
        assertEquals(1, XDataLog.getAcLogPersist().getCount());
    }

    @Test
    public void profileTravelsWithEventsAndIsRestoredByInit() throws Exception {
        initAndAwaitStartup();
        BBGameAgent.onProfileSignIn("alice");
        BBGameAgent.setRole("mage");
        // Empty or null values do not overwrite the signed-in account and role.
        BBGameAgent.onProfileSignIn("");
        BBGameAgent.setRole(null);
        BBGameAgent.onResume(app);
        assertTrue(server.awaitPosts(2, BOUND));
        JSONObject param = received("onResume").getJSONObject("ac_param");
        assertEquals("alice", param.getString("account"));
        assertEquals("mage", param.getString("role"));

        // A new process starts with no profile in memory.
        Field userInfo = BBGameAgent.class.getDeclaredField("userInfo");
        userInfo.setAccessible(true);
        ((Map) userInfo.get(null)).clear();
        initAndAwaitStartup();
        assertEquals("alice", received("startup").getJSONObject("ac_param").getString("account"));

        BBGameAgent.onProfileSignOff();
        BBGameAgent.onPause(app);
        // Four posts: two startup events, onResume and onPause.
        assertTrue(server.awaitPosts(4, BOUND));
        // After sign-off the onPause event has an empty ac_param and the stored role is empty.
        assertEquals(0, received("onPause").getJSONObject("ac_param").length());
        assertEquals("", ShareDataManager.getInstance().getString("role"));
    }

    @Test
    public void itemUploadGoesStraightOutOrBackToCacheOrStore() throws Exception {
        initAndAwaitStartup();
        // upload sends the item at once rather than through the store.
        XDataLog.newAcLogItem("now").add("k", "v").upload();
        assertTrue(server.awaitPosts(2, BOUND));
        assertEquals("v", received("now").getJSONObject("ac_param").getString("k"));

        server.stop();
        // With the server down, a plain item goes back to the cache and reaches the store only
        // after a flush, while persistWhenUploadFailed writes its item to the store directly.
        XDataLog.newAcLogItem("to_cache").upload();
        ((AcLogItem) XDataLog.newAcLogItem("to_store").persistWhenUploadFailed()).upload();
        await(() -> XDataLog.getAcLogPersist().fetch(Long.MAX_VALUE, 1).values().toString().contains("to_store"));
        assertFalse(XDataLog.getAcLogPersist().fetch(Long.MAX_VALUE, 1).values().toString().contains("to_cache"));
        awaitPersisted("to_cache", 1);

        // No network: the item is kept as well.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        XDataLog.newAcLogItem("offline").upload();
        awaitPersisted("offline", 1);
    }

    @Test
    public void batchUploadSendsStoredRowsAndDeletesOnlyAcceptedOnes() throws Exception {
        initAndAwaitStartup();
        IAcLogPersist persist = XDataLog.getAcLogPersist();
        // Thirteen rows, twelve high and one low; the startup event was already accepted and is
        // not stored.
        addRows(2, 12);
        addRows(1, 1);
        // With a limit of 11, one post carries 11 of the 12 high rows: the server then has the
        // startup event plus 11, and one high and one low row stay.
        XDataLog.setUploadLogOnceLimitCount(11);
        XDataLog.upload(2);
        assertTrue(server.awaitPosts(2, BOUND));
        await(() -> persist.getCount() == 2);
        assertEquals(12, server.events().size());
        assertEquals(1, persist.fetch(Long.MAX_VALUE, 2).size());

        // Sends the low row in the background, leaving the one high row.
        XDataLog.uploadAsync(1);
        await(() -> persist.getCount() == 1);
        assertNotNull(received("row1_0"));

        // Refused by the server: the failure is reported and nothing is deleted.
        server.stop();
        server = startServer("other_secret");
        // Each refused or failed upload logs one failure and deletes nothing, so the count stays
        // 1.
        XDataLog.upload(2);
        await(() -> uploadFailures() == 1);
        // Server down: nothing is deleted.
        server.stop();
        XDataLog.upload(2);
        await(() -> uploadFailures() == 2);
        assertEquals(1, persist.getCount());

        // No network: nothing is sent.
        server = startServer(SECRET);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Checked right after the call: with no network, upload returns without posting.
        XDataLog.upload(2);
        assertEquals(0, server.posts());
        assertEquals(1, persist.getCount());
    }

    @Test
    public void periodicSendUploadsStoredRows() throws Exception {
        // Runs StatService on the main looper, whose clock the test controls.
        StatService.startStat(app, Looper.getMainLooper());
        initAndAwaitStartup();
        addRows(2, 3);
        // Advancing the looper clock by 30 s runs the scheduled send without real waiting; all
        // three rows are uploaded and deleted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(server.awaitPosts(2, BOUND));
        await(() -> XDataLog.getAcLogPersist().getCount() == 0);
    }

    @Test
    public void httpComponentReportsSuccessAndFailure() throws Exception {
        List<String> outcomes = new ArrayList<>();
        IAcLogReportListener listener = new IAcLogReportListener() {
            public void onUploadFailed(Exception e) {
                outcomes.add("failed");
            }

            public void onUploadSuccess() {
                outcomes.add("success");
            }
        };
        String content = "[{\"ac_action\":\"direct\"}]";
        // The body the server expects: content, appKey, and an MD5 sign of the content followed by
        // the secret.
        String body = new JSONObject().put("content", content).put("appKey", APP_KEY)
                .put("sign", MD5.getStringMD5(content + SECRET)).toString();
        // These calls finish before returning, as the outcomes are checked with no wait: both
        // succeed while the server runs and both fail once it stops.
        HttpComponent.getRequest(listener);
        HttpComponent.postRequest(body, listener);
        assertNotNull(received("direct"));
        server.stop();
        HttpComponent.getRequest(listener);
        HttpComponent.postRequest(body, listener);
        assertEquals(List.of("success", "success", "failed", "failed"), outcomes);
    }
}
