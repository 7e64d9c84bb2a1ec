/*
 * Gathers a fixed set of app and device attributes into one static map and hands them by key to
 * the log library through IAcLogAppender. The first constructor call fills the shared map under a
 * class lock, using the given Context for package name, display size and identifiers; later
 * instances reuse that map untouched. appenderKeySets lists the thirteen keys, and
 * getAppenderValue looks each one up.
 */
package com.alrato.adapter;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.selberix.aclog.IAcLogAppender;
import com.alrato.storage.ShareDataManager;
import com.ut.device.UTDevice;

import java.util.HashMap;
import java.util.Map;

public class AcLogAppender implements IAcLogAppender {

    /**
     * Shared by all instances and never cleared, so its values always come from the Context passed
     * to the first constructor.
     */
    private static Map properties;
    private static String[] keys;

    public AcLogAppender(Context context) {
        // 公共参数只初始化一次
        if (properties == null) {
            // The outer check skips locking once the map exists; the inner one stops a thread that
            // waited on the lock from building the map a second time.
            synchronized (AcLogAppender.class) {
                // double check 再确定一次
                if (properties == null) {
                    properties = new HashMap();
                    properties.put("platform", "android");//平台
                    properties.put("package", context.getApplicationContext().getPackageName()); //包名
                    properties.put("version", "0.1.0"); //版本
                    properties.put("version_code", "1"); //版本号
                    Display display = getDisplay(context);
                    // Stays "0*0" when no WindowManager is available; otherwise a 1080 by 1920
                    // display gives "1080*1920".
                    String rs = "0*0";
                    if (display != null) {
                        rs = display.getWidth() + "*" + display.getHeight();
                    }
                    properties.put("resolution", rs); // 分辨率

                    properties.put("brand", Build.BRAND);
                    properties.put("model", Build.MODEL);
                    properties.put("api_level", String.valueOf(Build.VERSION.SDK_INT));
                    properties.put("rom", Build.DISPLAY);

                    properties.put("utdid", UTDevice.getUtdid(context));
                    properties.put("imei", getIMEI(context));
                    properties.put("mac", MacTools.getMac(context));
                    properties.put("ch", ShareDataManager.getInstance().getString("ch"));
                }
            }
        }
        // Rebuilt on every construction with the same thirteen names, each matching a key put into
        // properties above.
        keys = new String[]{
                "platform", "package", "version", "version_code", //基本信息
                "resolution", //分辨率
                "brand", "model", "api_level", "rom", // 系统信息
                "utdid", "imei", "mac",  // 设备基础信息
                "ch" // app渠道
        };
    }

    @Override
    public String[] appenderKeySets() {
        return keys;
    }

    @Override
    public String getAppenderValue(String keyName) {
        // Returns null for any name not among the keys; the cast assumes every stored value is a
        // String.
        return (String) properties.get(keyName);
    }

    /**
     * 获取设备的默认显示区域, 取不到 WindowManager 时返回 null
     *
     * @see android.view.Display
     */

    public static Display getDisplay(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (manager == null) {
            return null;
        } else {
            return manager.getDefaultDisplay();
        }
    }

    /**
     * 获取国际移动设备身份码IMEI(international mobile equipment identity).
     * <p>
     * 需要权限： android.permission.READ_PHONE_STATE
     * </p>
     */
    public static String getIMEI(Context context) {
        // Returns an empty string instead of an identifier when there is no TelephonyManager, when
        // READ_PHONE_STATE is not granted on API 23 and later, or when the read throws
        // SecurityException.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return "";
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
        }
        String imei = "";
        try {
            // API 26 and later read getImei; older releases fall back to getDeviceId.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                imei = tm.getImei();
            } else {
                imei = tm.getDeviceId();
            }
        } catch (SecurityException e) {
            // Android 10 及以上只对特权应用返回 IMEI
        }
        return imei;
    }
}
