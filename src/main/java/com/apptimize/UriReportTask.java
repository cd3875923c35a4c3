/*
 * Runnable that builds a small JSON report and sends it through the report manager. The report
 * holds one fixed key-value pair and the URI's string form, under keys taken from a string table
 * built once at class load. A JSONException while building or sending is logged and the report is
 * dropped; other exceptions reach the caller.
 */
package com.apptimize;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

class UriReportTask extends BaseRunnable {
    private static final String[] offsetStrings;
    final URI uri;
    final ReportManager reportManager;

    static {
        // run reads these entries by fixed index: two serve as keys, one as a value and one as the
        // log message.
        String[] encoded = {"", "", "", ""};
        offsetStrings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            offsetStrings[index] = decode(encoded[index]);
        }
    }

    UriReportTask(ReportManager reportManager, URI uri) {
        this.reportManager = reportManager;
        this.uri = uri;
    }

    // Each character is XOR-masked with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int key;
            switch (pos % 5) {
                case 0:
                    key = 40;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 20;
                    break;
                case 3:
                    key = 50;
                    break;
                default:
                    key = 55;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        try {
            JSONObject urlReport = new JSONObject();
            urlReport.put(offsetStrings[2], offsetStrings[3]);
            // The URI's string is taken when the task runs, and a null uri throws
            // NullPointerException, which is not caught here.
            urlReport.put(offsetStrings[0], this.uri.toString());
            this.reportManager.sendReport(urlReport);
        } catch (JSONException e) {
            Log2.error(ReportManager.TAG, offsetStrings[1], e);
        }
    }
}
