/*
 * Runnable that applies a tracking node's property entries to one view. A first pass collects the
 * view bindings that resolve for the node's entries and hands them to applyOverridesOf. A second
 * pass reads each binding's current value, saves it as the override the first time the binding is
 * seen, and writes the wanted value when it differs. A layout is requested only if something was
 * written and overrides exist.
 */
package com.apptimize;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

class ViewBindingTask extends BaseRunnable {

    final View view;

    final ViewTrackingNode owner;

    ViewBindingTask(ViewTrackingNode owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void run() {
        boolean debug = BindingListener.debugEnabled;

        Set<ViewBinding> bindings = new HashSet<ViewBinding>();

        // Entries whose property has no binding on this view are left out here and are logged in
        // the second pass.
        for (PropertyBinding entry : owner.state.getEntries()) {
            ViewBinding binding = owner.attributeReader.findBinding(view, entry.getProperty());

            if (binding != null) {
                bindings.add(binding);
            }

            if (debug) {
                break;
            }
        }

        ViewTrackingNode.applyOverridesOf(owner, bindings);

        boolean changed = false;

        for (PropertyBinding entry : owner.state.getEntries()) {
            ViewBinding binding = owner.attributeReader.findBinding(view, entry.getProperty());

            if (binding == null) {
                Log2.warn(ViewTrackingNode.TAG, String.format(logMessages[1], view.toString(), entry.getProperty()));

                if (!debug) {
                    continue;
                }
                break;
            }

            // The updating flag is set around the read and write and restored to its prior value
            // in finally, so a nested run keeps the outer state and an exception cannot leave the
            // flag stuck at true.
            boolean wasUpdating = owner.updating;

            owner.updating = true;

            try {
                Object current = binding.read(view);

                // Remembers the original value the first time a binding is touched.
                if (!owner.overrides.containsKey(binding)) {
                    owner.overrides.put(binding, current);
                }

                // Writing only on a difference leaves views that already show the value untouched,
                // and changed stays false when every entry already matched.
                if (!JsonUtils.isEqual(current, entry.getValue())) {
                    binding.write(view, entry.getValue());

                    changed = true;
                }
            } catch (JSONException e) {
                // The failure is logged with the binding's name and does not leave this method.
                Log2.error(ViewTrackingNode.TAG, logMessages[0] + binding.getName(), e);
            } catch (SdkException e) {
                Log2.error(ViewTrackingNode.TAG, logMessages[2] + binding.getName(), e);
            } finally {
                owner.updating = wasUpdating;
            }

            if (debug) {
                break;
            }
        }

        // requestLayout is skipped when nothing changed, for example when every current value
        // already matched its entry, so the view is not laid out again needlessly.
        if (owner.overrides.isEmpty() || !changed) {
            return;
        }

        view.requestLayout();
    }

    private static final String[] logMessages;

    // Decodes the obfuscated log messages.
    static {
        String[] encoded = { "", "", "" };
        String[] strings = new String[encoded.length];

        // The three messages keep matching indexes: 0 for JSON errors, 1 for the missing-binding
        // format taking the view and the property, and 2 for SDK errors.
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();

            int index = 0;

            if (chars.length > 0) do {
                int key = 0;

                switch (index % 5) {
                case 0: {
                    key ^= 32;
                    break;
                }

                case 1: {
                    key ^= 19;
                    break;
                }

                case 2: {
                    key ^= 114;
                    break;
                }

                case 3: {
                    key ^= 67;
                    break;
                }

                default: {
                    key ^= 84;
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
