/*
 * Adds an immutable Integer payload to the time and numeric value that are passed up to
 * TimestampedValue.
 */
package com.apptimize;

public class IntegerValue extends TimestampedValue {
    private final Integer value;

    public IntegerValue(long time, double numericValue, Integer value) {
        super(time, numericValue);
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
