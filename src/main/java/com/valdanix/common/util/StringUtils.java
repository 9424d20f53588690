/*
 * Null-safe check for whether a string is empty or only whitespace.
 */
package com.valdanix.common.util;

public class StringUtils {

    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }
}
