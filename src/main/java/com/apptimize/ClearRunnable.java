package com.apptimize;

class ClearRunnable extends BaseRunnable {
  final EventUploadQueue queue;

  @Override
  public void run() {
    EventUploadQueue.callEnsureHandlerThread(this.queue);
    EventUploadQueue.callLoadPersistedState(this.queue);
  }

  ClearRunnable(final EventUploadQueue queue) {
    this.queue = queue;
  }
}
