/*
 * Contract for an object that exposes a Messenger, handles incoming event and sync messages, and
 * broadcasts a named update value.
 */
package com.apptimize;

import android.os.Message;
import android.os.Messenger;

abstract class ProcessCoordinator {
    public abstract Messenger getMessenger();

    public abstract void handleEvent(Message msg);

    public abstract void handleSync(Message msg);

    public abstract void broadcastUpdate(String eventName, long value);
}
