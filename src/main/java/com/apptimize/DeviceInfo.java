/*
 * Holds the current Settings for the whole process. update swaps in a new instance atomically, so
 * a reader on any thread sees either the old instance or the new one whole.
 */
package com.apptimize;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

final class DeviceInfo {
    private static final AtomicReference<Settings> settings = new AtomicReference<>(
            new Settings(Collections.<String, String>emptyMap(), Collections.<EventType>emptySet(), Collections.<String>emptyList()));

    private DeviceInfo() {
    }

    static Settings current() {
        return settings.get();
    }

    static void update(Settings current) {
        settings.set(current);
    }
}
