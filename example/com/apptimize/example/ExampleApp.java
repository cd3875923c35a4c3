/*
 * Starts a local backend that answers the metadata path with an empty JSON object, launches the
 * example screen pointed at it, and checks the screen's report. The sleep gives background work
 * time to reach the backend before the recorded requests are printed. Afterwards the screen is
 * torn down and the library disabled, so no state carries into later tests.
 */
package com.apptimize.example;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.apptimize.Apptimize;
import com.apptimize.stubs.BackendServer;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example screen under Robolectric against the local backend stand-in:
 * {@code mvn -q test -Dtest=ExampleApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    @Test
    public void runExample() throws Exception {
        try (BackendServer backend = BackendServer.start()) {
            // Answers with status 200 and the body {}, so the metadata request succeeds with an
            // empty object.
            backend.serve("/metadata", 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                    .putExtra(ExampleActivity.EXTRA_APP_KEY, "example-app-key")
                    .putExtra(ExampleActivity.EXTRA_METADATA_URL, backend.baseUrl() + "/metadata");
            // setup() drives the activity through create, start and resume, so onResume has
            // already filled the report before the assertion.
            ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
            Thread.sleep(500);
            for (BackendServer.Recorded request : backend.requests()) {
                System.out.println("[example] backend got " + request.method + " " + request.path);
            }
            assertTrue(controller.get().getReport().contains("variable welcomeText"));
            controller.pause().stop().destroy();
            // Stops the managers and the main-thread executor that setup started.
            Apptimize.disable();
        }
    }
}
