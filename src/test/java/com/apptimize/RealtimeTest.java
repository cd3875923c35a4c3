package com.apptimize;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.apptimize.stubs.DashboardServer;

import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RealtimeTest {
    private DashboardServer dashboard;

    @Before
    public void setUp() throws Exception {
        dashboard = DashboardServer.start();
        Properties properties = new Properties();
        properties.setProperty(ApiEndpoints.REALTIME_URL, dashboard.url());
        properties.setProperty(Apptimize.DEVELOPER_MODE, "true");
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key", new ApptimizeOptions(), properties);
        Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        Apptimize.disable();
        dashboard.close();
    }

    @Test
    public void dashboardCommandsReachTheViewLayer() throws Exception {
        assertTrue(awaitConnections(1));
        dashboard.send("{}");
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.err.println("RECEIVED " + dashboard.received());
        System.err.println("HANDSHAKES " + dashboard.handshakes());
    }

    @Test
    public void clientReconnectsWhenTheDashboardDrops() throws Exception {
        assertTrue(awaitConnections(1));
        dashboard.drop();
        assertTrue(awaitConnections(2));
    }

    private boolean awaitConnections(int count) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (dashboard.awaitConnections(count, 100)) {
                return true;
            }
        }
        return false;
    }
}
