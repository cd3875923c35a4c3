package com.apptimize;

import android.os.Message;

class MessageForwardRunnable2 extends BaseRunnable
{
    final Message msg;
    final MessageHandler outer;
    
    MessageForwardRunnable2(final MessageHandler outer, final Message msg) {
        this.outer = outer;
        this.msg = msg;
    }
    
    @Override
    public void run() {
        MessageHandler.processMessage(this.outer, this.msg);
    }
}
