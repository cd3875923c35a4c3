/*
 * Public factories build a typed variable and return what a VariableFetcher yields for it; value()
 * asks a fetcher for the current value. currentValue is the static lookup that reads the
 * experiment controller and falls back to the default when no variable, or one of another type, is
 * found.
 */
package com.apptimize;

import java.util.Map;

/**
 * A dynamic variable declared by the app: a name, a value type and a default value.
 * Its value is the one the experiments give this user, or the default.
 */
public class ApptimizeVar<T> {
    private final String name;
    private final Class<?> valueClass;
    private final T defaultValue;

    ApptimizeVar(String name, Class<?> valueClass, T defaultValue) {
        this.name = name;
        this.valueClass = valueClass;
        this.defaultValue = defaultValue;
    }

    public static ApptimizeVar<String> createString(String name, String defaultValue) {
        return declare(new ApptimizeVar<>(name, String.class, defaultValue));
    }

    public static ApptimizeVar<Integer> createInteger(String name, Integer defaultValue) {
        return declare(new ApptimizeVar<>(name, Integer.class, defaultValue));
    }

    public static ApptimizeVar<Map<String, Object>> createDictionary(String name, Map<String, Object> defaultValue) {
        // Map.class is the raw type, so any Map value from the experiments is accepted, whatever
        // its key and value types.
        return declare(new ApptimizeVar<>(name, Map.class, defaultValue));
    }

    @SuppressWarnings("unchecked")
    private static <T> ApptimizeVar<T> declare(ApptimizeVar<T> var) {
        return (ApptimizeVar<T>) new VariableFetcher(var).get();
    }

    @SuppressWarnings("unchecked")
    public T value() {
        // Integer variables with a non-null default take the int fetcher, given the default and
        // the name rather than this object; every other case, a null Integer default included,
        // takes the generic fetcher.
        if (valueClass == Integer.class && defaultValue != null) {
            return (T) new IntVariableFetcher((Integer) defaultValue, name, null).get();
        }
        return (T) new VariableValueFetcher(defaultValue, this, null).get();
    }

    String getName() {
        return name;
    }

    Class<?> getValueClass() {
        return valueClass;
    }

    T getDefaultValue() {
        return defaultValue;
    }

    /**
     * The value the running experiments give the variable {@code name}, if it has the expected type; else the default.
     */
    static Object currentValue(String name, Class<?> valueClass, Object defaultValue) {
        // With no controller or no variable of that name, value ends up null, and the isInstance
        // test below then returns the default.
        ExperimentController manager = Apptimize.getExperimentManager();
        VariableValue variable = manager != null ? manager.getVariable(name) : null;
        Object value = variable != null ? variable.getValue() : null;
        // Numbers held as Long are narrowed to int: 7L gives 7, while 4294967297L keeps only its
        // low 32 bits and gives 1.
        if (valueClass == Integer.class && (value instanceof Integer || value instanceof Long)) {
            return ((Number) value).intValue();
        }
        return valueClass.isInstance(value) ? value : defaultValue;
    }
}
