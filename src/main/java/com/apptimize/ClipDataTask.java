/*
 * Puts clip data on the system clipboard when run, looking the service up only at that moment.
 */
package com.apptimize;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

class ClipDataTask implements Runnable {
    private final Context context;
    private final ClipData data;
    private final String clipDataType;

    ClipDataTask(Context context, ClipData data, String clipDataType) {
        this.context = context;
        this.data = data;
        this.clipDataType = clipDataType;
    }

    @Override
    public void run() {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Without a clipboard service nothing is copied; a warning is logged with clipDataType as
        // its message.
        if (clipboard == null) {
            Log2.warn(AppUtils.tag, clipDataType);
            return;
        }
        clipboard.setPrimaryClip(data);
    }
}
