/*
 * Walks the list of URLs, and for each one logs it, tells the config manager a request has begun
 * and sends it through the API client with a ResponseCallback for this task.
 */
package com.apptimize;

import java.util.List;

class UrlsFetchTask extends BaseRunnable {

    final ConfigManager manager;

    final List urls;

    final ApiClient apiClient;

    final String urlsHash;
    private static final String logPrefix = "";

    UrlsFetchTask(ConfigManager cm, List u, ApiClient ac, String h) {
        manager = cm;
        urls = u;
        apiClient = ac;
        urlsHash = h;
    }

    @Override
    public void run() {
        // Read once before the loop; a nonzero value stops it after the first URL.
        int flag = LoopControl.flowFlag;
        for (Object item : urls) {
            // Every element must be a String, or the cast throws ClassCastException.
            String url = (String)item;
            Log2.debug(ConfigManager.TAG, logPrefix + url);
            manager.beginRequest();
            apiClient.request(url, "", new ResponseCallback(this));
            if (flag != 0) {
                break;
            }
        }
    }
}
