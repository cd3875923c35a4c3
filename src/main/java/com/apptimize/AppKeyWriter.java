/*
 * Preferences modifier that puts the given app key into the editor as a string under a key taken
 * from AppUtils.strings. modify only puts the value; it does not commit the editor.
 */
package com.apptimize;

import android.content.SharedPreferences;

class AppKeyWriter implements PreferencesModifier {
    private final String appKey;

    AppKeyWriter(String appKey) {
        this.appKey = appKey;
    }

    @Override
    public void modify(SharedPreferences preferences, SharedPreferences.Editor editor) {
        editor.putString(AppUtils.strings[49], appKey);
    }
}
