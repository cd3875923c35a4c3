package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    // In-memory key/value storage in place of the event database, whose SQL is hidden (empty).
    static final class MemoryStorage implements SnapshotProvider, EventStorage {
        final Map<String, String> values = new HashMap<>();

        public EventStorage provide() {
            return this;
        }

        public void initialize() {
        }

        public RecordStore openReader() {
            return new RecordStore() {
                public JSONObject readState() {
                    return null;
                }

                public int count() {
                    return 0;
                }

                public List<JSONObject> readEvents() {
                    return Collections.emptyList();
                }

                public String read(String key) {
                    return values.get(key);
                }

                public void commit() {
                }

                public void close() {
                }
            };
        }

        public StorageWriter openWriter() {
            final Map<String, String> pending = new HashMap<>(values);
            return new StorageWriter() {
                public void write(String key, String value) {
                    pending.put(key, value);
                }

                public void delete(String key) {
                    pending.remove(key);
                }

                public void insert(List<SerializableEvent> events) {
                }

                public void remove(List<JSONObject> events) {
                }

                public int count() {
                    return 0;
                }

                public void commit() {
                    values.clear();
                    values.putAll(pending);
                }

                public void close() {
                }
            };
        }
    }

    static AppContext appContext() {
        return new AppContext(RuntimeEnvironment.getApplication(), "key", "device", Environment.DEFAULT,
                new SdkParametersManager(Environment.DEFAULT, new HashMap<String, String>()), new LoggerRegistry(true));
    }

    // The reporter is looked up by a hidden (empty) method name and stays null; a logger built on the real replaceTags stands in.
    static TagManager tagManager(SnapshotProvider storage) throws Exception {
        TagManager manager = new TagManager(storage, appContext(), DeviceInfo.current(), new ApptimizeClock(),
                Executors.newSingleThreadExecutor());
        Field reporter = TagManager.class.getDeclaredField("reporter");
        reporter.setAccessible(true);
        reporter.set(manager, new MapMethodScheduler(manager).build(new LoggerRegistry(true)));
        return manager;
    }

    @Test
    public void settingsArePersistedAndReloaded() throws Exception {
        MemoryStorage storage = new MemoryStorage();
        TagManager first = tagManager(storage);
        first.putTag("list", new HashSet<>(Arrays.asList("a", "b")));
        SettingsStore store = new SettingsStore(first, storage, appContext());
        store.register(SettingsStore.objectSetting, new TagSettingObserver(first));
        new DispatchTask(store).run();
        assertEquals(1, storage.values.size());

        TagManager second = tagManager(storage);
        assertEquals(first.getTags(), second.getTags());
    }

    @Test
    public void defaultValueDeletesTheStoredKey() throws Exception {
        MemoryStorage storage = new MemoryStorage();
        storage.values.put(TagManager.TAG, "{\"list\":[\"a\"]}");
        TagManager manager = tagManager(storage);
        assertEquals(Collections.singleton("a"), manager.getTags().get("list"));

        TagSettingObserver observer = new TagSettingObserver(manager);
        observer.setValue(null);
        SettingsStore store = new SettingsStore(manager, storage, appContext());
        store.register(SettingsStore.objectSetting, observer);
        store.save();
        assertTrue(storage.values.isEmpty());
    }

    @Test
    public void unreadableStoredValueIsSkipped() throws Exception {
        MemoryStorage storage = new MemoryStorage();
        storage.values.put(TagManager.TAG, "not json");
        assertTrue(tagManager(storage).getTags().isEmpty());
    }

    @Test
    public void longSettingRoundTrip() throws Exception {
        final Long[] value = {7L};
        SettingListener<Long> listener = new SettingListener<Long>() {
            public String getKey() {
                return "count";
            }

            public boolean isDefault() {
                return value[0] == null;
            }

            public Long getValue() {
                return value[0];
            }

            public void setValue(Long v) {
                value[0] = v;
            }
        };
        MemoryStorage storage = new MemoryStorage();
        SettingsStore store = new SettingsStore(tagManager(storage), storage, appContext());
        store.register(SettingsStore.longSetting, listener);
        store.save();
        value[0] = null;
        store.load();
        assertEquals(Long.valueOf(7L), value[0]);
    }

    @Test
    public void preferencesAreWrittenAndRead() {
        Context context = RuntimeEnvironment.getApplication();
        PrefStore prefs = PrefStore.getInstance();
        assertNull(prefs.getString(context, "k", null));
        prefs.putString(context, "k", "v");
        assertEquals("v", prefs.getString(context, "k", null));
        prefs.runTransaction(context, new PreferenceDateWriter(prefs, "d", new java.util.Date(1234L)));
        assertEquals(1234L, prefs.getPreferences(context).getLong("d", 0));
    }

    @Test
    public void storeFilesRecordTheirTimeAndAreConsumedOnOpen() {
        Context context = RuntimeEnvironment.getApplication();
        AppContext runner = appContext();
        File file = StorageUtils.getFile(context, "marker");
        assertNull(StorageUtils.createStore(context, runner, "marker"));
        assertTrue(file.exists());
        CacheEntry entry = StorageUtils.createStore(context, runner, "marker");
        assertNotNull(entry.getTimestamp());
        assertEquals("", entry.getDetails());
        assertNotNull(StorageUtils.openStore(context, runner, "marker"));
        assertFalse(file.exists());
        assertNull(StorageUtils.openStore(context, runner, "marker"));
    }
}
