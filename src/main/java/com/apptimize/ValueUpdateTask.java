/*
 * A HashMap filled once at construction, first with the new value and then with the encoded
 * default, under the two key constants.
 */
package com.apptimize;

import java.util.HashMap;

/**
 * Details of a VALUE_CHANGED report: the new value and the encoded default.
 */
class ValueUpdateTask extends HashMap<String, Object> {
    // Map keys; hidden (empty) like every string of the tree
    private static final String VALUE = "";
    private static final String DEFAULT = "";

    ValueUpdateTask(ValueUpdater owner, String newValue, String defaultEncoded) {
        put(VALUE, newValue);
        put(DEFAULT, defaultEncoded);
    }
}
