/*
 * One shared access point to a private shared-preferences file. Reads and edits go through reader
 * and editor runnables that run directly on the calling thread.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicReference;

class PrefStore {
    private static final PrefStore instance = new PrefStore();
    private static final String fileName = "";

    static PrefStore getInstance() {
        return instance;
    }

    SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    String getString(Context context, String key, String defValue) {
        // The reader reports its result through this holder. Because run() is called directly, get
        // returns whatever the reader stored, or null if it stored nothing.
        AtomicReference<String> value = new AtomicReference<>();
        new StringPreferenceReader(this, value, context, key, defValue).run();
        return value.get();
    }

    void putString(Context context, final String key, final String value) {
        // The lambda captures the key and value, and the edit runnable applies the change.
        runTransaction(context, (preferences, editor) -> editor.putString(key, value));
    }

    void runTransaction(Context context, PreferencesModifier modifier) {
        new PreferencesEditRunnable(this, context, modifier).run();
    }
}
