/*
 * A callback that makes its changes through the editor, with the preferences also passed in.
 */
package com.apptimize;

import android.content.SharedPreferences;

interface PreferencesModifier {
    void modify(SharedPreferences preferences, SharedPreferences.Editor editor);
}
