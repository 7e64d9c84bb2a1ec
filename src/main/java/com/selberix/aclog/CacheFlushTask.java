/*
 * Runnable that hands a fixed list of items to the cache's persistBatch, so a batch can be written
 * on whatever thread runs it.
 */
package com.selberix.aclog;

import java.util.List;

final class CacheFlushTask
        implements Runnable {
    private DefaultAcLogCache cache;
    private List items;

    CacheFlushTask(DefaultAcLogCache cache, List items) {
        this.cache = cache;
        this.items = items;
    }

    @Override
    public final void run() {
        this.cache.persistBatch(this.items);
    }
}
