/*
 * Static helpers that find the root view of an activity, dialog or popup window, read a root
 * view's position on screen and test whether a view is invisible or gone.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.view.View;
import android.widget.PopupWindow;

public class ViewUtils {
    private static final String messagePrefix;
    private static final String TAG;
    public static int instanceCount;

    public static View getActivityRootView(Activity activity) {
        return activity.getWindow().getDecorView().getRootView();
    }

    /**
     * Recognizes only Dialog and PopupWindow; any other object, including null, logs a warning and
     * returns null.
     */
    public static View getRootViewOf(Object trigger) {
        if(trigger instanceof Dialog) {
            return ((Dialog)trigger).getWindow().getDecorView().getRootView();
        } else if(trigger instanceof PopupWindow) {
            return ((PopupWindow)trigger).getContentView().getRootView();
        } else {
            Log2.warn(TAG, messagePrefix + trigger);
            return null;
        }
    }

    /**
     * Only a root view reports its real screen position; any non-root view returns (0, 0).
     */
    public static Point getLocationOnScreen(View view) {
        if(view == view.getRootView()) {
            int[] coordinates = new int[2];
            view.getLocationOnScreen(coordinates);
            return new Point(coordinates[0], coordinates[1]);
        } else {
            return new Point(0, 0);
        }
    }

    public static boolean isHidden(View view) {
        // 4 and 8 are View.INVISIBLE and View.GONE.
        return (view.getVisibility() == 4 || view.getVisibility() == 8);
    }

    static {
        // The message is stored XOR-masked with a five-value key
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        // The length check stops the do-while from reading index 0 of an empty array.
        if (length > 0) do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 98;
                    break;
                case 1:
                    key = 89;
                    break;
                case 2:
                    key = 7;
                    break;
                case 3:
                    key = 96;
                    break;
                default:
                    key = 117;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < length);
        messagePrefix = new String(chars).intern();
        // Both static finals are assigned in this block, with TAG set after messagePrefix.
        TAG = ViewUtils.class.getSimpleName();
    }
}
