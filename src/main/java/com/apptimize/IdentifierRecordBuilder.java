package com.apptimize;

abstract class IdentifierRecordBuilder<B extends IdentifierRecordBuilder<B>> extends EventBuilder<IdentifierRecord, B> {
    private String value;

    IdentifierRecordBuilder(EventKind type) {
        super(type);
    }

    B setValue(String value) {
        this.value = value;
        return self();
    }

    static String _access$3000(IdentifierRecordBuilder<?> builder) {
        return builder.value;
    }
}
