/*
 * Holds no state and cannot be instantiated; getPriorities is the one place listing both priority
 * values.
 */
package com.selberix.aclog;

/**
 * Priorities of stored logs: 1 is low (plain items), 2 is high (LT items).
 */
public final class StatPriority {
    private StatPriority() {
    }

    /**
     * A new array on every call, since callers sort it in place.
     */
    public static int[] getPriorities() {
        return new int[]{1, 2};
    }
}
