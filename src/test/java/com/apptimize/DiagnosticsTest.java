/*
 * Checks the SDK's diagnostics: error reports sent to a hook, log output at each level, turning on
 * a device's logging from server config, the minimum log level, reporting a stored entry only
 * once, and deleting stale cache files. setUp starts the SDK at verbose level and waits for the
 * main-thread startup work. It then installs a hook that records each report's kind and details in
 * reports, and clears the captured log so that each test sees only its own lines. tearDown
 * disables the SDK.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each element is a pair {ReportKind, details map}, exactly as passed to the hook.
     */
    private final List<Object[]> reports = new ArrayList<>();
    private AppContext appContext;

    @Before
    public void setUp() {
        Apptimize.setup(context, "diagnostics-key", new ApptimizeOptions().setLogLevel(ApptimizeOptions.LogLevel.VERBOSE));
        // Waits for the main thread to run the setup work, so that initializer.appContext is
        // filled in before it is read.
        MainThreadExecutor.runAndWait(new NoOpTask());
        appContext = Apptimize.initializer.appContext;
        appContext.getErrorReporter().setHook(new ErrorResponse.Hook() {
            @Override
            public void onReport(ReportKind kind, Map<String, Object> details) {
                reports.add(new Object[] {kind, details});
            }
        });
        // Drops the log lines that setup produced, so that counts by tag start at zero.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        Apptimize.disable();
    }

    @Test
    public void anErrorPostedToTheHookCarriesItsDetails() {
        appContext.getErrorReporter().report(ReportKind.JSON_ERROR, new JSONException("broken state"));
        // Reports reach the hook by way of the main looper, so the looper must be idled before the
        // list is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, reports.size());
        assertEquals(ReportKind.JSON_ERROR, reports.get(0)[0]);
        assertTrue(((Map<?, ?>) reports.get(0)[1]).containsValue("broken state"));
    }

    @Test
    public void eachLevelIsLoggedAtItsOwnPriorityOnAnEnabledDevice() {
        // Built with both flags false; every level in LogLevel.values() order must return true and
        // log at the matching android.util.Log priority.
        ApptimizeConfigCache cache = new ApptimizeConfigCache(context, appContext, false, false);
        for (ApptimizeOptions.LogLevel level : ApptimizeOptions.LogLevel.values()) {
            assertTrue(cache.log(level, "Level", level.name()));
        }

        List<Integer> priorities = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Level")) {
            priorities.add(item.type);
        }
        assertEquals(List.of(Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR), priorities);
    }

    @Test
    public void aServerConfigThatAllowListsTheDeviceTurnsItsLoggingOn() throws Exception {
        ApptimizeConfigCache cache = Apptimize.initializer.configCache;
        // The SDK's own config cache starts without that device flag, so even an ERROR line is not
        // logged and log returns false.
        assertFalse(cache.log(ApptimizeOptions.LogLevel.ERROR, "Device", "before"));

        // The config's keys are hidden (empty); the flag that lists the current device sits under that key.
        cache.applyServerConfig(new JSONObject().put("", true));

        assertTrue(cache.log(ApptimizeOptions.LogLevel.ERROR, "Device", "after"));
        // Only the "after" line exists under the tag, because the "before" call logged nothing.
        assertEquals(1, ShadowLog.getLogsForTag("Device").size());
    }

    @Test
    public void theMinimumLevelFiltersTheLog() {
        // With WARNING as the minimum, info lines are dropped and warn lines are kept.
        Log2.setLevel(ApptimizeOptions.LogLevel.WARNING);
        Log2.info("Minimum", "dropped");
        Log2.warn("Minimum", "kept");

        assertEquals(1, ShadowLog.getLogsForTag("Minimum").size());
        // The kept line is written at Log.WARN priority.
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("Minimum").get(0).type);
    }

    @Test
    public void aStoredEntryIsReportedOnce() {
        ApptimizeConfigCache cache = new ApptimizeConfigCache(context, appContext, false, false);
        // Puts an entry in place as if it had been stored by an earlier run, so that reportPending
        // has something to report.
        cache.currentEntry = new CacheEntry(new Date(), "crashed");

        cache.reportPending(appContext);
        // The second call must find nothing left, which shows that the first call consumes the
        // entry.
        cache.reportPending(appContext);
        // Delivers the queued hook call, so that reports reflects both reportPending calls.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, reports.size());
        assertEquals(ReportKind.STORED_ENTRY, reports.get(0)[0]);
        assertTrue(((Map<?, ?>) reports.get(0)[1]).containsValue("crashed"));
    }

    @Test
    public void staleCachesAreFlushed() throws Exception {
        // A file named "stale" in the app's files directory is expected to be removed by
        // flushStaleCaches.
        File stale = new File(context.getFilesDir(), "stale");
        assertTrue(stale.createNewFile());

        ApptimizeConfigCache.flushStaleCaches(context, appContext);

        assertFalse(stale.exists());
    }
}
