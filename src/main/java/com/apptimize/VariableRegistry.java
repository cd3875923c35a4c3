/*
 * Static, class-locked registry: register deduplicates declarations and getAll returns a snapshot.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The dynamic variables the app has declared, grouped by name.
 */
final class VariableRegistry {
    /**
     * Guarded by the class lock that the synchronized static methods take.
     */
    private static final Map<String, List<ApptimizeVar>> variables = new HashMap<>();

    private VariableRegistry() {
    }

    /**
     * @return the variable already declared with the same name, type and default, else {@code var} once added
     */
    static synchronized ApptimizeVar register(ApptimizeVar var) {
        List<ApptimizeVar> sameName = variables.get(var.getName());
        if (sameName == null) {
            sameName = new ArrayList<>();
            variables.put(var.getName(), sameName);
        }
        for (ApptimizeVar known : sameName) {
            // A match needs the identical value class and an equal default, with null matching
            // only null, so registering "size", Integer, 3 twice returns the first instance.
            if (known.getValueClass() == var.getValueClass()
                    && (known.getDefaultValue() == null ? var.getDefaultValue() == null : known.getDefaultValue().equals(var.getDefaultValue()))) {
                return known;
            }
        }
        sameName.add(var);
        return var;
    }

    static synchronized Map<String, List<ApptimizeVar>> getAll() {
        Map<String, List<ApptimizeVar>> copy = new HashMap<>();
        for (Map.Entry<String, List<ApptimizeVar>> entry : variables.entrySet()) {
            // Lists are copied so that callers cannot change the registry, but the variables
            // inside them are shared.
            copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return copy;
    }
}
