package com.alrato.adapter;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    private static char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    public static String getMD5(byte[] source) {
        String s = null;
        char str[] = HEX_DIGITS;
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            md.update(source);
            byte tmp[] = md.digest();
            char str2[] = new char[16 * 2];
            int k = 0;
            for (int i = 0; i < 16; i++) {
                byte byte0 = tmp[i];
                str2[k++] = str[byte0 >>> 4 & 0xf];
                str2[k++] = str[byte0 & 0xf];
            }
            s = new String(str2);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    private static MessageDigest digest = null;

    public static String getStringMD5(String text) {
        try {
            // 获得MD5摘要算法的 MessageDigest 对象
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // 使用指定的字节更新摘要
            digest.update(text.getBytes());
            // 获得摘要
            byte[] md = digest.digest();
            // 把摘要转换成十六进制的字符串形式
            int j = md.length;
            StringBuffer buf = new StringBuffer(j * 2);
            int k = 0 + j;
            for (int i = 0; i < k; i++) {
                byte b = md[i];
                buf.append(HEX_DIGITS[(b & 0xf0) >> 4]);
                buf.append(HEX_DIGITS[b & 0x0f]);
            }
            return buf.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

}
