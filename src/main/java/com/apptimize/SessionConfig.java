/*
 * Holds the latest Settings, which start out empty. Each flush swaps the new Settings in and then
 * passes them to DeviceInfo.
 */
package com.apptimize;

import java.util.Collections;

/**
 * The session settings produced by the last evaluation.
 */
class SessionConfig {
    private volatile Settings settings = new Settings(Collections.<String, String>emptyMap(),
            Collections.<EventType>emptySet(), Collections.<String>emptyList());

    void flush(Settings results) {
        settings = results;
        DeviceInfo.update(results);
    }

    Settings getSettings() {
        return settings;
    }
}
