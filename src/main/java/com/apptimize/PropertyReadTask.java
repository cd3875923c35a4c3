/*
 * Runnable that reads one binding's current value from a view and saves it in the owner node's
 * overrides map, keyed by the binding. A read failure is logged with the binding's name and leaves
 * the map unchanged for that binding.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;

class PropertyReadTask extends BaseRunnable {

    final View view;

    final ViewBinding property;

    final ViewTrackingNode owner;

    PropertyReadTask(ViewTrackingNode owner, ViewBinding property, View view) {
        this.owner = owner;
        this.property = property;
        this.view = view;
    }

    @Override
    public void run() {
        try {
            // put replaces any value already stored for this binding, unlike ViewBindingTask,
            // which records a value only the first time a binding is seen.
            owner.overrides.put(property, property.read(view));
        } catch (JSONException e) {
            Log2.error(ViewTrackingNode.TAG, logMessages[0] + property.getName(), e);
        } catch (SdkException e1) {
            Log2.error(ViewTrackingNode.TAG, logMessages[1] + property.getName(), e1);
        }
    }

    private static final String[] logMessages;

    // Decodes the hidden log messages.
    static {
        String[] encoded = { "", "" };
        String[] strings = new String[encoded.length];

        // Each entry is processed the same way and stored at the same index, so logMessages[0]
        // goes with JSON errors and logMessages[1] with SDK errors.
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();

            int index = 0;

            if (chars.length > 0) do {
                int key = 0;

                // The key cycles with index modulo 5, so index 7 takes case 2 and index 10 takes
                // case 0 again.
                switch (index % 5) {
                case 0: {
                    key ^= 100;
                    break;
                }

                case 1: {
                    key ^= 71;
                    break;
                }

                case 2: {
                    key ^= 71;
                    break;
                }

                case 3: {
                    key ^= 65;
                    break;
                }

                default: {
                    key ^= 41;
                }
                }

                chars[index] = (char) (chars[index] ^ key);

                index++;
            } while (index < chars.length);

            strings[n] = new String(chars).intern();
        }

        logMessages = strings;
    }
}
