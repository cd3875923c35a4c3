/*
 * First tracks each reported dialog as an object. Then, if its owner activity can be tracked, it
 * finds the dialog fragment showing that exact dialog and posts a task tying the fragment to the
 * dialog's node.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.view.View;

/**
 * Tracks each dialog the hooks report as an object rooted at the dialog's window. The dialog of a dialog fragment is
 * addressed by its fragment.
 */
final class FragmentNodeAdapter implements DialogEventListener {
    private final ViewTracker tracker;

    FragmentNodeAdapter(ViewTracker tracker, ConstructorAccessMarker marker) {
        this.tracker = tracker;
    }

    @Override
    public void onEvent(InvocationEvent event) {
        View root = ViewUtils.getRootViewOf(event.getTarget());
        // A dialog without a root view is ignored completely.
        if (root == null) {
            return;
        }
        tracker.trackObject(event.getTarget(), root, null);
        Activity activity = ((Dialog) event.getTarget()).getOwnerActivity();
        // A dialog with no owner activity, or with one that cannot be tracked, stays tracked only
        // as a plain object.
        if (activity == null || !tracker.isTrackable(activity)) {
            return;
        }
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            // Comparison is by identity, so only the fragment showing this dialog instance
            // matches; each match gets its own task.
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() == event.getTarget()) {
                ChangeListener node = tracker.getObjectTracker(event.getTarget(), root, null);
                tracker.scheduler.post(new FragmentNodeTask(node, fragment, 0, node));
            }
        }
    }
}
