/*
 * Holds a loader, a URL and a listener, and when run has SafeRunner execute a UrlFetchTask built
 * from this task under the TagManager tag.
 */
package com.apptimize;

class UrlRequestTask extends BaseRunnable {

    final UrlLoader loader;

    final String url;

    final StringSetListener callback;
    private static final String requestTag = "";

    UrlRequestTask(UrlLoader urlLoader, String u, StringSetListener listener) {
        loader = urlLoader;
        url = u;
        callback = listener;
    }

    @Override
    public void run() {
        SafeRunner.execute(TagManager.TAG, new UrlFetchTask(this), requestTag);
    }
}
