package com.apptimize;

import android.os.Message;

class MessageForwardRunnable extends BaseRunnable {
  final Message msg;
  final MessageHandler outer;

  @Override
  public void run() {
    MessageHandler.processMessage(this.outer, this.msg);
  }

  MessageForwardRunnable(final MessageHandler outer, final Message msg) {
    this.outer = outer;
    this.msg = msg;
  }
}
