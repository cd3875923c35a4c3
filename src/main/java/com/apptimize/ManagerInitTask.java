/*
 * Builds the ApptimizeManager from the application context and the class loader of a second
 * context, and publishes it through an AtomicReference for the caller to pick up.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

final class ManagerInitTask extends BaseRunnable {

    final Context appContext;

    final Context ctx;

    final AtomicReference<ApptimizeManager> managerReference;

    ManagerInitTask(Context appContext, Context ctx, AtomicReference<ApptimizeManager> managerReference) {
        this.appContext = appContext;
        this.ctx = ctx;
        this.managerReference = managerReference;
    }

    @Override
    public void run() {
        // appContext must be an Application, or the cast throws ClassCastException before anything
        // is stored.
        ApptimizeManager manager = new ApptimizeManager((Application) appContext, ctx.getClassLoader());
        managerReference.set(manager);
    }
}
