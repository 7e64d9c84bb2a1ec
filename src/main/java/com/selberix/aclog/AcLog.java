/*
 * Collects activity log items, buffers them through the cache, stores them through persist and
 * sends batches through report. Items created by newAcLogItem are committed into the cache, and
 * triggerPersist or onStop flushes the cache into persist. upload fetches at most
 * uploadLogOnceLimitCount stored logs and hands them to report along with a LogUploadListener
 * bound to this instance and the fetched map. The uploadAsync overloads run on an executor that
 * must first be set with setUploadAsyncExecutor. The setters accept only values inside fixed
 * ranges and ignore all others.
 */
package com.selberix.aclog;

import android.os.Process;
import android.text.TextUtils;

import com.selberix.log.NGLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class AcLog {

    private final IAcLogCache cache;

    /**
     * Package-private, unlike the other collaborators, so classes in this package can reach
     * persist directly.
     */
    final IAcLogPersist persist;

    private final IAcLogReport report;

    /**
     * Optional: the constructor accepts null here, and AcLogItem then skips appending extra keys.
     */
    private final IAcLogAppender appender;

    /**
     * 活动组名称id
     */
    private long acGroupId = 0;

    /**
     * 数据过期毫秒
     */
    private long logExpiredTimeMillis = TIME_WEEK_MILLIS;

    /**
     * 持久化最大条数
     */
    private int persistLogLimitCount = 10000;

    /**
     * 上传最大条数
     */
    private int uploadLogOnceLimitCount = 40;

    static final NGLog LOG = NGLog.createNGLog(AcLog.class.getName());

    public static final int TIME_SECOND_MILLIS = 1000;
    public static final int TIME_MINUTE_MILLIS = 60 * TIME_SECOND_MILLIS;
    public static final int TIME_HOUR_MILLIS = 60 * TIME_MINUTE_MILLIS;
    /**
     * 86,400,000 ms. Seven days, TIME_WEEK_MILLIS and the default expiry, is 604,800,000, which
     * still fits in an int.
     */
    public static final int TIME_DAY_MILLIS = 24 * TIME_HOUR_MILLIS;
    public static final int TIME_WEEK_MILLIS = 7 * TIME_DAY_MILLIS;
    public static final String VERSION = "0.1.0";
    public static final String BUILD = "200803160136";

    public AcLog(IAcLogCache cache, IAcLogPersist persist,
                 IAcLogReport report, IAcLogAppender appender) {
        // The cache, persist and report objects are required, but the appender is not checked.
        if (cache == null || persist == null || report == null) throw new IllegalArgumentException("parameter error");

        this.cache = cache;
        this.persist = persist;
        this.report = report;
        this.appender = appender;
    }

    /**
     * Stays null until setUploadAsyncExecutor is called; until then, uploadAsync requests are
     * dropped with a warning.
     */
    private Executor uploadExecutor;

    public long getAcGroupId() {
        return acGroupId;
    }

    public IAcLogAppender getAcLogAppender() {
        return appender;
    }

    public IAcLogCache getAcLogCache() {
        return cache;
    }

    public IAcLogPersist getAcLogPersist() {
        return persist;
    }

    public IAcLogReport getAcLogReport() {
        return report;
    }

    /**
     * Created lazily by the first setNestFragment call, so getNestFragment returns null for every
     * key before that.
     */
    private Map nestFragments;

    public String getNestFragment(String key) {
        if (nestFragments != null) {
            return (String) nestFragments.get(key);
        } else {
            return null;
        }
    }

    public AcLogItem newAcLogItem(String action) {
        return AcLogItem.create(this, action);
    }

    public void onStop() {
        triggerPersist();
    }

    public void setAcGroupId(long acGroupId) {
        this.acGroupId = acGroupId;
    }

    public void setLogExpiredTimeMillis(long logExpiredTimeMillis) {
        // Only values strictly above one day are kept, so 86,400,000 is ignored and 86,400,001 is
        // accepted. An accepted value prunes stored logs at once with the new cutoff.
        if (logExpiredTimeMillis > TIME_DAY_MILLIS) {
            this.logExpiredTimeMillis = logExpiredTimeMillis;
            triggerRemoveExpires();
        }
    }


    public void setNestFragment(String key, String fragment) {
        if (nestFragments == null) {
            nestFragments = new HashMap();
        }

        if (fragment != null) {
            nestFragments.put(key, fragment);
        } else {
            nestFragments.remove(key);
        }
    }

    public void setPersistLogLimitCount(int limitCount) {
        // The accepted range is 101 to 10000, so 100 is ignored. An accepted value is also pushed
        // to persist immediately.
        if (100 < limitCount && limitCount <= 10000) {
            this.persistLogLimitCount = limitCount;
            this.persist.limitSize(persistLogLimitCount);
        }
    }

    public void setUploadAsyncExecutor(Executor executor) {
        this.uploadExecutor = executor;
    }

    public void setUploadLogOnceLimitCount(int uploadLogOnceLimitCount) {
        // The accepted range is 11 to 100; out-of-range values leave the default of 40.
        if (10 < uploadLogOnceLimitCount && uploadLogOnceLimitCount <= 100) {
            this.uploadLogOnceLimitCount = uploadLogOnceLimitCount;
        }
    }

    public void triggerPersist() {
        final long start = System.currentTimeMillis();
        try {
            // Flush errors are logged and swallowed, so onStop never throws from here and the
            // timing line still prints.
            this.cache.flush();
        } catch (Throwable t) {
            LOG.e(t);
        }
        LOG.d("aclog#persist#triggerPersist complete time:" + (System.currentTimeMillis() - start) + " pid:" + Process.myPid());
    }

    public void triggerRemoveExpires() {
        if (persist != null) {
            // The cutoff is now minus the expiry. With the default week and now =
            // 1,000,000,000,000, the cutoff is 999,395,200,000.
            persist.remove(System.currentTimeMillis() - logExpiredTimeMillis);
        }
    }


    public void upload(int uploadType) {
        // The persist size limit is reapplied before every fetch.
        persist.limitSize(persistLogLimitCount);
        final long start = System.currentTimeMillis();
        // The fetch uses the current time, the upload type and the per-upload cap. Nothing is
        // reported when the result is null or empty, and only the map's values are sent.
        Map logs = persist.fetch(start, uploadType, uploadLogOnceLimitCount);
        if (logs != null && !logs.isEmpty()) {
            if (LOG.isDebug()) {
                LOG.d("aclog#upload#upload log count=" + logs.size());
            }
            this.report.upload(logs.values(), new LogUploadListener(this, logs));
        }
    }

    public void uploadAsync(final int uploadType) {
        runOnUploadExecutor(new LogUploadTask(this, uploadType));
    }

    public void uploadAsync(final AcLogItemBase item) {
        if (null == item) {
            return;
        }
        runOnUploadExecutor(new ItemUploadTask(this, item));
    }

    /**
     * Without an executor, the task is dropped rather than run on the caller's thread.
     */
    private void runOnUploadExecutor(Runnable command) {
        if (uploadExecutor != null) {
            uploadExecutor.execute(command);
        } else {
            LOG.w("uploadExecutor == null");
        }
    }

    /**
     * 增加PV记录
     *
     * @param pageName
     */
    public void addPVLog(String pageName) {
        // A null or empty name records nothing. The page is pushed onto the path queue only after
        // commit, so this pageview's from fields come from the pages visited before it.
        if (!TextUtils.isEmpty(pageName)) {
            this.newAcLogItem("pageview").addType(pageName).addLt().commit();
            AcLogPathQueue.getInstance().addFrom(pageName);
        }
    }
}
