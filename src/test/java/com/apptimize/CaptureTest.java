/*
 * Exercises screen capture in two ways. The first test is an end-to-end run: the SDK is set up in
 * developer mode against a local dashboard stub and sends PNG screenshots of each Activity shown.
 * The second is a unit check of FrameDiffer's changed-region calculation. The end-to-end test
 * polls the stub through screenshots(), which drains the Robolectric main looper so queued capture
 * work runs, then counts the received messages that carry PNG data. The count is cumulative, so a
 * second Activity must push it strictly past the first.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;

import com.apptimize.stubs.DashboardServer;

import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    @Test
    public void aScreenshotOfEachShownActivityReachesTheDashboard() throws Exception {
        try (DashboardServer dashboard = DashboardServer.start()) {
            Properties properties = new Properties();
            // Points the realtime link at the local stub so that every message the SDK sends there
            // can be counted.
            properties.setProperty(ApiEndpoints.REALTIME_URL, dashboard.url());
            properties.setProperty(Apptimize.DEVELOPER_MODE, "true");
            // Keeps SDK storage in memory; it is set back to null before the assertion so that
            // later tests get the default storage.
            SdkInitializer.storageOverride = new EventsTest.MemoryStorage();
            Apptimize.setup(RuntimeEnvironment.getApplication(), "capture-key", new ApptimizeOptions(), properties);
            Robolectric.buildActivity(Activity.class).setup();
            int first = 0;
            // Polls up to 100 times, each poll sleeping 50 ms (about 5 s in all), until the first
            // screenshot arrives.
            for (int i = 0; i < 100 && first == 0; i++) {
                first = screenshots(dashboard);
            }
            // Ten more polls let any further screenshots of the same Activity arrive, so first is
            // settled before the second Activity is built and a late one is not taken for the new
            // Activity's.
            for (int i = 0; i < 10; i++) {
                first = screenshots(dashboard);
            }

            // a new activity is reported as it is shown, on the same link
            Robolectric.buildActivity(Activity.class).setup();
            int second = first;
            for (int i = 0; i < 100 && second == first; i++) {
                second = screenshots(dashboard);
            }
            // The SDK is disabled and the storage override cleared before the assertion, so a
            // failed count check still leaves them reset.
            Apptimize.disable();
            SdkInitializer.storageOverride = null;
            assertTrue(first > 0 && second > first);
        }
    }

    // the screenshots sent so far, once the main thread has run its work
    private static int screenshots(DashboardServer dashboard) throws InterruptedException {
        // Runs every queued main-thread task, then sleeps 50 ms to give the sending side time to
        // deliver.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
        int count = 0;
        for (String message : dashboard.received()) {
            // The screenshot travels as base64 PNG data, which starts with the PNG signature.
            count += message.contains("iVBORw0KGgo") ? 1 : 0;
        }
        // Returns the total received so far, not the number new since the previous call.
        return count;
    }

    @Test
    public void theChangedRegionCoversOnlyThePixelsThatDiffer() {
        // A 10×8 ARGB_8888 bitmap and a mutable copy of it, so that pixels can be set on the copy
        // only.
        Bitmap first = Bitmap.createBitmap(10, 8, Bitmap.Config.ARGB_8888);
        Bitmap second = first.copy(Bitmap.Config.ARGB_8888, true);
        second.setPixel(3, 2, Color.RED);
        second.setPixel(6, 5, Color.RED);
        FrameDiffer differ = new FrameDiffer();

        // The differ has no earlier frame yet, so the whole 10×8 bitmap counts as changed.
        assertEquals(new Rect(0, 0, 10, 8), differ.getChangedRegion(first));
        // Pixels (3,2) and (6,5) differ; the Rect's right and bottom are exclusive, so the bounds
        // become (3,2) to (6+1,5+1) = (3,2,7,6).
        assertEquals(new Rect(3, 2, 7, 6), differ.getChangedRegion(second));
        // The differ keeps the last frame it saw, so passing the same bitmap again gives null for
        // no change.
        assertNull(differ.getChangedRegion(second));
    }
}
