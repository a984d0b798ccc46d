/*
 * Hashes text to a lowercase hex MD5 string.
 */
package com.dalnono.prontoapp.android.util;

import java.security.MessageDigest;

public class MD5 {

    // the lowercase hex MD5 digest of the UTF-8 text
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // OR-ing 0x100 forces three hex digits, and substring(1) then keeps a zero-padded
                // pair: 0x0a gives "10a", then "0a".
                sb.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
            }
            return sb.toString();
        } catch (Exception err) {
            throw new RuntimeException(err);
        }
    }
}
