/*
 * Checks both MD5 entry points against known digests, which must come out as 32 lower-case hex
 * characters.
 */
package com.alrato.adapter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MD5Test {
    @Test
    public void givesStandardHexDigests() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5.getMD5(new byte[0]));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.getMD5("abc".getBytes()));
        assertEquals("f96b697d7cb7938d525a2f31aaf161d0", MD5.getStringMD5("message digest"));
    }
}
