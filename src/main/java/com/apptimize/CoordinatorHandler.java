/*
 * Runs each message straight through a MessageDispatchRunnable on this handler's looper thread.
 * handleUnknown falls back to the base Handler, whose handleMessage does nothing.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class CoordinatorHandler extends Handler {
    final ProcessMessageRouter router;

    CoordinatorHandler(ProcessMessageRouter router, Looper looper) {
        super(looper);
        this.router = router;
    }

    @Override
    public void handleMessage(Message msg) {
        new MessageDispatchRunnable(this, msg).run();
    }

    void handleUnknown(Message msg) {
        super.handleMessage(msg);
    }
}
