package com.apptimize;

import android.os.Message;

class ManagerMessageRetryTask extends BaseRunnable {

    final MessageHandler handler;

    final Message msg;

    ManagerMessageRetryTask(MessageHandler h, Message m) {
        handler = h;
        msg = m;
    }

    @Override
    public void run() {
        MessageHandler.processMessage(handler, msg);
    }
}
