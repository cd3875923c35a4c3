/*
 * Lists the types of tracked events. getKey lowercases the name, and getV3Prefix maps each type
 * after CUSTOM to the digit of its ordinal.
 */
package com.apptimize;

import java.util.Locale;

/**
 * The type of a tracked app event. Typed events are counted under a metric name that starts
 * with the type's one-character prefix; plain custom events carry no prefix.
 */
public enum EventType {
    CUSTOM,
    UNCOUNTED_EVENT,
    INTERNAL_EVENT,
    ARGUMENT_EVENT,
    ARGUMENT_DETAIL_EVENT;

    public String getV3Prefix() {
        // '0' plus the ordinal gives UNCOUNTED_EVENT "1" through ARGUMENT_DETAIL_EVENT "4", so
        // reordering the constants changes the prefixes.
        return this == CUSTOM ? "" : String.valueOf((char) ('0' + ordinal()));
    }

    public String getKey() {
        return name().toLowerCase(Locale.US);
    }
}
