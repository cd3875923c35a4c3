/*
 * Adds a string value to the self-typed event builder and returns self() so that setters can be
 * chained.
 */
package com.apptimize;

abstract class StringRecordBuilder<B extends StringRecordBuilder<B>> extends EventBuilder<StringRecord, B> {
    String value;

    StringRecordBuilder(EventKind type) {
        super(type);
    }

    B setValue(String value) {
        this.value = value;
        return self();
    }
}
