/*
 * Starts the SDK in developer mode with its realtime URL pointed at a local dashboard server, then
 * creates an activity while the link is made. Tests wait with await(), which idles the main looper
 * and polls a condition up to 200 times 50 ms apart, about ten seconds in all. One test follows a
 * message from the dashboard through to the view filter's revision; the other drops the connection
 * and expects the client to make a second one.
 */
package com.apptimize;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.apptimize.stubs.DashboardServer;

import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The developer link, from the start with developer mode on, against the dashboard stand-in (event rows kept in memory: the DB name is hidden). */
@RunWith(RobolectricTestRunner.class)
public class RealtimeTest {
    private DashboardServer dashboard;

    @Before
    public void setUp() throws Exception {
        SdkInitializer.storageOverride = new EventsTest.MemoryStorage();
        dashboard = DashboardServer.start();
        Properties properties = new Properties();
        properties.setProperty(ApiEndpoints.REALTIME_URL, dashboard.url());
        properties.setProperty(Apptimize.DEVELOPER_MODE, "true");
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key", new ApptimizeOptions(), properties);
        // An activity is created after setup, so the SDK has a running activity while the link is
        // made.
        Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        Apptimize.disable();
        SdkInitializer.storageOverride = null;
        dashboard.close();
    }

    @Test
    public void linkCarriesMessagesAndCommandsReachTheViewLayer() throws Exception {
        assertTrue(await(connections(1)));
        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !dashboard.received().isEmpty();
            }
        }));
        final ViewFilter views = Apptimize.initializer.viewTracker.viewFilter;
        // The revision is read before sending so that any later increase can be tied to the
        // command; an empty JSON object is enough to raise it.
        final int before = views.getRevision();
        dashboard.send("{}");
        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return views.getRevision() > before;
            }
        }));
    }

    @Test
    public void clientReconnectsWhenTheDashboardDrops() throws Exception {
        assertTrue(await(connections(1)));
        dashboard.drop();
        // After the drop, the dashboard must see a second connection, which only the client can
        // open.
        assertTrue(await(connections(2)));
    }

    private Callable<Boolean> connections(final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Each check waits up to 50 ms for the dashboard to have seen count connections.
                return dashboard.awaitConnections(count, 50);
            }
        };
    }

    private static boolean await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            // The main looper is idled before each check, because under Robolectric posted
            // main-thread work runs only when the looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
