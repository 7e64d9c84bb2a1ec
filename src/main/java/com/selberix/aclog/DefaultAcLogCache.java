/*
 * Buffers committed items in memory and writes them to persist in batches. addCache appends an
 * item, and once the buffer reaches mCacheMaxCount (default 20) the full list is swapped out and
 * persisted by a CacheFlushTask, on mPersistExecutor if set and otherwise inline. flush persists
 * whatever is buffered, on the calling thread. persistBatch groups the items' serialized content
 * by priority and makes one persist add call per group.
 */
package com.selberix.aclog;

import com.selberix.log.NGLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * 一篮子打点的打包持久化缓存
 */
public class DefaultAcLogCache implements IAcLogCache {

    protected static final NGLog L = NGLog.createNGLog(DefaultAcLogCache.class.getName());
    protected Executor mPersistExecutor;

    protected final IAcLogPersist mAcLogPersist;

    protected int mCacheMaxCount = 20;
    /**
     * Replaced rather than cleared by swapCaches, so a list handed to a flush task is no longer
     * appended to.
     */
    protected List mCaches = new ArrayList(mCacheMaxCount);

    public DefaultAcLogCache(IAcLogPersist acLogPersist) {
        if (acLogPersist == null) {
            throw new IllegalArgumentException("acLogPersist null");
        }
        this.mAcLogPersist = acLogPersist;
    }

    /**
     * Flush if cache max than mCacheMaxCount
     */
    private void flushIfFull() {
        if (mCaches.size() >= mCacheMaxCount) {
            List caches = swapCaches();
            if (caches != null && !caches.isEmpty()) {
                Runnable task = new CacheFlushTask(this, caches);
                // Without an executor, the batch is persisted on the caller's thread while this
                // cache's lock is held.
                if (mPersistExecutor == null) {
                    task.run();
                } else {
                    mPersistExecutor.execute(task);
                }

            }

        }
    }

    /**
     * 批量存储接口
     *
     * @param list 待缓存的原始数据
     */
    final void persistBatch(List list) {
        if (null == mAcLogPersist) {
            return;
        }
        // 按优先级打包，批量一次性持久化
        Map map = new HashMap();
        // Items with null or empty content are dropped. Three items with priorities 2, 1 and 2
        // give two add calls: one for priority 2 with two contents, and one for priority 1 with
        // one.
        for (AcLogItemBase item : ((List<AcLogItemBase>) list)) {
            String content = item.buildUploadContent();
            if (content != null && !content.isEmpty()) {
                int priority = item.getPriority();
                List arrayList = (List) map.get(priority);
                if (arrayList == null) {
                    arrayList = new ArrayList();
                    map.put(priority, arrayList);
                }
                arrayList.add(content);
            }
        }

        for (Map.Entry<Integer, Collection> entry :
                ((Set<Map.Entry<Integer, Collection>>) map.entrySet())
        ) {
            // The timestamp is read once per group, so groups in one batch may carry different
            // times.
            mAcLogPersist.add(System.currentTimeMillis(), entry.getKey(), entry.getValue());
        }
    }

    private List swapCaches() {
        List list;
        // Callers already hold this monitor, and the reentrant lock lets them enter again.
        synchronized (this) {
            if (mCaches.size() == 0) {
                return null;
            }

            list = mCaches;

            // The fresh list is sized to the current limit, and later adds fill it.
            mCaches = new ArrayList(mCacheMaxCount);
        }

        return list;
    }

    @Override
    public synchronized void addCache(AcLogItemBase item) {
        mCaches.add(item);

        // flush caches
        flushIfFull();
    }

    @Override
    public synchronized void flush() {
        List list = swapCaches();
        if (list == null || list.isEmpty()) {
            return;
        }
        persistBatch(list);

        L.d("aclog#cache#flush size " + list.size());
    }

    public synchronized void setCacheMaxCount(int count) {
        if (count > 0) {
            // Lowering the limit flushes at once if the buffer is already at or above it; for
            // example, setting 10 with 15 items buffered flushes all 15. Zero or negative values
            // are ignored.
            mCacheMaxCount = count;
            flushIfFull();
        }
    }

    public synchronized void setExecutor(Executor executor) {
        mPersistExecutor = executor;
    }
}
