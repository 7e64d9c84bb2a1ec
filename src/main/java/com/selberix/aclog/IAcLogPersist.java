/*
 * Is the store the uploader reads from: rows come out by priority through fetch and go by id once
 * a batch is accepted.
 */
package com.selberix.aclog;

import java.util.Collection;
import java.util.Map;

/**
 * Stores log strings by priority and insert time. fetch maps row ids to log strings, and those ids
 * are what remove(Collection) takes.
 */
public interface IAcLogPersist {
    void add(long insertTime, int priority, String log);

    void add(long insertTime, int priority, Collection logs);

    void close();

    byte[] decrypt(byte[] content);

    byte[] encrypt(byte[] content);

    Map fetch(long expired, int priority);

    Map fetch(long expired, int priority, int size);

    int getCount();

    int limitSize(int limit);

    /**
     * Returns how many rows were deleted; Long.MAX_VALUE, as the tests pass it, deletes every row.
     */
    int remove(long expired);

    int remove(Collection ids);
}
