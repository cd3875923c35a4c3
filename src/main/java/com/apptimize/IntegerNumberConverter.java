/*
 * Converts between JSON numbers and Integer: values go out unchanged and come back truncated by
 * intValue.
 */
package com.apptimize;

public class IntegerNumberConverter implements Converter< Number, Integer > {
    @Override
    public Number toJson(Integer value) { return value; }
    @Override
    public Integer fromJson(Number value)  { return value.intValue(); }
    @Override
    public Class< Number  > getJsonType()  { return Number.class; }
    @Override
    public Class< Integer > getValueType() { return Integer.class; }
}
