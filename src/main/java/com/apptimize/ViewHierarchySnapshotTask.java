/*
 * Runnable that sends a JSON report holding a constant value, the view hierarchy and the
 * reporter's session info through the report manager, then uploads the screenshot with the same
 * hierarchy. A JSON failure while building the report only logs a warning, and the screenshot
 * upload still runs afterward.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ViewHierarchySnapshotTask extends BaseRunnable {

    final Activity activity;

    final Bitmap shotBitmap;

    final JSONArray viewHierarchy;

    final ReportManager reporter;

    ViewHierarchySnapshotTask(ReportManager reporter, JSONArray hierarchy, Activity activity, Bitmap bitmap) {
        this.reporter = reporter;
        viewHierarchy = hierarchy;
        this.activity = activity;
        shotBitmap = bitmap;
    }

    @Override
    public void run() {
        try {
            JSONObject report = new JSONObject();

            // Keys and the first value come from the constants table: indexes 2, 3 and 4 name the
            // fields, index 0 is the value stored under index 2, and index 1 is the warning text.
            report.put(constants[2], constants[0]);
            report.put(constants[3], viewHierarchy);
            report.put(constants[4], reporter.sessionInfo);

            reporter.sendReport(report);
        } catch (JSONException e) {
            Log2.warn(ReportManager.TAG, constants[1]);
        }

        reporter.uploadScreenshot(activity, shotBitmap, viewHierarchy, false);
    }

    private static final String[] constants;

    // Decodes the obfuscated string constants.
    static {
        String[] encoded = { "", "", "", "", "" };
        String[] strings = new String[encoded.length];

        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();

            int index = 0;

            // The while loop skips its body for empty entries; otherwise each character is XORed
            // with the key for its index modulo 5, so index 6 takes case 1.
            while (index < chars.length) {
                int key = 0;

                switch (index % 5) {
                case 0: {
                    key ^= 58;
                    break;
                }

                case 1: {
                    key ^= 50;
                    break;
                }

                case 2: {
                    key ^= 50;
                    break;
                }

                case 3: {
                    key ^= 10;
                    break;
                }

                default: {
                    key ^= 63;
                }
                }

                chars[index] = (char) (chars[index] ^ key);

                index++;
            }

            strings[n] = new String(chars).intern();
        }

        constants = strings;
    }
}
