package com.apptimize;

import android.os.Message;

class ManagerMessageTask extends BaseRunnable {

    final MessageHandler handler;

    final Message msg;

    ManagerMessageTask(MessageHandler h, Message m) {
        handler = h;
        msg = m;
    }

    @Override
    public void run() {
        MessageHandler.processMessage(handler, msg);
    }
}
