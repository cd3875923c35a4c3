/*
 * Collects the properties whose names start with "sdk." into a map keyed by the rest of the name,
 * with trimmed values. For example, "sdk.timeout" set to " 30 " gives timeout=30.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

final class PropertyParser {
    static final String PREFIX = "sdk.";

    private PropertyParser() {
    }

    static Map<String, String> parseSdkParameters(Properties properties) {
        Map<String, String> parameters = new HashMap<>();
        for (String name : properties.stringPropertyNames()) {
            if (name.startsWith(PREFIX)) {
                parameters.put(name.substring(PREFIX.length()), properties.getProperty(name).trim());
            }
        }
        return parameters;
    }
}
