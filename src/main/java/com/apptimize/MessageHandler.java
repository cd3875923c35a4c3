/*
 * Carries calls from this process to a coordinator Messenger and handles the coordinator's
 * replies. connect registers this process's pid and hands over this handler's Messenger for
 * replies. sendEvent and sendSync build Bundles and post them to the control handler, where
 * processMessage either holds each message or sends it. Apart from the registration, nothing
 * reaches the coordinator until refresh marks the link connected and flushes the held messages in
 * order.
 */
package com.apptimize;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.TransactionTooLargeException;

import java.util.ArrayList;
import java.util.List;

/**
 * A process's end of the link to the coordinator (ProcessMessageRouter) in the main process.
 */
class MessageHandler {
    static final String TAG = MessageHandler.class.getSimpleName();
    // Hidden Bundle keys, the same as ProcessMessageRouter's: pid, name, key, checksum, args.
    private static final String[] KEYS = {"", "", "", "", ""};

    interface StateListener {
        void onEnabled();

        void onDisabled();
    }

    final Context context;
    final LoggerRegistry registry;
    final ErrorResponse errorResponse;
    /**
     * Captured once per instance and sent with the registration and with every event, so the
     * coordinator knows which process sent each message.
     */
    final int pid = Process.myPid();
    final ControlHandler control;
    final Messenger messenger;
    StateListener stateListener;
    volatile boolean disabled;

    private Messenger coordinator;
    private boolean connected;
    private final List<Message> pending = new ArrayList<>();

    MessageHandler(Context context, LoggerRegistry registry, ErrorResponse errorResponse) {
        this.context = context;
        this.registry = registry;
        this.errorResponse = errorResponse;
        // The control handler runs on the shared background looper, and the Messenger wraps it, so
        // messages from the coordinator are handled on that thread.
        this.control = new ControlHandler(this, BackgroundThread.getInstance().getLooper());
        this.messenger = new Messenger(control);
        registry.attach(this);
    }

    void connect(Messenger coordinator) {
        synchronized (this) {
            this.coordinator = coordinator;
        }
        Bundle data = new Bundle();
        data.putInt(KEYS[0], pid);
        // The registration goes straight to the coordinator, skipping the pending check, because
        // connected stays false until refresh runs.
        Message register = Message.obtain(null, 1);
        register.setData(data);
        register.replyTo = messenger;
        send(coordinator, register);
    }

    void sendEvent(String name, String key, long checksum, Object[] args) {
        Bundle data = new Bundle();
        data.putString(KEYS[1], name);
        data.putString(KEYS[2], key);
        data.putLong(KEYS[3], checksum);
        data.putSerializable(KEYS[4], args);
        data.putInt(KEYS[0], pid);
        enqueue(2, data);
    }

    void sendSync(String name, String key, Object[] args) {
        Bundle data = new Bundle();
        data.putString(KEYS[1], name);
        data.putString(KEYS[2], key);
        data.putSerializable(KEYS[4], args);
        // Unlike sendEvent, no checksum or pid is added.
        enqueue(3, data);
    }

    private void enqueue(int what, Bundle data) {
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        control.post(new ManagerMessageTask(this, msg));
    }

    static void processMessage(MessageHandler handler, Message msg) {
        Messenger target;
        synchronized (handler) {
            // Until connected is set, every message is held in arrival order; one lock guards
            // connected, coordinator and pending together.
            if (!handler.connected) {
                handler.pending.add(msg);
                return;
            }
            target = handler.coordinator;
        }
        // The send happens outside the lock, so a slow send or a retry sleep never blocks other
        // threads that are queueing messages.
        send(target, msg);
    }

    private static void send(Messenger target, Message msg) {
        // Up to three attempts are made. A too-large transaction waits 30 ms and retries the same
        // message, while any other RemoteException is logged and abandoned. After a third
        // too-large failure, the message is given up without a log entry.
        for (int tries = 0; tries < 3; tries++) {
            try {
                target.send(msg);
                return;
            } catch (TransactionTooLargeException e) {
                SystemClock.sleep(30);
            } catch (RemoteException e) {
                Log2.warn(TAG, String.valueOf(msg.what), e);
                return;
            }
        }
    }

    // what=1: the coordinator saved a component's state; reload it and compare checksums.
    void handleStateSaved(Message msg) {
        Bundle data = msg.getData();
        RemoteLogger logger = registry.getLogger(data.getString(KEYS[1]));
        if (logger == null) {
            return;
        }
        long received = data.getLong(KEYS[3]);
        long mine = logger.reload();
        // Only a differing checksum starts the mismatch task, which runs inline on this thread.
        if (mine != received) {
            new ChecksumMismatchTask(this, logger.getName(), received, mine).run();
        }
    }

    // what=2: a one-way call forwarded by the coordinator; the process owning the state runs it.
    void handleUpdate(Message msg) {
        if (!registry.isOnWorker()) {
            return;
        }
        Bundle data = msg.getData();
        RemoteInvoker reporter = registry.getReporter(data.getString(KEYS[1]));
        // An unknown reporter name is ignored.
        if (reporter != null) {
            reporter.apply(data.getString(KEYS[2]), (Object[]) data.getSerializable(KEYS[4]));
        }
    }

    // what=4: registration acknowledged; send what was held back.
    void refresh() {
        List<Message> held;
        synchronized (this) {
            // connected is set before the flush, so each held message passed to processMessage
            // goes straight to the coordinator instead of back into pending.
            connected = true;
            held = new ArrayList<>(pending);
            pending.clear();
        }
        for (Message msg : held) {
            processMessage(this, msg);
        }
    }
}
