/*
 * Base builder for records that carry one string value; setValue returns the concrete builder type
 * through self.
 */
package com.apptimize;

abstract class IdentifierRecordBuilder<B extends IdentifierRecordBuilder<B>> extends EventBuilder<IdentifierRecord, B> {
    String value;

    IdentifierRecordBuilder(EventKind type) {
        super(type);
    }

    B setValue(String value) {
        this.value = value;
        return self();
    }
}
