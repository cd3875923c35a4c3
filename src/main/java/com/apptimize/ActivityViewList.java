/*
 * Starts with exactly the one handle passed in; further entries are added through the ArrayList
 * methods.
 */
package com.apptimize;

import java.util.ArrayList;

/**
 * The screen path list of an activity, reported when it is shown or hidden.
 */
final class ActivityViewList extends ArrayList<FragmentHandle> {
    ActivityViewList(ViewTracker tracker, FragmentHandle handle) {
        add(handle);
    }
}
