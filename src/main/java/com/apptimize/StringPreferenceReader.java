/*
 * Loads a string from preferences into a shared AtomicReference, using defValue when the key is
 * absent.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class StringPreferenceReader extends BaseRunnable {

    final PrefStore prefStore;

    final AtomicReference value;

    final Context appContext;

    final String key;

    final String defValue;

    StringPreferenceReader(PrefStore store, AtomicReference value, Context context, String key, String defValue) {
        prefStore = store;
        this.value = value;
        appContext = context;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        // StrictMode disk checks are lifted only for this load; the previous policy comes back in
        // finally, even when the read throws.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            // defValue, which may be null, is stored only when the key is missing.
            value.set(prefStore.getPreferences(appContext).getString(key, defValue));
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }
}
