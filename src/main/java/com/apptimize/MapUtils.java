/*
 * Null-aware map equality: two nulls are equal, and otherwise Map.equals compares the entries.
 */
package com.apptimize;

import java.util.Map;

final class MapUtils {
    private MapUtils() {
    }

    static boolean contentEquals(Map<?, ?> first, Map<String, Object> second) {
        return first == null ? second == null : first.equals(second);
    }
}
