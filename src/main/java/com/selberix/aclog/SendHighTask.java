/*
 * Sends its stat's priority 2 data while the stat stays registered, then reschedules itself with
 * the high-priority interval, which is at least 30000 ms.
 */
package com.selberix.aclog;

final class SendHighTask
        extends PeriodicTask {
    private AbstractStat stat;

    SendHighTask(AbstractStat stat) {
        this.stat = stat;
    }

    @Override
    protected final void execute() {
        if (StatService.isRegistered(this.stat)) {
            // Reposts even if send throws; PeriodicTask logs the exception.
            try {
                this.stat.send(2);
            } finally {
                StatService.postDelayedTask(this, StatService.getHighPriorityInterval(this.stat));
            }
        }
    }
}
