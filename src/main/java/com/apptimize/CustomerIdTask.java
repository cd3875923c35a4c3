/*
 * Passes the runnable's customer user id to the global SdkInitializer; when no initializer exists
 * yet, the id is dropped.
 */
package com.apptimize;

class CustomerIdTask extends BaseRunnable {
    final CustomerIdRunnable runnable;

    CustomerIdTask(CustomerIdRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        SdkInitializer initializer = Apptimize.initializer;
        if (initializer != null) {
            initializer.setCustomerUserId(runnable.customerUserId);
        }
    }
}
