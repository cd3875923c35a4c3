/*
 * Keeps a list of registered services, each paired with a CacheStore that parses its stored text,
 * and moves their values between those services and key-value storage opened through a
 * SnapshotProvider. load reads every service's key in one reader session and then applies the
 * parsed values. save collects values under the syncer lock and then writes or deletes keys in one
 * writer session. Saves are driven by a task created in the constructor, which scheduleSave and
 * flush arm, and after disable, load, save and remove return without touching storage.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONException;

/**
 * Persists the states of registered services to disk and restores them.
 */
public class SettingsStore {
    private final String tag = SettingsStore.class.getSimpleName();

    /**
     * Shared parsers for JSON object, JSON array and long settings, created at the end of the
     * static initializer; their types fit the converter argument of register.
     */
    public static CacheStore<JSONObject> objectSetting;
    public static CacheStore<JSONArray> arraySetting;
    public static CacheStore<Long> longSetting;

    /**
     * Registration order; load and save walk this list in this order, and register adds without
     * checking for an existing key.
     */
    private List<ServiceHolder<?>> entries = new ArrayList<ServiceHolder<?>>();
    private final AppContext context;
    private final ScheduledTask flushTask;
    private final LifecycleCallbacks syncer;
    private final SnapshotProvider storage;
    /**
     * Set only by disable and not cleared anywhere in this class.
     */
    private AtomicBoolean disabled = new AtomicBoolean(false);
    private static final String[] MESSAGES;

    // Decodes the hidden message strings
    static {
        // Three message slots are filled one per pass, each pass writing the slot chosen by the
        // previous one, so slots 0, 1 and 2 fill in turn and case 1 ends the loop.
        String[] decoded = new String[3];
        String[] target = decoded;
        int slot = 0;
        String encoded = "";
        int step = -1;
        decode:
        while (true) {
            int current = step;
            char[] buffer = encoded.toCharArray();
            int limit = buffer.length;
            int pos = 0;
            int mode;
            if (limit == 1) {
                mode = 0;
            } else {
                mode = 1;
            }
            while (true) {
                if (mode == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        // The key cycles by pos % 5; for example, index 3 uses key 57 and index 8
                        // (8 % 5 = 3) uses it again.
                        switch (pos % 5) {
                            case 0:
                                key = 71;
                                break;
                            case 1:
                                key = 31;
                                break;
                            case 2:
                                key = 36;
                                break;
                            case 3:
                                key = 57;
                                break;
                            default:
                                key = 93;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    mode = 1;
                    continue;
                }
                if (limit <= pos) {
                    String value = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[slot] = value;
                            target = decoded;
                            slot = 2;
                            encoded = "";
                            step = 1;
                            continue decode;
                        case 1:
                            target[slot] = value;
                            break decode;
                        default:
                            target[slot] = value;
                            target = decoded;
                            slot = 1;
                            encoded = "";
                            step = 0;
                            continue decode;
                    }
                }
                mode = 0;
            }
        }
        MESSAGES = decoded;
        // The shared stores are created in the same initializer, after MESSAGES has been set.
        objectSetting = new JsonObjectCacheStore();
        arraySetting = new JsonArrayCacheStore();
        longSetting = new LongCacheStore();
    }

    public SettingsStore(LifecycleCallbacks syncer,
                         SnapshotProvider storage,
                         AppContext context) {
        this.syncer = syncer;
        this.storage = storage;
        this.context = context;
        // The save task is created once here; scheduleSave only schedules this same task again, so
        // repeated flush calls reuse one task.
        this.flushTask = context.getScheduler().createTask(new SettingsSaveTask(this));
    }

    /**
     * The shared type parameter T ties the parser's output type to what the service's setValue
     * accepts.
     */
    public <T> void register(CacheStore<T> converter, SettingListener<T> service) {
        ServiceHolder<T> holder = new ServiceHolder<T>();
        holder.converter = converter;
        holder.service = service;
        entries.add(holder);
    }

    /**
     * Load service states from disk.
     */
    public void load() {
        int counter = SerializableEvent.counter;
        if (disabled.get()) {
            return;
        }
        Map<String, String> serialized = new HashMap<String, String>();
        // Disk access is permitted on the calling thread for the read, and the previous policy is
        // restored in finally even if opening or reading throws.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            RecordStore recordStore = storage.provide().openReader();
            try {
                // All keys are read into a map first so the reader is committed and closed before
                // any service code runs; whatever read returns, including null, is handed on to
                // applyStoredValue.
                for (ServiceHolder<?> holder : entries) {
                    String json = recordStore.read(holder.service.getKey());
                    serialized.put(holder.service.getKey(), json);
                    if (counter != 0) {
                        break;
                    }
                }
                recordStore.commit();
            }
            finally {
                recordStore.close();
            }
        }
        finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }

        // Values are applied in registration order, only after the storage session has ended.
        for (ServiceHolder<?> holder : entries) {
            String json = serialized.get(holder.service.getKey());
            applyStoredValue(json, holder);
            if (counter != 0) {
                break;
            }
        }
    }

    /**
     * Update service state with a value read from disk
     */
    private <T> void applyStoredValue(final String json, final ServiceHolder<T> holder) {
        // A null string skips parsing and sets the service to null; a parse failure is logged with
        // the key and leaves the service's current value unchanged, because setValue is not
        // reached.
        try {
            T value = null;
            if (json != null) {
                value = holder.converter.parse(json);
            }
            holder.service.setValue(value);
        }
        catch (JSONException e) {
            Log2.error(tag, MESSAGES[2] + holder.service.getKey(), e);
        }
        catch (NumberFormatException e) {
            Log2.error(tag, MESSAGES[1] + holder.service.getKey(), e);
        }
    }

    /**
     * Write service states to disk.
     */
    final void save() {
        int counter = SerializableEvent.counter;
        // Unlike load, save also returns early when the config has storage turned off.
        if (disabled.get() || !context.getConfig().isStorageEnabled()) {
            return;
        }
        Map<String, String> serialized = new HashMap<String, String>();
        // Values are gathered while holding the syncer lock, so collection is serialized with any
        // other code that locks syncer; the disk writes happen after the lock is released.
        synchronized (syncer) {
            for (ServiceHolder<?> holder : entries) {
                // A service still at its default is mapped to null, which the write phase below
                // turns into a delete of its key.
                if (holder.service.isDefault()) {
                    serialized.put(holder.service.getKey(), null);
                    if (counter == 0) {
                        continue;
                    }
                }
                try {
                    Object value = holder.service.getValue();
                    if (value != null) {
                        serialized.put(holder.service.getKey(), value.toString());
                    }
                    else {
                        serialized.put(holder.service.getKey(), null);
                        if (counter != 0) {
                            serialized.put(holder.service.getKey(), value.toString());
                        }
                    }
                }
                catch (JSONException e) {
                    Log2.error(tag, MESSAGES[0] + holder.service.getKey(), e);
                    StorageErrorDetails reportTask = new StorageErrorDetails(this, holder, e);
                    context.getErrorReporter().report(ReportKind.STORAGE_ERROR, reportTask);
                }
                if (counter != 0) {
                    break;
                }
            }
        }

        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            StorageWriter writer = storage.provide().openWriter();
            try {
                // Non-null strings are written and null entries delete their keys, all within one
                // writer session.
                for (Map.Entry<String, String> changed : serialized.entrySet()) {
                    if (changed.getValue() != null) {
                        writer.write(changed.getKey(), changed.getValue());
                        if (counter != 0) {
                            writer.delete(changed.getKey());
                        }
                    }
                    else {
                        writer.delete(changed.getKey());
                    }
                    if (counter != 0) {
                        break;
                    }
                }
                // notifySaved runs only after a successful commit; if a write or the commit
                // throws, the writer is still closed but syncer is not notified.
                writer.commit();

                syncer.notifySaved();
            }
            finally {
                writer.close();
            }
        }
        finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * Deletes the stored value for the given key.
     */
    public void remove(String key) {
        // Uses the same guards as save, so a disabled store or storage turned off in the config
        // makes this do nothing.
        if (!disabled.get() && context.getConfig().isStorageEnabled()) {
            StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
            try {
                StorageWriter writer = storage.provide().openWriter();
                try {
                    writer.delete(key);
                    writer.commit();
                }
                finally {
                    writer.close();
                }
            }
            finally {
                StrictMode.setThreadPolicy(oldPolicy);
            }
        }
    }

    public void scheduleSave(long delay) {
        // Nothing is scheduled when the config has storage turned off; the disabled flag is not
        // checked here, but save itself returns early when it is set.
        if (context.getConfig().isStorageEnabled()) {
            flushTask.schedule(delay);
        }
    }

    /**
     * This will cause the service states to be written to disk soon.
     */
    public void flush() {
        // Requests a save after a delay of 2000, in whatever unit the scheduled task uses.
        scheduleSave(2000L);
    }

    /**
     * prevent any writing or reading to the underlying disk representation
     */
    public void disable() {
        disabled.set(true);
    }
}
