/*
 * Connects the logger to StatService's periodic callbacks. flush persists through XDataLog. send
 * calls acLog.upload directly, so it skips XDataLog.upload's running-stat check. The three methods
 * return the interval values.
 */
package com.alrato.adapter;

import com.selberix.aclog.AbstractStat;

final class AcLogStat implements AbstractStat {
    @Override
    public final void flush() {
        XDataLog.triggerPersist();
    }

    @Override
    public final void send(int priority) {
        XDataLog.acLog.upload(priority);
    }

    @Override
    public final int logFlushInterval() {
        return 10000;
    }

    @Override
    public final int highPrioritySendInterval() {
        return 30000;
    }

    @Override
    public final int lowPrioritySendInterval() {
        return 120000;
    }
}
