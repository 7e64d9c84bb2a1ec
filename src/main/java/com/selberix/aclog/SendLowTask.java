/*
 * Sends its stat's priority 1 data while the stat stays registered, then reschedules itself with
 * the low-priority interval, which is at least 120000 ms.
 */
package com.selberix.aclog;

final class SendLowTask
        extends PeriodicTask {
    private AbstractStat stat;

    SendLowTask(AbstractStat stat) {
        this.stat = stat;
    }

    @Override
    protected final void execute() {
        if (StatService.isRegistered(this.stat)) {
            // Reposts even if send throws; PeriodicTask logs the exception.
            try {
                this.stat.send(1);
            } finally {
                StatService.postDelayedTask(this, StatService.getLowPriorityInterval(this.stat));
            }
        }
    }
}
