/*
 * addCache buffers one item; flush moves every buffered item into the store.
 */
package com.selberix.aclog;

/**
 * Holds committed items until they are flushed into the persist store.
 */
public interface IAcLogCache {
    void addCache(AcLogItemBase item);

    void flush();
}
