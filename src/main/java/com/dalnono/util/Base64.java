package com.dalnono.util;

// Base64 with the standard alphabet and padding
public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        return java.util.Base64.getDecoder().decode(text);
    }

    // ignores line breaks and other white space
    public static byte[] decodeLines(String text) {
        return decode(text.replaceAll("\\s", ""));
    }
}
