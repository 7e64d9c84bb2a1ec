/*
 * Computes MD5 digests and renders them as 32 lowercase hex characters, either from raw bytes or
 * from a string's default-charset bytes; AcLogReport uses the string form to sign uploads.
 */
package com.alrato.adapter;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    private static char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    public static String getMD5(byte[] source) {
        String s = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(source);
            byte digest[] = md.digest();
            char hex[] = new char[16 * 2];
            int k = 0;
            for (int i = 0; i < 16; i++) {
                byte b = digest[i];
                // Each byte gives two characters, high nibble first; the mask after >>> drops sign
                // extension, e.g. byte 0xA3 (-93) yields "a3".
                hex[k++] = HEX_DIGITS[b >>> 4 & 0xf];
                hex[k++] = HEX_DIGITS[b & 0xf];
            }
            s = new String(hex);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null when any exception occurred, since s is set only after the loop finishes.
        return s;
    }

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
            for (int i = 0; i < j; i++) {
                byte b = md[i];
                // Same nibble split as getMD5: 0xA3 & 0xf0 is 0xA0, shifted down to 10, giving
                // 'a'.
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
