/*
 * A Date at the given timestamp, else at the fallback, else at epoch time zero.
 */
package com.apptimize;

import java.util.Date;

class DateValue extends Date {
    DateValue(Long timestamp, Long fallback) {
        super(timestamp != null ? timestamp : fallback != null ? fallback : 0L);
    }
}
