package com.apptimize;

public class DoubleValue extends JsonValue2 {
    private final Double value;

    public DoubleValue(long time, double numericValue, Double value) {
        super(time, numericValue);
        this.value = value;
    }

    public Double getValue() {
        return value;
    }
}
