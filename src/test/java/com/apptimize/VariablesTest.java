/*
 * Tests that dynamic variables resolve to the values of applied experiments. Each test starts a
 * loopback backend and has setUp answer its metadata request with a chosen HTTP status. setUp also
 * installs in-memory storage, starts the SDK and waits for the first request, then returns the
 * experiment manager. The tests apply experiments through the ExperimentsTest helpers and read
 * them back through ApptimizeVar. The two JSON tests build their objects from JSON alone and do
 * not use the SDK.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.apptimize.stubs.BackendServer;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Dynamic variables: declared by the app, resolved on the SDK thread against the evaluated experiments.
 */
@RunWith(RobolectricTestRunner.class)
public class VariablesTest {
    /**
     * A new server is started before each test and closed after it, so answers and recorded
     * requests never carry over between tests.
     */
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = BackendServer.start();
    }

    @After
    public void stop() {
        // storageOverride is static, so it must be reset here; otherwise a later test in the same
        // JVM would still see this test's in-memory storage.
        Apptimize.disable();
        SdkInitializer.storageOverride = null;
        backend.close();
    }

    /**
     * status is the HTTP code the metadata answer is sent with. The tests pass 200 for a normal
     * reply and 500 for a failed fetch, which leaves the SDK with no result.
     */
    private ExperimentController setUp(int status) throws InterruptedException {
        backend.serve("/metadata", status, "application/json", "{\"\": 1}".getBytes(StandardCharsets.UTF_8));
        Properties properties = new Properties();
        properties.setProperty("metadata_url", backend.baseUrl() + "/metadata");
        SdkInitializer.storageOverride = new EventsTest.MemoryStorage();
        Apptimize.setup(RuntimeEnvironment.getApplication(), "variables-test-key", new ApptimizeOptions(), properties);
        // The loop polls at most 100 times at 50 ms, about 5 s, and stops as soon as any request
        // is recorded. It raises no failure if none arrives, so the fixed 200 ms after it is the
        // only time left for the reply to be handled.
        for (int i = 0; i < 100 && backend.requests().isEmpty(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        // Blocks until an empty task has gone through MainThreadExecutor, which acts as a barrier
        // for work queued on the main thread before it.
        MainThreadExecutor.runAndWait(new NoOpTask());
        return Apptimize.getExperimentManager();
    }

    @Test
    public void variablesReadTheirExperimentValue() throws Exception {
        // Experiment 11 gives string, int and dictionary values. Each getter must return the
        // experiment's value, not the default passed to create.
        ExperimentController manager = setUp(200);
        Map<String, Object> sizes = new HashMap<>();
        sizes.put("small", 1);
        Map<String, VariableValue> variables = new HashMap<>();
        variables.put("color", new VariableValue("color", "string", "blue"));
        variables.put("count", new VariableValue("count", "int", 5));
        variables.put("sizes", new MapVariable("sizes", "int", sizes, false, null, null));
        ExperimentsTest.apply(manager, ExperimentsTest.experiment(11L, variables));

        ApptimizeVar<String> color = ApptimizeVar.createString("color", "red");

        assertEquals("blue", color.value());
        assertEquals(Integer.valueOf(5), ApptimizeVar.createInteger("count", 3).value());
        assertEquals(sizes, ApptimizeVar.createDictionary("sizes", Collections.<String, Object>emptyMap()).value());
        // Creating a variable again with the same name and default returns the instance already
        // registered, not a new one.
        assertSame(color, ApptimizeVar.createString("color", "red"));
        assertTrue(VariableRegistry.getAll().get("color").contains(color));
    }

    @Test
    public void defaultValueWithoutResultOrWhenStopped() throws Exception {
        // A 500 answer leaves no fetched result, so the variable starts at its default. Applying
        // experiment 11 switches it to the experiment value, and stopping the manager returns it
        // to the default.
        ExperimentController manager = setUp(500);
        ApptimizeVar<String> color = ApptimizeVar.createString("color", "red");
        assertEquals("red", color.value());

        Map<String, VariableValue> variables = new HashMap<>();
        variables.put("color", new VariableValue("color", "string", "blue"));
        ExperimentsTest.apply(manager, ExperimentsTest.experiment(11L, variables));
        assertEquals("blue", color.value());

        manager.stop();
        assertEquals("red", color.value());
    }

    @Test
    public void unsupportedDictionaryTypeKeepsItsJson() throws Exception {
        JSONObject json = new JSONObject("{\"\": {\"small\": 1}}");

        // A JSON object whose type this code does not handle becomes an UnsupportedVariable. That
        // variable serializes back to exactly the input JSON.
        AbstractVariable variable = MapVariable.fromJson(json, null, null);

        assertTrue(variable instanceof UnsupportedVariable);
        assertEquals(json.toString(), variable.toJson().toString());
    }

    @Test
    public void typedValueFollowsItsTypeName() throws Exception {
        // The second argument of fromJson picks the subclass. The name passed first yields a
        // LabeledValue whose timestamp is read from the number 5, while the name "other" is
        // rejected with JSONException.
        JSONObject json = new JSONObject("{\"\": 5}");

        TimestampedValue value = TimestampedValue.fromJson(json, "");

        assertTrue(value instanceof LabeledValue);
        assertEquals(5L, value.getTimestamp());
        try {
            TimestampedValue.fromJson(json, "other");
            fail();
        } catch (JSONException expected) {
        }
    }
}
