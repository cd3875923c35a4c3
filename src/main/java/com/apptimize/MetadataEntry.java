/*
 * A HashMap that starts with one key-value entry and also keeps a reference to its controller.
 */
package com.apptimize;

import java.util.HashMap;

class MetadataEntry extends HashMap<String, Object> {
    final ExperimentController manager;

    MetadataEntry(ExperimentController manager, String key, Object value) {
        this.manager = manager;
        put(key, value);
    }
}
