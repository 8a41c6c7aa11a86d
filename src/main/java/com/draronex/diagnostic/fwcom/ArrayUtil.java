/*
 * Emptiness checks for maps and lists that treat null the same as empty.
 */
package com.draronex.diagnostic.fwcom;

import java.util.List;
import java.util.Map;

public class ArrayUtil {
    public static boolean isMapNullOrEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isArrayNullOrEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
