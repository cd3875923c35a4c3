/*
 * Lists the kinds of stored records. getLabel lowercases the constant name with Locale.US, so
 * SESSION_START is written as session_start and renaming a constant changes what is stored.
 */
package com.apptimize;

import java.util.Locale;

/**
 * The kind of a stored record, written with each record as its label.
 */
enum EventKind {
    SESSION_START,
    SESSION_END,
    EVENT,
    TEST_RUN,
    ATTRIBUTE_UPDATE,
    FRAGMENTS_ATTACHED,
    FRAGMENTS_DETACHED,
    IDENTIFIER,
    STRING_VALUE,
    TIMING,
    PENDING_EVENTS,
    OVERFLOW,
    GAP;

    String getLabel() {
        return name().toLowerCase(Locale.US);
    }
}
