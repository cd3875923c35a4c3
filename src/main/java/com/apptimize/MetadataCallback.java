package com.apptimize;

import java.util.HashMap;

class MetadataCallback extends HashMap<String, Object> {
    final ExperimentManager2 manager;

    MetadataCallback(ExperimentManager2 manager, String key, Object value) {
        this.manager = manager;
        put(key, value);
    }
}
