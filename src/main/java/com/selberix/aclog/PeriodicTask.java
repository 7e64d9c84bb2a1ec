/*
 * Base for the repeating tasks. run sets the volatile running flag around execute, which
 * StatService reads from other threads, and logs any Exception as a warning instead of passing it
 * on.
 */
package com.selberix.aclog;

abstract class PeriodicTask
        implements Runnable {
    volatile boolean running = false;

    protected abstract void execute();

    @Override
    public void run() {
        this.running = true;
        try {
            execute();
        } catch (Exception e) {
            StatService.logger.w(e);
        } finally {
            this.running = false;
        }
    }
}
