/*
 * Makes sure the queue's handler thread exists, then loads the queue's persisted state, in that
 * order.
 */
package com.apptimize;

class LoadStateRunnable extends BaseRunnable {
  final EventUploadQueue queue;

  @Override
  public void run() {
    this.queue.ensureHandlerThread();
    this.queue.loadPersistedState();
  }

  LoadStateRunnable(final EventUploadQueue queue) {
    this.queue = queue;
  }
}
