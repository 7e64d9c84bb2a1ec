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
            // If send throws, the repost below is skipped; PeriodicTask only logs the exception.
            this.stat.send(1);
            StatService.postDelayedTask(this, StatService.getLowPriorityInterval(this.stat));
        }
    }
}
