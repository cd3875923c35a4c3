/*
 * Reads named boolean switches from a fixed string map and keeps the environment it was created
 * for.
 */
package com.apptimize;

import java.util.Map;

final class SdkParametersManager {
    private final Environment environment;
    private final Map<String, String> parameters;

    SdkParametersManager(Environment environment, Map<String, String> parameters) {
        this.environment = environment;
        this.parameters = parameters;
    }

    Environment getEnvironment() {
        return environment;
    }

    /**
     * A missing key yields the fallback. Any present value other than "true", in any letter case,
     * yields false, because Boolean.parseBoolean accepts nothing else.
     */
    boolean getBoolean(String name, boolean fallback) {
        String value = parameters.get(name);
        return value != null ? Boolean.parseBoolean(value) : fallback;
    }

    boolean isStorageEnabled() {
        return getBoolean("storage", true);
    }

    boolean isUsageTrackingEnabled() {
        return getBoolean("usage_tracking", true);
    }
}
