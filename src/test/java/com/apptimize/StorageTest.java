/*
 * Covers where the SDK keeps its data: tags saved through the settings store and loaded back by a
 * new tag manager, shared preferences through PrefStore, and marker files that record a time. The
 * tag managers here read and write an in-memory map keyed by TagManager.TAG. A stored value can
 * therefore be planted before construction and inspected after a save. appContext and tagManager
 * build these objects with the default environment and a single-thread executor, and TargetingTest
 * reuses them.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.apptimize.stubs.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    /**
     * A context with the default environment and empty parameters, shared by these tests and by
     * every manager tagManager builds.
     */
    static AppContext appContext() {
        return new AppContext(RuntimeEnvironment.getApplication(), "key", "device", Environment.DEFAULT,
                new SdkParametersManager(Environment.DEFAULT, new HashMap<String, String>()), new LoggerRegistry(true));
    }

    static TagManager tagManager(SnapshotProvider storage) {
        return new TagManager(storage, appContext(), DeviceInfo.current(), new ApptimizeClock(),
                Executors.newSingleThreadExecutor());
    }

    @After
    public void stop() {
        Apptimize.disable();
        SdkInitializer.storageOverride = null;
    }

    // Through the start; its database file name is hidden, so the start is given in-memory storage.
    @Test
    public void tagsSavedByTheStartAreReloaded() throws Exception {
        EventsTest.MemoryStorage storage = new EventsTest.MemoryStorage();
        try (BackendServer server = BackendServer.start()) {
            SdkInitializer init = TargetingTest.startSdk(server, storage);
            // A tag list is set through the observer and then saved by pausing the tag manager.
            // The entry may appear later, so the loop waits up to 5 s for the TAG key.
            new TagSettingObserver(init.tagManager).setValue(new JSONObject("{\"list\":[\"a\"]}"));
            init.tagManager.pause();
            for (int i = 0; i < 100 && !storage.values.containsKey(TagManager.TAG); i++) {
                Thread.sleep(50);
            }
            // A second manager over the same storage must load the list from the saved entry.
            TagManager reloaded = new TagManager(storage, init.appContext, DeviceInfo.current(), new ApptimizeClock(),
                    Executors.newSingleThreadExecutor());
            assertEquals(Collections.singleton("a"), reloaded.getTags().get("list"));
        }
    }

    @Test
    public void settingsArePersistedAndReloaded() throws Exception {
        EventsTest.MemoryStorage storage = new EventsTest.MemoryStorage();
        TagManager first = tagManager(storage);
        first.putTag("list", new HashSet<>(Arrays.asList("a", "b")));
        // Saving writes all tags as one entry, so storage holds exactly one value, and a new
        // manager reads back equal tags.
        SettingsStore store = new SettingsStore(first, storage, appContext());
        store.register(SettingsStore.objectSetting, new TagSettingObserver(first));
        new SettingsSaveTask(store).run();
        assertEquals(1, storage.values.size());

        TagManager second = tagManager(storage);
        assertEquals(first.getTags(), second.getTags());
    }

    @Test
    public void defaultValueDeletesTheStoredKey() throws Exception {
        EventsTest.MemoryStorage storage = new EventsTest.MemoryStorage();
        storage.values.put(TagManager.TAG, "{\"list\":[\"a\"]}");
        TagManager manager = tagManager(storage);
        assertEquals(Collections.singleton("a"), manager.getTags().get("list"));

        TagSettingObserver observer = new TagSettingObserver(manager);
        // Null is treated as the default value, so saving removes the stored entry instead of
        // writing one, leaving storage empty.
        observer.setValue(null);
        SettingsStore store = new SettingsStore(manager, storage, appContext());
        store.register(SettingsStore.objectSetting, observer);
        store.save();
        assertTrue(storage.values.isEmpty());
    }

    @Test
    public void unreadableStoredValueIsSkipped() throws Exception {
        EventsTest.MemoryStorage storage = new EventsTest.MemoryStorage();
        storage.values.put(TagManager.TAG, "not json");
        // An entry that does not parse is skipped, and the manager starts with no tags.
        assertTrue(tagManager(storage).getTags().isEmpty());
    }

    @Test
    public void preferencesAreWrittenAndRead() {
        Context context = RuntimeEnvironment.getApplication();
        PrefStore prefs = PrefStore.getInstance();
        assertNull(prefs.getString(context, "k", null));
        prefs.putString(context, "k", "v");
        assertEquals("v", prefs.getString(context, "k", null));
        // The writer stores the date as milliseconds under d, read back as the long 1234.
        prefs.runTransaction(context, new PreferenceDateWriter(prefs, "d", new java.util.Date(1234L)));
        assertEquals(1234L, prefs.getPreferences(context).getLong("d", 0));
    }

    @Test
    public void storeFilesRecordTheirTimeAndAreConsumedOnOpen() {
        Context context = RuntimeEnvironment.getApplication();
        AppContext runner = appContext();
        File file = StorageUtils.getFile(context, "marker");
        // The first createStore only creates the marker file and returns null; the second finds
        // the file and returns an entry with a time and empty details. openStore returns the entry
        // and deletes the file, so a second open returns null.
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
