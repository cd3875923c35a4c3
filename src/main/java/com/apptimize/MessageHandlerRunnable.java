/*
 * Routes an Android Message to the control handler by its what code: saving state, update,
 * refresh, enabled or disabled notification, and disabling the SDK. Any other code goes to
 * handleUnknown.
 */
package com.apptimize;

import android.os.Message;

class MessageHandlerRunnable extends BaseRunnable {
  final Message msg;
  final ControlHandler outer;

  @Override
  public void run() {
    // With the flag false, each case returns after its work; with it true, control falls through
    // the later cases in the order 1, 2, 4, 3, 5, default.
    final boolean flag = DispatchFlags.enabled;
    // while the flag is set, each case continues into the next one
    switch (this.msg.what) {
      case 1: {
        this.outer.handler.handleStateSaved(this.msg);
        if (!flag) {
          return;
        }
      }
      case 2: {
        this.outer.handler.handleUpdate(this.msg);
        if (!flag) {
          return;
        }
      }
      case 4: {
        this.outer.handler.refresh();
        if (!flag) {
          return;
        }
      }
      case 3: {
        // Code 3 stops here when there is no listener, even if the flag would otherwise let
        // control fall through.
        if (this.outer.handler.stateListener == null) {
          return;
        }
        // A nonzero arg1 reports enabled. With the flag false it returns, so onDisabled is reached
        // only when arg1 is zero or when control falls through.
        if (this.msg.arg1 != 0) {
          this.outer.handler.stateListener.onEnabled();
          if (!flag) {
            return;
          }
        }
        this.outer.handler.stateListener.onDisabled();
        if (!flag) {
          return;
        }
      }
      case 5: {
        // The handler is marked disabled before Apptimize.disable is called.
        this.outer.handler.disabled = true;
        Apptimize.disable();
        if (!flag) {
          return;
        }
      }
      default: {
        this.outer.handleUnknown(this.msg);
      }
    }
  }

  MessageHandlerRunnable(final ControlHandler outer, final Message msg) {
    this.outer = outer;
    this.msg = msg;
  }
}
