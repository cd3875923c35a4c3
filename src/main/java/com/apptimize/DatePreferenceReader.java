/*
 * Reads a date stored as epoch milliseconds from preferences into a shared AtomicReference,
 * falling back to a default date.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

class DatePreferenceReader extends BaseRunnable {

    final PrefStore prefStore;

    final Context appContext;

    final String key;

    final AtomicReference value;

    final Date defValue;

    DatePreferenceReader(PrefStore store, Context context, String name, AtomicReference result, Date fallback) {
        prefStore = store;
        appContext = context;
        key = name;
        value = result;
        defValue = fallback;
    }

    @Override
    public void run() {
        // StrictMode disk checks are lifted for the preference load; the finally block restores
        // the previous policy even when the read throws.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            long longDate = prefStore.getPreferences(appContext).getLong(key, 0);
            // A stored 0, which is also the default given to getLong, counts as no value and leads
            // to the fallback date.
            if (longDate != 0) {
                value.set(new Date(longDate));
                // When Apptimize.flowFlag is false the stored date is kept; otherwise the fallback
                // below replaces it.
                if (!Apptimize.flowFlag) return;
            }
            value.set(defValue);
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }
}
