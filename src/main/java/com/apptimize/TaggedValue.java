/*
 * Extends TimestampedValue with a string tag that is fixed at construction and read through
 * getTag.
 */
package com.apptimize;

public class TaggedValue extends TimestampedValue {
    private final String tag;

    public TaggedValue(long time, double value, String tag) {
        super(time, value);
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
