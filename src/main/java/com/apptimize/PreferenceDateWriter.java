/*
 * Preference change that stores a Date under its key as a long of milliseconds since the epoch.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.Date;

class PreferenceDateWriter implements PreferencesModifier {
    final String key;
    final Date value;
    final PrefStore store;

    PreferenceDateWriter(PrefStore store, String key, Date value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void modify(SharedPreferences preferences, SharedPreferences.Editor editor) {
        // Only the caller's editor is changed, so nothing is saved until it is committed or
        // applied; a null value throws NullPointerException.
        editor.putLong(key, value.getTime());
    }
}
