/*
 * Callback for a key whose set of values changed, or for a single key.
 */
package com.apptimize;

import java.util.Set;

interface StringSetListener {
    public void onKeysChanged(String key, Set<String> values);

    public void onKeyChanged(final String key);
}
