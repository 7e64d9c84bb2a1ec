/*
 * A static facade around one AcLog instance, which init builds and destroy clears. It gives the
 * app access to settings, log items, persistence and uploads. init connects a DAO-backed cache, a
 * report sender and an appender to AcLog. It then starts StatService and registers an AcLogStat
 * callback, whose periodic flush and send calls come back to this logger. The other methods use
 * acLog with no null check, so init must run before them and must not be skipped after destroy.
 */
package com.alrato.adapter;

import android.content.Context;

import com.selberix.aclog.AbstractStat;
import com.selberix.aclog.AcLog;
import com.selberix.aclog.AcLogItem;
import com.selberix.aclog.DefaultAcLogCache;
import com.selberix.aclog.DefaultAcLogDao;
import com.selberix.aclog.IAcLogAppender;
import com.selberix.aclog.IAcLogCache;
import com.selberix.aclog.IAcLogPersist;
import com.selberix.aclog.IAcLogReport;
import com.selberix.aclog.StatService;

import java.util.concurrent.Executors;

public class XDataLog {
    /**
     * All values are in milliseconds. The largest, TIME_WEEK_MILLIS, is 7 × 86,400,000 =
     * 604,800,000, which still fits in an int.
     */
    public static final int TIME_SECOND_MILLIS = 1000;
    public static final int TIME_MINUTE_MILLIS = 60 * TIME_SECOND_MILLIS;
    public static final int TIME_HOUR_MILLIS = 60 * TIME_MINUTE_MILLIS;
    public static final int TIME_DAY_MILLIS = 24 * TIME_HOUR_MILLIS;
    public static final int TIME_WEEK_MILLIS = 7 * TIME_DAY_MILLIS;
    /**
     * Package-visible so that AcLogStat can upload through it. It is null before init and after
     * destroy.
     */
    static AcLog acLog;
    /**
     * Kept so that destroy and the upload checks use the same callback instance that init
     * registered.
     */
    private static AbstractStat statCallback;

    /**
     * Runs only while acLog is null, so repeated calls keep the first context, app key and secret.
     * DefaultAcLogDao backs the cache and also serves as the persist store.
     */
    public static synchronized void init(Context context, String appKey, String secret) {
        if (acLog == null) {
            DefaultAcLogDao acLogDao = new DefaultAcLogDao(context);
            DefaultAcLogCache logCache = new DefaultAcLogCache(acLogDao);
            IAcLogReport logReport = new AcLogReport(context, appKey, secret);
            acLog = new AcLog(logCache, acLogDao, logReport, new AcLogAppender(context));
            StatService.startStat(context);
            statCallback = new AcLogStat();
            // uploadAsync hands work to this executor, and a single thread runs those uploads one
            // at a time.
            acLog.setUploadAsyncExecutor(Executors.newSingleThreadExecutor());
            StatService.registerStat(statCallback);
        }
    }

    public static void setAcGroupId(long acGroupId) {
        acLog.setAcGroupId(acGroupId);
    }

    public static long getAcGroupId() {
        return acLog.getAcGroupId();
    }

    public static void setPersistLogLimitCount(int count) {
        acLog.setPersistLogLimitCount(count);
    }

    public static void setUploadLogOnceLimitCount(int count) {
        acLog.setUploadLogOnceLimitCount(count);
    }

    public static void setLogExpiredTimeMillis(long millis) {
        acLog.setLogExpiredTimeMillis(millis);
    }

    public static AcLogItem newAcLogItem(String page) {
        return acLog.newAcLogItem(page);
    }

    public static void triggerPersist() {
        acLog.triggerPersist();
    }

    public static void addPVLog(String page) {
        acLog.addPVLog(page);
    }

    /**
     * Closes the persist store, unregisters the callback, then nulls acLog, so a later init passes
     * its null check and builds a fresh AcLog.
     */
    public static synchronized void destroy() {
        if (acLog != null) {
            acLog.getAcLogPersist().close();
            StatService.unregisterStat(statCallback);
            acLog = null;
            StatService.stopStat();
        }
    }

    public static IAcLogCache getAcLogCache() {
        return acLog.getAcLogCache();
    }

    public static IAcLogPersist getAcLogPersist() {
        return acLog.getAcLogPersist();
    }

    public static IAcLogReport getAcLogReport() {
        return acLog.getAcLogReport();
    }

    public static IAcLogAppender getAcAppender() {
        return acLog.getAcLogAppender();
    }

    public static void upload(int priority){
        // Does nothing while StatService reports this priority's stat as running for the callback.
        // Otherwise it resets that stat and uploads on the calling thread.
        if(!StatService.isRunningPriorityStat(priority,statCallback)){
            StatService.resetPriorityStat(priority,statCallback);
            acLog.upload(priority);
        }
    }

    /**
     * Uses the same check as upload, but the work runs on the executor set in init.
     */
    public static void uploadAsync(int priority){
        if(!StatService.isRunningPriorityStat(priority,statCallback)){
            StatService.resetPriorityStat(priority,statCallback);
            acLog.uploadAsync(priority);
        }

    }

}
