package com.apptimize;

class ClearRunnable extends BaseRunnable {
  final EventUploadQueue queue;

  @Override
  public void run() {
    this.queue.ensureHandlerThread();
    EventUploadQueue._access$800(this.queue);
  }

  ClearRunnable(final EventUploadQueue queue) {
    this.queue = queue;
    super();
  }
}
