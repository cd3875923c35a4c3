/*
 * A PreferencesModifier that reads the string stored under the key AppUtils.strings[0]. When that
 * key is absent, it creates a random UUID string and puts it through the editor. In both cases the
 * value is published through the shared AtomicReference, so every call leaves the reference set.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

class ReferenceLoader implements PreferencesModifier {
    private final AtomicReference<Object> reference;

    ReferenceLoader(AtomicReference<Object> reference) {
        this.reference = reference;
    }

    @Override
    public void modify(SharedPreferences preferences, SharedPreferences.Editor editor) {
        String value = preferences.getString(AppUtils.strings[0], null);
        if (value == null) {
            value = UUID.randomUUID().toString();
            editor.putString(AppUtils.strings[0], value);
        }
        reference.set(value);
    }
}
