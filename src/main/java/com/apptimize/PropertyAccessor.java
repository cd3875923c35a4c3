/*
 * Finds a property's getter and setter by reflection, capitalizing the name after "get", "is" or
 * "set", and caches each Method after its first lookup. Reflection failures are rethrown as
 * SdkException with the property name attached.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Reads and writes one named property of a view class through its getter and setter.
 */
public class PropertyAccessor<S, T> {
    private final Class<S> type;
    private final Class<T> valueType;
    private final String name;
    private Method getter;
    private Method setter;

    public PropertyAccessor(Class<S> type, Class<T> valueType, String name) {
        this.type = type;
        this.valueType = valueType;
        this.name = name;
    }

    public static <S, T> PropertyAccessor<S, T> of(Class<S> type, Class<T> valueType, String name) {
        return new PropertyAccessor<S, T>(type, valueType, name);
    }

    Class<S> getType() {
        return type;
    }

    Class<T> getValueType() {
        return valueType;
    }

    Method getSetter() throws NoSuchMethodException {
        if (setter == null) {
            // The setter must be public and take exactly the value type: for "alpha" with
            // float.class, this finds setAlpha(float).
            setter = type.getMethod("set" + capitalized(), valueType);
        }
        return setter;
    }

    @SuppressWarnings("unchecked")
    T get(S view) throws SdkException {
        try {
            if (getter == null) {
                try {
                    // Tries getX first and falls back to isX. If neither exists, the exception
                    // from the isX lookup is the one reported.
                    getter = type.getMethod("get" + capitalized());
                } catch (NoSuchMethodException e) {
                    getter = type.getMethod("is" + capitalized());
                }
            }
            return (T) getter.invoke(view);
        } catch (ReflectiveOperationException e) {
            throw new SdkException(name + ": " + e);
        }
    }

    void set(S view, T value) throws SdkException {
        try {
            getSetter().invoke(view, value);
        } catch (ReflectiveOperationException e) {
            throw new SdkException(name + ": " + e);
        }
    }

    private String capitalized() {
        // Only the first character is upper-cased, so "text" becomes "Text", and an empty name
        // stays empty.
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}
