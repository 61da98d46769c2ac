package com.belnotro.android.utils;

public class StringUtils {

    /** "" for a missing value, which JSON gives as null or "null". */
    public static String fixNull(String s) {
        if (s == null || s.equals("null")) {
            return "";
        }
        return s;
    }
}
