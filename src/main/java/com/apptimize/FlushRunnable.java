/*
 * Triggers an immediate upload through the sender's controller, but only once the environment
 * state is ready and the controller is set; otherwise it does nothing.
 */
package com.apptimize;

class FlushRunnable extends BaseRunnable {
  final AppContext env;
  final RequestSender sender;

  @Override
  public void run() {
    if (!this.env.getState().isReady()) {
      return;
    }
    if (this.sender.controller != null) {
      this.sender.controller.uploadNow();
    }
  }

  FlushRunnable(final RequestSender sender, final AppContext env) {
    this.sender = sender;
    this.env = env;
  }
}
