package com.apptimize;

/**
 * A property of a node's view (by binding name) and the value a change wants it to have.
 */
final class PropertyBinding {
    private final String path;
    private final Object value;

    PropertyBinding(String path, Object value) {
        this.path = path;
        this.value = value;
    }

    String getPath() {
        return path;
    }

    Object getValue() {
        return value;
    }
}
