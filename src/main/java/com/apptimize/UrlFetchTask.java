/*
 * Runnable that asks the request's loader to fetch the request's URL, with a UrlFetchCallback
 * built from this task.
 */
package com.apptimize;

class UrlFetchTask extends BaseRunnable {

    final UrlRequestTask request;

    UrlFetchTask(UrlRequestTask r) {
        request = r;
    }

    @Override
    public void run() {
        request.loader.fetch(request.url, new UrlFetchCallback(this));
    }
}
