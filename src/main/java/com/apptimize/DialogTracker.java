/*
 * Constructing it hooks Dialog.show with a DialogEventHandler bound to this tracker. Listeners sit
 * in a copy-on-write list, so they can be added while events are being delivered.
 */
package com.apptimize;

import android.app.Dialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hooks Dialog.show and tells its listeners about every dialog shown.
 */
final class DialogTracker {
    static final String TAG = DialogTracker.class.getSimpleName();

    final List<DialogEventListener> listeners = new CopyOnWriteArrayList<>();

    DialogTracker() {
        if (!HookBootstrap.isEngineActive()) {
            return;
        }
        try {
            HookBootstrap.addHookIfMissing(Dialog.class.getMethod("show"), new DialogEventHandler(this));
        } catch (NoSuchMethodException e) {
            Log2.error(TAG, e.toString(), e);
        } finally {
            // Runs after success or failure alike, so the engine is stopped once the hook attempt
            // ends.
            HookBootstrap.stopEngine();
        }
    }

    void addAdapter(DialogEventListener listener) {
        listeners.add(listener);
    }
}
