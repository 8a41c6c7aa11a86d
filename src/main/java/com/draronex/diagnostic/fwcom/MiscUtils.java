/*
 * String helpers for culture codes and dot-separated version numbers.
 */
package com.draronex.diagnostic.fwcom;

import java.util.Locale;

public class MiscUtils {
    /**
     * The service's culture (en-US) in the form the app's cultures have (en_us).
     */
    public static String fixCulture(String culture) {
        // For example, zh-CN gives zh_cn.
        return culture.replace('-', '_').toLowerCase(Locale.ENGLISH);
    }

    /**
     * The prefix of a culture's data files (EN_US_DATA.MDB) from the app's culture (en_us).
     */
    public static String reverseCulture(String culture) {
        return fixCulture(culture).toUpperCase(Locale.ENGLISH);
    }

    /**
     * Compares dot-separated numbers (a leading v on both sides is skipped): negative, 0 or positive.
     */
    public static int numericVersionCompare(String left, String right) {
        // Only one leading v or V is dropped before the split on dots.
        String[] a = left.replaceFirst("^[vV]", "").split("\\.");
        String[] b = right.replaceFirst("^[vV]", "").split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // A missing or empty part counts as 0, so 1.2 equals 1.2.0; parts compare as numbers,
            // so 1.10 is above 1.9; a part that isn't a number throws NumberFormatException.
            long x = i < a.length && a[i].length() > 0 ? Long.parseLong(a[i].trim()) : 0;
            long y = i < b.length && b[i].length() > 0 ? Long.parseLong(b[i].trim()) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }
}
