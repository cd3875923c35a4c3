package com.apptimize;

import android.view.View;

class ViewPropertySetTask extends BaseRunnable {

    final Object value;

    final View view;

    final ViewTrackingNode owner;

    final ViewBinding binding;

    ViewPropertySetTask(ViewTrackingNode i, ViewBinding v, View u, Object t) {
        owner = i;
        binding = v;
        view = u;
        value = t;
    }

    @Override
    public void run() {
        binding.write(view, value);
    }
}
