/*
 * report builds a details map and posts the hook's call to the main thread; with no hook set, the
 * report is dropped.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;

class ErrorResponse {
    interface Hook {
        void onReport(ReportKind kind, Map<String, Object> details);
    }

    /**
     * Bound to the main looper, so onReport always runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile Hook hook;

    void setHook(Hook hook) {
        this.hook = hook;
    }

    void report(ReportKind kind) {
        report(kind, null);
    }

    @SuppressWarnings("unchecked")
    void report(final ReportKind kind, Object payload) {
        // Read once, so the posted call uses the hook that was set at report time.
        final Hook target = hook;
        if (target == null) {
            return;
        }
        final Map<String, Object> details;
        // A Throwable becomes a map of its class name and message; any other payload, null
        // included, is passed on as the map itself.
        if (payload instanceof Throwable) {
            Throwable t = (Throwable) payload;
            details = new ErrorDetailsMap(this, t.getClass().getName(), t.getMessage());
        } else {
            details = (Map<String, Object>) payload;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                target.onReport(kind, details);
            }
        });
    }
}
