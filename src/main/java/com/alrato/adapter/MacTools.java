/*
 * Reads the MAC address of the current Wi-Fi connection, returning an empty string whenever the
 * Wi-Fi service, the connection info or the address is missing, so callers get an empty string
 * rather than null.
 */
package com.alrato.adapter;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class MacTools {
    /**
     * Wi-Fi 连接的 MAC 地址, 取不到时返回 ""
     */
    public static String getMac(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null) {
            return "";
        }
        WifiInfo info = wm.getConnectionInfo();
        if (info == null || info.getMacAddress() == null) {
            return "";
        }
        return info.getMacAddress();
    }
}
