/*
 * Exercises XDataLog under Robolectric with no network, so nothing is uploaded and committed items
 * stay in the cache until triggerPersist or the count limit moves them to the store. Each test
 * starts from a fresh init and an empty store and ends with destroy; rows are read back through
 * fetch as JSON.
 */
package com.alrato.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.alrato.analytics.BBGameAgent;
import com.selberix.aclog.AcLogItem;
import com.selberix.aclog.DefaultAcLogCache;
import com.selberix.aclog.IAcLogPersist;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class XDataLogTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Taking the network away before init keeps the startup event on the device for the
        // cleanup below.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        BBGameAgent.init(app, "test_channel", "app_key", "app_secret");
        // Without a network the start-up event comes back to the cache. It is stored and removed
        // here, so each test starts with an empty cache and store.
        IAcLogPersist persist = XDataLog.getAcLogPersist();
        long end = System.currentTimeMillis() + 10000;
        // The startup event reaches the cache asynchronously, so this polls every 10 ms for up to
        // 10 s, flushing each round, until the store holds a row.
        while (persist.getCount() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            XDataLog.triggerPersist();
        }
        // Exactly one removed row proves the store held only the startup event, and leaves it
        // empty.
        assertEquals(1, persist.remove(Long.MAX_VALUE));
    }

    @After
    public void tearDown() {
        XDataLog.destroy();
    }

    /** Stored events of the given action and priority, as JSON. */
    static List<JSONObject> stored(String action, int priority) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        // Long.MAX_VALUE as the cutoff returns every row of the priority; rows of other actions
        // are skipped below.
        for (Object json : XDataLog.getAcLogPersist().fetch(Long.MAX_VALUE, priority).values()) {
            JSONObject event = new JSONObject((String) json);
            if (action.equals(event.getString("ac_action"))) {
                events.add(event);
            }
        }
        return events;
    }

    @Test
    public void customEventReachesTheStoreWithItsFieldsAndCommonKeys() throws Exception {
        // The group id is expected on the LT item below but not on the plain one.
        XDataLog.setAcGroupId(42L);
        // add(map) merges into ac_param like add, addFrom joins its two pages with a dash, count
        // becomes the string "5", and addLt sets ac_lt to "1" and stores the item under high
        // priority 2.
        XDataLog.newAcLogItem("buy").add("sku", "gold").add(Collections.singletonMap("level", "3"))
                .addCt("shop").addLb("button").addItem("coin").addType("iap").addFrom("home", "store")
                .count(5).addLt().commit();
        XDataLog.newAcLogItem("tap").add("sku", "silver").commit();
        XDataLog.triggerPersist();

        List<JSONObject> high = stored("buy", 2);
        assertEquals(1, high.size());
        JSONObject buy = high.get(0);
        assertEquals("shop", buy.getString("ac_ct"));
        assertEquals("button", buy.getString("ac_lb"));
        assertEquals("coin", buy.getString("ac_item"));
        assertEquals("iap", buy.getString("ac_type"));
        assertEquals("home-store", buy.getString("ac_from1"));
        assertEquals("5", buy.getString("ac_count"));
        assertEquals("1", buy.getString("ac_lt"));
        assertEquals("42", buy.getString("ac_group_id"));
        assertTrue(buy.getLong("ac_order_id") > 0);
        assertEquals("gold", buy.getJSONObject("ac_param").getString("sku"));
        assertEquals("3", buy.getJSONObject("ac_param").getString("level"));
        assertEquals("android", buy.getString("platform"));
        assertEquals("com.alrato.analytics", buy.getString("package"));
        assertEquals("test_channel", buy.getString("ch"));
        // Filled by the common appender keys from the device; only non-emptiness is checked
        // because the values vary by environment.
        for (String key : new String[]{"version", "resolution", "brand", "model", "api_level", "utdid"}) {
            assertFalse(key, buy.getString(key).isEmpty());
        }
        // READ_PHONE_STATE is not granted here.
        assertFalse(buy.has("imei"));

        List<JSONObject> low = stored("tap", 1);
        assertEquals(1, low.size());
        assertFalse(low.get(0).has("ac_group_id"));
        assertTrue(stored("tap", 2).isEmpty());
    }

    @Test
    public void imeiIsReadOnlyWithReadPhoneState() {
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setImei("359881030314356");
        // Without READ_PHONE_STATE the IMEI reads as empty even though the phone has one.
        assertEquals("", AcLogAppender.getIMEI(app));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("359881030314356", AcLogAppender.getIMEI(app));
        // From Android 10 the phone refuses the IMEI to ordinary apps even with READ_PHONE_STATE.
        phone.setReadPhoneStatePermission(false);
        assertEquals("", AcLogAppender.getIMEI(app));
    }

    @Test
    public void pageViewsCarryThePagesBeforeThem() throws Exception {
        XDataLog.addPVLog("home");
        XDataLog.addPVLog("shop");
        // An empty page name records no page view, so four calls give three views, and it does not
        // enter the path: the pages before cart are shop, then home.
        XDataLog.addPVLog("");
        XDataLog.addPVLog("cart");
        XDataLog.triggerPersist();

        List<JSONObject> views = stored("pageview", 2);
        assertEquals(3, views.size());
        for (JSONObject view : views) {
            if ("cart".equals(view.getString("ac_type"))) {
                assertEquals("shop", view.getString("ac_from1"));
                assertEquals("home", view.getString("ac_from2"));
                return;
            }
        }
        throw new AssertionError("no cart page view: " + views);
    }

    @Test
    public void twentyCommittedItemsArePersistedWithoutTrigger() throws Exception {
        for (int i = 0; i < 19; i++) {
            XDataLog.newAcLogItem("evt").commit();
        }
        assertTrue(stored("evt", 1).isEmpty());
        // The twentieth commit reaches the cache's limit, and all twenty are in the store by the
        // next line with no triggerPersist.
        XDataLog.newAcLogItem("evt").commit();
        assertEquals(20, stored("evt", 1).size());
    }

    @Test
    public void storeLimitsApplyAtOnceOnlyWithinTheirRanges() {
        IAcLogPersist persist = XDataLog.getAcLogPersist();
        long now = System.currentTimeMillis();
        // 120 rows two days old plus one current row make 121.
        persist.add(now - 2L * XDataLog.TIME_DAY_MILLIS, 1, Collections.nCopies(120, "old"));
        persist.add(now, 1, "new");

        // 100 is outside the accepted range and is ignored, so all 121 rows remain.
        XDataLog.setPersistLogLimitCount(100);
        assertEquals(121, persist.getCount());
        // 110 is accepted and trims the store at once; the current row survives, so the oldest
        // rows go first.
        XDataLog.setPersistLogLimitCount(110);
        assertEquals(110, persist.getCount());
        assertTrue(persist.fetch(Long.MAX_VALUE, 1).containsValue("new"));

        // Exactly one day is not accepted and removes nothing; one millisecond more is accepted
        // and deletes the 109 rows two days old, leaving only the current row.
        XDataLog.setLogExpiredTimeMillis(XDataLog.TIME_DAY_MILLIS);
        assertEquals(110, persist.getCount());
        XDataLog.setLogExpiredTimeMillis(XDataLog.TIME_DAY_MILLIS + 1);
        assertEquals(1, persist.getCount());
    }

    @Test
    public void reservedKeysEmptyValuesAndFromPathsFollowTheItemRules() throws Exception {
        Map<String, String> map = new HashMap<>();
        map.put("ac_lb", "mapped");
        map.put("blank", "");
        map.put("nothing", null);
        // add ignores the reserved key ac_ct and the empty value; add(map) puts the reserved ac_lb
        // at top level, keeps an empty value and drops a null one; addCt with an empty string sets
        // nothing.
        AcLogItem item = XDataLog.newAcLogItem("rules").add("ac_ct", "ignored").add("empty", "").add(map).addCt("");
        item.commit();
        JSONObject json = item.toJsonObject();
        assertFalse(json.has("ac_ct"));
        assertFalse(json.has("ac_lt"));
        assertEquals("mapped", json.getString("ac_lb"));
        assertEquals("{\"blank\":\"\"}", json.getJSONObject("ac_param").toString());

        XDataLog.addPVLog("home");
        XDataLog.addPVLog("list");
        // With a null second page, from2 comes from the path: the page before the given one when
        // it is the newest (list, then home), otherwise the newest page itself (home, then list).
        AcLogItem onList = XDataLog.newAcLogItem("a").addFrom("list", null);
        onList.commit();
        assertEquals("home", onList.toJsonObject().getString("ac_from2"));
        AcLogItem onHome = XDataLog.newAcLogItem("b").addFrom("home", null);
        onHome.commit();
        assertEquals("home", onHome.toJsonObject().getString("ac_from1"));
        assertEquals("list", onHome.toJsonObject().getString("ac_from2"));
    }

    @Test
    public void cacheFlushesAtItsMaxCountOnItsExecutor() {
        IAcLogPersist persist = XDataLog.getAcLogPersist();
        DefaultAcLogCache cache = new DefaultAcLogCache(persist);
        List<Runnable> queued = new ArrayList<>();
        // Collects flush tasks instead of running them, so the test decides when a flush happens.
        cache.setExecutor(queued::add);
        cache.setCacheMaxCount(2);
        cache.addCache(XDataLog.newAcLogItem("c1"));
        assertTrue(queued.isEmpty());
        // Reaching the maximum of 2 queues a flush, but nothing is stored until the task runs.
        cache.addCache(XDataLog.newAcLogItem("c2"));
        assertEquals(0, persist.getCount());
        queued.get(0).run();
        assertEquals(2, persist.getCount());

        // With no executor, flushes run on the calling thread, as the count right after
        // setCacheMaxCount(1) shows.
        cache.setExecutor(null);
        cache.addCache(XDataLog.newAcLogItem("c3"));
        // A maximum of 0 is not applied, and 3 is above the one buffered item, so nothing is
        // flushed.
        cache.setCacheMaxCount(0);
        cache.setCacheMaxCount(3);
        assertEquals(2, persist.getCount());
        // Lowering the count below what is buffered flushes at once.
        cache.setCacheMaxCount(1);
        assertEquals(3, persist.getCount());
        assertEquals(1, queued.size());
    }
}
