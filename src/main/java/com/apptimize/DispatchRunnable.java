/*
 * When run, posts an UploadNowTask built from this runnable to MainThreadExecutor.
 */
package com.apptimize;

final class DispatchRunnable extends BaseRunnable {
  @Override
  public void run() {
    MainThreadExecutor.post(new UploadNowTask(this));
  }
}
