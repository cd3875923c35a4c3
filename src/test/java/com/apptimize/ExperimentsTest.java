/*
 * Drives the SDK's public Apptimize API against a real start: a local BackendServer serves the
 * metadata, storage is in memory, and an attribute provider always supplies plan=gold. Each test
 * builds an experiment in code with experiment() and applies it as local data through apply(),
 * which calls the manager on the main thread and then syncs. sync() waits for pending main-thread
 * work through MainThreadExecutor and then idles the Robolectric looper, so posted callbacks fire
 * before any assertion. Listener callbacks append to calls and processed, which the tests compare
 * with expected strings.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.apptimize.stubs.BackendServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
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
 * Test runs, user id, attributes, state queries, listeners and disable.
 * The metadata JSON keys are hidden strings, so the experiment is built in code and applied as local data.
 */
@RunWith(RobolectricTestRunner.class)
public class ExperimentsTest {
    private BackendServer backend;
    private ExperimentController manager;
    private final List<String> calls = new ArrayList<>();
    private final List<String> processed = new ArrayList<>();
    /**
     * A fixed provider with one attribute; getAttribute and hasAttribute both read the same map.
     */
    private final AttributeProvider attributes = new AttributeProvider() {
        public Map<String, Object> getAttributes() {
            return Collections.<String, Object>singletonMap("plan", "gold");
        }

        public Object getAttribute(String name) {
            return getAttributes().get(name);
        }

        public boolean hasAttribute(String name) {
            return getAttributes().containsKey(name);
        }
    };

    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start();
        backend.serve("/metadata", 200, "application/json", "{\"\": 1}".getBytes(StandardCharsets.UTF_8));
        SdkInitializer.storageOverride = new EventsTest.MemoryStorage();
        Apptimize.addOnExperimentsProcessedListener(new Apptimize.OnExperimentsProcessedListener() {
            @Override
            public void onExperimentsProcessed() {
                processed.add("processed");
            }
        });
        start();
    }

    private void start() throws InterruptedException {
        Properties properties = new Properties();
        properties.setProperty("metadata_url", backend.baseUrl() + "/metadata");
        Apptimize.setup(RuntimeEnvironment.getApplication(), "experiments-test-key", new ApptimizeOptions().setAttributeProvider(attributes), properties);
        // Waits up to 100 × 50 ms for the first metadata request to reach the stub.
        for (int i = 0; i < 100 && backend.requests().isEmpty(); i++) {
            Thread.sleep(50);
        }
        // Ten rounds of a 20 ms sleep followed by a sync let the work that follows the download
        // reach the main thread and run.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            sync();
        }
        // Read after setup so that manager is the running instance; calling start() again replaces
        // it.
        manager = Apptimize.getExperimentManager();
    }

    @After
    public void stop() {
        Apptimize.disable();
        // Set back to null so that later tests use the default storage.
        SdkInitializer.storageOverride = null;
        backend.close();
    }

    private static void sync() {
        MainThreadExecutor.runAndWait(new NoOpTask());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ExperimentData experiment(long id, Map<String, VariableValue> variables) {
        // The record's names "test" and "variant" are the ones later read back as the test name
        // and the enrolled variant name.
        EventInfo info = new EventInfo(new ExperimentRecord(id, 1L, "test", "label", 1, "variant", 0L, null), 100, null, variables, null);
        // Every other part of the data is empty, so this one test is all that gets applied.
        return new ExperimentData(new JSONObject(), 2, new ArrayList<String>(), null, new HashMap<String, List<TargetingRule>>(),
                Collections.singletonList(info), new ArrayList<InstantUpdateRecord>(), new ArrayList<CustomEvent>(), new ArrayList<ExperimentRule>());
    }

    static void apply(final ExperimentController manager, final ExperimentData data) {
        MainThreadExecutor.runAndWait(new Runnable() {
            @Override
            public void run() {
                // Called on the main thread and waited for; the sync that follows lets the
                // callbacks it posts run.
                manager.applyLocalExperiments(data, "local", null, new EmptyCallback(manager));
            }
        });
        sync();
    }

    private void enrollInColorTest() {
        Map<String, VariableValue> variables = new HashMap<>();
        // A string variable color set to "blue", which the SDK looks up by name in runTest and
        // getVariable.
        variables.put("color", new VariableValue("color", "string", "blue"));
        apply(manager, experiment(11L, variables));
    }

    private void listenForEnrollment() {
        Apptimize.setOnTestEnrollmentChangedListener(new Apptimize.OnTestEnrollmentChangedListener() {
            @Override
            public void onEnrolledInTest(ApptimizeTestInfo info) {
                calls.add("enrolled " + info.getTestName());
            }

            @Override
            public void onUnenrolledInTest(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
                calls.add("unenrolled " + info.getTestName() + " " + reason);
            }
        });
    }

    @Test
    public void runTestReportsParticipationOncePerSession() {
        enrollInColorTest();
        Apptimize.setOnTestRunListener(new Apptimize.OnTestRunListener() {
            @Override
            public void onTestRun(ApptimizeTestInfo info, boolean isFirstRun) {
                calls.add("test " + info.getEnrolledVariantName() + " " + isFirstRun);
            }
        });
        Apptimize.setOnExperimentRunListener(new Apptimize.OnExperimentRunListener() {
            @Override
            public void onExperimentRun(String testName, String variantName, boolean isFirstRun) {
                calls.add("experiment " + testName + " " + isFirstRun);
            }
        });

        // Two runTest calls in one session: each listener must fire only once, and that call must
        // report isFirstRun as true.
        Apptimize.runTest("color");
        sync();
        Apptimize.runTest("color");
        sync();

        assertEquals(2, calls.size());
        assertTrue(calls.contains("test variant true"));
        assertTrue(calls.contains("experiment test true"));
        assertTrue(manager.getTestInfo().get("test").userHasParticipated());
        assertEquals(1, manager.getMetadata(MetadataKey.VARIANT_IDS, "110"));
    }

    @Test
    public void newCustomerUserIdUnenrollsWithItsReasonAndReevaluates() {
        listenForEnrollment();
        enrollInColorTest();
        assertEquals(Collections.singletonList("enrolled test"), calls);
        calls.clear();
        // Kept so the test can check that a new user id produces a new FetchResult object.
        FetchResult before = manager.getFetchResult();

        Apptimize.setCustomerUserId("user-2");
        sync();

        assertEquals("user-2", manager.getUserId());
        // The first callback after the change is the unenrollment, with CUSTOMER_USER_ID_CHANGED
        // as its reason.
        assertEquals("unenrolled test CUSTOMER_USER_ID_CHANGED", calls.get(0));
        assertNotSame(before, manager.getFetchResult());
    }

    @Test
    public void userAttributesAreStoredAndReevaluated() {
        enrollInColorTest();
        FetchResult before = manager.getFetchResult();

        // Setting an attribute stores it and re-evaluates the experiments, which produces a new
        // FetchResult.
        Apptimize.setUserAttribute("age", 30);
        sync();

        assertEquals(30, manager.getUserAttributes().get("age"));
        assertNotSame(before, manager.getFetchResult());

        Apptimize.clearAllUserAttributes();
        sync();
        // Clearing removes the attributes set through the API but keeps the provider's plan=gold.
        assertEquals(attributes.getAttributes(), manager.getUserAttributes());
    }

    @Test
    public void attributeProviderFromTheOptionsFillsTheAttributes() {
        assertEquals("gold", manager.getMetadataMap(MetadataKey.ATTRIBUTES).get("plan"));
    }

    @Test
    public void aLaterStartOnStoredMetadataComesUpWithIt() throws Exception {
        enrollInColorTest();
        // The SDK is disabled and started again; storageOverride still holds the same in-memory
        // storage, so the stored metadata carries over to the new start.
        Apptimize.disable();

        start();

        assertNotNull(manager.getExperimentState());
        assertEquals("gold", manager.getMetadataMap(MetadataKey.ATTRIBUTES).get("plan"));
    }

    @Test
    public void winnerOfAVariableInTheAppIsDescribed() {
        VariableValue color = new VariableValue("color", "string", "blue");
        ExperimentData data = experiment(11L, Collections.singletonMap("color", color));
        // An instant update for color with flag true and values "green" and "blue", which the
        // assertions expect to be described as a WINNER with "green" as the winning value and no
        // update value.
        data.getInstantUpdates().add(new InstantUpdateRecord("color", true, "green", "blue", "string",
                Collections.<ConfigConstants>singletonList(color)));
        apply(manager, data);

        ApptimizeInstantUpdateOrWinnerInfo info = Apptimize.getInstantUpdateOrWinnerInfo().get("color");

        assertEquals(InstantUpdateType.WINNER, info.getType());
        assertEquals("green", info.getWinningValue());
        assertNull(info.getUpdateValue());
    }

    @Test
    public void stateQueriesDescribeTheEnrolledTest() {
        enrollInColorTest();

        Map<String, ApptimizeTestInfo> infos = Apptimize.getTestInfo();

        assertEquals("variant", infos.get("test").getEnrolledVariantName());
        assertTrue(Apptimize.getMetadataState().contains(Apptimize.ApptimizeMetadataStateFlags.AVAILABLE));
    }

    @Test
    public void metadataStateFlagsWhileRefreshingAndWhenUpToDate() {
        enrollInColorTest();
        final List<EnumSet<Apptimize.ApptimizeMetadataStateFlags>> seen = new ArrayList<>();
        Apptimize.addMetadataStateChangedListener(new Apptimize.MetadataStateChangedListener() {
            @Override
            public void onMetadataStateChanged(EnumSet<Apptimize.ApptimizeMetadataStateFlags> flags) {
                seen.add(flags);
            }
        });

        // FETCHING together with OUTDATED maps to AVAILABLE plus REFRESHING, and an empty set maps
        // to AVAILABLE plus UP_TO_DATE; AVAILABLE comes from the applied experiment.
        manager.onConfigKeysUpdated(EnumSet.of(ConfigKeys.FETCHING, ConfigKeys.OUTDATED));
        sync();
        manager.onConfigKeysUpdated(EnumSet.noneOf(ConfigKeys.class));
        sync();

        assertEquals(EnumSet.of(Apptimize.ApptimizeMetadataStateFlags.AVAILABLE, Apptimize.ApptimizeMetadataStateFlags.REFRESHING), seen.get(0));
        assertEquals(EnumSet.of(Apptimize.ApptimizeMetadataStateFlags.AVAILABLE, Apptimize.ApptimizeMetadataStateFlags.UP_TO_DATE), seen.get(1));
    }

    @Test
    public void listenersHearOfEnrollmentAndProcessedExperiments() {
        listenForEnrollment();
        // Clears the record left by the start, so only the local apply below counts.
        processed.clear();

        enrollInColorTest();

        assertEquals(Collections.singletonList("enrolled test"), calls);
        assertEquals(Collections.singletonList("processed"), processed);
    }

    @Test
    public void clearingLocalExperimentsKeepsTheStoredOnes() {
        enrollInColorTest();

        manager.clearLocalExperiments();
        sync();

        // The variable still resolves after the clear, because the stored experiments remain.
        assertNotNull(manager.getVariable("color"));
    }

    @Test
    public void disableStopsExperiments() {
        enrollInColorTest();

        Apptimize.disable();

        // Disable sets the manager's stopped flag and drops its state, so the variable lookup and
        // getTestInfo both return null.
        assertTrue(manager.stopped.get());
        assertNull(manager.getVariable("color"));
        assertNull(Apptimize.getTestInfo());
    }
}
