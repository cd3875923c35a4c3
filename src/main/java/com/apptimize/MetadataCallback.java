package com.apptimize;

import java.util.HashMap;

class MetadataCallback extends HashMap<String, Object> {
    final ExperimentController manager;

    MetadataCallback(ExperimentController manager, String key, Object value) {
        this.manager = manager;
        put(key, value);
    }
}
