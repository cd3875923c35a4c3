/*
 * Checks how several app processes coordinate through a message router. One process at a time
 * holds the active slot, replies return over the requester's Messenger, and a stop notice disables
 * a process's message handler. Messages come from request(), which sends code 4 with the process
 * number in arg1 and the recorder as replyTo; the number 42 is used instead as an unknown code.
 * Delivery is simulated by idling the background and main loopers, and Binder failures by a proxy
 * that throws on every transact.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProcessesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The router is built from this error handler and registry, and the client handler in the
     * unknown-code test uses the same pair.
     */
    private final ErrorResponse errors = new ErrorResponse();
    private final LoggerRegistry registry = new LoggerRegistry(true);
    private final ProcessMessageRouter router = new ProcessMessageRouter(registry, context, errors);
    private final List<Message> replies = new ArrayList<>();
    /**
     * Each reply is copied, because a Message is recycled once its handler returns, and kept in
     * arrival order.
     */
    private final Messenger recorder = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            replies.add(Message.obtain(msg));
        }
    });

    /**
     * Drains the background looper first and then the main looper, so work the background thread
     * posts to the main thread also runs.
     */
    private static void idle() {
        shadowOf(BackgroundThread.getInstance().getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aProcessRegistersWithTheCoordinatorAndIsStoppedByIt() {
        // The app is given an activity that runs in a :remote process before setup; with it
        // declared, the registry must end up active after the loopers run.
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        ActivityInfo remote = new ActivityInfo();
        remote.name = "RemoteActivity";
        remote.packageName = context.getPackageName();
        remote.processName = context.getPackageName() + ":remote";
        remote.applicationInfo = info.applicationInfo;
        info.activities = new ActivityInfo[] {remote};
        Apptimize.setup(context, "processes-key");
        MainThreadExecutor.runAndWait(new NoOpTask());
        SdkInitializer init = Apptimize.initializer;
        idle();
        assertTrue(init.registry.isActive());
        assertFalse(init.messageHandler.disabled);

        // A stop sent by the router must reach the handler once the loopers run, disabling it.
        init.router.notifyStop();
        idle();

        assertTrue(init.messageHandler.disabled);
    }

    @Test
    public void onlyOneProcessIsActiveAtATime() {
        // Process 7 gets the slot (arg1 1), and 8 is refused while 7 holds it (0). After 7
        // releases, 8 is granted (1). The release itself sends no reply, so exactly three replies
        // arrive.
        router.handleRequest(request(7));
        router.handleRequest(request(8));
        router.handleRelease(request(7));
        router.handleRequest(request(8));
        idle();

        assertEquals(3, replies.size());
        assertEquals(1, replies.get(0).arg1);
        assertEquals(0, replies.get(1).arg1);
        assertEquals(1, replies.get(2).arg1);
    }

    @Test
    public void aMessageIsRetriedAfterTransactionTooLarge() {
        // Every send fails with TransactionTooLargeException, and the router makes three attempts
        // in all before giving up.
        AtomicInteger attempts = new AtomicInteger();
        Message msg = request(7);
        msg.replyTo = failingMessenger(attempts, new TransactionTooLargeException());

        router.handleRequest(msg);

        assertEquals(3, attempts.get());
    }

    @Test
    public void otherRemoteErrorsAreNotRetried() {
        AtomicInteger attempts = new AtomicInteger();
        Message msg = request(7);
        // A DeadObjectException ends delivery after the first attempt.
        msg.replyTo = failingMessenger(attempts, new DeadObjectException());

        router.handleRequest(msg);

        assertEquals(1, attempts.get());
    }

    @Test
    public void anUnknownMessageCodeChangesNothing() throws RemoteException {
        // The router ignores code 42, while the code 4 request from process 7 gets the one reply,
        // with what 3. The client handler given code 42 stays enabled.
        router.getMessenger().send(request(42));
        router.getMessenger().send(request(7));
        MessageHandler client = new MessageHandler(context, registry, errors);
        client.messenger.send(Message.obtain(null, 42));
        idle();

        assertEquals(1, replies.size());
        assertEquals(3, replies.get(0).what);
        assertFalse(client.disabled);
    }

    @Test
    public void aReplayedCallRunsOnTheOwnerAndGivesItsChecksum() throws Exception {
        Counter counter = new Counter();
        // Registers Counter.add under the name add, and build installs the logger under Counter's
        // class name.
        RemoteLogger logger = new RemoteLoggerBuilder(counter)
                .register("add", Counter.class.getDeclaredMethod("add", Long.class))
                .build(registry);

        assertSame(logger, registry.getLogger(Counter.class.getName()));
        // Replaying add with 5 runs it on the counter, taking total from 0 to 5, and the value
        // returned is 5, matching what getSequenceNumber reports.
        assertEquals(5L, logger.uniqueValue("add", new Object[] {5L}));
        // Saving the logger's store must reach the counter's pause, the only place where saved is
        // set.
        logger.getStore().save();
        assertTrue(counter.saved);
    }

    private Message request(int what) {
        // Any number other than 42 produces code 4; 42 itself becomes the code, so the router sees
        // a message it does not handle.
        Message msg = Message.obtain(null, what == 42 ? 42 : 4);
        msg.arg1 = what;
        msg.replyTo = recorder;
        return msg;
    }

    /**
     * Each transact call counts an attempt and throws the given error; other IBinder methods
     * answer false or null so the Messenger can still be created.
     */
    private static Messenger failingMessenger(AtomicInteger attempts, RemoteException error) {
        IBinder binder = (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[] {IBinder.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("transact")) {
                        attempts.incrementAndGet();
                        throw error;
                    }
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
        return new Messenger(binder);
    }

    /**
     * A lifecycle owner whose sequence number is its running total, so replayed calls show up
     * through getSequenceNumber.
     */
    static class Counter implements LifecycleCallbacks {
        long total;
        boolean saved;

        private void add(Long amount) {
            total += amount;
        }

        @Override
        public long getSequenceNumber() {
            return total;
        }

        @Override
        public void start() {
        }

        @Override
        public void pause() {
            saved = true;
        }

        @Override
        public void notifySaved() {
        }
    }
}
