/*
 * Reads ViewGroup.getClipChildren, with the NewApi lint check suppressed at this call.
 */
package com.apptimize;

import android.annotation.SuppressLint;
import android.view.ViewGroup;

class ViewGroupUtils {
    @SuppressLint("NewApi")
    public static boolean isClipChildren(ViewGroup viewGroup) {
        return viewGroup.getClipChildren();
    }
}
