/*
 * Wraps MessageDigest in a single call; checked exceptions come back as IllegalStateException.
 */
package com.belnotro.android.utils;

import java.security.MessageDigest;

public class MD5Util {

    /** The MD5 of the UTF-8 bytes, as 32 lower-case hex digits. */
    public static String getMD5String(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff drops the sign, so negative bytes print as two hex digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
