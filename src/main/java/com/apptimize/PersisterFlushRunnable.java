/*
 * Flushes the persister when run, but only if the environment state reports ready; otherwise the
 * call does nothing.
 */
package com.apptimize;

final class PersisterFlushRunnable extends BaseRunnable {
  final AppContext env;
  final Persister persister;

  @Override
  public void run() {
    if (this.env.getState().isReady()) {
      this.persister.flush();
    }
  }

  PersisterFlushRunnable(final AppContext env, final Persister persister) {
    this.env = env;
    this.persister = persister;
  }
}
