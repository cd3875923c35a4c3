package com.apptimize;

/**
 * Abstract source of a single value of type T, read through get().
 */
abstract class ApiCall<T> {
    public abstract T get();
}
