/*
 * Fetches extra string sets from URLs chosen by evaluating the experiment data. The pipeline entry
 * fetch evaluates the URLs, starts one executor task per URL and gives every task a shared
 * completion listener holding a counter of outstanding URLs. Each task calls the per-URL fetch,
 * which reports through a UrlFetchCallback. When there is nothing to fetch, onDone continues at
 * once.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;

class UrlLoader implements ExtraFetchSource {
    final TagManager owner;

    UrlLoader(TagManager owner, ConstructorAccessMarker marker) {
        this.owner = owner;
    }

    @Override
    public void fetch(PipelineType usage, ExperimentPayload experiments, BatchCallback onDone) {
        TagCallback callback;
        // The callback is read under the owner's lock and then used outside it.
        synchronized (owner) {
            callback = owner.callback;
        }
        // No callback, or a payload of another type, means there is nothing to fetch, so the
        // pipeline continues.
        if (callback == null || !(experiments instanceof ExperimentData)) {
            onDone.proceed();
            return;
        }
        Set<String> urls;
        try {
            urls = TagManager.evaluate((ExperimentData) experiments, callback.getEvaluationContext());
        } catch (ConfigException e) {
            Log2.error(TagManager.TAG, e.getMessage(), e);
            onDone.onFailure();
            return;
        }
        if (urls.isEmpty()) {
            onDone.proceed();
            return;
        }
        // Failures are ignored in the UPLOAD pipeline and reported in every other pipeline.
        FailurePolicy policy = usage == PipelineType.UPLOAD ? FailurePolicy.IGNORE_FAILURES : FailurePolicy.REPORT_FAILURES;
        // The counter starts at the number of distinct URLs, so 3 URLs give 3.
        FetchCompletionListener listener = new FetchCompletionListener(this, new AtomicInteger(urls.size()), onDone, policy);
        for (String url : urls) {
            owner.executor.execute(new UrlRequestTask(this, url, listener));
        }
    }

    void fetch(String url, UrlFetchCallback callback) {
        Set<String> values;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Any status other than 200 is a failure; the finally block still disconnects
                // before the return.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    callback.onFailure();
                    return;
                }
                JSONArray array = new JSONArray(read(connection.getInputStream()));
                // A set, so duplicates collapse: ["a","a","b"] yields two values.
                values = new HashSet<>();
                for (int i = 0; i < array.length(); i++) {
                    values.add(array.getString(i));
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            Log2.warn(TagManager.TAG, url, e);
            callback.onFailure();
            return;
        }
        // Called outside the try, so an exception thrown by onSuccess is not treated as a fetch
        // failure.
        callback.onSuccess(values);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
