/*
 * A timestamped numeric value that also carries an immutable text label, returned by getLabel.
 */
package com.apptimize;

public class LabeledValue extends TimestampedValue {
    private final String label;

    public LabeledValue(long time, double value, String label) {
        super(time, value);
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }
}
