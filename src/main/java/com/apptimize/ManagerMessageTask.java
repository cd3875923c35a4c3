/*
 * Delivers one Android Message, with its handler, to MessageHandler.processMessage, so message
 * processing can run as a queued task.
 */
package com.apptimize;

import android.os.Message;

class ManagerMessageTask extends BaseRunnable {

    final MessageHandler handler;

    final Message msg;

    ManagerMessageTask(MessageHandler handler, Message msg) {
        this.handler = handler;
        this.msg = msg;
    }

    @Override
    public void run() {
        MessageHandler.processMessage(handler, msg);
    }
}
