package com.apptimize;

class ClearRunnable extends BaseRunnable {
  final EventUploadQueue queue;

  @Override
  public void run() {
    this.queue.ensureHandlerThread();
    this.queue.loadPersistedState();
  }

  ClearRunnable(final EventUploadQueue queue) {
    this.queue = queue;
  }
}
