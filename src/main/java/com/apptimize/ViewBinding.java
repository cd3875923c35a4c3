/*
 * Binds a property name and kind to a PropertyAccessor and a Converter. read gets the property
 * from a view and converts it to its JSON form, write converts the other way and sets it, and
 * toJson wraps the read value with the name and kind. JSON null and Java null map to each other at
 * both ends, and write logs failures instead of throwing.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One named, hookable view property: its accessor and the converter between the property value and its JSON form.
 */
public class ViewBinding<S, T, V> {
    static final String NAME = "name";
    static final String KIND = "kind";
    static final String VALUE = "value";

    private final String name;
    private final String kind;
    private final Converter<V, T> converter;
    private final PropertyAccessor<S, T> target;
    private Method eventMethod;

    private ViewBinding(String name, String kind, Converter<V, T> converter, PropertyAccessor<S, T> target) {
        this.name = name;
        this.kind = kind;
        this.converter = converter;
        this.target = target;
    }

    static <S, T, V> ViewBinding<S, T, V> create(String name, String kind, Converter<V, T> converter, PropertyAccessor<S, T> target) {
        return new ViewBinding<S, T, V>(name, kind, converter, target);
    }

    /**
     * Pass-through converter whose JSON type and value type are the same class.
     */
    static <T> Converter<T, T> identity(final Class<T> type) {
        return new Converter<T, T>() {
            @Override
            public T toJson(T value) {
                return value;
            }

            @Override
            public T fromJson(T json) {
                return json;
            }

            @Override
            public Class<T> getJsonType() {
                return type;
            }

            @Override
            public Class<T> getValueType() {
                return type;
            }
        };
    }

    String getName() {
        return name;
    }

    PropertyAccessor<S, T> getTarget() {
        return target;
    }

    ValueType getValueType() {
        // Wraps the accessor's value type in the nested ValueType class, which shadows the package
        // enum of the same name.
        return new ValueType(target.getValueType());
    }

    void setEventMethod(Method method) {
        eventMethod = method;
    }

    @SuppressWarnings("unchecked")
    Object read(View view) throws JSONException, SdkException {
        Object value = converter.toJson(target.get((S) view));
        // A null converted value becomes JSONObject.NULL so that it can be put into JSON.
        return value == null ? JSONObject.NULL : value;
    }

    @SuppressWarnings("unchecked")
    void write(View view, Object value) {
        try {
            // JSONObject.NULL becomes a Java null before conversion; a value of the wrong type
            // surfaces as a ClassCastException and is caught with the other failures.
            target.set((S) view, converter.fromJson(value == JSONObject.NULL ? null : (V) value));
        } catch (JSONException | SdkException | ClassCastException e) {
            // Failures are logged under the binding name and not rethrown.
            Log2.warn(ViewBindingRegistry.TAG, name, e);
        }
    }

    JSONObject toJson(Object view) throws JSONException, SdkException {
        JSONObject json = new JSONObject();
        json.put(NAME, name);
        json.put(KIND, kind);
        json.put(VALUE, read((View) view));
        return json;
    }

    @Override
    public String toString() {
        // A binding named visibility whose target type is View gives android.view.View.visibility.
        return target.getType().getName() + '.' + name;
    }

    static final class ValueType {
        private final Class<?> type;

        ValueType(Class<?> type) {
            this.type = type;
        }

        Class<?> getType() {
            return type;
        }
    }
}
