/*
 * Routes an Android Message to the coordinator's router by its what code: 1 register, 2 event, 3
 * sync, 4 request, 5 release and 6 stop. Any other code goes to handleUnknown.
 */
package com.apptimize;

import android.os.Message;

class MessageDispatchRunnable extends BaseRunnable {
  final Message msg;
  final CoordinatorHandler outer;

  @Override
  public void run() {
    // Read once so every case sees the same value. When false, each known case returns after its
    // own handler; when true, control runs through every later case, including handleUnknown. For
    // example, what 5 then calls release, stop and unknown.
    final boolean flag = DispatchFlags.enabled;
    // while the flag is set, each case continues into the next one
    switch (this.msg.what) {
      case 1: {
        this.outer.router.handleRegister(this.msg);
        if (!flag) {
          return;
        }
      }
      case 2: {
        this.outer.router.handleEvent(this.msg);
        if (!flag) {
          return;
        }
      }
      case 3: {
        this.outer.router.handleSync(this.msg);
        if (!flag) {
          return;
        }
      }
      case 4: {
        this.outer.router.handleRequest(this.msg);
        if (!flag) {
          return;
        }
      }
      case 5: {
        this.outer.router.handleRelease(this.msg);
        if (!flag) {
          return;
        }
      }
      case 6: {
        this.outer.router.notifyStop();
        if (!flag) {
          return;
        }
      }
      default: {
        this.outer.handleUnknown(this.msg);
      }
    }
  }

  MessageDispatchRunnable(final CoordinatorHandler outer, final Message msg) {
    this.outer = outer;
    this.msg = msg;
  }
}
