package com.apptimize;

import com.apptimize.stubs.BackendServer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class A6ScratchTest {
    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        BackendServer backend = BackendServer.start();
        backend.serve("/metadata", 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        Properties properties = new Properties();
        properties.setProperty("metadata_url", backend.baseUrl() + "/metadata");
        Apptimize.setup(RuntimeEnvironment.getApplication(), "k", new ApptimizeOptions(), properties);
        MainThreadExecutor.runAndWait(new NoOpTask());
        SdkInitializer init = Apptimize.initializer;
        ExperimentManager2 em = init.experimentManager;
        System.out.println("A6X ready=" + init.appContext.isReady());
        for (Runnable r : new Runnable[]{() -> em.trackEvent("e"), () -> em.trackValue("v", 2.0), () -> em.trackSummedValue("s", 3.0), () -> em.trackCount("c")}) {
            try { r.run(); System.out.println("A6X ok"); } catch (Throwable t) { System.out.println("A6X threw " + t); t.printStackTrace(System.out); }
        }
        EventTracker tr = init.eventTracker;
        Thread.sleep(500);
        try { System.out.println("A6X pending=" + tr.getPendingEvents() + " count=" + tr.countPending()); } catch (Throwable t) { System.out.println("A6X pend threw " + t); t.printStackTrace(System.out);}
        try {
            EventDatabase db = new EventDatabase(RuntimeEnvironment.getApplication(), Environment.DEFAULT, null);
            db.openWritableDatabase();
            System.out.println("A6X db open ok");
        } catch (Throwable t) { System.out.println("A6X db threw " + t); }
        System.out.println("A6X snapshot=" + init.metricsStore.snapshot().toJson());
        Apptimize.disable();
        backend.close();
    }
}
