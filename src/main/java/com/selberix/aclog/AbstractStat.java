/*
 * Lets StatService ask a stat how often to flush and to send each priority, and call it when those
 * times come.
 */
package com.selberix.aclog;

/**
 * Callbacks that StatService runs for a registered stat. Intervals are in milliseconds; StatService
 * raises them to its floors.
 */
public interface AbstractStat {
    void flush();

    void send(int priority);

    int logFlushInterval();

    int highPrioritySendInterval();

    int lowPrioritySendInterval();
}
