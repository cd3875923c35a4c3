/*
 * Loads a long from preferences into a shared AtomicReference, using defValue when the key is
 * absent.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class LongPreferenceReader extends BaseRunnable {

    final PrefStore prefStore;

    final AtomicReference value;

    final Context appContext;

    final String key;

    final long defValue;

    LongPreferenceReader(PrefStore prefStore, AtomicReference value, Context appContext, String key, long defValue) {
        this.prefStore = prefStore;
        this.value = value;
        this.appContext = appContext;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        // Disk reads are allowed under StrictMode only for this load; the previous policy comes
        // back in finally, even when the read throws.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
        try {
            // The long is boxed on set, so readers of the reference get a Long.
            value.set(prefStore.getPreferences(appContext).getLong(key, defValue));
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }
}
