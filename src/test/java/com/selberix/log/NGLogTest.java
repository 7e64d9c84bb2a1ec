/*
 * Checks how NGLog gives each tag a level from a config file or a map, and which android.util.Log
 * types each level lets through, read back from Robolectric's ShadowLog.
 */
package com.selberix.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NGLogTest {

    /** The types of the messages that reached android.util.Log, one per level from TRACE to FATAL. */
    private static List<Integer> loggedTypes(NGLog log) {
        // ShadowLog keeps every log call in the test, so it is cleared first to hold only these
        // six.
        ShadowLog.clear();
        log.v("v");
        log.d("d");
        log.i("i");
        log.w("w");
        log.e("e");
        log.f("f");
        List<Integer> types = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            types.add(item.type);
        }
        return types;
    }

    @Test
    public void fileConfigPicksExactTagThenLongestPrefixElseSilent() throws Exception {
        File config = File.createTempFile("nglog", ".conf");
        // Besides the valid entries, the file holds a comment, a blank line, a line without '=',
        // and a lower-case level with spaces; file.cfg.c and file.cfg.broken end up at DEBUG from
        // the file.cfg prefix.
        Files.writeString(config.toPath(), "# file.cfg.c=TRACE\n\nfile.cfg.broken\nfile.cfg=DEBUG\nfile.cfg.a=ERROR\n file.cfg.a.B = warn \n");
        assertTrue(NGLog.loadConfig(config.getPath()));
        // A path that doesn't exist gives false.
        assertFalse(NGLog.loadConfig(config.getPath() + ".missing"));

        // The exact tag's WARN passes w, e and f, and f arrives as Log.ERROR.
        assertEquals(List.of(Log.WARN, Log.ERROR, Log.ERROR), loggedTypes(NGLog.createNGLog("file.cfg.a.B")));
        // With no exact entry, the longest prefix, file.cfg.a at ERROR, wins over file.cfg.
        assertEquals(List.of(Log.ERROR, Log.ERROR), loggedTypes(NGLog.createNGLog("file.cfg.a.C")));
        NGLog debug = NGLog.createNGLog("file.cfg.c");
        assertTrue(debug.isDebug());
        assertTrue(NGLog.isDebug("file.cfg.broken"));
        assertEquals(List.of(Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.ERROR), loggedTypes(debug));
        // No entry is a prefix of other.cfg, so nothing is logged.
        NGLog silent = NGLog.createNGLog("other.cfg");
        assertFalse(silent.isDebug());
        assertEquals(List.of(), loggedTypes(silent));
    }

    @Test
    public void mapConfigSetsLevels() {
        // An empty map gives false.
        assertFalse(NGLog.loadConfig(Map.of()));
        assertTrue(NGLog.loadConfig(Map.of("map.cfg", "TRACE", "map.cfg.i", "INFO")));
        // map.cfg.X falls to the map.cfg prefix at TRACE, so all six pass, with v as VERBOSE.
        assertEquals(List.of(Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.ERROR),
                loggedTypes(NGLog.createNGLog("map.cfg.X")));
        assertEquals(List.of(Log.INFO, Log.WARN, Log.ERROR, Log.ERROR), loggedTypes(NGLog.createNGLog("map.cfg.i")));
    }
}
