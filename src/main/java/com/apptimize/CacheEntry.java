/*
 * Immutable pair of a timestamp and a details string; the Date is kept as passed, not copied.
 */
package com.apptimize;

import java.util.Date;

class CacheEntry {
    private final Date timestamp;
    private final String details;

    CacheEntry(Date timestamp, String details) {
        this.timestamp = timestamp;
        this.details = details;
    }

    Date getTimestamp() {
        return timestamp;
    }

    String getDetails() {
        return details;
    }
}
