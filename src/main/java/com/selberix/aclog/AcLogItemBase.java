/*
 * Base for log items: holds the owning AcLog, a content map and the reserved-key set shared by
 * every subclass. commit runs beforeCommit, then hands the item to the AcLog's cache. Subclasses
 * supply appendPublicParams and buildUploadContent and may override getPriority.
 */
package com.selberix.aclog;

import com.selberix.log.NGLog;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * @see AcLogItem
 */
public abstract class AcLogItemBase {

    protected static final NGLog L = NGLog.createNGLog(AcLogItemBase.class.getName());
    /**
     * Static and shared by all subclasses; it is filled by their static initializers.
     */
    protected static final HashSet reservedWords = new HashSet(10);

    /**
     * Set only by persistWhenUploadFailed, and nothing clears it again.
     */
    protected boolean mPersistWhenUploadFailed;

    protected final Map mContentData = new ConcurrentHashMap();

    protected AcLog mAcLog = null;

    public AcLogItemBase(AcLog acLog) {
        // The assert runs only when assertions are enabled; otherwise a null AcLog is accepted and
        // commit stores nothing.
        assert acLog != null;
        this.mAcLog = acLog;
    }

    public Object add(String key, int value) {
        return this.add(key, String.valueOf(value));
    }

    public Object add(String key, String value) {
        // Reserved keys are ignored here, and a null value is stored as "" by addDirectly.
        return isReservedKey(key) ? this : this.addDirectly(key, value);
    }

    public Object add(String key, boolean value) {
        // true is stored as "1" and false as "0".
        return this.add(key, value ? 1 : 0);
    }

    public Object add(Map map) {
        if (map != null) {
            Set<Map.Entry> entries = ((Set<Map.Entry>) map.entrySet());
            for (Map.Entry entry :
                    entries) {
                // The map's keys and values must be Strings, or the cast fails.
                this.add((String) entry.getKey(), (String) entry.getValue());
            }
        }
        return this;
    }

    protected Object addDirectly(String key, String value) {
        if (value == null) {
            value = "";
        }

        this.mContentData.put(key, value);

        return this;
    }

    protected abstract void appendPublicParams();

    public void commit() {
        // Public params are computed at commit time, not at creation, and before the item enters
        // the cache.
        beforeCommit();
        if (this.mAcLog != null) {
            IAcLogCache cache = mAcLog.getAcLogCache();
            if (cache != null) {
                cache.addCache(this);
            }
        }
    }

    protected void beforeCommit() {
        print();

        this.appendPublicParams();

        this.checkLength();
    }

    protected void checkLength() {
    }

    // 发送内容
    protected abstract String buildUploadContent();

    protected void print() {
    }

    /**
     * The default priority is 2; AcLogItem lowers it to 1 for items without ac_lt.
     */
    protected int getPriority() {
        return 2;
    }

    protected boolean isReservedKey(String key) {
        return reservedWords.contains(key);
    }

    public boolean persistDirectlyWhenUploadFailed() {
        return this.mPersistWhenUploadFailed;
    }

    public Object persistWhenUploadFailed() {
        this.mPersistWhenUploadFailed = true;

        // 此处特别说明，为链式调用
        return this;
    }
}
