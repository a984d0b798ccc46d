/*
 * Checks the Base64 helper: encode pads to whole four-character groups and adds no line breaks,
 * decode reverses it, decodeLines also skips CR and LF, and decode rejects a non-alphabet
 * character with IllegalArgumentException.
 */
package com.dalnono.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class Base64Test {

    @Test
    public void encodesPaddedOnOneLine() {
        assertEquals("TWFu", Base64.encode("Man".getBytes()));
        assertEquals("TWE=", Base64.encode("Ma".getBytes()));
        // 114 bytes encode to 152 characters, more than a 76-character MIME line.
        assertFalse(Base64.encode(new byte[114]).contains("\n"));
    }

    @Test
    public void decodesAndDecodesLines() {
        assertArrayEquals("Many hands".getBytes(), Base64.decode("TWFueSBoYW5kcw=="));
        assertArrayEquals("Many hands".getBytes(), Base64.decodeLines("TWFueSBo\r\nYW5k\ncw=="));
    }

    @Test(expected = IllegalArgumentException.class)
    public void decodeRejectsBadInput() {
        Base64.decode("TW!u");
    }
}
