/*
 * Runs three repeating tasks per registered stat object on one Handler thread: a flush and a send
 * for each of two priorities. startStat must run first, because the other static methods read
 * instance without a null check. registerStat posts the three tasks. Each task reposts itself
 * while its stat stays in the registry. unregisterStat and stopStat end the tasks by removing
 * their pending posts. Methods that read or change the registry lock the class, directly or
 * through their callers.
 */
package com.selberix.aclog;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.selberix.log.NGLog;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

/**
 * 统计服务
 */
public class StatService {
    static final NGLog logger = NGLog.createNGLog(StatService.class.getName());
    private static StatService instance;
    private HandlerThread thread;
    protected Handler mHandler;
    /**
     * Maps each stat object to its PriorityTasks; being a key here is what every task checks
     * before doing its work.
     */
    private Map registry = new Hashtable(2);

    private StatService(Looper looper) {
        if (looper == null){
            // With no looper given the service starts its own thread; getLooper waits until that
            // thread's Looper is ready.
            this.thread = new HandlerThread(getClass().getName());
            this.thread.start();
            looper = this.thread.getLooper();
        }
        this.mHandler = new Handler(looper);
    }

    static synchronized void postDelayedTask(Runnable runnable, long delay){
        // Removing first keeps at most one pending post of each runnable, so a reschedule moves
        // the due time instead of adding a second run.
        instance.mHandler.removeCallbacks(runnable);
        instance.mHandler.postDelayed(runnable, delay);
    }

    static synchronized boolean isRegistered(AbstractStat stat){
        if (instance.registry.containsKey(stat)){
            return true;
        }
        return false;
    }

    static int getFlushInterval(AbstractStat stat){
        if (stat == null){
            return 10000;
        }
        // The stat's own interval can only lengthen the gap: 5000 ms becomes 10000, 15000 stays
        // 15000.
        return Math.max(stat.logFlushInterval(), 10000);
    }

    static int getHighPriorityInterval(AbstractStat stat){
        if (stat == null){
            return 30000;
        }
        // Floor of 30000 ms for priority 2 sends.
        return Math.max(stat.highPrioritySendInterval(), 30000);
    }

    static int getLowPriorityInterval(AbstractStat stat){
        if (stat == null){
            return 120000;
        }
        // Floor of 120000 ms for priority 1 sends.
        return Math.max(stat.lowPrioritySendInterval(), 120000);
    }

    private static PriorityTasks getRegistration(AbstractStat stat){
        if (stat == null)
        {
            // Both failures throw IllegalArgumentException, which the public callers catch and log
            // as a warning.
            throw new IllegalArgumentException("参数错误！");
        }
        PriorityTasks tasks = (PriorityTasks)instance.registry.get(stat);
        if (tasks == null)
        {
            throw new IllegalArgumentException("找不到注册对象！");
        }
        return tasks;
    }

    /**
     * 指定的优先级的统计是否正在用统计上传任务， 注意统计对象必需先注册才能使用
     * @param priority ： 优先级，具体值见StatPriority里面的定义
     * @param statObject ： 统计对象
     * @return ： 指定的优先级的统计是否正在用统计上传任务
     */
    public static synchronized boolean isRunningPriorityStat(int priority, AbstractStat statObject){
        boolean ret = false;
        try
        {
            PriorityTasks tasks = getRegistration(statObject);
            // Priority 2 maps to the high task and 1 to the low task; any other value, or an
            // unregistered stat, gives false.
            if (priority == 2){
                ret = tasks.highPriorityTask.running;
            }else if (priority == 1){
                ret = tasks.lowPriorityTask.running;
            }
        }
        catch (IllegalArgumentException e)
        {
            logger.w(e.getMessage());
        }
        return ret;
    }

    /**
     * 注册统计上传对象
     * @param stat : 统计上传对象
     */
    public static synchronized void registerStat(AbstractStat stat){
        if (stat == null)
        {
            logger.w("参数错误！");
        }
        else
        {
            // A new stat's tasks first run after one full interval each, not at once; registering
            // the same object twice only logs a warning.
            if (instance.registry.get(stat) == null)
            {
                FlushTask flushTask = new FlushTask(stat);
                SendHighTask highPriorityTask = new SendHighTask(stat);
                SendLowTask lowPriorityTask = new SendLowTask(stat);
                PriorityTasks tasks = new PriorityTasks(flushTask, highPriorityTask, lowPriorityTask);
                instance.registry.put(stat, tasks);
                instance.mHandler.postDelayed(flushTask,getFlushInterval(stat));
                instance.mHandler.postDelayed(highPriorityTask,getHighPriorityInterval(stat));
                instance.mHandler.postDelayed(lowPriorityTask,getLowPriorityInterval(stat));
            }
            else
            {
                logger.w("重复注册相同对象！");
            }
        }
    }

    /**
     * 重置计时器
     * @param priority ： 优先级， 具体值见StatPriority里面的定义
     * @param statObject ： 统计对象
     */
    public static synchronized void resetPriorityStat(int priority, AbstractStat statObject){
        // A running task reposts itself when it finishes, so it is left alone here. An
        // unregistered stat is logged as a warning twice, once by each lookup.
        if (isRunningPriorityStat(priority, statObject))
        {
            logger.w("正在执行！");
        }
        else
            try
            {
                PriorityTasks tasks = getRegistration(statObject);
                if (priority == 2){
                    postDelayedTask(tasks.highPriorityTask, getHighPriorityInterval(statObject));
                }else if (priority == 1){
                    postDelayedTask(tasks.lowPriorityTask,getLowPriorityInterval(statObject));
                }
            }
            catch (IllegalArgumentException e)
            {
                logger.w(e.getMessage());
            }
    }

    /**
     * 启动统计服务，由StatService自己创建任务线程
     * @param appContext
     */
    public static void startStat(Context appContext)
    {
        startStat(appContext, null);
    }

    /**
     * 启动统计服务
     * @param appContext
     * @param looper : 任务执行的线程Looper 当传入null的时候StatService自己创建一个线程
     */
    public static synchronized void startStat(Context appContext, Looper looper)
    {
        // Only the first call creates the service; a looper passed on any later call is ignored.
        if (null == instance)
        {
            instance = new StatService(looper);
        }
    }

    /**
     * 停止统计服务
     */
    public static void stopStat(){
        synchronized (StatService.class) {
            if (instance != null) {
                // Quitting the service's own thread drops all its queued posts at once. A caller's
                // looper cannot be quit, so each stat's posts are removed one by one instead.
                if (instance.thread != null) {
                    instance.thread.quit();
                    instance.thread = null;
                } else {
                    // 先移除所有任务，再清空注册表
                    Collection collection = instance.registry.values();
                    for (PriorityTasks tasks : (Collection<PriorityTasks>) collection) {
                        instance.mHandler.removeCallbacks(tasks.flushTask);
                        instance.mHandler.removeCallbacks(tasks.highPriorityTask);
                        instance.mHandler.removeCallbacks(tasks.lowPriorityTask);
                    }
                    instance.registry.clear();
                }
                // Until startStat runs again, the other static methods would dereference a null
                // instance.
                instance.mHandler = null;
                instance = null;
            }
        }
    }

    /**
     * 删除注册的统计上传对象
     * @param stat : 统计上传对象
     */
    public static synchronized void unregisterStat(AbstractStat stat)
    {
        try
        {
            // Removing the entry also stops a task that is running now, and lets the same object
            // register again.
            PriorityTasks tasks = getRegistration(stat);
            instance.registry.remove(stat);
            instance.mHandler.removeCallbacks(tasks.flushTask);
            instance.mHandler.removeCallbacks(tasks.highPriorityTask);
            instance.mHandler.removeCallbacks(tasks.lowPriorityTask);
        }
        catch (IllegalArgumentException e)
        {
            logger.w(e.getMessage());
        }
    }
}
