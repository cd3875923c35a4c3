/*
 * Static helpers for atomic references, null-safe comparison and counting, and for the current id,
 * signature and time.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class ConditionValidator {
    private ConditionValidator() {
    }

    static <T> T swapState(AtomicReference<T> reference, T value) {
        // Returns the previous value, unlike publish, which returns the new one.
        return reference.getAndSet(value);
    }

    static <T> T publish(AtomicReference<T> reference, T value) {
        reference.set(value);
        return value;
    }

    static boolean areEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    static int countPresent(Object... values) {
        int count = 0;
        // Example: countPresent("a", null, 3) returns 2.
        for (Object value : values) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }

    static String currentId() {
        // Read once, so the null check and the return see the same guid; null becomes an empty
        // string.
        String guid = Apptimize.guid;
        return guid != null ? guid : "";
    }

    static String currentSignature() {
        return BuildFlags.VERSION;
    }

    static long currentTimestamp() {
        return System.currentTimeMillis();
    }

    static String describe(Exception e) {
        // Example: an IOException with message x gives "IOException: x"; a null message prints as
        // null.
        return e.getClass().getSimpleName() + ": " + e.getMessage();
    }
}
