/*
 * A list of handles that starts out holding only the handle it was built with.
 */
package com.apptimize;

import java.util.ArrayList;

/**
 * The screen path list of a tracked object, reported when it is shown or hidden.
 */
final class ObjectViewList extends ArrayList<FragmentHandle> {
    ObjectViewList(ViewTracker tracker, FragmentHandle handle) {
        add(handle);
    }
}
