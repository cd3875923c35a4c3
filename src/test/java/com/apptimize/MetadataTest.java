/*
 * Drives the experiment controller end to end against a local backend that serves the metadata
 * document. setUp points the SDK at that server, awaitDownload polls the recorded requests and
 * then flushes the main thread, and results are read back from the controller. Local experiments
 * and forced enrollment are pushed through the controller on the main thread. The stale-sequence
 * case calls the metadata callback directly against a preference-backed store. Each test installs
 * in-memory storage before setup, and teardown disables the SDK and clears that override before
 * closing the server, so no SDK state carries into the next test.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.apptimize.stubs.BackendServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Metadata download, evaluation and publishing. The keys of the server's metadata JSON are hidden
 * strings, so a downloaded document can only carry its version (under the empty key); experiments are built in code.
 */
@RunWith(RobolectricTestRunner.class)
public class MetadataTest {
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = BackendServer.start();
        // Installed before any setup, so the SDK started by the test keeps its storage in memory.
        SdkInitializer.storageOverride = new EventsTest.MemoryStorage();
    }

    @After
    public void stop() {
        // The SDK is disabled first, while its storage override and backend still exist; the
        // static override is then reset so a later test starts without it.
        Apptimize.disable();
        SdkInitializer.storageOverride = null;
        backend.close();
    }

    private ExperimentController setUp() {
        Properties properties = new Properties();
        // Only the metadata URL is overridden, pointing the download at the local server's
        // /metadata route that serve() answers.
        properties.setProperty("metadata_url", backend.baseUrl() + "/metadata");
        Apptimize.setup(RuntimeEnvironment.getApplication(), "metadata-test-key", new ApptimizeOptions(), properties);
        // Queuing an empty task and waiting for it lets everything setup posted to the main thread
        // run first, so the controller read next has been built.
        MainThreadExecutor.runAndWait(new NoOpTask());
        return Apptimize.getExperimentManager();
    }

    private void serve(int status, String body) {
        backend.serve("/metadata", status, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Polls up to 100 times at 50 ms (about 5 s) for the first request and fails if none arrived.
     * It then runs 10 rounds of a 20 ms sleep followed by a main-thread flush, so work posted
     * after the download has run before the test reads results.
     */
    private void awaitDownload() throws InterruptedException {
        for (int i = 0; i < 100 && backend.requests().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertFalse(backend.requests().isEmpty());
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            MainThreadExecutor.runAndWait(new NoOpTask());
        }
    }

    /**
     * Builds one variant whose id is also its numeric variant id and name suffix, with the given
     * allocation weight and a single string variable named color; variant(21, 100, "red") yields
     * variant21 with color red.
     */
    private static EventInfo variant(long id, int weight, String value) {
        Map<String, VariableValue> variables = new HashMap<>();
        variables.put("color", new VariableValue("color", "string", value));
        return new EventInfo(new ExperimentRecord(id, 1L, "test", "label", (int) id, "variant" + id, 0L, null),
                weight, null, variables, null);
    }

    /**
     * Wraps the variants into metadata at the given version with every other list and map empty,
     * so only the experiments take part in evaluation.
     */
    private static ExperimentData data(int version, EventInfo... experiments) {
        return new ExperimentData(new JSONObject(), version, new ArrayList<String>(), null,
                new HashMap<String, List<TargetingRule>>(), Arrays.asList(experiments), new ArrayList<InstantUpdateRecord>(),
                new ArrayList<CustomEvent>(), new ArrayList<ExperimentRule>());
    }

    @Test
    public void refreshDownloadsEvaluatesAndPublishesMetadata() throws Exception {
        serve(200, "{\"\": 7}");
        ExperimentController manager = setUp();
        awaitDownload();

        assertEquals("GET", backend.requests().get(0).method);
        FetchResult result = manager.getFetchResult();
        assertNotNull(result);
        // The 7 from the served body must come back as the version of both the fetch result and
        // the controller's current state, which shows the download was evaluated and then
        // published.
        assertEquals(7, result.getState().getPayload().getVersion());
        assertEquals(7, manager.getExperimentState().getPayload().getVersion());
    }

    @Test
    public void localExperimentsGoThroughTheEvaluation() throws Exception {
        serve(200, "{\"\": 1}");
        final ExperimentController manager = setUp();
        awaitDownload();
        final EventInfo experiment = variant(11L, 100, "blue");

        // applyLocalExperiments runs on the main thread, and runAndWait blocks until it finishes
        // so the assertions see its outcome.
        MainThreadExecutor.runAndWait(new Runnable() {
            @Override
            public void run() {
                manager.applyLocalExperiments(data(2, experiment), "local", null, new EmptyCallback(manager));
            }
        });

        FetchResult result = manager.getFetchResult();
        // With a single variant at weight 100, that variant is allocated: its id is the only
        // active key, its color variable is returned by identity, and color maps to id 11 as its
        // code block.
        assertEquals(Collections.singleton(11L), result.getActiveKeys());
        assertSame(experiment.getVariables().get("color"), manager.getVariable("color"));
        assertEquals(Long.valueOf(11L), result.getCodeBlockIds().get("color"));
    }

    @Test
    public void forcedEnrollmentReplacesTheAllocatedVariant() throws Exception {
        serve(200, "{\"\": 1}");
        final ExperimentController manager = setUp();
        awaitDownload();
        // Weights 100 and 0 make allocation pick variant 21, so a later switch to 22 can only come
        // from the forced enrollment.
        final ExperimentData twoVariants = data(2, variant(21L, 100, "red"), variant(22L, 0, "green"));
        MainThreadExecutor.runAndWait(new Runnable() {
            @Override
            public void run() {
                manager.applyLocalExperiments(twoVariants, "local", null, new EmptyCallback(manager));
            }
        });
        assertEquals(Collections.singleton(21L), manager.getFetchResult().getActiveKeys());

        MainThreadExecutor.runAndWait(new Runnable() {
            @Override
            public void run() {
                // Forcing variant 22 must replace 21 entirely: the active set holds only 22, and
                // color now resolves to green.
                manager.enrollInTest(22L);
            }
        });

        assertEquals(Collections.singleton(22L), manager.getFetchResult().getActiveKeys());
        assertEquals("green", manager.getFetchResult().getActiveVariables().get("color").getValue());
    }

    @Test
    public void staleSequenceIsDropped() {
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("metadata-test", 0);
        // A store over a separate preference file, keyed by state, so the test does not share the
        // SDK's own preferences.
        StateStore store = new StateStore(preferences, "state", null);
        // The stored state holds version 6 data, while the incoming one is built on version 5 data
        // and is also passed 5, so the callback faces a state older than what is stored.
        ExperimentState newer = new ExperimentState("c", "h", null, "d", "k", data(6), new HashSet<Long>(), 1L, true);
        store.store(newer);
        ExperimentState older = new ExperimentState("c", "h", null, "d", "k", data(5), new HashSet<Long>(), 2L, true);
        // Slot 0 records proceed and slot 1 records onFailure, so the test can tell which path the
        // callback took.
        final boolean[] outcome = new boolean[2];
        BatchCallback done = new BatchCallback() {
            @Override
            void proceed() {
                outcome[0] = true;
            }

            @Override
            void onFailure() {
                outcome[1] = true;
            }
        };

        // The callback is called directly rather than after a download; only onFailure may run,
        // and the stored state must survive by identity.
        new MetaDataCallback(null, store, 5, done, older, data(5), new ConfigSnapshot(), new HashSet<Long>(), false, null).proceed();

        assertFalse(outcome[0]);
        assertTrue(outcome[1]);
        assertSame(newer, store.getState());
    }

    @Test
    public void badStoredDataResetsTheStoreAndReloads() throws Exception {
        // The server answers 500, so no downloaded metadata replaces the state and only the
        // handling of the unreadable stored value is observed.
        serve(500, "{}");
        SharedPreferences preferences = PrefStore.getInstance().getPreferences(RuntimeEnvironment.getApplication());
        // Malformed JSON is written under the key state in the SDK's preference file before setup,
        // and commit makes it visible at once.
        preferences.edit().putString("state", "{not json").commit();

        setUp();
        awaitDownload();

        // Setup must remove the unreadable entry and leave the outdated key pending so the
        // configuration is reloaded.
        assertNull(preferences.getString("state", null));
        assertTrue(ConfigManager.getInstance().getPendingKeys().contains(ConfigKeys.OUTDATED));
    }
}
