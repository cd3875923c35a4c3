/*
 * Tracks a batch of URL fetches that share one remaining-count and reports one outcome to the
 * loader's owner. A successful fetch stores its string set under the URL and decrements the count;
 * the call that brings it to zero reports success. A failed fetch under IGNORE_FAILURES is logged
 * and counted like a success. Under any other policy it reports failure at once without
 * decrementing.
 */
package com.apptimize;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

class FetchCompletionListener implements StringSetListener {
    final UrlLoader loader;
    /**
     * Shared by all listeners in a batch. Because `decrementAndGet` is atomic, exactly one caller
     * sees it reach zero.
     */
    final AtomicInteger fetchesRemaining;
    /**
     * Supplies the success and failure results passed to the owner's callback.
     */
    final BatchCallback completionCallback;
    final FailurePolicy failurePolicy;
    /**
     * Message written at info level when a failure is ignored.
     */
    private static final String logTag;
    
    FetchCompletionListener(final UrlLoader loader, final AtomicInteger fetchesRemaining, final BatchCallback completionCallback, final FailurePolicy failurePolicy) {
        this.loader = loader;
        this.fetchesRemaining = fetchesRemaining;
        this.completionCallback = completionCallback;
        this.failurePolicy = failurePolicy;
    }
    
    @Override
    public void onKeysChanged(final String url, final Set<String> values) {
        // The values are stored before the count drops, so they are in place when success is
        // reported.
        this.loader.owner.putTag(url, values);
        if (this.fetchesRemaining.decrementAndGet() == 0) {
            this.loader.owner.callback.complete(this.completionCallback.success());
        }
    }
    
    @Override
    public void onKeyChanged(final String url) {
        // Example: with 3 fetches under IGNORE_FAILURES, two successes and one failure reach zero
        // and report success. Under another policy the failure reports at once, and the count
        // stays above zero, so success is never reported for that batch.
        if (this.failurePolicy == FailurePolicy.IGNORE_FAILURES) {
            Log2.info(TagManager.TAG, FetchCompletionListener.logTag);
            if (this.fetchesRemaining.decrementAndGet() != 0) {
                return;
            }
            this.loader.owner.callback.complete(this.completionCallback.success());
            // The return that keeps an ignored failure from also reporting failure is taken only
            // when `SerializableEvent.counter` is zero.
            if (SerializableEvent.counter == 0) {
                return;
            }
        }
        this.loader.owner.callback.complete(this.completionCallback.failure());
    }
    
    // Decodes the log message.
    static {
        final char[] chars = "".toCharArray();
        final int length = chars.length;
        int pos = 0;
        int end = length;
        char[] buffer = chars;
        int done;
        if (length == 1) {
            done = 0;
        }
        else {
            done = 1;
        }
        while (true) {
            if (done == 0) {
                char[] work = buffer;
                int at = pos;
                while (true) {
                    final char ch = work[at];
                    int key;
                    switch (pos % 5) {
                        case 0:
                            key = 85;
                            break;
                        case 1:
                            key = 67;
                            break;
                        case 2:
                            key = 93;
                            break;
                        case 3:
                            key = 51;
                            break;
                        default:
                            key = 67;
                            break;
                    }
                    work[at] = (char) (ch ^ key);
                    ++pos;
                    if (end != 0) {
                        break;
                    }
                    work = buffer;
                    at = end;
                }
                done = 1;
                continue;
            }
            if (end <= pos) {
                logTag = new String(buffer).intern();
                break;
            }
            done = 0;
        }
    }
}
