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
            // If send throws, the repost below is skipped; PeriodicTask only logs the exception.
            this.stat.send(2);
            StatService.postDelayedTask(this, StatService.getHighPriorityInterval(this.stat));
        }
    }
}
