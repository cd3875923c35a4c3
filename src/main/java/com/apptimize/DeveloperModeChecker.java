/*
 * getStatus decides the developer-mode flag, tells both listeners and returns it; every call
 * decides and notifies again.
 */
package com.apptimize;

import android.content.Context;
import android.content.pm.ApplicationInfo;

class DeveloperModeChecker {
    interface Listener {
        void onDeveloperModeStatus(boolean enabled);
    }

    private final Context context;
    private final String setting;
    private final Listener callback;
    private final Listener listener;

    DeveloperModeChecker(Context context, Environment environment, String setting, String guid, String appKey, ApiClient apiClient, Listener callback, Listener listener) {
        this.context = context;
        this.setting = setting;
        this.callback = callback;
        this.listener = listener;
    }

    boolean getStatus() {
        boolean enabled;
        // A non-empty setting wins. parseBoolean is true only for "true" in any letter case, so
        // any other text, including blanks, gives false.
        if (setting != null && !setting.isEmpty()) {
            enabled = Boolean.parseBoolean(setting.trim());
        } else {
            // Without a setting, the app's debuggable flag decides.
            enabled = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
        // Null listeners are skipped, and callback hears the result before listener.
        if (callback != null) {
            callback.onDeveloperModeStatus(enabled);
        }
        if (listener != null) {
            listener.onDeveloperModeStatus(enabled);
        }
        return enabled;
    }
}
