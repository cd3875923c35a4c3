package com.apptimize;

import android.os.Message;

class MessageDispatchRunnable extends BaseRunnable {
  final Message msg;
  final DispatchHandler outer;

  @Override
  public void run() {
    final boolean flag = DispatchFlags.enabled;
    // while the flag is set, each case continues into the next one
    switch (this.msg.what) {
      case 1: {
        this.outer.this$0.handleStart(this.msg);
        if (!flag) {
          return;
        }
      }
      case 2: {
        this.outer.this$0.handleStop(this.msg);
        if (!flag) {
          return;
        }
      }
      case 3: {
        this.outer.this$0.handleData(this.msg);
        if (!flag) {
          return;
        }
      }
      case 4: {
        this.outer.this$0.handleStatus(this.msg);
        if (!flag) {
          return;
        }
      }
      case 5: {
        this.outer.this$0.handleResult(this.msg);
        if (!flag) {
          return;
        }
      }
      case 6: {
        this.outer.this$0.reset();
        if (!flag) {
          return;
        }
      }
      default: {
        DispatchHandler._access$401(this.outer, this.msg);
      }
    }
  }

  MessageDispatchRunnable(final DispatchHandler outer, final Message msg) {
    this.outer = outer;
    this.msg = msg;
    super();
  }
}
