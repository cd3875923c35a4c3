/*
 * Keeps a map from tag name to a set of values and replaces the whole map with a new unmodifiable
 * copy on every change, so a map returned by getTags never changes afterwards. The constructor
 * wires a SettingsStore to a TagSettingObserver, looks up a method by reflection to build a
 * RemoteLogger, and then calls start, which loads stored settings. The sequence number is a
 * checksum of the tags, or 0 while the worker is inactive, and it is sent to the reporter on every
 * replacement and on notifySaved. start loads the store and pause flushes it.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class TagManager implements LifecycleCallbacks {
    static final String TAG = TagManager.class.getSimpleName();
    private final UrlLoader listener;

    public ExtraFetchSource getListener() {
        return this.listener;
    }

    final Settings settings;
    TagCallback callback;

    public synchronized void setCallback(TagCallback callback) {
        this.callback = callback;
    }
    final ExecutorService executor;

    final ApptimizeClock clock;
    private final AppContext appContext;
    private final SettingsStore settingsStore;
    private RemoteLogger reporter;

    /**
     * Begins as an empty immutable map and is only ever swapped out, never changed in place.
     */
    Map<String, Set<String>> tags = Collections.emptyMap();

    private static final String[] STRINGS;

    static {
        STRINGS = new String[] { decode(""), decode(""), decode(""), decode("") };
    }

    // XOR-decodes an obfuscated string
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int position = 0;

        while (position < length) {
            int key;
            // The key cycles with period five by position, so position 6 uses 6 % 5 = 1, key 45.
            switch (position % 5) {
                case 0:
                    key = 83;
                    break;
                case 1:
                    key = 45;
                    break;
                case 2:
                    key = 4;
                    break;
                case 3:
                    key = 96;
                    break;
                default:
                    key = 7;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
            position++;
        }

        return new String(chars).intern();
    }

    public TagManager(SnapshotProvider userStorage, AppContext appContext, Settings settings, ApptimizeClock clock, ExecutorService executor) {
        this.settingsStore = new SettingsStore(this, userStorage, appContext);
        this.settings = settings;
        this.listener = new UrlLoader(this, null);
        this.appContext = appContext;
        this.executor = executor;
        this.clock = clock;

        settingsStore.register(SettingsStore.objectSetting, new TagSettingObserver(this));

        try {
            // If the reflective lookup fails, the warning is logged and reporter stays null;
            // notifySaved and replaceTags check for null before using it.
            this.reporter = new RemoteLoggerBuilder(this).register(STRINGS[0], TagManager.class.getDeclaredMethod("", Map.class)).build(appContext.getWorker());
        } catch (NoSuchMethodException e) {
            Log2.warn(TAG, STRINGS[1], e);
        }

        // Loading runs last, after the observer is registered and the reporter is built.
        start();
    }

    @Override
    public synchronized long getSequenceNumber() {
        // Returns 0 while the worker is inactive, otherwise a checksum of the current tags.
        return !this.appContext.getWorker().isActive() ? 0L : TagChecksum.compute(tags);
    }

    @Override
    public synchronized void start()
    {
        settingsStore.load();
    }

    @Override
    public void pause()
    {
        settingsStore.flush();
    }

    @Override
    public void notifySaved()
    {
        if (reporter != null) reporter.publish(getSequenceNumber());
    }

    private synchronized void replaceTags(Map<String, Set<String>> newTags) {
        // Copying keeps later changes to the caller's map out of the stored tags; the value sets
        // themselves are shared, not copied.
        final Map<String, Set<String>> map = new HashMap<>(newTags);
        tags = Collections.unmodifiableMap(map);

        // The sequence number is computed from the map that was just installed.
        if (reporter != null) reporter.record(STRINGS[2], getSequenceNumber(), tags);
    }

    public synchronized void putTag(String tag, Set<String> value) {
        // Copy-on-write: a tag that is already present has its value set overwritten.
        Map<String, Set<String>> tagsCopy = new HashMap<>(tags);

        tagsCopy.put(tag, value);

        replaceTags(tagsCopy);
    }

    private synchronized void retainTags(Set<String> userAttributeKeys) {
        Map<String, Set<String>> retainedTags = new HashMap<>(tags);

        // Removes every entry whose key is not in the given set, so tags {a, b, c} with keys {a,
        // c} leave {a, c}, and an empty set clears them all.
        retainedTags.keySet().retainAll(userAttributeKeys);

        replaceTags(retainedTags);
    }

    public synchronized Map<String, Set<String>> getTags() {
        return this.tags;
    }

    public GroupsProvider getSettings() {
        return new GroupsProvider(this);
    }

    static Set<String> evaluate(ExperimentData groups, EvaluationContext context) {
        Interpreter interpreter = new Interpreter(context);

        // A true result from accept is treated as a configuration error; otherwise the
        // interpreter's collected results are returned.
        if (groups.accept(new AcceptAllFilter(interpreter))) {
            throw new ConfigException(STRINGS[3]);
        } else {
            return Interpreter.resultsOf(interpreter);
        }
    }

    // lets other classes of the package reach the private retainTags(Set)
    static void retainTagsFor(TagManager manager, Set<String> userAttributeKeys) {
        manager.retainTags(userAttributeKeys);
    }
}
