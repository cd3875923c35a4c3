package com.apptimize;

class CustomerIdTask extends BaseRunnable {
    final CustomerIdRunnable outer;

    CustomerIdTask(CustomerIdRunnable outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        SdkInitializer initializer = Apptimize.initializer;
        if (initializer != null) {
            initializer.setCustomerUserId(outer.customerUserId);
        }
    }
}
