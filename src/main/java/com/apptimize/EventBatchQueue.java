/*
 * urisOf turns the string values of properties registered through addAssetBinding into URIs. load
 * numbers a batch, stores its callbacks, adds the URIs to needed, and queues one BatchUploadTask
 * per URI followed by a FlushBatchTask on the single loader thread. Each file is named by the
 * SHA-256 hex digest of its URI, and needed decides which files cleanup keeps.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * Disk cache of the assets (image URIs) that view changes use. Assets are loaded in numbered batches on one
 * background thread; a batch completes its callbacks once all its assets are cached.
 */
final class EventBatchQueue {
    static int stop;
    static final String TAG = EventBatchQueue.class.getSimpleName();
    /**
     * Shared by every instance, and synchronized because bindings may be registered from any
     * thread.
     */
    private static final Set<String> assetBindings = Collections.synchronizedSet(new HashSet<String>());

    final Context context;
    /**
     * Maps a batch number to that batch's callbacks; a batch loaded without a callback holds an
     * empty list.
     */
    final Map<Integer, List<ChangesAppliedCallback>> batches = Collections.synchronizedMap(new HashMap<Integer, List<ChangesAppliedCallback>>());
    /**
     * One daemon thread runs the tasks in the order they were queued and does not keep the process
     * alive.
     */
    private final ExecutorService loader = java.util.concurrent.Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, TAG);
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The URIs still referenced: load adds to this set, isValid narrows it, and cleanup keeps only
     * their files.
     */
    private final Set<URI> needed = Collections.synchronizedSet(new HashSet<URI>());
    private volatile ReportManager reportManager;
    private int batchCount;

    EventBatchQueue(Context context) {
        this.context = context;
    }

    // bindings whose values may be asset URIs loaded through this cache
    static void addAssetBinding(String bindingName) {
        assetBindings.add(bindingName);
    }

    static boolean isObservable(String bindingName) {
        return assetBindings.contains(bindingName);
    }

    static File cacheDirectory(Context context) {
        File directory = new File(context.getCacheDir(), TAG);
        directory.mkdirs();
        return directory;
    }

    Resources getResources() {
        return context.getResources();
    }

    void addListener(ReportManager reportManager) {
        this.reportManager = reportManager;
    }

    void enqueue(List changes, ChangesAppliedCallback callback) {
        load(urisOf(ViewFilter.changesOf(changes)), callback);
    }

    // a single change record: prefetch its asset
    void add(JSONObject change) {
        load(urisOf(Collections.singletonList(change)), null);
    }

    // true when every asset of the experiments is cached (the cache then drops what they no longer need);
    // else the assets are loaded for a later apply
    boolean isValid(List experiments) {
        Set<URI> uris = urisOf(ViewFilter.changesOf(experiments));
        // Example: needed {a, b} and experiments that use {b, c} leave needed as {b}; if c is
        // missing, load below adds b and c back.
        needed.retainAll(uris);
        for (URI uri : uris) {
            if (!fileFor(uri).exists()) {
                // All URIs are queued, not only the missing ones, because upload skips files
                // already cached; the scan stops at the first missing file.
                load(uris, null);
                return false;
            }
        }
        loader.execute(new DiskCacheFlushTask(this));
        return true;
    }

    /**
     * Synchronized so batch numbers are unique and two loads never interleave their tasks.
     */
    private synchronized void load(Set<URI> uris, ChangesAppliedCallback callback) {
        int batch = ++batchCount;
        List<ChangesAppliedCallback> callbacks = new ArrayList<>();
        if (callback != null) {
            callbacks.add(callback);
        }
        // Stored before the tasks are queued, so the entry exists when they run.
        batches.put(batch, callbacks);
        needed.addAll(uris);
        for (URI uri : uris) {
            loader.execute(new BatchUploadTask(this, uri, batch));
        }
        // Queued last, so it runs after every upload of this batch; when there are no URIs, it is
        // the only task queued.
        loader.execute(new FlushBatchTask(this, batch));
    }

    // loads one asset into the cache (runs on the loader thread)
    void upload(URI uri, int batchNumber) {
        File file = fileFor(uri);
        if (!file.exists()) {
            // Bytes go to a .part file first and are renamed only once complete, so a half-written
            // download never counts as cached.
            File partial = new File(file.getPath() + ".part");
            try (InputStream in = uri.toURL().openStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException | IllegalArgumentException e) {
                Log2.warn(TAG, "batch " + batchNumber + ": " + uri, e);
                partial.delete();
                return;
            }
            partial.renameTo(file);
        }
        ReportManager listener = reportManager;
        if (listener != null) {
            listener.onUriUsed(uri);
        }
    }

    String fileNameFor(URI uri) {
        try {
            StringBuilder name = new StringBuilder();
            // The 32 digest bytes become a 64-character hex name, which is the same for the same
            // URI and holds no path characters.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(uri.toString().getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(uri.toString().hashCode());
        }
    }

    File fileFor(URI uri) {
        return new File(cacheDirectory(context), fileNameFor(uri));
    }

    // the cached asset as a drawable, or null when it is not cached
    Drawable drawableFor(URI uri, Resources resources) {
        File file = fileFor(uri);
        Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        return bitmap == null ? null : new BitmapDrawable(resources, bitmap);
    }

    // deletes the cached files no change needs any more
    void flushCache() {
        // Works on a copy so the set stays fixed while needed changes, and runs on the calling
        // thread.
        new CacheCleanupTask(this, new HashSet<URI>(needed)).run();
    }

    private static Set<URI> urisOf(List<JSONObject> changes) {
        // Keeps the order of the changes and drops duplicates, so an asset shared by several
        // changes is loaded once per batch.
        Set<URI> uris = new LinkedHashSet<>();
        for (JSONObject change : changes) {
            Object value = change.opt(NodeState.VALUE);
            // Only string values of properties registered as asset bindings count; all other
            // values are ignored.
            if (value instanceof String && isObservable(change.optString(NodeState.PROPERTY))) {
                try {
                    uris.add(new URI((String) value));
                } catch (java.net.URISyntaxException e) {
                    Log2.warn(TAG, (String) value, e);
                }
            }
        }
        return uris;
    }
}
