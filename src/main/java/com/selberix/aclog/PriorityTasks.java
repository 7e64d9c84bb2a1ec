/*
 * Holds the three tasks created for one registered stat, so StatService can cancel or reschedule
 * them and read their running flags.
 */
package com.selberix.aclog;

final class PriorityTasks {
    PeriodicTask flushTask;
    PeriodicTask highPriorityTask;
    PeriodicTask lowPriorityTask;

    public PriorityTasks(PeriodicTask flushTask, PeriodicTask highPriorityTask, PeriodicTask lowPriorityTask) {
        this.flushTask = flushTask;
        this.highPriorityTask = highPriorityTask;
        this.lowPriorityTask = lowPriorityTask;
    }
}
