/*
 * An immutable pair of binding name and value, which node states create for changes that are kept
 * rather than written once.
 */
package com.apptimize;

/**
 * A property of a node's view (by binding name) and the value a change wants it to have.
 */
final class PropertyBinding {
    private final String property;
    private final Object value;

    PropertyBinding(String property, Object value) {
        this.property = property;
        this.value = value;
    }

    String getProperty() {
        return property;
    }

    Object getValue() {
        return value;
    }
}
