/*
 * Recurses by shape, seeding maps with 1 and lists with 2 while null and JSON null give 0, and
 * passes partial results through mix to scramble their bits.
 */
package com.apptimize;

import java.util.Collection;
import java.util.Map;

/**
 * A checksum of JSON-derived state that is the same in every process for equal content:
 * map entries are combined regardless of order, list items in order.
 */
final class StateHasher {
    private StateHasher() {
    }

    static long hash(Map<?, ?> state) {
        return valueHash(state);
    }

    private static long valueHash(Object value) {
        if (value == null || value == org.json.JSONObject.NULL) {
            return 0L;
        }
        if (value instanceof Map) {
            long sum = 1L;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Adding entries makes the combination order-independent. Keys are hashed as their
                // string form, so a key 1 and a key "1" produce the same contribution.
                sum += mix(valueHash(String.valueOf(entry.getKey())) * 31L + valueHash(entry.getValue()));
            }
            return mix(sum);
        }
        if (value instanceof Collection) {
            long hash = 2L;
            for (Object item : (Collection<?>) value) {
                hash = mix(hash * 31L + valueHash(item));
            }
            return hash;
        }
        if (value instanceof Number) {
            // Every number is hashed through its double value, so Integer 1 and Double 1.0 match,
            // while long values beyond 2^53 can round together.
            return mix(Double.doubleToLongBits(((Number) value).doubleValue()));
        }
        // Strings, booleans and any other objects hash their toString text one UTF-16 char at a
        // time, using xor-then-multiply steps.
        long hash = 0xcbf29ce484222325L;
        String text = value.toString();
        for (int i = 0; i < text.length(); i++) {
            hash = (hash ^ text.charAt(i)) * 0x100000001b3L;
        }
        return mix(hash);
    }

    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        return z ^ (z >>> 31);
    }
}
