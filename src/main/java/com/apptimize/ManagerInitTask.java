package com.apptimize;

import android.app.Application;
import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

final class ManagerInitTask extends BaseRunnable {

    final Context appContext;

    final Context ctx;

    final AtomicReference<ApptimizeManager> managerReference;

    ManagerInitTask(Context ac, Context c, AtomicReference<ApptimizeManager> mr) {
        appContext = ac;
        ctx = c;
        managerReference = mr;
    }

    @Override
    public void run() {
        ApptimizeManager manager = new ApptimizeManager((Application) appContext, ctx.getClassLoader());
        managerReference.set(manager);
    }
}
