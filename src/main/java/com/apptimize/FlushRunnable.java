package com.apptimize;

class FlushRunnable extends BaseRunnable {
  final AppContext env;
  final RequestSender outer;

  @Override
  public void run() {
    if (!this.env.getState().isReady()) {
      return;
    }
    if (this.outer.worker != null) {
      this.outer.worker.uploadNow();
    }
  }

  FlushRunnable(final RequestSender outer, final AppContext env) {
    this.outer = outer;
    this.env = env;
  }
}
