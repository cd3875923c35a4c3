package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ProcessMessageRouter extends ProcessCoordinator {
    static final String tag = ProcessMessageRouter.class.getSimpleName();

    private final int pid;
    private final LoggerRegistry registry;
    private final Context context;
    private final ErrorResponse callbacks;

    private Set<Integer>             connectedPids = new HashSet<Integer>();
    private Map<Integer, Messenger>  clients       = new HashMap<Integer, Messenger>();
    private Map<String, Bundle>      stickyData    = new HashMap<String, Bundle>();    // "<frameworkName><eventKey>" as key
    private Messenger                replyMessenger = null;
    private BackgroundThread         ipcHelper;
    private boolean                  stopped       = false;

    private Map<String, Set<Integer>> keyToPids = new HashMap<String, Set<Integer>>();
    private int                       activePid = 0;

    public ProcessMessageRouter(LoggerRegistry registry, Context context, ErrorResponse callbacks) {
        this.registry  = registry;
        this.context   = context;
        this.callbacks = callbacks;
        this.pid       = android.os.Process.myPid();
    }

    @Override
    public Messenger getMessenger() {
        if (replyMessenger == null) {
            ipcHelper = BackgroundThread.getInstance();
            replyMessenger = new Messenger(new CoordinatorHandler(this, ipcHelper.getLooper()));
        }

        return replyMessenger;
    }

    private Set<Integer> pidsFor(String eventName) {
        if (!keyToPids.containsKey(eventName)) {
            keyToPids.put(eventName, new HashSet<Integer>());
        }

        return keyToPids.get(eventName);
    }

    /**
     * Wrapper for Messenger.send which retries when the transaction is too large.
     * @param target The messenger to send to
     * @param msg The message to send
     */
    private void sendSafely(Messenger target, Message msg) {
        boolean shouldRetry = true;
        int retriesLeft = 3;
        while (shouldRetry && retriesLeft > 0) {
            shouldRetry = false;
            try {
              target.send(msg);
            } catch (RemoteException e) {
                if (TransactionTooLargeException.class.isAssignableFrom(e.getClass())) {
                    shouldRetry = true;
                    // Give the system a moment before retrying.
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException ex) {
                        // Thread was interrupted - fall back to immediate retry.
                    }
                } else {
                    Log2.debug(tag, decode(""), e);
                }
            }
            retriesLeft--;
        }
    }

    public void handleRegister(Message msg) {
        // Track the connected pids. This will be needed later for pruning dead processes.
        Bundle data = msg.getData();
        int newClientPid = data.getInt(decode(""));

        connectedPids.add(newClientPid);
        clients.put(newClientPid, msg.replyTo);

        // Acknowledge the registration.
        Message handshakeAckMsg = Message.obtain();
        handshakeAckMsg.what = 4;
        sendSafely(msg.replyTo, handshakeAckMsg);

        if (stopped) {
            Message stopMsg = Message.obtain();
            stopMsg.what = 5;
            sendSafely(msg.replyTo, stopMsg);
            return;
        } else {
            // The new client hasn't seen the data received so far, so replay all of it
            // to the client as if we just received it.
            for (Map.Entry<String, Bundle> newClientStickyDataEntry : stickyData.entrySet()) {
                Message forwardMessage = Message.obtain();
                forwardMessage.what = 2;
                forwardMessage.setData(newClientStickyDataEntry.getValue());
                sendSafely(msg.replyTo, forwardMessage);
            }
        }
    }

    @Override
    public void handleEvent(Message msg) {
        Bundle eventData         = msg.getData();
        String eventName         = eventData.getString(decode(""));
        String eventKey          = eventData.getString(decode(""));
        long receivedUniqueData  = eventData.getLong(decode(""));
        Object[] args            =
            (Object[]) eventData.getSerializable(decode(""));
        RemoteLogger logger      = registry.getLogger(eventName);
        int receivedPid          = eventData.getInt(decode(""));

        pidsFor(eventName).add(receivedPid);

        if (receivedPid != pid) {
            long localUniqueData = logger.uniqueValue(
                eventKey,
                args
            );

            if (pidsFor(eventName).size() == 1 && receivedUniqueData != localUniqueData) {
                pidsFor(eventName).add(pid);
                Log2.error(tag, String.format(
                    decode(""),
                    eventKey, eventName, Arrays.toString(args), receivedUniqueData, localUniqueData
                ));
                // Alert error hook.
                callbacks.report(
                    ReportKind.PROCESS_MISMATCH,
                    new ProcessMismatch(this, eventName, eventKey, args, receivedUniqueData, localUniqueData)
                );
            }
        }

        logger.getStore().save();
    }

    @Override
    public void handleSync(Message msg) {
        Message forwarded = Message.obtain(msg);
        forwarded.what = 2;

        pruneDeadProcesses();

        // Broadcast to all the clients.
        for(Map.Entry<Integer, Messenger> client : clients.entrySet()) {
            sendSafely(client.getValue(), forwarded);
        }

        // Store this in a sticky way - the next client that registers gets it.
        Bundle stickyBundle = msg.getData();
        String eventKey = stickyBundle.getString(decode(""));
        String frameworkName = stickyBundle.getString(decode(""));
        String stickyKey = frameworkName + "" + eventKey;
        stickyData.put(stickyKey, msg.getData());
    }

    final void handleRequest(Message msg) {
        // Find the requester and send back the reply.
        Message reply = Message.obtain();
        reply.what = 3;

        // Default to ineligible.
        reply.arg1 = 0;

        if (activePid == msg.arg1 || activePid == 0) {
            activePid = msg.arg1;
            reply.arg1 = 1;
        }

        sendSafely(msg.replyTo, reply);
    }

    final void handleRelease(Message msg) {
        if (activePid == msg.arg1) {
            activePid = 0;
        }
    }

    /**
     * Inform all the clients that we have stopped.
     */
    final void notifyStop() {
        if (stopped) {
            return;
        }
        stopped = true;

        Message notificationMessage = Message.obtain();
        notificationMessage.what = 5;
        for (Map.Entry<Integer, Messenger> client : clients.entrySet()) {
            sendSafely(client.getValue(), notificationMessage);
        }
    }

    private void pruneDeadProcesses() {
        // Get the list of pids from the ActivityManager - the ones that are *still* running.
        ActivityManager am = (ActivityManager) context.getSystemService(decode(""));
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();

        if (appProcesses == null) {
            Log2.error(tag, decode(""));
            return;
        }

        Set<Integer> current = new HashSet<Integer>();

        for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcesses) {
            current.add(appProcessInfo.pid);
        }

        Iterator<Integer> allClientsIterator = connectedPids.iterator();
        while (allClientsIterator.hasNext()) {
            Integer connectedPid = allClientsIterator.next();

            if (!current.contains(connectedPid)) {
                allClientsIterator.remove();
                clients.remove(connectedPid);
            }
        }
    }

    private boolean isPidOwner(int pid, String eventName) {
        return pidsFor(eventName).size() == 1 && pidsFor(eventName).contains(pid);
    }

    /**
     * Sends the updated value for the given name to the other registered processes.
     * @param eventName the name of the logger
     * @param calledCount the value to send
     */
    @Override
    public void broadcastUpdate(
        String eventName,
        long calledCount) {

        // Cleanup processes which are no longer running.
        pruneDeadProcesses();

        // Broadcast the message to all clients except this process and the sole owner of the name.
        Bundle eventUpdateBundle = new Bundle();
        eventUpdateBundle.putString(decode(""), eventName);
        eventUpdateBundle.putLong(decode(""), calledCount);

        Message updateMessage = Message.obtain();
        updateMessage.what = 1;
        updateMessage.setData(eventUpdateBundle);

        for (Map.Entry<Integer, Messenger> client : clients.entrySet()) {
            if (
                    client.getKey().equals(pid)
                    ||
                    isPidOwner(client.getKey(), eventName)
            ) {
                continue;
            }

            sendSafely(client.getValue(), updateMessage);
        }

        pidsFor(eventName).clear();
    }

    /**
     * Reverses the XOR masking applied to the string constants of this class.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 92;
                    break;
                case 1:
                    mask = 82;
                    break;
                case 2:
                    mask = 41;
                    break;
                case 3:
                    mask = 114;
                    break;
                default:
                    mask = 88;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
