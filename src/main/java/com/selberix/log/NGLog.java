/*
 * Routes logging calls to android.util.Log through one shared NGLog per level, filtered by a
 * numeric threshold: TRACE 1, DEBUG 2, INFO 4, WARN 8, ERROR 16, FATAL 32, with 255 meaning
 * silent. loadConfig fills a static tag-to-level map, and createNGLog resolves a class name
 * against it, by exact match and then longest prefix, returning the matching holder's logger. A
 * message prints when its method's level is at least the logger's threshold, tagged with the
 * calling class, method and line. Config must be loaded before a logger is created, since each
 * logger's level is fixed.
 */
package com.selberix.log;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NGLog {

    /**
     * 根据日志配置返回日志级别字符串
     * 获取日志对象的日志级别时使用最精确匹配原则：
     * 参见 {@link NGLog#loadConfig(String)} 文档。
     *
     * @param tag 日志标签
     * @return 日志级别字符串
     */
    private static String resolveConfigLevel(String tag) {
        // Locks the same map that both loadConfig forms write under, so a lookup never runs during
        // an insert.
        synchronized (configMap) {
            // 精确匹配
            String level = configMap.get(tag);
            if (!TextUtils.isEmpty(level)) {
                return level;
            }

            // The longest key that is a prefix of tag wins: with com.a=INFO and com.a.b=DEBUG, tag
            // com.a.b.C resolves to DEBUG.
            String matchedKey = "";
            // 最长前缀匹配
            Iterator<Map.Entry<String, String>> iterator = configMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                String key = entry.getKey();
                String value = entry.getValue();
                if (tag.startsWith(key)) {
                    if (key.length() > matchedKey.length()) {
                        matchedKey = key;
                        level = value;
                    }
                }
            }

            // Null when no key matches, since level still holds the failed exact lookup's result;
            // loadConfig never stores empty keys or values.
            return level;
        }
    }

    /**
     * 获取日志调用点
     *
     * @return 打印日志调用处
     */
    private static String getCallerTag() {
        // Index 4 skips the stack-walking frames, this method and the single logging method that
        // called it, landing on the code that called the logger; any extra wrapper layer shifts
        // it.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[4];
        String tag = caller.getClassName();
        return tag.substring(tag.lastIndexOf('.') + 1) + "." + caller.getMethodName() + '#' + caller.getLineNumber();
    }

    /**
     * 根据类全名（包含包名）创建日志对象,不支持动态更新
     *
     * @param name 类全名
     * @return 日志对象
     */
    public static NGLog createNGLog(String name) {
        String strLevel = resolveConfigLevel(name);
        // Unset or unrecognized levels, compared after toUpperCase, fall back to this silent
        // default logger.
        NGLog logger = DefaultLogHolder.logger;
        if (!TextUtils.isEmpty(strLevel)) {
            strLevel = strLevel.toUpperCase();
            if (strLevel.equals("TRACE")) {
                // A holder class's static initializer runs on its first access, so each level's
                // logger is built once and shared by every caller given that level.
                logger = TraceLogHolder.logger;
            } else if (strLevel.equals("DEBUG")) {
                logger = DebugLogHolder.logger;
            } else if (strLevel.equals("INFO")) {
                logger = InfoLogHolder.logger;
            } else if (strLevel.equals("WARN")) {
                logger = WarnLogHolder.logger;
            } else if (strLevel.equals("ERROR")) {
                logger = ErrorLogHolder.logger;
            } else if (strLevel.equals("FATAL")) {
                logger = FatalLogHolder.logger;
            }
        }
        return logger;
    }

    /**
     * 根据类全名（包含包名）判断是否 DEBUG日志开关打开
     *
     * @param name 类全名
     */
    public static boolean isDebug(String name) {
        String strLevel = resolveConfigLevel(name);
        // Reads the config on each call, so unlike a logger from createNGLog it reflects later
        // loadConfig calls.
        return ("DEBUG".equalsIgnoreCase(strLevel) || "TRACE".equalsIgnoreCase(strLevel));
    }

    /**
     * 加载/重新加载日志配置
     * 配置文件每行格式为：
     * <pre>
     *  tag=level
     *  tag 为类全名（包括包名）或其前缀
     *  level 的值只能为： TRACE，DEBUG，INFO，WARN，ERROR，FATAL
     * </pre>
     * 以 # 开头的行为注释行。
     * 各日志级别从低到高排列如下：
     * <ul>
     * <li> TRACE </li>
     * <li> DEBUG </li>
     * <li> INFO </li>
     * <li> WARN </li>
     * <li> ERROR </li>
     * <li> FATAL </li>
     * </ul>
     *
     * 获取日志对象的日志级别时使用最精确匹配原则：
     * <ul>
     * <li> 配置中有与类全名完全相同的 tag 时，使用该条配置。</li>
     * <li> 否则在类全名以其 tag 为前缀的配置中使用 tag 最长的一条。</li>
     * <li> 都没有时使用默认日志对象，其级别高于 FATAL，不输出任何日志。</li>
     * </ul>
     *
     * @param configFilePath 日志配置文件路径
     * @return true：成功；  false：失败
     */
    public static boolean loadConfig(String configFilePath) {
        if (TextUtils.isEmpty(configFilePath)) {
            return false;
        }
        // File
        {
            File f = new File(configFilePath);
            // A missing path or a directory fails before any entry is read.
            if (!f.exists() || !f.isFile()) {
                return false;
            }
        }

        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(configFilePath));
            String str;
            while ((str = br.readLine()) != null) {
                str = str.trim();
                // 跳过以 # 开头的注释行
                if (str.startsWith("#")) {
                    continue;
                }

                // Lines without '=' are skipped; the first '=' splits, so "a=b=c" maps a to "b=c".
                int i = str.indexOf('=');
                if (i == -1) {
                    continue;
                }

                String k = str.substring(0, i).trim();
                String v = str.substring(i + 1).trim();

                // Blank keys or values are dropped, e.g. "com.x=" adds nothing.
                if (!TextUtils.isEmpty(k) && !TextUtils.isEmpty(v)) {
                    synchronized (configMap) {
                        // Entries are only added, never removed, so a reload overrides matching
                        // tags and keeps all others.
                        configMap.put(k, v);
                    }
                }
            }

            // True once the whole file is read, even if it held no valid entries.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * 加载/重新加载日志配置
     * 各日志级别及匹配原则参见 {@link NGLog#loadConfig(String)} 文档。
     *
     * @param config 配置，参见 {@link NGLog#loadConfig(String)} map中数据格式
     * @return true：成功；  false：失败
     */
    public static boolean loadConfig(Map<String, String> config) {
        // Null or empty maps return false and change nothing; a null key or value inside throws on
        // trim.
        if (config == null || config.isEmpty()) {
            return false;
        }

        Iterator<Map.Entry<String, String>> iterator = config.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String k = entry.getKey().trim();
            String v = entry.getValue().trim();
            if (!TextUtils.isEmpty(k) && !TextUtils.isEmpty(v)) {
                synchronized (configMap) {
                    configMap.put(k, v);
                }
            }
        }
        // Unlike the file form, true whenever the map is non-empty, even if every entry was
        // skipped.
        return true;
    }

    // check level
    private boolean isLevelEnabled(
            int logLevel) {
        // Larger numbers are more severe: with a threshold of 8 (WARN), w, e and f print while d,
        // i, t and v do not.
        return logLevel >= this.level;
    }

    // format log
    private static String formatMessage(
            String format,
            Object... obj) {
        // A null format prints as empty; without args the text is used as is, so a lone '%' never
        // reaches String.format.
        if (format == null) {
            return "";
        }
        if (obj == null || obj.length <= 0) {
            return format;
        }
        try {
            return String.format(format, obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return format;
    }

    /**
     * 打印 DEBUG 日志
     *
     * @param message 消息
     */
    public void d(
            String message,
            Object... args) {
        if (isLevelEnabled(2)) {
            message = formatMessage(message, args);
            // getCallerTag must be called straight from this method for its fixed stack depth to
            // name the caller.
            Log.d(NGLog.getCallerTag(), message);
        }
    }

    /**
     * dump 当前栈
     *
     * @return 栈信息
     */
    public String dumpCurrentTrace() {
        StackTraceElement[] arr;
        Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
        // Frames 0 to 3 are skipped; the rest are written one per line as "at <frame>".
        arr = map.get(Thread.currentThread());
        if (arr != null) {
            StringBuilder sb = new StringBuilder();
            int i = 0;
            for (StackTraceElement stackTraceElement : arr) {
                if (i >= 4) {
                    sb.append("at ").append(stackTraceElement.toString()).append('\n');
                }
                ++i;
            }
            return sb.toString();
        }
        // Empty when the stack map has no entry for the current thread.
        return "";
    }

    /**
     * 打印 ERROR 日志
     *
     * @param message 消息
     */
    public void e(
            String message,
            Object... args) {
        if (isLevelEnabled(16)) {
            message = formatMessage(message, args);
            Log.e(NGLog.getCallerTag(), message);
        }
    }

    /**
     * 打印 ERROR 日志
     *
     * @param e 异常对象
     */
    public void e(
            Throwable e) {
        if (isLevelEnabled(16)) {
            Log.e(NGLog.getCallerTag(), "Throwable:", e);
        }
    }

    /**
     * 打印 FATAL 日志
     *
     * @param message 消息
     */
    public void f(
            String message,
            Object... args) {
        if (isLevelEnabled(32)) {
            message = formatMessage(message, args);
            // FATAL messages go out at Android's error priority through Log.e; only the threshold
            // of 32 sets them apart from e.
            Log.e(NGLog.getCallerTag(), message);
        }
    }

    /**
     * 打印 INFO 日志
     *
     * @param message 消息
     */
    public void i(
            String message,
            Object... args) {
        if (isLevelEnabled(4)) {
            message = formatMessage(message, args);
            Log.i(NGLog.getCallerTag(), message);
        }
    }

    /**
     * 检测 DEBUG 日志开关是否打开
     */
    public boolean isDebug() {
        // True for TRACE (1) and DEBUG (2) loggers, matching what the static isDebug decides by
        // name.
        return level <= 2;
    }

    /**
     * 打印 TRACE 日志，以 VERBOSE 级别输出
     *
     * @param message 消息
     */
    public void t(
            String message, Object... args) {
        if (isLevelEnabled(1)) {
            message = formatMessage(message, args);
            Log.v(NGLog.getCallerTag(), message);
        }
    }

    /**
     * 打印当前调用栈
     *
     * @param message 消息
     */
    public void trace(
            String message) {
        // Gated at DEBUG (2), though the output is written at VERBOSE.
        if (!isLevelEnabled(2)) {
            return;
        }

        StackTraceElement[] arr = Thread.getAllStackTraces().get(Thread.currentThread());
        if (arr != null) {
            // The tag here is the full class name at index 4 of this stack, not the short form
            // getCallerTag builds.
            String tag = arr[4].getClassName();
            StringBuilder sb = new StringBuilder();
            sb.append("#StackTrace of : ").append(message).append('\n');

            int i = 0;
            for (StackTraceElement stackTraceElement : arr) {
                if (i++ >= 4) {
                    sb.append("at ").append(stackTraceElement.toString()).append('\n');
                }

            }

            Log.v(tag, sb.toString());
        }
    }

    /**
     * 打印 VERBOSE 日志
     *
     * @param message 消息
     * @param obj     消息参数
     */
    public void v(
            String message,
            Object... obj) {
        if (isLevelEnabled(1)) {
            message = formatMessage(message, obj);
            Log.v(NGLog.getCallerTag(), message);
        }
    }

    /**
     * 打印 WARN 日志
     *
     * @param message 消息
     */
    public void w(
            String message,
            Object... args) {
        if (isLevelEnabled(8)) {
            message = formatMessage(message, args);
            Log.w(NGLog.getCallerTag(), message);
        }
    }

    /**
     * 打印 WARN 日志
     *
     * @param e 异常
     */
    public void w(
            Throwable e) {
        if (isLevelEnabled(8)) {
            Log.w(NGLog.getCallerTag(), "Throwable:", e);
        }
    }

    /**
     * Threshold compared by isLevelEnabled; each holder passes its own, from 1 (TRACE) to 255
     * (silent).
     */
    private int level = 0;

    // 日志配置信息
    private final static Map<String, String> configMap = new HashMap<String, String>();

    /**
     * Called by the holder classes, one per level; each construction writes a debug line with its
     * level.
     */
    protected NGLog(
            int level) {
        this.level = level;
        Log.d("NGLog", "new NGLog level=" + level);
    }
}
