/*
 * Starts with the given handle as its only element.
 */
package com.apptimize;

import java.util.ArrayList;

/**
 * The screen path list of a fragment, reported when it is shown or hidden.
 */
final class FragmentViewList extends ArrayList<FragmentHandle> {
    FragmentViewList(ViewTracker tracker, FragmentHandle handle) {
        add(handle);
    }
}
