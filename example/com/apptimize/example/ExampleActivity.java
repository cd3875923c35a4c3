/*
 * Sets the library up from launch-intent extras when the screen is created, then on each resume
 * reads a dynamic string variable, tracks an event, runs a test and records what it saw. onCreate
 * has to run before onResume, because the variable read, the tracking call and the test run all go
 * through the setup it performs. Every result line is printed to standard output and also
 * collected into a report that a caller reads back with getReport.
 */
package com.apptimize.example;

import android.app.Activity;
import android.os.Bundle;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeOptions;
import com.apptimize.ApptimizeTestInfo;
import com.apptimize.ApptimizeVar;

import java.util.Map;
import java.util.Properties;

/**
 * A small app screen that uses the library as an app would: set it up with an app key, read a
 * dynamic variable, track an event, run a test and print what came back.
 */
public class ExampleActivity extends Activity {
    /**
     * Intent extra keys that the launching code uses to pass the app key and the metadata address
     * into onCreate.
     */
    public static final String EXTRA_APP_KEY = "appKey";
    public static final String EXTRA_METADATA_URL = "metadataUrl";

    /**
     * Read in onResume; "Hello" is passed as the variable's default.
     */
    private static final ApptimizeVar<String> welcomeText = ApptimizeVar.createString("welcomeText", "Hello");

    /**
     * Holds every printed line, each ending in a newline, so a test can inspect the run
     * afterwards.
     */
    private final StringBuilder report = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Properties properties = new Properties();
        // The property is only added when the extra is present, so a launch without it passes
        // empty properties.
        putIfSet(properties, "metadata_url", getIntent().getStringExtra(EXTRA_METADATA_URL));
        // A missing app key extra gives null, which setup rejects with IllegalArgumentException
        // before any state changes.
        Apptimize.setup(this, getIntent().getStringExtra(EXTRA_APP_KEY),
                new ApptimizeOptions().setCustomerUserId("example-user"), properties);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String text = welcomeText.value();
        Apptimize.track("screenShown");
        // runTest goes through runAndWait rather than post, so its work has run before getTestInfo
        // is read on the next line.
        Apptimize.runTest("welcomeText");
        Map<String, ApptimizeTestInfo> tests = Apptimize.getTestInfo();
        print("variable welcomeText = " + text);
        print("tracked event screenShown");
        // getTestInfo may return null, and that case prints "none" instead of a key set.
        print("tests the user is in = " + (tests == null ? "none" : tests.keySet()));
        print("metadata state = " + Apptimize.getMetadataState());
    }

    public String getReport() {
        return report.toString();
    }

    private void print(String line) {
        System.out.println("[example] " + line);
        report.append(line).append('\n');
    }

    /**
     * Properties.setProperty rejects null values, so an absent extra is skipped here instead of
     * throwing.
     */
    private static void putIfSet(Properties properties, String key, String value) {
        if (value != null) {
            properties.setProperty(key, value);
        }
    }
}
