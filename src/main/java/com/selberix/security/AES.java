/*
 * Encrypts and decrypts byte arrays with AES in ECB mode through one helper that differs only in
 * the cipher mode.
 */
package com.selberix.security;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with the caller's 16-byte key. Both methods return null where the cipher fails.
 */
public class AES {
    private static byte[] doFinal(int mode, byte[] content, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The key string's UTF-8 bytes must be 16, 24 or 32 long, or init throws and the
            // caller gets null.
            cipher.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
            return cipher.doFinal(content);
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] encrypt(byte[] content, String key) {
        return doFinal(Cipher.ENCRYPT_MODE, content, key);
    }

    public static byte[] decrypt(byte[] content, String key) {
        return doFinal(Cipher.DECRYPT_MODE, content, key);
    }
}
