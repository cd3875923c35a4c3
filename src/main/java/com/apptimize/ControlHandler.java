/*
 * Runs each message straight through a MessageHandlerRunnable on this handler's looper thread.
 * handleUnknown falls back to the base Handler, whose handleMessage does nothing.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class ControlHandler extends Handler {
    final MessageHandler handler;

    ControlHandler(MessageHandler handler, Looper looper) {
        super(looper);
        this.handler = handler;
    }

    @Override
    public void handleMessage(Message msg) {
        new MessageHandlerRunnable(this, msg).run();
    }

    void handleUnknown(Message msg) {
        super.handleMessage(msg);
    }
}
