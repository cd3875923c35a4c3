/*
 * Stores serialized events and key-value pairs in an on-device SQLite database, with one database
 * file per environment, and hands out reader and writer objects over it. The static block turns
 * the string table into interned strings, which supply SQL text, table and column names and log
 * messages. Callers get a database from openWritableDatabase, which runs onCreate once per
 * instance, and pass it to the insert, read, count and delete helpers. openReader checks whether
 * the database is ready. If it is not, it queues a SetupTask on the given executor and returns a
 * SetupStore in the meantime, and two AtomicBoolean flags coordinate that handoff.
 */
package com.apptimize;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class EventDatabase extends SQLiteOpenHelper implements EventStorage {
    /**
     * Filled once by the static block, and every use looks entries up by position, so reordering
     * the array shifts every lookup.
     */
    private static final String[] STRINGS;

    // Strings are stored XOR-encoded with a repeating five-value key.
    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                ""
        };
        // Each character is XORed with the key picked by its position modulo 5; for example,
        // position 7 gives 7 % 5 = 2 and key 124. Interning lets equal results share one instance.
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 68;
                        break;
                    case 1:
                        key = 10;
                        break;
                    case 2:
                        key = 124;
                        break;
                    case 3:
                        key = 103;
                        break;
                    default:
                        key = 3;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            encoded[n] = new String(chars).intern();
        }
        STRINGS = encoded;
    }

    static final String LOG_TAG = EventDatabase.class.getSimpleName();

    private Context context;
    private final ThreadPoolExecutor executor;
    /**
     * Switched on only by scheduleCreation through compareAndSet, so this instance submits a
     * SetupTask at most once.
     */
    private AtomicBoolean setupScheduled = new AtomicBoolean(false);
    /**
     * Becomes true after openWritableDatabase first runs onCreate, and from then on databaseExists
     * reports ready without touching the file system.
     */
    private AtomicBoolean tablesCreated = new AtomicBoolean(false);
    private final String databaseName;
    /**
     * Holds one provider per Environment, and is only reached through the synchronized
     * getInstance, because HashMap is not thread-safe.
     */
    private static Map<Environment, SnapshotProvider> instances = new HashMap<Environment, SnapshotProvider>();

    /**
     * The first request for an environment creates the store and later requests return that same
     * object, so the context and executor passed on later calls are ignored.
     */
    public static synchronized SnapshotProvider getInstance(Context context, Environment environment, ThreadPoolExecutor executor) {
        if (!instances.containsKey(environment)) {
            SqlDatabaseStore store = new SqlDatabaseStore(context, environment, executor);
            instances.put(environment, store);
        }
        return instances.get(environment);
    }

    /**
     * ALTERNATE picks one file name and every other environment picks the other, which keeps their
     * data apart.
     */
    private static String databaseFileName(Environment environment) {
        return environment == Environment.ALTERNATE
                ? STRINGS[30]
                : STRINGS[31];
    }

    public EventDatabase(Context context, Environment environment, ThreadPoolExecutor executor) {
        // Version 6 is handed to SQLiteOpenHelper, which calls onUpgrade when an existing file
        // carries a lower version.
        super(context, databaseFileName(environment), null, 6);
        this.databaseName = databaseFileName(environment);
        this.context = context;
        this.executor = executor;
    }

    @Override
    public void initialize() {
        // Opening the writable database may itself trigger onCreate or onUpgrade; two fixed
        // statements then run before onCreate is called again explicitly.
        SQLiteDatabase db = this.getWritableDatabase();
        Log2.verbose(LOG_TAG, STRINGS[21] + databaseName);
        db.execSQL(STRINGS[23]);
        db.execSQL(STRINGS[22]);
        onCreate(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(STRINGS[38]);
        db.execSQL(STRINGS[37]);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Five statements always run and a sixth runs only when coming from version 4 or lower,
        // then onCreate rebuilds. For example, an upgrade from 3 to 6 runs all six, while one from
        // 5 to 6 runs five.
        db.execSQL(STRINGS[24]);
        db.execSQL(STRINGS[28]);
        db.execSQL(STRINGS[27]);
        db.execSQL(STRINGS[26]);
        db.execSQL(STRINGS[29]);
        if (oldVersion < 5) {
            db.execSQL(STRINGS[25]);
        }
        onCreate(db);
    }

    private void insertEvent(SQLiteDatabase db, SerializableEvent event) throws JSONException {
        // A null event fails before any write, and a JSONException from toJson propagates to
        // insertEvents, which logs it and moves on.
        if (event == null) {
            throw new NullPointerException();
        }
        ContentValues values = new ContentValues();
        values.put(STRINGS[11], event.createdAt);
        values.put(STRINGS[13], event.toJson().toString());
        // insert reports failure as -1 instead of throwing, so a failed row is only logged and the
        // remaining events are still inserted.
        long result = db.insert(STRINGS[12], null, values);
        if (result == -1) {
            Log2.warn(LOG_TAG, STRINGS[10]);
        }
    }

    /**
     * Null and empty lists are logged and skipped. Each event is inserted on its own, so a
     * serialization error drops only that event, and Apptimize.breakLoops stops the loop after the
     * current one.
     */
    void insertEvents(SQLiteDatabase db, List<SerializableEvent> events) {
        if (events == null) {
            Log2.verbose(LOG_TAG, STRINGS[18]);
            return;
        }
        if (events.isEmpty()) {
            Log2.verbose(LOG_TAG, STRINGS[20]);
            return;
        }
        for (SerializableEvent event : events) {
            try {
                insertEvent(db, event);
            } catch (JSONException ex) {
                Log2.error(LOG_TAG, STRINGS[19], ex);
            }
            if (Apptimize.breakLoops) {
                break;
            }
        }
    }

    final List<JSONObject> readAllEvents(SQLiteDatabase db) {
        List<JSONObject> result = new ArrayList<JSONObject>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(STRINGS[9], new String[]{});
            // The first column of each row is parsed as JSON and a malformed row is logged and
            // skipped. A query failure is logged and whatever rows were gathered so far are
            // returned, possibly none.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                try {
                    JSONObject json = new JSONObject(cursor.getString(0));
                    result.add(json);
                } catch (JSONException e) {
                    Log2.error(LOG_TAG, STRINGS[7], e);
                }
                if (Apptimize.breakLoops) {
                    break;
                }
            }

        } catch (Exception ex) {
            Log2.error(LOG_TAG, STRINGS[8], ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    int countEvents(SQLiteDatabase db) {
        Cursor cursor = null;
        int count = 0;
        try {
            // Takes the integer in the first column of the first row, and returns 0 when there is
            // no row or the query fails.
            cursor = db.rawQuery(STRINGS[17], new String[]{});
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                count = cursor.getInt(0);
            }

        } catch (Exception ex) {
            Log2.error(LOG_TAG, STRINGS[16], ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }


    final JSONObject readLatestConfig(SQLiteDatabase db) {
        Cursor cursor = null;
        JSONObject result = null;
        try {
            // Only the first row is used, and its column 0 is compared with the time read from the
            // JSON. A mismatch is only logged and the config is still returned, while no rows or a
            // parse failure yields null.
            cursor = db.rawQuery(STRINGS[34], new String[]{});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                JSONObject config = new JSONObject(cursor.getString(1));
                long createdAt = SerializableEvent.readDuration(config);
                long addedAt = cursor.getLong(0);
                if (createdAt != addedAt) {
                    Log2.warn(LOG_TAG, STRINGS[35]);
                }
                result = config;
            }
        } catch (JSONException e) {
            Log2.error(LOG_TAG, STRINGS[33], e);
        } catch (Exception ex) {
            Log2.error(LOG_TAG, STRINGS[32], ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    void deleteEvents(SQLiteDatabase db, List<JSONObject> events) {
        // Joins the events' createdAt values with the STRINGS[4] separator after the STRINGS[3]
        // prefix; for example, times 10, 20 and 30 give 10, separator, 20, separator, 30. An event
        // whose time cannot be read is left out.
        StringBuilder filter = new StringBuilder();
        for (int i = 0; i != events.size(); ++i) {
            JSONObject event = events.get(i);
            try {
                long createdAt = SerializableEvent.readDuration(event);
                if (i != 0) {
                    filter.append(STRINGS[4]);
                }
                filter.append(createdAt);
            } catch (JSONException e) {
                Log2.error(LOG_TAG, STRINGS[1], e);
            }
            if (Apptimize.breakLoops) {
                break;
            }
        }
        int count = db.delete(STRINGS[5], STRINGS[3] + filter.toString() + "", new String[]{});
        // A difference between the requested and the deleted count, such as rows already gone or
        // several rows sharing one createdAt, is only logged.
        if (count != events.size()) {
            Log2.info(LOG_TAG, STRINGS[6] + events.size() + STRINGS[2] + count);
        }
    }

    void insertKeyValue(SQLiteDatabase db, String key, String value) {
        // Both key and value must be non-null, and an insert failure is logged rather than thrown.
        if (key == null) {
            throw new NullPointerException();
        }
        if (value == null) {
            throw new NullPointerException();
        }
        ContentValues values = new ContentValues();
        values.put("", key);
        values.put("", value);
        long result = db.insert(STRINGS[40], null, values);
        if (result == -1) {
            Log2.warn(LOG_TAG, STRINGS[39]);
        }
    }

    void deleteKeyValue(SQLiteDatabase db, String key) {
        if (key == null) {
            throw new NullPointerException();
        }
        // The key is passed as a bind argument rather than concatenated into the SQL.
        db.execSQL(STRINGS[0], new Object[]{key});
    }

    String readValue(SQLiteDatabase db, String key) {
        Cursor cursor = null;
        String result = null;
        try {
            // Returns the first column of the first matching row, or null when nothing matches or
            // the query fails; failures are logged together with the key.
            cursor = db.rawQuery(STRINGS[14], new String[]{key});
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                result = cursor.getString(0);
            }

        } catch (Exception ex) {
            Log2.error(LOG_TAG, STRINGS[15] + key, ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;

    }

    /**
     * Tables already created means ready. A pending setup means not ready even if the file exists,
     * and otherwise the existence of the file decides.
     */
    private synchronized boolean databaseExists() {
        if (tablesCreated.get()) {
            return true;
        }
        if (setupScheduled.get()) {
            return false;
        }
        File database = context.getDatabasePath(databaseName);
        return database.exists();
    }

    private void scheduleCreation() {
        if (tablesCreated.get()) {
            return;
        }
        // compareAndSet lets only one of several racing callers submit the task.
        if (setupScheduled.compareAndSet(false, true)) {
            Log2.debug(LOG_TAG, STRINGS[36] + databaseName);
            SetupTask task = new SetupTask(this);
            executor.submit(task);
        }
    }

    /**
     * onCreate runs on this instance's first call even if the helper already built the tables, so
     * it runs against a database that may already hold them.
     */
    final SQLiteDatabase openWritableDatabase() {
        SQLiteDatabase db = this.getWritableDatabase();
        if (!tablesCreated.get()) {
            onCreate(db);
            tablesCreated.set(true);
        }
        return db;
    }

    @Override
    public synchronized RecordStore openReader() {
        if (!databaseExists()) {
            scheduleCreation();
            return new SetupStore(this);
        }
        return new ReadyStore(this);
    }

    @Override
    public StorageWriter openWriter() {
        return new EventDatabaseWriter(this);
    }


}
