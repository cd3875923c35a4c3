/*
 * Reads the named file, if it exists, into a CacheEntry holding its modification time and UTF-8
 * text. It then either recreates the file empty with a fresh timestamp or deletes it. If no file
 * existed, the result reference keeps whatever it already held.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

class StoreLoadTask extends BaseRunnable {
    final Context context;
    final String name;
    final AtomicReference<CacheEntry> result;
    final boolean create;

    StoreLoadTask(Context context, String name, AtomicReference<CacheEntry> result, boolean create) {
        this.context = context;
        this.name = name;
        this.result = result;
        this.create = create;
    }

    @Override
    public void run() {
        File file = StorageUtils.getFile(context, name);
        try {
            if (file.exists()) {
                String details = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                result.set(new CacheEntry(new Date(file.lastModified()), details));
            }
            if (create) {
                // Opening a FileOutputStream truncates the file, so create always leaves it empty,
                // even right after reading it.
                new FileOutputStream(file).close();
                file.setLastModified(System.currentTimeMillis());
            } else {
                file.delete();
            }
        } catch (IOException e) {
            // An IOException while reading also skips the create or delete step.
            Log2.warn(StorageUtils.TAG, name, e);
        }
    }
}
