package com.apptimize;

public class IntegerNumberConverter implements Converter< Number, Integer > {
    @Override
    public Number wrap(Integer value) { return value; }
    @Override
    public Integer unwrap(Number value)  { return value.intValue(); }
    @Override
    public Class< Number  > getNumberClass()  { return Number.class; }
    @Override
    public Class< Integer > getIntegerClass() { return Integer.class; }
}
