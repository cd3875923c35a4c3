/*
 * A timestamped value that also keeps a nullable Double beside the numeric value passed to the
 * base class.
 */
package com.apptimize;

public class DoubleValue extends TimestampedValue {
    private final Double value;

    public DoubleValue(long time, double numericValue, Double value) {
        super(time, numericValue);
        this.value = value;
    }

    public Double getValue() {
        return value;
    }
}
