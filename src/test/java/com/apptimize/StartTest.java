/*
 * Verifies what Apptimize.setup builds and wires together, using in-memory storage and a local
 * backend that answers /metadata with an empty JSON object. setUp starts the SDK against that URL
 * with a fixed app key and flushes the main thread, so the initializer is complete when read. The
 * tests check identity between managers, the first request sent to the backend, and that activity
 * lifecycle events reach listeners only until the SDK is disabled.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.apptimize.stubs.BackendServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        SdkInitializer.storageOverride = new EventsTest.MemoryStorage();
        backend = BackendServer.start();
        backend.serve("/metadata", 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void stop() {
        Apptimize.disable();
        SdkInitializer.storageOverride = null;
        backend.close();
    }

    private SdkInitializer setUp() {
        Properties properties = new Properties();
        properties.setProperty("metadata_url", backend.baseUrl() + "/metadata");
        Apptimize.setup(RuntimeEnvironment.getApplication(), "start-test-key", new ApptimizeOptions(), properties);
        MainThreadExecutor.runAndWait(new NoOpTask());
        return Apptimize.initializer;
    }

    @Test
    public void setupBuildsAndJoinsTheManagers() {
        SdkInitializer init = setUp();

        assertNotNull(init);
        // The public accessor and the request sender hold the same controller, so one instance
        // serves both.
        assertSame(init.experimentManager, Apptimize.getExperimentManager());
        assertSame(init.experimentManager, init.requestSender.controller);
        assertSame(init.manager, init.appContext.getManager());
        assertTrue(init.manager.listeners.contains(init.listenerHub));
        assertTrue(init.appContext.isReady());
        assertEquals("start-test-key", init.appContext.getAppKey());
        assertNotNull(ConfigManager.getInstance());
    }

    @Test
    public void setupFetchesTheMetadataFromTheConfiguredServer() throws Exception {
        setUp();
        // Waits up to five seconds, 20 ms at a time, for the metadata request to reach the server.
        long deadline = System.currentTimeMillis() + 5000;
        while (backend.requests().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }

        BackendServer.Recorded request = backend.requests().get(0);
        assertEquals("/metadata", request.path);
        // The app key given to setup travels in the X-app-key header.
        assertEquals("start-test-key", request.headers.get("X-app-key").get(0));
    }

    @Test
    public void startedActivityReachesLifecycleListenersUntilDisabled() {
        SdkInitializer init = setUp();
        final List<String> seen = new ArrayList<>();
        init.manager.listeners.add(new RecordingListener(seen));

        // setup() drives create, start and resume, which the listener records in that order.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertEquals("created started resumed", String.join(" ", seen));

        Apptimize.disable();
        // After disable the controller accessor returns null, and the later pause is not
        // delivered, so the list still holds three entries.
        assertNull(Apptimize.getExperimentManager());
        controller.pause();
        assertEquals(3, seen.size());
    }

    /**
     * Records each callback as a word, so the order of events can be compared as one string.
     */
    private static final class RecordingListener implements LifecycleListener {
        private final List<String> seen;

        RecordingListener(List<String> seen) {
            this.seen = seen;
        }

        public void onCreated(Activity activity) {
            seen.add("created");
        }

        public void onStarted(Activity activity) {
            seen.add("started");
        }

        public void onResumed(Activity activity) {
            seen.add("resumed");
        }

        public void onPaused(Activity activity) {
            seen.add("paused");
        }

        public void onStopped(Activity activity) {
            seen.add("stopped");
        }

        public void onSaveInstanceState(Activity activity) {
            seen.add("saved");
        }

        public void onDestroyed(Activity activity) {
            seen.add("destroyed");
        }
    }
}
