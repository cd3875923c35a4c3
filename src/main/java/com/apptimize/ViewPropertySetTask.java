/*
 * Runnable that writes one fixed value to a view through a binding; run does not touch the stored
 * owner node or its overrides.
 */
package com.apptimize;

import android.view.View;

class ViewPropertySetTask extends BaseRunnable {

    final Object value;

    final View view;

    final ViewTrackingNode owner;

    final ViewBinding binding;

    ViewPropertySetTask(ViewTrackingNode owner, ViewBinding binding, View view, Object value) {
        this.owner = owner;
        this.binding = binding;
        this.view = view;
        this.value = value;
    }

    @Override
    public void run() {
        binding.write(view, value);
    }
}
