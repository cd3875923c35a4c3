package com.apptimize;

import android.os.Message;

class ManagerMessageDeferredTask extends BaseRunnable {

    final MessageHandler handler;

    final Message msg;

    ManagerMessageDeferredTask(MessageHandler h, Message m) {
        handler = h;
        msg = m;
    }

    @Override
    public void run() {
        MessageHandler.processMessage(handler, msg);
    }
}
