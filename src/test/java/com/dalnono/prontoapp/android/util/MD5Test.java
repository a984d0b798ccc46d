/*
 * Pins MD5.md5 to lowercase hexadecimal output, checked against two known digests.
 */
package com.dalnono.prontoapp.android.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MD5Test {

    @Test
    public void lowercaseHexDigest() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5.md5(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.md5("abc"));
    }
}
