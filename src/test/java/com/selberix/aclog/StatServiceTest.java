/*
 * Drives StatService on Robolectric's paused main looper, moving fake time forward to see when a
 * registered AbstractStat gets flush and send calls. The stat asks for 1-second intervals, yet the
 * asserted timings fit floors of 10 s for flush, 30 s for priority 2 and 120 s for priority 1,
 * each counted from registration. The tests also cover reset, unregister, and calls that throw.
 */
package com.selberix.aclog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class StatServiceTest {
    /**
     * Every callback in the order it ran, matched exactly by the asserts.
     */
    private final List<String> calls = new ArrayList<>();
    /** Calls that throw once, after they are recorded. */
    private final Set<String> throwOnce = new HashSet<>();
    /**
     * When set, flush unregisters the stat from inside its own running task.
     */
    private boolean unregisterOnFlush;

    /** Asks for intervals below every floor; records each call and whether its task was running. */
    private final AbstractStat stat = new AbstractStat() {
        public void flush() {
            record("flush");
            if (unregisterOnFlush) {
                StatService.unregisterStat(this);
            }
        }

        public void send(int priority) {
            // The suffix records whether the service reports this priority's task as running
            // during the call itself.
            record("send" + priority + (StatService.isRunningPriorityStat(priority, this) ? " running" : ""));
        }

        public int logFlushInterval() {
            return 1;
        }

        public int highPrioritySendInterval() {
            return 1;
        }

        public int lowPrioritySendInterval() {
            return 1;
        }
    };

    @Before
    public void setUp() {
        // startStat ties the service to the main looper, which runs only while advance idles it;
        // stopStat undoes this after each test.
        StatService.startStat(RuntimeEnvironment.getApplication(), Looper.getMainLooper());
    }

    @After
    public void tearDown() {
        StatService.stopStat();
    }

    private void record(String call) {
        calls.add(call);
        // Set.remove is true only on the first match, so each listed call throws once and later
        // runs don't.
        if (throwOnce.remove(call)) {
            throw new IllegalStateException(call);
        }
    }

    private void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private long count(String call) {
        return calls.stream().filter(call::equals).count();
    }

    @Test
    public void registeredStatRunsAtItsFlooredIntervalsEvenAfterAThrow() {
        // Trace: the flush at 10 throws; by 30 there are flushes at 10, 20 and 30 and a send2 that
        // throws; by 120 there are twelve flushes, send2 at 30, 60, 90 and 120, and send1 once at
        // 120.
        throwOnce.addAll(List.of("flush", "send2 running", "send1 running"));
        StatService.registerStat(stat);
        advance(9);
        assertEquals(List.of(), calls);
        advance(1);
        assertEquals(List.of("flush"), calls);
        advance(20);
        assertEquals(3, count("flush"));
        assertEquals(1, count("send2 running"));
        // Once send has returned, the task is no longer reported running.
        assertFalse(StatService.isRunningPriorityStat(2, stat));
        advance(90);
        assertEquals(12, count("flush"));
        assertEquals(4, count("send2 running"));
        assertEquals(1, count("send1 running"));
    }

    @Test
    public void resetPostponesAndUnregisterStopsTheTasksUntilRegisteredAgain() {
        StatService.registerStat(stat);
        advance(20);
        // At t=20 the reset moves the priority-2 send from 30 to a full 30 s later, 50: none by
        // 49, one at 50.
        StatService.resetPriorityStat(2, stat);
        advance(29);
        assertFalse(calls.contains("send2 running"));
        advance(1);
        assertEquals(1, count("send2 running"));

        StatService.unregisterStat(stat);
        calls.clear();
        advance(300);
        assertEquals(List.of(), calls);
        // Registering again starts the tasks anew, and a task that is running stops when its stat
        // is unregistered.
        StatService.registerStat(stat);
        // Registered again at 350, the first flush at 360 unregisters, so no later flush or send
        // runs.
        unregisterOnFlush = true;
        advance(300);
        assertEquals(List.of("flush"), calls);
    }

    @Test
    public void unknownStatsAndPrioritiesAreRefused() {
        // Before registration the query is false and reset is ignored without throwing; priority 3
        // stays unknown after registering, and only the flush at 10 s runs.
        assertFalse(StatService.isRunningPriorityStat(2, stat));
        StatService.resetPriorityStat(2, stat);
        StatService.registerStat(stat);
        assertFalse(StatService.isRunningPriorityStat(3, stat));
        advance(10);
        assertEquals(List.of("flush"), calls);
    }
}
