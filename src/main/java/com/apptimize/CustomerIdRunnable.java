/*
 * Holds a customer user id and, when run, queues a CustomerIdTask built from itself through
 * MainThreadExecutor.postOrdered.
 */
package com.apptimize;

final class CustomerIdRunnable extends BaseRunnable {
  final String customerUserId;

  @Override
  public void run() {
    MainThreadExecutor.postOrdered(new CustomerIdTask(this));
  }

  CustomerIdRunnable(final String customerUserId) {
    this.customerUserId = customerUserId;
  }
}
