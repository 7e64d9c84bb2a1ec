/*
 * Flushes its stat at a set interval, rescheduling itself after every attempt while the stat stays
 * registered, with a gap of at least 10000 ms.
 */
package com.selberix.aclog;

final class FlushTask
        extends PeriodicTask {
    private AbstractStat stat;

    FlushTask(AbstractStat stat) {
        this.stat = stat;
    }

    @Override
    protected final void execute() {
        if (StatService.isRegistered(this.stat)) {
            try {
                this.stat.flush();
            } finally {
                StatService.postDelayedTask(this, StatService.getFlushInterval(this.stat));
            }
        }
    }
}
